/*
 * Shows the picture whose file path arrives in the "final_image_path" extra, decoded into a plain
 * ImageView that is the whole content view.
 */
package com.midevex.blurphotoframes.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

public class FinalScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView finalImage = new ImageView(this);
        finalImage.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("final_image_path")));
        setContentView(finalImage);
    }
}
