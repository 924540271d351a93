/*
 * A FrameLayout that stacks a SurfaceView and a control overlay over one IjkMediaPlayer it owns.
 * Surface callbacks hand the player the surface and take it away again. Every event, from
 * IjkComponentListener or from the control view, goes through dispatch, which first updates the
 * overlay and then forwards the state code to playerEvent. setDataSource resets the player and
 * prepares it asynchronously. play and pause dispatch 8 and 9 themselves, while stop and seek act
 * on the player without an event.
 */
package m.mifan.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import m.mifan.ijklibrary.R;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * An ijk player on a SurfaceView with its control overlay, declared in layouts. Player events carry
 * the state codes of IjkComponentListener (1 to 7) plus 8 playing and 9 paused, also for play() and pause().
 * Written in Java so that callers may use both getPosition() and .position.
 */
public class IjkPlayerView extends FrameLayout {
    private final IjkMediaPlayer player = new IjkMediaPlayer();
    private final PlayerControlView controlView;
    private Function1<Integer, Unit> playerEvent;
    private boolean useController = true;
    private boolean autoPlay;

    public IjkPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceUpdateListener() {
            @Override
            public void onUpdateSurface(Surface surface) {
                player.setSurface(surface);
            }

            @Override
            public void onSurfaceDestroyed() {
                player.setSurface(null);
            }
        });
        controlView = new PlayerControlView(context, R.layout.view_ijk_player_control);
        addView(controlView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controlView.setIjkPlayer(player);
        // Play-state changes made in the overlay take the same path as player events, with a
        // percent of 0.
        controlView.setPlayStateChangeEvent(state -> dispatch(state, 0));
        // One listener object serves all five player callbacks and reports each as a state and a
        // percent through dispatch.
        IjkComponentListener listener = new IjkComponentListener(this::dispatch);
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        player.setOnInfoListener(listener);
        player.setOnBufferingUpdateListener(listener);
        // A tap hides a visible overlay; it shows a hidden one only while useController is set.
        setOnClickListener(v -> {
            if (controlView.isVisible()) controlView.hide();
            else if (useController) controlView.show(true);
        });
    }

    private Unit dispatch(int state, int percent) {
        // Only state 7 carries a percent, which goes to the buffering display; every other code is
        // passed on as a state change.
        if (state == 7) controlView.onBufferingUpdate(percent);
        else controlView.onPlayerStateChange(state);
        if (playerEvent != null) playerEvent.invoke(state);
        // With autoPlay, state 1 is followed by a nested dispatch of 8, so listeners see 1 and
        // then 8 without play() being called. The same flag sets start-on-prepared in
        // setDataSource.
        if (state == 1 && autoPlay) dispatch(8, 0);
        return Unit.INSTANCE;
    }

    public void setDataSource(String path, boolean autoPlay) {
        this.autoPlay = autoPlay;
        // reset lets the same player take a new source; the option is set before prepareAsync from
        // the same flag that dispatch checks.
        player.reset();
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", autoPlay ? 1 : 0);
        try {
            player.setDataSource(path);
            // prepareAsync returns at once; the outcome arrives later through the listener.
            player.prepareAsync();
        } catch (Exception e) {
            // A throwing setDataSource or prepareAsync is reported to listeners as state 3 instead
            // of being propagated.
            dispatch(3, 0);
        }
    }

    public void setPlayerEvent(Function1<Integer, Unit> event) {
        playerEvent = event;
    }

    public void setControllerVisibilityListener(Function1<Integer, Unit> listener) {
        controlView.setControlViewVisibilityListener(listener);
    }

    public void setUseController(boolean use) {
        useController = use;
        // The overlay is hidden at once, and the click handler no longer shows it while use is
        // false.
        if (!use) controlView.hide();
    }

    public void play() {
        // The guard keeps a second play() from dispatching 8 again; pause() likewise dispatches 9
        // only while the player is playing.
        if (player.isPlaying()) return;
        player.start();
        dispatch(8, 0);
    }

    public void pause() {
        if (!player.isPlaying()) return;
        player.pause();
        dispatch(9, 0);
    }

    public void stop() {
        player.stop();
    }

    public void release() {
        controlView.hide();
        player.release();
    }

    public void seek(long ms) {
        player.seekTo(ms);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public long getPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }
}
