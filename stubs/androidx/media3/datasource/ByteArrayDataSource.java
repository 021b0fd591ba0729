/*
 * Stand-in for androidx.media3, which no registry serves: a data source over bytes in memory; dataFor resolves any uri to the backing bytes.
 */
package androidx.media3.datasource;

import android.net.Uri;

public final class ByteArrayDataSource {
    public interface UriResolver {
        byte[] resolve(Uri uri);
    }

    private ByteArrayDataSource() {}

    public static byte[] dataFor(byte[] data, Uri uri) {
        return data;
    }
}
