/*
 * Plays one looping sticker sound at a time through a single MediaPlayer shared by all callers.
 * play prepares the file synchronously and starts it only if it reports a positive duration. pause
 * and resume move between states 1 and 2, and stop releases the player, which
 * prepareAndGetDuration rebuilds on the next play. The static state field is the only record of
 * playing, paused or stopped. Most failures rebuild a fresh, unprepared player through initPlayer.
 */
package com.velvitra.sticker;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 贴纸音效播放器.
 */
public class SoundPlayer {

    private static SoundPlayer instance;

    private MediaPlayer player;

    public static int state = 0; //0-stop,1-playing,2-pause

    private SoundPlayer() {
        initPlayer();
    }

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /**
     * Releases any previous player first so its native resources are freed before the replacement
     * is created.
     */
    private void initPlayer() {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setLooping(true);

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // With looping on, completion is normally not reported, so this only restarts
                // playback if completion arrives while state still says playing. After an error,
                // state is already 0 and nothing restarts.
                if (player != null && state == 1) {
                    player.start();
                }
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // After an error the player is rebuilt unprepared, so the sound counts as stopped;
                // returning false lets the platform also invoke the completion listener.
                state = 0;
                initPlayer();
                return false;
            }
        });
    }

    public void play(String path) {

        try {
            long duration = prepareAndGetDuration(path);

            // MediaPlayer reports -1 when the duration is unknown, and prepareAndGetDuration
            // returns 0 on failure, so both cases lead to stop.
            if (duration > 0) {
                player.start();
                state = 1;
            } else {
                stop();
            }
        } catch (Exception e) {
            initPlayer();
        }

    }

    public long prepareAndGetDuration(String path) {
        FileInputStream fis = null;
        try {
            if (player == null) {
                initPlayer();
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (player.isPlaying()) {
                player.stop();
            }
            // reset returns a used player to the idle state, which setDataSource requires.
            player.reset();
            player.setDataSource(path);
            player.prepare();
            return player.getDuration();
        } catch (FileNotFoundException e) {
            initPlayer();
            return 0;
        } catch (Exception e) {
            initPlayer();
            return 0;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void pause() {
        if (player != null && state == 1) {
            player.pause();
            state = 2;
        }
    }

    public void resume() {
        if (player != null && state == 2) {
            player.start();
            state = 1;
        }
    }

    public void stop() {
        // Setting state first means the completion listener cannot restart the player during
        // teardown. After this, the player field stays null until the next prepare.
        state = 0;
        try {
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
                player = null;
            }
        } catch (Exception e) {
            initPlayer();
        }
    }

    /**
     * 是否播放
     * @return boolean
     */
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }
}
