/*
 * Plays streamed audio through one MediaPlayer. playUrl prepares the source asynchronously,
 * onPrepared starts playback and a progress loop that reposts itself on the handler every second
 * while playing, and completion fills the seek bar and sends MSG_PLAY_FINISHED. The paused flag is
 * only stored for callers; pause() does not change it. release stops the loop and frees the
 * player, after which the instance cannot play again.
 */
package com.oblara.common;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.SeekBar;

/**
 * 播放网络音频，播放时每秒更新进度条，播完给 handler 发 what=1
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    public static final int MSG_PLAY_FINISHED = 1;

    public MediaPlayer mediaPlayer;
    private SeekBar skbProgress;
    private Handler handler;
    private boolean paused = false;

    private Runnable updateProgress = new Runnable() {
        public void run() {
            // The loop stops on its own once playback stops; play and onPrepared restart it.
            if (mediaPlayer.isPlaying()) {
                int duration = mediaPlayer.getDuration();
                // Skips while the user holds the bar, and while the duration is not known (zero or
                // less), which also avoids dividing by zero.
                if (duration > 0 && !skbProgress.isPressed()) {
                    // With max 100 at 30000 ms of 120000 ms, this gives 100 * 30000 / 120000 = 25.
                    skbProgress.setProgress(skbProgress.getMax() * mediaPlayer.getCurrentPosition() / duration);
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    public Player(SeekBar skbProgress, Handler handler) {
        this.skbProgress = skbProgress;
        this.handler = handler;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    /**
     * 从头播放 url，准备好后开始
     */
    public void playUrl(String url) {
        try {
            // Reset lets the same player take a new source whatever state it was in.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        mediaPlayer.start();
        startProgress();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    /**
     * 停止进度更新并释放播放器
     */
    public void release() {
        handler.removeCallbacks(updateProgress);
        mediaPlayer.release();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        startProgress();
    }

    private void startProgress() {
        // Removing first keeps a single copy of the loop queued even if playback is started twice.
        handler.removeCallbacks(updateProgress);
        handler.post(updateProgress);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        skbProgress.setProgress(skbProgress.getMax());
        handler.sendEmptyMessage(MSG_PLAY_FINISHED);
    }
}
