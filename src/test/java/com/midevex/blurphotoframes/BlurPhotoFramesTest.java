/*
 * Robolectric tests drive the app end to end. The splash activity's pick result is fed back to
 * start the ShapesClass editor. Its views, static fields, seek bar, shape strip, save item,
 * permission dialogs and exit dialog are then checked against a generated red-and-blue photo.
 * Helpers build the photo, open the editor, send touches, press save and find the single saved
 * file. Tests that save must idle the main looper before the final screen starts, because the ad's
 * close callback is posted there. Native graphics mode lets pixel colours be read back from drawn
 * views.
 */
package com.midevex.blurphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.midevex.blurphotoframes.activities.FinalScreenActivity;
import com.midevex.blurphotoframes.activities.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BlurPhotoFramesTest.FrameworkGetBitmap.class)
public class BlurPhotoFramesTest {

    /** Robolectric answers getBitmap with a blank picture; this lets the framework's own code decode the Uri. */
    @Implements(MediaStore.Images.Media.class)
    public static class FrameworkGetBitmap {
        /**
         * Forwards to the real MediaStore.Images.Media.getBitmap, so the editor receives the
         * picked file's actual pixels.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            return reflector(MediaReflector.class).getBitmap(resolver, uri);
        }

        @ForType(MediaStore.Images.Media.class)
        interface MediaReflector {
            @Static
            @Direct
            Bitmap getBitmap(ContentResolver resolver, Uri uri);
        }
    }

    /**
     * Both storage permissions, in the order the save request is asserted to ask for them.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application application = RuntimeEnvironment.getApplication();
    private File appFolder;

    @Before
    public void setUp() {
        // interstitialAd is static and outlives every activity; clearing it keeps one test's
        // loaded ad out of the next.
        SplashScreenActivity.interstitialAd = null;
        // Folder the saved pictures are expected in; savedFile lists it.
        appFolder = new File(Environment.getExternalStorageDirectory(), "Blur Photo Frames");
    }

    /** A 200x200 photo, red on the left half and blue on the right, as a file:// Uri. */
    private Uri photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // Red covers x 0..99 and blue covers x 100..199, so the seam lies between 99 and 100.
        new Canvas(bitmap).drawRect(100, 0, 200, 200, blue);
        File file = File.createTempFile("photo", ".png", application.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the red and blue read back exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static void idle() {
        // Runs every task posted to the main looper, such as the ad-close callback, before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void goOffline() {
        // A null active network makes ConnectionDetector report offline.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Starts the app as the launcher does, picks the photo and returns the editor that the splash opens. */
    private ShapesClass openEditor() throws Exception {
        return openEditor(photo());
    }

    private ShapesClass openEditor(Uri picked) throws Exception {
        // setup() runs the splash's onCreate, which fires the picker intent taken on the next
        // line.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity shadowSplash = shadowOf(splash);
        Intent pick = shadowSplash.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivering RESULT_OK with the Uri as data runs onActivityResult, which records the
        // editor intent.
        shadowSplash.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent editorIntent = shadowSplash.getNextStartedActivity();
        ShapesClass editor = Robolectric.buildActivity(ShapesClass.class, editorIntent).setup().get();
        // Lets work the editor posted during setup finish before the test inspects it.
        idle();
        return editor;
    }

    private static Bitmap render(View view) {
        // The view must already be laid out, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(View view, float x, float y, int... actions) {
        long time = SystemClock.uptimeMillis();
        for (int action : actions) {
            // Every event shares one timestamp and position, so a DOWN then UP reads to the
            // gesture detector as a tap, not a long press.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        }
    }

    private static void tapItem(ShapesClass editor, int position) {
        RecyclerView strip = (RecyclerView) editor.findViewById(R.id.shape_recycler_view);
        // findViewByPosition gives null for an item that is not laid out, so the tapped position
        // must be on screen.
        View item = strip.getLayoutManager().findViewByPosition(position);
        // The item's centre in the strip's coordinates is dispatched to the strip itself, so
        // RecyclerTouchListener sees the tap.
        touch(strip, item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    private static void save(ShapesClass editor) {
        // Clicks the toolbar's save item through Robolectric's menu click.
        shadowOf(editor).clickMenuItem(R.id.action_save);
    }

    private File savedFile() {
        File[] files = appFolder.listFiles();
        assertEquals(1, files.length);
        // Exactly one file must exist, named with digits followed by BlurPhotoFrames.jpg; tests
        // delete it before saving again.
        assertTrue(files[0].getName().matches("\\d+BlurPhotoFrames\\.jpg"));
        return files[0];
    }

    private static void assertOpensFinalScreen(Activity editor, File saved) {
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(FinalScreenActivity.class.getName(), next.getComponent().getClassName());
        // The final screen receives the saved file's absolute path.
        assertEquals(saved.getAbsolutePath(), next.getStringExtra("final_image_path"));
    }

    @Test
    public void startPreloadsTheAdAndOpensTheEditorOnThePickedPhoto() throws Exception {
        openEditor();
        // loadAd marks the ad loaded at once, so the splash's preload is visible as soon as the
        // editor opens.
        assertTrue(SplashScreenActivity.interstitialAd.isLoaded());
        Bitmap preview = ((BitmapDrawable) ShapesClass.previewImage.getDrawable()).getBitmap();
        // Points near the left and right edges show the red and blue halves, so the preview holds
        // the picked photo, not a blank picture.
        assertEquals(Color.RED, preview.getPixel(10, 250));
        assertEquals(Color.BLUE, preview.getPixel(490, 250));

        File notAPicture = File.createTempFile("notes", ".txt", application.getCacheDir());
        // A text file cannot be decoded; the editor shows a toast and finishes itself.
        ShapesClass editor = openEditor(Uri.fromFile(notAPicture));
        assertEquals("Image could not be opened", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void cancelledPickFinishesTheSplashAndOfflineLoadsNoAd() {
        // Going offline first leaves interstitialAd null, which the last assertion checks.
        goOffline();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent pick = shadowOf(splash).getNextStartedActivity();
        // A cancelled pick finishes the splash and starts nothing after the picker.
        shadowOf(splash).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(SplashScreenActivity.interstitialAd);
    }

    @Test
    public void editViewShowsTheBlurredPhotoWithASharpHeart() throws Exception {
        ShapesClass editor = openEditor();
        assertEquals("select shape to unblur", ShadowToast.getTextOfLatestToast());
        Toolbar toolbar = (Toolbar) editor.findViewById(R.id.toolbar);
        assertEquals("Edit", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        assertEquals(R.id.action_save, toolbar.getMenu().getItem(0).getItemId());
        // The scaled copy of the 200-pixel photo is 500 pixels wide.
        assertEquals(500, ShapesClass.scaledBitmap.getWidth());
        assertEquals(4, ((RecyclerView) editor.findViewById(R.id.shape_recycler_view)).getChildCount());
        // Shape 4, the heart, is selected from the start; strip positions 0..3 pick shapes 1, 2, 4
        // and 5, as the next test checks.
        assertEquals(4, ShapesClass.selectedShape);

        // The heart's notch is at the screen's centre; the photo's halves meet at the same x.
        int seam = editor.topLayout.getWidth() / 2;
        // 25 pixels below the screen's vertical centre lies inside the heart, just under its
        // notch.
        int insideHeart = ShapesClass.screenHeight / 2 + 25;
        Bitmap screen = render(editor.topLayout);
        assertEquals(Color.RED, screen.getPixel(seam - 8, insideHeart));
        // Inside the heart, 8 pixels either side of the seam stay pure red and pure blue.
        assertEquals(Color.BLUE, screen.getPixel(seam + 8, insideHeart));
        int blurred = screen.getPixel(seam - 8, 10);
        // Outside the shape, the same x near the top mixes both colours, as in fastblur's worked
        // example below.
        assertTrue(Color.red(blurred) > 100 && Color.blue(blurred) > 50);
    }

    @Test
    public void tappingTheStripChoosesEachShapeAtTheSeekBarsSize() throws Exception {
        ShapesClass editor = openEditor();
        tapItem(editor, 0);
        assertEquals(1, ShapesClass.selectedShape);
        // With the seek bar at its default of 30, each shape takes its own size: circle radius
        // 110, square 210, heart 2, star 3.
        assertEquals(110, ShapesClass.shapeView.getRadius());
        tapItem(editor, 1);
        assertEquals(2, ShapesClass.selectedShape);
        assertEquals(210f, ShapesClass.shapeView.getRectSize(), 0);
        tapItem(editor, 2);
        assertEquals(4, ShapesClass.selectedShape);
        assertEquals(2f, ShapesClass.shapeView.getHeartSize(), 0);
        tapItem(editor, 3);
        assertEquals(5, ShapesClass.selectedShape);
        assertEquals(3f, ShapesClass.shapeView.getStarSize(), 0);
    }

    @Test
    public void seekBarResizesEachShapeAndStoresItsValue() throws Exception {
        ShapesClass editor = openEditor();
        SeekBar seekBar = (SeekBar) editor.findViewById(R.id.frame_seek);
        // The seek bar starts at 30, the progress the strip sizes above were read at.
        assertEquals(30, seekBar.getProgress());
        seekBar.setProgress(60);
        // The asserted pairs (heart 30 to 2 and 60 to 4, circle 30 to 110 and 40 to 130, square 30
        // to 210 and 50 to 270, star 30 to 3 and 70 to 7) fix how each shape scales with progress.
        assertEquals(4f, ShapesClass.shapeView.getHeartSize(), 0);
        // The progress is also stored in default shared preferences under the key written here.
        assertEquals(60, PreferenceManager.getDefaultSharedPreferences(application).getInt("progreeess", 0));
        // After a tap the seek bar resizes the newly chosen shape, not the heart.
        tapItem(editor, 0);
        seekBar.setProgress(40);
        assertEquals(130, ShapesClass.shapeView.getRadius());
        tapItem(editor, 1);
        seekBar.setProgress(50);
        assertEquals(270f, ShapesClass.shapeView.getRectSize(), 0);
        tapItem(editor, 3);
        seekBar.setProgress(70);
        assertEquals(7f, ShapesClass.shapeView.getStarSize(), 0);
    }

    @Test
    public void dragMovesTheShapeToTheFinger() throws Exception {
        ShapesClass editor = openEditor();
        int seam = editor.topLayout.getWidth() / 2;
        touch(ShapesClass.shapeView, 40.7f, 60.2f, MotionEvent.ACTION_DOWN);
        // The down lands at 40.7, 60.2 and the move at seam + 0.9, 40.6.
        touch(ShapesClass.shapeView, seam + 0.9f, 40.6f, MotionEvent.ACTION_MOVE);
        assertEquals(seam, ShapesClass.shapeView.centerX, 0);
        // The centre lands at the truncated finger position of the move, not at an offset from the
        // down point.
        assertEquals(40f, ShapesClass.shapeView.centerY, 0);
        Bitmap screen = render(editor.topLayout);
        // The heart now centres 40 pixels from the top, so at y 65, 25 below it, the sharp halves
        // show.
        assertEquals(Color.RED, screen.getPixel(seam - 8, 65));
        assertEquals(Color.BLUE, screen.getPixel(seam + 8, 65));
    }

    @Test
    public void saveWritesTheJpegAndOpensTheFinalScreenWhenTheSplashAdCloses() throws Exception {
        ShapesClass editor = openEditor();
        // Granting both permissions first lets save write at once, without a request.
        shadowOf(application).grantPermissions(STORAGE);
        save(editor);
        File saved = savedFile();
        Bitmap picture = BitmapFactory.decodeFile(saved.getAbsolutePath());
        assertEquals(editor.topLayout.getWidth(), picture.getWidth());
        // The saved JPEG has the edit area's size.
        assertEquals(editor.topLayout.getHeight(), picture.getHeight());
        int blurred = picture.getPixel(picture.getWidth() / 2 - 8, 10);
        // It also has the blurred background, not the raw photo.
        assertTrue(Color.red(blurred) > 100 && Color.blue(blurred) > 50);
        assertEquals("Image saved successfully", ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        // The final screen waits until the ad's posted close callback runs.
        assertNull(shadowOf(editor).getNextStartedActivity());
        idle();
        assertOpensFinalScreen(editor, saved);

        saved.delete();
        appFolder.delete();
        // Replacing the folder with a plain file of the same name makes the next save fail.
        assertTrue(appFolder.createNewFile());
        save(editor);
        idle();
        assertEquals("Image could not be saved", ShadowToast.getTextOfLatestToast());
        // A failed save shows a toast and opens no final screen.
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void withoutTheSplashAdSaveShowsTheEditorsOwnAdOrOfflineNone() throws Exception {
        shadowOf(application).grantPermissions(STORAGE);
        ShapesClass editor = openEditor();
        // With no splash ad, a freshly created editor loads its own interstitial.
        SplashScreenActivity.interstitialAd = null;
        editor = Robolectric.buildActivity(ShapesClass.class, editor.getIntent()).setup().get();
        assertTrue(editor.interstitialAd.isLoaded());
        save(editor);
        File saved = savedFile();
        assertNull(shadowOf(editor).getNextStartedActivity());
        idle();
        assertOpensFinalScreen(editor, saved);
        // The editor drops its own ad once the ad has closed.
        assertNull(editor.interstitialAd);

        saved.delete();
        goOffline();
        // Offline, the fresh editor creates no ad.
        editor = Robolectric.buildActivity(ShapesClass.class, editor.getIntent()).setup().get();
        assertNull(editor.interstitialAd);
        save(editor);
        // With no ad, save opens the final screen at once, without idling.
        assertOpensFinalScreen(editor, savedFile());
    }

    @Test
    public void saveAsksForStorageAndSavesOnlyWhenBothAreGranted() throws Exception {
        ShapesClass editor = openEditor();
        save(editor);
        ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        // Without grants, save asks with request code 102 and writes nothing.
        assertEquals(102, request.requestCode);
        assertEquals(STORAGE[0], request.requestedPermissions[0]);
        assertEquals(STORAGE[1], request.requestedPermissions[1]);
        // Android carries a permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(editor).getNextStartedActivity().getAction());
        assertFalse(appFolder.exists() && appFolder.list().length > 0);

        // One denial out of the two is enough to show the dialog.
        editor.onRequestPermissionsResult(102, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("App requires Storage permissions to work perfectly..!",
                ((TextView) denied.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button opens this package's app-details settings and dismisses the dialog.
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(editor).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.midevex.blurphotoframes", settings.getDataString());
        assertFalse(denied.isShowing());

        editor.onRequestPermissionsResult(102, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        denied = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only dismisses the dialog.
        denied.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(denied.isShowing());
        assertNull(shadowOf(editor).getNextStartedActivity());

        // With both grants the deferred save runs and writes exactly one file.
        editor.onRequestPermissionsResult(102, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        savedFile();
    }

    @Test
    public void backOrUpAsksBeforeExiting() throws Exception {
        ShapesClass editor = openEditor();
        // Back shows the exit dialog instead of leaving.
        editor.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to exit?", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
        assertEquals("Cancel", cancel.getText().toString());
        // Cancel dismisses the dialog and leaves the editor running.
        cancel.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(editor.isFinishing());

        Toolbar toolbar = (Toolbar) editor.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                // The toolbar draws its navigation icon with an ImageButton child, so clicking
                // each such child triggers Up, which shows the same dialog.
                toolbar.getChildAt(i).performClick();
            }
        }
        dialog = ShadowDialog.getLatestDialog();
        TextView exit = (TextView) dialog.findViewById(R.id.btn_exit);
        assertEquals("Exit", exit.getText().toString());
        // Exit finishes the editor.
        exit.performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void finalScreenShowsTheSavedPicture() throws Exception {
        // The generated photo serves as the saved picture.
        File saved = new File(photo().getPath());
        Intent intent = new Intent(application, FinalScreenActivity.class).putExtra("final_image_path", saved.getAbsolutePath());
        FinalScreenActivity finalScreen = Robolectric.buildActivity(FinalScreenActivity.class, intent).setup().get();
        ImageView shown = (ImageView) ((android.view.ViewGroup) finalScreen.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap picture = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // The picture is decoded at full size, 200 pixels wide, with its halves intact.
        assertEquals(200, picture.getWidth());
        assertEquals(Color.RED, picture.getPixel(10, 10));
        assertEquals(Color.BLUE, picture.getPixel(190, 10));
    }

    @Test
    public void fastblurMixesColoursAcrossTheSeamOnlyAndKeepsTheInput() {
        Bitmap halves = Bitmap.createBitmap(120, 10, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        for (int x = 60; x < 120; x++) {
            for (int y = 0; y < 10; y++) {
                halves.setPixel(x, y, Color.BLUE);
            }
        }
        // Radius 25 gives a 51-pixel window. Pixel 5's window covers -20..30, clamped, all red.
        // Pixel 115's covers 90..140, clamped to 119, all blue. The column pass cannot change
        // colours that are uniform down each column.
        Bitmap blurred = BlurHelper.fastblur(application, halves, 25);
        assertEquals(120, blurred.getWidth());
        assertEquals(10, blurred.getHeight());
        assertEquals(Color.RED, blurred.getPixel(5, 5));
        assertEquals(Color.BLUE, blurred.getPixel(115, 5));
        int seam = blurred.getPixel(60, 5);
        // Pixel 60's window covers 35..85, with 25 red and 26 blue pixels. Red is 25 * 255 / 51 =
        // 125 and blue is 26 * 255 / 51 = 130, both over 100.
        assertTrue(Color.red(seam) > 100 && Color.blue(seam) > 100);
        // fastblur only reads the input, so the input keeps pure blue at the seam.
        assertEquals(Color.BLUE, halves.getPixel(60, 5));
    }
}
