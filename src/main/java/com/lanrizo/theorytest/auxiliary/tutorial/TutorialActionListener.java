package com.lanrizo.theorytest.auxiliary.tutorial;

/**
 * Dismiss listener of a TutorialOverlay. onComplete runs when the overlay is dismissed, onCancel
 * when its TutorialSequence is cancelled while it shows. The id is null, as overlays carry none.
 */
public interface TutorialActionListener {
    void onComplete(String id);

    void onCancel(String id);
}
