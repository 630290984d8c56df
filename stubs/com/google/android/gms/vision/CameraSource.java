/* Stand-in for com.google.android.gms.vision.CameraSource (Google Play services vision, not usable
 * here, and there is no camera): keeps the requested settings and records whether it was started;
 * frames never come from it (a test feeds the detector instead, see BarcodeDetector). */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    public static class Builder {
        private final Detector<?> detector;
        private int facing = CAMERA_FACING_BACK;
        private int width = 1024;
        private int height = 768;

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            this.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || width > 1000000 || height <= 0 || height > 1000000) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            this.width = width;
            this.height = height;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }

    private final Detector<?> detector;
    private final int facing;
    private final Size requestedSize;
    private boolean started;
    private SurfaceHolder surfaceHolder;

    private CameraSource(Builder builder) {
        this.detector = builder.detector;
        this.facing = builder.facing;
        this.requestedSize = new Size(builder.width, builder.height);
    }

    public synchronized CameraSource start() throws IOException {
        started = true;
        return this;
    }

    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        this.surfaceHolder = surfaceHolder;
        started = true;
        return this;
    }

    public synchronized void stop() {
        started = false;
        surfaceHolder = null;
    }

    /** Stops the camera and releases the detector. */
    public void release() {
        stop();
        detector.release();
    }

    /** The preview size in use: the requested one while started, else null. */
    public synchronized Size getPreviewSize() {
        return started ? requestedSize : null;
    }

    public int getCameraFacing() {
        return facing;
    }

    /** Stand-in accessor: whether start() was called and stop()/release() not since. */
    public synchronized boolean isStarted() {
        return started;
    }

    /** Stand-in accessor: the surface passed to start(SurfaceHolder), while started. */
    public synchronized SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }
}
