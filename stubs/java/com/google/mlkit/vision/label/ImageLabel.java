/*
 * Stand-in for Google ML Kit image labeling, which no package registry serves: the on-device model cannot be
 * had, so this keeps the app's calls working (lead: stubs/, README "Stand-ins"). It holds only the members
 * the app calls. A label as the app reads it: its text and confidence.
 */
package com.google.mlkit.vision.label;

public class ImageLabel {
    private final String text;
    private final float confidence;

    public ImageLabel(String text, float confidence) {
        this.text = text;
        this.confidence = confidence;
    }

    public String getText() { return text; }

    public float getConfidence() { return confidence; }
}
