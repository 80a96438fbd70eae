package com.lanrizo.theorytest.auxiliary.tutorial;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Shows overlays one after another: each is shown when the one before it is dismissed. The chain
 * runs through each overlay's dismiss listener, so clearing it with setDismissListener(null) stops
 * the sequence at that overlay.
 */
public class TutorialSequence {

    private final Queue<TutorialOverlay> overlays = new LinkedList<>();
    private TutorialOverlay current;

    public void add(final TutorialOverlay overlay) {
        final TutorialActionListener own = overlay.getDismissListener();
        overlay.setDismissListener(new TutorialActionListener() {
            @Override
            public void onComplete(String id) {
                if (own != null) {
                    own.onComplete(id);
                }
                showNext();
            }

            @Override
            public void onCancel(String id) {
                if (own != null) {
                    own.onCancel(id);
                }
            }
        });
        overlays.add(overlay);
    }

    public void start() {
        showNext();
    }

    /**
     * Removes the overlay on screen without completing it and drops the ones still waiting.
     */
    public void cancel() {
        overlays.clear();
        if (current != null) {
            TutorialActionListener listener = current.getDismissListener();
            current.remove();
            if (listener != null) {
                listener.onCancel(null);
            }
            current = null;
        }
    }

    private void showNext() {
        current = overlays.poll();
        if (current != null) {
            current.show();
        }
    }
}
