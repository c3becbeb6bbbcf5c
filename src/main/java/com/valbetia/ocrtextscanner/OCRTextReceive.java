/*
 * Shows recognized text in an editable field and lets the user copy, clear, share or hear it, or
 * scan another image into the same field. The text arrives in the "block" extra at start. A new
 * scan takes the same path as the start screen: permission codes 21 and 20, capture or pick under
 * 10 and 11, crop under 203, then decodeSampledBitmap and textRecognizer. Unlike the start screen,
 * it replaces the field's text instead of opening another screen. A long press unlocks the field
 * and raises the keyboard, and a global layout listener locks the field again whenever the
 * keyboard is gone.
 */
package com.valbetia.ocrtextscanner;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class OCRTextReceive extends AppCompatActivity {

    /**
     * Engine from the last speaker tap; null until the first tap. initTextToSpeech replaces it and
     * onDestroy shuts it down.
     */
    private TextToSpeech textToSpeech;

    EditText textEditor;
    LinearLayout copyButton;
    LinearLayout  deleteButton;
    LinearLayout  shareButton;
    LinearLayout  speakerButton;

    /**
     * Built at the end of onCreate and used only for code-203 crop results.
     */
    private c.a.a.a.j.d.b_2 textRecognizer;
    /**
     * Set by startCamera and written to the saved state by onSaveInstanceState.
     */
    private Uri imageUri;

    /**
     * A bounds-only first pass is followed by a second decode from a fresh stream with a
     * whole-number sample size, since a stream read once cannot be read again. Throws IOException
     * when the URI cannot be opened.
     */
    private Bitmap decodeSampledBitmap(Context context, Uri uri)
            throws IOException {
        int width = 600;
        int height = 600;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, options);
        }

        // For example, a 3000 x 2000 image gives min(5, 3) = 3, which keeps the short side near
        // 600. A side under 600 gives 0, which the decoder treats as 1.
        int imgW = options.outWidth;
        int imgH = options.outHeight;

        // Calculate inSamplesize
        int inSampleSize = Math.min(imgW / width, imgH / height);

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        }

    }
    /**
     * Every capture targets the same picture.jpg in external storage. From Android N on, a
     * FileProvider content URI replaces the file URI, because a file URI may not be passed to
     * another app.
     */
    private void startCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imagefile = new File(Environment.getExternalStorageDirectory(), "picture.jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(OCRTextReceive.this, "com.example.ocrtextscanner.provider", imagefile);
        } else {
            imageUri = Uri.fromFile(imagefile);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, 10);
    }
    private void openGallery() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), 11);
    }
    /**
     * Treats the keyboard as shown when the visible window frame ends more than 100
     * density-independent pixels above the bottom of the view. At density 3.0 the limit is 300
     * pixels, so a 1,000-pixel gap returns true, while a 120-pixel gap returns false.
     */
    private boolean isKeyboardVisible(View view) {
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        int heightDiff = view.getBottom() - r.bottom;
        return heightDiff > 100 * dm.density;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
        super.onActivityResult(requestCode, resultCode, Data);
        // Codes 10 and 11 only forward the image to the crop screen, and the text is read when the
        // crop result returns under 203. Cancelled picks or captures match no branch.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            if (Data != null) {
                Uri selectedImage = Data.getData();
                CropImage.ActivityBuilder cropBuilder = CropImage.activity(selectedImage);
                cropBuilder.setGuidelines(CropImageView.Guidelines.ON);
                cropBuilder.start(OCRTextReceive.this);

            } else {
                Toast.makeText(OCRTextReceive.this, "Image cannot be loaded", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == 10 && resultCode == RESULT_OK) {
            // imageUri is set by startCamera and comes back from the saved state after a
            // recreation. When it is null the toast is shown instead.
            if (imageUri != null) {
                CropImage.ActivityBuilder cropBuilder = CropImage.activity(imageUri);
                cropBuilder.setGuidelines(CropImageView.Guidelines.ON);
                cropBuilder.start(OCRTextReceive.this);

            } else {
                Toast.makeText(OCRTextReceive.this, "Image cannot be loaded", Toast.LENGTH_SHORT).show();
            }
        }
        // 203: result of the crop screen
        if (requestCode == 203) {
            CropImageView.CropResult result = CropImage.getActivityResult(Data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                try {
                    Bitmap bitmap = decodeSampledBitmap(OCRTextReceive.this, resultUri);
                    // Runs only when b() returns true and a bitmap was decoded.
                    if (textRecognizer.b() && (bitmap != null)) {
                        c.a.a.a.j.b_2.a frameBuilder = new c.a.a.a.j.b_2.a();
                        frameBuilder.b(bitmap);
                        c.a.a.a.j.b_2 frame = frameBuilder.a();
                        SparseArray<c.a.a.a.j.d.a> items = textRecognizer.a(frame);
                        StringBuilder blocks = new StringBuilder();
                        // Blocks are read in ascending key order and separated by a line break.
                        for (int i = 0; i < items.size(); i++) {
                            c.a.a.a.j.d.a item = items.valueAt(i);
                            if (i > 0) {
                                blocks.append("\n");
                            }
                            blocks.append(item.a());
                        }
                        if (items.size() == 0) {
                            Toast.makeText(OCRTextReceive.this,
                                    "Found nothing in image to scan text",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Replaces whatever the field held, including the user's edits;
                            // nothing is appended.
                            textEditor.setText(blocks.toString());
                        }
                    } else {
                        // The alert depends only on b(): a missing bitmap while b() is true leads
                        // to the storage check alone.
                        if (!textRecognizer.b()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage("Can't support text recognizer in your device");
                            builder.show();
                        }
                        IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
                        // Registering a null receiver for this sticky broadcast registers nothing
                        // and returns the last low-storage Intent, or null if none is pending.
                        boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;
                        if (hasLowStorage) {
                            Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    // Catches every exception from decoding and recognition with a single generic
                    // toast.
                    Toast.makeText(OCRTextReceive.this, "Image loading failed!", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == 204) {
                // 204: the crop screen reported an error
                Toast.makeText(OCRTextReceive.this, "Image loading failed!", Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textreceive);
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        Toolbar toolbar = findViewById(R.id.toolbar12);
        setSupportActionBar(toolbar);

        // A banner of height 50, smaller than the start screen's rectangle, added to
        // bannerAdContainer once loading starts.
        AdView bannerAdview = new AdView(OCRTextReceive.this, getString(R.string.banner_id), AdSize.BANNER_HEIGHT_50);

        RelativeLayout adContainer = findViewById(R.id.bannerAdContainer);
        bannerAdview.loadAd();
        adContainer.addView(bannerAdview);


        textEditor = findViewById(R.id.textViewocr);

        // Text joined by the start screen; null when the extra is absent, and setText then shows
        // an empty field.
        String s = getIntent().getStringExtra("block");
        textEditor.setText(s);
        // A plain tap asks for the keyboard but leaves the field's focus settings unchanged; only
        // a long press unlocks the field.
        textEditor.setOnClickListener(v -> {
            InputMethodManager keyboard = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(textEditor, InputMethodManager.SHOW_IMPLICIT);
        });
        // Unlocks the field: it becomes focusable and clickable, shows a cursor and takes focus,
        // and the keyboard is forced up.
        textEditor.setOnLongClickListener(v -> {
            textEditor.setEnabled(true);
            textEditor.setFocusable(true);
            textEditor.setFocusableInTouchMode(true);
            textEditor.setClickable(true);
            textEditor.setCursorVisible(true);
            textEditor.requestFocusFromTouch();
            InputMethodManager keyboard = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(textEditor, InputMethodManager.SHOW_FORCED);
            // Returns false, so the event is not consumed and the default long-press handling
            // still runs after the unlock.
            return false;
        });
        // Runs on every layout pass of the view tree. While the keyboard is up it only logs; once
        // the keyboard is gone the field is locked again, so editing lasts only as long as the
        // keyboard is shown.
        textEditor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (isKeyboardVisible(textEditor.getRootView())) {
                Log.d("keyboard", "keyboard UP");
            } else {
                textEditor.setFocusable(false);
                textEditor.setFocusableInTouchMode(false);
                textEditor.setClickable(false);
                textEditor.setCursorVisible(false);
                textEditor.requestFocusFromTouch();
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(textEditor, InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED);
            }
        });

        copyButton = findViewById(R.id.copy_sbtn);
        deleteButton = findViewById(R.id.delete_sbtn);
        shareButton = findViewById(R.id.share_sbtn);
        speakerButton = findViewById(R.id.speaker_sbtn);

        // Copies the current field text, including any edits, to the clipboard as plain text.
        copyButton.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Text Label", textEditor.getText().toString()));
            Toast.makeText(OCRTextReceive.this, "COPY",Toast.LENGTH_SHORT).show();
        });

        // Clears only the field; no other state is reset.
        deleteButton.setOnClickListener(v -> {
            textEditor.setText("");
            Toast.makeText(OCRTextReceive.this, "DELETE",Toast.LENGTH_SHORT).show();
        });

        // Sends the current field text through a chooser titled with the app name, with a string
        // resource as the subject.
        shareButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_transllate));
            intent.putExtra(Intent.EXTRA_TEXT,textEditor.getText().toString());
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.app_name)));
            Toast.makeText(OCRTextReceive.this, "SHARE",Toast.LENGTH_SHORT).show();

        });

        // Every tap shuts down the previous engine and builds a new one, and speech starts only
        // from its init callback. The last engine is shut down in onDestroy.
        speakerButton.setOnClickListener(v -> {
            initTextToSpeech();
            Toast.makeText(OCRTextReceive.this, "SPEAK",Toast.LENGTH_SHORT).show();
        });

        // Created last in onCreate; only code-203 crop results use it, and these arrive after
        // onCreate.
        textRecognizer = new c.a.a.a.j.d.b_2.a(getApplicationContext()).a();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_subimg, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    protected void onDestroy() {
        // Stops the current engine before teardown; engines from earlier taps were already shut
        // down by initTextToSpeech.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same permission gate as the start screen: a missing write permission leads to a request
        // with code 21 or 20, which resumes in onRequestPermissionsResult.
        switch (item.getItemId()) {
            case R.id.camera_menu:
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                    ActivityCompat.requestPermissions(
                            this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            21);
                }return true;

            case R.id.galary_menu:
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    ActivityCompat.requestPermissions(
                            this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            20);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Reads only the first grant result, since each request names one permission. A denial, or
        // the empty array of a cancelled request, does nothing.
        if (requestCode == 21 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (requestCode == 20 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        }
    }

    /**
     * The engine reports its status later through the lambda. Only SUCCESS goes on to set a
     * language, and any other status ends silently.
     */
    protected void initTextToSpeech()
    {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                int result = textToSpeech.setLanguage(new Locale("en"));
                // setLanguage returns a code instead of throwing. Missing data or an unsupported
                // language shows a toast and nothing is spoken; any other result goes on to speak.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_SHORT).show();
                } else {
                    speakText();
                }
            }
        });
    }

    private void speakText()
    {
        // Reads the field at the moment the engine is ready, so edits made before then are spoken.
        // QUEUE_FLUSH drops anything this engine still had queued, and no extra parameters are
        // passed.
        textToSpeech.speak(textEditor.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
    }

}
