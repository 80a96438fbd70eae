package com.lanrizo.hptlibrary.db.dbassethelper;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static class with several methods for handling compressed assets.
 */
class AssetZipUtils {

    private static final String TAG = SQLiteAssetHelper.class.getSimpleName();

    /**
     * Static helper method to copy a stream to another stream
     *
     * @param is The input stream which will be read.  Inputstream will be closed by this method
     * @param os The output stream which will be written to.  Stream will be flushed and closed by this method.
     * @throws IOException When an error happens during the read or write.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        // Reads stop at the first read that returns 0 or -1. For a blocking stream a 0 only
        // happens with a zero-length buffer, so this does not end the copy early.
        byte buffer[] = new byte[1024];
        int size = 0;

        while ((size = is.read(buffer)) > 0) {
            os.write(buffer, 0, size);
        }

        // Flushing before closing makes sure buffered bytes reach the target. Both streams are
        // closed only on success, so an exception leaves them open for the caller to close.
        os.flush();
        os.close();
        is.close();
    }

    /**
     * Static helper method to tease out a {@link ZipInputStream} from a normal {@link InputStream}.
     *
     * @param is The inputstream of which to check for ZIP format.
     * @return The (probably wrapped) inputStream, or NULL if there are no zip entries.
     * @throws IOException In case of a IOException on the stream.
     */
    public static ZipInputStream openZipStream(InputStream is) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry entry = null;
        // Positions the stream at the first entry, so reads return that entry's bytes. Any later
        // entries are ignored. A null result means the input was not a zip or was empty, and the
        // wrapped stream is left open.
        if ((entry = zis.getNextEntry()) != null) {
            Log.w(TAG, "extracting file: '" + entry.getName() + "'...");
            return zis;
        }
        return null;
    }

}
