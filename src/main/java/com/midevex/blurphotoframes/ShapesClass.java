/*
 * Lets the user unblur one region of a photo. The picked image is shown sharp, scaled to 500 by
 * 500. A full-screen ShapeView on top paints a blurred copy and clears a circle, rounded square,
 * heart or star out of it wherever the user touches. The shape list and seek bar write the shared
 * static selectedShape code and the view's size fields, and every draw rebuilds the mask from
 * them. Saving captures the top layout to a timestamped JPEG, has the media scanner index it, then
 * opens the final screen, directly or after an interstitial ad closes.
 */
package com.midevex.blurphotoframes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.midevex.blurphotoframes.helpers.ConnectionDetector;
import com.midevex.blurphotoframes.helpers.ShapeAdapter;
import com.midevex.blurphotoframes.activities.FinalScreenActivity;
import com.midevex.blurphotoframes.activities.SplashScreenActivity;
import com.midevex.blurphotoframes.listeners.RecyclerClickListener;
import com.midevex.blurphotoframes.listeners.RecyclerTouchListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShapesClass extends AppCompatActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Screen size in pixels, filled in onCreate before ShapeView is built; ShapeView's field
     * initialisers read it for the starting centre, and the mask bitmap and exit dialog width are
     * sized from it.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static ShapeView shapeView;
    public static ImageView previewImage;
    /**
     * Screen-sized ARGB bitmap recreated on every draw: the blurred copy with the current shape
     * cleared out of it.
     */
    public static Bitmap shapeMaskBitmap;
    Bitmap blurredBitmap;
    public static Bitmap scaledBitmap;
    /**
     * Shape code read by onDraw: 1 circle, 2 rounded square, 4 heart, 5 star; list positions 0 to
     * 3 map onto these, and any other value draws only the blur.
     */
    public static int selectedShape;
    public RelativeLayout shapeLayout;
    public RelativeLayout topLayout;
    int initialX = 0;
    int initialY = 0;
    int defaultSize = 100;
    /**
     * Seek bar value shared by every shape, starting at 30; each shape turns it into its own size
     * when picked or when the bar moves.
     */
    int progress = 30;
    public static int saveMode;

    private Bitmap imageBitmap;
    private Uri imageUri;
    /**
     * sourceBitmap holds the full decoded photo; blurInputBitmap is that photo rescaled to the
     * preview's size on each draw, and is the input to the blur.
     */
    public static Bitmap sourceBitmap;
    public static Bitmap blurInputBitmap;

    /**
     * Icons for the shape list; their order fixes which position maps to which shape code in the
     * click handler.
     */
    private int shapeIcons[] = {R.drawable.shape1,
            R.drawable.shape2, R.drawable.shape3,
            R.drawable.shape4};

    File appFolder;
    File savedFile;

    ConnectionDetector connectionDetector;
    /**
     * Read once in onCreate; decides both whether this screen loads its own interstitial and
     * whether saving tries to show any ad.
     */
    boolean isOnline;
    InterstitialAd interstitialAd;
    int adShowCount;
    /**
     * Asks the media scanner to index the saved JPEG so it appears in gallery apps.
     */
    private void scanFile(File imageFile) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        scanIntent.setData(contentUri);
        sendBroadcast(scanIntent);
    }

    /**
     * Requests an ad for the interstitial created in onCreate; any exception from the ad library
     * is printed and swallowed, so the editor keeps working without an ad.
     */
    private void loadAd() {
        try {
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            AdRequest adRequest = adRequestBuilder.build();
            interstitialAd.loadAd(adRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint({"CutPasteId", "ShowToast", "NewApi"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blurimage);
        Toast.makeText(getApplicationContext(), "select shape to unblur", Toast.LENGTH_SHORT).show();

        // The app folder sits at the external storage root, named after the app; mkdir creates
        // only this last level, and if it fails the later save shows its error toast.
        appFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "/" + getString(R.string.app_name) + File.separator);
        if (!appFolder.exists()) {
            appFolder.mkdir();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();

        // The picked image arrives as a URI string extra; without it imageUri stays null.
        if (getIntent().getExtras().getString("imageUri") != null) {
            imageUri = Uri.parse(getIntent().getExtras().getString("imageUri"));
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            // The options object is never passed to getBitmap, so the image is decoded at full
            // size. If the photo cannot be opened or decoded, imageBitmap stays null and the
            // editor closes below with a message.
            imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (imageBitmap == null) {
            Toast.makeText(getApplicationContext(), "Image could not be opened", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(new SpannableStringBuilder(getResources().getString(R.string.edit)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog();
            }
        });

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // These must be set before ShapeView is constructed below, because its centre fields are
        // initialised from them.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        shapeLayout = (RelativeLayout) findViewById(R.id.rrlayout);
        topLayout = (RelativeLayout) findViewById(R.id.edit_top_layout);
        // The top area is fixed at 60% of screen height, e.g. 1920 px gives 1152 px; this layout
        // is what saveImage captures.
        topLayout
                .getLayoutParams().height = screenHeight * 60 / 100;

        previewImage = (ImageView) findViewById(R.id.imageView1);
        shapeView = new ShapeView(this);
        // ShapeView fills shapeLayout, which is raised above its siblings so the view draws over
        // them and receives touches first.
        shapeLayout.addView(shapeView);
        shapeLayout.bringToFront();

        sourceBitmap = imageBitmap;
        // The preview is forced to 500 by 500 regardless of the photo's aspect ratio; sourceBitmap
        // keeps the full-size photo for the blur.
        scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, 500, 500, true);
        previewImage.setImageBitmap(scaledBitmap);

        // Starts on the heart; with progress 30 its scale is 30 / 14 = 2 by integer division.
        selectedShape = 4;
        shapeView.setHeartSize(progress / 14);
        shapeView.invalidate();

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.shape_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));

        RecyclerView.Adapter mAdapter = new ShapeAdapter(this, shapeIcons);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, mRecyclerView, new RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Each tap sets the shape code and recomputes that shape's size from the current
                // progress; at progress 30 the circle radius is 50 + 60 = 110 px, the square side
                // 120 + 90 = 210 px, the heart scale 2 and the star scale 3.
                if (position == 0) {
                    selectedShape = 1;
                    shapeView.setRadius(50 + progress + progress);
                    shapeView.invalidate();
                }
                if (position == 1) {
                    selectedShape = 2;
                    shapeView.setRectSize(120 + progress + progress + progress);
                    shapeView.invalidate();
                }
                if (position == 2) {
                    selectedShape = 4;
                    shapeView.setHeartSize(progress / 14);
                    shapeView.invalidate();
                }
                if (position == 3) {
                    selectedShape = 5;
                    shapeView.setStarSize(progress / 10);
                    shapeView.invalidate();
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        SeekBar seekbar = (SeekBar) findViewById(R.id.frame_seek);
        seekbar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onProgressChanged(SeekBar seekBar,
                                                  int progressValue, boolean fromUser) {
                        // Each change is committed to the default preferences synchronously, then
                        // only the active shape's size is recomputed with the same formulas as the
                        // tap handler; a heart at 13 or below or a star at 9 or below gets scale 0
                        // and collapses to a point.
                        progress = progressValue;
                        prefsEditor.putInt("progreeess",progressValue);
                        prefsEditor.commit();
                        if (selectedShape == 1) {
                            shapeView.setRadius(50 + progress + progress);
                        } else if (selectedShape == 2) {
                            shapeView.setRectSize(120 + progress + progress + progress);
                        } else if (selectedShape == 4) {
                            shapeView.setHeartSize(progress / 14);
                        } else if (selectedShape == 5) {
                            shapeView.setStarSize(progress / 10);
                        } else {
                            // For an unknown shape code there is nothing to resize, so it returns
                            // without a redraw.
                            return;
                        }
                        shapeView.invalidate();
                    }
                });

        // Only when online and the splash screen left no interstitial does this screen build and
        // load its own; saveImage still prefers the splash ad when that one is loaded.
        connectionDetector = new ConnectionDetector(getApplicationContext());
        isOnline = connectionDetector.isConnectingToInternet();
        if (isOnline && SplashScreenActivity.interstitialAd==null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.Interstitial_Ad_id_save));
            loadAd();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    Log.e(" Ad loading ", "  ========   Splashscreen  ===========   ");
                    interstitialAd = null;
                    startIntent();
                }
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
        }
    }

    /**
     * Full-screen overlay that draws a blurred copy of the photo and clears the chosen shape out
     * of it at a touch-controlled centre.
     */
    class ShapeView extends View {
        /**
         * screenWidth / 2 is integer division done once at construction, e.g. 1080 gives 540;
         * after that the centre follows touches.
         */
        float centerX = screenWidth / 2;
        float centerY = screenHeight / 2;
        private int radius = 80;
        private float rectSize = -20.0f;
        private float starSize = 0.0f;
        private float heartSize = -20.0f;
        Path path;
        Path heartPath;
        RectF rect;
        Canvas maskCanvas;
        Paint strokePaint;
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public int getRadius() {
            return radius;
        }

        public float getHeartSize() {
            return heartSize;
        }

        public void setHeartSize(float heartSize) {
            this.heartSize = heartSize;
        }

        public float getRectSize() {
            return rectSize;
        }

        public float getStarSize() {
            return starSize;
        }

        public void setStarSize(float starSize) {
            this.starSize = starSize;
        }

        public void setRectSize(float rectSize) {
            this.rectSize = rectSize;
        }

        public void setRadius(int radius) {
            this.radius = radius;
        }

        @SuppressLint("NewApi")
        public ShapeView(Context context) {
            super(context);
            fillPaint.setAntiAlias(true);
            // CLEAR transfer mode makes this paint erase pixels to transparent instead of
            // colouring them, which is what cuts the shape out of the blur.
            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            fillPaint.setDither(true);
            fillPaint.setFilterBitmap(true);
            path = new Path();
            // Outline drawn over each cleared shape in a fixed colour at 4 px; saveImage later
            // switches it to CLEAR so the outline erases instead.
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(Color.parseColor("#f44968"));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(4f);
            strokePaint.setDither(true);
            strokePaint.setFilterBitmap(true);
        }


        @Override
        @SuppressLint( { "NewApi", "DrawAllocation" })
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Each draw rescales the full photo to the preview's current size and blurs it via
            // BlurHelper.fastblur with 25, so a larger photo costs more per frame.
            blurInputBitmap = Bitmap.createScaledBitmap(sourceBitmap, previewImage.getWidth(), previewImage.getHeight(), true);
            blurredBitmap = BlurHelper.fastblur(getApplicationContext(), blurInputBitmap, 25);
            // The mask is screen-sized while the blurred image is preview-sized and drawn at its
            // top-left, so area beyond the preview stays transparent.
            shapeMaskBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(shapeMaskBitmap);
            maskCanvas.drawBitmap(blurredBitmap, 0, 0, null);
            // This invalidate and the one after each branch request another draw, so the view
            // keeps redrawing continuously rather than only on a touch or size change.
            invalidate();


            if (selectedShape == 1) {
                // Fill then stroke: the fill clears the disc and the stroke draws its outline over
                // the cleared edge.
                maskCanvas.drawCircle(centerX, centerY, getRadius(), fillPaint);
                maskCanvas.drawCircle(centerX, centerY, getRadius(), strokePaint);
                invalidate();
            } else if (selectedShape == 2) {
                // The square's top-left corner, not its middle, sits at the touch point; at
                // progress 30 it spans 210 px right and down.
                rect = new RectF(centerX, centerY, centerX + getRectSize(),
                        centerY + getRectSize());
                maskCanvas.drawRoundRect(rect, 20, 20, fillPaint);
                maskCanvas.drawRoundRect(rect, 20, 20, strokePaint);
                invalidate();
            } else if (selectedShape == 4) {

                heartPath = new Path();

                // Six cubic curves scaled by heartSize, mirrored about centerX: the notch is at
                // the touch point, the lobes reach 55 units to each side and the tip is 80 units
                // below. At scale 2 that is 110 px each way and 160 px down, with the lobe tops 30
                // px above.
                heartPath.moveTo(centerX, centerY);
                heartPath.cubicTo(centerX, centerY - getHeartSize() * 3, centerX - getHeartSize() * 5, centerY - getHeartSize() * 15, centerX - getHeartSize() * 25, centerY - getHeartSize() * 15);
                heartPath.cubicTo(centerX - getHeartSize() * 55, centerY - getHeartSize() * 15, centerX - getHeartSize() * 55, centerY + getHeartSize() * 22, centerX - getHeartSize() * 55, centerY + getHeartSize() * 22);
                heartPath.cubicTo(centerX - getHeartSize() * 55, centerY + getHeartSize() * 40, centerX - getHeartSize() * 35, centerY + getHeartSize() * 62, centerX, centerY + getHeartSize() * 80);
                heartPath.cubicTo(centerX + getHeartSize() * 35, centerY + getHeartSize() * 62, centerX + getHeartSize() * 55, centerY + getHeartSize() * 40, centerX + getHeartSize() * 55, centerY + getHeartSize() * 22);
                heartPath.cubicTo(centerX + getHeartSize() * 55, centerY + getHeartSize() * 22, centerX + getHeartSize() * 55, centerY - getHeartSize() * 15, centerX + getHeartSize() * 25, centerY - getHeartSize() * 15);
                heartPath.cubicTo(centerX + getHeartSize() * 10, centerY - getHeartSize() * 15, centerX, centerY - getHeartSize() * 3, centerX, centerY);
                heartPath.close();

                maskCanvas.drawPath(heartPath, fillPaint);
                maskCanvas.drawPath(heartPath, strokePaint);
                invalidate();

            } else if (selectedShape == 5) {

                Path starpath = new Path();

                // Ten-point star scaled by starSize around the touch point, with tips 37 units
                // out; at scale 3 it spans about 111 px each way. The first lineTo repeats the
                // start point and adds no edge.
                starpath.moveTo(centerX, centerY + getStarSize() * 26);
                starpath.lineTo(centerX, centerY + getStarSize() * 26);
                starpath.lineTo(centerX - getStarSize() * 23, centerY + getStarSize() * 37);
                starpath.lineTo(centerX - getStarSize() * 20, centerY + getStarSize() * 11);
                starpath.lineTo(centerX - getStarSize() * 37, centerY - getStarSize() * 8);
                starpath.lineTo(centerX - getStarSize() * 12, centerY - getStarSize() * 13);
                starpath.lineTo(centerX, centerY - getStarSize() * 37);
                starpath.lineTo(centerX + getStarSize() * 12, centerY - getStarSize() * 13);
                starpath.lineTo(centerX + getStarSize() * 37, centerY - getStarSize() * 8);
                starpath.lineTo(centerX + getStarSize() * 20, centerY + getStarSize() * 11);
                starpath.lineTo(centerX + getStarSize() * 23, centerY + getStarSize() * 37);
                starpath.lineTo(centerX, centerY + getStarSize() * 26);


                starpath.close();

                maskCanvas.drawPath(starpath, fillPaint);
                maskCanvas.drawPath(starpath, strokePaint);
                invalidate();
            }
            canvas.drawBitmap(shapeMaskBitmap, 0, 0, null);
            invalidate();
        }

        @Override
        @SuppressLint("ShowToast")
        public boolean onTouchEvent(MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Down and move both re-centre the shape on the finger, truncated to whole
                    // pixels; returning true keeps move events coming after the down.
                    centerX = (int) event.getX();
                    centerY = (int) event.getY();
                    invalidate();
                    break;
            }

            return true;
        }
    }

    /**
     * Captures the top layout as drawn on screen, so the saved image is exactly the displayed area
     * at screen resolution rather than the photo's.
     */
    private void saveImage() {
        saveMode = 2;
        // The capture below redraws the views, so with the outline paint set to CLEAR the outline
        // is erased rather than drawn into the file; nothing in this class switches it back.
        shapeView.strokePaint
                .setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        topLayout.setDrawingCacheEnabled(true);
        Bitmap bitmap = topLayout.getDrawingCache();
        // The millisecond timestamp prefixes the name, so repeated saves produce separate files.
        savedFile = new File(appFolder.getAbsolutePath(), String.valueOf(System.currentTimeMillis()) + "BlurPhotoFrames.jpg");
        if (!savedFile.exists()) {
            try {
                savedFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        boolean saved;
        try (FileOutputStream fos = new FileOutputStream(savedFile)) {
            // JPEG at quality 100; compress returning false or any I/O error counts as a failed
            // save, which stops before scanning and before any ad or navigation.
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }
        // The cache is released whether or not the write worked.
        topLayout.destroyDrawingCache();
        if (!saved) {
            Toast.makeText(getApplicationContext(),
                    "Image could not be saved", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(getApplicationContext(),
                "Image saved successfully", Toast.LENGTH_LONG).show();

        scanFile(savedFile);

        // Offline goes straight to the final screen. Online first tries the splash screen's loaded
        // ad, replacing its close handler here so closing it opens the final screen, then this
        // screen's own loaded ad, whose listener from onCreate does the same. If neither is
        // loaded, it navigates at once.
        if (isOnline) {
            adShowCount++;
            if ((SplashScreenActivity.interstitialAd != null && SplashScreenActivity.interstitialAd.isLoaded())) {
                SplashScreenActivity.interstitialAd.show();
                SplashScreenActivity.interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        Log.e(" Ad loading ", "  ========   Splashscreen  ===========   ");
                        startIntent();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }
                });
            } else if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                startIntent();
            }
        } else {
            startIntent();
        }
    }

    private void showExitDialog() {
        // Confirmation dialog shown for both toolbar up and back; its width is the screen width
        // divided by 1.2, e.g. 1080 px gives 900 px.
        final Dialog dialogExit = new Dialog(this);
        dialogExit.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogExit.setContentView(R.layout.dialog_title);
        dialogExit
                .getWindow()
                .setLayout((int) (screenWidth / 1.2), LinearLayout.LayoutParams.WRAP_CONTENT);
        dialogExit.getWindow().setBackgroundDrawableResource(
                R.drawable.dialog_round);
        dialogExit.show();
        // Not cancelable, so back presses and outside taps leave it open; only its two buttons
        // close it.
        dialogExit.setCancelable(false);

        TextView title = dialogExit.findViewById(R.id.txt_title);
        title.setText("Do you want to exit?");
        Button dialogCancelBtn = dialogExit
                .findViewById(R.id.btn_cancel);
        dialogCancelBtn.setText("Cancel");
        Button dialogExitBtn = dialogExit.findViewById(R.id.btn_exit);
        dialogExitBtn.setText("Exit");

        dialogExitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exit finishes the activity, leaving the editor without saving.
                finish();
            }
        });
        dialogCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogExit.cancel();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it goes through the same exit confirmation.
        showExitDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save runs only when both storage permissions are granted; otherwise both are requested
        // with code 102, and onRequestPermissionsResult resumes the save.
        if (item.getItemId() == R.id.action_save) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            } else {
                boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                if (!showRationale) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }

            }
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 102) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            } else {
                showPermissionDeniedDialog();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Hands the saved file's absolute path to the final screen; savedFile must already be set,
     * which saveImage does before any path reaches here.
     */
    public void startIntent() {
        Intent intent = new Intent(ShapesClass.this, FinalScreenActivity.class);
        intent.putExtra("final_image_path", savedFile.getAbsolutePath());
        startActivity(intent);
    }

    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ShapesClass.this);
        builder.setCancelable(false);
        builder.setTitle("App requires Storage permissions to work perfectly..!");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Opens this app's system settings page, where the user can grant the storage
                // permissions by hand.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Exit only dismisses the dialog; the editor stays open and nothing is saved.
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
