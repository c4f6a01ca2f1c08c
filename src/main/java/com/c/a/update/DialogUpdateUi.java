/*
 * Default UpdateListener that drives an update check with Android dialogs. onCheckStarted shows a
 * cancelable spinner whose cancel calls back into the checker. onResult or onError dismisses it
 * and then shows an update offer, a "no update" note or an error note. Each label is looked up as
 * a string resource with a fixed prefix, falling back to an English default.
 */
package com.c.a.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

public class DialogUpdateUi implements UpdateListener {
  private ProgressDialog progressDialog;
  private Context context;
  /**
   * Whether a check that finds nothing still tells the user; UpdateChecker's boolean constructor
   * passes its forced flag here.
   */
  private boolean showNoUpdate;

  private DialogUpdateUi() {
  }

  public DialogUpdateUi(Context context) {
    this(context, true);
  }

  public DialogUpdateUi(Context context, boolean showNoUpdate) {
    this.context = context;
    this.showNoUpdate = showNoUpdate;
  }
  
  public Context getContext() {
    return context;
  }

  public void setShowNoUpdate(boolean showNoUpdate) {
    this.showNoUpdate = showNoUpdate;
  }

  public boolean isShowNoUpdate() {
    return showNoUpdate;
  }

  @Override
  public boolean isNetworkAllowed(UpdateChecker checker, NetworkInfo info) {
    return info.isConnected();
  }

  @Override
  public void onCheckStarted(final UpdateChecker checker) {
    // Indeterminate and cancelable. Cancelling the spinner cancels the task, which then reaches
    // onError with STATUS_CANCELLED.
    progressDialog = ProgressDialog.show(context, null,
      getText("checking", "Checking for update..."), true, true, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          checker.cancel();
        }
      });
  }

  @Override
  public void onResult(UpdateChecker checker, final UpdateChecker.UpdateInfo info) {
    dismissProgress();
    if (info.isUpdateAvailable())
      showUpdateDialog(info);
    else
      showNoUpdateMessage();
  }

  protected void showUpdateDialog(final UpdateChecker.UpdateInfo info) {
    // The format uses the device locale and fills in the version name, e.g. "Version 2.1 is
    // available!". The Later button only closes the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setCancelable(false).setMessage(
      String.format(context.getResources().getConfiguration().locale, getText("available", "Version %s is available!"), info.getVersionName())).setPositiveButton(getText("button_update", "Update"),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          openUri(info.getUpdateUri());
        }
      }).setNegativeButton(getText("button_later", "Later"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    // The Detail button appears only when the server gave a detail URI.
    if (info.getDetailUri() != null) {
      builder.setNeutralButton(getText("button_detail", "Detail"), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          openUri(info.getDetailUri());
        }
      });
    }
    builder.show();
  }

  protected void openUri(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    getContext().startActivity(intent);
  }

  protected void showNoUpdateMessage() {
    if (showNoUpdate) {
      newDialogBuilder().setMessage(getText("not_available", "No new update found.")
      ).show();
    }
  }

  @Override
  public void onError(UpdateChecker checker, int status) {
    dismissProgress();
    showError(status);
  }

  protected void showError(int status) {
    // A cancel came from the user, so no error dialog is shown for it.
    if (status != UpdateChecker.STATUS_CANCELLED) {
      newDialogBuilder().setMessage(getText("error", "Failed to check for update.")
      ).show();
    }
  }

  protected ProgressDialog getProgressDialog() {
    return progressDialog;
  }

  protected void dismissProgress() {
    getProgressDialog().dismiss();
  }

  protected AlertDialog.Builder newDialogBuilder() {
    return new AlertDialog.Builder(getContext()).setCancelable(false).setPositiveButton(
      getText("button_ok", "OK"), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
  }

  private int getResourceId(String key) {
    return context.getResources().getIdentifier(resourceKey(key), "string", context.getPackageName());
  }

  private String resourceKey(String key) {
    return "com_seasgarden_UpdateChecker_" + key;
  }

  protected String getText(String key) {
    // With no default given, the resource name itself becomes the fallback text.
    return getText(key, resourceKey(key));
  }

  protected String getText(String key, String defaultText) {
    String text = null;
    try {
      int id = getResourceId(key);
      // A missing resource gives id 0, and getString(0) throws Resources.NotFoundException. That
      // exception is caught silently so the default is returned; other failures are logged.
      text = context.getString(id);
    } catch (Resources.NotFoundException e) {
    } catch (Exception e) {
      Log.w(UpdateChecker.TAG, e);
    }
    return (text == null) ? defaultText : text;
  }
}
