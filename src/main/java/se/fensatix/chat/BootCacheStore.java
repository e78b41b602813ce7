/*
 * Keeps the snapshot as one file in the app's private files directory, and the last ready route
 * and time in private shared preferences. Reads check the size, load the bytes and run full
 * validation, deleting any file that fails so the next read finds nothing. Writes go through a
 * synced temp file that is renamed over the target, so a reader sees either the old file or the
 * new one. clear removes both the file and the ready keys.
 */
package se.fensatix.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Allt disklagret kring snapshoten, utan webbvy och utan plugin-kontrakt. */
final class BootCacheStore {
    static final String PREFS = "fensatix_boot_cache";
    static final String KEY_READY_ROUTE = "ready_route";
    static final String KEY_READY_AT = "ready_at";

    private static final String TAG = "FensatixBootCache";

    private final Context context;

    BootCacheStore(Context context) {
        // Holding the application context keeps the store from retaining a shorter-lived context.
        this.context = context.getApplicationContext();
    }

    File cacheFile() {
        return new File(context.getFilesDir(), BootCacheSnapshot.FILE_NAME);
    }

    /** Returnerar cachen om den finns och är giltig; en för stor eller ogiltig cache raderas. */
    String readValidJson() throws IOException {
        File file = cacheFile();
        if (!file.isFile()) return null;

        // The length check avoids reading an oversized file at all, and such a file is deleted
        // just like an invalid one.
        if (file.length() > BootCacheSnapshot.MAX_BYTES) {
            deleteQuietly(file);
            return null;
        }
        String json = new String(readAll(file), StandardCharsets.UTF_8);
        try {
            // Validation uses the current clock, so a file that was valid when written is deleted
            // here once it is older than the TTL.
            BootCacheSnapshot.validate(json);
        } catch (BootCacheSnapshot.InvalidSnapshot rejected) {
            Log.i(TAG, "Kastar cachen: " + rejected.code.name());
            deleteQuietly(file);
            return null;
        }
        return json;
    }

    /** The header of the valid cache, or null. */
    BootCacheSnapshot.Header readHeader() throws IOException {
        // readValidJson has already validated the text and may have deleted the file; the second
        // validate call builds the header from that same text.
        String json = readValidJson();
        if (json == null) return null;
        try {
            return BootCacheSnapshot.validate(json);
        } catch (BootCacheSnapshot.InvalidSnapshot rejected) {
            deleteQuietly(cacheFile());
            return null;
        }
    }

    /** Temp file in the same directory, sync, then rename. */
    void writeAtomically(byte[] bytes) throws IOException {
        File dir = context.getFilesDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("kunde inte skapa " + dir);
        }
        File target = new File(dir, BootCacheSnapshot.FILE_NAME);
        // The temp file sits in the same directory as the target, so renameTo moves it within one
        // filesystem.
        File tmp = File.createTempFile("cache.v1.", ".tmp", dir);
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
                out.flush();
                // Syncing before the rename puts the bytes on disk before the target name can
                // point at them.
                out.getFD().sync();
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("rename misslyckades");
            }
        } finally {
            // After a successful rename the temp name no longer exists, so this only removes a
            // leftover after a failure.
            deleteQuietly(tmp);
        }
    }

    boolean clear() {
        File file = cacheFile();
        // A missing file counts as removed, and the ready keys are cleared whatever the result.
        boolean removed = !file.exists() || file.delete();
        prefs()
                .edit()
                .remove(KEY_READY_ROUTE)
                .remove(KEY_READY_AT)
                .apply();
        return removed;
    }

    String readyRoute() {
        return prefs().getString(KEY_READY_ROUTE, null);
    }

    String readyAt() {
        return prefs().getString(KEY_READY_AT, null);
    }

    void saveReady(String route, String signaledAtIso) {
        prefs()
                .edit()
                .putString(KEY_READY_ROUTE, route)
                .putString(KEY_READY_AT, signaledAtIso)
                .apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static byte[] readAll(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // The initial buffer is the file length capped at 8192, so an empty file starts with
            // capacity zero.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(file.length(), 8192));
            byte[] buf = new byte[8192];
            int read;
            long total = 0;
            while ((read = in.read(buf)) != -1) {
                total += read;
                // Guards against a file that grows past the limit after its length was checked.
                if (total > BootCacheSnapshot.MAX_BYTES) {
                    throw new IOException("cachen är större än " + BootCacheSnapshot.MAX_BYTES);
                }
                out.write(buf, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static void deleteQuietly(File file) {
        try {
            if (file != null && file.exists()) file.delete();
        } catch (RuntimeException ignored) {
            // Best-effort.
        }
    }
}
