/*
 * Posts a system notification for a push payload. The title and tap target come from
 * BasePushHandler, an optional large icon from inline bytes, and, on newer devices, an optional
 * big picture loaded from a content, resource or web URL. Web images are saved in the app cache
 * dir under a name built from a SHA-1 of the URL. A saved image is reused for up to an hour, and
 * expired files are pruned on each web load. All of this, the download included, runs on the
 * calling thread. Each call replaces the previous notification, because the notification id is
 * fixed.
 */
package common.awssnspush.dispatch;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NotificationPushHandler extends BasePushHandler {
    /**
     * The prefix marks this handler's files in the shared cache dir, so pruning touches no other
     * file.
     */
    private static final String CACHE_FILE_PREFIX = "Push-PictureImage-";
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long CACHE_MAX_AGE_MS = 60 * 60 * 1000;
    /**
     * Notifying again with the same id replaces the shown notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1000;

    public NotificationPushHandler(@NonNull Context context) {
        super(context);
    }

    public void showNotification(Bundle data) {
        Intent intent = getContentIntent(data);
        // FLAG_UPDATE_CURRENT with request code 0 makes later pushes overwrite the extras of the
        // earlier pending intent.
        // Without a link or a launch intent the notification opens nothing.
        PendingIntent pendingIntent = intent == null ? null
                : PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String message = data.getString(BODY);
        CharSequence title = getTitle(data);
        // Null when the app defines no push__message_received string.
        String tickerText = ResourceUtils.getStringResource(context, "push__message_received");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(getSmallIcon(data))
                .setTicker(tickerText)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent);
        // Runs before build so that any big-picture style is included; a failed load leaves the
        // builder unchanged.
        applyBigPicture(data, builder);

        byte[] iconData = getBytes(data, ICON_DATA);
        Bitmap largeIcon = null;
        if (iconData != null) {
            largeIcon = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
        }
        Notification notification;
        // API 11 and later take the large icon through the builder. Older releases put the bitmap
        // into the system "icon" view of the built content view.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            notification = builder.build();
        } else {
            notification = builder.build();
            if (largeIcon != null) {
                int id = ResourceUtils.getSystemResourceId("id", "icon");
                if (id > 0) {
                    notification.contentView.setImageViewBitmap(id, largeIcon);
                } else {
                    // There is no view to show the bitmap in, so its pixel memory is freed at
                    // once.
                    largeIcon.recycle();
                }
            }
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Accepts raw bytes or a Base64 string. Any other type, a missing key or malformed Base64
     * (decode throws IllegalArgumentException) gives null, which means no large icon.
     */
    private byte[] getBytes(Bundle data, String key) {
        Object tmp = data.get(key);
        if (tmp != null) {
            if (tmp instanceof byte[]) {
                return (byte[]) tmp;
            } else if (tmp instanceof String) {
                try {
                    return Base64.decode((String) tmp, Base64.DEFAULT);
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The payload is ignored; the small icon is always the app's own icon.
     */
    private int getSmallIcon(Bundle data) {
        return context.getApplicationInfo().icon;
    }

    /**
     * Big-picture style needs API 16, so below that, or with an empty URL, nothing happens. Any
     * failure while loading, an unsupported scheme included, is swallowed so the notification
     * still posts without the picture.
     */
    private void applyBigPicture(final Bundle data, NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final String imageUrl = data.getString(PUSH_IMAGE_URL);
            if (!TextUtils.isEmpty(imageUrl)) {
                Uri imageUri = Uri.parse(imageUrl);
                if (imageUri != null) {
                    try {
                        Bitmap bitmap = loadBitmap(imageUri);
                        if (bitmap != null) {
                            String message = data.getString(BODY);
                            CharSequence title = getTitle(data);
                            builder.setStyle(new NotificationCompat.BigPictureStyle()
                                    .bigPicture(bitmap)
                                    .setBigContentTitle(title)
                                    .setSummaryText(message));
                        }
                    } catch (Exception ex) {
                        // Do nothing
                    }
                }
            }
        }
    }

    /**
     * Decodes in two passes because the bounds-only pass uses up the stream. The second open reads
     * the image again, and for web URLs it comes from the cache file written by the first.
     */
    private Bitmap loadBitmap(Uri uri) throws IOException {
        Bitmap bitmap = null;
        BitmapFactory.Options options = null;
        InputStream input = null;
        try {
            input = openStream(uri);
            if (input != null) {
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no
                // bitmap is allocated.
                BitmapFactory.decodeStream(input, null, options);
                input.close();
                input = openStream(uri);
                if (input != null) {
                    final int BIG_PICTURE_WIDTH = ResourceUtils.getDimensionPixels(context, "push__big_picture_width");
                    // A wider image is subsampled: a 1600 px image with a 400 px target gets
                    // inSampleSize 4 and decodes about 400 px wide. An image no wider than the
                    // target decodes at full size.
                    if (options.outWidth > BIG_PICTURE_WIDTH) {
                        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                        sampleOptions.inSampleSize = Math.round(options.outWidth / BIG_PICTURE_WIDTH);
                        bitmap = BitmapFactory.decodeStream(input, null, sampleOptions);
                    } else {
                        bitmap = BitmapFactory.decodeStream(input);
                    }
                }
            }
        } finally {
            // Closes the stream opened last; the first one was closed explicitly before reopening.
            if (input != null) {
                input.close();
            }
        }
        return bitmap;
    }

    /**
     * Reads android.resource and content URIs through the content resolver, and http or https URIs
     * through the cache. The scheme is compared without regard to case, and any other scheme, or
     * none, throws IOException.
     */
    private InputStream openStream(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        InputStream input;
        if ("android.resource".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme)) {
            // リソース・コンテンツの場合、コンテントプロバイダーにリクエスト
            input = context.getContentResolver().openInputStream(uri);
        } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            input = openHttpStream(uri);
        } else {
            throw new IOException("Unsupported scheme:" + scheme);
        }
        return input;
    }

    /**
     * Returns a stream on the cached copy, downloading it first when no cache file exists.
     */
    private InputStream openHttpStream(Uri uri) throws IOException {
        // 期限切れキャッシュを削除
        deleteStaleCache();

        final URL url = new URL(uri.toString());
        String cacheKey = CACHE_FILE_PREFIX;
        try {
            // If hashing throws, the file name stays the bare prefix.
            cacheKey += hashUri(uri);
        } catch (NoSuchAlgorithmException e) {
            // ignored
        } catch (UnsupportedEncodingException e) {
            // ignored
        }
        File cacheFile = new File(context.getCacheDir(), cacheKey);
        // An existing file is reused without any request, and since expired files were just
        // deleted, a reused copy is under an hour old.
        if (!cacheFile.exists()) {
            // キャッシュがなければ、HTTPリクエストで画像を取得し、キャッシュに保存

            boolean oldFollowRedirects = HttpURLConnection.getFollowRedirects();
            InputStream input = null;
            OutputStream output = null;
            try {
                HttpURLConnection urlConnection;
                // The redirect flag is process-wide and static, so the value saved just before is
                // put back in the finally block.
                HttpURLConnection.setFollowRedirects(true);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setUseCaches(true);
                input = new BufferedInputStream(urlConnection.getInputStream());
                // Any status other than 200 throws before the cache file is opened.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Request not succeeded. code=" + responseCode);
                }
                output = new BufferedOutputStream(new FileOutputStream(cacheFile));
                byte[] buffer = new byte[1024];
                int count;
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((count = input.read(buffer, 0, buffer.length)) != -1) {
                    output.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // a partly written file is not kept as the cache
                cacheFile.delete();
                throw e;
            } finally {
                // Restored whether the download succeeded or failed.
                HttpURLConnection.setFollowRedirects(oldFollowRedirects);
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            }
        }
        // The caller owns the returned stream and must close it.
        return new FileInputStream(cacheFile);
    }

    /**
     * SHA-1 of the URL's UTF-8 text gives a fixed-length key that is safe in a file name: 20
     * bytes, or 40 hex characters.
     */
    private String hashUri(Uri uri) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] bytes = uri.toString().getBytes("UTF-8");
        digest.update(bytes, 0, bytes.length);
        return toHex(digest.digest());
    }

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * Writes each byte as two uppercase hex digits, high nibble first. For byte 0xAB (-85), the
     * sign-extended value >>> 4 & 0x0f gives 0xA and & 0x0f gives 0xB, so the output is "AB".
     */
    private String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(HEX_DIGITS.charAt(b >>> 4 & 0x0f));
            builder.append(HEX_DIGITS.charAt(b & 0x0f));
        }
        return builder.toString();
    }

    /**
     * Deletes files with this handler's prefix that were last modified over an hour ago. listFiles
     * returns null when the directory can't be read, and deletion is then skipped.
     */
    private void deleteStaleCache() {
        File cacheDir = context.getCacheDir();
        final long oldestTimeMillis = System.currentTimeMillis() - CACHE_MAX_AGE_MS;
        File[] cacheFiles = cacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().startsWith(CACHE_FILE_PREFIX) && pathname.lastModified() < oldestTimeMillis;
            }
        });
        if (cacheFiles != null) {
            for (File cacheFile : cacheFiles) {
                cacheFile.delete();
            }
        }
    }
}
