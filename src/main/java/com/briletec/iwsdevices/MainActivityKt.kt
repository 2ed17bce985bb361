package com.briletec.iwsdevices

internal fun isNewerVersion(candidate: String, installed: String): Boolean {
    val candidateParts = candidate.split('.').map { it.toIntOrNull() ?: return false }
    val installedParts = installed.split('.').map { it.toIntOrNull() ?: return false }
    repeat(maxOf(candidateParts.size, installedParts.size)) { index ->
        val difference = (candidateParts.getOrElse(index) { 0 }) - (installedParts.getOrElse(index) { 0 })
        if (difference != 0) return difference > 0
    }
    return false
}
