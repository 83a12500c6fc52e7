// Stand-in for Firebase ML Kit's barcode detector (not served): hands an NV21 frame's luminance
// plane, at the metadata's size, to ZXing and answers at once with the code found, if any.
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.List;

public class FirebaseVisionBarcodeDetector {
    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        int width = image.getMetadata().getWidth(), height = image.getMetadata().getHeight();
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(image.getData(), width, height, 0, 0, width, height, false);
        try {
            // Reads at most one code, whereas ML Kit's detector lists every barcode it finds in
            // the image.
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            return new Task<>(Collections.singletonList(new FirebaseVisionBarcode(text)), null);
        } catch (NotFoundException e) {
            return new Task<>(Collections.<FirebaseVisionBarcode>emptyList(), null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }
}
