package playmusic.android.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import common.image.RequestQueues;

import info.fountainpig.stplay.mv.R;

import playmusic.android.AppConstants;
import playmusic.android.app.AnalyticsHost;
import playmusic.android.fragment.PlayingPlaylistVideoFragment;
import playmusic.android.fragment.dialog.NoAccountDialog;
import playmusic.android.fragment.dialog.PlaylistChooserDialog;
import playmusic.android.fragment.dialog.UrlShareDialog;
import playmusic.android.fragment.dialog.VideoInfoDialog;
import playmusic.android.helper.EqualizerDialog;
import playmusic.android.helper.VideoCacheHelper;
import playmusic.android.helper.VideoCachePlaylists;
import playmusic.android.helper.VideoServiceCapabilities;
import playmusic.android.model.VideoInfo;
import playmusic.android.service.MediaPlayerService;
import playmusic.android.source.SourceRegistry;
import playmusic.android.widget.VideoControls;
import playmusic.android.widget.VideoView;

import tin.app.activitys.BannerActivity;

public class VideoPlayActivity extends BannerActivity
        implements DialogInterface.OnClickListener, ServiceConnection, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, View.OnTouchListener,
        PlaylistChooserDialog.OnPlaylistSelectedListener, EqualizerDialog.EqualizerSettings,
        MediaPlayerService.PlaybackControl.OnItemChangedListener, VideoControls.Callbacks {
    private static final String VIDEO_KEY = "video", VIDEO_ID_KEY = "videoId", PLAYLIST_ID_KEY = "playlistId",
            PLAYLIST_POSITION_KEY = "playlistPosition";

    private static final String ACTION_PLAY = "play", ACTION_VIEW = "view";

    private static final String PLAYLIST_TAG = "playlist";

    private static final String INFO_TAG = "info";

    private static final String RELATED_TAG = "related", RELATED_MINI_TAG = "relatedMini";

    private static final String TOGGLE_FULLSCREEN_KEY = "toggleFullScreen";

    private static final int DEFAULT_PLAYLIST_POSITION = 0;

    private static final String TAG = VideoPlayActivity.class.getSimpleName();

    private Handler handler = new Handler();

    private String videoId;

    private VideoInfo video;

    private String action;

    private long playlistId = -1;

    private int playlistPosition = 0;

    private Bundle pendingArguments;

    private VideoView videoView;

    private SurfaceHolder surfaceHolder;

    private VideoControls mediaController;

    private MediaPlayerService.PlaybackControl service;

    private ProgressBar cacheProgressBar;

    private ViewPager viewPager;

    private PagerAdapter playlistPagerAdapter;

    private boolean landscapeFullScreen;

    private boolean fullScreen;

    private FrameLayout videoViewFrame;

    private LinearLayout playerLayout;

    private FrameLayout infoFrame;

    private TextView titleView;

    private TextView relatedTitleView;

    private RequestQueue requestQueue;

    private PlayingPlaylistVideoFragment playlistFragment;

    private Equalizer equalizer;

    public static void startWithVideo(Activity activity, VideoInfo video) {
        Intent intent = new Intent(activity, VideoPlayActivity.class);
        intent.setAction(ACTION_PLAY);
        intent.putExtra(VIDEO_KEY, video);
        activity.startActivity(intent);
    }

    /**
     * Used to tell the service how to attach the display on devices before Honeycomb.
     */
    protected boolean isPreHoneycomb() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
    }

    public static void startWithVideoId(Activity activity, String videoId) {
        Intent intent = new Intent(activity, VideoPlayActivity.class);
        intent.setAction(ACTION_PLAY);
        intent.putExtra(VIDEO_ID_KEY, videoId);
        activity.startActivity(intent);
    }

    public static void startWithPlaylist(Activity activity, long playlistId) {
        startWithPlaylistAt(activity, playlistId, DEFAULT_PLAYLIST_POSITION);
    }

    public static void startWithPlaylistAt(Activity activity, long playlistId, int position) {
        Intent intent = new Intent(activity, VideoPlayActivity.class);
        intent.setAction(ACTION_PLAY);
        intent.putExtra(PLAYLIST_ID_KEY, playlistId);
        intent.putExtra(PLAYLIST_POSITION_KEY, position);
        activity.startActivity(intent);
    }

    public static Intent createViewIntent(Context context) {
        Intent intent = new Intent(context, VideoPlayActivity.class);
        intent.setAction(ACTION_VIEW);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, which happens in
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setSupportProgressBarIndeterminateVisibility(false);

        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setHomeButtonEnabled(true);
        bar.setIcon(getResources().getDrawable(R.drawable.back));

        if (savedInstanceState != null) {
            landscapeFullScreen = savedInstanceState.getBoolean(TOGGLE_FULLSCREEN_KEY, false);
        }

        // Landscape full screen only holds in landscape; if the device came back in portrait, the
        // saved flag is dropped so the normal layout is shown.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            landscapeFullScreen = false;
        }

        videoView = (VideoView) getLayoutInflater().inflate(R.layout.element_video_play_video_view, null);
        videoView.getHolder().addCallback(this);
        videoView.setOnTouchListener(this);

        if (!getResources().getBoolean(R.bool.capabilities__video_play_layout2)) {
            viewPager = (ViewPager) getLayoutInflater().inflate(R.layout.element_video_play_view_pager, null);
            PagerTitleStrip titleStrip = (PagerTitleStrip) viewPager.findViewById(R.id.pager_title_strip);
            if (titleStrip != null) {
                titleStrip.setVisibility(View.GONE);
            }
        }

        // Both paths build the layout that handleIntent below writes into, so this must come
        // before handleIntent.
        if (landscapeFullScreen) {
            enterFullScreen();
        } else {
            setupViews();
        }

        requestQueue = RequestQueues.newQueue(getApplicationContext(), AppConstants.CACHE_SIZE);
        handleIntent(getIntent(), savedInstanceState);
    }

    /**
     * Queued requests are cancelled so their listeners do not update this activity after it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (mediaController != null) {
            mediaController.setMediaPlayer(null);
        }

        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }

        super.onDestroy();
    }

    @Override
    public int getLayoutResId() {
        if (getResources().getBoolean(R.bool.capabilities__video_play_layout2)) {
            return R.layout.activity_video_play2;
        } else {
            return R.layout.activity_video_play;
        }
    }

    /**
     * Pausing and resuming go through the service so playback follows whether this screen is in
     * front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MediaPlayerService.pausePlayback(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MediaPlayerService.resumePlayback(getApplicationContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(TOGGLE_FULLSCREEN_KEY, landscapeFullScreen);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupViews();
    }

    /**
     * Views are detached from their old parents first, because a view that already has a parent
     * cannot be added to the new layout.
     */
    protected void setupViews() {
        removeFromParent(videoView);
        removeFromParent(viewPager);

        // A new controller is made on every rebuild so it anchors to the frame of the current
        // layout.
        setupMediaController();

        playerLayout = (LinearLayout) findViewById(R.id.frame_video_player);
        videoViewFrame = (FrameLayout) findViewById(R.id.frame_video_view);
        infoFrame = (FrameLayout) findViewById(R.id.frame_info);
        titleView = (TextView) findViewById(R.id.text_video_title);
        relatedTitleView = (TextView) findViewById(R.id.text_related_videos);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        videoViewFrame.addView(videoView, params);

        mediaController.setAnchorView(videoViewFrame);

        final FrameLayout frame = videoViewFrame;
        // The frame has no size until its first layout pass, so the video is sized just before the
        // first draw. The listener removes itself so it runs only once per setupViews call.
        frame.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                frame.getViewTreeObserver().removeOnPreDrawListener(this);
                updateVideoSize();
                return true;
            }
        });

        FrameLayout pagerFrame = (FrameLayout) findViewById(R.id.frame_view_pager);
        if (pagerFrame != null && viewPager != null) {
            pagerFrame.addView(viewPager, params);
        }

        cacheProgressBar = (ProgressBar) findViewById(R.id.progress_bar_cache);
        if (cacheProgressBar != null) {
            cacheProgressBar.setVisibility(VideoServiceCapabilities.isNotLockedByProxy(getApplicationContext()) ? View.VISIBLE : View.GONE);
        }

        // Also leaves full screen, so the options menu is rebuilt to show the right items.
        showSystemUi();
        fullScreen = false;
        supportInvalidateOptionsMenu();
    }

    private void setupMediaController() {
        mediaController = new VideoControls(this, false);
        mediaController.setDefaultTimeout(0);
        mediaController.setPrevNextListeners(nextListener, previousListener);
        // While the service is bound (a rebuild of the views) the new controller is attached to
        // playback at once; otherwise onServiceConnected attaches it.
        if (service != null) {
            mediaController.setMediaPlayer(this);
            mediaController.setEnabled(true);
        }
    }

    private void removeFromParent(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Only videoView is moved into the full-screen layout; the pager and info frames are not in
     * it, so their fields still point at detached views until setupViews runs again.
     */
    private void enterFullScreen() {
        if (videoView != null) {
            removeFromParent(videoView);
            setContentView(R.layout.activity_video_play_fullscreen);

            videoViewFrame = (FrameLayout) findViewById(R.id.frame_video_view);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            videoViewFrame.addView(videoView, params);

            setupMediaController();
            // The new controller is attached to playback directly, as setupMediaController does
            // while the service is bound.
            mediaController.setMediaPlayer(this);
            mediaController.setEnabled(true);
            mediaController.setAnchorView(videoViewFrame);
            mediaController.show(0);

            hideSystemUi();
            fullScreen = true;
            supportInvalidateOptionsMenu();

            // Half-transparent black (alpha 0x80) so the action bar lies over the video when it is
            // shown again.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(0x80, 0x00, 0x00, 0x00)));
        }
    }

    /**
     * The pending auto-hide is cancelled first, or it would hide the system UI again after the
     * normal layout is back. enterFullScreen replaced the whole content, so the banner layout that
     * holds contentView is put back before setupViews looks up its frames; the service is bound, so
     * the new controller is attached to playback here, as in enterFullScreen.
     */
    private void exitFullScreen() {
        handler.removeCallbacks(hideControlsTask);
        setContentView(contentView.getRootView());
        setupViews();
        mediaController.setMediaPlayer(this);
        mediaController.setEnabled(true);
        mediaController.show(0);
        updateRelatedViews();
    }

    private void handleIntent(Intent intent, Bundle savedInstanceState) {
        action = intent.getAction();

        // After recreation (such as rotation) the service already holds the playback, so the saved
        // state is treated as view mode rather than restarting the original play request.
        if (savedInstanceState != null) {
            action = ACTION_VIEW;
            handleViewIntent(intent);
        } else {
            if (ACTION_PLAY.equals(action)) {
                handlePlayIntent(intent);
            } else if (ACTION_VIEW.equals(action)) {
                handleViewIntent(intent);
            } else {
                Log.w(TAG, "handleIntent");
                finish();
            }
        }
    }

    private void handlePlayIntent(Intent intent) {
        VideoInfo video = intent.getParcelableExtra(VIDEO_KEY);
        String videoId = intent.getStringExtra(VIDEO_ID_KEY);
        long playlistId = intent.getLongExtra(PLAYLIST_ID_KEY, 0);
        int playlistPosition = intent.getIntExtra(PLAYLIST_POSITION_KEY, DEFAULT_PLAYLIST_POSITION);

        // A playlist id of 0 means none was passed; an id below 0 passes this check but matches no
        // branch below, so action stays 0 and runPendingAction does nothing.
        if (video != null || videoId != null || playlistId != 0) {
            int action = 0;
            // A new request replaces the last one: its video, playlist and playlist page go.
            this.video = null;
            this.playlistId = -1;
            playlistPagerAdapter = null;
            playlistFragment = null;
            if (video != null) {
                this.video = video;
                setupPagerAdapter(video);
                updateRelatedViews();
                action = 1;
            } else if (videoId != null) {
                this.videoId = videoId;
                action = 2;
                loadRelatedVideos(videoId);
            } else if (playlistId > 0) {
                this.playlistId = playlistId;
                this.playlistPosition = playlistPosition;
                action = 3;
                // video is null here; setupPagerAdapter does not use it because playlistId is
                // positive.
                setupPagerAdapter(video);
            }

            supportInvalidateOptionsMenu();

            Bundle extras = new Bundle();
            extras.putInt("action", action);
            runPendingAction(extras);
        } else {
            Log.w(TAG, "handlePlayAction");
            finish();
        }
    }

    private void handleViewIntent(Intent intent) {
        if (service != null) {
            video = service.getCurrentItem();
            long playlistId = service.getCurrentVideoId();
            int playlistPosition = service.getPosition();

            if (playlistId > 0) {
                this.playlistId = playlistId;
                this.playlistPosition = playlistPosition;
                setupPagerAdapter(null);
                updateRelatedViews();
            } else if (video != null) {
                setupPagerAdapter(video);
                updateRelatedViews();
            } else {
                Log.w(TAG, "handleViewAction");
                finish();
            }

            supportInvalidateOptionsMenu();
        }
    }

    private void ensurePlaylistFragment() {
        if (playlistId != 0 && playlistFragment == null) {
            playlistFragment = PlayingPlaylistVideoFragment.newInstance(playlistId, playlistPosition);
        }
    }

    private void updateRelatedViews() {
        if (video != null && findViewById(R.id.frame_related) != null) {
            if (titleView != null) {
                titleView.setText(video.title);
            }

            if (relatedTitleView != null) {
                relatedTitleView.setText(getString(R.string.related_videos, video.title));
            }

            SourceRegistry.VideoSource source = SourceRegistry.getInstance()
                    .findSource(video.videoId);
            if (source != null) {
                Fragment fragment = source.createFragment(video, true);
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_related, fragment, RELATED_MINI_TAG).commit();
                }
            }
        }
    }

    // Runs the requested playback action, or keeps it until the service is bound.
    private void runPendingAction(Bundle extras) {
        // With no service yet, only the latest request is kept and onServiceConnected runs it; a
        // second call before binding overwrites the first.
        if (service == null) {
            pendingArguments = extras;
        } else {
            // startService keeps the player running after this activity unbinds in onStop, so
            // playback does not end with the binding.
            startService(new Intent(getApplicationContext(), MediaPlayerService.class));

            // Codes 1 to 3 match the branches of handlePlayIntent; 4 and 5 read "move" and
            // "position" from the bundle. Unknown codes do nothing.
            switch (extras.getInt("action")) {
                case 1:
                    service.playItem(video);
                    break;

                case 2:
                    service.playVideoById(videoId);
                    break;

                case 3:
                    service.playVideo(playlistId, playlistPosition);
                    break;

                case 4:
                    service.moveBy(extras.getInt("move"));
                    break;

                case 5: {
                    service.moveToIndex(extras.getInt("position"));
                    break;
                }
            }
        }
    }

    public boolean skipTo(int position) {
        if (service != null && service.moveToIndex(position)) {
            showPlayerView();
            return true;
        }

        return false;
    }

    public boolean skipBy(int amount) {
        if (service != null && service.moveBy(amount)) {
            showPlayerView();
            return true;
        }

        return false;
    }

    public int getCurrentIndex() {
        return service == null ? 0 : service.getPosition();
    }

    private void loadRelatedVideos(String videoId) {
        SourceRegistry.VideoSource source = SourceRegistry.getInstance().findSource(videoId);
        if (source != null) {
            Request<?> request = source.createRequest(videoId, videoInfoListener, errorListener);
            if (request != null) {
                requestQueue.add(request);
            }
        }
    }

    private Response.Listener<VideoInfo> videoInfoListener = new Response.Listener<VideoInfo>() {
        @Override
        public void onResponse(VideoInfo video) {
            if (video != null) {
                VideoPlayActivity.this.video = video;
                setupPagerAdapter(video);
                updateRelatedViews();
                supportInvalidateOptionsMenu();
            } else {
                Toast.makeText(getApplicationContext(), R.string.error_request_video_info, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(getApplicationContext(), R.string.error_request_video_info, Toast.LENGTH_SHORT)
                    .show();
        }
    };

    /**
     * Does nothing in layout2, which has no view pager. In playlist mode the adapter is made only
     * once and kept, so repeated calls do not reset the pager.
     */
    private void setupPagerAdapter(VideoInfo video) {
        if (viewPager == null) {
            return;
        }

        // Looked up on the pager, which holds the strip even while it is not in the layout (after a
        // re-create in full screen).
        PagerTitleStrip pagerTitle = (PagerTitleStrip) viewPager.findViewById(R.id.pager_title_strip);
        // The title strip is hidden for playlists because there is only one page.
        pagerTitle.setVisibility(playlistId > 0 ? View.GONE : View.VISIBLE);

        PagerAdapter newPagerAdapter = null;
        if (playlistId > 0) {
            ensurePlaylistFragment();

            // A new adapter is set only when one was created; an existing playlist adapter stays
            // in place.
            if (playlistPagerAdapter == null) {
                newPagerAdapter = playlistPagerAdapter = new PlaylistPagerAdapter(getSupportFragmentManager());
            }
        } else {
            newPagerAdapter = new VideoPagerAdapter(getSupportFragmentManager(), video);
        }

        if (newPagerAdapter != null) {
            viewPager.setAdapter(newPagerAdapter);
        }
    }

    private boolean isLandscape() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private Runnable hideControlsTask = new Runnable() {
        @TargetApi(16)
        @Override
        public void run() {
            hideSystemUi();
        }
    };

    private View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (service != null) {
                service.moveBy(1);
            }
        }
    };

    private View.OnClickListener previousListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (service != null) {
                service.moveBy(-1);
            }
        }
    };

    @TargetApi(14)
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 14) {
            int visibility;
            if (Build.VERSION.SDK_INT >= 16) {
                visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
                visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            } else {
                visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
            videoView.setSystemUiVisibility(visibility);
        }
        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void showSystemUi() {
        applySystemUi(false);
    }

    @TargetApi(14)
    private void applySystemUi(boolean actionBar) {
        if (Build.VERSION.SDK_INT >= 14) {
            int visibility;
            if (actionBar && Build.VERSION.SDK_INT >= 16) {
                visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            } else {
                visibility = View.SYSTEM_UI_FLAG_VISIBLE;
            }
            videoView.setSystemUiVisibility(visibility);
        }
        getSupportActionBar().show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(getApplicationContext(), MediaPlayerService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Listeners and the display are cleared before unbinding so the service, which outlives this
     * activity, does not call back into a stopped activity.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (service != null) {
            service.setDisplay(null);
            service.setOnBufferingUpdateListener(null);
            service.setOnCompletionListener(null);
            service.setOnErrorListener(null);
            service.setOnPreparedListener(null);
            service.setItemChangedListener(null);
        }
        unbindService(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = true;

        getSupportMenuInflater().inflate(R.menu.activity_video_play, menu);

        VideoInfo currentVideo = getCurrentVideo();

        menu.findItem(R.id.menu_share).setEnabled(currentVideo != null);

        MenuItem addToPlaylistItem = menu.findItem(R.id.menu_add_to_play_list);
        if (getResources().getBoolean(R.bool.capabilities__add_to_playlist_directly)) {
            addToPlaylistItem.setVisible(true);
        } else {
            addToPlaylistItem.setVisible(false);
        }

        boolean layout2 = getResources().getBoolean(R.bool.capabilities__video_play_layout2);

        MenuItem infoItem = menu.findItem(R.id.menu_info);
        infoItem.setVisible(layout2 && !fullScreen);
        infoItem.setEnabled(video != null);

        boolean supportsDownload = false;

        if (video != null) {
            SourceRegistry.VideoSource source = SourceRegistry.getInstance().findSource(video.videoId);
            if (source != null && source.supportsDownload()) {
                supportsDownload = true;
            }
        }

        menu.findItem(R.id.menu_related).setVisible(layout2 && !fullScreen && supportsDownload);
        menu.findItem(R.id.menu_playlist).setVisible(layout2 && !fullScreen && playlistId > 0);

        return ret;
    }

    /**
     * Returning false for full screen and for sharing when there is no share link marks the item
     * as not handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();

        if (id == R.id.menu_fullscreen) {
            enterFullScreen();
            ret = false;
        } else if (id == R.id.menu_close_fullscreen_video) {
            exitFullScreen();
        } else if (id == R.id.menu_share) {
            ret = false;

            String title = getVideoTitle();
            Uri contentUri = getShareUri();

            if (contentUri != null) {
                UrlShareDialog.newInstance(title, contentUri.toString()).show(
                    getSupportFragmentManager(), "share");
                ret = true;
            }
        } else if (id == R.id.menu_add_to_play_list) {
            addToPlaylist();
        } else if (id == R.id.menu_info) {
            showInfo();
        } else if (id == R.id.menu_related) {
            showRelated();
        } else if (id == R.id.menu_playlist) {
            showPlaylist();
        } else if (id == android.R.id.home) {
            Resources resources = getResources();

            if (resources.getBoolean(R.bool.capabilities__video_play_activity_ad)) {
                showActivityAd();
            } else {
                if (resources.getBoolean(R.bool.capabilities__middleflip_after_video_play_finidhed)) {
                    ((AnalyticsHost) getApplication()).setMiddleflipShown(true);
                }
                Log.w(TAG, "onOptionsItemSelected");
                finish();
            }
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((AnalyticsHost) getApplication()).setMiddleflipShown(true);
        }

        return super.onKeyDown(keyCode, event);
    }

    private void addToPlaylist() {
        VideoCachePlaylists.showVideosDialog(getSupportFragmentManager(), VideoCacheHelper.ensureCacheIds(
                getApplicationContext(), new VideoInfo[]{video}));
    }

    private void showPlaylist() {
        FragmentManager manager = getSupportFragmentManager();

        playlistFragment = (PlayingPlaylistVideoFragment) manager.findFragmentByTag(PLAYLIST_TAG);

        if (playlistFragment == null) {
            playlistFragment = PlayingPlaylistVideoFragment.newInstance(playlistId, playlistPosition);
        } else {
            playlistFragment.updateSelection(playlistPosition);
        }

        manager.beginTransaction().replace(R.id.frame_info, playlistFragment, PLAYLIST_TAG).commit();

        playerLayout.setVisibility(View.GONE);
        infoFrame.setVisibility(View.VISIBLE);
    }

    private void showInfo() {
        VideoInfo video = getCurrentVideo();

        if (video != null) {
            FragmentManager manager = getSupportFragmentManager();

            VideoInfoDialog fragment = (VideoInfoDialog) manager
                    .findFragmentByTag(INFO_TAG);

            if (fragment == null) {
                fragment = VideoInfoDialog.newInstance(video);
            }

            manager.beginTransaction().replace(R.id.frame_info, fragment, INFO_TAG).commit();

            playerLayout.setVisibility(View.GONE);
            infoFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses video directly, so it needs a loaded video; the menu item is shown only when the
     * current video's source supports download.
     */
    private void showRelated() {
        FragmentManager manager = getSupportFragmentManager();

        Fragment fragment = manager.findFragmentByTag(RELATED_TAG);

        if (fragment == null) {
            SourceRegistry.VideoSource source = SourceRegistry.getInstance().findSource(video.videoId);

            if (source == null) {
                return;
            }

            fragment = source.createFragment(video, false);
            if (fragment == null) {
                return;
            }
        }

        manager.beginTransaction().replace(R.id.frame_info, fragment, RELATED_TAG).commit();

        playerLayout.setVisibility(View.GONE);
        infoFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public String getVideoTitle() {
        VideoInfo video = getCurrentVideo();
        return (video != null && !TextUtils.isEmpty(video.title)) ? video.title : getString(R.string.unknown_video);
    }

    private Uri getShareUri() {
        VideoInfo video = getCurrentVideo();

        if (video != null && !TextUtils.isEmpty(video.videoId)) {
            return SourceRegistry.getInstance().resolveUri(video.videoId);
        } else {
            return null;
        }
    }

    /**
     * Falls back to the service's current item when no video is known locally, such as while a
     * request by id is still loading.
     */
    private VideoInfo getCurrentVideo() {
        return (video != null) ? video
                : ((service != null && service.getCurrentItem() != null) ? service.getCurrentItem() : null);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showPlayerView();
        handleIntent(intent, null);
    }

    private boolean isInfoShown() {
        return (infoFrame != null && infoFrame.getVisibility() == View.VISIBLE);
    }

    private void showPlayerView() {
        if (infoFrame != null) {
            infoFrame.setVisibility(View.GONE);
        }
        if (playerLayout != null) {
            playerLayout.setVisibility(View.VISIBLE);
        }
    }

    private class VideoPagerAdapter extends FragmentStatePagerAdapter {
        private VideoInfo video;

        private SourceRegistry.VideoSource source;

        /**
         * The video must not be null, since its id is read here.
         */
        public VideoPagerAdapter(FragmentManager manager, VideoInfo video) {
            super(manager);
            this.video = video;
            source = SourceRegistry.getInstance().findSource(this.video.videoId);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret = null;

            switch (position) {
                case 0: {
                    ret = VideoInfoDialog.newInstance(video);
                    break;
                }

                case 1:
                case 2:
                    if (source != null) {
                        if (position == 1) {
                            ret = source.createFragment(video);
                        } else if (position == 2) {
                            ret = source.createFragment(video, false);
                        }
                    }
                    break;
            }

            return ret;
        }

        /**
         * Pages go in order info, author videos, related. Preview adds page 1 and download adds
         * one more, so download without preview gives 2 pages, and page 1 is then the author page.
         */
        @Override
        public int getCount() {
            int ret = 1;

            if (source != null) {
                if (source.supportsPreview()) {
                    ret = 2;
                }
                if (source.supportsDownload()) {
                    ret++;
                }
            }

            return ret;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String ret = null;

            switch (position) {
                case 0: {
                    ret = getString(R.string.item_video_info);
                    break;
                }
                case 1: {
                    ret = getString(R.string.item_authors_videos);
                    break;
                }
                case 2: {
                    ret = getString(R.string.item_related_videos);
                    break;
                }
            }

            return ret;
        }
    }

    private class PlaylistPagerAdapter extends FragmentStatePagerAdapter {
        public PlaylistPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Always the single shared playlist fragment, made by ensurePlaylistFragment before
            // this adapter is created.
            return playlistFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(R.string.menu_playlist);
        }
    }

    public void showActivityAd() {
    }

    public void onActivityAdDismissed() {
        showActivityAd();
    }

    private void attachSurface() {
        if (service != null && surfaceHolder != null) {
            service.setDisplayWithReload(surfaceHolder, isPreHoneycomb());
        }
    }

    /**
     * Back first closes the info, related or playlist panel and only leaves the activity when the
     * player is already showing.
     */
    @Override
    public void onBackPressed() {
        if (isInfoShown()) {
            showPlayerView();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * In full screen a touch shows the system UI and restarts a 5000 ms timer that hides it again.
     * Returning false lets the touch carry on to other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (fullScreen) {
            applySystemUi(true);
            if (mediaController != null) {
                if (mediaController.isShowing()) {
                    mediaController.hide();
                } else {
                    mediaController.show(0);
                }
            }
            handler.removeCallbacks(hideControlsTask);
            handler.postDelayed(hideControlsTask, 5000);
        } else if (mediaController != null) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                mediaController.show(0);
            }
        }

        return false;
    }

    /**
     * The positive button opens settings; any other button opens the sign-up page.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SettingsActivity.openSettings(this);
        } else {
            VideoPlayActivity.this.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.nicovideo_sign_up_url))));
        }
    }


    /**
     * SurfaceHolder.Callback
     */

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * The surface is gone, so the player must stop drawing to it; surfaceCreated attaches it
     * again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (service != null) {
            service.setDisplay(null);
        }
    }

    /**
     * The holder is kept because the service may bind after the surface exists, and then
     * onServiceConnected attaches it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        attachSurface();
    }


    /**
     * ServiceConnection
     */

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;

        equalizer = binder.getEqualizer();
        if (equalizer != null) {
        }

        this.service = binder.getPlayer();
        attachSurface();
        this.service.setItemChangedListener(this);
        this.service.setOnPreparedListener(this);
        this.service.setOnBufferingUpdateListener(this);
        this.service.setOnErrorListener(this);

        mediaController.setMediaPlayer(this);
        mediaController.setEnabled(true);
        mediaController.show(0);
        updateVideoSize();

        // A play request made before binding was parked in pendingArguments; it is replayed here
        // and cleared first so a later reconnect does not start it again.
        if (ACTION_PLAY.equals(action)) {
            if (this.service != null && pendingArguments != null) {
                Bundle extras = pendingArguments;
                pendingArguments = null;
                runPendingAction(extras);
            }
        } else if (ACTION_VIEW.equals(action)) {
            handleViewIntent(null);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
        if (equalizer != null) {
            equalizer.setEnableStatusListener(null);
            equalizer = null;
        }
    }


    /**
     * MediaPlayer.OnPreparedListener
     */

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback may have moved on by itself (such as the next playlist item), so the shown
        // video follows the service, and its title, related videos and the menu are rebuilt only
        // when it really changed.
        if (service != null) {
            VideoInfo video = service.getCurrentItem();
            if (video != null && !video.equals(this.video)) {
                this.video = video;
                updateRelatedViews();
                supportInvalidateOptionsMenu();
            }
        }

        mediaController.setMediaPlayer(this);
        mediaController.setEnabled(true);
        mediaController.show(0);

        updateVideoSize();
    }

    private void updateVideoSize() {
        if (service != null) {
            int width = service.getVideoWidth();
            int height = service.getVideoHeight();

            // The service reports 0 until a video is prepared, and dividing by a zero height would
            // give an infinite aspect, so sizing waits for onPrepared.
            if (width > 0 && height > 0) {
                setVideoAspect(width, height);
            }
        }
    }

    private void setVideoAspect(int width, int height) {
        if (videoViewFrame != null && videoView != null) {
            float videoAspect = (float) width / (float) height;
            int videoFrameWidth = videoViewFrame.getWidth();
            int videoFrameHeight = videoViewFrame.getHeight();

            // A frame that has not been laid out yet reports 0 size; skipping avoids a zero-size
            // view, and the pre-draw listener in setupViews calls this again once the size is
            // known.
            if (videoFrameWidth != 0 && videoFrameHeight != 0) {
                ViewGroup.LayoutParams params = videoView.getLayoutParams();
                // Letterbox fit: if the video is wider than the frame, fill the frame's width and
                // shrink the height, else fill the height. A 1920x1080 video in a 1000x1000 frame
                // has aspect 1.78 > 1.0, so it becomes 1000x562.
                if (videoAspect > (float) videoFrameWidth / videoFrameHeight) {
                    params.width = videoFrameWidth;
                    params.height = (int) (videoFrameWidth / videoAspect);
                } else {
                    params.height = videoFrameHeight;
                    params.width = (int) (videoFrameHeight * videoAspect);
                }
                videoView.setLayoutParams(params);
            }
        }
    }


    /**
     * MediaPlayer.OnBufferingUpdateListener
     */

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (cacheProgressBar != null) {
            cacheProgressBar.setProgress(percent);
        }
    }

    /**
     * MediaPlayer.OnErrorListener
     */

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (what == 1536) {
            NoAccountDialog.newInstance().show(getSupportFragmentManager(), "dialog");
        } else {
            String error = null;

            if (what == 768) {
                error = getString(R.string.error_offline);
            } else if (what == 1024) {
                error = getString(R.string.error_server_error);
            } else if (what == 1280) {
                error = getString(R.string.error_video_location_not_found);
            }

            if (error != null) {
                new AlertDialog.Builder(this).setMessage(error)
                        .setPositiveButton(R.string.ok, null).show();
            } else {
                String message = getString(R.string.error_play_video_file, what + "," + extra);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }

        return true;
    }

    /**
     * Keeps the position for showPlaylist, which passes it to a new fragment or updates the
     * existing one's selection.
     */
    @Override
    public void onItemChanged(long playlistId, int position, VideoInfo video) {
        playlistPosition = position;

        if (playlistFragment != null) {
            playlistFragment.updateSelection(position);
        }

        supportInvalidateOptionsMenu();
    }


    @Override
    public boolean canPause() {
        return (service != null) ? service.canPause() : false;
    }

    @Override
    public boolean canSeekBackward() {
        return (service != null) ? service.canSeekBackward() : false;
    }

    @Override
    public boolean canSeekForward() {
        return (service != null) ? service.canSeekForward() : false;
    }

    @Override
    public int getBufferPercentage() {
        return (service != null) ? service.getBufferPercentage() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return (service != null) ? service.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return (service != null) ? service.getDuration() : 0;
    }

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    public boolean isPlaying() {
        return (service != null) ? service.isPlaying() : false;
    }

    @Override
    public void pause() {
        if (service != null) {
            service.pause();
        }
    }

    @Override
    public void stop() {
        MediaPlayerService.stopPlayback(getApplicationContext());

        Resources resources = getResources();
        if (resources.getBoolean(R.bool.capabilities__middleflip_after_video_play_finidhed)) {
            ((AnalyticsHost) getApplication()).setMiddleflipShown(true);
        }

        Log.w(TAG, "stop");
        finish();
    }

    @Override
    public void seekTo(int pos) {
        if (service != null) {
            service.seekTo(pos);
        }
    }

    @Override
    public void start() {
        if (service != null) {
            service.start();
        }
    }

    /**
     * Going full screen from portrait only turns the screen to landscape and sets the flag; the
     * configuration change then rebuilds the layout. Leaving landscape full screen turns back to
     * portrait instead of calling exitFullScreen.
     */
    @Override
    public void toggleFullScreen() {
        int orientation = getResources().getConfiguration().orientation;

        if (fullScreen) {
            if (landscapeFullScreen) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                exitFullScreen();
            }
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                landscapeFullScreen = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                enterFullScreen();
            }
        }
    }

    @Override
    public int getRepeatMode() {
        return (service != null) ? service.getRepeatMode() : 0;
    }

    @Override
    public int getPlayMode() {
        return (service != null) ? service.getPlayMode() : 0;
    }

    @Override
    public void toggleRepeatMode() {
        if (service != null) {
            service.toggleRepeatMode();
        }
    }

    @Override
    public void toggleShuffleMode() {
        if (service != null) {
            service.removeCurrentFromQueue();
        }
    }


    @Override
    public int getEqualizerState() {
        return (equalizer != null && equalizer.getEnabled()) ? 1 : 0;
    }

    @Override
    public void showEqualizer() {
        new EqualizerDialog(this, this).createDialog().show();
    }

    @Override
    public boolean isSupported() {
        return equalizer != null;
    }

    @Override
    public boolean isEnabled() {
        return equalizer == null ? false : equalizer.getEnabled();
    }

    @Override
    public int getPreset() {
        return equalizer == null ? 0 : (int) equalizer.getCurrentPreset();
    }

    /**
     * Returns null when there is no equalizer; callers must check for that.
     */
    @Override
    public String[] getPresetNames() {
        String[] presets = null;

        if (equalizer == null) {
            presets = null;
        } else {
            short count = equalizer.getNumberOfPresets();
            presets = new String[count];

            for (short i = 0; i < count; i++) {
                presets[i] = equalizer.getPresetName(i);
            }
        }

        return presets;
    }

    /**
     * The preset is still applied when enabling fails, so it takes effect if the equalizer is
     * enabled later.
     */
    @Override
    public void saveSettings(boolean enable, int preset) {
        if (equalizer != null) {
            if (equalizer.setEnabled(enable) != Equalizer.SUCCESS) {
                Toast.makeText(this, R.string.equalizer_not_available, Toast.LENGTH_LONG).show();
            }
            equalizer.usePreset((short) preset);

            if (mediaController != null) {
                mediaController.refresh();
            }
        }
    }

    @Override
    public void onPlaylistSelected(int position) {
        skipTo(position);
    }
}
