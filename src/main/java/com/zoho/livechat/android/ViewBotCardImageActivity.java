package com.zoho.livechat.android;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ImageView;

import java.util.Date;

import app.images.ImageLoader;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;
import com.zoho.livechat.android.ui.customviews.ZoomableImageView;

/**
 * Shows the image of a bot's card full screen: the extra IMAGEURI is its address; IMAGEDNAME and
 * IMAGETIME give the title and subtitle.
 */
public class ViewBotCardImageActivity extends SalesIQActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ZoomableImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(image);
        setTitle(getIntent().getStringExtra("IMAGEDNAME"));
        long time = getIntent().getLongExtra("IMAGETIME", 0L);
        if (getSupportActionBar() != null && time > 0) {
            getSupportActionBar().setSubtitle(DateFormat.getTimeFormat(this).format(new Date(time)));
        }
        String url = getIntent().getStringExtra("IMAGEURI");
        if (url != null && url.length() > 0) {
            ImageLoader.load(image, url);
        }
    }
}
