// Stand-in for Glide's RequestOptions (an AAR this Maven build cannot use): how the image is fitted.
package com.bumptech.glide.request;

import android.widget.ImageView;

public class RequestOptions {
    public ImageView.ScaleType scaleType;

    public static RequestOptions fitCenterTransform() {
        RequestOptions options = new RequestOptions();
        // Sets the view's scale type instead of transforming the bitmap as Glide does.
        options.scaleType = ImageView.ScaleType.FIT_CENTER;
        return options;
    }
}
