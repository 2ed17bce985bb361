/*
 * Orders DeviceTag items by name; passing a non-DeviceTag makes the cast throw.
 */
package com.briletec.iwsdevices

class DeviceTagNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val one = a as DeviceTag
        val two = b as DeviceTag
        return compareValues(one.name, two.name)
    }
}
