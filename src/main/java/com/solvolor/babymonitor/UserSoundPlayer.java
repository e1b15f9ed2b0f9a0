/*
 * Plays a raw sound resource a set number of times, with a pause between plays. play only posts
 * the work to the main looper. start then creates a MediaPlayer whose completion listener counts
 * the plays, restarts the same player after pauseMs until the count is reached, and then releases
 * it.
 */
package com.solvolor.babymonitor;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

public class UserSoundPlayer {

    private final Context context;
    // players are created and repeated on the main looper (callers play from timer threads)
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UserSoundPlayer(Context context) {
        this.context = context;
    }

    public void play(int rawId) {
        play(rawId, 1, 0);
    }

    public void play(final int rawId, final int times, final int pauseMs) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                start(rawId, times, pauseMs);
            }
        });
    }

    //---------------------------------------------
    private void start(int rawId, final int times, final int pauseMs) {
        final MediaPlayer player = MediaPlayer.create(context, rawId);
        // MediaPlayer.create returns null when the resource cannot be prepared; the sound is then
        // skipped without any error.
        if (player == null) {
            return;
        }

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // The first start below counts as play 1. Example: with times 3, completions 1 and 2
            // restart the player and completion 3 releases it.
            private int played = 1;

            @Override
            public void onCompletion(MediaPlayer mp) {
                // A times of 0 or less still plays once, because the first start happens before
                // this check is ever reached.
                if (played >= times) {
                    mp.release();
                    return;
                }
                played++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        player.start();
                    }
                }, pauseMs);
            }
        });

        player.start();
    }
}
