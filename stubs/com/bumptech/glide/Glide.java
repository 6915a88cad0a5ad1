// Stand-in for Glide (an AAR this Maven build cannot use): requests for drawable resources that
// the framework loads into an ImageView.
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    public static RequestManager with(Context context) {
        return new RequestManager();
    }
}
