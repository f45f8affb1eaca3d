/*
 * Plays one audio file or stream whose link arrives in the intent extra under
 * BasePreviewActivity.KEY_PREVIEW_LINK. onCreate derives a title and calls initMediaPlayer, which
 * prepares a MediaPlayer asynchronously; mPreparedListener then starts playback, shows the
 * controls and starts the progress schedule. A single background scheduler checks the player every
 * 300 ms and posts progressUpdateRunnable to the main thread through mHandler, which moves the
 * seek bar and the time label. The seek bar counts whole seconds while MediaPlayer uses
 * milliseconds, so values are divided or multiplied by 1000 wherever they cross. Pausing the
 * activity or pressing cancel releases the player and finishes the screen.
 */
package com.teldelio.khanbi.previews;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.utils.ExceptionUtils;
import com.teldelio.khanbi.utils.TimeConverter;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AudioPreviewActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = AudioPreviewActivity.class.getSimpleName();
    
    private static final String TAG_PLAY = "Play";
    private static final String TAG_PAUSE = "Pause";
    private static final int PROGRESS_UPDATE_INTERVAL = 300; // Delay between each progress update event
    private Handler mHandler;
    private SeekBar mPlayerSeekbar;
    private LinearLayout mBufferLayout;
    private RelativeLayout mPlayerLayout;
    private TextView mCurrentDurationLabel;
    private TextView mTotalDurationLabel;
    private TextView mAudioTitle;
    private ImageView mPlayPauseButton;
    private MediaPlayer mMediaPlayer;
    private boolean mSeekBarIsDragging;
    private static final int PROGRESS_UPDATE_INITIAL_INTERVAL = 10; // Delay before beginning updates
    /**
     * Runs when asynchronous preparation ends: playback starts at once, the buffering view gives
     * way to the player controls, and progress updates begin. It does nothing if closePreview has
     * already cleared the player.
     */
    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            Logger.d(TAG, "onPrepared");
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
                mBufferLayout.setVisibility(View.GONE);
                mPlayerLayout.setVisibility(View.VISIBLE);
                // The max is the duration in whole seconds, with the remainder dropped; 185,400 ms
                // gives 185.
                mPlayerSeekbar.setMax(mMediaPlayer.getDuration() / 1000);
                startProgressUpdate();
            }
        }
    };
    /**
     * Runs at the end of playback: the old player is released and a new one is built from the same
     * intent link. The buffering view shows again and playback restarts from the start once
     * prepared, so the audio loops.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            try {
                mMediaPlayer.release();
                String audioLink = getIntent().getStringExtra(BasePreviewActivity.KEY_PREVIEW_LINK);
                initMediaPlayer(audioLink);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private ScheduledFuture<?> mScheduleFuture;
    /**
     * One thread runs every periodic check; onDestroy shuts it down.
     */
    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Posted to the main thread through mHandler because it updates views; the position read here
     * is in milliseconds. One posted before the preview closed finds no
     * player and does nothing.
     */
    private Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer == null) {
                return;
            }
            int position = mMediaPlayer.getCurrentPosition();
            mCurrentDurationLabel.setText(TimeConverter.milliSecondsToReadableTime(position));
            mPlayerSeekbar.setProgress(mMediaPlayer.getCurrentPosition() / 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so runnables posted to it from the scheduler thread run
        // where views may be touched.
        mHandler = new Handler();
        setContentView(R.layout.activity_audio_preview);
        findViewById(R.id.dialog_cancel_button).setOnClickListener(this);
        
        mPlayerSeekbar = (SeekBar) findViewById(R.id.player_seek_bar);
        mPlayerSeekbar.setOnSeekBarChangeListener(this);
        mBufferLayout = (LinearLayout) findViewById(R.id.buffer_layout);
        mPlayerLayout = (RelativeLayout) findViewById(R.id.player_layout);
        mCurrentDurationLabel = (TextView) findViewById(R.id.current_duration);
        mTotalDurationLabel = (TextView) findViewById(R.id.total_duration);
        mAudioTitle = (TextView) findViewById(R.id.audio_title);

        mPlayPauseButton = (ImageView) findViewById(R.id.play_pause_button);
        mPlayPauseButton.setOnClickListener(this);
        // The tag records what the button does next: TAG_PAUSE while playing, which matches the
        // automatic start in mPreparedListener. onClick switches on it.
        mPlayPauseButton.setTag(TAG_PAUSE);
        
        String audioLink = getIntent().getStringExtra(BasePreviewActivity.KEY_PREVIEW_LINK);
        Logger.d(TAG, "audioLink: " + audioLink);
        try {
            // For a web link the title is the text after the last '-', otherwise the text after
            // the last '/'; a path ending in '/music/song.mp3' gives 'song.mp3'. With neither
            // character, lastIndexOf returns -1, so the whole link is used.
            if (audioLink.startsWith("http")) {
                mAudioTitle.setText(audioLink.substring(audioLink.lastIndexOf("-") + 1));
            } else {
                mAudioTitle.setText(audioLink.substring(audioLink.lastIndexOf("/") + 1));
            }
        } catch (Exception e) {
            // Any exception while cutting the title, including one from a null link, falls back to
            // showing the link unchanged.
            e.printStackTrace();
            mAudioTitle.setText(audioLink);
        }
        
        initMediaPlayer(audioLink);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen releases the player and finishes the activity rather than just
        // pausing playback.
        closePreview();
    }

    /**
     * Swaps the controls for the buffering view and starts preparation. prepareAsync returns at
     * once, and mPreparedListener takes over when the source is ready. Only an IOException from
     * setDataSource is handled here: its message is shown in a toast and the activity finishes.
     */
    private void initMediaPlayer(String audioLink) {
        try {
            mPlayerLayout.setVisibility(View.GONE);
            mBufferLayout.setVisibility(View.VISIBLE);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(audioLink);
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, ExceptionUtils.getErrorMessage(e), Toast.LENGTH_LONG).show();
            finish();
        }
    }
    
    private void startProgressUpdate() {
        mTotalDurationLabel.setText(TimeConverter.milliSecondsToReadableTime(mMediaPlayer.getDuration()));
        scheduleSeekBarUpdate();
    }
    
    /**
     * Cancelling any earlier future first keeps at most one periodic task alive, so repeated
     * resumes do not stack updates.
     */
    private void scheduleSeekBarUpdate() {
        stopSeekbarUpdate();
        // After shutdownNow in onDestroy the executor would reject new work with an exception, so
        // nothing is scheduled then.
        if (!mExecutorService.isShutdown()) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Updates are posted only while playing. Once the player is paused
                                // or stopped, the task cancels its own future, and resumePlayback
                                // schedules a new one.
                                if (mMediaPlayer.isPlaying()) {
                                    mHandler.post(progressUpdateRunnable);
                                } else {
                                    // Cancel the Runnable task
                                    stopSeekbarUpdate();
                                }
                            } catch (Exception e) {
                                // Reached when closePreview has released or nulled the player; the
                                // schedule is cancelled so it stops firing.
                                e.printStackTrace();
                                mScheduleFuture.cancel(false);
                                mSeekBarIsDragging = false;
                            }
                        }
                    }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    private void stopSeekbarUpdate() {
        if (mScheduleFuture != null) {
            mScheduleFuture.cancel(false);
            mSeekBarIsDragging = false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_pause_button:
                if (view.getTag() != null) {
                    if (view.getTag().equals(TAG_PAUSE)) {
                        pausePlayback();
                        mPlayPauseButton.setImageResource(R.drawable.ic_play_circle_filled_black_48dp);
                        mPlayPauseButton.setTag(TAG_PLAY);
                    } else if (view.getTag().equals(TAG_PLAY)) {
                        resumePlayback();
                        mPlayPauseButton.setImageResource(R.drawable.ic_pause_circle_filled_black_48dp);
                        mPlayPauseButton.setTag(TAG_PAUSE);
                    }
                }
                break;
            case R.id.dialog_cancel_button:
                closePreview();
                break;
        }
    }

    private void resumePlayback() {
        try {
            mMediaPlayer.start();
            // A new schedule is needed because the previous task cancelled itself when it found
            // the player paused.
            scheduleSeekBarUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pausePlayback() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }
    }

    private void closePreview() {
        try {
            // The player is stopped while it is playing and released in every state (paused or
            // still preparing too); finish() runs in every case.
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow stops the scheduler thread and drops any pending run, so no checks continue
        // after the activity is destroyed.
        mExecutorService.shutdownNow();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user touches seek. The setProgress calls from progressUpdateRunnable also land
        // here, and without this check each one would seek the player. Progress is in seconds, so
        // dragging to 90 seeks to 90,000 ms.
        if (fromUser) {
            mMediaPlayer.seekTo(progress * 1000);
            mCurrentDurationLabel.setText(TimeConverter.milliSecondsToReadableTime(progress * 1000));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mSeekBarIsDragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mSeekBarIsDragging = true;
    }
}
