/*
 * Hands out click listeners as lambdas that write into this object's public fields, one capturing
 * nothing more and one capturing a long id.
 */
package com.example.app;

import android.view.View;

/** Click listeners made by javac lambdas: the plugin hooks each lambda's body. */
public class Screen {
    public View clicked;
    public long clickedId;

    public View.OnClickListener listener() {
        return view -> clicked = view;
    }

    /** The captured long comes before the view, in two local slots. */
    public View.OnClickListener listener(long id) {
        return view -> {
            clickedId = id;
            clicked = view;
        };
    }
}
