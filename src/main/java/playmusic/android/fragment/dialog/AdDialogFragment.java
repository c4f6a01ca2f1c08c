package playmusic.android.fragment.dialog;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Base of the dialogs that embed an ad view (VideoPlayDialog).
 */
public class AdDialogFragment extends SherlockDialogFragment {
}
