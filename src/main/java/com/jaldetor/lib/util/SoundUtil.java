/*
 * Plays a success or failure sound from two raw resources through a SoundPool. createSoundPool
 * must run first: it builds the pool with the constructor that fits the API level, starts loading
 * both sounds and registers the load listener. playSound then runs a background task that plays
 * only after a load has completed, and deleteSoundPool releases the pool. Volume is kept as a
 * static fraction of the music stream's maximum, shared by every instance and by the static volume
 * helpers.
 */
package com.jaldetor.lib.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;

public class SoundUtil {

    private static final String TAG = "SoundUtil";
    private static final boolean D = false;

    private int mSuccessResourceId;
    private int mFailResourceId;

    private int mSuccesSoundId;
    private int mFailSoundId;

    /**
     * Set by the first load-complete callback, whichever sample finishes and whatever its status.
     * Cleared by deleteSoundPool.
     */
    private boolean mSoundFileLoadState = false;

    private Context mContext = null;
    private SoundPool mSoundPool;
    private SoundTask mSoundTask;

    /**
     * A fraction from 0 to 1 of the music stream maximum, used as both the left and right play
     * volume. A negative value means it hasn't been read yet.
     */
    private static float mSoundVolume = -1.0f;

    /**********************************************************************************************/

    public SoundUtil(Context context) {
        mContext = context;
    }

    /**********************************************************************************************/

    private void SoundLoadListener() {
        if (mSoundPool != null) {
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId,
                                           int status) {
                    mSoundFileLoadState = true;
                }
            });
        }
    }

    /**
     * API 21+ path: five simultaneous streams with game-usage sonification attributes. Each sample
     * loads at priority 1, and its sound id is kept for play.
     */
    private boolean createNewSoundPool(int success, int fail) {
        mSuccessResourceId = success;
        mFailResourceId = fail;

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        mSoundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(5)
                .build();

        if (mSoundPool != null) {
            mSuccesSoundId = mSoundPool.load(mContext, mSuccessResourceId, 1);
            mFailSoundId = mSoundPool.load(mContext, mFailResourceId, 1);
            return true;
        }

        return false;
    }

    private boolean createOldSoundPool(int success, int fail) {
        mSuccessResourceId = success;
        mFailResourceId = fail;
        // Pre-21 path: the same five streams, on the music stream.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        if (mSoundPool != null){
            mSuccesSoundId = mSoundPool.load(mContext, mSuccessResourceId, 1);
            mFailSoundId = mSoundPool.load(mContext, mFailResourceId, 1);
            return true;
        }

        return false;
    }

    /**********************************************************************************************/

    public static int getMaxVolume(Context context) {
        if (context == null) {
            return 0;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        return 0;
    }

    public static int getVolume(Context context) {
        if (context == null) {
            return 0;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return 0;
        }

        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = 0;
        // The first call seeds the fraction from the current stream volume. Later calls convert it
        // back with truncation, so a maximum of 15 and a fraction of 0.5 give 7.
        if (mSoundVolume < 0) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mSoundVolume = (float)volume / maxVolume;
        } else {
            volume = (int)((float)maxVolume * mSoundVolume);
        }

        LogUtil.log(LogUtil.LV_D, D, TAG, "getVolume() volume=" + volume);

        return volume;
    }

    public static void setVolume(Context context, int volume) {
        if (context == null) {
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }

        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Only values above the maximum are clamped. A negative volume stores a negative fraction,
        // which the next getVolume treats as unread.
        if (volume > maxVolume) {
            volume = maxVolume;
        }

        // Only the stored fraction changes; the system stream volume stays as it is.
        mSoundVolume = (float)volume / maxVolume;

        LogUtil.log(LogUtil.LV_D, D, TAG, "setVolume() volume=" + volume + ", maxVolume=" + maxVolume
                + ", mSoundVolume=" + mSoundVolume);
    }

    /**********************************************************************************************/

    public void createSoundPool(int success, int fail) {
        mSuccessResourceId = success;
        mFailResourceId = fail;

        boolean ret = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                createNewSoundPool(success, fail) : createOldSoundPool(success, fail);
        if (ret) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Seeds the shared fraction only if no earlier call has set it.
            if (mSoundVolume < 0) {
                mSoundVolume = (float)(audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0)
                        / (audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0);
            }

            SoundLoadListener();
        }
    }

    public void deleteSoundPool() {
        if (mSoundPool != null) {
            mSoundPool.release();
        }

        // The pool field still refers to the released pool. Clearing the flag keeps SoundTask from
        // playing on it.
        mSoundFileLoadState = false;
    }

    /**********************************************************************************************/

    public void playSound(int result) {
        // A new task starts only when none exists or the previous one has finished. A call made
        // while a task is pending or running is dropped, so rapid results don't queue up.
        if (mSoundTask == null) {
            mSoundTask = new SoundTask(result);
            mSoundTask.execute();
        } else {
            if (mSoundTask.getStatus() == AsyncTask.Status.FINISHED) {
                mSoundTask.cancel(true);
                mSoundTask = null;

                mSoundTask = new SoundTask(result);
                mSoundTask.execute();
            }
        }
    }

    /**********************************************************************************************/

    private class SoundTask extends AsyncTask<Void, Void, Void> {

        private int resourceId;

        SoundTask(int id) {
            resourceId = id;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (mSoundFileLoadState) {
                // Any result other than the success resource id plays the fail sound. If no load
                // has completed, the task does nothing.
                mSoundPool.play(resourceId == mSuccessResourceId ? mSuccesSoundId : mFailSoundId, mSoundVolume, mSoundVolume, 0, 0, 1.0884354f);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }
}
