/* Stand-in for com.google.android.gms.vision.Detector (Google Play services vision, not usable
 * here): passes what it detects to its Processor. There is no camera or image decoding here:
 * detections reach the processor through a subclass's delivery method (see BarcodeDetector),
 * on the caller's thread. */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    private Processor<T> processor;
    private boolean released;

    public void setProcessor(Processor<T> processor) {
        synchronized (this) {
            this.processor = processor;
        }
    }

    public boolean isOperational() {
        return true;
    }

    /** Releases the processor; nothing is delivered after this. */
    public void release() {
        Processor<T> old;
        synchronized (this) {
            old = processor;
            processor = null;
            released = true;
        }
        if (old != null) {
            old.release();
        }
    }

    protected void deliver(SparseArray<T> items) {
        Processor<T> target;
        synchronized (this) {
            target = released ? null : processor;
        }
        if (target != null) {
            target.receiveDetections(new Detections<T>(items));
        }
    }
}
