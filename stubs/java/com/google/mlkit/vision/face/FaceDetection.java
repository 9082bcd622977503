/*
 * Stand-in for Google ML Kit face detection, which no package registry serves: the on-device model cannot be
 * had, so this keeps the app's calls working (lead: stubs/, README "Stand-ins"). It holds only the members
 * the app calls. With no model it finds no faces: process() completes with an empty list.
 */
package com.google.mlkit.vision.face;

public final class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
