/*
 * Scans a QR code with the back camera and returns the parsed contact to the calling activity.
 * onCreate builds a preview and a keep-latest frame analysis, then starts the camera or asks for
 * the camera permission; a denial can lead to a settings dialog, and onResume checks the
 * permission again after the user returns from settings. Once the camera is bound, each tap on the
 * preview requests focus and installs a one-shot analyzer that decodes one frame with ZXing on a
 * background executor. Decoded text moves to the main thread: a valid contact is returned with
 * RESULT_OK, and anything else shows an error dialog.
 */
package jp.ralnetro.android.smartphonebook.activity;

import base.BaseActivity;

import app.contacts.FlippedByteImage;
import app.contacts.PermissionUtils;

import app.contact.ContactResult;

import app.contacts2.ConfirmDialogFragment;

import app.log.LogBuilder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ralnetro.android.smartphonebook.R;

public class QRReadActivity extends BaseActivity {

    private PreviewView previewView;
    private ExecutorService executor;
    private Preview preview;
    private ImageAnalysis imageAnalysis;
    private Camera camera;
    /**
     * Carries decode results from the analysis executor back to the main thread, where dialogs are
     * shown and finish() is called.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the analyzer takes a frame and cleared when decoding fails or the error dialog is
     * confirmed. While it is true, every frame is dropped, so only one result is handled at a
     * time. It is written from both the executor thread and the main thread.
     */
    private boolean analyzing = false;
    /**
     * Set only when the user confirms the settings dialog and leaves for app settings. onResume
     * uses it to recheck the camera permission on return, then clears it.
     */
    private boolean settingsDialogShown = false;

    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires. onCreate launches it when the camera permission is
     * missing.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                LogBuilder.debug()
                        .withPriority(Log.DEBUG)
                        .withTag("UI")
                        .withKeyValue("ActivityResultLauncher isGranted = ", isGranted.toString())
                        .log();

                if (isGranted) {
                    startCamera();
                } else {
                    // When PermissionUtils reports that no rationale should be shown, the user is
                    // sent toward the settings dialog. When it reports that one should be shown,
                    // the screen simply closes.
                    if (!PermissionUtils.shouldShowRationale(this, Manifest.permission.CAMERA)) {
                        showCameraSettingsDialog();
                    } else {
                        finish();
                    }
                }
            });

    /**
     * Runs on the main thread through mainHandler. A null parse result counts as a QR code that is
     * not a contact. Until the error dialog's OK clears analyzing, every frame is dropped; after
     * that, a later tap can scan again.
     */
    private void handleScanResult(String qrText) {

        ContactResult contactsResult = ContactResult.parse(qrText);
        if (contactsResult == null) {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.setOkOnlyArgs(getString(R.string.str_qr_error_title),
                    getString(R.string.str_qr_error),
                    () -> analyzing = false);
            dialog.show(getSupportFragmentManager(), "");
        } else {
            // On success the parsed contact goes back to the caller under the QR_CONTACT extra
            // with RESULT_OK, and the activity closes.
            Intent intent = new Intent();
            intent.putExtra("QR_CONTACT", contactsResult);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Called from startCamera on the main executor. It binds the back camera with both use cases
     * to this activity's lifecycle, attaches the preview surface and enables tap handling. The
     * returned camera handle is kept for focus requests.
     */
    private void bindCameraUseCases(ProcessCameraProvider cameraProvider) {
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        // Removes anything this provider already has bound, so the bind below starts from a clean
        // set of use cases.
        cameraProvider.unbindAll();

        try {
            camera = cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageAnalysis);
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            setupTapToFocus();
        } catch (Exception e) {
            // If binding fails, for example because no back-facing camera exists, setupTapToFocus
            // is never reached. Taps then do nothing and no frame is analyzed.
            LogBuilder.error()
                    .withPriority(Log.VERBOSE)
                    .withException("bindCameraUseCases Exception : ", e)
                    .log();
        }
    }

    /**
     * Turns an analysis frame into a ZXing bitmap using only the first plane, which holds
     * luminance for the default YUV_420_888 analysis format. The plane is copied into a packed
     * width×height array, wrapped with the frame size and crop rectangle, and binarized by
     * HybridBinarizer.
     */
    private static BinaryBitmap toImageBitmap(ImageProxy imageProxy) {
        ImageProxy.PlaneProxy plane = imageProxy.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);

        Point cropRegionSize = new Point(imageProxy.getWidth(), imageProxy.getHeight());
        Rect cropRegionRect = imageProxy.getCropRect();

        int inputWidth = cropRegionSize.x;
        int inputHeight = cropRegionSize.y;

        final int left = cropRegionRect.left;
        final int top = cropRegionRect.top;
        final int width = cropRegionRect.width();
        final int height = cropRegionRect.height();
        final boolean reverseHorizontal = false;

        // Строим плоский Y и проверяем rowStride
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] squareData;

        // When rows are packed and pixels are adjacent, no copy is needed: the buffer already
        // holds width×height bytes in row order.
        if (pixelStride == 1 && rowStride == inputWidth) {
            // Данные уже в правильном формате
            squareData = data;
        } else {
            // Вырезаем каждую строку и сжимаем в плоский массив
            squareData = new byte[inputWidth * inputHeight];
            // Repacks the image row by row, dropping row padding and skipping interleaved bytes.
            // Example: with width 640, rowStride 704 and pixelStride 1, the pixel at row 2, col 5
            // is read from index 2*704+5 = 1413 and written to index 2*640+5 = 1285.
            for (int row = 0; row < inputHeight; row++) {
                for (int col = 0; col < inputWidth; col++) {
                    squareData[row * inputWidth + col] = data[row * rowStride + col * pixelStride];
                }
            }
        }

        // The full frame size and the crop rectangle are passed separately, with reverseHorizontal
        // fixed at false.
        FlippedByteImage byteImage = new FlippedByteImage(squareData, cropRegionSize.x, cropRegionSize.y, left, top, width, height, reverseHorizontal);
        HybridBinarizer bin = new HybridBinarizer(byteImage);
        return new BinaryBitmap(bin);
    }

    /**
     * Each touch-down on the preview both focuses and triggers one scan attempt. No analyzer
     * exists until the first tap, so frames are decoded only after a tap.
     */
    private void setupTapToFocus() {
        previewView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Получаем точку на камере
                MeteringPoint point = previewView.getMeteringPointFactory()
                        .createPoint(event.getX(), event.getY());
                FocusMeteringAction action = new FocusMeteringAction.Builder(point)
                        .build();

                if (camera != null) {
                    camera.getCameraControl().startFocusAndMetering(action);
                }

                // Replaces any earlier analyzer. The new one removes itself on its first frame, so
                // one tap decodes at most one frame, and STRATEGY_KEEP_ONLY_LATEST makes that the
                // newest frame.
                imageAnalysis.setAnalyzer(executor, image -> {
                    imageAnalysis.clearAnalyzer();

                    // A frame that arrives while an earlier result is still being handled is
                    // closed and ignored.
                    if (analyzing) {
                        image.close();
                        return;
                    }
                    analyzing = true;

                    BinaryBitmap bitmap = toImageBitmap(image);

                    MultiFormatReader reader = new MultiFormatReader();
                    try {
                        // decode throws when the frame holds no readable code, and the catch
                        // clears analyzing so the next tap can try again. Decoded text is handed
                        // to the main thread for parsing.
                        Result result = reader.decode(bitmap);
                        String qrText = result.getText();
                        mainHandler.post(() -> handleScanResult(qrText));
                    } catch (Exception ignored) {
                        analyzing = false;
                    } finally {
                        // Every frame must be closed, or CameraX stops delivering further images.
                        image.close();
                    }
                });

                // Calling performClick keeps accessibility click handling working while this
                // listener consumes the touch by returning true.
                v.performClick();
                return true;
            }
            return false;
        });
    }

    /**
     * Shows at most one settings dialog, found by its tag, so a second caller such as onResume
     * does not stack another one. OK records settingsDialogShown before opening app settings;
     * cancel finishes the activity.
     */
    private void showCameraSettingsDialog() {
        if (getSupportFragmentManager().findFragmentByTag("settings_dialog") != null) {
            return;
        }

        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        dialogFragment.setOkOnlyArgsWithCancel(
                getString(R.string.str_perm_setting_title),
                getString(R.string.str_perm_setting_message, "カメラ"),
                () -> {
                    settingsDialogShown = true;
                    PermissionUtils.openAppSettings(this);
                },
                this::finish
        );

        dialogFragment.show(getSupportFragmentManager(), "settings_dialog");
    }

    // ---------------- Camera ----------------
    private void startCamera() {
        // Binding runs in a listener on the main executor once the provider future completes. The
        // isBound check below means repeated calls, such as from onResume, do not rebind use cases
        // that are already attached.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                // Привязываем Preview только один раз
                if (!cameraProvider.isBound(preview) && !cameraProvider.isBound(imageAnalysis)) {
                    bindCameraUseCases(cameraProvider);
                }
            } catch (Exception e) {
                // A failure while getting the provider is only logged, and the screen stays open
                // without a camera.
                LogBuilder.error()
                        .withPriority(Log.VERBOSE)
                        .withException("startCamera Exception : ", e)
                        .log();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr);
        previewView = findViewById(R.id.previewView1);
        // Frames are analyzed one at a time on this single thread, which onDestroy shuts down.
        executor = Executors.newSingleThreadExecutor();

        // Both use cases are created once here, before startCamera, which checks whether they are
        // already bound.
        preview = new Preview.Builder().build();
        imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // Проверяем пермишен
        if (PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
            startCamera();
        } else {
            // The user's answer arrives in permissionLauncher's callback.
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Если вернулись из настроек
        if (getSupportFragmentManager().findFragmentByTag("settings_dialog") == null && settingsDialogShown) {
            // The flag is cleared first, so any further recheck needs another OK in the settings
            // dialog. If the permission is still missing, that dialog is shown again.
            settingsDialogShown = false;
            if (PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
                startCamera();
            } else {
                showCameraSettingsDialog();
            }
        }
    }
}
