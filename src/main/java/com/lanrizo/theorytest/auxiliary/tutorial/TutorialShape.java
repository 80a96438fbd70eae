package com.lanrizo.theorytest.auxiliary.tutorial;

/**
 * Shape of the clear cut-out a TutorialOverlay leaves around its target view.
 */
public enum TutorialShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
