/*
 * Orders MainActivity.Place values by their distance field through compareValues, so equal
 * distances compare as zero.
 */
package com.garverio.app

class PlaceDistanceComparator : Comparator<MainActivity.Place> {
    override fun compare(a: MainActivity.Place, b: MainActivity.Place): Int {
        // Sorts nearest first.
        return compareValues(a.distance, b.distance)
    }
}
