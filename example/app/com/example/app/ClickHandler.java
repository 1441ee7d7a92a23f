/*
 * Keeps the last clicked view in a public field that tests read back.
 */
package com.example.app;

import android.view.View;

/** A click listener class: the plugin hooks its onClick. */
public class ClickHandler implements View.OnClickListener {
    public View clicked;

    @Override
    public void onClick(View view) {
        clicked = view;
    }
}
