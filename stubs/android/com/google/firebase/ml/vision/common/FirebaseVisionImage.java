// Stand-in for Firebase ML Kit's image (not served): a camera frame's bytes with their metadata.
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImage {
    private final byte[] mData;
    private final FirebaseVisionImageMetadata mMetadata;

    private FirebaseVisionImage(byte[] data, FirebaseVisionImageMetadata metadata) {
        mData = data;
        mMetadata = metadata;
    }

    public static FirebaseVisionImage fromByteArray(byte[] data, FirebaseVisionImageMetadata metadata) {
        return new FirebaseVisionImage(data, metadata);
    }

    public byte[] getData() { return mData; }

    public FirebaseVisionImageMetadata getMetadata() { return mMetadata; }
}
