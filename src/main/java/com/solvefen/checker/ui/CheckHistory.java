package com.solvefen.checker.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.jaldalor.UpdateChecker;

/**
 * Class that manages state and timestamps used to determine whether the update needs to be checked.
 * This class records time, status and app version under ${keyPrefix}lastCheckedStats keys in SharedPreferences used.
 *
 * @see com.solvefen.checker.ui.UpdateManager
 */
public class CheckHistory {
    /**
     * Each status selects the wait, in seconds, before the next check: SHORT and MEDIUM default to
     * 86400 (one day), LONG to 604800 (seven days).
     */
    public static final int STATUS_SHORT = 1;
    public static final int STATUS_MEDIUM = 2;
    public static final int STATUS_LONG = 3;

    /**
     * Stored after a backward clock jump and treated like STATUS_SHORT. It is never accepted by
     * saveRecord.
     */
    private static final int UNSET_STATUS = 0;

    private static final int FIRST_STATUS = STATUS_SHORT;
    private static final int LAST_STATUS = STATUS_LONG;

    private static final String KEY_TIME = "time";
    private static final String KEY_STATUS = "status";
    private static final String KEY_VERSION = "version";

    private SparseArray<Long> intervals = new SparseArray<>();

    private int appVersion;

    private SharedPreferences prefs;
    private String keyPrefix;

    private CheckHistory() {
    }

    /**
     * Constructs a record management object.
     *
     * @param appVersion    Version code of current app
     * @param prefs         SharedPreferences for the file used to store the record
     * @param namePrefix      Prefix for the keys used for the record
     */
    public CheckHistory(int appVersion, SharedPreferences prefs, String namePrefix) {
        this.appVersion = appVersion;
        this.prefs = prefs;
        // E.g. an empty prefix gives keys such as "lastCheckedStats.time".
        this.keyPrefix = namePrefix + "lastCheckedStats.";

        intervals.put(STATUS_SHORT, 86400L);
        intervals.put(STATUS_MEDIUM, 86400L);
        intervals.put(STATUS_LONG, 86400L * 7);
    }

    public CheckHistory(Context context) {
        this(UpdateChecker.getVersionCode(context), context.getSharedPreferences("UpdateChecker", Context.MODE_PRIVATE), "");
    }

    private void validateStatus(int status) {
        if (status < FIRST_STATUS || status > LAST_STATUS) {
            throw new IllegalArgumentException();
        }
    }

    private String prefixedKey(String key) {
        return keyPrefix + key;
    }

    /**
     * Gets the elapsed time, in seconds, before next update will be executed for the given status value from the record.
     *
     * @param status The status value to inquire
     * @return The elapsed time, in seconds
     */
    public long getInterval(int status) {
        validateStatus(status);
        return intervals.get(status);
    }

    private long intervalMillis(int status) {
        // Seconds to milliseconds, computed as a long. E.g. 86400 * 1000 = 86,400,000.
        return intervals.get(status) * 1000;
    }

    /**
     * Sets interval between checks in seconds.
     *
     * @param status Status value to set interval for
     * @param secs Interval in seconds to wait before next check
     */
    public void setInterval(int status, long secs) {
        validateStatus(status);
        intervals.put(status, secs);
    }

    public void recordStatus(int status) {
        saveRecord(System.currentTimeMillis(), status);
    }

    /**
     * Saves timestamp and status pair in the record.
     *
     * @param time Timestamp to record
     * @param status Status code to determine the interval between the next update
     */
    public void saveRecord(long time, int status) {
        validateStatus(status);

        // commit writes synchronously on the calling thread.
        prefs.edit()
                .putLong(prefixedKey(KEY_TIME), time)
                .putInt(prefixedKey(KEY_STATUS), status)
                .putInt(prefixedKey(KEY_VERSION), getAppVersion())
                .commit();
    }

    /**
     * Checks if the elapsed time since the last update check indicates the check should be done.
     *
     * @return true if the next update should be done, false otherwise
     */
    public boolean isCheckDue() {
        return System.currentTimeMillis() >= nextCheckTime();
    }

    private long nextCheckTime() {
        long now = System.currentTimeMillis();
        // Without a valid record, the due time is Long.MIN_VALUE + 86,400,000. This is far in the
        // past, so a check is due at once, and adding a positive interval cannot overflow.
        long startTime = Long.MIN_VALUE;
        int status = UNSET_STATUS;

        Record last = loadRecord();
        if (last != null) {
            startTime = last.time;
            status = last.status;
        }

        // A stored time in the future resets the record to now, so a clock set back does not
        // postpone checks indefinitely.
        if (now < startTime) {
            // clock must have gone backward.
            prefs.edit()
                    .putInt(prefixedKey(KEY_STATUS), UNSET_STATUS)
                    .putLong(prefixedKey(KEY_TIME), now)
                    .commit();
            startTime = now;
            status = UNSET_STATUS;
        }

        if (status == UNSET_STATUS) status = STATUS_SHORT;

        return startTime + intervalMillis(status);
    }

    private int getAppVersion() {
        return appVersion;
    }

    private Record loadRecord() {
        Record last;

        int version = prefs.getInt(prefixedKey(KEY_VERSION), -1);
        int status = prefs.getInt(prefixedKey(KEY_STATUS), UNSET_STATUS);
        long time = prefs.getLong(prefixedKey(KEY_TIME), 0);
        // A record written by another app version is ignored, so a check becomes due right after
        // an upgrade. Out-of-range statuses are ignored too.
        if (version != getAppVersion() || status < FIRST_STATUS || status > LAST_STATUS) {
            last = null;
        } else {
            last = new Record();
            last.time = time;
            last.status = status;
        }
        return last;
    }

    public void clear() {
        this.prefs.edit()
                .remove(prefixedKey(KEY_VERSION))
                .remove(prefixedKey(KEY_STATUS))
                .remove(prefixedKey(KEY_TIME))
                .commit();
    }

    private static class Record {
        long time;
        int status;
    }
}
