package com.briletec.iwsdevices

import android.content.Context
import android.view.View

class CatalogShimmer(context: Context) : View(context)
