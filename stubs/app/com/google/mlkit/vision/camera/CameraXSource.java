// Stand-in for com.google.mlkit:camera (not served). There is no camera here: the frames come
// from an image file named by the setting (system property) "camera.image", read again for each
// frame, and the QR codes in a frame are decoded with ZXing and handed to the config's callback
// as ML Kit Barcodes, on the main thread, as the real source hands on its detection tasks.
package com.google.mlkit.vision.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.view.PreviewView;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class CameraXSource {
    static final long FRAME_INTERVAL_MS = 500;

    private final CameraSourceConfig config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    public CameraXSource(CameraSourceConfig config, PreviewView previewView) {
        this.config = config;
    }

    public void start() throws IOException {
        String image = System.getProperty("camera.image");
        if (image == null || !new File(image).isFile()) throw new IOException("No camera: camera.image is not set");
        running = true;
        handler.post(this::nextFrame);
    }

    public void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void nextFrame() {
        if (!running) return;
        @SuppressWarnings("unchecked")
        DetectionTaskCallback<Object> callback = (DetectionTaskCallback<Object>) config.callback;
        callback.onDetectionTaskReceived(Tasks.forResult(scan(new File(System.getProperty("camera.image", "")))));
        if (running) handler.postDelayed(this::nextFrame, FRAME_INTERVAL_MS);
    }

    static List<Barcode> scan(File file) {
        List<Barcode> barcodes = new ArrayList<>();
        try {
            BufferedImage image = ImageIO.read(file);
            if (image == null) return barcodes;
            int width = image.getWidth(), height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            Result result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            barcodes.add(new Barcode(new QRSource(result.getText())));
        } catch (IOException | NotFoundException | com.google.zxing.ChecksumException | com.google.zxing.FormatException e) {
            // No readable code in this frame: an empty result, as a frame without a code gives.
        }
        return barcodes;
    }

    private static class QRSource implements BarcodeSource {
        private final String text;

        QRSource(String text) {
            this.text = text;
        }

        @Override public int getFormat() { return Barcode.FORMAT_QR_CODE; }
        @Override public int getValueType() { return Barcode.TYPE_TEXT; }
        @Override public Rect getBoundingBox() { return null; }
        @Override public Barcode.CalendarEvent getCalendarEvent() { return null; }
        @Override public Barcode.ContactInfo getContactInfo() { return null; }
        @Override public Barcode.DriverLicense getDriverLicense() { return null; }
        @Override public Barcode.Email getEmail() { return null; }
        @Override public Barcode.GeoPoint getGeoPoint() { return null; }
        @Override public Barcode.Phone getPhone() { return null; }
        @Override public Barcode.Sms getSms() { return null; }
        @Override public Barcode.UrlBookmark getUrl() { return null; }
        @Override public Barcode.WiFi getWifi() { return null; }
        @Override public String getDisplayValue() { return text; }
        @Override public String getRawValue() { return text; }
        @Override public byte[] getRawBytes() { return text.getBytes(); }
        @Override public Point[] getCornerPoints() { return null; }
    }
}
