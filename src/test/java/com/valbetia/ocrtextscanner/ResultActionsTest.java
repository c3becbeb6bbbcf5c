/*
 * Exercises the result screen's actions on a screen opened with the block text "Read me aloud":
 * edit on long press, copy, delete, share and speak. open builds a fresh screen before each test.
 * Each test clicks a view and then reads back what Robolectric's shadows recorded: the clipboard,
 * the latest toast, started activities and text-to-speech engines.
 */
package com.valbetia.ocrtextscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ResultActionsTest {
    private ActivityController<OCRTextReceive> controller;
    private OCRTextReceive result;
    private EditText editor;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(OCRTextReceive.class,
                new Intent().putExtra("block", "Read me aloud")).setup();
        result = controller.get();
        editor = result.findViewById(R.id.textViewocr);
    }

    @Test
    public void longPressEditsUntilTheKeyboardIsGone() {
        InputMethodManager keyboard = (InputMethodManager) result.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each global layout pass is expected to leave the editor unfocusable, both before and
        // after the long press turns editing on.
        editor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(editor.isFocusable());
        // Hiding the keyboard first makes the visibility check below depend on the long press
        // alone.
        keyboard.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        editor.performLongClick();
        assertTrue(editor.isFocusable());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        editor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(editor.isFocusable());
    }

    @Test
    public void copyPutsTheEditedTextOnTheClipboard() {
        editor.setText("Edited text");
        result.findViewById(R.id.copy_sbtn).performClick();
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds the editor's current text, not the text the screen opened with.
        assertEquals("Edited text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("COPY", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteClearsTheText() {
        result.findViewById(R.id.delete_sbtn).performClick();
        assertEquals("", editor.getText().toString());
        assertEquals("DELETE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheText() {
        result.findViewById(R.id.share_sbtn).performClick();
        // Share starts a chooser titled with the app name, and that chooser wraps a SEND intent
        // carrying the unedited block text.
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("OCR Text Scanner", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Read me aloud", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(result.getString(R.string.share_transllate), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("SHARE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speakReadsTheTextInEnglish() {
        // Declaring English available lets the engine's language check pass.
        // speakWithoutEnglishSaysSo leaves it out, and there the click gets no speech and the
        // language_not_supported toast instead.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        result.findViewById(R.id.speaker_sbtn).performClick();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test fires the init listener itself with SUCCESS, so the text is spoken at this
        // point.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Read me aloud", engine.getLastSpokenText());
        // With QUEUE_FLUSH the utterance replaces anything the engine still had queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
    }

    @Test
    public void speakShutsDownTheEngineItReplacesAndTheLastOneAtDestroy() {
        result.findViewById(R.id.speaker_sbtn).performClick();
        ShadowTextToSpeech first = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // A second click builds a new engine; the checks below expect the replaced engine to be
        // shut down at once and the last one only when the screen is destroyed.
        result.findViewById(R.id.speaker_sbtn).performClick();
        ShadowTextToSpeech last = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(first.isShutdown());
        assertFalse(last.isShutdown());
        controller.destroy();
        assertTrue(last.isShutdown());
    }

    @Test
    public void speakWithoutEnglishSaysSo() {
        result.findViewById(R.id.speaker_sbtn).performClick();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Null means speak was never called on this engine.
        assertNull(engine.getLastSpokenText());
        assertEquals(result.getString(R.string.language_not_supported), ShadowToast.getTextOfLatestToast());
    }
}
