package jp.valvavel.ninow2.IO.Sound;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's sounds (res/raw). MainActivity gives it the context at the start.
 */
public class SoundManager {
    /* Singleton */
    public static SoundManager instance = new SoundManager();

    private Context context;

    public static SoundManager getInstance() {
        return instance;
    }

    private SoundManager() {}

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Starts the sound and returns; the player is let go when it ends. */
    public void play(int resId) {
        MediaPlayer player = MediaPlayer.create(context, resId);
        if (player == null) return;
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
