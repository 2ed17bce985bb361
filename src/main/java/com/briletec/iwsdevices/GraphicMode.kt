/*
 * Selects which illustration IWSDevicesGraphicView measures, animates and draws.
 */
package com.briletec.iwsdevices

enum class GraphicMode { LOGO, NFC, SUCCESS, ERROR, DEVICE }
