/*
 * Immutable catalog filter over platform, OS major version and tri-state tags; every change
 * returns a copy, and selectTag keeps a tag in at most one of the two tag sets.
 */
package com.briletec.iwsdevices

data class CatalogFilter(
    val platform: CatalogPlatform? = null,
    val os: CatalogOsFilter? = null,
    val tagIds: Set<String> = emptySet(),
    val excludedTagIds: Set<String> = emptySet(),
) {
    val active: Boolean
        get() = platform != null || os != null || tagIds.isNotEmpty() || excludedTagIds.isNotEmpty()

    /**
     * The OS title wins over the platform title, and the count of chosen tags is appended, e.g.
     * "iOS 17 · тегов: 2".
     */
    val title: String
        get() = (os?.title ?: platform?.title ?: "Все устройства")
            .let { base ->
                val selectedTags = tagIds + excludedTagIds
                if (selectedTags.isEmpty()) base else "$base · тегов: ${selectedTags.size}"
            }

    /**
     * Excluded is checked first, so an id in both sets reads as EXCLUDED.
     */
    fun tagState(id: String): CatalogTagState = when (id) {
        in excludedTagIds -> CatalogTagState.EXCLUDED
        in tagIds -> CatalogTagState.REQUIRED
        else -> CatalogTagState.NEUTRAL
    }

    /**
     * Removes id from both sets, then re-adds it only to the set matching state, so NEUTRAL just
     * clears it.
     */
    fun selectTag(id: String, state: CatalogTagState): CatalogFilter = copy(
        tagIds = tagIds - id + if (state == CatalogTagState.REQUIRED) setOf(id) else emptySet(),
        excludedTagIds = excludedTagIds - id + if (state == CatalogTagState.EXCLUDED) setOf(id) else emptySet(),
    )

    fun reconcileTags(tags: List<DeviceTag>): CatalogFilter {
        val present = tags.map(DeviceTag::id).toSet()
        // Only tags that have an inverse can stay excluded
        val semantic = tags.filter { it.inverseTag != null }.map(DeviceTag::id).toSet()
        return copy(
            tagIds = tagIds intersect present,
            excludedTagIds = excludedTagIds intersect semantic,
        )
    }

    /**
     * An OS choice survives only for the same platform or a cleared one; switching to IOS drops an
     * Android 14 filter.
     */
    fun withPlatform(value: CatalogPlatform?): CatalogFilter = copy(
        platform = value,
        os = os?.takeIf { current -> value == null || current.platform == value },
    )
}
