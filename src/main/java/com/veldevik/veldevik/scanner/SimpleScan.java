/*
 * Shows a ZBar camera scanner placed in the layout's content frame, and reports each decoded
 * barcode's contents and format name in a short toast. The scanner view is built once in onCreate.
 * In onResume it gets this activity as its result handler and starts the camera, and onPause stops
 * the camera, so the camera runs only while the activity is resumed.
 */
package com.veldevik.veldevik.scanner;

import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Toast;

import com.veldevik.veldevik.R;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class SimpleScan extends BaseScannerActivity implements ZBarScannerView.ResultHandler {

    private ZBarScannerView scannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_simple_scanner);
        super.initLayout();
        ViewGroup contentFrame = findViewById(R.id.content_frame);
        scannerView = new ZBarScannerView(this);
        contentFrame.addView(scannerView);
                
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again before each camera start, so results go to this activity after
        // every resume.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Toast.makeText(this, "Contents = " + rawResult.getContents() +
                ", Format = " + rawResult.getBarcodeFormat().getName(), Toast.LENGTH_SHORT).show();
        // Scanning resumes 2000 ms after each result, with this activity passed again as the
        // handler, so toasts come at most about every two seconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scannerView.resumeCameraPreview(SimpleScan.this);
            }
        }, 2000);
    }
}
