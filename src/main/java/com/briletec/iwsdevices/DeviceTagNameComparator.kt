/*
 * Orders DeviceTag items by name.
 */
package com.briletec.iwsdevices

class DeviceTagNameComparator : Comparator<DeviceTag> {
    override fun compare(a: DeviceTag, b: DeviceTag): Int = compareValues(a.name, b.name)
}
