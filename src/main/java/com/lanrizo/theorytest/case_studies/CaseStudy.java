/*
 * Carries one case study (its code, scenario text, questions and a selected flag) and implements
 * Parcelable so it can cross component boundaries, with the question list parcelled element by
 * element.
 */
package com.lanrizo.theorytest.case_studies;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CaseStudy implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    private String code;
    private String description;
    /**
     * Starts as an empty list so the Parcel constructor has a target for readList. setQuestions
     * replaces it with the caller's list rather than copying it.
     */
    private List<Question> questions = new ArrayList<>();
    private boolean selected = false;

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(description);
        dest.writeList(questions);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public CaseStudy(){

    }

    private CaseStudy(Parcel parcel){
        code = parcel.readString();
        description = parcel.readString();
        parcel.readList(questions, Question.class.getClassLoader());
        selected = parcel.readByte() != 0;

    }

    public static final Creator<CaseStudy> CREATOR = new Creator<CaseStudy>() {
        @Override
        public CaseStudy createFromParcel(Parcel source) {
            return new CaseStudy(source);
        }

        @Override
        public CaseStudy[] newArray(int size) {
            return new CaseStudy[size];
        }
    };

    /**
     * Linear scan that returns the first question whose code equals questionNo, or null when none
     * matches. TextUtils.equals treats two nulls as equal.
     */
    public Question findQuestion(String questionNo) {
        for (Question q : questions){
            if (TextUtils.equals(questionNo, q.getQuestionCode())){
                return q;
            }
        }
        return null;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
