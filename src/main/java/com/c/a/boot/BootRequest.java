/*
 * Chainable parameters for BootLoader.startWithRequest. Null fields are filled with defaults
 * there, on a copy made by the copy constructor. buildHost picks the host name and isSecure picks
 * the scheme.
 */
package com.c.a.boot;

import android.net.Uri;
import android.text.TextUtils;

public class BootRequest {
    String host;
    /**
     * When non-empty, used as the whole host name in place of host.
     */
    String company;
    String platform = "android";
    String bundleId;
    String version;
    /**
     * Boxed so that an unset value stays null; isSecure reads null as false.
     */
    Boolean secure;
    Uri uri;
    Integer timeout;
    boolean forceStart = false;
    /**
     * Always null here, so buildHost uses host unchanged.
     */
    private static final String namespacePrefix = null;


    public BootRequest(){

    }

    /**
     * Copies every field so BootLoader can fill defaults without touching the caller's object; the
     * Uri reference is shared, not duplicated.
     */
    public BootRequest(BootRequest request) {
        this();
        this.host = request.host;
        this.company = request.company;
        this.platform = request.platform;
        this.bundleId = request.bundleId;
        this.version = request.version;
        this.secure = request.secure;
        this.uri = request.uri;
        this.timeout = request.timeout;
        this.forceStart = request.forceStart;
    }

    public BootRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public BootRequest setCompany(String company) {
        this.company = company;
        return this;
    }

    /**
     * Company wins over host. Returns null when both are empty, and startWithRequest rejects that.
     * With a non-empty prefix p and host h the result would be p.h.
     */
    String buildHost() {
        String host = null;
        if (!TextUtils.isEmpty(this.company)) {
            host = this.company;
        } else if (!TextUtils.isEmpty(this.host)) {
            if (TextUtils.isEmpty(namespacePrefix)) {
                host = this.host;
            } else {
                host = namespacePrefix + "." + this.host;
            }
        }

        return host;
    }

    public BootRequest setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public BootRequest setBundleId(String bundleId) {
        this.bundleId = bundleId;
        return this;
    }

    public BootRequest setVersion(String version) {
        this.version = version;
        return this;
    }

    public BootRequest setSecure(Boolean secure) {
        this.secure = secure;
        return this;
    }

    boolean isSecure() {
        return Boolean.TRUE.equals(this.secure);
    }

    public BootRequest setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Milliseconds; BootLoader applies it as the connect timeout.
     */
    public BootRequest setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * When true, the fetch starts even if no connected network is reported.
     */
    public BootRequest setForceStart(boolean forceStart) {
        this.forceStart = forceStart;
        return this;
    }

}
