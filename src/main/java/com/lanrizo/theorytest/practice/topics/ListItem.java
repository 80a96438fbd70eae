package com.lanrizo.theorytest.practice.topics;

/**
 * A titled row of the practice list with an icon found by drawable name.
 */
public abstract class ListItem {

    private String title;
    private String imageName;

    public ListItem(String title, String imageName) {
        this.title = title;
        this.imageName = imageName;
    }

    public String getTitle() {
        return title;
    }

    public String getImageName() {
        return imageName;
    }
}
