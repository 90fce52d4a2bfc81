// Stand-in for Android-Image-Cropper's CropImageActivity (not served here). It asks the system for
// an image (ACTION_GET_CONTENT, image/*), crops the largest centred rectangle of the asked aspect
// ratio out of the picked image, writes it as a JPEG in the cache folder and returns its file Uri
// as the result's data. Cancelling the pick returns RESULT_CANCELED; an image that cannot be read
// returns CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    static final int PICK_IMAGE_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence title = getIntent().getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null && title.length() > 0) {
            setTitle(title);
        }
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        try {
            result.setData(crop(data.getData()));
            setResult(RESULT_OK, result);
        } catch (IOException e) {
            result.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri crop(Uri picked) throws IOException {
        Bitmap source;
        try (InputStream in = getContentResolver().openInputStream(picked)) {
            source = BitmapFactory.decodeStream(in);
        }
        if (source == null) {
            throw new IOException("Not an image: " + picked);
        }
        int aspectX = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        int width = source.getWidth();
        int height = source.getHeight();
        // Without a ratio the whole picked image is returned, re-encoded. The library's activity
        // instead lets the user drag a crop window.
        if (aspectX > 0 && aspectY > 0) {
            // The widest rectangle of aspectX:aspectY that fits, then centred.
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, Math.max(width, 1), Math.max(height, 1));
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
