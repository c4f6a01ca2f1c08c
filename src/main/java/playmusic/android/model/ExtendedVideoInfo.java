/*
 * Adds nothing to VideoInfo; it differs only by its type.
 */
package playmusic.android.model;

public class ExtendedVideoInfo extends VideoInfo {
}
