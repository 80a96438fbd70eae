/*
 * Carries one category row: name and image go to ListItem, and the item adds a group id, completed
 * flag, score and question count, of which only the count can change later.
 */
package com.lanrizo.theorytest.practice.topics;

public class CategoryItem extends ListItem {

    private int score;
    private long groupId;
    private boolean completed;

    private int questionCount;

    public CategoryItem(long rowId, long groupId, String name, String imageName, boolean isCompleted, int score, int questionCount) {
        super(name, imageName);
        this.score = -1;
        this.groupId = groupId;
        this.completed = isCompleted;
        // Replaces the -1 set above, so getScore returns the score argument unchanged.
        this.score = score;
        this.questionCount = questionCount;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
    }

    public int getScore() {
        return score;
    }

    public long getGroupId() {
        return groupId;
    }

    public boolean isCompleted() {
        return completed;
    }

}
