/*
 * Scans barcodes with the android.hardware.Camera API as one implementation of
 * OMBarcodeScannerBase. beginScanning opens the camera at mCameraIndex, sets and records the
 * display rotation, and registers this object for preview frames. readyStream then sets the
 * preview size and focus and starts the preview. Each frame that arrives while no barcode is being
 * processed becomes a FirebaseVisionImage for processImage. Base-class state, such as
 * mBestPreviewSize, mPreviewView, mPreviewSurfaceTexture and mProcessingBarcode, is shared across
 * these steps.
 */
package net.alrato.omnisinterface.omdevice.barcode

import android.graphics.ImageFormat
import android.hardware.Camera
import android.util.Log
import android.view.Surface
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import kotlin.math.max

class OMBarcodeScannerLegacy(context: AppCompatActivity, previewContainer: OMBarcodeFrame): OMBarcodeScannerBase(context, previewContainer),  Camera.PreviewCallback
{
    private var mCamera: Camera?=null;
    private var mRotation = 0;

    // Cycles through the cameras. With 2 cameras and index 1, the next is (1+1)%2 = 0. It returns
    // -1 when the device has no camera.
    override fun getNextCameraID(): Int
    {
        val numCameras = Camera.getNumberOfCameras();
        if(numCameras == 0)  return -1;
        return (mCameraIndex+1)%numCameras;
    }

    override fun beginScanning()
    {
        // A camera that is busy or refused is logged by safeCameraOpen, and nothing is shown.
        if (!safeCameraOpen(mCameraIndex)) return;
        mRotation = setCameraDisplayOrientation(mCameraIndex, mCamera!!);
        mCamera!!.setPreviewCallback(this);
        readyPreviewSurface();
    }

    override fun stopScanning()
    {
        releaseCameraAndPreview();
        mPreviewContainer.removeView(mPreviewView);
        mPreviewView = null;
    }

    override fun readyStream()
    {
        // Needs an open mCamera and mBestPreviewSize already set. Focus prefers continuous
        // picture, then continuous video, then auto. If none of these is supported, focus is left
        // unchanged.
        val params: Camera.Parameters? = mCamera?.parameters
        val focusModes: List<String>? = params?.supportedFocusModes
        params?.setPreviewSize(mBestPreviewSize!!.width, mBestPreviewSize!!.height);
        if(focusModes!=null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            params?.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        else if(focusModes!=null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            params?.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        else if(focusModes!=null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            params?.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        mCamera?.parameters = params
        mCamera?.startPreview()
        mCamera?.setPreviewTexture(mPreviewSurfaceTexture);
    }

    override fun getBestPreviewSize(containerWidth: Int, containerHeight: Int):  PreviewSize?
    {
        val sizes: List<Camera.Size>? = mCamera?.parameters?.supportedPreviewSizes
        // Example: a 1080x1920 container gives a long side of 1920. The sizes 2560x1440, 1920x1080
        // and 1280x720 score 0, 1920 and 1280, so 1920x1080 is chosen. If nothing fits, every
        // score is 0 and maxBy returns the first listed size.
        val containerLongSide  = max(containerWidth, containerHeight);
        // Largest size whose longer side still fits in the container
        val size  =sizes!!.maxBy { s-> val large = max(s.width, s.height);  if(large <= containerLongSide) large else 0; }
        return PreviewSize(size.width, size.height);
    }

    private fun setCameraDisplayOrientation(cameraId: Int,  camera: Camera): Int
    {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val degrees: Int
        // A sensor mounted at 90 or 270 degrees delivers frames turned against the display, so
        // width and height must be swapped.
        mNeedsWidthHeightSwap = (info.orientation/90)%2!=0;
        val wm: WindowManager = mContext.getWindowManager()
        val rotation: Int = wm.getDefaultDisplay().getRotation()
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
            else -> degrees = 0
        }
        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360 // compensate the mirror
        } else { // back-facing
            // Example: a back camera at 90 degrees with the display at ROTATION_270 gives
            // (90-270+360)%360 = 180.
            result = (info.orientation - degrees + 360) % 360
        }
        camera.setDisplayOrientation(result)
        return result;
    }

    private fun safeCameraOpen(id: Int): Boolean
    {
        var opened = false
        try {
            // Releasing first means this scanner never holds more than one Camera.
            releaseCameraAndPreview()
            mCamera = Camera.open(id)
            opened = mCamera != null
        } catch (e: Exception) {
            Log.e("OMNIS_INTERFACE",  "failed to open Camera")
            e.printStackTrace()
        }
        return opened
    }

    private fun releaseCameraAndPreview() {
        if (mCamera != null) {
            // The callback is cleared first so no frame reaches onPreviewFrame after the camera is
            // released.
            mCamera!!.setPreviewCallback(null)
            mCamera!!.stopPreview()
            mCamera!!.release()
            mCamera = null
        }
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?)
    {
        if(data != null && !mProcessingBarcode)
        {
            // Set before processing, so later frames are skipped while the flag stays set.
            mProcessingBarcode = true;
            val rotation = when(mRotation){ 90-> FirebaseVisionImageMetadata.ROTATION_90;  180-> FirebaseVisionImageMetadata.ROTATION_180;  270-> FirebaseVisionImageMetadata.ROTATION_270;  else-> FirebaseVisionImageMetadata.ROTATION_0 };
            // The dimensions match the preview size set in readyStream. NV21 is the default
            // preview format of this camera API.
            val metadata = FirebaseVisionImageMetadata.Builder().setWidth(mBestPreviewSize!!.width).setHeight(mBestPreviewSize!!.height).setFormat(ImageFormat.NV21).setRotation(rotation).build();
            val visionImage = FirebaseVisionImage.fromByteArray(data,  metadata)
            processImage(visionImage);
        }
    }

    override fun streamDestroyed()
    {
        // Stops only the preview. The camera stays open until stopScanning or the next
        // safeCameraOpen releases it.
        mCamera?.stopPreview();
    }
}
