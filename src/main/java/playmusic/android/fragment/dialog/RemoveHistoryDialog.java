/*
 * Confirms removal of play-history entries. onCreateDialog looks up the titles of the given ids in
 * the provider's videos table and lists them, and the positive button deletes those entries
 * through VideoCachePlayHelper and reports the result in a toast. The same id array from the
 * arguments drives both the title query and the deletion.
 */
package playmusic.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import info.fountainpig.stplay.mv.R;

import playmusic.android.helper.VideoCachePlayHelper;
import playmusic.android.provider.VideoCacheContentProvider;

public class RemoveHistoryDialog extends SherlockDialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = RemoveHistoryDialog.class.getSimpleName();
    
    /**
     * Ids matched against _id of the videos table when listing titles, and passed unchanged to
     * deletePlayHistories.
     */
    public static final String ARG_PLAY_HISTORY_IDS = "playHistoryIds";
    
    public static RemoveHistoryDialog newInstance(long[] playHistoryIds) {
        RemoveHistoryDialog frag = new RemoveHistoryDialog();
        Bundle args = new Bundle();
        args.putLongArray(ARG_PLAY_HISTORY_IDS, playHistoryIds);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // Expected non-null: its length sizes the placeholder arrays below.
        long[] playHistoryIds = getArguments().getLongArray(ARG_PLAY_HISTORY_IDS);
        
        Uri uri = VideoCacheContentProvider.buildAuthorityUri(getActivity(), VideoCacheContentProvider.VideoCacheUris.VideosUri.contentUri);
        
        final String[] projection = new String[] {"video_title"};
        final String SELECTION = "_id IN (%s)";
        final String ORDER = "_id";
        
        // One ? per id keeps the ids out of the SQL text; for example, ids {4, 9} give the
        // selection "_id IN (?,?)" with the arguments "4" and "9".
        String[] placeHolders = new String[playHistoryIds.length];
        String[] selectionArgs = new String[playHistoryIds.length];
        for (int i = 0; i < playHistoryIds.length; i++) {
            placeHolders[i] = "?";
            selectionArgs[i] = String.valueOf(playHistoryIds[i]);
        }
        final String selection = String.format(SELECTION, TextUtils.join(",", placeHolders));
        
        // Titles come back ordered by _id, not in the order of the given array.
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, ORDER);
        
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        try {
            // Moves before the first row so the loop visits every row from the start.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                adapter.add(cursor.getString(cursor.getColumnIndex("video_title")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // The titles are shown in a ListView from the layout with no click listener, so tapping a
        // title does nothing.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_play_history_remove, null);
        ListView listView = (ListView)view.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.remove_confirmation)
            .setView(view)
            .setPositiveButton(R.string.remove, removeListener)
            .setNegativeButton(R.string.cancel, null)
            .create();
    }
    
    private DialogInterface.OnClickListener removeListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The argument ids, not the listed titles, decide what is deleted.
            long[] videoCacheIds = getArguments().getLongArray(ARG_PLAY_HISTORY_IDS);
            try {
                VideoCachePlayHelper.deletePlayHistories(getActivity(), videoCacheIds);
                Toast.makeText(getActivity(), R.string.videos_removed_from_history, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.error_remove_videos_from_history, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
