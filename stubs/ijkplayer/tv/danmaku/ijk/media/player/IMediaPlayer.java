// Stands in for ijkplayer's IMediaPlayer (native player, not served): the members and listeners the app calls.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    void start();

    interface OnPreparedListener { void onPrepared(IMediaPlayer mp); }

    interface OnCompletionListener { void onCompletion(IMediaPlayer mp); }

    interface OnErrorListener { boolean onError(IMediaPlayer mp, int what, int extra); }

    interface OnInfoListener { boolean onInfo(IMediaPlayer mp, int what, int extra); }

    interface OnBufferingUpdateListener { void onBufferingUpdate(IMediaPlayer mp, int percent); }
}
