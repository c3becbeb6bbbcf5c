/*
 * Runs whole scans on MainActivity and the result screen: permission request, camera or gallery,
 * crop and text recognition. It then checks the text handed to or shown on the result screen, the
 * failure toasts, and the dialog shown when no recognizer runs. Host plays the chooser and the
 * crop screen, and the recognizer runs the program named by the tesseract.command property,
 * tesseract by default.
 */
package com.valbetia.ocrtextscanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * WRITE and GRANTED are parallel arrays, one permission and its grant, in the form
     * onRequestPermissionsResult takes them.
     */
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ShadowActivity host;
    private File pictures;

    @Before
    public void openMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        host = shadowOf(main);
        pictures = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Grants the permission on the shadow application. Robolectric doesn't answer permission
     * requests itself, so tests that make a request call onRequestPermissionsResult by hand after
     * this.
     */
    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
    }

    @Test
    public void cameraPhotoIsReadAfterThePermissionIsGrantedAndARecreation() throws Exception {
        main.findViewById(R.id.btnscanner).performClick();
        // The scanner button asks for the permission with code 21, and the gallery button uses 20.
        assertEquals(21, host.getLastRequestedPermission().requestCode);
        grant();
        main.onRequestPermissionsResult(21, WRITE, GRANTED);
        IntentForResult camera = host.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(10, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.example.ocrtextscanner.provider", output.getAuthority());
        // Plays the camera app by writing the photo to picture.jpg under external storage, where
        // this test expects the app to read it.
        Host.picture(new File(Environment.getExternalStorageDirectory(), "picture.jpg"),
                "HELLO WORLD", "PRINTED TEXT");
        // The system may recreate the activity while the camera app is in front.
        MainActivity recreated = controller.recreate().get();
        // Camera apps that write to EXTRA_OUTPUT return no data, so the result comes back null.
        // The expected text arrives only if the recreated instance kept the photo's location.
        shadowOf(recreated).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Host.crop(recreated);
        Intent shown = shadowOf(recreated).getNextStartedActivity();
        assertEquals(OCRTextReceive.class.getName(), shown.getComponent().getClassName());
        assertEquals("HELLO WORLD\nPRINTED TEXT", shown.getStringExtra("block"));
    }

    @Test
    public void galleryPictureIsReadAfterThePermissionIsGranted() throws Exception {
        main.findViewById(R.id.btngallery).performClick();
        assertEquals(20, host.getLastRequestedPermission().requestCode);
        grant();
        main.onRequestPermissionsResult(20, WRITE, GRANTED);
        // The empty middle line leaves a blank row in the picture, yet the expected text has no
        // empty line between the two.
        Host.pick(main, Host.picture(new File(pictures, "gallery.jpg"), "GOOD MORNING", "", "OPEN BOOK"));
        Host.crop(main);
        assertEquals("GOOD MORNING\nOPEN BOOK", host.getNextStartedActivity().getStringExtra("block"));
    }

    @Test
    public void resultScreenRescanReplacesItsText() throws Exception {
        grant();
        OCRTextReceive result = Robolectric.buildActivity(OCRTextReceive.class,
                new Intent().putExtra("block", "OLD")).setup().get();
        // With the permission already granted, the menu item starts the chooser at once, and the
        // rescan replaces OLD in this same screen's editor.
        shadowOf(result).clickMenuItem(R.id.galary_menu);
        Host.pick(result, Host.picture(new File(pictures, "rescan.jpg"), "NEW PAGE", "", "SECOND PART"));
        Host.crop(result);
        assertEquals("NEW PAGE\nSECOND PART", ((EditText) result.findViewById(R.id.textViewocr)).getText().toString());
    }

    @Test
    public void failuresAreReported() throws Exception {
        grant();
        shadowOf(main).clickMenuItem(R.id.galary_menu);
        IntentForResult chooser = host.getNextStartedActivityForResult();
        // A chooser result without data gives the cannot-be-loaded toast.
        host.receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("Image cannot be loaded", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.btngallery).performClick();
        // A picture with no lines is a blank 1400 by 120 image, so nothing is found.
        Host.pick(main, Host.picture(new File(pictures, "blank.jpg")));
        Host.crop(main);
        assertEquals("Found nothing in image to scan text", ShadowToast.getTextOfLatestToast());

        File notAPicture = new File(pictures, "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notAPicture)) {
            out.write("not a picture".getBytes());
        }
        main.findViewById(R.id.btngallery).performClick();
        // A text file can't be decoded, so the crop screen finishes with code 204 and its error.
        Host.pick(main, notAPicture);
        // Clearing toasts first means the check below sees only a toast that the crop step itself
        // caused.
        ShadowToast.reset();
        Host.crop(main);
        assertEquals("Image loading failed!", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        main.findViewById(R.id.btngallery).performClick();
        Host.pick(main, notAPicture);
        // The crop request is answered directly, without running the crop screen, with the URI of
        // a file that doesn't exist.
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(pictures, "missing.png"))));
        assertEquals("Image loading failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingRecognizerShowsTheDialogAndTheLowStorageToast() throws Exception {
        grant();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        // A command that doesn't exist makes the recognizer's --version check fail. The finally
        // block clears it so that later tests in the same JVM run the default.
        System.setProperty("tesseract.command", "/nonexistent/tesseract");
        try {
            main.findViewById(R.id.btngallery).performClick();
            Host.pick(main, Host.picture(new File(pictures, "page.jpg"), "HELLO"));
            Host.crop(main);
        } finally {
            System.clearProperty("tesseract.command");
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Can't support text recognizer in your device", message.getText().toString());
        assertEquals(main.getString(R.string.low_storage_error), ShadowToast.getTextOfLatestToast());
    }
}
