/*
 * Wraps MainActivity.refreshRoutePicker as a no-argument function, so the picker refresh can be
 * stored and run later. It keeps the preferences, views, buttons and Ref holders captured at
 * construction and passes all of them through unchanged on every call.
 */
package com.garverio.app

import android.content.SharedPreferences
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class RoutePickerAction(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val savedRoutes: Ref.ObjectRef<*>,
    private val recentRoutes: Ref.ObjectRef<*>,
    private val all: List<*>,
    private val favoritesPage: Ref.BooleanRef,
    private val appendMode: Ref.IntRef,
    private val start: Ref.BooleanRef,
    private val input: EditText,
    private val optimized: Ref.ObjectRef<*>,
    private val map: DriveMap,
    private val optimize: Button,
    private val openNavigation: Button,
    private val routeList: LinearLayout,
    private val freeform: TextView,
    private val savePlan: Button,
    private val startLocation: Button,
    private val loadPlan: Button,
    private val rename: Button,
    private val makeFavorite: Button,
    private val delete: Button,
    private val status: TextView
) : () -> Unit {
    /**
     * Because the Ref arguments are shared mutable boxes, each call sees their values at that
     * moment, such as the current favoritesPage flag or appendMode count, not their values at
     * construction.
     */
    override fun invoke() {
        MainActivity.refreshRoutePicker(prefs, activity, savedRoutes, recentRoutes, all, favoritesPage, appendMode, start, input, optimized, map, optimize, openNavigation, routeList, freeform, savePlan, startLocation, loadPlan, rename, makeFavorite, delete, status)
    }

}
