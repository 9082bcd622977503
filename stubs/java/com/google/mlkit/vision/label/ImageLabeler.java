/*
 * Stand-in for Google ML Kit image labeling, which no package registry serves: the on-device model cannot be
 * had, so this keeps the app's calls working (lead: stubs/, README "Stand-ins"). It holds only the members
 * the app calls. With no model it finds no labels: process() completes with an empty list.
 */
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import java.io.Closeable;
import java.util.Collections;
import java.util.List;

public class ImageLabeler implements Closeable {
    private final ImageLabelerOptions options;
    private boolean closed;

    ImageLabeler(ImageLabelerOptions options) {
        this.options = options;
    }

    public Task<List<ImageLabel>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("labeler closed"));
        return Tasks.forResult(Collections.<ImageLabel>emptyList());
    }

    @Override
    public void close() {
        closed = true;
    }
}
