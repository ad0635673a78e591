/*
 * Wraps an SDK's response stream and counts the bytes actually read, so CreativeInfoManager learns
 * how much of each response the SDK consumed.
 */
package com.safedk.android.internal;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A response stream that counts what an SDK reads from it; on disconnect the count goes to
 * CreativeInfoManager.
 */
public class f extends FilterInputStream {

    private final String sdkPackage;
    private HttpURLConnection connection;
    private long bytesRead;

    public f(InputStream in, String sdkPackage) {
        super(in);
        this.sdkPackage = sdkPackage;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            bytesRead++;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = super.read(buffer, offset, length);
        // Only positive counts are added, so the -1 returned at end of stream never lowers the
        // total.
        if (count > 0) {
            bytesRead += count;
        }
        return count;
    }

    public void a(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void a() {
        // Needs a(connection) called first, since the URL comes from that connection; the count
        // reported is whatever has been read so far.
        CreativeInfoManager.a(sdkPackage, connection.getURL().toString(), bytesRead);
    }
}
