package com.zoho.livechat.android;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ImageView;

import java.io.File;
import java.util.Date;

import app.articles.FileStorage;
import app.images.ImageLoader;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;
import com.zoho.livechat.android.ui.customviews.ZoomableImageView;

/**
 * Shows the image a message of a chat carries, full screen: the stored file of the attachment
 * named by the extras IMAGEFNAME and IMAGETIME, else the image at IMAGEURL, under the sender
 * (IMAGEDNAME) and the time.
 */
public class ViewChatImagesActivity extends SalesIQActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ZoomableImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(image);
        String fileName = getIntent().getStringExtra("IMAGEFNAME");
        long time = getIntent().getLongExtra("IMAGETIME", 0L);
        setTitle(getIntent().getStringExtra("IMAGEDNAME"));
        if (getSupportActionBar() != null && time > 0) {
            getSupportActionBar().setSubtitle(DateFormat.getTimeFormat(this).format(new Date(time)));
        }
        if (fileName != null) {
            // A received image is stored under its message id (IMAGEID), the visitor's own files
            // under their time.
            File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFileName(fileName, getIntent().getStringExtra("IMAGEID")));
            if (!file.exists()) {
                file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.buildFileName(fileName, time));
            }
            if (file.exists()) {
                image.setImageDrawable(Drawable.createFromPath(file.getAbsolutePath()));
            } else if (getIntent().getStringExtra("IMAGEURL") != null) {
                // Not downloaded (yet): the image is loaded from its URL (IMAGEURL).
                ImageLoader.load(image, getIntent().getStringExtra("IMAGEURL"));
            }
        }
    }
}
