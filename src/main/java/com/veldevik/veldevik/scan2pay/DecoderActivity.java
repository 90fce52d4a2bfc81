/*
 * Scans QR codes with the back camera and opens the payment form for the first code whose text is
 * a JSON object with "id" and "host" values. onCreate either builds the camera view at once or
 * asks for camera permission, and onRequestPermissionsResult builds it once permission is granted.
 * Each decoded frame reaches onQRCodeRead, which draws the code's corner points and hands the two
 * values to scan2payActivity, setting codeTaken so later frames are ignored until onResume clears
 * it. The camera runs between onResume and onPause, but only once the reader view exists.
 */
package com.veldevik.veldevik.scan2pay;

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

public class DecoderActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Overlay that draws the points reported for the last decoded code.
     */
    private PointsOverlayView pointsOverlayView;
    private TextView resultTextView;
    /**
     * Null until initCameraView runs, which happens only with camera permission; onResume and
     * onPause check for that.
     */
    private QRCodeReaderView qrCodeReaderView;
    private CheckBox flashlightCheckBox;
    private CheckBox enableDecodingCheckBox;
    /**
     * Root layout from activity_decoder; the camera content is inflated into it and every snackbar
     * anchors to it, so it must be set before either.
     */
    private ViewGroup containerLayout;
    /**
     * Set once a code has opened the payment form, so the frames that still show it open nothing
     * more. onResume clears it for the next scan.
     */
    private boolean codeTaken;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Answers only the request sent with code 0 by requestCameraPermission; other codes are
        // ignored.
        if (requestCode != 0) {
            return;
        }

        // Granted only when exactly one result comes back and it is PERMISSION_GRANTED, so an
        // empty result from an interrupted request counts as denied.
        if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Snackbar.make(containerLayout, "Camera permission request was denied.", Snackbar.LENGTH_SHORT)
                    .show();
        }else {
            Snackbar.make(containerLayout, "Camera permission was granted.", Snackbar.LENGTH_SHORT).show();
            // The camera view is built only now, since onCreate skipped it while permission was
            // missing.
            initCameraView();
        }
    }

    private void requestCameraPermission() {
        // When the system says a rationale should be shown, the request waits until the user taps
        // OK on a snackbar that stays until dismissed; otherwise it is sent at once.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
            Snackbar.make(containerLayout, "Camera access is required to display the camera preview.", Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(DecoderActivity.this, new String[] {Manifest.permission.CAMERA}, 0);
                    }
                })
                .show();
        }else{
            Snackbar.make(containerLayout, "Permission is not available. Requesting camera permission.", Snackbar.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 0);
        }
    }

    private void initCameraView() {
        // With attachToRoot true the content is added to containerLayout and the container itself
        // is returned, so the lookups below search within it.
        View view = getLayoutInflater().inflate(R.layout.content_decoder, containerLayout, true);

        qrCodeReaderView = view.findViewById(R.id.qrdecoderview);
        resultTextView = view.findViewById(R.id.result_text_view);

        flashlightCheckBox =  view.findViewById(R.id.flashlight_checkbox);
        enableDecodingCheckBox =  view.findViewById(R.id.enable_decoding_checkbox);
        pointsOverlayView = view.findViewById(R.id.points_overlay_view);

        // The torch starts off; the flashlight box switches it later.
        qrCodeReaderView.setTorchEnabled(false);
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setBackCamera();

        flashlightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                qrCodeReaderView.setTorchEnabled(isChecked);
            }
        });

        // This box turns decoding on and off while the preview keeps running.
        enableDecodingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                qrCodeReaderView.setQRDecodingEnabled(isChecked);
            }
        });

        // First start of the camera; later returns to the screen restart it in onResume.
        qrCodeReaderView.startCamera();
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // The library may report the same code in many frames while it stays in view.
        if (codeTaken) {
            return;
        }
        // The points are drawn even when the text turns out not to be the expected JSON.
        pointsOverlayView.setPoints(points);
        try {
            // Text that is not a JSON object, or lacks "id" or "host", throws JSONException; the
            // frame is dropped with a logged stack trace and scanning goes on. Example:
            // {"id":"42","host":"shop"} opens the form with id 42 and host shop.
            JSONObject json = new JSONObject(text);

            String qrCodeId = json.getString("id");
            String merchantHost = json.getString("host");

            Intent i = new Intent(getApplicationContext(), scan2payActivity.class);
            // scan2payActivity reads these extras back under the same "id" and "host" keys, so
            // both sides must match.
            i.putExtra("id", qrCodeId);
            i.putExtra("host", merchantHost);
            // setFlags replaces any flags on the intent; CLEAR_TOP reuses an existing form screen
            // in the task by closing the screens above it.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Set before startActivity so frames that arrive while the form opens are skipped.
            codeTaken = true;
            startActivity(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decoder);

        // Found before initCameraView or requestCameraPermission, both of which use it.
        containerLayout = findViewById(R.id.main_layout);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            initCameraView();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every return, including back from the payment form, so a new code can be
        // taken.
        codeTaken = false;
        // Still null while permission is pending; onRequestPermissionsResult starts the camera
        // itself once it is granted.
        if (qrCodeReaderView != null) {
            qrCodeReaderView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (qrCodeReaderView != null) {
            // Stops the camera whenever the screen leaves the foreground, such as while the
            // payment form is open.
            qrCodeReaderView.stopCamera();
        }
    }
}
