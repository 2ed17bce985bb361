/*
 * Sorts files newest first by comparing last-modified times in swapped order.
 */
package com.briletec.iwsdevices

import java.io.File

private class NewestFileFirst : Comparator<File> { override fun compare(a: File, b: File) = compareValues(b.lastModified(), a.lastModified()) }
