/*
 * Drives a segmented radio control for choosing a video source. The constructor fills sourcesById,
 * and bindView then removes buttons that have no entry, styles the rest, checks the default source
 * and starts listening. Each check change is turned back into a source and passed to the
 * SourceSelectionListener. bindView must run before getSelectedSource, and unbind drops the view
 * reference.
 */
package playmusic.android.helper;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.view.View;
import android.widget.RadioGroup;

import common.widget.SegmentedControlView;

import info.fountainpig.stplay.mv.R;

import java.util.List;

import playmusic.android.model.KeyLabel;

public class VideoSourcePicker implements RadioGroup.OnCheckedChangeListener {
	private Context context;
	private SegmentedControlView segmentedControl;
	private SourceSelectionListener listener;
	/**
	 * Maps button view ids to sources; only enabled YouTube, Dailymotion and Nicovideo sources get
	 * an entry.
	 */
	private final SparseArrayCompat<KeyLabel> sourcesById;
	
	public VideoSourcePicker(Context context) {
		this(context, false);
	}

	/**
	 * When withoutAll is true, the "all" entry is left out of the sources.
	 */
	public VideoSourcePicker(Context context, boolean withoutAll) {
		this.sourcesById = new SparseArrayCompat<KeyLabel>();
		this.context = context;
		populateSources(withoutAll);
	}

	private void populateSources(boolean withoutAll) {
		List<KeyLabel> sources = withoutAll ? VideoSources.listSourcesWithoutAll(context) : VideoSources.listSources(context);
		for(KeyLabel source : sources) {
			final boolean enabled;
			final int buttonId;
			if(VideoSources.isYoutube(source, context)) {
				buttonId = R.id.button_source_youtube;
				enabled = VideoServiceCapabilities.isYoutubeEnabled(context);
			} else if(VideoSources.isDailymotion(source, context)) {
				buttonId = R.id.button_source_dailymotion;
				enabled = VideoServiceCapabilities.isDailymotionEnabled(context);
			} else if(VideoSources.isNicovideo(source, context)) { 
				buttonId = R.id.button_source_nicovideo;
				enabled = VideoServiceCapabilities.isNicovideoEnabled(context);
			} else {
				enabled = false;
				buttonId = 0;
			}
			// Disabled sources and those without a matching button are never added, so
			// setupButtons removes their buttons.
			if(enabled) {
				sourcesById.put(buttonId, source);
			}
		}
	}


	public void bindView(View view) {
		segmentedControl = (SegmentedControlView) view.findViewById(R.id.segmented_control_video_sources);
		if(segmentedControl == null) {
			throw new IllegalArgumentException("SegmentedControlView is null");
		}
		setupButtons();
		
		// Visibility comes from a boolean resource; buttons are set up even when the control is
		// hidden.
		boolean visible = context.getResources().getBoolean(R.bool.capabilities__video_source_pulldown);
		segmentedControl.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void unbind() {
		segmentedControl = null;
	}

	protected void setupButtons() {
		// Remove buttons for sources that are not available
		for(int i = 0; i < segmentedControl.getChildCount(); i++) {
			View child = segmentedControl.getChildAt(i);
			int index = sourcesById.indexOfKey(child.getId());
			// Removing a child shifts later children down one slot, so i is stepped back to check
			// the same index again.
			if(index == -1) {
				segmentedControl.removeView(child);
				i--;
			}
		}
		
		// With three buttons they get first, middle and last; a single remaining button gets the
		// first background.
		int count = segmentedControl.getChildCount();
		for(int i = 0; i < count; i++) {
			segmentedControl.getChildAt(i).setBackgroundResource(
					i == 0 ? R.drawable.segmented_button_background_first
							: i < count-1 ? R.drawable.segmented_button_background_middle
								: R.drawable.segmented_button_background_last);
		}
		
		// The default is checked before the listener is attached, so this initial selection is not
		// reported.
		selectCurrentSource();
		
		segmentedControl.setOnCheckedChangeListener(this);
	}

	/**
	 * Throws if the default source is not one of the three with buttons, and checks nothing when
	 * there is no default.
	 */
	protected void selectCurrentSource() {
		KeyLabel defaultSource = VideoSources.getDefaultSource(context); 
		if(defaultSource != null) {
			final int buttonId;
			if(VideoSources.isYoutube(defaultSource, context)) {
				buttonId = R.id.button_source_youtube;
			} else if(VideoSources.isDailymotion(defaultSource, context)) {
				buttonId = R.id.button_source_dailymotion;
			} else if(VideoSources.isNicovideo(defaultSource, context)) {
				buttonId = R.id.button_source_nicovideo;
			} else {
				throw new IllegalArgumentException("Unsupported video source:"+defaultSource.key);
			}
			segmentedControl.check(buttonId);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// null when checkedId has no entry, for instance -1 when the group's check is cleared.
		KeyLabel source = sourceForId(checkedId);
		if(listener != null) {
			listener.onSourceSelected(source);
		}
	}

	public KeyLabel getSelectedSource() {
		return sourceForId(segmentedControl.getCheckedRadioButtonId());
	}
	private KeyLabel sourceForId(int checkedId) {
		return sourcesById.get(checkedId, null);
	}

	public void setListener(SourceSelectionListener listener) {
		this.listener = listener;
	}

	public interface SourceSelectionListener {

		public void onSourceSelected(KeyLabel source);
		
	}
	
}
