/*
 * A network failure as the screens show it: a structured code and the message for the user.
 */
package com.briletec.iwsdevices

data class NetworkErrorPresentation(val code: String, val message: String)
