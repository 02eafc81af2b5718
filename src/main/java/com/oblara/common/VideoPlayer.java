/*
 * Extends Player to show video on a SurfaceView. The player's display is attached when the surface
 * is created and detached when it is destroyed, while playback and progress work as in Player.
 */
package com.oblara.common;

import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

/**
 * 在 SurfaceView 上播放网络视频，其余同 Player
 */
public class VideoPlayer extends Player implements SurfaceHolder.Callback {

    public VideoPlayer(SurfaceView surfaceView, SeekBar skbProgress, Handler handler) {
        super(skbProgress, handler);
        // Only registers for surface events; the display is attached later, in surfaceCreated.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaching stops the player from drawing to a surface that no longer exists.
        mediaPlayer.setDisplay(null);
    }
}
