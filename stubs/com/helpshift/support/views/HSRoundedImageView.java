package com.helpshift.support.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the support SDK's rounded image view (not in the first commit): shows an image
 * file with rounded corners; no path (or an unreadable file) shows nothing.
 */
public class HSRoundedImageView extends ImageView {

    public HSRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float radius = 8 * getResources().getDisplayMetrics().density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }

    public void loadImage(String path) {
        Bitmap bitmap = null;
        if (path != null) {
            // read as a stream, not by file descriptor, so it also decodes under Robolectric
            try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // an unreadable file shows nothing
            }
        }
        setImageBitmap(bitmap);
    }
}
