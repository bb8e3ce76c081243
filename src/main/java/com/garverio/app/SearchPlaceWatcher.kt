/*
 * Schedules a place search after every edit of the query field by calling
 * MainActivity.searchPlaceSchedule with the same pending runnable holder, handler, revision
 * counter, views and selection callback. The Ref holders are shared with whoever built the
 * watcher, so state set by one keystroke is visible on the next.
 */
package com.garverio.app

import android.app.AlertDialog
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SearchPlaceWatcher(
    private val pending: Ref.ObjectRef<Runnable?>,
    private val handler: Handler,
    private val revision: Ref.IntRef,
    private val query: EditText,
    private val matches: LinearLayout,
    private val feedback: TextView,
    private val activity: MainActivity,
    private val origin: Geo?,
    private val dialog: AlertDialog,
    private val byDeviceLocation: Boolean,
    private val onSelected: (Geo) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The changed text and range arguments are not forwarded; only the query EditText reaches
        // the scheduler.
        MainActivity.searchPlaceSchedule(pending, handler, revision, query, matches, feedback, activity, origin, dialog, byDeviceLocation, onSelected)
    }
    override fun afterTextChanged(s: Editable?) {}
}
