/*
 * Orders of the catalog list, titled as the filter summary and the sort choices show them.
 */
package com.briletec.iwsdevices

enum class CatalogSort(val title: String) {
    NAME("По названию"),
    OS_VERSION("По версии ОС"),
    CHANGE_TIME("По времени изменения"),
}
