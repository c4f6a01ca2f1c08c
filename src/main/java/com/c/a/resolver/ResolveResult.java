/*
 * Outcome of a resolve: either a stream Uri with title, file name and extras, or an error code and
 * message. It is built only through the static create and createError factories. Success results
 * sanitize the title and file name and always carry a non-null extras Bundle. Error results leave
 * uri, names and extras null.
 */
package com.c.a.resolver;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class ResolveResult {
    /**
     * Error codes start at 1, so getErrorCode() returning 0 marks a success result.
     */
    public static final int ERROR_NOT_FOUND = 1;
    public static final int ERROR_INVALID_INPUT = 2;
    private ResolverRegistry.Resolver resolver;
    private Uri uri;
    private String title;
    private String fileName;
    private int errorCode;
    private String errorMessage;
    private Bundle extras;

    public static ResolveResult create(ResolverRegistry.Resolver resolver, Uri uri, String title, String fileName) {
        return create(resolver, uri, title, fileName, null);
    }

    public static ResolveResult create(ResolverRegistry.Resolver resolver, Uri uri, String title, String fileName, Bundle extras) {
        return new ResolveResult(resolver, uri, title, fileName, extras);
    }

    public static ResolveResult createError(ResolverRegistry.Resolver resolver, int errorCode) {
        return createError(resolver, errorCode, null);
    }

    public static ResolveResult createError(ResolverRegistry.Resolver resolver, int errorCode, String errorMessage) {
        return new ResolveResult(resolver, errorCode, errorMessage);
    }

    private ResolveResult() {
    }

    private ResolveResult(ResolverRegistry.Resolver resolver, Uri uri, String title, String fileName, Bundle extras) {
        this.resolver = resolver;
        this.uri = uri;
        this.title = this.sanitizeFileName(title);
        this.fileName = this.sanitizeFileName(fileName);
        this.extras = extras == null ? new Bundle() : extras;
    }

    private ResolveResult(ResolverRegistry.Resolver resolver, int errorCode, String errorMessage) {
        this.resolver = resolver;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Slashes become dashes, so a name cannot point into a subdirectory; for example "AC/DC
     * live.mp4" becomes "AC-DC live.mp4". Null passes through unchanged.
     */
    private String sanitizeFileName(String fileName) {
        if (fileName != null) {
            fileName = fileName.replace('/', '-');
            fileName = new File(fileName).getName();
        }

        return fileName;
    }

    public ResolverRegistry.Resolver getResolver() {
        return this.resolver;
    }

    public Uri getUri() {
        return this.uri;
    }

    public String getTitle() {
        return this.title;
    }

    public String getFileName() {
        return this.fileName;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Never null on success results, always null on error results.
     */
    public Bundle getExtras() {
        return this.extras;
    }
}
