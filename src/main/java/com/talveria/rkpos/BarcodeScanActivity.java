/*
 * Scans a barcode with the camera and returns its text as the activity result. onCreate reads
 * optional label extras and configures the shared reader, then startCamera binds a preview and an
 * analysis stream to this activity's lifecycle. Each frame goes through analyze on one background
 * thread, where decode copies and rotates the luma plane, crops a centred band and runs ZXing over
 * it. The first non-empty decode sets the finished flag and returns RESULT_OK with a "text" extra,
 * while the close button returns RESULT_CANCELED.
 */
package com.talveria.rkpos;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BarcodeScanActivity extends AppCompatActivity {

    /**
     * Set by the first frame that decodes; compareAndSet makes that frame the only one to post a
     * result, and later frames are closed without decoding.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    // Configured in onCreate for EAN/UPC, Code-128, Code-39, ITF, Codabar,
    // QR and Data Matrix.
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * One thread for image analysis, so analyze and the shared reader never run concurrently; it
     * is shut down in onDestroy.
     */
    private ExecutorService cameraExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scan);

        TextView promptView = findViewById(R.id.prompt);
        Button close = findViewById(R.id.close);
        // Optional extras override the layout's prompt and button text only when present and
        // non-empty.
        String prompt = getIntent().getStringExtra("prompt");
        String closeLabel = getIntent().getStringExtra("close");
        if (prompt != null && !prompt.isEmpty()) promptView.setText(prompt);
        if (closeLabel != null && !closeLabel.isEmpty()) close.setText(closeLabel);
        close.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER spends more time per frame on a thorough search, and POSSIBLE_FORMATS limits
        // which decoders run.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE,
            BarcodeFormat.DATA_MATRIX));
        // decodeWithState reuses these stored hints on every frame instead of taking them per
        // call.
        reader.setHints(hints);

        cameraExecutor = Executors.newSingleThreadExecutor();
        startCamera();
    }

    private void startCamera() {
        PreviewView preview = findViewById(R.id.preview);
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The provider future completes asynchronously; the listener runs on the main thread,
        // where CameraX binding has to happen.
        future.addListener(() -> {
            try {
                ProcessCameraProvider provider = future.get();
                Preview previewUseCase = new Preview.Builder().build();
                previewUseCase.setSurfaceProvider(preview.getSurfaceProvider());
                // KEEP_ONLY_LATEST drops frames that arrive while one is still being analysed, so
                // decoding never queues up behind the camera.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();
                analysis.setAnalyzer(cameraExecutor, this::analyze);
                // The back camera is preferred and the front camera is the fallback on devices
                // without one.
                CameraSelector selector = provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
                    ? CameraSelector.DEFAULT_BACK_CAMERA : CameraSelector.DEFAULT_FRONT_CAMERA;
                // Earlier bindings are cleared first so a repeated bind does not conflict; binding
                // to this activity stops the camera when it is destroyed.
                provider.unbindAll();
                provider.bindToLifecycle(this, selector, previewUseCase, analysis);
            } catch (Exception e) {
                // Any failure getting the provider or binding closes the screen without setResult,
                // so the caller receives RESULT_CANCELED.
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void analyze(ImageProxy image) {
        // After a result is taken, frames are only closed; every path must close the image or
        // CameraX stops delivering new frames.
        if (finished.get()) {
            image.close();
            return;
        }
        try {
            String text = decode(image);
            if (text != null && !text.isEmpty() && finished.compareAndSet(false, true)) {
                Intent result = new Intent();
                result.putExtra("text", text);
                // setResult and finish run on the UI thread, not on the analysis thread.
                runOnUiThread(() -> {
                    setResult(RESULT_OK, result);
                    finish();
                });
            }
        } catch (Exception ignored) {
            // A frame that fails to decode is dropped and the next one tried.
        } finally {
            image.close();
        }
    }

    private String decode(ImageProxy image) {
        // A frame with no backing media image counts as not found.
        if (image.getImage() == null) return null;
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] luma = yPlane(image, width, height);
        int rotation = image.getImageInfo().getRotationDegrees();
        // The buffer is turned upright before cropping; a quarter turn also swaps the sizes, so a
        // 640x480 frame with rotation 90 becomes 480x640.
        if (rotation == 90 || rotation == 270) {
            luma = rotate90(luma, width, height, rotation == 90);
            int swap = width;
            width = height;
            height = swap;
        } else if (rotation == 180) {
            luma = rotate180(luma);
        }

        // Crop to a centered band of the frame.
        int cropW = Math.max(32, (int) (width * 0.78));
        // For that 480x640 frame: cropW = (int)(480*0.78) = 374, cropH = (int)(640*0.46) = 294,
        // left = 53, top = 173.
        int cropH = Math.max(32, (int) (height * 0.46));
        int left = (width - cropW) / 2;
        int top = (height - cropH) / 2;

        // The source reads only the crop window of the full buffer; false means no horizontal
        // mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
            luma, width, height, left, top, cropW, cropH, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            // NotFoundException means no barcode in this frame; other decode errors reach analyze,
            // which drops the frame.
            return reader.decodeWithState(bitmap).getText();
        } catch (NotFoundException e) {
            return null;
        } finally {
            // The reader is reset after every attempt, success or not, before the next frame
            // reuses it.
            reader.reset();
        }
    }

    /** Copies the Y (luma) plane into a tightly packed byte array, honouring stride. */
    private static byte[] yPlane(ImageProxy image, int width, int height) {
        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] out = new byte[width * height];
        int pos = 0;
        for (int row = 0; row < height; row++) {
            // Rows start rowStride bytes apart and samples pixelStride bytes apart, so padding is
            // skipped and exactly width*height bytes are kept.
            int rowStart = row * rowStride;
            for (int col = 0; col < width; col++) {
                out[pos++] = buffer.get(rowStart + col * pixelStride);
            }
        }
        return out;
    }

    /**
     * Walks source columns to build output rows, so the result is height wide and width tall: a
     * 3x2 input with rows "abc","def" gives "da","eb","fc" clockwise and "cf","be","ad" otherwise.
     */
    private static byte[] rotate90(byte[] src, int width, int height, boolean clockwise) {
        byte[] out = new byte[width * height];
        int pos = 0;
        if (clockwise) {
            for (int col = 0; col < width; col++) {
                for (int row = height - 1; row >= 0; row--) {
                    out[pos++] = src[row * width + col];
                }
            }
        } else {
            for (int col = width - 1; col >= 0; col--) {
                for (int row = 0; row < height; row++) {
                    out[pos++] = src[row * width + col];
                }
            }
        }
        return out;
    }

    private static byte[] rotate180(byte[] src) {
        byte[] out = new byte[src.length];
        // Reversing the whole array mirrors both rows and columns, which is a half turn.
        for (int i = 0; i < src.length; i++) out[i] = src[src.length - 1 - i];
        return out;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the analysis thread once the activity goes away; a frame already running still
        // finishes.
        if (cameraExecutor != null) cameraExecutor.shutdown();
    }
}
