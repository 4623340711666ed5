/*
 * Entry screen with no layout of its own. When online it starts loading an interstitial ad into a
 * static field, then at once opens the system picker for an image from external storage. A picked
 * image's Uri goes to ShapesClass as a string extra, and the splash finishes whatever the result.
 */
package com.midevex.blurphotoframes.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.midevex.blurphotoframes.R;
import com.midevex.blurphotoframes.ShapesClass;
import com.midevex.blurphotoframes.helpers.ConnectionDetector;

public class SplashScreenActivity extends AppCompatActivity {

    private static final int PICK_IMAGE = 101;

    // Preloaded here and shown by ShapesClass after a save.
    public static InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Offline, the static field is left as it is, which is null in a fresh process.
        if (new ConnectionDetector(getApplicationContext()).isConnectingToInternet()) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.Interstitial_Ad_id_save));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result carrying no Uri, starts nothing.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent intent = new Intent(this, ShapesClass.class);
            intent.putExtra("imageUri", data.getData().toString());
            startActivity(intent);
        }
        // Finishing in every case takes the splash off the back stack.
        finish();
    }
}
