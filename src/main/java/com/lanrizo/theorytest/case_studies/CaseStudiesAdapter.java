/*
 * Shows a list of case studies in two row layouts, chosen by CaseStudy.isSelected(). Selected case
 * studies get the locked layout with only a title. The others get the rating layout, with a
 * selection indicator and five stars lit by how many of their questions have a positive score.
 * getItemViewType, onCreateViewHolder and onBindViewHolder must agree on the type numbers 0 and 1,
 * because binding casts the holder by that number. Checked rows are tracked by case-study code
 * rather than by position. toggleChecked flips a code and rebinds its row, and getCheckedIds and
 * setCheckedIds let the list be saved and restored.
 */
package com.lanrizo.theorytest.case_studies;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.pcv.full.R;

import java.util.ArrayList;
import java.util.List;

public class CaseStudiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private List<CaseStudy> caseStudies;
    /**
     * Holds case-study codes, not positions. toggleChecked only adds a code when it is absent, so
     * it never adds a duplicate.
     */
    private ArrayList<String> checkedIds = new ArrayList<>();

    public CaseStudiesAdapter(Context context, List<CaseStudy> caseStudies) {
        inflater = LayoutInflater.from(context);
        this.caseStudies = caseStudies;
    }

    public Object getItem(int position) {
        return caseStudies.get(position);
    }

    @Override
    public int getItemCount() {
        return caseStudies.size();
    }

    /**
     * Type 1 (locked layout) is for selected case studies and type 0 (rating layout) for all
     * others. onCreateViewHolder and onBindViewHolder switch on the same two values.
     */
    @Override
    public int getItemViewType(int position) {
        CaseStudy caseStudy = (CaseStudy) getItem(position);
        if(caseStudy.isSelected()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CaseStudy caseStudy = caseStudies.get(position);
        // Reads the holder's own type rather than recomputing it, so the cast below always matches
        // the class that onCreateViewHolder built for that type.
        int type = holder.getItemViewType();

        switch (type) {
            case 0:
                CaseStudyRatingViewHolder ratingHolder = (CaseStudyRatingViewHolder) holder;
                boolean isChecked = checkedIds.contains(caseStudy.getCode());

                if(isChecked) {
                    ratingHolder.selectIndicator.setVisibility(View.VISIBLE);
                } else {
                    ratingHolder.selectIndicator.setVisibility(View.INVISIBLE);
                }

                // The title follows list order: position 0 shows "Case Study 1".
                ratingHolder.titleTextView.setText("Case Study " + String.valueOf(position + 1));
                List<Question> questions = caseStudy.getQuestions();
                // Only scores above zero count as correct, so zero and negative scores light no
                // star. Example: scores 2, 0, -1, 1 give a count of 2, which lights stars 1 and 2
                // and leaves stars 3 to 5 off.
                int correctCount = 0;
                for(Question question: questions) {
                    int score = question.getScore();
                    if(score > 0) {
                        correctCount += 1;
                    }
                }


                // Each star is set both on and off because rows are recycled, and a reused holder
                // would otherwise keep the stars of its previous case study.
                if(correctCount >= 1) {
                    ratingHolder.star1.setImageResource(R.drawable.abc_btn_rating_star_on_mtrl_alpha);
                } else {
                    ratingHolder.star1.setImageResource(R.drawable.abc_btn_rating_star_off_mtrl_alpha);
                }

                if(correctCount >= 2) {
                    ratingHolder.star2.setImageResource(R.drawable.abc_btn_rating_star_on_mtrl_alpha);
                } else {
                    ratingHolder.star2.setImageResource(R.drawable.abc_btn_rating_star_off_mtrl_alpha);
                }

                if(correctCount >= 3) {
                    ratingHolder.star3.setImageResource(R.drawable.abc_btn_rating_star_on_mtrl_alpha);
                } else {
                    ratingHolder.star3.setImageResource(R.drawable.abc_btn_rating_star_off_mtrl_alpha);
                }

                if(correctCount >= 4) {
                    ratingHolder.star4.setImageResource(R.drawable.abc_btn_rating_star_on_mtrl_alpha);
                } else {
                    ratingHolder.star4.setImageResource(R.drawable.abc_btn_rating_star_off_mtrl_alpha);
                }

                // The fifth star needs 5 or more correct answers, like stars 1 to 4 need their
                // counts.
                if(correctCount >= 5) {
                    ratingHolder.star5.setImageResource(R.drawable.abc_btn_rating_star_on_mtrl_alpha);
                } else {
                    ratingHolder.star5.setImageResource(R.drawable.abc_btn_rating_star_off_mtrl_alpha);
                }

                break;

            case 1:
                CaseStudyViewHolder locksHolder = (CaseStudyViewHolder) holder;
                locksHolder.titleTextView.setText("Case Study " + String.valueOf(position + 1));
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Stays null for any type other than 0 or 1. getItemViewType returns only those two.
        RecyclerView.ViewHolder holder = null;
        View view;

        switch(type) {
            case 0:
                view = inflater.inflate(R.layout.item_case_study_unlocked, parent, false);
                holder = new CaseStudyRatingViewHolder(view);
                break;

            case 1:
                view = inflater.inflate(R.layout.item_case_study_locked, parent, false);
                holder = new CaseStudyViewHolder(view);
                break;
        }

        return holder;
    }

    public void toggleChecked(View view, int position) {
        CaseStudy targetCaseStudy = caseStudies.get(position);
        String id = targetCaseStudy.getCode();

        // Removal goes through ArrayList.remove(Object), which matches codes by String equality.
        // Only this position is notified, so only this row rebinds and updates its indicator.
        if(checkedIds.contains(id)) {
            checkedIds.remove(id);
            notifyItemChanged(position);
        } else {
            checkedIds.add(id);
            notifyItemChanged(position);
        }
    }

    /**
     * Returns the adapter's live list, so changes made by the caller change what onBindViewHolder
     * sees.
     */
    public ArrayList<String>  getCheckedIds() {
        return checkedIds;
    }

    /**
     * Replaces the list reference without notifying, so rows that are already bound keep their old
     * indicators until they are bound again.
     */
    public void setCheckedIds(ArrayList<String> restoredIds) {
        this.checkedIds = restoredIds;
    }
}
