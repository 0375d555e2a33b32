package com.valtelor.ltapp.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.novoda.imageloader.core.model.ImageTag;
import com.novoda.imageloader.core.model.ImageTagFactory;

/**
 * An activity that displays the "About the app" image, the twin of SponsorDetailActivity. The
 * image URL comes from the settings (about_app_image); while none is stored, a plain text is shown
 * instead.
 */
public class ApplicationDetailActivity extends SherlockActivity {

    /**
     * Up (home) only finishes this screen and returns to whatever started it; no parent activity
     * is rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_detail);

        // Enable the upButton in the actionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set the deviceLayout for the device.
        TorahApplication.setDeviceLayout(this);

        ImageView applicationImageView =
                (ImageView) findViewById(R.id.activity_application_detail_image);
        TextView emptyTextView =
                (TextView) findViewById(R.id.activity_application_detail_text_empty);

        String imageUrl = SharedPreferencesManager.getAboutApplicationImage(getApplicationContext());

        // Settings always offers this screen, even before the settings request stored an image.
        if (imageUrl == null) {
            applicationImageView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            ImageTagFactory imageTagFactory =
                    ImageTagFactory.newInstance(this, R.drawable.bg_placeholder_large);
            imageTagFactory.setErrorImageId(R.drawable.bg_placeholder_large);
            ImageTag tag = imageTagFactory
                    .build(imageUrl, getApplicationContext());
            // The loader reads the image request from the view's tag, so the tag has to be set
            // before load() is called.
            applicationImageView.setTag(tag);
            TorahApplication.getImageLoader(getApplicationContext()).load(applicationImageView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home is reported as handled; every other item returns whatever the superclass decides.
        boolean isSupered = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                isSupered = super.onOptionsItemSelected(item);
        }

        return isSupered;
    }

}
