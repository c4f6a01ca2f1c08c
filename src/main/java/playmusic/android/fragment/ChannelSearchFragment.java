/*
 * Searches YouTube channels for the query given in the arguments and lists each channel's title
 * and description. The request is sent once, in onCreate, and results come back through
 * responseListener, which fills the adapter, or through errorListener, which shows a toast.
 * Tapping a row replaces this fragment, in its own container, with that channel's video list. The
 * useFragment argument decides whether Back returns to this list.
 */
package playmusic.android.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import common.image.RequestQueues;
import common.widget.BaseItemAdapter;

import info.fountainpig.stplay.mv.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import playmusic.android.AppConstants;
import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.helper.YouTubeSearchUrls;
import playmusic.android.model.ChannelInfo;

/**
 * YouTube channels found for a query; a tapped channel's videos replace this list in its frame.
 */
public class ChannelSearchFragment extends TrackedFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = ChannelSearchFragment.class.getSimpleName();
	private static final String QUERY_KEY = "query";
	private static final String USE_FRAGMENT_KEY = "useFragment";
	/**
	 * This count is handed to YouTubeSearchUrls for both the channel search and the channel videos
	 * URL.
	 */
	private static final int MAX_RESULTS = 20;

	private RequestQueue requestQueue;
	private YouTubeSearchUrls searchUrls;
	/**
	 * The adapter lives as long as the fragment, so its rows survive when the view is rebuilt from
	 * the back stack.
	 */
	private BaseItemAdapter<ChannelInfo> adapter = new BaseItemAdapter<ChannelInfo>() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and only its two texts are set again.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						android.R.layout.simple_list_item_2, parent, false);
			}
			ChannelInfo channel = getItem(position);
			((TextView)convertView.findViewById(android.R.id.text1)).setText(channel.title);
			((TextView)convertView.findViewById(android.R.id.text2)).setText(channel.description);
			return convertView;
		}
	};

	public static ChannelSearchFragment newInstance(String query, boolean useFragment) {
		ChannelSearchFragment fragment = new ChannelSearchFragment();
		Bundle args = new Bundle();
		args.putString(QUERY_KEY, query);
		args.putBoolean(USE_FRAGMENT_KEY, useFragment);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each instance gets its own queue, with the shared disk cache size from AppConstants.
		requestQueue = RequestQueues.newQueue(getActivity(), AppConstants.CACHE_SIZE);
		searchUrls = new YouTubeSearchUrls(getString(R.string.youtube_api_key), MAX_RESULTS);
		String url = searchUrls.searchChannelsUri(getArguments().getString(QUERY_KEY)).toString();
		JsonObjectRequest request = new JsonObjectRequest(url, null, responseListener, errorListener);
		// The tag lets onDestroy cancel this request if it is still pending.
		request.setTag(TAG);
		// onCreate does not run again when the fragment returns from the back stack, so there is
		// no second request and rows are not added twice.
		requestQueue.add(request);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		return listView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling keeps the listeners from running after the fragment is gone.
		requestQueue.cancelAll(TAG);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChannelInfo channel = adapter.getItem(position);
		YouTubeVideoListFragment fragment = YouTubeVideoListFragment.newFeedInstance(
				searchUrls.channelVideosUri(channel.channelId).toString());
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// In a tab's fragment stack, Back returns to the channels.
		if (getArguments().getBoolean(USE_FRAGMENT_KEY, false)) {
			ft.addToBackStack(null);
		}
		// getId() is this fragment's container id, so the video list takes the same frame.
		ft.replace(getId(), fragment).commit();
	}

	@Override
	public String getScreenName() {
		return "ChannelSearch";
	}

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// If there is no items array, the loop runs zero times and the list stays empty
			// without any error.
			JSONArray items = response.optJSONArray("items");
			try {
				for (int i = 0; items != null && i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					JSONObject snippet = item.getJSONObject("snippet");
					ChannelInfo channel = new ChannelInfo();
					channel.channelId = item.getJSONObject("id").getString("channelId");
					// id copies channelId, so both fields hold the same value.
					channel.id = channel.channelId;
					channel.title = snippet.optString("title");
					channel.description = snippet.optString("description");
					adapter.add(channel);
				}
			} catch (JSONException e) {
				errorListener.onErrorResponse(new VolleyError(e));
			}
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// getActivity() is null once the fragment is detached, so no toast is shown then.
			if (getActivity() != null) {
				Toast.makeText(getActivity(), R.string.error_channel_search, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
