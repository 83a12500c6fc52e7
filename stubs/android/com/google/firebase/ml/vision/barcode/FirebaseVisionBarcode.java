// Stand-in for Firebase ML Kit's barcode (not served): the text that a code holds.
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcode {
    private final String mRawValue;

    public FirebaseVisionBarcode(String rawValue) { mRawValue = rawValue; }

    public String getRawValue() { return mRawValue; }
}
