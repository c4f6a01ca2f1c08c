/*
 * Runs one MediaPlayer inside an Android service and exposes it to bound clients through a
 * controller that plays single videos, cached files or database-backed playlists. Started intents
 * (play, resume, pause, stop) and binder calls both end up driving the same player, whose
 * callbacks all land in the inner PlaybackController. A video is looked up in the local cache
 * first; otherwise its stream is resolved through a registered source, optionally rewritten
 * through the cache helper, and then prepared asynchronously. The player screen flag, the current
 * item and the playlist cursor decide whether a foreground notification is shown. An equalizer
 * bound to the player's audio session and a phone-call listener share the player's lifetime and
 * are torn down in onDestroy.
 */
package playmusic.android.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.SparseArrayCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.MediaController;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.c.a.resolver.ResolveCallback;
import com.c.a.resolver.ResolveResult;

import common.image.RequestQueues;

import info.fountainpig.stplay.mv.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import playmusic.android.AppConstants;
import playmusic.android.app.AnalyticsHost;
import playmusic.android.activity.VideoPlayActivity;
import playmusic.android.helper.SettingsPrefs;
import playmusic.android.helper.VideoCacheDao;
import playmusic.android.helper.VideoCacheHelper;
import playmusic.android.helper.VideoCachePlayHelper;
import playmusic.android.helper.VideoServiceCapabilities;
import playmusic.android.metadata.MetadataWrapper;
import playmusic.android.model.SearchResult;
import playmusic.android.model.VideoInfo;
import playmusic.android.provider.VideoCacheContentProvider;
import playmusic.android.request.VideoListRequest;
import playmusic.android.source.SourceRegistry;

public class MediaPlayerService extends Service {
    public static final String ACTION_PLAY = "play";
    public static final String ACTION_RESUME = "resumePlayer";
    public static final String ACTION_PAUSE = "pausePlayer";
    public static final String ACTION_STOP = "stop";

    public static final String EXTRA_URI = "uri";

    /**
     * Service-specific error codes, passed as the what argument to the client's error listener
     * alongside the player's own MEDIA_ERROR values.
     */
    public static final int ERROR_NO_CONNECTION = 0x0300;
    public static final int ERROR_NETWORK = 0x0400;
    public static final int ERROR_UNKNOWN_SOURCE = 0x0500;
    public static final int ERROR_FORBIDDEN = 0x0600;

    /**
     * Binder-facing control surface: the standard MediaController contract plus playlist
     * navigation, display binding and listener registration.
     */
    public interface PlaybackControl extends MediaController.MediaPlayerControl {
        public interface OnItemChangedListener {
            void onItemChanged(long playlistId, int position, VideoInfo videoInfo);
        }

        VideoInfo getCurrentItem();
        void playPlaylist(long playlistId, int position);
        void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);
        void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
        void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);
        void setOnErrorListener(MediaPlayer.OnErrorListener listener);
        void setDisplay(SurfaceHolder holder);
        void setDisplayWithReload(SurfaceHolder holder, boolean reload);
        void playVideoById(String videoId);
        void playItem(VideoInfo videoInfo);
        void setItemChangedListener(OnItemChangedListener listener);
        boolean moveBy(int delta);
        int getCount();
        boolean moveToIndex(int index);
        int getPosition();
        long getCurrentPlaylistId();
        int getVideoWidth();
        int getVideoHeight();
        int getRepeatMode();
        int getPlayMode();
        void toggleRepeatMode();
        void toggleShuffleMode();
    }

    /**
     * Used both as the foreground notification id and as the request code of the notification's
     * PendingIntents.
     */
    private static final int NOTIFICATION_ID = 0x01;

    private static final String TAG = MediaPlayerService.class.getSimpleName();

    /**
     * Lookup tables from MediaPlayer info and error codes to their constant names; the codes added
     * under the API check exist only from JELLY_BEAN_MR1 on.
     */
    private static SparseArrayCompat<String> INFO_MESSAGES = new SparseArrayCompat<String>();
    private static SparseArrayCompat<String> ERROR_MESSAGES = new SparseArrayCompat<String>();

    static {
        INFO_MESSAGES.put(MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING, "MEDIA_INFO_BAD_INTERLEAVING");
        INFO_MESSAGES.put(MediaPlayer.MEDIA_INFO_BUFFERING_END, "MEDIA_INFO_BUFFERING_END");
        INFO_MESSAGES.put(MediaPlayer.MEDIA_INFO_BUFFERING_START, "MEDIA_INFO_BUFFERING_START");
        INFO_MESSAGES.put(MediaPlayer.MEDIA_INFO_METADATA_UPDATE, "MEDIA_INFO_METADATA_UPDATE");
        INFO_MESSAGES.put(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, "MEDIA_INFO_NOT_SEEKABLE");
        INFO_MESSAGES.put(MediaPlayer.MEDIA_INFO_UNKNOWN, "MEDIA_INFO_UNKNOWN");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            INFO_MESSAGES.put(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, "MEDIA_INFO_VIDEO_RENDERING_START");
        }
        INFO_MESSAGES.put(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, "MEDIA_INFO_VIDEO_TRACK_LAGGING");

        ERROR_MESSAGES.put(MediaPlayer.MEDIA_ERROR_UNKNOWN, "MEDIA_ERROR_UNKNOWN");
        ERROR_MESSAGES.put(MediaPlayer.MEDIA_ERROR_SERVER_DIED, "MEDIA_ERROR_SERVER_DIED");
        ERROR_MESSAGES.put(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ERROR_MESSAGES.put(MediaPlayer.MEDIA_ERROR_IO, "MEDIA_ERROR_IO");
            ERROR_MESSAGES.put(MediaPlayer.MEDIA_ERROR_MALFORMED, "MEDIA_ERROR_MALFORMED");
            ERROR_MESSAGES.put(MediaPlayer.MEDIA_ERROR_TIMED_OUT, "MEDIA_ERROR_TIMED_OUT");
            ERROR_MESSAGES.put(MediaPlayer.MEDIA_ERROR_UNSUPPORTED, "MEDIA_ERROR_UNSUPPORTED");
        }
    }

    /**
     * Sends a play command carrying the Uri; onStartCommand routes it to handlePlay, which
     * replaces whatever the player was doing.
     */
    public static void startPlayback(Context context, Uri uri) {
        final Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction(ACTION_PLAY);
        intent.putExtra(EXTRA_URI, uri);
        context.startService(intent);
    }

    public static void resumePlayback(Context context) {
        final Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction(ACTION_RESUME);
        context.startService(intent);
    }

    public static void pausePlayback(Context context) {
        final Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction(ACTION_PAUSE);
        context.startService(intent);
    }

    /**
     * Stop goes through startService as well, so it reuses the same intent that the notification's
     * stop action fires.
     */
    public static void stopPlayback(Context context) {
        context.startService(createStopIntent(context));
    }

    public static Intent createStopIntent(Context context) {
        final Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction(ACTION_STOP);
        return intent;
    }

    /**
     * Created with the service and set to null in onDestroy; CallStateListener checks for that
     * null before touching it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private PlaybackController controller;
    /**
     * True while the player screen is in front; updateNotification drops the foreground
     * notification in that state.
     */
    private boolean playerScreenShown;
    /**
     * Set by handlePause when it stopped an active playback, so handleResume only restarts what it
     * paused itself.
     */
    private boolean resumeAfterPause;

    private PersistentEqualizer equalizer;
    private CallStateListener callStateListener;

    /**
     * Each bind gets a new binder, but all of them hand out the same controller and equalizer.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * The controller is registered for every player callback before anything can be prepared, so
     * no prepared, error or size event is missed.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        controller = new PlaybackController();
        mediaPlayer.setOnPreparedListener(controller);
        mediaPlayer.setOnCompletionListener(controller);
        mediaPlayer.setOnBufferingUpdateListener(controller);
        mediaPlayer.setOnInfoListener(controller);
        mediaPlayer.setOnErrorListener(controller);
        mediaPlayer.setOnVideoSizeChangedListener(controller);

        // Equalizer creation throws UnsupportedOperationException on devices without the effect;
        // equalizer then stays null and getEqualizer returns null.
        try {
            equalizer = new PersistentEqualizer(0, mediaPlayer.getAudioSessionId());
            equalizer.applyPreferences();
        } catch (UnsupportedOperationException ignored) {}

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener = new CallStateListener();
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Unknown actions are ignored. START_NOT_STICKY keeps the system from restarting the service
     * with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent, startId);
        } else if (ACTION_RESUME.equals(action)) {
            handleResume(intent, startId);
        } else if (ACTION_PAUSE.equals(action)) {
            handlePause(intent, startId);
        } else if (ACTION_STOP.equals(action)) {
            handleStop(intent, startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Drives the player directly rather than through prepareMedia, so the controller's
     * currentItem, currentUri and startPosition are not updated here; onPrepared still runs
     * through the controller and starts playback.
     */
    private void handlePlay(Intent intent, int startId) {
        final Uri uri = intent.getParcelableExtra(EXTRA_URI);
        try {
            // The player is paused before reset and given the new Uri. Errors while setting it up
            // reach the error listener as the player's own would.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(getApplicationContext(), uri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            controller.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Marking the screen as shown makes the closing updateNotification remove the foreground
     * notification.
     */
    private void handleResume(Intent intent, int startId) {
        playerScreenShown = true;
        // Playback that handlePause stopped starts again, unless it was stopped or reset since.
        if (resumeAfterPause && controller.prepared) {
            controller.start();
        }
        resumeAfterPause = false;
        updateNotification();
    }

    /**
     * When the capability check returns false, playback is paused and whether it was running is
     * remembered; otherwise it keeps playing in the background and the notification is shown.
     */
    private void handlePause(Intent intent, int startId) {
        playerScreenShown = false;
        if (!VideoServiceCapabilities.isNotBlocked(getApplicationContext())) {
            if (controller != null) {
                resumeAfterPause = controller.isPlaying();
                controller.pause();
            }
        }
        updateNotification();
    }

    /**
     * Removes the notification first, then resets the player and closes any playlist cursor; the
     * service itself stays alive.
     */
    private void handleStop(Intent intent, int startId) {
        stopForeground(true);
        controller.stop();
    }

    /**
     * Called on pause, resume and each onPrepared, so the notification follows the current item.
     */
    public void updateNotification() {
        final VideoInfo videoInfo = controller.currentItem;
        // While the player screen is shown, foreground state and its notification are removed.
        // Otherwise a notification is shown only if there is a current item.
        if (playerScreenShown) {
            stopForeground(true);
        } else {
            if (videoInfo != null) {
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                // A fixed placeholder title is shown when the item has no title.
                String contentTitle = !TextUtils.isEmpty(videoInfo.title) ? videoInfo.title : "タイトル不明";
                String contentText = "";

                // With a playlist loaded the second line shows the playlist name (left blank if
                // the name is empty); for a single video it shows the author. For example a video
                // by author A played from playlist P shows P, while the same video played alone
                // shows A.
                if (controller.cursor != null) {
                    if (!TextUtils.isEmpty(controller.currentPlaylistName)) {
                        contentText = controller.currentPlaylistName;
                    }
                } else if (!TextUtils.isEmpty(videoInfo.author)) {
                    contentText = videoInfo.author;
                }

                final Context context = getApplicationContext();
                PendingIntent launchIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, VideoPlayActivity.createViewIntent(context), 0);
                PendingIntent stopIntent = PendingIntent.getService(context, NOTIFICATION_ID,
                        createStopIntent(context), 0);
                startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setContentIntent(launchIntent)
                        .addAction(R.drawable.ic_action_stop, getString(R.string.stop), stopIntent)
                        .setWhen(System.currentTimeMillis())
                        .build());
            }
        }
    }

    /**
     * Order matters: the listener is unregistered first, the equalizer is released while its audio
     * session still exists, and controller.release must run before mediaPlayer.release because it
     * calls reset and isPlaying on the player.
     */
    @Override
    public void onDestroy() {
        if (callStateListener != null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }

        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        controller.release();
        controller = null;
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }


    /**
     * Clients in the same process reach the controller and equalizer through this binder;
     * getEqualizer may return null when the effect was not supported.
     */
    public class LocalBinder extends Binder {
        public PlaybackControl getPlayer() {
            return controller;
        }

        public Equalizer getEqualizer() {
            return equalizer;
        }
    }

    /**
     * Receives every MediaPlayer and Volley callback and implements PlaybackControl, so player
     * state, the current item and the playlist cursor all live here.
     */
    private class PlaybackController implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnVideoSizeChangedListener,
            Response.ErrorListener, Response.Listener<VideoInfo>, PlaybackControl {
        /**
         * Capability flags filled in onPrepared and cleared by resetPlayer.
         */
        private boolean canPause;
        private boolean canSeekBackward;
        private boolean canSeekForward;
        /**
         * True only between onPrepared and the next resetPlayer; position, duration and buffer
         * queries return 0 outside that window.
         */
        private boolean prepared;
        private int bufferPercent;
        private int videoWidth;
        private int videoHeight;
        /**
         * Declared for the surface size but not assigned by any code here; applyFixedSize uses the
         * video size instead.
         */
        private int surfaceWidth;
        private int surfaceHeight;

        /**
         * currentItem, currentUri and currentExtras are kept so setDisplayWithReload can prepare
         * the same stream again.
         */
        private VideoInfo currentItem;
        private Uri currentUri;
        private Bundle currentExtras;
        /**
         * Millisecond offset that onPrepared seeks to before starting; 0 means start at the
         * beginning.
         */
        private int startPosition;
        private String currentPlaylistName;
        private long currentPlaylistId;
        /**
         * Play-order cursor of the loaded playlist, or null when a single video is playing; its
         * row position is the playlist position.
         */
        private Cursor cursor;

        /**
         * Private request queue for metadata lookups; release cancels everything still queued on
         * it.
         */
        private RequestQueue requestQueue;

        /**
         * Client listeners; every forwarding call passes null instead of the player so clients
         * cannot act on the player directly.
         */
        private MediaPlayer.OnPreparedListener preparedListener;
        private MediaPlayer.OnCompletionListener completionListener;
        private MediaPlayer.OnBufferingUpdateListener bufferingListener;
        private MediaPlayer.OnErrorListener errorListener;
        private OnItemChangedListener itemChangedListener;

        /**
         * Runs from onCreate, after the service has its application context.
         */
        public PlaybackController() {
            requestQueue = RequestQueues.newQueue(getApplicationContext(), AppConstants.CACHE_SIZE);
        }

        /**
         * A VideoInfo delivered through this listener goes down the same path as one resolved by
         * id.
         */
        @Override
        public void onResponse(VideoInfo videoInfo) {
            onVideoResolved(videoInfo);
        }

        @Override
        public boolean canPause() {
            return canPause;
        }

        @Override
        public boolean canSeekBackward() {
            return canSeekBackward;
        }

        @Override
        public boolean canSeekForward() {
            return canSeekForward;
        }

        @Override
        public int getAudioSessionId() {
            return mediaPlayer.getAudioSessionId();
        }

        /**
         * MediaPlayer raises errors for position and duration queries outside the prepared states,
         * so these getters return 0 until onPrepared.
         */
        @Override
        public int getBufferPercentage() {
            return !prepared ? 0 : bufferPercent;
        }

        @Override
        public int getCurrentPosition() {
            if (prepared) {
                return mediaPlayer.getCurrentPosition();
            } else {
                return 0;
            }
        }

        @Override
        public int getDuration() {
            if (prepared) {
                return mediaPlayer.getDuration();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isPlaying() {
            return mediaPlayer.isPlaying();
        }

        /**
         * Guarded by isPlaying so a pause request in a non-playing state is a no-op rather than a
         * player error.
         */
        @Override
        public void pause() {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }

        @Override
        public void seekTo(int pos) {
            mediaPlayer.seekTo(pos);
        }

        @Override
        public void start() {
            mediaPlayer.start();
        }

        /**
         * Capabilities default to true: with no metadata, or with a metadata key absent, the
         * action is allowed, and only a present false value disables it. For example metadata
         * holding only PAUSE_AVAILABLE=false yields canPause=false and both seek flags true.
         */
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            prepared = true;
            final MetadataWrapper metadata = MetadataWrapper.fromPlayer(mediaPlayer, false, false);
            if (metadata != null) {
                canPause = !metadata.has(MetadataWrapper.PAUSE_AVAILABLE)
                        || metadata.getBoolean(MetadataWrapper.PAUSE_AVAILABLE);
                canSeekBackward = !metadata.has(MetadataWrapper.SEEK_BACKWARD_AVAILABLE) ||
                        metadata.getBoolean(MetadataWrapper.SEEK_BACKWARD_AVAILABLE);
                canSeekForward = !metadata.has(MetadataWrapper.SEEK_FORWARD_AVAILABLE) ||
                        metadata.getBoolean(MetadataWrapper.SEEK_FORWARD_AVAILABLE);
            } else {
                canPause = true;
                canSeekBackward = true;
                canSeekForward = true;
            }
            updateVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());

            // The seek is issued before start so a reload resumes at the saved offset instead of
            // briefly playing from the start.
            if (startPosition > 0) {
                mediaPlayer.seekTo(startPosition);
            }

            MediaPlayerService.this.updateNotification();
            mediaPlayer.start();
            // The client hears about preparation only after playback has started.
            if (preparedListener != null) {
                preparedListener.onPrepared(mediaPlayer);
            }
        }

        /**
         * stopForeground(false) drops foreground priority but leaves the notification visible
         * after playback ends.
         */
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            MediaPlayerService.this.stopForeground(false);
            if (completionListener != null) {
                completionListener.onCompletion(null);
            }
            // Repeat mode 0 advances within a playlist and stops at its end; without a playlist,
            // mode 1 and mode 2 both restart the single video from 0.
            final int mode = getRepeatMode();
            if (mode == 0) {
                // Go to the next item if it is present
                if (cursor != null) {
                    moveBy(1);
                }
            } else {
                if (cursor == null) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                } else {
                    if (mode == 2) {
                        // Repeat the current item
                        loadCurrentItem();
                    } else if (mode == 1) {
                        // Repeat the whole list
                        moveBy(1);
                    }
                }
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
            bufferPercent = percent;
            if (bufferingListener != null) {
                bufferingListener.onBufferingUpdate(null, percent);
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            updateVideoSize(width, height);
        }

        /**
         * Zero sizes, reported when the size is not yet known or there is no video track, are
         * ignored so the last real size is kept.
         */
        private void updateVideoSize(int width, int height) {
            if (width != 0 && height != 0) {
                videoWidth = width;
                videoHeight = height;
                applyFixedSize();
            }
        }

        /**
         * The surface buffer is fixed to the video's native size; it is applied both when the size
         * changes and when a new surface arrives, whichever comes second.
         */
        private void applyFixedSize() {
            if (videoWidth != 0 && videoHeight != 0) {
                if (surfaceHolder != null) {
                    surfaceHolder.setFixedSize(videoWidth, videoHeight);
                }
            }
        }

        /**
         * Returning false leaves info events unhandled.
         */
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return false;
        }

        /**
         * Both player errors and the service's own error codes go through here. Returning true
         * marks the error handled, which stops MediaPlayer from then calling onCompletion and
         * advancing the playlist.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (errorListener != null) {
                errorListener.onError(null, what, extra);
            }
            return true;
        }

        private SurfaceHolder surfaceHolder;

        @Override
        public void setDisplay(SurfaceHolder holder) {
            setDisplayWithReload(holder, false);
        }

        /**
         * Passing a null holder detaches the display. With reload set and playback running, the
         * same stream is prepared again at the current position; the arguments are read before
         * prepareMedia resets the player, so the position and item survive the reset.
         */
        @Override
        public void setDisplayWithReload(SurfaceHolder holder, boolean reload) {
            this.surfaceHolder = holder;
            mediaPlayer.setDisplay(holder);

            applyFixedSize();
            if (this.surfaceHolder != null && mediaPlayer.isPlaying() && reload) {
                prepareMedia(currentItem, currentUri, mediaPlayer.getCurrentPosition(), currentExtras);
            }
        }

        /**
         * Stops any playlist first, so playing an item always leaves single-video mode. A cache
         * row with a local path plays that file; otherwise the item is resolved or played from the
         * cache file path.
         */
        @Override
        public void playItem(VideoInfo videoInfo) {
            stop();
            Object[] data = findCachedItem(videoInfo.videoId);
            final Uri uri = (Uri) data[1];
            if (uri != null) {
                playFile(videoInfo, uri);
            } else {
                playOrDownload(videoInfo);
            }
        }

        /**
         * When a cache row exists, playFile is used even if its path is null, and playFile then
         * falls back to playOrDownload; only videos with no cache row are looked up over the
         * network.
         */
        @Override
        public void playVideoById(String videoId) {
            stop();
            Object[] data = findCachedItem(videoId);
            final VideoInfo cachedItem = (VideoInfo) data[0];
            final Uri targetUri = (Uri) data[1];
            if (cachedItem != null) {
                playFile(cachedItem, targetUri);
            } else {
                fetchYoutubeInfo(videoId);
            }
        }

        /**
         * Network failures reach onErrorResponse through setErrorListener(this) and become
         * ERROR_NETWORK.
         */
        private void fetchYoutubeInfo(String videoId) {
            final String apiKey = getString(R.string.youtube_api_key);
            requestQueue.add(new VideoListRequest.Builder(apiKey)
                    .setResponseListener(new Response.Listener<SearchResult>() {
                        @Override
                        public void onResponse(SearchResult result) {
                            // Only the first returned video is played; none found is reported
                            // by onVideoResolved.
                            VideoInfo videoInfo = result.videos != null && !result.videos.isEmpty() ? result.videos.get(0) : null;
                            onVideoResolved(videoInfo);
                        }
                    })
                    .setErrorListener(this)
                    .setVideoIds(new String[]{videoId})
                    .build());
        }

        /**
         * A null item, such as an empty lookup result, is reported as ERROR_UNKNOWN_SOURCE.
         */
        public void onVideoResolved(VideoInfo videoInfo) {
            if (videoInfo == null) {
                onError(mediaPlayer, ERROR_UNKNOWN_SOURCE, 0);
            } else {
                playOrDownload(videoInfo);
            }
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            onError(mediaPlayer, ERROR_NETWORK, 0);
        }

        /**
         * Returns a two-element array: index 0 is the cached VideoInfo or null, index 1 the parsed
         * local Uri or null when the row has no path. Only the first matching row is read, and the
         * cursor is closed in finally.
         */
        private Object[] findCachedItem(String videoId) {
            Uri targetUri = null;
            VideoInfo cachedItem = null;
            final Uri uri = VideoCacheContentProvider.buildAuthorityUri(MediaPlayerService.this,
                    VideoCacheContentProvider.VideoCacheUris.VideoCacheTable.contentUri);
            final String[] args = new String[]{videoId};
            final Cursor videoCacheData = getContentResolver().query(uri, null, "video_id = ?", args, null);
            try {
                if (videoCacheData.moveToFirst()) {
                    final String localPath = videoCacheData.getString(videoCacheData.getColumnIndex("destination_uri"));
                    cachedItem = VideoCacheHelper.readEntry(videoCacheData);
                    if (!TextUtils.isEmpty(localPath)) {
                        targetUri = Uri.parse(localPath);
                    }
                }
            } finally {
                if (videoCacheData != null) {
                    videoCacheData.close();
                }
            }
            return new Object[]{cachedItem, targetUri};
        }

        /**
         * The computed cache file is preferred; only when it does not exist is connectivity
         * checked. Without an active connected network the client gets ERROR_NO_CONNECTION; a
         * source that does not support playback yields ERROR_FORBIDDEN; otherwise the stream is
         * resolved asynchronously.
         */
        private void playOrDownload(VideoInfo videoInfo) {
            final Uri targetUri = VideoCacheHelper.getCacheFileUri(getApplicationContext(), videoInfo);
            final File videoFile = new File(targetUri.getPath());
            if (!videoFile.exists()) {
                final ConnectivityManager connectivityManager =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork == null || !activeNetwork.isConnected()) {
                    onError(mediaPlayer, ERROR_NO_CONNECTION, 0);
                } else {
                    SourceRegistry.VideoSource source = SourceRegistry.getInstance().findSource(videoInfo.videoId);
                    if (source != null) {
                        if (!source.supportsPlayback()) {
                            onError(mediaPlayer, ERROR_FORBIDDEN, 0);
                        } else {
                            source.resolveAsync(source.buildUri(videoInfo.videoId), null,
                                    createResolveCallback(videoInfo)).execute();
                        }
                    }
                }
            } else {
                playFile(videoInfo, targetUri);
            }
        }

        /**
         * An HTTP 403 from resolution maps to ERROR_FORBIDDEN and every other failure to
         * ERROR_UNKNOWN_SOURCE; the raw code travels as the extra, so a 404 arrives as
         * what=ERROR_UNKNOWN_SOURCE, extra=404.
         */
        private ResolveCallback createResolveCallback(final VideoInfo videoInfo) {
            return new ResolveCallback() {
                @Override
                public void onResolved(ResolveResult resolveResult) {
                    final Uri streamUri = resolveResult.getUri();
                    if (streamUri == null) {
                        final int errorCode = resolveResult.getErrorCode();
                        final int errorType;
                        if (errorCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            errorType = ERROR_FORBIDDEN;
                        } else {
                            errorType = ERROR_UNKNOWN_SOURCE;
                        }
                        onError(mediaPlayer, errorType, errorCode);
                    } else {
                        playStream(videoInfo, streamUri, resolveResult.getExtras());
                    }
                }
            };
        }

        /**
         * When the proxy check allows it, the stream Uri is replaced by one from
         * VideoCacheHelper.buildRequest; otherwise the resolved Uri is played as is. The
         * resolver's extras are passed on so their headers reach the player.
         */
        private void playStream(VideoInfo videoInfo, Uri originalUri, Bundle extras) {
            if (originalUri == null) {
                Toast.makeText(getApplicationContext(), R.string.error_find_video_file, Toast.LENGTH_SHORT).show();
            } else {
                Uri localUri = VideoServiceCapabilities.isNotLockedByProxy(getApplicationContext())
                        ? VideoCacheHelper.buildRequest(getApplicationContext(),
                                getApp(),
                                videoInfo,
                                originalUri,
                                true)
                        : originalUri;
                preparePlayer(videoInfo, localUri, extras);
            }
        }

        /**
         * A missing or vanished file falls back to resolving the item, so stale cache entries
         * still play.
         */
        private void playFile(VideoInfo currentItem, Uri targetUri) {
            File targetFile = null;
            if (targetUri != null) {
                targetFile = new File(targetUri.getPath());
            }

            if (targetFile == null || !targetFile.exists()) {
                playOrDownload(currentItem);
            } else {
                preparePlayer(currentItem, targetUri, null);
                // A local file is fully available, so buffering is reported as 100 right away.
                onBufferingUpdate(null, 100);
            }
        }

        private void preparePlayer(VideoInfo videoInfo, Uri uri, Bundle extras) {
            prepareMedia(videoInfo, uri, 0, extras);
        }

        /**
         * Records the play, resets the player and stores the item, Uri, extras and offset that
         * onPrepared and display reloads rely on.
         */
        @SuppressLint("NewApi")
        private void prepareMedia(VideoInfo videoInfo, Uri originalUri, int startPosition, Bundle extras) {
            VideoCachePlayHelper.recordPlay(getApplicationContext(), videoInfo);

            try {
                resetPlayer();

                currentItem = videoInfo;
                currentUri = originalUri;
                currentExtras = extras;
                this.startPosition = startPosition;

                Map<String, String> headers = new HashMap<String, String>();
                if (extras != null) {
                    // Only the Cookie and User-Agent entries of the extras are forwarded as
                    // request headers; other keys are dropped.
                    for (final String header : new String[]{"Cookie", "User-Agent"}) {
                        if (extras.containsKey(header)) {
                            headers.put(header, extras.getString(header));
                        }
                    }
                }
                mediaPlayer.setDataSource(getApplicationContext(), originalUri, headers);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                // A Uri that cannot be opened is reported as the player reports its own errors.
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }

        /**
         * Rebuilds the play-order table for the playlist, resets its order when play mode is 1,
         * then opens a cursor sorted by play_order and plays the item at the given position. An
         * out-of-range position leaves the cursor loaded but starts nothing.
         */
        @Override
        public void playPlaylist(long playlistId, int position) {
            stop();
            VideoCacheDao.replacePlaylist(getApplicationContext(), playlistId);
            if (getPlayMode() == 1) {
                VideoCacheDao.resetPlayOrder(getApplicationContext());
            }
            final Uri cursorUri = VideoCacheContentProvider.buildAuthorityUri(MediaPlayerService.this,
                    VideoCacheContentProvider.VideoCacheUris.PlayOrderUri.contentUri);
            cursor = getContentResolver().query(cursorUri, null, null, null, "play_order");
            currentPlaylistId = playlistId;
            final Uri playlistUri = VideoCacheContentProvider.buildAuthorityUri(MediaPlayerService.this,
                    VideoCacheContentProvider.VideoCacheUris.PlaylistsUri.contentUri);
            final Cursor playlistCursor = getContentResolver().query(
                    playlistUri,
                    null,
                    "_id = ?",
                    new String[] {String.valueOf(playlistId)},
                    null);
            // The playlist name is read once here for the notification; if no row matches it stays
            // null from the preceding stop.
            try {
                if (playlistCursor.moveToFirst()) {
                    currentPlaylistName = playlistCursor.getString(playlistCursor.getColumnIndex("name"));
                }
            } finally {
                if (playlistCursor != null) {
                    playlistCursor.close();
                }
            }
            moveToIndex(position);
        }

        /**
         * Reads the item under the cursor; rows that VideoCacheDao cannot turn into an item are
         * skipped silently. The item-changed listener is told the playlist id and cursor position
         * after loading has begun.
         */
        private void loadCurrentItem() {
            final VideoInfo videoInfo = VideoCacheDao.fromCursor(cursor);
            if (videoInfo != null) {
                final String localPath = cursor.getString(cursor.getColumnIndex("video_cache_destination_uri"));
                final Uri targetUri = localPath != null ? Uri.parse(localPath) : null;
                if (targetUri != null) {
                    playFile(videoInfo, targetUri);
                } else {
                    playOrDownload(videoInfo);
                }
                if (itemChangedListener != null) {
                    final int position = cursor.getPosition();
                    itemChangedListener.onItemChanged(currentPlaylistId, position, videoInfo);
                }
            }
        }

        /**
         * Both getCount and getPosition return -1 when no playlist is loaded.
         */
        @Override
        public int getCount() {
            return cursor == null ? -1 : cursor.getCount();
        }

        @Override
        public VideoInfo getCurrentItem() {
            return currentItem;
        }

        @Override
        public int getPosition() {
            return cursor == null ? -1 : cursor.getPosition();
        }

        @Override
        public long getCurrentPlaylistId() {
            return currentPlaylistId;
        }

        /**
         * Moves relative to the current row. In repeat mode 1, stepping forward past the last row
         * wraps to the first: with 3 items at position 2, move(1) fails and moveToFirst plays
         * position 0. In mode 0 the same step fails and returns false, leaving the cursor after
         * the last row.
         */
        @Override
        public boolean moveBy(int delta) {
            boolean moved = false;
            if (cursor != null) {
                if (cursor.move(delta)) {
                    loadCurrentItem();
                    moved = true;
                } else if (getRepeatMode() == 1
                    && delta == 1) {
                    // Wrap around to the first item when repeating the whole list
                    if (cursor.moveToFirst()) {
                        loadCurrentItem();
                        moved = true;
                    }
                }
            }
            return moved;
        }

        /**
         * Returns false and plays nothing when there is no playlist or the index is outside the
         * cursor.
         */
        @Override
        public boolean moveToIndex(int index) {
            boolean moved = false;
            if (cursor != null && cursor.moveToPosition(index)) {
                loadCurrentItem();
                moved = true;
            }
            return moved;
        }

        @Override
        public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
            this.preparedListener = listener;
        }

        @Override
        public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
            this.completionListener = listener;
        }

        @Override
        public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
            this.bufferingListener = listener;
        }

        @Override
        public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
            this.errorListener = listener;
        }

        @Override
        public void setItemChangedListener(OnItemChangedListener listener) {
            this.itemChangedListener = listener;
        }

        @Override
        public int getVideoWidth() {
            return videoWidth;
        }

        @Override
        public int getVideoHeight() {
            return videoHeight;
        }

        /**
         * Repeat and play modes are stored in settings, so each read reflects the latest toggle.
         */
        @Override
        public int getRepeatMode() {
            return SettingsPrefs.getRepeatMode(getApplicationContext());
        }

        @Override
        public int getPlayMode() {
            return SettingsPrefs.getShuffleMode(getApplicationContext());
        }

        @Override
        public void toggleRepeatMode() {
            SettingsPrefs.cycleRepeatMode(getApplicationContext());
        }

        /**
         * Only the play order is rewritten, not the playing item: mode 0 renumbers the order, any
         * other mode reorders it with the current entry id passed.
         */
        @Override
        public void toggleShuffleMode() {
            final int shuffleMode = SettingsPrefs.cycleShuffleMode(getApplicationContext());
            if (cursor != null) {
                // The entry id is read before the cursor is closed, so the same row can be found
                // again in the requery.
                // A playlist that has run past either end leaves the cursor on no row; no entry is
                // then kept first (-1).
                final int idIndex = cursor.getColumnIndex("_id");
                final long entryId = cursor.isBeforeFirst() || cursor.isAfterLast() ? -1 : cursor.getLong(idIndex);
                if (shuffleMode == 0) {
                    VideoCacheDao.renumberPlayOrder(getApplicationContext());
                } else {
                    VideoCacheDao.reorderPlayOrder(getApplicationContext(), entryId);
                }

                // Re-assign cursor to keep the original position
                cursor.close();

                final Uri uri = VideoCacheContentProvider.buildAuthorityUri(getApplicationContext(),
                        VideoCacheContentProvider.VideoCacheUris.PlayOrderUri.contentUri);
                cursor = getContentResolver().query(uri, null, null, null, "play_order");
                // Leaves the new cursor on the row with the saved id; if none matches, as for -1,
                // the loop ends with the cursor after the last row.
                while (cursor.moveToNext()) {
                    final int itemIdIndex = cursor.getColumnIndex("_id");
                    if (cursor.getLong(itemIdIndex) == entryId) {
                        break;
                    }
                }
            }
        }

        /**
         * Clears both the player and the playlist; the public play methods call it first so each
         * starts from a clean state.
         */
        public void stop() {
            resetPlayer();
            clearCursor();
        }

        /**
         * The player is paused before reset and all cached state is cleared, so getters return
         * zeros and null until the next onPrepared.
         */
        private void resetPlayer() {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }prepared = false;
            canPause = canSeekBackward = canSeekForward = false;
            bufferPercent = 0;
            currentItem = null;
            currentUri = null;
            videoWidth = videoHeight = 0;
            mediaPlayer.reset();
        }

        private void clearCursor() {
            currentPlaylistId = 0L;
            currentPlaylistName = null;
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        /**
         * The filter accepts every request, so all pending lookups are cancelled and none can
         * reach the controller after the service is gone.
         */
        public void release() {
            stop();
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> req) {
                    return true;
                }
            });
        }

        public AnalyticsHost getApp() {
            return (AnalyticsHost) getApplication();
        }
    }

    /**
     * Equalizer that writes its preset and enabled state back to settings, so changes a client
     * makes survive the next service start.
     */
    private class PersistentEqualizer extends Equalizer {
        private PersistentEqualizer(int priority, int audioSession) {
            super(priority, audioSession);
        }

        /**
         * Calls the superclass methods directly so restoring settings does not write them straight
         * back.
         */
        public void applyPreferences() {
            final Context context = getApplicationContext();
            final boolean enabled = SettingsPrefs.isEqualizerEnabled(context);
            final int type = SettingsPrefs.getEqualizerPreset(context);
            super.setEnabled(enabled);
            super.usePreset((short) type);
        }

        @Override
        public void usePreset(short preset) {
            super.usePreset(preset);
            SettingsPrefs.setEqualizerPreset(getApplicationContext(), preset);
        }

        /**
         * The enabled flag is saved only when the effect accepted the change.
         */
        @Override
        public int setEnabled(boolean enabled) {
            int result = super.setEnabled(enabled);
            if (result == SUCCESS) {
                SettingsPrefs.setEqualizerEnabled(getApplicationContext(), enabled);
            }
            return result;
        }
    }

    /**
     * Pauses playback while a call is ringing or active and resumes it once the phone is idle
     * again, but only if this listener was the one that paused it.
     */
    private class CallStateListener extends PhoneStateListener {
        private final String logTag = MediaPlayerService.class.getSimpleName() + ":" + CallStateListener.class.getSimpleName();

        private boolean resumeAfterCall;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // After onDestroy the player is null, and callbacks can still arrive before the
            // listener is unregistered.
            if (mediaPlayer == null) {
                return;
            }
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (!mediaPlayer.isPlaying() && resumeAfterCall) {
                    mediaPlayer.start();
                    resumeAfterCall = false;
                }
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    resumeAfterCall = true;
                }
            }
        }
    }
}
