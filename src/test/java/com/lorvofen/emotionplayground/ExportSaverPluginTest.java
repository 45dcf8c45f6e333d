/*
 * Tests the ExportSaver plugin, which decodes base64 and saves it as a MediaStore row in downloads
 * or pictures. Robolectric's ShadowContentResolver records every insert, update and delete and
 * serves registered output streams for row URIs, so the tests read back the bytes written and the
 * ContentValues used. A save is expected to insert the row with IS_PENDING 1, write the bytes,
 * then update IS_PENDING to 0. A failure at each step is expected to reject with its own code, and
 * to delete the row once one exists.
 */
package com.lorvofen.emotionplayground;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

public class ExportSaverPluginTest extends BridgeTestCase {
    /**
     * The row the shadow resolver hands back for the first insert into the primary volume's
     * downloads collection, with id 1.
     */
    private static final Uri DOWNLOAD_ROW = Uri.parse("content://media/external_primary/downloads/1");
    /** "hello" in base64. */
    private static final String HELLO = "aGVsbG8=";

    private ShadowContentResolver resolver() {
        return shadowOf(activity.getContentResolver());
    }

    private JSONObject save(String method, String options) throws Exception {
        return call("ExportSaver", method, options);
    }

    @Test
    public void saveToDownloadsWritesAndPublishesAPendingRow() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes the plugin writes through the resolver's output stream for that row land in this
        // buffer.
        resolver().registerOutputStream(DOWNLOAD_ROW, written);

        JSONObject result = save("saveToDownloads",
            "{\"base64\":\"" + HELLO + "\",\"filename\":\"note.txt\",\"mime\":\"text/plain\"}")
            .getJSONObject("data");
        assertEquals(DOWNLOAD_ROW.toString(), result.getString("uri"));
        assertEquals("note.txt", result.getString("displayName"));
        assertEquals("Download/", result.getString("relativePath"));
        assertEquals("text/plain", result.getString("mime"));
        // The five bytes of "hello", as decoded from HELLO.
        assertEquals(5, result.getInt("bytes"));
        // apiLevel echoes the SDK level Robolectric is running at.
        assertEquals(Build.VERSION.SDK_INT, result.getInt("apiLevel"));
        assertEquals("downloads", result.getString("collection"));
        assertArrayEquals("hello".getBytes("UTF-8"), written.toByteArray());

        ShadowContentResolver.InsertStatement insert = resolver().getInsertStatements().get(0);
        assertEquals(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals("note.txt", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/plain", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING 1 keeps the row hidden from other apps until the later update clears it, so a
        // half-written file is never visible.
        assertEquals(1, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        ShadowContentResolver.UpdateStatement publish = resolver().getUpdateStatements().get(0);
        assertEquals(DOWNLOAD_ROW, publish.getUri());
        assertEquals(0, (int) publish.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void saveToPicturesGuessesTheImageMime() throws Exception {
        // The first row of the primary volume's images collection, which the pictures save writes
        // to.
        resolver().registerOutputStream(
            Uri.parse("content://media/external_primary/images/media/1"), new ByteArrayOutputStream());
        JSONObject result = save("saveToPictures",
            "{\"base64\":\"" + HELLO + "\",\"filename\":\"chart.png\"}").getJSONObject("data");
        assertEquals("image/png", result.getString("mime"));
        assertEquals("Pictures/", result.getString("relativePath"));
        assertEquals("pictures", result.getString("collection"));
    }

    @Test
    public void invalidArgumentsAreRejected() throws Exception {
        // In order: empty base64, empty filename, a '/' in the name, a backslash (the Java "\\\\"
        // becomes one backslash once the JSON is parsed), "..", a five-character base64 that is
        // not a multiple of four long, a lone space, and a non-image name for pictures.
        String[][] cases = {
            {"saveToDownloads", "{\"base64\":\"\",\"filename\":\"a.txt\"}"},
            {"saveToDownloads", "{\"base64\":\"" + HELLO + "\",\"filename\":\"\"}"},
            {"saveToDownloads", "{\"base64\":\"" + HELLO + "\",\"filename\":\"dir/a.txt\"}"},
            {"saveToDownloads", "{\"base64\":\"" + HELLO + "\",\"filename\":\"dir\\\\a.txt\"}"},
            {"saveToDownloads", "{\"base64\":\"" + HELLO + "\",\"filename\":\"a..txt\"}"},
            {"saveToDownloads", "{\"base64\":\"aGVsb\",\"filename\":\"a.txt\"}"},
            {"saveToDownloads", "{\"base64\":\" \",\"filename\":\"a.txt\"}"},
            {"saveToPictures", "{\"base64\":\"" + HELLO + "\",\"filename\":\"a.txt\"}"},
        };
        for (String[] c : cases) {
            // The options text is the assertion message, so a failing case names itself.
            assertEquals(c[1], "EXPORT_SAVER_INVALID_ARGS", errorCode(save(c[0], c[1])));
        }
        // Every case must be rejected before anything is inserted.
        assertTrue(resolver().getInsertStatements().isEmpty());
    }

    @Test
    public void mediaStoreFailuresRejectAndDropTheRow() throws Exception {
        String options = "{\"base64\":\"" + HELLO + "\",\"filename\":\"note.txt\"}";
        // write(int) throws on the first byte, so the failure comes after the row was inserted.
        resolver().registerOutputStream(DOWNLOAD_ROW, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        assertEquals("EXPORT_SAVER_WRITE_FAILED", errorCode(save("saveToDownloads", options)));
        // The pending row from the failed write must be deleted.
        assertEquals(DOWNLOAD_ROW, resolver().getDeletedUris().get(0));

        MediaProvider provider = new MediaProvider();
        // With a provider registered for the media authority, the resolver goes to MediaProvider,
        // whose insert gives null while row is unset, so the insert step fails.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        assertEquals("EXPORT_SAVER_INSERT_FAILED", errorCode(save("saveToDownloads", options)));

        provider.row = Uri.parse("content://media/external_primary/downloads/7");
        // A stream for the new row lets the write succeed, so the failure comes from the update,
        // which touches 0 rows.
        resolver().registerOutputStream(provider.row, new ByteArrayOutputStream());
        assertEquals("EXPORT_SAVER_PUBLISH_FAILED", errorCode(save("saveToDownloads", options)));
        // Index 1, after the row deleted by the write failure.
        assertEquals(provider.row, resolver().getDeletedUris().get(1));
    }

    /** A MediaStore whose insert gives {@code row} and whose update touches no row. */
    private static final class MediaProvider extends ContentProvider {
        /**
         * Null until a test sets it, so insert reports failure at first.
         */
        Uri row;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports one row deleted, so cleanup after a failed publish succeeds.
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
