// Stand-in for Google Play services vision (not available from any registry here);
// barcodes are decoded with zxing.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private volatile Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void release() {
        Processor<T> p = processor;
        processor = null;
        if (p != null) {
            p.release();
        }
    }

    // Called by CameraSource with each NV21 preview frame.
    public void receiveFrame(byte[] nv21, int width, int height) {
        Processor<T> p = processor;
        if (p != null) {
            p.receiveDetections(new Detections<T>(detect(nv21, width, height)));
        }
    }

    /**
     * Takes raw NV21 bytes here; Play services' detect takes a Frame.
     */
    protected abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
