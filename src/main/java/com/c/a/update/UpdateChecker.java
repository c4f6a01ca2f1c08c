/*
 * Fetches a JSON document over HTTP to find a newer version of the running app and reports through
 * an UpdateListener. The constructor reads the installed version and a fallback check URI from
 * manifest meta-data. startCheck picks the explicit URI or that fallback, tests the network unless
 * forced, marks itself running and starts an AsyncTask. The task downloads and parses off the main
 * thread, then onTaskDone clears the flag and passes the UpdateResult to onError or onResult.
 */
package com.c.a.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.app.core.StreamUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateChecker {
  static final String TAG = "UpdateChecker";
  /**
   * Status codes passed to UpdateListener.onError; only STATUS_OK counts as success.
   */
  static final int STATUS_OK = 0;
  static final int STATUS_NO_RESULT = 1;
  static final int STATUS_CANCELLED = 2;
  static final int STATUS_FAILED = 3;

  private Context context;
  private Uri checkUri;
  private Uri fallbackUri;
  private UpdateListener ui;
  /**
   * Skips the network test in canCheck; the boolean constructor also passes this value as the
   * dialog's showNoUpdate.
   */
  private boolean forced;
  private int versionCode;
  private String versionName;
  private UpdateTask task;
  /**
   * Set by startCheck and cleared in onTaskDone, so one checker runs one check at a time.
   */
  private boolean running;

  private UpdateChecker() {}
  
  public UpdateChecker(Context context) {
    this.context = context;
    readPackageInfo();
  }

  public UpdateChecker(Context context, UpdateListener ui) {
    this(context);
    setUi(ui);
  }
  
  public UpdateChecker(Context context, boolean forced) {
    this(context, new DialogUpdateUi(context, forced));
  }

  public Context getContext() {
    return context;
  }

  public Uri getCheckUri() {
    return checkUri;
  }

  public void setCheckUri(Uri checkUri) {
    this.checkUri = checkUri;
  }

  public void setCheckUri(String checkUri) {
    setCheckUri(Uri.parse(checkUri));
  }

  private Uri getFallbackUri() {
    return fallbackUri;
  }

  public UpdateListener getUi() {
    return ui;
  }

  public void setUi(UpdateListener ui) {
    this.ui = ui;
  }

  int getVersionCode() {
    return versionCode;
  }

  String getVersionName() {
    return versionName;
  }

  public boolean isForced() {
    return forced;
  }

  public void setForced(boolean forced) {
    this.forced = forced;
  }

  private void readPackageInfo() {
    PackageInfo packageInfo = null;
    PackageManager packageManager = context.getPackageManager();
    String packageName = context.getPackageName();
    try {
      packageInfo = packageManager.getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG, e);
    }
    versionCode = packageInfo.versionCode;
    versionName = packageInfo.versionName;

    ApplicationInfo app = null;
    try {
      app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    if (app != null && app.metaData != null) {
      // Manifest meta-data value that resolveUri uses when setCheckUri was never called.
      String url = app.metaData.getString("com.seasgarden.UpdateChecker.VersionInfoUri");
      if (url != null)
        fallbackUri = Uri.parse(url);
    }
  }

  /**
   * Returns true only when a check was started. A missing URI or a refused network returns false
   * without any listener callback, and a call while a check is running throws
   * IllegalStateException.
   */
  public boolean startCheck() {
    boolean result = false;
    // Without a UI the default dialogs are used, so the listener is set once a check starts.
    if (ui == null)
      ui = new DialogUpdateUi(context);
    Uri uri = resolveUri();
    if (uri == null) {
      Log.w(TAG, "uri unspecified.");
    } else if (canCheck()) {
      if (running)
        throw new IllegalStateException("already running");
      running = true;
      // The spinner is shown before the task starts, so onResult and onError have it to dismiss.
      ui.onCheckStarted(this);
      task = executeFetch(uri);
      result = true;
    }
    return result;
  }

  private UpdateTask executeFetch(final Uri checkUri) {
    final UpdateChecker checker = this;
    final UpdateTask task = new UpdateTask() {
      @Override
      protected UpdateResult doInBackground(Uri... params) {
        // Runs on a worker thread; a missing or unparsable document becomes STATUS_FAILED.
        return fetchResult(params);
      }

      @Override
      protected void onPostExecute(UpdateResult result) {
        handleResult(result);
      }

      protected UpdateResult fetchResult(Uri... uris) {
        JSONObject json = fetchJson(uris[0]);
        if (json == null)
          return new UpdateResult(STATUS_FAILED);
        else
          return new UpdateResult(json, checker);
      }

      @Override
      protected void onCancelled() {
        onTaskDone(this, new UpdateResult(STATUS_CANCELLED));
      }

      protected void handleResult(UpdateResult result) {
        // A null result becomes STATUS_NO_RESULT so onTaskDone always gets a status.
        if (result == null)
          result = new UpdateResult(STATUS_NO_RESULT);
        onTaskDone(this, result);
      }
    };
    task.execute(checkUri);
    return task;
  }

  private JSONObject fetchJson(Uri uri) {
    JSONObject result = null;
    byte[] data = null;
    Log.d(TAG, "fetch " + uri.toString());
    try {
      data = download(uri);
    } catch (ClientProtocolException e) {
      Log.w(TAG, e);
    } catch (IllegalStateException e) {
      Log.w(TAG, e);
    } catch (IOException e) {
      Log.w(TAG, e);
    }
    if (data != null) {
      try {
        // A body whose first value is not a JSON object, or is not valid JSON, fails the cast or
        // the parse and leaves the result null.
        result = (JSONObject) new JSONTokener(new String(data)).nextValue();
      } catch (Exception e) {
        Log.w(TAG, e);
      }
    }
    return result;
  }

  private byte[] download(Uri uri) throws IOException, ClientProtocolException {
    byte[] result = null;
    HttpGet get = new HttpGet(uri.toString());
    DefaultHttpClient client = new DefaultHttpClient();
    try {
      HttpResponse resp = client.execute(get);
      if (resp != null) {
        int status = resp.getStatusLine().getStatusCode();
        // Only status 200 is accepted; anything else yields null, which fetchJson turns into
        // STATUS_FAILED.
        if (status != 200) {
          Log.w(TAG, "unexpected status code: " + status);
        } else {
          HttpEntity entity = resp.getEntity();
          // Bodies declared larger than getMaxBytes(), 1048576 bytes, are refused before reading.
          // An unknown length is reported as negative and so passes this check.
          if (entity.getContentLength() > getMaxBytes()) {
            Log.w(TAG, "content-length too long (" + entity.getContentLength() + ")");
          } else {
            result = StreamUtils.readAll(entity.getContent());
          }
        }
      }
    } finally {
      // Runs in finally so the connection is released whether the request succeeded or threw.
      client.getConnectionManager().shutdown();
    }
    return result;
  }

  public long getMaxBytes() {
    return 1024 * 1024;
  }

  private void onTaskDone(UpdateTask task, UpdateResult result) {
    // Cleared before the listener runs, so a listener may start a new check from its callback.
    running = false;
    if (result.hasError())
      ui.onError(this, result.getStatus());
    else
      ui.onResult(this, result);
  }

  public boolean cancel() {
    // Returns false when no check was started. After a successful cancel the task ends through
    // onCancelled instead of onPostExecute.
    return (task == null) ? false : task.cancel(true);
  }

  private boolean canCheck() {
    boolean result;
    if (isForced())
      result = true;
    else {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNet = cm.getActiveNetworkInfo();
      // With no active network the check is refused without asking the listener.
      if (activeNet == null) {
        Log.w(TAG, "getActiveNetworkInfo() => null");
        result = false;
      } else {
        result = ui.isNetworkAllowed(this, activeNet);
      }
    }
    return result;
  }

  private Uri resolveUri() {
    Uri result = getCheckUri();
    if (result == null)
      result = getFallbackUri();
    return result;
  }

  private static abstract class UpdateTask extends AsyncTask<Uri, Void, UpdateResult> {
  }

 static class UpdateResult implements UpdateInfo {
    private int status;
    private boolean updateAvailable;
    private String versionName;
    private int versionCode;
    private Uri updateUri;
    private Uri detailUri;
    private JSONObject extra;

   private UpdateResult() {
   }
    
   UpdateResult(int status) {
      this.status = status;
    }

    /**
     * The document's "package" must equal this app's package name. If it does not, or if
     * versionName, a positive versionCode or updateUri is missing, the status becomes
     * STATUS_FAILED.
     */
    UpdateResult(JSONObject json, UpdateChecker checker) {
      boolean ok;
      if (checker.getContext().getPackageName().equals(json.optString("package", null)))
        ok = true;
      else
        ok = false;
      if (ok) {
        versionName = json.optString("versionName", null);
        versionCode = json.optInt("versionCode", -1);
        String url;
        url = json.optString("updateUri", null);
        updateUri = (url == null) ? null : Uri.parse(url);
        url = json.optString("detailUri", null);
        detailUri = (url == null) ? null : Uri.parse(url);
        extra = json.optJSONObject("extra");
        // A missing extra object becomes empty, so getExtra() is non-null on success.
        if (extra == null)
          extra = new JSONObject();
        ok = (versionName != null && versionCode > 0 && updateUri != null);
      }
      if (!ok) {
        status = STATUS_FAILED;
      } else {
        // Compares version codes only: with 5 installed, a served 7 means an update, while a
        // served 5 or 4 means none.
        updateAvailable = (checker.getVersionCode() < versionCode);
      }
    }

    public boolean hasError() {
      return status != STATUS_OK;
    }

    public int getStatus() {
      return status;
    }

    @Override
    public boolean isUpdateAvailable() {
      return updateAvailable;
    }

    @Override
    public String getVersionName() {
      return versionName;
    }

    @Override
    public int getVersionCode() {
      return versionCode;
    }

    @Override
    public Uri getUpdateUri() {
      return updateUri;
    }

    @Override
    public Uri getDetailUri() {
      return detailUri;
    }

    @Override
    public JSONObject getExtra() {
      return extra;
    }
  }

  /**
   * Read-only view of a successful result as handed to UpdateListener.onResult.
   */
  public interface UpdateInfo {
    boolean isUpdateAvailable();
    String getVersionName();
    int getVersionCode();
    Uri getUpdateUri();
    Uri getDetailUri();
    JSONObject getExtra();
  }
}
