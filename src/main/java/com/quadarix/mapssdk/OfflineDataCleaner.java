/*
 * Reads, writes and deletes files under mpdata/folder in the app's files directory. Calls that
 * pass bundled true read assets under OfflineDataManager.OFFLINE_DIR instead. Each call resolves
 * paths through context(), so without a stored context it follows QuadaRix's current app context.
 * While none exists, each method returns null or false or does nothing. Tiles sit in a tiles
 * subfolder, and clean() removes the whole folder, tiles included.
 */
package com.quadarix.mapssdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's stored files: downloaded data kept under the app's files folder, the floor tiles among
 * them, and the offline data bundled with the app as assets in {@link OfflineDataManager#OFFLINE_DIR}.
 * Without a context of its own it uses the SDK's application context.
 */
final class OfflineDataCleaner {
    static final String ROOT = "mpdata";
    static final String TILES = "tiles";

    private final Context context;
    private final String folder;

    OfflineDataCleaner() {
        this(null, "");
    }

    OfflineDataCleaner(Context context) {
        this(context, "");
    }

    OfflineDataCleaner(Context context, String folder) {
        this.context = context;
        // A null folder is treated as "", which places files directly under mpdata.
        this.folder = (folder != null) ? folder : "";
    }

    private Context context() {
        return (context != null) ? context : QuadaRix.getAppContext();
    }

    private File folder() {
        final Context c = context();
        return (c != null) ? new File(new File(c.getFilesDir(), ROOT), folder) : null;
    }

    private File file(String name) {
        final File dir = folder();
        return (dir != null) ? new File(dir, name) : null;
    }

    /** Whether the stored file, or with bundled true the bundled asset, exists. */
    boolean exists(String name, boolean bundled) {
        if (bundled) {
            // Assets can't be checked through File, so the asset is opened as a probe and then
            // closed.
            final InputStream in = open(name, true);
            if (in == null) {
                return false;
            }
            try {
                in.close();
            } catch (IOException ignored) {
            }
            return true;
        }
        final File f = file(name);
        return f != null && f.isFile();
    }

    /** The stored file's date, as sent in If-Modified-Since. */
    String readVersion(String name) {
        final File f = file(name);
        // lastModified is in milliseconds; dividing by 1000 passes whole seconds to formatDate.
        return (f != null && f.isFile()) ? DateUtils.formatDate(f.lastModified() / 1000L) : null;
    }

    InputStream open(String name, boolean bundled) {
        final Context c = context();
        if (c == null) {
            return null;
        }
        try {
            if (bundled) {
                // name is appended to OFFLINE_DIR with no separator added between them.
                return c.getAssets().open(OfflineDataManager.OFFLINE_DIR + name);
            }
            // A missing file raises FileNotFoundException, which is an IOException, so it also
            // yields null.
            return new FileInputStream(file(name));
        } catch (IOException e) {
            return null;
        }
    }

    byte[] readFile(String name, boolean bundled) {
        final InputStream in = open(name, bundled);
        if (in == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads 8 KB at a time until read returns -1. Any read failure discards the partial
            // data and returns null.
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    boolean save(String name, byte[] data) {
        final File f = file(name);
        if (f == null) {
            return false;
        }
        // Creates mpdata, the folder and any subfolder such as tiles before writing. If this
        // fails, the failure shows up as the IOException below.
        f.getParentFile().mkdirs();
        // An existing file is overwritten, not appended to.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogE(MPSyncDataLoader.TAG, "save(" + name + "): " + e.getMessage());
            }
            return false;
        }
    }

    void delete(String name) {
        final File f = file(name);
        if (f != null) {
            f.delete();
        }
    }

    void storeTile(String name, byte[] data) {
        save(TILES + File.separator + name, data);
    }

    void setTileTime(String name, long time) {
        final File f = file(TILES + File.separator + name);
        // A time of 0 or less is ignored, and the file keeps its write time.
        if (f != null && time > 0) {
            f.setLastModified(time);
        }
    }

    /** Deletes every stored file in this folder. */
    void clean() {
        deleteAll(folder());
    }

    private static void deleteAll(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        // Children are deleted before their folder, because File.delete won't remove a directory
        // that isn't empty.
        final File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        f.delete();
    }
}
