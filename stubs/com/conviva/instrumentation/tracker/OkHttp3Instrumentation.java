/*
 * Stand-in for the tracker SDK's OkHttp3Instrumentation, which is not served: it records each
 * client that a rewritten build() hands it and gives the same client back.
 */
package com.conviva.instrumentation.tracker;

import java.util.ArrayList;
import java.util.List;
import okhttp3.OkHttpClient;

public final class OkHttp3Instrumentation {
    public static final List<OkHttpClient> received = new ArrayList<>();

    public static OkHttpClient instrumentOkHttpClient(OkHttpClient client) {
        received.add(client);
        return client;
    }
}
