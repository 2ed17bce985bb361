/*
 * Turns raw name and URL pairs into preview choices. Both are trimmed, and a pair with a blank
 * name or a null or blank URL is dropped. Only the first choice per URL is kept, and the result is
 * sorted by name, ignoring case.
 */
@file:JvmName("DebugPreviewImageStateKt")

package com.briletec.iwsdevices

internal fun normalizeDebugPreviewImages(candidates: List<Pair<String, String?>>): List<DebugPreviewImageChoice> {
    val choices = candidates.mapNotNull { (name, imageUrl) ->
        val normalizedName = name.trim()
        val normalizedUrl = imageUrl?.trim().orEmpty()
        if (normalizedName.isEmpty() || normalizedUrl.isEmpty()) null
        else DebugPreviewImageChoice(name = normalizedName, imageUrl = normalizedUrl)
    }
    return choices
        .distinctBy { it.imageUrl }
        .sortedWith { left, right -> String.CASE_INSENSITIVE_ORDER.compare(left.name, right.name) }
}
