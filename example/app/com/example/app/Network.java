/*
 * Static methods that each make one network call on a URL, or build one OkHttp client, and return
 * its result as is; tests call them by reflection with a file: URL.
 */
package com.example.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import okhttp3.OkHttpClient;

/** URL and OkHttp calls: the plugin sends each through the tracker's hooks. */
public class Network {
    public static byte[] read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    public static Object content(URL url) throws IOException {
        return url.getContent();
    }

    public static URLConnection connect(URL url) throws IOException {
        return url.openConnection();
    }

    public static OkHttpClient client() {
        return new OkHttpClient.Builder().build();
    }
}
