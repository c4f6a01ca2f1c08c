/*
 * Notified by SplashActivity when tryProceed finds an ad ready.
 */
package common.splash;

public interface SplashCallback {
    public void onReady();
}
