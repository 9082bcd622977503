/*
 * Stand-in for Google ML Kit face detection, which no package registry serves: the on-device model cannot be
 * had, so this keeps the app's calls working (lead: stubs/, README "Stand-ins"). It holds only the members
 * the app calls. A detected face as the app reads it.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect boundingBox;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;
    private final float headEulerAngleY;

    public Face(Rect boundingBox, Float leftEyeOpenProbability, Float rightEyeOpenProbability, float headEulerAngleY) {
        this.boundingBox = boundingBox;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.headEulerAngleY = headEulerAngleY;
    }

    public Rect getBoundingBox() { return boundingBox; }

    public Float getLeftEyeOpenProbability() { return leftEyeOpenProbability; }

    public Float getRightEyeOpenProbability() { return rightEyeOpenProbability; }

    public float getHeadEulerAngleY() { return headEulerAngleY; }
}
