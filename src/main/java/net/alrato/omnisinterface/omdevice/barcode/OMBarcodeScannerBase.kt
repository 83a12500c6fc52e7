/*
 * Holds the camera-independent part of a barcode scanner. startScanning asks for the camera
 * permission and then calls the subclass's beginScanning. readyPreviewSurface, for subclasses to
 * call, adds a TextureView to the frame. When that view's surface exists, the base picks a preview
 * size from the frame and calls readyStream; when the surface is destroyed, it calls
 * streamDestroyed. Frames go to processImage, which reports the first barcode's raw value and
 * clears mProcessingBarcode when detection ends.
 */
package net.alrato.omnisinterface.omdevice.barcode

import android.Manifest
import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import net.alrato.omnisinterface.ResourceRelay
import net.alrato.omnisinterface.omdevice.OMPermissions

/**
 * Shows a camera preview in the container and hands the text of the first barcode seen to
 * onBarcodeRead. Subclasses drive one camera API.
 */
abstract class OMBarcodeScannerBase(protected val mContext: AppCompatActivity, protected val mPreviewContainer: OMBarcodeFrame)
{
    var onBarcodeRead: ((String) -> Unit)? = null

    protected var mCameraIndex = 0
    protected var mPreviewView: TextureView? = null
    protected var mBestPreviewSize: PreviewSize? = null
    /**
     * When set, the container's width and height are passed to getBestPreviewSize swapped.
     */
    protected var mNeedsWidthHeightSwap = false
    protected var mPreviewSurfaceTexture: SurfaceTexture? = null
    // Set while a frame is analysed; frames arriving meanwhile are dropped.
    protected var mProcessingBarcode = false

    abstract fun getNextCameraID(): Int
    abstract fun beginScanning()
    abstract fun stopScanning()
    abstract fun readyStream()
    abstract fun getBestPreviewSize(containerWidth: Int, containerHeight: Int): PreviewSize?
    abstract fun streamDestroyed()

    // Begins scanning once the camera permission is granted.
    fun startScanning()
    {
        // Request code 2 ties the answer to this call in OMPermissions; an app string named
        // permission_camera replaces the default rationale.
        OMPermissions.checkAndRequestPermissions(2, mContext, arrayOf(Manifest.permission.CAMERA),
                ResourceRelay.getString(mContext, "permission_camera", "The camera is required to scan barcodes")) {
            // A denied camera ends here with nothing scanned and no callback.
            perms: Map<String, Boolean> -> if (perms[Manifest.permission.CAMERA] == true) beginScanning()
        }
    }

    protected fun readyPreviewSurface()
    {
        val view = TextureView(mContext)
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int)
            {
                mPreviewSurfaceTexture = surface
                val w = mPreviewContainer.width
                val h = mPreviewContainer.height
                // Example: a 1080x1920 container with the swap set asks for the size 1920x1080.
                mBestPreviewSize = if (mNeedsWidthHeightSwap) getBestPreviewSize(h, w) else getBestPreviewSize(w, h)
                readyStream()
            }
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean
            {
                streamDestroyed()
                // True lets the TextureView release the SurfaceTexture itself.
                return true
            }
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        mPreviewView = view
        mPreviewContainer.addView(view)
    }

    protected fun processImage(image: FirebaseVisionImage)
    {
        FirebaseVision.getInstance().visionBarcodeDetector.detectInImage(image)
                .addOnSuccessListener { barcodes -> barcodes.firstOrNull()?.rawValue?.let { onBarcodeRead?.invoke(it) } }
                .addOnCompleteListener { mProcessingBarcode = false }
    }
}
