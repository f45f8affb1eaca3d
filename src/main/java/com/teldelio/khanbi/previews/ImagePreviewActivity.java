/*
 * Loads the link from the intent's preview-link extra with Glide straight into a PhotoView, with a
 * progress bar showing until Glide reports either outcome. On success the listener only hides the
 * bar. On failure it hides the bar, shows the load-error alert and closes the screen from the
 * alert's runnable. The close button finishes the screen at any time, loaded or not.
 */
package com.teldelio.khanbi.previews;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teldelio.khanbi.R;

import uk.co.senab.photoview.PhotoView;

/**
 * Shows a picture, from a link or a local path, in a view that zooms and pans; a picture that
 * does not load shows the error and closes the screen.
 */
public class ImagePreviewActivity extends BasePreviewActivity {

    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        String imageLink = getIntent().getStringExtra(BasePreviewActivity.KEY_PREVIEW_LINK);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        PhotoView photoView = (PhotoView) findViewById(R.id.photo_view);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // dontAnimate makes the picture appear at once, without Glide's cross-fade into the
        // PhotoView.
        Glide.with(this)
                .load(imageLink)
                .dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        mProgressBar.setVisibility(View.GONE);
                        showAlertMessage(getString(R.string.preview_load_error), false, new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                        // Returning true tells Glide the failure is handled here, so Glide does
                        // not also set its own error drawable on the view.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        mProgressBar.setVisibility(View.GONE);
                        // Returning false lets Glide go on and set the loaded drawable on the
                        // PhotoView itself.
                        return false;
                    }
                })
                .into(photoView);
    }
}
