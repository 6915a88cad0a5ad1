// Stand-in for Google Mobile Ads' AdRequest: an ad service is not rebuilt; a request that
// asks for nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /**
         * The rating is ignored here, whereas the real builder applies it to the request.
         */
        public Builder setMaxAdContentRating(String rating) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
