// Stand-in for Google Play services vision (not available from any registry here);
// barcodes are decoded with zxing.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraSource {
    private final Detector<?> detector;
    private final int requestedWidth;
    private final int requestedHeight;
    private final float requestedFps;
    private final String focusMode;
    private final boolean autoFocusEnabled;
    private Camera camera;

    private CameraSource(Builder builder) {
        detector = builder.detector;
        requestedWidth = builder.width;
        requestedHeight = builder.height;
        requestedFps = builder.fps;
        focusMode = builder.focusMode;
        autoFocusEnabled = builder.autoFocusEnabled;
    }

    /**
     * Returns nothing in this stub, whereas the Play services start returns the CameraSource
     * itself.
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera", e);
        }
        if (camera == null) {
            throw new IOException("No back-facing camera");
        }
        try {
            Camera.Parameters params = camera.getParameters();
            Camera.Size size = closestPreviewSize(params);
            final int width = size.width;
            final int height = size.height;
            params.setPreviewSize(width, height);
            params.setPreviewFormat(ImageFormat.NV21);
            int[] fpsRange = closestFpsRange(params);
            if (fpsRange != null) {
                params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(focusMode)) {
                params.setFocusMode(focusMode);
            } else if (focusModes != null && autoFocusEnabled
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(params);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    if (data != null) {
                        detector.receiveFrame(data, width, height);
                    }
                }
            });
            camera.startPreview();
        } catch (IOException e) {
            stop();
            throw e;
        } catch (RuntimeException e) {
            stop();
            throw new IOException("Could not start camera", e);
        }
    }

    public synchronized void stop() {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
    }

    /**
     * Only stops the camera in this stub. The Play services release also releases the underlying
     * detector.
     */
    public void release() {
        stop();
    }

    private Camera.Size closestPreviewSize(Camera.Parameters params) {
        Camera.Size best = params.getPreviewSize();
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private int[] closestFpsRange(Camera.Parameters params) {
        int fps = (int) (requestedFps * 1000);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : params.getSupportedPreviewFpsRange()) {
            int diff = Math.abs(fps - range[0]) + Math.abs(fps - range[1]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width = 1024;
        private int height = 768;
        private float fps = 30.0f;
        private String focusMode;
        private boolean autoFocusEnabled;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            this.fps = fps;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            this.focusMode = focusMode;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            this.autoFocusEnabled = autoFocusEnabled;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
