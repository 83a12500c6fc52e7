/*
 * Drives the camera-based barcode scanner through Robolectric's camera shadow. A test registers a
 * back camera, grants the camera permission, lays out the frame, starts scanning, and then feeds
 * preview frames by hand. Frames are NV21 byte arrays, either plain white or with a QR code drawn
 * into the luminance plane. Text read from a code reaches onBarcodeRead. Stopping must release the
 * camera and remove the preview view, and a camera that fails to open must leave no preview.
 */
package net.alrato.omnisinterface.omdevice.barcode

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class OMBarcodeScannerLegacyTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val frame = OMBarcodeFrame(activity)
    private val scanned = mutableListOf<String>()
    private val scanner = OMBarcodeScannerLegacy(activity, frame).apply { onBarcodeRead = { scanned += it } }

    // Starts scanning as an app does and lets the preview texture arrive; gives the opened camera.
    private fun startPreview(): Camera {
        // The back camera's orientation of 90 is what the scanner later applies as the display
        // orientation.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.setContentView(frame)
        // The frame is laid out at 480 by 640 so the preview view has a size when scanning starts.
        frame.layout(0, 0, 480, 640)
        scanner.startScanning()
        val preview = frame.getChildAt(0) as TextureView
        // No surface becomes available on its own here, so the preview's listener is called by
        // hand with a 480 by 640 texture.
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 480, 640)
        // The opened camera is only held in the private mCamera field, so reflection reads it.
        return OMBarcodeScannerLegacy::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.get(scanner) as Camera
    }

    // An NV21 frame of the preview's size: white, with a QR code of text when one is given.
    private fun nv21Frame(camera: Camera, text: String?): ByteArray {
        val size = camera.parameters.previewSize
        // NV21 holds a luminance plane of width times height bytes, followed by interleaved chroma
        // of half that size. For 640 by 480 that is 307200 plus 153600 bytes. -1 is full-white
        // luminance and -128 is neutral chroma.
        val frameData = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        if (text != null) {
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160)
            // The 160-pixel code is drawn in black 20 pixels in from the top-left corner, so the
            // preview must be at least 180 pixels each way.
            for (y in 0 until code.height) for (x in 0 until code.width) if (code[x, y]) frameData[(y + 20) * size.width + x + 20] = 0
        }
        return frameData
    }

    @Test
    fun scanGivesTheCodesTextAndStopReleasesTheCamera() {
        val camera = startPreview()
        assertEquals(90, shadowOf(camera).displayOrientation)
        assertTrue(shadowOf(camera).isPreviewing)
        // The scanner chose a preview size no wider than 640.
        assertTrue(camera.parameters.previewSize.width <= 640)

        shadowOf(camera).invokePreviewCallback(nv21Frame(camera, "SCAN-4711"))
        assertEquals(listOf("SCAN-4711"), scanned)

        scanner.stopScanning()
        assertTrue(shadowOf(camera).isReleased)
        // Stopping removes the preview view from the frame as well as releasing the camera.
        assertEquals(0, frame.childCount)
    }

    @Test
    fun blankFrameGivesNothingAndTheNextFrameIsStillAnalysed() {
        val camera = startPreview()
        shadowOf(camera).invokePreviewCallback(nv21Frame(camera, null))
        // A frame with no code reports nothing, and scanning carries on with the next frame.
        assertTrue(scanned.isEmpty())
        shadowOf(camera).invokePreviewCallback(nv21Frame(camera, "SCAN-4711"))
        assertEquals(listOf("SCAN-4711"), scanned)
    }

    @Test
    @Config(shadows = [BusyCamera::class])
    fun cameraThatWontOpenShowsNoPreview() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Opening fails under BusyCamera, so no preview view is added.
        scanner.startScanning()
        assertEquals(0, frame.childCount)
    }
}

// A camera that another app holds: opening it fails.
@Implements(Camera::class)
class BusyCamera {
    /**
     * A static method in a shadow replaces the static Camera.open, so JvmStatic is needed on the
     * companion's function.
     */
    companion object {
        @JvmStatic @Implementation
        fun open(cameraId: Int): Camera = throw RuntimeException("Fail to connect to camera service $cameraId")
    }
}
