/*
 * Builds its screen in code with no layout resource: a vertical column holding the decoded photo
 * above the analysis text, both taken from the launching intent. The landscape request is made
 * before any view is built.
 */
package com.soltetix.contour;

import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The meal-photo analysis of a reading (DayOverlayPager): the photo (extra snaq_image, a file in
 * the photo folder) above the analysis (extra snaq_json), in landscape when snaq_landscape is set.
 */
public class SnaqDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("snaq_landscape", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView photo = new ImageView(this);
        // The extra is joined to the photo directory with no separator added, so one of the two
        // strings has to supply it; a file that cannot be decoded leaves the image empty.
        photo.setImageBitmap(BitmapFactory.decodeFile(DataManager.getInstance().getPhotoDir()
                + getIntent().getStringExtra("snaq_image")));
        layout.addView(photo);
        TextView analysis = new TextView(this);
        analysis.setText(getIntent().getStringExtra("snaq_json"));
        layout.addView(analysis);
        setContentView(layout);
    }
}
