/*
 * Scans loyalty-card barcodes with the back camera and passes the decoded value to
 * NuevaTarjetaLoyalty2Activity. onCreate builds the detector first and then the camera source that
 * feeds frames to it. onResume clears barcodeFound and calls scan, which starts the preview and
 * the scan-line animation; onPause stops the preview and onDestroy releases the camera source.
 * Detection callbacks check barcodeFound, so only the first code triggers the beep and the
 * navigation. addCardData opens the same next screen without a code.
 */
package com.pellavo.paythunderexpress;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.pellavo.paythunderexpress.util.qr.camera.CameraSourcePreview;

import java.io.IOException;

public class NuevaTarjetaLoyaltyActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ImageView scanImage;
    private RelativeLayout cameraContainer;
    private RelativeLayout contentLayout;

    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private CameraSourcePreview cameraPreview;

    /**
     * Set by startCamera and cleared by stopCamera; scan uses it as a toggle, and onPause only
     * stops the preview when it is true.
     */
    private boolean scanning = false;
    /**
     * Becomes true on the first detection so later frames are ignored; onResume resets it so a
     * user who comes back can scan again.
     */
    private boolean barcodeFound = false;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and the recent-apps thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_nueva_tarjeta_loyalty);
        context = this;

        findViews();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before setupCameraSource, because the camera source builder takes the detector.
        setupBarcodeDetector();

        setupCameraSource();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeFound = false;
        scan();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if ( scanning ) {
            stopCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if ( cameraSource != null ) {
            cameraSource.release();
        }
    }

    /**
     * Toggles the camera: when it is not running, it starts; otherwise it stops. If startCamera
     * throws, scanning stays false and a toast is shown, so the next call tries to start again.
     */
    public void scan(){
        if(!scanning){
            try{
                startCamera();
            }catch(Exception e){
                Log.e("Error starting camera: ", e.getMessage());
                Toast.makeText(getApplicationContext(), getString(R.string.unable_start_camera), Toast.LENGTH_LONG).show();
            }
        }else{
            stopCamera();
        }
    }

    private void setupBarcodeDetector() {
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE | Barcode.CODE_39 | Barcode.CODE_128
                        | Barcode.EAN_13 | Barcode.EAN_8 | Barcode.CODE_93 | Barcode.DATA_MATRIX)
                .build();

        // The processor gets each frame's results and keeps nothing between frames apart from
        // barcodeFound.
        barcodeDetector.setProcessor(
                new Detector.Processor<Barcode>() {
                    @Override
                    public void release() {}

                    @Override
                    public void receiveDetections(Detector.Detections<Barcode> detections) {
                        // Several frames can report a code before the activity finishes, so this
                        // guard lets only the first one through.
                        if ( !barcodeFound ) {
                            final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                            if (barcodes.size() != 0) {
                                // Only the first entry, by index, of the detected items is used;
                                // its displayValue is passed on as the code.
                                final String qrCode = barcodes.valueAt(0).displayValue;
                                barcodeFound = true;

                                Log.e("NuevaTarjetaLoyaltyActivity", "Barcode detected: " + qrCode);

                                playBeep();

                                openNextActivity(qrCode);
                            }
                        }
                    }
                });

        // This check only logs; setup continues whether or not the detector is operational.
        if (!barcodeDetector.isOperational()) {
            Log.w("NuevaTarjetaLoyaltyActivity", "Detector dependencies are not yet available.");
        }
    }

    private void setupCameraSource() {
        // The frame rate and preview size are requests to CameraSource, not guarantees.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(15.0f)
                .setRequestedPreviewSize(1600, 1024)
                .build();
    }

    private void startCamera() {
        Animation bottomUp = AnimationUtils.loadAnimation(this,R.anim.updown);
        scanImage.clearAnimation();
        if (cameraSource != null) {
            try {
                // On OutOfMemoryError it asks for garbage collection and retries the start once; a
                // second OutOfMemoryError is ignored and the animation still starts.
                try {
                    cameraPreview.start(cameraSource);
                } catch(OutOfMemoryError e) {
                    System.gc();
                    try {
                        cameraPreview.start(cameraSource);
                    } catch(OutOfMemoryError e2) {}
                }

                scanImage.startAnimation(bottomUp);

            } catch (IOException e) {
                // After an IOException the source is released and set to null, so later starts
                // only log and onDestroy skips the release.
                Log.e("NuevaTarjetaLoyaltyActivity", "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        } else {
            Log.e("**** mCameraSource = null", "");
        }

        // Set even when the start failed or cameraSource is null, so the next scan call goes to
        // stopCamera.
        scanning = true;
    }

    private void stopCamera(){
        // Stops the preview and slides the container out, but keeps cameraSource so it can
        // restart; the source is released only in onDestroy.
        Animation moveOut = AnimationUtils.loadAnimation(this, R.anim.slideup);
        cameraContainer.startAnimation(moveOut);
        cameraPreview.stop();
        scanning = false;
    }

    public void findViews(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        cameraContainer = (RelativeLayout) findViewById(R.id.camera_container);
        scanImage = (ImageView) findViewById(R.id.iv_scan);
        cameraPreview = (CameraSourcePreview) findViewById(R.id.cameraSourcePreview);
    }

    private void playBeep() {
        int durationMS = 200;
        // Creates a new generator for each beep on the alarm stream at volume 100; the tone plays
        // for 200 ms.
        android.media.ToneGenerator toneG = new android.media.ToneGenerator(AudioManager.STREAM_ALARM, 100);
        toneG.startTone(93, durationMS);
    }

    /**
     * Takes a View so it can act as a click handler; it passes null, so no CODE extra is sent.
     */
    public void addCardData(View view) {
        openNextActivity(null);
    }

    /**
     * Puts the code under the "CODE" key only when one exists, then finishes so Back does not
     * return to the scanner.
     */
    private void openNextActivity(String qrCode) {
        Intent intent = new Intent(context, NuevaTarjetaLoyalty2Activity.class);
        if (qrCode != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("CODE", qrCode);
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
        finish();
    }
}
