/*
 * Runs the dialogs around an update check: an indeterminate, cancelable progress dialog while it
 * runs, closed on success or failure, then an alert for no update or for failure. Cancelling the
 * progress dialog stops the checker, reports onCheckError to the manager's ExtendedCallback and
 * sets cancelled, which suppresses the update, no-update and error dialogs from then on. OK on the
 * error alert reports onCheckError, and OK on the no-update alert reports onNoUpdate. Texts come
 * from StringResolver with English fallbacks.
 */
package com.solvefen.checker.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.jaldalor.UpdateChecker;
import com.jaldalor.UpdateInfo;

class ExtendedUpdateListener extends DefaultUpdateListener {

	private StringResolver strings;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Set only in the progress dialog's cancel listener and never cleared, so after one cancel
	 * this listener shows none of its later dialogs.
	 */
	private boolean cancelled;
	
	public ExtendedUpdateListener(UpdateManager manager) {
		super(manager);
		
		strings = new StringResolver(manager.getContext());
	}
	
	public UpdateManager.ExtendedCallback getExtendedCallback() {
		// A null callback casts to null, which every caller here checks; a non-null callback of
		// another type throws ClassCastException.
		return (UpdateManager.ExtendedCallback)super.getCallback();
	}
	
	@Override
	public void onCheckStarted(final UpdateChecker checker) {
		progressDialog = ProgressDialog.show(
				getContext(),
				null,
				this.strings.getStringOrDefault("checking", "Checking for update..."),
				true,
				true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Set before cancelling the checker, so any result that still arrives is
						// kept from showing its dialog.
						cancelled = true;
						checker.cancel();
						UpdateManager.ExtendedCallback callback = getExtendedCallback();
						if( callback != null ) {
							callback.onCheckError(getManager());
						}
					}
				});
		
		progressDialog.show();
	}

	@Override
	public void onCheckSucceeded(UpdateChecker checker, UpdateInfo info) {
		dismissProgressDialog();
		
		super.onCheckSucceeded(checker, info);
	}

	@Override
	protected void handleUpdate(UpdateInfo info) {
		if (!cancelled) {
			super.handleUpdate(info);
		}
	}
	
	@Override
	protected void handleNoUpdate() {
		// The superclass step runs even after a cancel; only the alert below is skipped.
		super.handleNoUpdate();
		
		if( !cancelled ) {
			// Replacing the builder's OK button makes this alert report onNoUpdate instead of
			// onCheckError.
			createErrorDialogBuilder()
					.setMessage(this.strings.getStringOrDefault("not_available", "No new update found."))
					.setPositiveButton(
							strings.getStringOrDefault("button_ok", "OK"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									UpdateManager.ExtendedCallback callback = getExtendedCallback();
									if( callback != null ) {
										callback.onNoUpdate(getManager());
									}
								}
							})
					.show();
		}
	}

	@Override
	public void onCheckFailed(UpdateChecker checker, int errorCode) {
		dismissProgressDialog();
		
		super.onCheckFailed(checker, errorCode);

		showErrorMessage(errorCode);
	}
	
	protected void showErrorMessage(int errorCode) {
		// RESULT_CANCELLED never gets this dialog, and neither does a check the user cancelled.
		if( errorCode != UpdateChecker.RESULT_CANCELLED && !cancelled ) {
			createErrorDialogBuilder()
					.setMessage(this.strings.getStringOrDefault("error", "Failed to check for update."))
					.show();
		}		
	}

	protected ProgressDialog getProgressDialog() {
		return progressDialog;
	}
	
	protected void dismissProgressDialog() {
		ProgressDialog dialog = getProgressDialog();
		// Null until onCheckStarted has run.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Not cancelable, so the only way out is OK, which reports onCheckError to the callback unless
	 * the caller sets its own OK button, as handleNoUpdate does.
	 */
	protected AlertDialog.Builder createErrorDialogBuilder() {
		return new AlertDialog.Builder(getContext())
				.setCancelable(false)
				.setPositiveButton(
						strings.getStringOrDefault("button_ok", "OK"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								UpdateManager.ExtendedCallback callback = getExtendedCallback();
								if( callback != null ) {
									callback.onCheckError(getManager());
								}
							}
						});
	}
}
