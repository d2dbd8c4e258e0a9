/*
 * Loads and plays the sounds that configuration lists. addSoundeffect loads each effect into one
 * shared SoundPool under its file name without extension, and playSE looks up that key. addMusic
 * only records the asset path; playMusic opens it in a new MediaPlayer and crossfades. The old
 * player fades out and is released when its fade ends, while the new one fades in from silence.
 * mPlayer always refers to the track started last, or null. The single instance holds the
 * application context, so it is not tied to any one activity.
 */
package cn.ralnevan.g13000341;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's sounds, listed in shellapp.xml's sound block: effects through a SoundPool, one music
 * track at a time through a MediaPlayer. A sound's name is its asset file's name without extension.
 */
public class SACSound {

    public static final String TAG = SACSound.class.getSimpleName();

    /**
     * Key read from the attribute map passed to addMusic and addSoundeffect.
     */
    private static final String FILE = "file";

    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static SACSound sInstance = null;

    private final Context mContext;

    /**
     * At most four effects sound at once. All of them go through the music stream, so the media
     * volume controls effects and music alike.
     */
    final SoundPool mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

    // name -> SoundPool id
    final HashMap<String, Integer> mSoundeffects = new HashMap<String, Integer>();

    // name -> asset file
    private final HashMap<String, String> mMusic = new HashMap<String, String>();

    /**
     * The player currently audible at full volume. A player that is fading out is no longer
     * referenced here; its fade listener stops and releases it.
     */
    MediaPlayer mPlayer = null;

    private SACSound(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that two threads cannot each create an instance. The application context is
     * kept so the singleton does not hold on to an activity.
     */
    public static synchronized SACSound getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SACSound(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The asset is not opened here, so a missing file only shows up when playMusic tries it. Two
     * files that strip to the same name leave the later one mapped.
     */
    public void addMusic(Map<String, String> attr) {
        String file = attr.get(FILE);
        mMusic.put(Utils.stripExtensionFromFileName(file), file);
    }

    /**
     * SoundPool.load returns an id at once and decodes in the background. The id is stored
     * immediately, so a playSE right after this call may still find the sample not ready.
     */
    public void addSoundeffect(Map<String, String> attr) {
        String file = attr.get(FILE);
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd(file);
            mSoundeffects.put(Utils.stripExtensionFromFileName(file), mSoundPool.load(afd, 1));
            afd.close();
        } catch (IOException e) {
            Log.e(TAG, "No sound effect " + file);
        }
    }

    /**
     * Unknown names are ignored. The sample plays at full volume on both channels, priority 1,
     * once (loop 0) and at normal rate (1f).
     */
    public void playSE(String name) {
        Integer id = mSoundeffects.get(name);
        if (id != null) {
            mSoundPool.play(id, 1f, 1f, 1, 0, 1f);
        }
    }

    /**
     * Fades the music in over duration seconds, while the track before it fades out; a loop other
     * than 0 repeats it.
     */
    public void playMusic(String name, Float duration, int loop) {
        String file = mMusic.get(name);
        // An unknown name returns before stopMusic, so whatever is playing keeps playing.
        if (file == null) {
            Log.e(TAG, "No music " + name);
            return;
        }
        // The old track fades out over the same duration that the new one fades in, which gives
        // the crossfade.
        stopMusic(duration);
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd(file);
            MediaPlayer player = new MediaPlayer();
            // Assets sit inside the application package, so the descriptor points into that file
            // and needs the start offset and length to pick out this one entry.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Any nonzero loop, for example 1 or -1, loops without end; there is no repeat count.
            player.setLooping(loop != 0);
            // prepare() is synchronous, so the calling thread waits until the track is ready.
            player.prepare();
            player.start();
            fade(player, 0f, 1f, duration, false);
            // mPlayer is assigned only once every step has succeeded. If opening or preparing
            // fails, the previous track is already fading out and mPlayer keeps the null that
            // stopMusic left, so no music plays afterwards.
            mPlayer = player;
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + file);
        }
    }

    /**
     * mPlayer is cleared right away, so pause, resume and a later stopMusic cannot touch the
     * player that is fading out.
     */
    public void stopMusic(Float duration) {
        if (mPlayer != null) {
            fade(mPlayer, 1f, 0f, duration, true);
            mPlayer = null;
        }
    }

    public void pauseMusic() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    public void resumeMusic() {
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    /**
     * duration is in seconds: 1.5 becomes 1500 ms. At 0, the animator jumps straight to its end
     * value, and the release still happens in onAnimationEnd.
     */
    private void fade(final MediaPlayer player, float from, float to, Float duration, final boolean release) {
        ValueAnimator fade = ValueAnimator.ofFloat(from, to);
        fade.setDuration((long) (duration * 1000));
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float volume = (Float) animation.getAnimatedValue();
                // Both channels get the same value, which moves from `from` to `to`.
                player.setVolume(volume, volume);
            }
        });
        // Only fade-outs release. The player is stopped and freed after the last volume step, so
        // the fade never drives a released player.
        if (release) {
            fade.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    player.stop();
                    player.release();
                }
            });
        }
        // ValueAnimator calls back on the thread that starts it, and that thread must have a
        // Looper.
        fade.start();
    }
}
