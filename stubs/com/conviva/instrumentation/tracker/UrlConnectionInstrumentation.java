/*
 * Stand-in for the tracker SDK's UrlConnectionInstrumentation, which is not served: it records the
 * URL or connection that each hook gets, then makes the real call and hands back its result.
 */
package com.conviva.instrumentation.tracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public final class UrlConnectionInstrumentation {
    public static final List<Object> received = new ArrayList<>();

    public static InputStream openStream(URL url) throws IOException {
        received.add(url);
        return url.openStream();
    }

    public static Object getContent(URL url) throws IOException {
        received.add(url);
        return url.getContent();
    }

    public static URLConnection instrument(URLConnection connection) {
        received.add(connection);
        return connection;
    }
}
