package com.teldelio.khanbi.json_request;

import com.google.gson.annotations.SerializedName;

/**
 * Body of User/ImageUpdate: the new profile image as Base64.
 */
public class ImageRequestBody {

    /**
     * Sent under the JSON key "Image". The value must already be Base64 text.
     */
    @SerializedName("Image")
    private String image;

    public void setImage(String image) {
        this.image = image;
    }
}
