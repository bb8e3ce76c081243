/* Stand-in for the Car App Library's template model (see ../CarApp.kt): the builders that the app calls. */
package androidx.car.app.model

interface Template

class Header private constructor(val title: CharSequence) {
    class Builder { private var title: CharSequence = ""; fun setTitle(title: CharSequence) = apply { this.title = title }; fun build() = Header(title) }
}

class Row private constructor(val title: CharSequence) {
    /**
     * build accepts a row with no title and gives it an empty one, whereas the library's
     * Row.Builder throws IllegalStateException.
     */
    class Builder { private var title: CharSequence = ""; fun setTitle(title: CharSequence) = apply { this.title = title }; fun build() = Row(title) }
}

class ItemList private constructor(val items: List<Row>, val noItemsMessage: CharSequence?) {
    class Builder {
        private val items = mutableListOf<Row>(); private var noItemsMessage: CharSequence? = null
        fun addItem(item: Row) = apply { items += item }
        fun setNoItemsMessage(message: CharSequence) = apply { noItemsMessage = message }
        fun build() = ItemList(items.toList(), noItemsMessage)
    }
}

class ListTemplate private constructor(val header: Header?, val singleList: ItemList?) : Template {
    class Builder {
        private var header: Header? = null; private var list: ItemList? = null
        fun setHeader(header: Header) = apply { this.header = header }
        fun setSingleList(list: ItemList) = apply { this.list = list }
        fun build() = ListTemplate(header, list)
    }
}
