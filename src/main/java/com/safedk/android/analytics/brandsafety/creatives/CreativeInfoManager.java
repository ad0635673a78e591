/*
 * Records, per SDK package, which URLs it loaded and which files it touched, so crash reports can
 * attach them. The overloaded a methods are the hooks. Response streams with a text Content-Type
 * are wrapped in f, and their byte counts come back through a(sdk, url, bytes). Other hooks record
 * a URL with zero or a string length, or a file path. Both maps are guarded by the class lock, and
 * readers get copies.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps, per SDK package, the URLs it loaded (with the bytes read from each, where counted) and
 * the files it prefetched.
 */
public class CreativeInfoManager {

    private static final Map<String, Map<String, Long>> loadedUrls = new HashMap<>();
    private static final Map<String, Set<String>> prefetchedFiles = new HashMap<>();

    private static synchronized void loaded(String sdkPackage, String url, long bytes) {
        // Merging with max keeps the largest count per URL: a URL first recorded with 0 and then
        // read for 512 bytes ends at 512, and a later read of 300 leaves it at 512.
        loadedUrls.computeIfAbsent(sdkPackage, k -> new LinkedHashMap<>()).merge(url, bytes, Math::max);
    }

    private static synchronized void prefetched(String sdkPackage, String path) {
        // A set, so a path prefetched twice appears once, in first-seen order.
        prefetchedFiles.computeIfAbsent(sdkPackage, k -> new LinkedHashSet<>()).add(path);
    }

    /**
     * A response with a text Content-Type comes back wrapped, so that what is read is counted.
     */
    public static InputStream a(String sdkPackage, String url, InputStream in, Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // The header name is matched case-insensitively; a null key does not match.
            if ("Content-Type".equalsIgnoreCase(header.getKey())
                    && header.getValue().stream().anyMatch(type -> type.startsWith("text/"))) {
                return new f(in, sdkPackage);
            }
        }
        return in;
    }

    public static OutputStream a(String sdkPackage, String url, OutputStream out) {
        return out;
    }

    public static void a(String sdkPackage, String url) {
        loaded(sdkPackage, url, 0);
    }

    /**
     * Called when a tracked response is done, with the bytes read from it.
     */
    public static void a(String sdkPackage, String url, long bytes) {
        Logger.d("SafeDKNetwork", sdkPackage + " read " + bytes + " bytes from " + url);
        loaded(sdkPackage, url, bytes);
    }

    public static void a(String baseUrl, String data, String webView, String sdkPackage) {
        // The count is the loaded string's length in chars; a null baseUrl is kept as the text
        // "null".
        loaded(sdkPackage, String.valueOf(baseUrl), data == null ? 0 : data.length());
    }

    public static FileOutputStream a(String sdkPackage, String path, FileOutputStream out) {
        prefetched(sdkPackage, path);
        return out;
    }

    public static void a(String sdkPackage, FileInputStream in, String path) {
        prefetched(sdkPackage, path);
    }

    public static synchronized Map<String, Long> getLoadedUrls(String sdkPackage) {
        return new LinkedHashMap<>(loadedUrls.getOrDefault(sdkPackage, new LinkedHashMap<>()));
    }

    public static synchronized List<String> getPrefetchedFiles(String sdkPackage) {
        return new ArrayList<>(prefetchedFiles.getOrDefault(sdkPackage, new LinkedHashSet<>()));
    }
}
