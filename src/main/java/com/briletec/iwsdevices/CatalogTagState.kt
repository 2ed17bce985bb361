/*
 * How a tag takes part in the catalog filter: ignored, required or excluded.
 */
package com.briletec.iwsdevices

enum class CatalogTagState { NEUTRAL, REQUIRED, EXCLUDED }
