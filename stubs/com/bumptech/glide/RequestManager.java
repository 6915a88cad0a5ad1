// Stand-in for Glide's RequestManager (an AAR this Maven build cannot use): starts a request.
package com.bumptech.glide;

public class RequestManager {
    /**
     * Returns the same plain builder as load, with none of Glide's GIF decoding.
     */
    public RequestBuilder asGif() {
        return new RequestBuilder();
    }

    public RequestBuilder load(Integer resourceId) {
        return new RequestBuilder().load(resourceId);
    }
}
