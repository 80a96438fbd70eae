/*
 * A ListItem with a mutable progress value that stays -1 until setProgress is first called.
 */
package com.lanrizo.theorytest.practice.topics;

public class TopicItem extends ListItem {

    private int progress;

    public TopicItem(String name, String imageName) {
        super(name, imageName);
        progress = -1;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

}
