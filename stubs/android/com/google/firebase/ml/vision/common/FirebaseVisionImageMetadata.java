// Stand-in for Firebase ML Kit's image metadata (not served): the size, format and rotation of a
// camera frame.
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImageMetadata {
    public static final int ROTATION_0 = 0, ROTATION_90 = 1, ROTATION_180 = 2, ROTATION_270 = 3;

    /**
     * Format and rotation are stored, but this stub gives no getFormat or getRotation, unlike ML
     * Kit's class.
     */
    private int mWidth, mHeight, mFormat, mRotation;

    public int getWidth() { return mWidth; }

    public int getHeight() { return mHeight; }

    public static class Builder {
        private final FirebaseVisionImageMetadata mMetadata = new FirebaseVisionImageMetadata();

        public Builder setWidth(int width) { mMetadata.mWidth = width; return this; }

        public Builder setHeight(int height) { mMetadata.mHeight = height; return this; }

        public Builder setFormat(int format) { mMetadata.mFormat = format; return this; }

        public Builder setRotation(int rotation) { mMetadata.mRotation = rotation; return this; }

        public FirebaseVisionImageMetadata build() { return mMetadata; }
    }
}
