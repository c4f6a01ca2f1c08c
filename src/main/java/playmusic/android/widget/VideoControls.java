/*
 * A control bar for a video player, inflated from element_video_controls and added at the bottom
 * of an anchor ViewGroup. Every control reads or drives playback only through the Callbacks given
 * to setMediaPlayer; with no player set, refresh, progress updates and clicks do nothing. show
 * makes the bar visible, refreshes it and arms hideTask to hide it after a timeout, while
 * progressTask redraws the seek bar and times each second while the bar shows and the player
 * plays. Any click and the end of a seek-bar drag call show again, so the bar stays up while it is
 * in use.
 */
package playmusic.android.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import info.fountainpig.stplay.mv.R;

/**
 * The player's own control bar, in the manner of MediaController: it lies over the bottom of its
 * anchor view and hands every button to its Callbacks.
 */
public class VideoControls extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * getRepeatMode, getPlayMode and getEqualizerState return indexes into the repeat_mode_labels,
     * play_mode_labels and equalizer_state_labels arrays, so each must stay below its array's
     * length.
     */
    public interface Callbacks {
        boolean canPause();
        boolean canSeekBackward();
        boolean canSeekForward();
        int getBufferPercentage();
        int getCurrentPosition();
        int getDuration();
        boolean isFullScreen();
        boolean isPlaying();
        void pause();
        void stop();
        void seekTo(int pos);
        void start();
        void toggleFullScreen();
        int getRepeatMode();
        int getPlayMode();
        void toggleRepeatMode();
        void toggleShuffleMode();
        int getEqualizerState();
        void showEqualizer();
        String getVideoTitle();
    }

    /**
     * The seek bar's range: its progress holds thousandths of the duration rather than
     * milliseconds.
     */
    private static final int PROGRESS_MAX = 1000;
    /**
     * Milliseconds moved by rewind and fast forward, 15 seconds.
     */
    private static final int SEEK_STEP = 15000;

    private Callbacks player;
    /**
     * Milliseconds before the bar hides after a click or the end of a drag; changed with
     * setDefaultTimeout.
     */
    private int defaultTimeout = 3000;
    /**
     * True while the user drags the seek bar; updateProgress then skips its update so the thumb is
     * not pulled back under the finger.
     */
    private boolean dragging;
    private View.OnClickListener nextListener;
    private View.OnClickListener previousListener;

    private TextView titleView;
    private TextView positionView;
    private TextView durationView;
    private SeekBar seekBar;
    private Button playButton;
    private Button fullScreenButton;
    private Button repeatButton;
    private Button shuffleButton;
    private Button equalizerButton;

    /**
     * show removes any pending copy before posting, so a new timeout replaces the old one rather
     * than ending the bar early.
     */
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Updates once, then reposts itself each second only while the bar shows and the player plays;
     * a paused player or hidden bar gets one update and the chain stops until refresh runs it
     * again.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (isShowing() && player != null && player.isPlaying()) {
                postDelayed(this, 1000);
            }
        }
    };

    /**
     * @param useFastForward shows the rewind and fast-forward buttons.
     */
    public VideoControls(Context context, boolean useFastForward) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.element_video_controls, this, true);
        titleView = (TextView) findViewById(R.id.text_title);
        positionView = (TextView) findViewById(R.id.text_position);
        durationView = (TextView) findViewById(R.id.text_duration);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setMax(PROGRESS_MAX);
        seekBar.setOnSeekBarChangeListener(this);
        playButton = (Button) findViewById(R.id.button_play_pause);
        fullScreenButton = (Button) findViewById(R.id.button_fullscreen);
        repeatButton = (Button) findViewById(R.id.button_repeat);
        shuffleButton = (Button) findViewById(R.id.button_shuffle);
        equalizerButton = (Button) findViewById(R.id.button_equalizer);
        // Every button sends its clicks to onClick, which tells them apart by id; each of these
        // ids must exist in the layout, or setOnClickListener is called on null.
        for (int id : new int[]{R.id.button_play_pause, R.id.button_previous, R.id.button_next, R.id.button_rewind,
                R.id.button_fast_forward, R.id.button_stop, R.id.button_fullscreen, R.id.button_repeat,
                R.id.button_shuffle, R.id.button_equalizer}) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.button_rewind).setVisibility(useFastForward ? VISIBLE : GONE);
        findViewById(R.id.button_fast_forward).setVisibility(useFastForward ? VISIBLE : GONE);
        // Hides previous and next until setPrevNextListeners gives them listeners; the bar itself
        // starts hidden until show is called.
        setPrevNextListeners(null, null);
        setVisibility(GONE);
    }

    public void setMediaPlayer(Callbacks player) {
        this.player = player;
        refresh();
    }

    public void setDefaultTimeout(int timeout) {
        defaultTimeout = timeout;
    }

    /**
     * The previous and next buttons show only while they have a listener.
     */
    public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener previous) {
        // onClick calls these listeners directly; a button whose listener is null is GONE and
        // receives no clicks.
        nextListener = next;
        previousListener = previous;
        findViewById(R.id.button_next).setVisibility(next != null ? VISIBLE : GONE);
        findViewById(R.id.button_previous).setVisibility(previous != null ? VISIBLE : GONE);
    }

    /**
     * Moves the bar over the bottom of the anchor, which must be a ViewGroup; a bar made earlier
     * for the same frame gives way to this one.
     */
    public void setAnchorView(View view) {
        // Detaches from a former parent first, since a view may have only one parent and addView
        // throws otherwise.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewGroup anchor = (ViewGroup) view;
        // Walks backwards so removing a child does not shift the indexes still to be checked; any
        // other VideoControls in the anchor is dropped, leaving a single bar.
        for (int i = anchor.getChildCount() - 1; i >= 0; i--) {
            if (anchor.getChildAt(i) instanceof VideoControls) {
                anchor.removeViewAt(i);
            }
        }
        // Bottom gravity takes effect when the anchor is a FrameLayout.
        anchor.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The seek bar is in this list too, so a disabled bar ignores drags as well as clicks.
        for (int id : new int[]{R.id.button_play_pause, R.id.button_previous, R.id.button_next, R.id.button_rewind,
                R.id.button_fast_forward, R.id.button_stop, R.id.button_fullscreen, R.id.button_repeat,
                R.id.button_shuffle, R.id.button_equalizer, R.id.seek_bar}) {
            findViewById(id).setEnabled(enabled);
        }
        // Runs after the loop so the play, rewind and fast-forward buttons get their final state
        // from both isEnabled and the player's canPause and canSeek answers; with no player they
        // keep the state just set.
        refresh();
    }

    /**
     * Shows the bar; a timeout of 0 keeps it up until hide is called.
     */
    public void show(int timeout) {
        setVisibility(VISIBLE);
        refresh();
        // Cancelling the pending hide first makes a repeated show restart the countdown instead of
        // keeping the old deadline.
        removeCallbacks(hideTask);
        if (timeout != 0) {
            postDelayed(hideTask, timeout);
        }
    }

    public void hide() {
        // Also stops the progress chain, so a hidden bar does no work each second.
        removeCallbacks(hideTask);
        removeCallbacks(progressTask);
        setVisibility(GONE);
    }

    public boolean isShowing() {
        // Only VISIBLE counts; this class hides the bar with GONE and never sets INVISIBLE.
        return getVisibility() == VISIBLE;
    }

    /**
     * Reads the title, the modes and the position from the player again.
     */
    public void refresh() {
        if (player == null) {
            return;
        }
        titleView.setText(player.getVideoTitle());
        boolean playing = player.isPlaying();
        playButton.setText(playing ? R.string.pause : R.string.play);
        // The play button stays enabled while paused so playback can start; while playing it is
        // enabled only if the player can pause.
        playButton.setEnabled(isEnabled() && (!playing || player.canPause()));
        findViewById(R.id.button_rewind).setEnabled(isEnabled() && player.canSeekBackward());
        findViewById(R.id.button_fast_forward).setEnabled(isEnabled() && player.canSeekForward());
        fullScreenButton.setText(player.isFullScreen() ? R.string.exit_full_screen : R.string.full_screen);
        // The mode is used directly as the array index, e.g. mode 1 shows the array's second
        // label; an index at or past the array's length throws.
        repeatButton.setText(getResources().getStringArray(R.array.repeat_mode_labels)[player.getRepeatMode()]);
        shuffleButton.setText(getResources().getStringArray(R.array.play_mode_labels)[player.getPlayMode()]);
        equalizerButton.setText(getResources().getStringArray(R.array.equalizer_state_labels)[player.getEqualizerState()]);
        // Removing before running keeps a single chain; without it each refresh would start one
        // more loop of one-second updates.
        removeCallbacks(progressTask);
        progressTask.run();
    }

    private void updateProgress() {
        if (player == null || dragging) {
            return;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        // Scales position to 0..1000 in long arithmetic, e.g. 30000 ms of 120000 gives 250; the
        // long cast keeps 1000 × position from passing Integer.MAX_VALUE once position exceeds
        // about 2147483 ms, roughly 36 minutes. A duration of zero or less shows 0.
        seekBar.setProgress(duration > 0 ? (int) ((long) PROGRESS_MAX * position / duration) : 0);
        // Maps the buffer percentage onto the same range, e.g. 40 gives 400.
        seekBar.setSecondaryProgress(player.getBufferPercentage() * PROGRESS_MAX / 100);
        positionView.setText(formatTime(position));
        durationView.setText(formatTime(duration));
    }

    private static String formatTime(int millis) {
        // Truncates to whole seconds and has no hour field, e.g. 125000 ms gives "2:05" and
        // 3725000 ms gives "62:05".
        int seconds = millis / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onClick(View v) {
        // With no player, a click neither acts nor shows the bar again.
        if (player == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.button_play_pause) {
            // A playing player that cannot pause ignores the press.
            if (!player.isPlaying()) {
                player.start();
            } else if (player.canPause()) {
                player.pause();
            }
        } else if (id == R.id.button_previous) {
            previousListener.onClick(v);
        } else if (id == R.id.button_next) {
            nextListener.onClick(v);
        } else if (id == R.id.button_rewind) {
            // Clamps at the start, e.g. 10000 ms goes to 0 rather than -5000; fast forward below
            // passes the sum as it is, e.g. 10000 becomes 25000.
            player.seekTo(Math.max(0, player.getCurrentPosition() - SEEK_STEP));
        } else if (id == R.id.button_fast_forward) {
            player.seekTo(player.getCurrentPosition() + SEEK_STEP);
        } else if (id == R.id.button_stop) {
            player.stop();
        } else if (id == R.id.button_fullscreen) {
            player.toggleFullScreen();
        } else if (id == R.id.button_repeat) {
            player.toggleRepeatMode();
        } else if (id == R.id.button_shuffle) {
            player.toggleShuffleMode();
        } else if (id == R.id.button_equalizer) {
            player.showEqualizer();
        }
        // Every handled click refreshes the labels and restarts the hide countdown.
        show(defaultTimeout);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves seek, so setProgress from updateProgress does not feed back into the
        // player; progress maps back to milliseconds, e.g. 250 of a 120000 ms duration gives
        // 30000, and the player is sought on every change during a drag.
        if (fromUser && player != null) {
            int position = (int) ((long) player.getDuration() * progress / PROGRESS_MAX);
            player.seekTo(position);
            positionView.setText(formatTime(position));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Removing hideTask keeps the bar up for the whole drag, however long.
        dragging = true;
        removeCallbacks(hideTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        dragging = false;
        // Restarts the timeout and, through refresh, the progress updates that dragging had
        // paused.
        show(defaultTimeout);
    }
}
