package com.talvebex.hl.uhf;

import android.content.Context;
import android.media.SoundPool;

/**
 * One sound pool for the module's tip sounds. Sound ids count from 1 in load order, so play(1)
 * plays R.raw.tip, the first sound loaded.
 */
public class SoundPoolMgr {

    private static SoundPoolMgr instance;
    final SoundPool mSoundPool;

    private SoundPoolMgr(Context context) {
        mSoundPool = new SoundPool.Builder().setMaxStreams(4).build();
        // Loading is asynchronous, so a play() before it finishes gives no sound.
        mSoundPool.load(context, R.raw.tip, 1);
    }

    public static synchronized SoundPoolMgr getInstance(Context context) {
        if (instance == null) {
            // The application Context keeps this lifelong singleton from holding an Activity.
            instance = new SoundPoolMgr(context.getApplicationContext());
        }
        return instance;
    }

    public void play(int soundId) {
        mSoundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }
}
