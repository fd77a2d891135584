/*
 * Loads sound resources into a SoundPool under caller-chosen keys and plays them at a volume
 * scaled to the current music-stream level. initSounds creates the pool and the key map, so it
 * must run before addSound or either play method.
 */
package mobi.norbeno;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {
    private SoundPool mSoundPool;

    private AudioManager mAudioManager;

    private Context mContext;

    private HashMap<Integer, Integer> mSoundPoolMap;

    public void initSounds(Context theContext) {
        mContext = theContext;
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mSoundPoolMap = new HashMap<Integer, Integer>();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void addSound(int index, int resourceId) {
        mSoundPoolMap.put(index, mSoundPool.load(mContext, resourceId, 1));
    }

    public void playSound(int index) {
        float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Turns the stream level into a 0 to 1 ratio applied to both channels; for example, level
        // 7 of 15 gives about 0.47.
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);
    }

    public void playLoopedSound(int index) {
        float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A loop count of -1 repeats the sound until the stream is stopped.
        mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
    }
}
