/*
 * Decodes a base64 payload sent from the web layer and saves it as a new file in the shared
 * Downloads or Pictures collection through MediaStore, returning the new row's content URI. Both
 * plugin methods funnel into one routine. It validates the arguments, inserts a hidden pending
 * row, streams the bytes into it, then clears the pending flag to publish it. Any failure after
 * the insert deletes the row before rejecting, so the caller gets either a published file or an
 * error carrying one of the CODE_* strings.
 */
package com.lorvofen.emotionplayground;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;

@CapacitorPlugin(name = "ExportSaver")
public class ExportSaverPlugin extends Plugin {

    /**
     * Error codes passed as the second argument of call.reject. Each names the stage that failed:
     * argument checks, API level, insert, write or publish.
     */
    public static final String CODE_INVALID_ARGS = "EXPORT_SAVER_INVALID_ARGS";
    public static final String CODE_UNSUPPORTED_API = "EXPORT_SAVER_UNSUPPORTED_API";
    public static final String CODE_INSERT_FAILED = "EXPORT_SAVER_INSERT_FAILED";
    public static final String CODE_WRITE_FAILED = "EXPORT_SAVER_WRITE_FAILED";
    public static final String CODE_PUBLISH_FAILED = "EXPORT_SAVER_PUBLISH_FAILED";

    @PluginMethod
    public void saveToDownloads(PluginCall call) {
        // true selects the Downloads collection and folder, where any MIME type is accepted.
        saveToPublicCollection(call, true);
    }

    @PluginMethod
    public void saveToPictures(PluginCall call) {
        saveToPublicCollection(call, false);
    }

    private void saveToPublicCollection(PluginCall call, boolean downloads) {
        // MediaStore.Downloads, RELATIVE_PATH and IS_PENDING, used below, only exist from API 29,
        // so older devices are turned away before any argument is read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject(
                "MediaStore public collections require Android 10 (API 29) or newer",
                CODE_UNSUPPORTED_API
            );
            return;
        }

        // All three arguments are read as strings. mime is optional and is filled in later from
        // the file extension.
        String base64 = call.getString("base64");
        String displayName = call.getString("filename");
        String mime = call.getString("mime");

        if (base64 == null || base64.length() == 0) {
            call.reject(
                "base64 payload is required and must be non-empty",
                CODE_INVALID_ARGS
            );
            return;
        }
        if (displayName == null || displayName.length() == 0) {
            call.reject(
                "filename is required and must be non-empty",
                CODE_INVALID_ARGS
            );
            return;
        }
        // Separators and '..' are refused so the name cannot steer the file out of the collection
        // folder. For example, both "a/b.png" and "report..v2.png" are rejected, the second
        // because it contains '..'.
        if (displayName.indexOf('/') >= 0
            || displayName.indexOf('\\') >= 0
            || displayName.contains("..")) {
            call.reject(
                "filename must be a bare file name without path separators or '..'",
                CODE_INVALID_ARGS
            );
            return;
        }

        byte[] bytes;
        try {
            // Malformed input throws IllegalArgumentException, which is mapped to an invalid-args
            // rejection instead of escaping the plugin method.
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            call.reject("base64 payload is not valid base64", CODE_INVALID_ARGS);
            return;
        }
        // A payload that decodes to zero bytes is rejected, so an empty file is never created.
        if (bytes == null || bytes.length == 0) {
            call.reject("decoded payload is empty", CODE_INVALID_ARGS);
            return;
        }

        if (mime == null || mime.length() == 0) {
            // For example, "shot.PNG" gives the extension "png" and the platform's mapping for it.
            // A missing or unknown extension gives application/octet-stream, which the Pictures
            // check below then rejects.
            mime = guessMimeType(displayName);
        }
        if (!downloads && !mime.startsWith("image/")) {
            // The Pictures collection only accepts image/* rows.
            call.reject(
                "the pictures collection only accepts image/* payloads"
                    + " (got " + mime + ")",
                CODE_INVALID_ARGS
            );
            return;
        }

        // For Downloads this yields "Download/". The same string is reported back as relativePath
        // if the read-back finds nothing.
        String relativePath =
            downloads ? Environment.DIRECTORY_DOWNLOADS : Environment.DIRECTORY_PICTURES;
        relativePath = relativePath + "/";

        // Both collections are addressed on the primary external volume.
        Uri collection =
            downloads
                ? MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // IS_PENDING = 1 keeps the row hidden while bytes are written. It is cleared only after a
        // complete write.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver resolver = getContext().getContentResolver();

        Uri row;
        try {
            // insert can either throw or return null. Both count as an insert failure, and there
            // is nothing to clean up because no row exists yet.
            row = resolver.insert(collection, values);
        } catch (Exception error) {
            call.reject(
                "MediaStore insert failed: " + describe(error), CODE_INSERT_FAILED);
            return;
        }
        if (row == null) {
            call.reject("MediaStore insert returned no row", CODE_INSERT_FAILED);
            return;
        }

        // Write the bytes into the pending row. On any failure the row is
        // dropped so a half-written file never lingers behind.
        OutputStream stream = null;
        try {
            // A null stream is turned into an IOException so that it shares the cleanup path
            // below.
            stream = resolver.openOutputStream(row);
            if (stream == null) {
                throw new IOException("openOutputStream returned null");
            }
            stream.write(bytes);
            stream.flush();
        } catch (Exception error) {
            // The stream is released first, then the still-pending row is deleted, so no partial
            // file stays behind.
            closeQuietly(stream);
            deleteQuietly(resolver, row);
            call.reject(
                "Writing bytes into the MediaStore row failed: " + describe(error),
                CODE_WRITE_FAILED);
            return;
        }
        closeQuietly(stream);

        // Publish: clear the pending flag so the row becomes visible.
        ContentValues publish = new ContentValues();
        publish.put(MediaStore.MediaColumns.IS_PENDING, 0);
        int updated;
        try {
            // A throw, or any affected-row count other than exactly 1 (including 0), is treated as
            // a failed publish, and the row is deleted.
            updated = resolver.update(row, publish, null, null);
        } catch (Exception error) {
            deleteQuietly(resolver, row);
            call.reject(
                "Publishing the MediaStore row failed: " + describe(error),
                CODE_PUBLISH_FAILED);
            return;
        }
        if (updated != 1) {
            deleteQuietly(resolver, row);
            call.reject(
                "Publishing the MediaStore row touched " + updated + " rows",
                CODE_PUBLISH_FAILED);
            return;
        }

        // Read back what the system stored, preferring the provider's values
        // over the requested ones.
        ReadBack readBack = readBack(resolver, row, displayName, relativePath);

        JSObject result = new JSObject();
        result.put("uri", row.toString());
        result.put("displayName", readBack.displayName);
        result.put("relativePath", readBack.relativePath);
        // mime is the requested or guessed value, not one read from the provider. bytes is the
        // decoded length, not the base64 string length.
        result.put("mime", mime);
        result.put("bytes", bytes.length);
        result.put("apiLevel", Build.VERSION.SDK_INT);
        result.put("collection", downloads ? "downloads" : "pictures");
        call.resolve(result);
    }

    /**
     * Returns the fallbacks unchanged if the query throws, returns no cursor or returns no row.
     * Each column is replaced independently and only when it is non-empty, so a stored name can be
     * paired with the requested path.
     */
    private ReadBack readBack(
        ContentResolver resolver,
        Uri row,
        String fallbackName,
        String fallbackPath
    ) {
        String[] projection = new String[] {
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH,
        };
        Cursor cursor = null;
        try {
            cursor = resolver.query(row, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Indexes 0 and 1 follow the projection order above.
                String name = cursor.getString(0);
                String path = cursor.getString(1);
                if (name != null && name.length() > 0) {
                    fallbackName = name;
                }
                if (path != null && path.length() > 0) {
                    fallbackPath = path;
                }
            }
        } catch (Exception ignored) {
            // Read-back is best-effort; the insert already succeeded and the URI
            // is returned regardless.
        } finally {
            // The cursor is closed on every path, including the swallowed exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ReadBack(fallbackName, fallbackPath);
    }

    private static String guessMimeType(String displayName) {
        // lastIndexOf picks the final extension, so "a.tar.gz" gives "gz". A trailing dot, as in
        // "file.", counts as having no extension.
        int dot = displayName.lastIndexOf('.');
        if (dot < 0 || dot == displayName.length() - 1) {
            return "application/octet-stream";
        }
        String extension = displayName.substring(dot + 1).toLowerCase();
        // MimeTypeMap takes the extension without its dot and returns null for unknown ones, hence
        // the fallback.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime == null ? "application/octet-stream" : mime;
    }

    /**
     * Tolerates null so it can run when openOutputStream never produced a stream.
     */
    private static void closeQuietly(OutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (Exception ignored) {
            // Already in an error path or at the end of a successful write.
        }
    }

    /**
     * A failed delete is ignored, so the reject still reports the original error.
     */
    private static void deleteQuietly(ContentResolver resolver, Uri row) {
        try {
            resolver.delete(row, null, null);
        } catch (Exception ignored) {
            // Best-effort cleanup of a pending row that could not be promoted.
        }
    }

    /**
     * Produces "SimpleName: message", or just the simple name when the message is null or empty,
     * for example "IOException: openOutputStream returned null".
     */
    private static String describe(Exception error) {
        String message = error.getMessage();
        String type = error.getClass().getSimpleName();
        return message == null || message.length() == 0 ? type : type + ": " + message;
    }

    /**
     * Immutable pair of the name and relative path reported to JS after read-back.
     */
    private static final class ReadBack {
        final String displayName;
        final String relativePath;

        ReadBack(String displayName, String relativePath) {
            this.displayName = displayName;
            this.relativePath = relativePath;
        }
    }
}
