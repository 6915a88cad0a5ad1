// Stand-in for Glide's RequestBuilder (an AAR this Maven build cannot use): puts the drawable
// resource into the ImageView through the framework, fit-centre when the options ask for it.
package com.bumptech.glide;

import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

public class RequestBuilder {
    private int resourceId;
    private ImageView.ScaleType scaleType;

    public RequestBuilder load(Integer resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public RequestBuilder apply(RequestOptions options) {
        scaleType = options.scaleType;
        return this;
    }

    /**
     * Sets the image at once on the calling thread, whereas Glide loads asynchronously.
     */
    public void into(ImageView view) {
        if (scaleType != null) {
            view.setScaleType(scaleType);
        }
        view.setImageResource(resourceId);
    }
}
