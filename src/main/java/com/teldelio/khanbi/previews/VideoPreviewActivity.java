/*
 * Plays the video whose link arrives in the launching intent on a SurfaceView through a
 * MediaPlayer, with a buffering layout shown until the player is ready. The surface callbacks
 * drive the player's life: when the surface is created, a player is built, bound to that surface
 * and prepared in the background. The prepared listener swaps the buffering layout for the player
 * layout and starts playback. When the surface is destroyed, the player is released, and any setup
 * exception shows an alert that closes the screen.
 */
package com.teldelio.khanbi.previews;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.BaseActivity;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.utils.ExceptionUtils;

public class VideoPreviewActivity extends BaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = VideoPreviewActivity.class.getSimpleName();
    private RelativeLayout mBufferingLayout, mPlayerLayout;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);

        mPlayerLayout = (RelativeLayout) findViewById(R.id.player_layout);
        mBufferingLayout = (RelativeLayout) findViewById(R.id.buffering_layout);

        mSurfaceView = (SurfaceView) findViewById(R.id.surface_view);
        mSurfaceHolder = mSurfaceView.getHolder();
        // Registering this callback is what starts everything, since no player exists before
        // surfaceCreated fires.
        mSurfaceHolder.addCallback(this);
    }


    private void initMediaPlayer(String videoLink) {
        try {
            mMediaPlayer = new MediaPlayer();
            // The display must be set before preparing so decoded frames are drawn on this
            // surface.
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setDataSource(videoLink);
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            // prepareAsync returns at once, so playback and the layout swap wait for
            // mPreparedListener; the buffering layout stays visible until then.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            showAlertMessage(ExceptionUtils.getErrorMessage(e), false, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The link is re-read from the intent on every surface creation, so returning to the
        // screen rebuilds a player for the same video.
        String videoLink = getIntent().getStringExtra(BasePreviewActivity.KEY_PREVIEW_LINK);
        Logger.d(TAG, "videoLink: " + videoLink);

        initMediaPlayer(videoLink);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The surface goes when the screen is left; its player goes with it, and surfaceCreated
        // builds the next one.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Field initializers run when the activity is constructed, so this listener already exists by
     * the time initMediaPlayer attaches it.
     */
    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mBufferingLayout.setVisibility(View.GONE);
            mPlayerLayout.setVisibility(View.VISIBLE);

            mMediaPlayer.start();
        }
    };


    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {

        }
    };
}
