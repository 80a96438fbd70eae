/*
 * Callback through which the accent dialog reports the accent name picked.
 */
package com.lanrizo.theorytest.startscreen.settings;

public interface AccentChoiceListener {
    void onAccentChosen(String accentName);
}
