/*
 * Contract a start-screen host activity offers its child screens: sign-in, tutorial click blocking
 * and restart, settings, toolbar setup and restore-purchase button visibility.
 */
package com.lanrizo.theorytest.startscreen;

import androidx.appcompat.widget.Toolbar;

public interface StartScreenHost {
    void startSignIn();
    void blockClicksForTutorial();
    void restartWithTutorial();
    void unblockClicksForTutorial();
    void showSettings();
    Toolbar getToolbar();
    void setRestorePurchaseButtonVisible(boolean visible);

    void setUpToolbar(String title, boolean showBackArrow);
}
