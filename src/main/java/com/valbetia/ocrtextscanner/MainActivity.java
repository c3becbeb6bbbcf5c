/*
 * Lets the user photograph or pick an image, crop it, run text recognition on the crop and open
 * OCRTextReceive with the joined text. A button or menu tap first checks the storage permission.
 * If the permission is missing it asks for it with request code 21 for the camera or 20 for the
 * gallery, and the action resumes in onRequestPermissionsResult. The image comes back to
 * onActivityResult under code 10 or 11 and is sent to the crop screen. The crop result returns
 * under code 203, is decoded by decodeSampledBitmap and is passed to textRecognizer. imageUri is
 * the state shared between startCamera and the code-10 branch, and it is saved in
 * onSaveInstanceState so that branch still finds it after a recreation.
 */
package com.valbetia.ocrtextscanner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {
    /**
     * Kept as a field so the load listener can show it and onDestroy can destroy it.
     */
    private InterstitialAd interstitialAd;

    ImageButton scanButton, galleryButton;
    /**
     * Built once at the end of onCreate from the application context, and every code-203 crop
     * result is run through it.
     */
    private c.a.a.a.j.d.b_2 textRecognizer;
    /**
     * Target of the last camera capture; null until startCamera runs, unless a saved value is
     * restored in onCreate.
     */
    private Uri imageUri;

    /**
     * Decodes the image twice: first only its bounds, then its pixels scaled down by a
     * whole-number factor. Each pass opens its own stream, because the first read consumes the
     * data. Throws IOException when the resolver cannot open the URI.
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
        int imgW = options.outWidth;
        int imgH = options.outHeight;
        // The smaller ratio is used so the tighter side is not shrunk below 600 pixels: a 2400 x
        // 1800 image gives min(4, 3) = 3. An image under 600 on either side gives 0, which the
        // decoder treats like 1, so it is decoded at full size.
        int inSampleSize = Math.min(imgW / width, imgH / height);
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }

    private void startCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Every capture targets the same file in external storage, so each new photo replaces the
        // previous one.
        File imagefile = new File(Environment.getExternalStorageDirectory(), "picture.jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N on, a file URI may not be handed to another app, so a content URI
            // from the FileProvider with this authority is used; older versions take the plain
            // file URI.
            imageUri = FileProvider.getUriForFile(MainActivity.this, "com.example.ocrtextscanner.provider", imagefile);
        } else {
            imageUri = Uri.fromFile(imagefile);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The camera app writes the photo to imageUri instead of returning it, so the code-10
        // branch reads the field rather than the returned Intent.
        startActivityForResult(cameraIntent, 10);
    }
    private void openGallery() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(galleryIntent,
            "Select Picture"), 11);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
        super.onActivityResult(requestCode, resultCode, Data);
        // Codes 10 and 11 only start the crop screen, and recognition happens when its result
        // comes back under 203. A cancelled pick or capture matches neither branch and is ignored.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            if (Data != null) {
                Uri selectedImage = Data.getData();
                CropImage.ActivityBuilder cropBuilder = CropImage.activity(selectedImage);
                cropBuilder.setGuidelines(CropImageView.Guidelines.ON);
                cropBuilder.start(MainActivity.this);
            } else {
                Toast.makeText(MainActivity.this, "Image cannot be loaded",
                        Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == 10 && resultCode == RESULT_OK) {
            if (imageUri != null) {
                CropImage.ActivityBuilder cropBuilder = CropImage.activity(imageUri);
                cropBuilder.setGuidelines(CropImageView.Guidelines.ON);
                cropBuilder.start(MainActivity.this);
            } else {
                Toast.makeText(MainActivity.this, "Image cannot be loaded",
                        Toast.LENGTH_SHORT).show();
            }
        }
        // 203: result of the crop screen
        if (requestCode == 203) {
            // Only RESULT_OK and 204 are handled below; any other result code, such as a cancel,
            // leaves the screen unchanged.
            CropImageView.CropResult result = CropImage.getActivityResult(Data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                try {
                    Bitmap bitmap = decodeSampledBitmap(MainActivity.this, resultUri);
                    // Recognition runs only when textRecognizer.b() returns true and the decode
                    // produced a bitmap; otherwise the else branch reports what it can.
                    if (textRecognizer.b() && (bitmap != null)) {
                        c.a.a.a.j.b_2.a frameBuilder = new c.a.a.a.j.b_2.a();
                        frameBuilder.b(bitmap);
                        c.a.a.a.j.b_2 frame = frameBuilder.a();
                        SparseArray<c.a.a.a.j.d.a> items = textRecognizer.a(frame);
                        StringBuilder blocks = new StringBuilder();
                        // SparseArray values come out in ascending key order, and blocks are
                        // separated by a line break.
                        for (int i = 0; i < items.size(); i++) {
                            c.a.a.a.j.d.a item = items.valueAt(i);
                            if (i > 0) {
                                blocks.append("\n");
                            }
                            blocks.append(item.a());
                        }
                        // An empty result shows a toast and stays on this screen. Otherwise the
                        // joined text travels in the "block" extra, which OCRTextReceive reads in
                        // onCreate.
                        if (items.size() == 0) {
                            Toast.makeText(MainActivity.this,
                                    "Found nothing in image to scan text",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(MainActivity.this,
                                    OCRTextReceive.class);
                            intent.putExtra("block", blocks.toString());
                            startActivity(intent);
                        }
                    } else {
                        // The alert depends only on b(): a null bitmap while b() is true leads to
                        // the storage check alone.
                        if (!textRecognizer.b()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage("Can't support text recognizer in "
                                    + "your device");
                            builder.show();
                        }
                        IntentFilter lowstorageFilter = new IntentFilter(
                                Intent.ACTION_DEVICE_STORAGE_LOW);
                        // ACTION_DEVICE_STORAGE_LOW is a sticky broadcast, so registering a null
                        // receiver registers nothing and just returns the last such Intent, or
                        // null when none is pending.
                        boolean hasLowStorage = registerReceiver(null,
                                lowstorageFilter) != null;
                        if (hasLowStorage) {
                            Toast.makeText(this, R.string.low_storage_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    // Every exception from decoding or recognition ends here with one generic
                    // toast, including the IOException from decodeSampledBitmap.
                    Toast.makeText(
                            MainActivity.this,
                            "Image loading failed!",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == 204) {
                // 204: the crop screen reported an error
                Toast.makeText(MainActivity.this,
                        "Image loading failed!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After a recreation, e.g. while the camera app is in front, the camera's target file
        // comes back from the saved state.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Loaded with all cache flags, and the listener shows it as soon as it loads, so it
        // appears over this screen without any user action.
        interstitialAd = new InterstitialAd(this, getString(R.string.interstitial_id));

        AbstractAdListener interstitialAdListener = new AbstractAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                }
            }
        };
        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .withCacheFlags(CacheFlag.ALL)
                        .build());

        // Uses the rectangle banner size with a height of 250. It is added to the adView container
        // right after loading starts.
        com.facebook.ads.AdView bannerAdview = new com.facebook.ads.AdView(this, getString(R.string.banner_id), AdSize.RECTANGLE_HEIGHT_250);

        RelativeLayout adContainer = findViewById(R.id.adView);
        bannerAdview.loadAd();
        adContainer.addView(bannerAdview);


        scanButton = findViewById(R.id.btnscanner);
        galleryButton = findViewById(R.id.btngallery);
        // Both buttons, like the matching menu items, check the write permission first; the camera
        // path asks with code 21 and the gallery path with code 20.
        scanButton.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        21);
            }
        });
        galleryButton.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        20);
            }
        });
        // Built last in onCreate; code-203 results use it, and these only arrive after onCreate
        // has run.
        textRecognizer = new c.a.a.a.j.d.b_2.a(getApplicationContext()).a();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the camera target so that a capture which outlives this instance can still be
        // cropped when its result arrives.
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent mintent;

        switch (item.getItemId()) {
            case R.id.shareapps:
                mintent = new Intent();
                mintent.setAction(Intent.ACTION_SEND);
                mintent.setType("text/plain");
                // Shares a plain-text message naming the app together with its store page, which
                // is built from the package name.
                mintent.putExtra(Intent.EXTRA_TEXT, "OCR Text Scanner \n"+"https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(mintent);
                return true;
            case R.id.moreapps:
                mintent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps"));
                startActivity(mintent);
                return true;
            case R.id.rateapps:
                mintent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(mintent);
                return true;
            // Uses the same permission gate and request codes as the scan button.
            case R.id.camera_menu:
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                    ActivityCompat.requestPermissions(
                            this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            21);
                }
                return true;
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
        // Only the first grant result is read, since each request names a single permission. A
        // denial, or the empty array of a cancelled request, does nothing.
        if (requestCode == 21 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (requestCode == 20 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        }
    }
}
