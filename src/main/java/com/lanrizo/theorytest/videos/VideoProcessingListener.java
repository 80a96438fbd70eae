/*
 * Callbacks from the video check: failure codes and dialog choices.
 */
package com.lanrizo.theorytest.videos;

public interface VideoProcessingListener {
    /**
     * Gets 0 when the combined file's download failed and 1 when the extra file's download failed.
     */
    void onProcessingResult(int resultCode);
    /**
     * Gets 1 from the combined file's not-found dialog and 2 from the extra file's.
     */
    void onDialogChoice(int resultCode);
}
