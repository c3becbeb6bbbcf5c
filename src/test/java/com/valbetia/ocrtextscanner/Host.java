/*
 * Plays the device's side of the app's flows in Robolectric tests: drawn text pictures, the
 * gallery chooser, the crop screen and screenshots. pick and crop each take the next activity
 * started for result from the activity's shadow queue, so they must follow the order in which the
 * app starts them, chooser before crop. picture and screenshot both write through save.
 */
package com.valbetia.ocrtextscanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Plays the parts of the device: draws pictures, answers activities started for result. */
final class Host {

    /** Draws the lines in black on white and writes them to file as a JPEG. */
    static File picture(File file, String... lines) throws IOException {
        // Height grows 110 px per line plus 120 px: two lines give 1400 by 340, and no lines give
        // a blank 1400 by 120 picture.
        Bitmap bitmap = Bitmap.createBitmap(1400, 120 + 110 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(72);
        for (int i = 0; i < lines.length; i++) {
            // Baselines fall at 140, 250, 360 and so on, so the last one stays 90 px above the
            // bottom edge.
            canvas.drawText(lines[i], 60, 140 + 110 * i, paint);
        }
        save(bitmap, file, Bitmap.CompressFormat.JPEG);
        return file;
    }

    /** Answers the gallery chooser that activity started with the file. */
    static void pick(Activity activity, File file) {
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, chooser.requestCode);
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        // Answering with the chooser's own intent keeps its request code 11, and the file goes
        // back as a file URI as if the user had chosen it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /** Runs the crop activity that the activity started, taps Crop and hands the result back. */
    static void crop(Activity activity) {
        ShadowActivity host = shadowOf(activity);
        Intent request = host.getNextStartedActivityForResult().intent;
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        // Child 0 of the content view is the crop screen's layout, and child 0 of that layout is
        // the Crop button.
        layout.getChildAt(0).performClick();
        host.receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Saves what the activity's window shows as a PNG. */
    static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        save(bitmap, file, Bitmap.CompressFormat.PNG);
    }

    private static void save(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
    }
}
