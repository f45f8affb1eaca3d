/*
 * Loads one image from a URL through the shared Volley queue and shows it in every ImageView
 * passed in. loadImage builds the request and queues it; the response is not cached in this class.
 * On success each view gets the decoded bitmap, and on any error each view gets the profile
 * placeholder drawable instead.
 */
package com.teldelio.khanbi.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.teldelio.khanbi.R;

public class VolleyImageRequest {
    String mUrl;
    ImageView[] mImageView;
    Context mContext;

    /**
     * The views are taken as varargs, so one download can fill several views; with none, loadImage
     * still runs but updates nothing.
     */
    public VolleyImageRequest(Context pContext, String pUrl, ImageView... pImageView) {
        mContext = pContext;
        mUrl = pUrl;
        mImageView = pImageView;
    }

    public void loadImage() {
        ImageRequest request = new ImageRequest(mUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        for (ImageView image : mImageView) {
                            image.setImageBitmap(bitmap);
                        }

                    }
                }, 0, 0, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        for (ImageView image : mImageView) {
                            // Any failure, including a bad URL or a network error, shows the
                            // profile placeholder in every view.
                            image.setImageResource(R.drawable.profile_action);
                        }
                    }
                });
        RequestQueue queue = VolleyHelper.getInstance().getRequestQueue(mContext);
        queue.add(request);
    }
}
