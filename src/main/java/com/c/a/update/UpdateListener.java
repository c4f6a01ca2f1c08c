/*
 * Callbacks an UpdateChecker uses to gate the network, announce a check and report its result or
 * error.
 */
package com.c.a.update;

import android.net.NetworkInfo;

public interface UpdateListener {
  boolean isNetworkAllowed(UpdateChecker checker, NetworkInfo info);
  void onCheckStarted(UpdateChecker checker);
  void onResult(UpdateChecker checker, UpdateChecker.UpdateInfo info);
  void onError(UpdateChecker checker, int status);
}
