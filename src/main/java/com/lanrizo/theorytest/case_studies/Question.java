/*
 * One question of a case study: its prompt, its code and the score read for that code from a
 * SharedPreferences file. It implements Parcelable so it can travel inside its CaseStudy.
 */
package com.lanrizo.theorytest.case_studies;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

public class Question implements Parcelable {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(questionCode);
        dest.writeInt(score);
    }

    public Question(){

    }

    /**
     * The score is fixed at construction from CaseStudiesQuestionsActivity.getCaseStudyCount, so
     * later changes to preferences are not seen by this object.
     */
    public Question(SharedPreferences preferences, String code, String text){
        this.text = text;
        this.questionCode = code;
        score = CaseStudiesQuestionsActivity.getCaseStudyCount(preferences, code);
    }

    private String text;

    private String questionCode;

    /**
     * Stays 0 for objects built with the no-argument constructor.
     */
    private int score = 0;

    public int getScore() {
        return score;
    }

    public String getQuestionCode() {
        return questionCode;
    }

    public String getText() {
        return text;
    }

    private Question(Parcel parcel){
        text = parcel.readString();
        questionCode = parcel.readString();
        score = parcel.readInt();
    }

    public static final Creator<Question> CREATOR = new Creator<Question>() {
        @Override
        public com.lanrizo.theorytest.case_studies.Question createFromParcel(Parcel source) {
            return new com.lanrizo.theorytest.case_studies.Question(source);
        }

        @Override
        public com.lanrizo.theorytest.case_studies.Question[] newArray(int size) {
            return new com.lanrizo.theorytest.case_studies.Question[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
