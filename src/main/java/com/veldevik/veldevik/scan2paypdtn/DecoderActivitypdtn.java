/*
 * Scans QR codes and hands the first usable one to the payment screen. onCreate checks the camera
 * permission and, once it is granted, either at once or in onRequestPermissionsResult, setupReader
 * inflates the scanner layout into the root and starts the QRCodeReaderView. Each decoded frame
 * arrives in onQRCodeRead, which marks the detected points on the overlay, reads id, host and
 * is_semi_production from the code's JSON and starts scan2paypdtnActivity with them. The codeTaken
 * flag stops later frames from opening more forms until onResume clears it. The camera is stopped
 * in onPause and restarted in onResume.
 */
package com.veldevik.veldevik.scan2paypdtn;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.material.snackbar.Snackbar;
import com.veldevik.veldevik.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DecoderActivitypdtn extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Tags the permission request so onRequestPermissionsResult can ignore results for other
     * requests.
     */
    private static final int REQUEST_CAMERA = 0;
    private ViewGroup rootLayout;
    private QRCodeReaderView readerView;
    private PointsOverlayViewpdtn overlayView;
    private TextView resultView;
    private CheckBox flashCheckBox;
    private CheckBox decodeCheckBox;
    /**
     * Set once a code has opened the payment form, so the frames that still show it open nothing
     * more. onResume clears it for the next scan.
     */
    private boolean codeTaken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decoder);
        // Needed before either branch below, since the permission snackbars and the scanner layout
        // both attach to it.
        rootLayout = findViewById(R.id.main_layout);


        // Request for camera permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            setupReader();
        } else {
            requestCameraPermission();
        }
    }

    private void requestCameraPermission() {
        // True when the user has declined before; the request is then sent only after the
        // indefinite snackbar's OK is tapped.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Snackbar.make(rootLayout,
                    "Camera access is required to display the camera preview.",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(DecoderActivitypdtn.this, new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA);
                }
            }).show();
        } else {
            Snackbar.make(rootLayout, "Permission is not available. Requesting camera permission.",
                    Snackbar.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (readerView != null) {
            // readerView stays null until setupReader has run, which needs the permission.
            readerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CAMERA) {
            return;
        }

        // Only the camera was requested, so a grant means exactly one granted result.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Snackbar.make(rootLayout, "Camera permission was granted.", Snackbar.LENGTH_SHORT).show();
            setupReader();
        } else {
            Snackbar.make(rootLayout, "Camera permission request was denied.", Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    private void setupReader() {
        // Inflating with attachToRoot returns the root itself, so the lookups below search the
        // whole root layout.
        View view = getLayoutInflater().inflate(R.layout.content_decoder_pdtn, rootLayout, true);

        // Initialize components of the app
        readerView = view.findViewById(R.id.qrdecoderview);
        resultView = view.findViewById(R.id.result_text_view);
        flashCheckBox = view.findViewById(R.id.flashlight_checkbox);
        decodeCheckBox = view.findViewById(R.id.enable_decoding_checkbox);
        overlayView = view.findViewById(R.id.points_overlay_view);

        // Torch is off until the checkbox is ticked
        readerView.setTorchEnabled(false);

        // Refocuses every 2000 ms.
        readerView.setAutofocusInterval(2000L);

        readerView.setOnQRCodeReadListener(this);
        readerView.setBackCamera();

        // Use this function to enable/disable Torch
        flashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                readerView.setTorchEnabled(isChecked);
            }
        });


        decodeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking stops decoding, so onQRCodeRead stops firing while the preview keeps
                // running.
                readerView.setQRDecodingEnabled(isChecked);
            }
        });

        // Start camera preview
        readerView.startCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the payment form re-arms scanning.
        codeTaken = false;


        if (readerView != null) {
            readerView.startCamera();
        }
    }

    // Called when a QR is decoded
    // "qrcoderesult" : the text encoded in QR
    // "points" : points where QR control points are placed
    @Override
    public void onQRCodeRead(String qrcoderesult, PointF[] points) {
        if (codeTaken) {
            return;
        }
        // Points are drawn before parsing, so a code that is not valid payment JSON is still
        // marked.
        overlayView.setPoints(points);
        try {
            // Text that is not JSON, or lacks any of the three keys, throws; codeTaken then stays
            // false so the next frame is tried again.
            JSONObject obj = new JSONObject(qrcoderesult);
            String qrid = obj.getString("id");
            String host = obj.getString("host");
            String semi_production = obj.getString("is_semi_production");

            Intent intent = new Intent(getApplicationContext(), scan2paypdtnActivity.class);
            intent.putExtra("id", qrid);
            intent.putExtra("host", host);
            intent.putExtra("is_semi_production", semi_production);
            // If scan2paypdtnActivity is already in the task, the activities above it are cleared
            // instead of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Set before startActivity so frames decoded while the form opens are dropped.
            codeTaken = true;
            startActivity(intent);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
