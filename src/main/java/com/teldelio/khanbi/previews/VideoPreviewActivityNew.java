/*
 * Shows a full-screen video preview in a VideoView with its own controls: a play/pause button, a
 * close button, a seek bar with elapsed and total times, and a tap that slides the control bar
 * away. onCreate wires the views and starts playback. onPrepared fills in the total time, sizes
 * the seek bar in whole seconds and starts a poll. A single-thread scheduler ticks every 400 ms
 * and, while the video plays and the bar is not being dragged, posts mProgressUpdate through a
 * main-thread Handler, because views may only be changed on the UI thread. The drag flag is shared
 * between the seek bar callbacks and the poll. onDestroy stops the scheduler and then closes the
 * preview.
 */
package com.teldelio.khanbi.previews;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.utils.TimeConverter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VideoPreviewActivityNew extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = VideoPreviewActivityNew.class.getSimpleName();
    private static final String TAG_PLAY = "Play";
    private static final String TAG_PAUSE = "Pause";

    private RelativeLayout mBufferingLayout, mPlayerLayout, mControlsBarLayout;
    private VideoView mVideoView;
    private ImageView mPlayPauseButton;
    private TextView mCurrentDuration, mTotalDuration;
    private SeekBar mPlayerSeekBar;
    private ScheduledExecutorService mExecutorService;
    private Handler mHandler;
    private boolean mSeekBarIsDragging, mControlBarIsHidden;
    private ScheduledFuture<?> mScheduledFuture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview_new);

        String videoLink = getIntent().getStringExtra(BasePreviewActivity.KEY_PREVIEW_LINK);
        Logger.d(TAG, "videoLink: " + videoLink);

        mBufferingLayout = (RelativeLayout) findViewById(R.id.buffering_layout);
        mPlayerLayout = (RelativeLayout) findViewById(R.id.player_layout);
        mControlsBarLayout = (RelativeLayout) findViewById(R.id.controls_bar);

        mPlayPauseButton = (ImageView) findViewById(R.id.play_pause_button);
        // Playback starts as soon as the screen opens, so the button begins tagged as Pause; a
        // click reads the tag, flips it and then acts.
        mPlayPauseButton.setTag(TAG_PAUSE);
        mPlayPauseButton.setOnClickListener(this);

        mCurrentDuration = (TextView) findViewById(R.id.current_duration);
        mTotalDuration = (TextView) findViewById(R.id.total_duration);

        mPlayerSeekBar = (SeekBar) findViewById(R.id.player_seek_bar);
        mPlayerSeekBar.setOnSeekBarChangeListener(this);



        findViewById(R.id.close_button).setOnClickListener(this);


        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoView.setOnClickListener(this);

        // The seek bar counts whole seconds, not milliseconds: a 125400 ms video gives a max of
        // 125, and the leftover 400 ms is dropped.
        mVideoView.setVideoPath(videoLink);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mBufferingLayout.setVisibility(View.GONE);
                mTotalDuration.setText(TimeConverter.milliSecondsToReadableTime(mediaPlayer.getDuration()));
                mPlayerSeekBar.setMax(mediaPlayer.getDuration() / 1000);
                scheduleProgressUpdate();
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Restarting on completion makes the preview loop until it is closed.
                mVideoView.start();
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                toggleControlBarVisibility();
                // Returning false leaves the event unconsumed, so the VideoView's own touch
                // handling still runs.
                return false;
            }
        });

        mExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The Handler is created on the main thread, so everything posted to it runs where views
        // may be changed.
        mHandler = new Handler();

        // start() may be called before preparation ends; the VideoView begins playing once it is
        // prepared.
        mVideoView.start();
    }

    private void scheduleProgressUpdate() {
        // Cancelling any earlier poll first keeps a repeat of onPrepared from running two pollers
        // at once.
        stopSeekBarUpdate();
        // After onDestroy's shutdownNow, scheduling would throw RejectedExecutionException, so the
        // method just returns.
        if (mExecutorService.isShutdown()) return;
        mScheduledFuture = mExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs on the scheduler thread and only reads state. If mVideoView has
                    // already been nulled by closePreview, the call throws, and the catch ends the
                    // poll.
                    if (mVideoView.isPlaying() && !mSeekBarIsDragging)
                        mHandler.post(mProgressUpdate);
                } catch (Exception e) {
                    e.printStackTrace();
                    stopSeekBarUpdate();
                }
            }
        }, 10, 400, TimeUnit.MILLISECONDS);
    }

    private void stopSeekBarUpdate() {
        if (mScheduledFuture != null) {
            // cancel(true) also interrupts a tick that is running. The future is kept rather than
            // nulled, so cancelling twice is harmless.
            mScheduledFuture.cancel(true);
        }
    }


    private Runnable mProgressUpdate = new Runnable() {
        @Override
        public void run() {
            // One posted before the preview closed finds no view and does nothing.
            if (mVideoView == null) {
                return;
            }
            mCurrentDuration.setText(TimeConverter.milliSecondsToReadableTime(mVideoView.getCurrentPosition()));
            // Progress uses the same whole-second unit as the max: a position of 7350 ms moves the
            // thumb to 7.
            mPlayerSeekBar.setProgress(mVideoView.getCurrentPosition() / 1000);
        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        try {
            // After closePreview has nulled mVideoView, this call throws; the catch absorbs it
            // while the activity winds down.
            mVideoView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mVideoView.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scheduler is stopped before closing, so no further ticks post updates against a
        // released view.
        mExecutorService.shutdownNow();
        closePreview();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_pause_button:
                // A view with no tag is ignored. The tag names the action this click performs, and
                // it is swapped before that action runs.
                if (view.getTag() != null) {
                    if (view.getTag().equals(TAG_PLAY)) {
                        view.setTag(TAG_PAUSE);
                        play();
                    } else if (view.getTag().equals(TAG_PAUSE)) {
                        view.setTag(TAG_PLAY);
                        pause();
                    }
                }

                break;
            case R.id.close_button:
                closePreview();
                break;
        }
    }

    private void toggleControlBarVisibility() {
        // The bar is hidden by sliding it down by its own height, and shown by returning it to 0.
        // The flag records the target at once, not when the animation ends.
        if (mControlBarIsHidden) {
            mControlsBarLayout.animate().translationY(0).start();
            mControlBarIsHidden = false;
        } else {
            mControlsBarLayout.animate().translationY(mControlsBarLayout.getHeight()).start();
            mControlBarIsHidden = true;
        }
    }

    private void closePreview() {
        try {
            // stopPlayback releases the player. Nulling the field then makes pending progress
            // updates return early. This runs from the close button and again from onDestroy; the
            // second call throws on the null view and is caught.
            mVideoView.stopPlayback();
            mVideoView = null;
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pause() {
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            mPlayPauseButton.setImageResource(R.drawable.ic_play_circle_filled_black_48dp);
        }
    }

    private void play() {
        try {
            mVideoView.start();
            mPlayPauseButton.setImageResource(R.drawable.ic_pause_circle_filled_black_48dp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Only user drags rewrite the label, turning seconds back into milliseconds (42
            // becomes 42000). Programmatic updates from the poll set the text themselves.
            mCurrentDuration.setText(TimeConverter.milliSecondsToReadableTime(progress * 1000));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While this flag is set, the poll skips its updates, so it cannot pull the thumb away
        // from the user's finger.
        mSeekBarIsDragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mSeekBarIsDragging = false;
        // Seeking happens only on release, at the dropped second times 1000; a thumb at 42 seeks
        // to 42000 ms.
        mVideoView.seekTo(seekBar.getProgress() * 1000);
    }
}
