/*
 * Holds one quiz question with its text, explanation, image reference, topic index, answer list,
 * flag and last correct attempt count. Only the flag, the attempt count and the text can change
 * after construction. writeToParcel and the private Parcel constructor must handle fields in the
 * same order, and CREATOR rebuilds instances through that constructor.
 */
package com.lanrizo.theorytest.questions;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable so a Question, its answers, flag and last correct attempts can be passed between
 * Android components.
 */
public class Question implements Parcelable {
    private String acceptedId;
    private String questionText;
    private String explanation;
    private String image;
    private long topicIndex;
    private long questionId = -1;
    private List<ReviewSummary> answers;
    private boolean flagged = false;
    private int lastCorrectAttempts = 0;

    public String getAcceptedId() {
        return acceptedId;
    }

    public List<ReviewSummary> getAnswers() {
        return answers;
    }

    public long getTopicIndex() {
        return topicIndex;
    }

    public String getQuestionText() {
        return questionText;
    }

    public String getExplanation() {
        return explanation;
    }

    public long getQuestionId() {
        return questionId;
    }

    public String getImage() {
        return image;
    }

    public int getLastCorrectAttempts() {
        return lastCorrectAttempts;
    }

    /**
     * Returns the row id of the first answer marked correct, or -1 when none is correct; throws
     * if answers is null.
     */
    public long getCorrectAnswerId() {
        // Example: answers with row ids 5 (wrong), 7 (correct) and 9 (correct) give 7, because the
        // loop stops at the first match. An empty list leaves the result at -1.
        long result = -1;
        for (ReviewSummary answer : answers) {
            if (answer.isCorrect()) {
                result = answer.getRowId();
                break;
            }
        }
        return result;
    }

    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here must match the private Parcel constructor exactly. A field added in only
        // one place, or at a different position, shifts every later read to the wrong value.
        parcel.writeLong(questionId);
        parcel.writeString(acceptedId);
        parcel.writeString(image);
        parcel.writeString(questionText);
        parcel.writeString(explanation);
        // writeList only accepts element types Parcel can write, so each ReviewSummary must be one
        // of them.
        parcel.writeList(answers);
        parcel.writeLong(topicIndex);
        // The boolean is stored as a byte, 1 or 0, and read back as true for any nonzero byte.
        parcel.writeByte((byte) (flagged ? 1 : 0));
        parcel.writeInt(lastCorrectAttempts);
    }

    /**
     * The answers list reference is kept as passed, so later changes to that list show through
     * this question.
     */
    public Question(long questionId, String acceptedId, String image, String questionText, String explanation, List<ReviewSummary> answers, long topicIndex, boolean flagged, int lastCorrectAttempts) {
        this.questionId = questionId;
        this.acceptedId = acceptedId;
        this.image = image;
        this.questionText = questionText;
        this.explanation = explanation;
        this.answers = answers;
        this.topicIndex = topicIndex;
        this.flagged = flagged;
        this.lastCorrectAttempts = lastCorrectAttempts;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setLastCorrectAttempts(int lastCorrectAttempts) {
        this.lastCorrectAttempts = lastCorrectAttempts;
    }

    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {

        @Override
        public Question createFromParcel(Parcel parcel) {
            return new Question(parcel);
        }

        @Override
        public Question[] newArray(int i) {
            // Parcel calls this when unparceling arrays; the slots start as null and are filled
            // afterwards.
            return new Question[i];
        }
    };

    private Question(Parcel parcel) {
        questionId = parcel.readLong();
        acceptedId = parcel.readString();
        image = parcel.readString();
        questionText = parcel.readString();
        explanation = parcel.readString();
        // readList appends into an existing list, so an empty one is created first.
        // ReviewSummary's class loader lets Parcel rebuild the elements.
        answers = new ArrayList<ReviewSummary>();
        parcel.readList(answers, ReviewSummary.class.getClassLoader());
        topicIndex = parcel.readLong();
        flagged = parcel.readByte() != 0;
        lastCorrectAttempts = parcel.readInt();
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }
}
