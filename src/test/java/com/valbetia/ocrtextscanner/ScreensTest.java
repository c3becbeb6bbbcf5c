/*
 * Checks that both screens build with their toolbar title, an AdView in the ad container, the
 * action buttons and the menu. It also checks that the main menu's share, more-apps and rate items
 * start the expected intents, and which contexts c returns for three attribute sets.
 */
package com.valbetia.ocrtextscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void mainScreenOpensWithItsToolbarButtonsAdAndMenu() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("OCR Text Scanner", toolbar.getTitle());
        assertTrue(((ViewGroup) main.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
        assertNotNull(main.findViewById(R.id.btnscanner));
        assertNotNull(main.findViewById(R.id.btngallery));
        // The toolbar's menu is expected to hold five items.
        assertEquals(5, toolbar.getMenu().size());
        // Destroying runs the rest of the lifecycle, so the teardown code also runs in this test.
        controller.destroy();
    }

    @Test
    public void resultScreenShowsTheReceivedText() {
        OCRTextReceive result = Robolectric.buildActivity(OCRTextReceive.class,
                new Intent().putExtra("block", "Scanned words")).setup().get();
        assertEquals("Scanned words", ((EditText) result.findViewById(R.id.textViewocr)).getText().toString());
        assertEquals("OCR Text Scanner", ((Toolbar) result.findViewById(R.id.toolbar12)).getTitle());
        assertTrue(((ViewGroup) result.findViewById(R.id.bannerAdContainer)).getChildAt(0) instanceof AdView);
        for (int id : new int[] {R.id.copy_sbtn, R.id.delete_sbtn, R.id.share_sbtn, R.id.speaker_sbtn}) {
            assertNotNull(result.findViewById(id));
        }
    }

    @Test
    public void menuSharesAndOpensTheStore() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity host = shadowOf(main);
        // Each getNextStartedActivity call removes the intent it returns, so the reads below
        // follow the click order.
        host.clickMenuItem(R.id.shareapps);
        Intent share = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("OCR Text Scanner \nhttps://play.google.com/store/apps/details?id=com.valbetia.ocrtextscanner",
                share.getStringExtra(Intent.EXTRA_TEXT));
        host.clickMenuItem(R.id.moreapps);
        Intent more = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Apps", more.getDataString());
        host.clickMenuItem(R.id.rateapps);
        // Rate opens the details page over http, unlike the https address in the share text.
        assertEquals("http://play.google.com/store/apps/details?id=com.valbetia.ocrtextscanner",
                host.getNextStartedActivity().getDataString());
    }

    @Test
    public void themeOverlayWrapsTheContextOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // Setting AppTheme gives the application context a theme whose isLightTheme is true, as
        // the assertion below checks.
        context.setTheme(R.style.AppTheme);
        // Three attribute sets follow: materialThemeOverlay alone, the same overlay together with
        // android:theme, and an empty set. Each call passes 0 for the last two arguments.
        AttributeSet overlayOnly = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.AppCompat.Dark").build();
        Context wrapped = com.google.android.material.theme.a.a.c(context, overlayOnly, 0, 0);
        // The check casts the returned context to the AppCompat ContextThemeWrapper and compares
        // its theme resource with the dark overlay.
        assertEquals(androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark, ((androidx.appcompat.view.ContextThemeWrapper) wrapped).getThemeResId());
        assertEquals(true, isLight(context));
        assertEquals(false, isLight(wrapped));
        // A second call on the returned context must give back that very object, which is why
        // assertSame is used.
        assertSame(wrapped, com.google.android.material.theme.a.a.c(wrapped, overlayOnly, 0, 0));

        AttributeSet overlayAndTheme = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.AppCompat.Dark")
                .addAttribute(android.R.attr.theme, "@style/ThemeOverlay.AppCompat.Light").build();
        // With android:theme set as well, the returned context must read as light again.
        assertEquals(true, isLight(com.google.android.material.theme.a.a.c(context, overlayAndTheme, 0, 0)));

        assertSame(context, com.google.android.material.theme.a.a.c(context,
                Robolectric.buildAttributeSet().build(), 0, 0));
    }

    private static boolean isLight(Context context) {
        // Reads isLightTheme from the context's theme, where an unset attribute gives false.
        // recycle hands the TypedArray back because it is not used again.
        android.content.res.TypedArray values = context.obtainStyledAttributes(new int[] {androidx.appcompat.R.attr.isLightTheme});
        boolean light = values.getBoolean(0, false);
        values.recycle();
        return light;
    }
}
