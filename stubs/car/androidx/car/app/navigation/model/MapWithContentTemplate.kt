/* Stand-in for the Car App Library's MapWithContentTemplate (see ../../CarApp.kt). */
package androidx.car.app.navigation.model

import androidx.car.app.model.Template

/**
 * Unlike the library's class, this stub has no map controller or action strip.
 */
class MapWithContentTemplate private constructor(val contentTemplate: Template) : Template {
    class Builder {
        private var content: Template? = null
        fun setContentTemplate(template: Template) = apply { content = template }
        fun build() = MapWithContentTemplate(checkNotNull(content) { "A content template is required" })
    }
}
