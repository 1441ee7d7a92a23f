/*
 * Stand-in for the tracker SDK's ViewInstrumentation, which is not served: it records each clicked
 * view that a rewritten listener hands it.
 */
package com.conviva.instrumentation.tracker;

import android.view.View;
import java.util.ArrayList;
import java.util.List;

public final class ViewInstrumentation {
    public static final List<View> clicked = new ArrayList<>();

    public static void onClick(View view) {
        clicked.add(view);
    }
}
