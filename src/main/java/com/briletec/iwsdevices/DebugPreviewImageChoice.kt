/*
 * One image a debug preview can show instead of the device's own.
 */
package com.briletec.iwsdevices

internal data class DebugPreviewImageChoice(val name: String, val imageUrl: String)
