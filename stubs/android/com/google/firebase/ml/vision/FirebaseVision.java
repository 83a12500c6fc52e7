// Stand-in for Firebase ML Kit's entry point (not served): gives the barcode detector.
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;

public class FirebaseVision {
    private static final FirebaseVision INSTANCE = new FirebaseVision();
    private final FirebaseVisionBarcodeDetector mBarcodeDetector = new FirebaseVisionBarcodeDetector();

    /**
     * Needs no initialized FirebaseApp, unlike the real class, which throws without one.
     */
    public static FirebaseVision getInstance() { return INSTANCE; }

    public FirebaseVisionBarcodeDetector getVisionBarcodeDetector() { return mBarcodeDetector; }
}
