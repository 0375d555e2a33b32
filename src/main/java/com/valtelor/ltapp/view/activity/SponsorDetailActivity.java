/*
 * Shows the sponsor banner full screen: it reads the banner URL saved in shared preferences, tags
 * the image view with it and passes the view to the application's shared image loader, which shows
 * a large placeholder until the image arrives. The action bar's up button just finishes the
 * activity.
 */
package com.valtelor.ltapp.view.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.novoda.imageloader.core.model.ImageTag;
import com.novoda.imageloader.core.model.ImageTagFactory;

/**
 * An activity that displays the entire sponsor banner.
 */
public class SponsorDetailActivity extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsor);

        // Enable the upButton in the actionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set the deviceLayout for the device.
        TorahApplication.setDeviceLayout(this);

        ImageView sponsorImageView = (ImageView) findViewById(R.id.sponsor_image);

        String imageUrl = SharedPreferencesManager.getSponsorImage(getApplicationContext());
        ImageTagFactory imageTagFactory = ImageTagFactory.newInstance(this, 0);
        imageTagFactory.setDefaultImageResId(R.drawable.bg_placeholder_large);
        ImageTag tag = imageTagFactory
                .build(imageUrl, getApplicationContext());
        // The loader takes the URL and placeholder from this tag, so the tag is set before load is
        // called.
        sponsorImageView.setTag(tag);
        TorahApplication.getImageLoader(getApplicationContext()).load(sponsorImageView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home is handled here and reported as consumed with true; any other item goes to the
        // superclass, and its result is returned.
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
