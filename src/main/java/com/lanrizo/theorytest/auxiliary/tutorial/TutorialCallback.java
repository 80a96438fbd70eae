package com.lanrizo.theorytest.auxiliary.tutorial;

import android.view.View;

/**
 * Receives the layout an overlay inflated, so the caller can set its text and skip button.
 */
public interface TutorialCallback {
    void onBind(TutorialOverlay overlay, View view);
}
