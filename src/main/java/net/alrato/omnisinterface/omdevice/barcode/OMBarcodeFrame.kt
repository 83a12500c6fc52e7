package net.alrato.omnisinterface.omdevice.barcode

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The container that an app puts in its layout to show the scanner's camera preview.
 */
class OMBarcodeFrame @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
