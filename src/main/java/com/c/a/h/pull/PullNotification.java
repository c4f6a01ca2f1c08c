/*
 * Shows a pulled notice once per sequence number. pull() hands a copy of the stored options to a
 * PullJob, stamped with the last seen sequence, and registers this object as the job's listener.
 * onResult drops any result whose sequence is not above the stored one and asks the optional
 * Listener whether to show it. show() then builds a dialog that only its buttons can close and
 * raises the stored sequence.
 */
package com.c.a.h.pull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.app.android.notification.PullJob;
import com.app.android.notification.PullListener;
import com.app.android.notification.PullOptions;
import com.app.android.notification.PullResult;

public class PullNotification implements PullListener {
  private Context context;
  private PullOptions options;
  private Listener listener;
  /**
   * Stays null until getPreferences() opens the "PullNotification" file; setPreferences() can
   * replace it so the sequence is kept elsewhere.
   */
  private SharedPreferences preferences;
  /**
   * Key of the last shown sequence. getSequence() reads 0 when it is absent, so a result needs a
   * sequence of at least 1 to be shown.
   */
  private static final String sequenceKey = "sequence";
  
  public static PullNotification create(Context context) {
    return create(context, (String) null, (String) null);
  }

  public static PullNotification create(Context context, Listener listener) {
    return create(context, null, null, listener);
  }

  public static PullNotification create(Context context, String name, String category) {
    return create(context, name, category, null);
  }

  public static PullNotification create(Context context, String name, String category, Listener listener) {
    return new PullNotification(context, name, category, listener);
  }

  public static PullNotification create(Context context, PullOptions options, Listener listener) {
    return new PullNotification(context, options, listener);
  }

  private PullNotification(Context context, String name, String category, Listener listener) {
    this(context, new PullOptions().setCategory(category).setName(name), listener);
  }

  private PullNotification(Context context, PullOptions options, Listener listener) {
    this.context = context;
    this.listener = listener;
    // The options are copied so later changes to the caller's object do not reach this
    // notification; null becomes default options.
    this.options = (options == null) ? new PullOptions() : new PullOptions(options);
  }

  public Listener getListener() {
    return listener;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public SharedPreferences getPreferences() {
    if (preferences == null)
      preferences = context.getSharedPreferences("PullNotification", Context.MODE_PRIVATE);
    return preferences;
  }

  public void setPreferences(SharedPreferences preferences) {
    this.preferences = preferences;
  }

  public void pull() {
    PullJob job = new PullJob(context);
    // Sends the stored sequence on a fresh copy, leaving the base options unchanged between pulls.
    PullOptions o = new PullOptions(options).setSequence(getSequence());
    job.setListener(this);
    job.execute(o);
  }

  public long getSequence() {
    return getPreferences().getLong(sequenceKey, 0);
  }

  public void setSequence(long sequence) {
    getPreferences().edit().putLong(sequenceKey, sequence).commit();
  }

  /**
   * Only raises the stored value: stored 5 and result 3 keeps 5, while stored 3 and result 5
   * stores 5. The commit runs either way.
   */
  public void updateSequence(PullResult result) {
    long sequence = result.getSequence();
    SharedPreferences.Editor editor = getPreferences().edit();
    if (getSequence() < sequence)
      editor.putLong(sequenceKey, result.getSequence());
    editor.commit();
  }

  public Dialog createDialog(final Context context, final PullResult result) {
    final PullNotification notification = this;
    // Non-cancelable and not closed by outside touches, so the notice closes only through a button
    // and the listener always hears a choice.
    AlertDialog dialog = new AlertDialog.Builder(context).setCancelable(false).setMessage(result.getMessage()).setPositiveButton(resolveText(context, result.getPositiveText(), "ok", "OK"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null)
          listener.onConfirm(notification, result);
        // The URI is opened even after onConfirm, so the listener cannot stop it; a notice without
        // one only closes.
        if (result.getUri() != null)
          openUri(context, result.getUri());
      }
    }).setNegativeButton(resolveText(context, result.getNegativeText(), "cancel", "Cancel"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null)
          listener.onDecline(notification, result);
      }
    }).create();
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  public void show(PullResult result) {
    show(context, result);
  }

  public void show(Context context, PullResult result) {
    // The sequence is stored when the dialog appears, not when a button is pressed, so onResult
    // will not offer a displayed notice again.
    createDialog(context, result).show();
    updateSequence(result);
  }

  private String resolveText(Context context, String text, String key, String defaultText) {
    String result = text;
    // Empty or null server text falls back to a string resource named PullNotification_ plus the
    // key, e.g. PullNotification_ok, then to the built-in default.
    if (TextUtils.isEmpty(result)) {
      // get from resource
      String name = "PullNotification_" + key;
      int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
      if (resId != 0)
        result = context.getResources().getString(resId);
      else
        result = defaultText;
    }
    return result;
  }

  private void openUri(Context context, Uri uri) {
    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
  }

  @Override
  public boolean isNetworkAllowed(PullJob job, NetworkInfo info) {
    // Pulls over any connected network, whatever its type.
    return info.isConnected();
  }

  @Override
  public void onPullStarted(PullJob job) {
  }

  @Override
  public void onResult(PullJob job, PullResult result) {
    // With stored 7, a result of 7 is skipped as already seen; a result of 8 goes on to
    // shouldShow.
    if (result.getSequence() <= getSequence())
      return;
    // With no listener every new result is shown. When shouldShow returns false the stored
    // sequence stays unchanged, so the same result is offered again on the next pull.
    if (listener == null || listener.shouldShow(this, result))
      show(result);
  }

  @Override
  public void onError(PullJob job, int error) {
  }
  
  /**
   * Shows every result and ignores both buttons.
   */
  public static class DefaultListener implements Listener {
    @Override
    public boolean shouldShow(PullNotification notification, PullResult result) {
      return true;
    }

    @Override
    public void onConfirm(PullNotification notification, PullResult result) {
    }

    @Override
    public void onDecline(PullNotification notification, PullResult result) {
    }
  }

  public interface Listener {
    boolean shouldShow(PullNotification notification, PullResult result);
    void onConfirm(PullNotification notification, PullResult result);
    void onDecline(PullNotification notification, PullResult result);
  }
}
