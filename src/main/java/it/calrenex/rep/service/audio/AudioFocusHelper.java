package it.calrenex.rep.service.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Holds the audio focus for the music stream of StreamPlayerService. Losing the focus pauses the
 * player; a short loss that allows ducking lowers its volume until the focus comes back.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private static final float DUCK_VOLUME = 0.1f;

    private final AudioManager mAudioManager;
    private StreamPlayerService mService;

    public AudioFocusHelper(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns whether the focus was granted. Focus changes then act on the given service.
     */
    public boolean requestFocus(StreamPlayerService service) {
        mService = service;
        return mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void release() {
        mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mService == null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mService.setVolume(1f, 1f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mService.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mService.isPlaying()) {
                    mService.pausePlayer();
                }
                break;
        }
    }
}
