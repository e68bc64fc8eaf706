// Stand-in for com.google.mlkit:camera (not served): the configuration of a CameraXSource.
package com.google.mlkit.vision.camera;

import android.content.Context;

import com.google.mlkit.vision.interfaces.Detector;

public class CameraSourceConfig {
    final Context context;
    final Detector<?> detector;
    final DetectionTaskCallback<?> callback;
    final int facing;
    final int previewWidth;
    final int previewHeight;

    private CameraSourceConfig(Builder<?> builder) {
        context = builder.context;
        detector = builder.detector;
        callback = builder.callback;
        facing = builder.facing;
        previewWidth = builder.previewWidth;
        previewHeight = builder.previewHeight;
    }

    public static class Builder<DetectionResultT> {
        private final Context context;
        private final Detector<DetectionResultT> detector;
        private final DetectionTaskCallback<DetectionResultT> callback;
        private int facing = 1;
        private int previewWidth = 640;
        private int previewHeight = 480;

        public Builder(Context context, Detector<DetectionResultT> detector,
                       DetectionTaskCallback<DetectionResultT> callback) {
            this.context = context;
            this.detector = detector;
            this.callback = callback;
        }

        public Builder<DetectionResultT> setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder<DetectionResultT> setRequestedPreviewSize(int width, int height) {
            previewWidth = width;
            previewHeight = height;
            return this;
        }

        public CameraSourceConfig build() {
            return new CameraSourceConfig(this);
        }
    }
}
