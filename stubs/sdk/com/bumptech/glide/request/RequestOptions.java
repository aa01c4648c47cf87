/* Stand-in for Glide (com.bumptech.glide, not served here): loads, decodes, transforms and shows images. */
package com.bumptech.glide.request;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/** Options to apply to loads. */
public class RequestOptions extends BaseRequestOptions<RequestOptions> {

    /** Options that crop the image to a circle. */
    public static RequestOptions circleCropTransform() {
        return new RequestOptions().transforms(new CircleCrop());
    }
}
