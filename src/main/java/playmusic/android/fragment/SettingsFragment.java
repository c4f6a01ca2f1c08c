/*
 * Shows three setting rows: video quality and cache capacity with their current labels, and an
 * action to delete the cache. A tap opens the matching dialog. While the fragment is resumed, a
 * preference listener refreshes both labels whenever the settings preferences change. onResume
 * also refreshes them, so changes made while paused still show.
 */
package playmusic.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import info.fountainpig.stplay.mv.R;

import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.fragment.dialog.CacheCapacityDialog;
import playmusic.android.fragment.dialog.CacheDeleteDialog;
import playmusic.android.fragment.dialog.VideoQualityDialog;
import playmusic.android.helper.SettingsPrefs;

/**
 * Rows for the video quality, the cache capacity and deleting the cache; each value row shows the
 * current setting and follows the dialogs' changes.
 */
public class SettingsFragment extends TrackedFragment {
    
    private TextView videoQualityText;
    
    private TextView cacheCapacityText;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        videoQualityText = (TextView)view.findViewById(R.id.text_video_quality);
        cacheCapacityText = (TextView)view.findViewById(R.id.text_cache_capacity);
        // All three rows share one listener, which dispatches on the view id.
        view.findViewById(R.id.row_video_quality).setOnClickListener(rowClickListener);
        view.findViewById(R.id.row_cache_capacity).setOnClickListener(rowClickListener);
        view.findViewById(R.id.row_cache_delete).setOnClickListener(rowClickListener);
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Refreshed before registering, because changes made while paused never reach the
        // listener.
        updateLabels();
        // The listener is registered only from resume to pause, so it never updates the views of a
        // paused fragment.
        SettingsPrefs.getSettingsPreferences(getActivity()).registerOnSharedPreferenceChangeListener(prefsListener);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        SettingsPrefs.getSettingsPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(prefsListener);
    }
    
    private void updateLabels() {
        videoQualityText.setText(SettingsPrefs.getVideoQualityLabel(getActivity()));
        cacheCapacityText.setText(SettingsPrefs.getCacheCapacityLabel(getActivity()));
    }
    
    private OnClickListener rowClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.row_video_quality) {
                // Each tag string names its dialog in the fragment manager.
                new VideoQualityDialog().show(getFragmentManager(), "videoQuality");
            } else if (id == R.id.row_cache_capacity) {
                new CacheCapacityDialog().show(getFragmentManager(), "cacheCapacity");
            } else if (id == R.id.row_cache_delete) {
                new CacheDeleteDialog().show(getFragmentManager(), "cacheDelete");
            }
        }
    };
    
    // The dialogs store their choice in the settings preferences; the labels follow from here.
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any key change refreshes both labels; the key is not checked.
            updateLabels();
        }
    };
    
    @Override
    public String getScreenName() {
        return "Settings";
    }
}
