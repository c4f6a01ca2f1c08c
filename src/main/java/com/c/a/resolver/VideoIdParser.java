/*
 * Declares one method that pulls a video id out of a Uri.
 */
package com.c.a.resolver;

import android.net.Uri;

public interface VideoIdParser {
	String extractId(Uri uri);
}
