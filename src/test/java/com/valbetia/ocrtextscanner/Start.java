/*
 * Every step runs in one test method, in a fixed order: launch and screenshot, then, only when
 * -Dimage is set, grant, pick, crop, and read the intent that the scan started.
 */
package com.valbetia.ocrtextscanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The app's start: `mvn test -Dtest=Start` runs the app in its host, Robolectric, opening
 * MainActivity as the launcher does, and saves target/main.png. With -Dimage=FILE it plays the
 * host's part of a gallery scan of FILE, prints the result screen's text and saves target/result.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Writing into target needs that folder to exist, because FileOutputStream doesn't create
        // it.
        Host.screenshot(main, new File("target/main.png"));
        System.out.println("Main screen saved to target/main.png");
        String image = System.getProperty("image");
        if (image == null) {
            return;
        }
        // Granting first lets the gallery button start the chooser straight away instead of asking
        // for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.btngallery).performClick();
        Host.pick(main, new File(image).getAbsoluteFile());
        Host.crop(main);
        Intent shown = shadowOf(main).getNextStartedActivity();
        // No started activity means the scan ended without opening the result screen, as when
        // nothing was found.
        if (shown == null) {
            System.out.println("No text was read from " + image);
            return;
        }
        // Robolectric records started activities without launching them, so the result screen is
        // built here from the intent the scan sent.
        Activity result = Robolectric.buildActivity(OCRTextReceive.class, shown).setup().get();
        System.out.println("Text read:\n" + ((EditText) result.findViewById(R.id.textViewocr)).getText());
        Host.screenshot(result, new File("target/result.png"));
        System.out.println("Result screen saved to target/result.png");
    }
}
