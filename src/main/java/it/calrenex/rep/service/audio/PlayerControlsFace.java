package it.calrenex.rep.service.audio;

/**
 * The screen that shows the audio player. StreamPlayerService reports its playback changes here.
 */
public interface PlayerControlsFace {

    void onPlay();

    void onPlayerPaused();

    void onPlayerStop();

    void onPlayerLoading();

    void onPlayerNext();

    void onPlayerPrev();

    BasePlayerItem getPlayerItem();
}
