package com.jaldalor;

import android.net.NetworkInfo;

/**
 * A listener interface to receive update check result.
 * <p/>
 * When update check starts, {@link #onCheckStarted} will be called.
 * Either {@link #onCheckSucceeded} or {@link #onCheckFailed} will be called next depending on the result.
 * <p/>
 * Before beginning the check, {@link #isCheckAllowed} is called to determine whether to proceed or not.
 *
 * @see com.jaldalor.UpdateChecker
 */
public interface UpdateListener {
    /**
     * Called when update check starts.
     * @param checker Update checker
     */
    public void onCheckStarted(UpdateChecker checker);

    /**
     * Called when update check failed.
     *
     * @param checker Update checker
     * @param status Status value indicating failure reason with one of {@link UpdateChecker#RESULT_NO_RESPONSE},
     *               {@link UpdateChecker#RESULT_CANCELLED}, {@link UpdateChecker#RESULT_ERROR}.
     */
    public void onCheckFailed(UpdateChecker checker, int status);

    /**
     * Called when the result is ready.
     *
     * @param checker Update checker
     * @param response The result of the update check
     */
    public void onCheckSucceeded(UpdateChecker checker, UpdateInfo response);

    /**
     * Called to determine whether the check should proceed or not based on the network status informed.
     * @param info Current network status
     * @return true if the check should proceed, false otherwise
     */
    public boolean isCheckAllowed(UpdateChecker checker, NetworkInfo info);
}
