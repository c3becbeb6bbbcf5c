/*
 * Stand-in for the image cropper library's crop screen. It shows the picture and a Crop button;
 * this plain stand-in has no handles, so its crop window is the whole picture. Crop writes that
 * window to a new file in the app's cache and finishes with RESULT_OK and the file's URI, or with
 * result code 204 and the error when the picture can't be read.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> crop());
        ImageView picture = new ImageView(this);
        picture.setImageURI(getIntent().getData());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(crop);
        layout.addView(picture);
        setContentView(layout);
    }

    /**
     * Saves the whole decoded picture as PNG, whereas the library's crop screen saves the window
     * the user sets with its handles. An error goes out under the extra named by EXTRA_ERROR, not
     * inside the library's result extra.
     */
    private void crop() {
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            if (picture == null) {
                throw new IOException("Cannot read " + getIntent().getData());
            }
            File cropped = File.createTempFile("cropped", ".png", getCacheDir());
            try (OutputStream out = new FileOutputStream(cropped)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(cropped)));
        } catch (Exception e) {
            setResult(204, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }
}
