/*
 * Builds the list of video sources from two parallel string-array resources, filtered by
 * per-source boolean capability resources. The other methods derive from that list: a copy without
 * the "all" entry, the configured default, spinner adapters and their default selection, and
 * checks of a source key against string resources.
 */
package playmusic.android.helper;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import info.fountainpig.stplay.mv.R;

import java.util.ArrayList;
import java.util.List;

import playmusic.android.model.KeyLabel;

public class VideoSources {
	/**
	 * ids[i] is paired with labels[i], so the label array must be at least as long as the id
	 * array; disabled sources are skipped and resource order is kept.
	 */
	public static List<KeyLabel> listSources(Context context) {
		List<KeyLabel> list = new ArrayList<KeyLabel>();
		
		String[] ids = context.getResources().getStringArray(R.array.video_source_ids);
		String[] labels = context.getResources().getStringArray(R.array.spinner_video_sources);

		for(int i = 0; i < ids.length; i++) {
			if(!isSourceEnabled(context, ids[i])) {
				continue;
			}
			KeyLabel item = new KeyLabel(ids[i], labels[i]);
			list.add(item);
		}
		return list;
	}

	/**
	 * Removes only the first entry whose key is literally "all".
	 */
	public static List<KeyLabel> listSourcesWithoutAll(Context context) {
		List<KeyLabel> list = listSources(context);
		
		int allIndex = -1;
		for(int i = 0; i < list.size(); i++) {
			if(TextUtils.equals(list.get(i).key, "all")) {
				allIndex = i;
				break;
			}
		}
		if(allIndex >= 0) {
			list.remove(allIndex);
		}
		return list;
	}

	/**
	 * For key "foo" the looked-up resource is bool "capabilities__foo"; getIdentifier returns 0
	 * when no such resource exists, which counts as disabled.
	 */
	public static boolean isSourceEnabled(Context context, String sourceKey) {
		// Each source is enabled by a "capabilities__<key>" boolean resource
		String identifierName = "capabilities__" + sourceKey;
		int resId = context.getResources().getIdentifier(identifierName, "bool", context.getPackageName());
		if(resId == 0) {
			return false;
		}
		return context.getResources().getBoolean(resId);
	}

	/**
	 * Returns null when the configured default key is not among the enabled sources.
	 */
	public static KeyLabel getDefaultSource(Context context) {
		List<KeyLabel> sources = listSources(context);
		String defaultSource = context.getString(R.string.settings__default_video_source);
		for(KeyLabel source : sources) {
			if(TextUtils.equals(defaultSource, source.key)) {
				return source;
			}
		}
		return null;
	}
	
	public static ArrayAdapter<KeyLabel> createAdapter(Context context) {
		return buildAdapter(context, listSources(context));
	}

	public static ArrayAdapter<KeyLabel> createAdapterWithoutAll(Context context) {
		return buildAdapter(context, listSourcesWithoutAll(context));
	}
	/**
	 * ArrayAdapter shows each KeyLabel through its toString, both in the closed spinner and in the
	 * drop-down.
	 */
	private static ArrayAdapter<KeyLabel> buildAdapter(Context context, List<KeyLabel> sources) {
		KeyLabel labels[] = sources.toArray(new KeyLabel[sources.size()]);
		ArrayAdapter<KeyLabel> adapter = new ArrayAdapter<KeyLabel>(context,
				android.R.layout.simple_spinner_item,
				labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}
	
	/**
	 * Falls back to position 0 when no item equals the default source, including when there is no
	 * default.
	 */
	public static void selectDefaultInSpinner(Context context, Spinner spinner) {
		KeyLabel defaultLabel = getDefaultSource(context);
		SpinnerAdapter adapter = spinner.getAdapter();
		if(adapter != null) {
			int count = adapter.getCount();
			int selection = 0;
			for(int i = 0; i < count; i++) {
				Object item = adapter.getItem(i);
				if(item.equals(defaultLabel)) {
					selection = i;
					break;
				}
			}
			spinner.setSelection(selection);
		}
	}

	public static boolean isYoutube(KeyLabel source, Context context) {
		return matchesString(source, R.string.video_source_youtube, context);
	}
	
	public static boolean isDailymotion(KeyLabel source, Context context) {
		return matchesString(source, R.string.video_source_dailymotion, context);
	}
	
	public static boolean isNicovideo(KeyLabel source, Context context) {
		return matchesString(source, R.string.video_source_nicovideo, context);
	}

	public static boolean isYouku(KeyLabel source, Context context) {
		return matchesString(source, R.string.video_source_youku, context);
	}
	
	public static boolean is56(KeyLabel source, Context context) {
		return matchesString(source, R.string.video_source_56, context);
	}
	
	public static boolean isVeoh(KeyLabel source, Context context) {
		return matchesString(source, R.string.video_source_veoh, context);
	}
	
	public static boolean isAll(KeyLabel source, Context context) {
		return matchesString(source, R.string.video_source_all, context);
	}

	/**
	 * Exact string match between the resource value and the source key.
	 */
	private static boolean matchesString(KeyLabel source, int resId, Context context) {
		return TextUtils.equals(context.getString(resId), source.key);
	}

	/**
	 * Returns null when the source named by the string resource is disabled or absent.
	 */
	public static KeyLabel findSourceByString(Context context, int stringResId) {
		List<KeyLabel> list = listSources(context);
		
		String key = context.getString(stringResId);
		
		for(KeyLabel source : list) {
			if(TextUtils.equals(key, source.key)) {
				return source;
			}
		}
		return null;
	}
}
