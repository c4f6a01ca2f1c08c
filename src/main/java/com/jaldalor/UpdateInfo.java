package com.jaldalor;

import android.net.Uri;

import java.util.Locale;

/**
 * Result information from the update check.
 */
public interface UpdateInfo {
    /**
     * Determines whether there's a new update available, i.e. the remote version code
     * is greater than the currently installed version code.
     *
     * @return true if there's an update available, false otherwise
     */
    boolean isUpdateAvailable();

    /**
     * Retrieves the new version's name.
     *
     * @return Version name
     */
    String getVersionName();

    /**
     * Retrieves the new version's integer value used to compare versions.
     *
     * @return Integer value for version, which should be greater than the currently installed version code
     */
    int getVersionCode();

    /**
     * Gets detail URI that shows more information about the new version.
     *
     * @return Detail URI
     */
    Uri getDetailUri();

    /**
     * Retrieves the download URI.
     *
     * @return Download URI, if present
     */
    Uri getDownloadUri();

    /**
     * Retrieves the localized message string.
     *
     * @return Version message
     */
    String getLocalizedMessage();

    /**
     * Gets message for the given locale
     *
     * @param locale Locale to get message for
     * @return Message string
     */
    String getMessage(Locale locale);

    /**
     * Determines whether the new version is newer than the given version code.
     * @param version Version code to be compared to
     * @return true if the new version code is greater, false otherwise
     */
    boolean isNewerThan(int version);
}
