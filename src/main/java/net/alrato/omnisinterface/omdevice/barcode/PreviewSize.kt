/*
 * The width and height that getBestPreviewSize picks for the preview.
 */
package net.alrato.omnisinterface.omdevice.barcode

data class PreviewSize(val width: Int, val height: Int)
