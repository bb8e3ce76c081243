package com.garverio.app

class PlaceDistanceComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // Sorts nearest first; throws ClassCastException unless both are MainActivity.Place.
        return compareValues((a as MainActivity.Place).distance, (b as MainActivity.Place).distance)
    }
}
