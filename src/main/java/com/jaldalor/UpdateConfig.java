package com.jaldalor;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

public class UpdateConfig {
    /**
     * With a null prefix, resolveHost uses the company unchanged as the host.
     */
    private static final String HOST_PREFIX = null;

    /**
     * Becomes the first path segment of the generated spec URI.
     */
    String platform = "android";

    /**
     * When true, the check runs even if the network is judged unavailable.
     */
    boolean force = false;

    // identifies the app
    String packageName;
    String company;
    String host;

    // current version info
    Integer versionCode;
    /**
     * For the boxed and reference fields here, null means "not set". This lets checkWithConfig
     * tell an unset value apart from 0 or false and fill in its own default.
     */
    Locale locale;

    // https/http
    Boolean secure;

    // timeout
    Integer timeout;

    // custom spec uri
    Uri specUri;

    public UpdateConfig() {
    }

    /**
     * Copies every field. References are shared, not duplicated, and Uri and Locale are immutable
     * types.
     */
    public UpdateConfig(UpdateConfig config) {
        this();

        company = config.company;
        host = config.host;
        platform = config.platform;

        packageName = config.packageName;
        versionCode = config.versionCode;
        locale = config.locale;
        secure = config.secure;

        specUri = config.specUri;
        timeout = config.timeout;
        force = config.force;
    }

    /**
     * Specifies company name, usually the domain name.
     * @param company Company name of the app
     * @return this
     */
    public UpdateConfig setCompany(String company) {
        this.company = company;
        return this;
    }

    /**
     * Specifies host name to check with.
     * A value specified for this property will be used as host to spec file.
     * @param host Host name
     * @return this
     */
    public UpdateConfig setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * An explicit host wins over the company, and empty strings count as unset. Returns null when
     * both are empty.
     */
    String resolveHost() {
        String host = null;

        if (!TextUtils.isEmpty(this.host)) {
            host = this.host;
        } else if (!TextUtils.isEmpty(this.company)) {
            if (TextUtils.isEmpty(HOST_PREFIX)) {
                host = this.company;
            } else {
                host = HOST_PREFIX + "." + this.company;
            }
        }

        return host;
    }

    /**
     * Specifies platform.
     * @param platform Platform name
     * @return this
     */
    public UpdateConfig setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    /**
     * Specifies package name of the app. If not specified, the app package name will be used.
     *
     * @param packageName Package name of the app
     * @return this
     */
    public UpdateConfig setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    /**
     * Specifies version code. If not specified, default value will be used.
     * @param versionCode Version code of the app
     * @return this
     */
    public UpdateConfig setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    /**
     * Specifies locale. If not specified, default locale will be used.
     *
     * @param locale Locale of the app
     * @return this
     */
    public UpdateConfig setLocale(Locale locale) {
        this.locale = locale;
        return this;
    }

    /**
     * Specifies whether to use HTTPS. Defaults to false.
     *
     * @param secure true if it should use HTTPS, false for HTTP only
     * @return this
     */
    public UpdateConfig setSecure(Boolean secure) {
        this.secure = secure;
        return this;
    }

    /**
     * A null setting means plain HTTP.
     */
    boolean isSecure() {
        return Boolean.TRUE.equals(secure);
    }

    /**
     * Sets timeout. Default is 10 seconds.
     * @param timeout Timeout in millisec
     * @return this
     */
    public UpdateConfig setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Sets URI to fetch spec file. If not specified, URI will be automatically generated from other
     * parameters such as {@link #setHost}.
     *
     * @param uri Uri to spec file JSON
     * @return this
     */
    public UpdateConfig setSpecUri(Uri uri) {
        this.specUri = uri;
        return this;
    }

    /**
     * Sets flag to check for update even when network status is determined to be unavailable.
     *
     * @param value Flag to ignore network status
     * @return this
     */
    public UpdateConfig setForce(boolean value) {
        this.force = value;
        return this;
    }
}
