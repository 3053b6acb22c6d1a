// Stand-in for the camera of Play services' vision library, under the real class name: the served
// CameraSource opens the device's camera, which this host does not have ("Could not find requested
// camera"). It keeps the members the app calls; its frames come from the image file named by the
// Java system property strip.camera.image, handed to the detector at the requested rate until stop().
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;

    private final Detector<?> detector;
    private float fps = 30.0f;
    private volatile Thread feed;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.fps = fps;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    /** Reads the image the setting names and starts handing it to the detector as frames. */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        String path = System.getProperty("strip.camera.image");
        if (path == null) {
            throw new IOException("Could not find requested camera.");
        }
        BufferedImage image = ImageIO.read(new File(path));
        if (image == null) {
            throw new IOException("Not an image: " + path);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(image.getRGB(0, 0, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888);
        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        long interval = (long) (1000 / fps);
        Thread thread = new Thread(() -> {
            while (feed == Thread.currentThread()) {
                detector.receiveFrame(frame);
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "camera-source");
        thread.setDaemon(true);
        feed = thread;
        thread.start();
        return this;
    }

    public void stop() {
        feed = null;
    }

    /** Stops the frames; the stand-in holds no camera to give back. */
    public void release() {
        stop();
    }
}
