/*
 * Builds five fixed item lists once in the constructor from the questions and their results map,
 * then keeps one live list that the RecyclerView reads. A filter call compares the live list with
 * the chosen fixed list, removes the rows it lacks and inserts the rows it gains, sending a
 * notification for each row. Each item's class decides its row type. Binding fills the header
 * chart from counts gathered during construction, and fills question rows from the same results
 * map.
 */
package com.lanrizo.theorytest.questions;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.pcv.full.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Lists the header, the questions with dividers between them, and a "no_results" marker. The list
 * can be filtered to all, correct, wrong, flagged or first-time questions. A filter switch changes the
 * shown items in place, so RecyclerView animates only the rows that differ.
 */
public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Question> questions;
    /**
     * Maps question id to result mark: -1 is wrong, 1 is correct and any other value is
     * unanswered. The caller's map is stored as is and read again on every question bind.
     */
    private HashMap<Long, Integer> answerResults;
    private List<Object> correctItems = new ArrayList<>();
    private List<Object> wrongItems = new ArrayList<>();
    private List<Object> flaggedItems = new ArrayList<>();
    private List<Object> firstTimeItems = new ArrayList<>();
    /**
     * The live list the RecyclerView shows. It starts empty and is filled by the showAll call at
     * the end of the constructor. Every filter changes it in place rather than replacing it.
     */
    private List<Object> items = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    private boolean showAllQuestions;
    private List<Object> allItems;
    /**
     * Counted once in the constructor and used only by the header chart; filtering does not change
     * them.
     */
    private int correctCount = 0;
    private int wrongCount = 0;
    private boolean showResult;

    /**
     * Marker types with no equals override, so rows match by identity. Each divider is a fresh
     * instance, so a divider from one list never matches one from another and is swapped out on
     * each filter change.
     */
    private static class HeaderItem {
    }

    private static class DividerItem {
    }

    private static final int HEADER = 0;
    private static final int QUESTION = 1;
    private static final int NO_RESULTS = 2;
    private static final int DIVIDER = 3;

    public void showAll() {
        refreshList(allItems);
    }

    public void showCorrect() {
        refreshList(correctItems);
    }

    public void showWrong() {
        refreshList(wrongItems);
    }

    public void showFlagged() {
        refreshList(flaggedItems);
    }

    public void showFirstTime() {
        refreshList(firstTimeItems);
    }

    /**
     * Removal must come first. Afterwards the live list holds only items of the new list, in the
     * same relative order, so the insert pass can place each missing item at its index in the new
     * list.
     */
    private void refreshList(List<Object> newItems) {
        removeStaleItems(newItems);
        addMissingItems(newItems);
    }

    /**
     * Walks the new list with pos as the target index; an item already present is taken to sit at
     * pos already. Example: live [H, Q1, Q3] and new [H, Q1, D, Q3] inserts D at 2, giving exactly
     * the new list.
     */
    private void addMissingItems(List<Object> newModels) {
        int pos = 0;
        for (Object model : newModels) {
            // contains compares with equals, so the shared header and the equal no_results strings
            // stay in place across switches.
            if (!items.contains(model)) {
                insertItem(pos, model);
            }
            pos++;
        }
    }

    public void insertItem(int pos, Object model) {
        items.add(pos, model);
        notifyItemInserted(pos);
    }

    private void removeStaleItems(List<Object> newModels) {
        // Iterates from the end so that removing index i does not shift the indices still to be
        // visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!newModels.contains(items.get(i))) {
                removeItem(i);
            }
        }
    }

    public Object removeItem(int pos) {
        final Object model = items.remove(pos);
        notifyItemRemoved(pos);
        return model;
    }

    public Object getItem(int pos) {
        return items.get(pos);
    }

    /**
     * Returns the live list itself, not a copy; changing it directly sends no change notification.
     */
    public List<Object> getItems() {
        return items;
    }

    public ReviewAdapter(Context context, List<Question> questions, HashMap<Long, Integer> results,
                         HashMap<Long, Integer> firstTimeShownIds, boolean showResult, boolean showAllQuestions) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.questions = Collections.unmodifiableList(questions);
        this.answerResults = results;
        this.showResult = showResult;
        this.showAllQuestions = showAllQuestions;

        allItems = new ArrayList<>(this.questions.size() + 1);
        // the same header instance is shared by every list so it stays in place when switching filters
        HeaderItem header = new HeaderItem();
        allItems.add(header);
        correctItems.add(header);
        wrongItems.add(header);
        flaggedItems.add(header);
        firstTimeItems.add(header);
        for (int i = 0; i < this.questions.size(); i++) {
            Question question = this.questions.get(i);
            // A size above one means at least one question already follows the header, so dividers
            // fall only between questions and never after the header or at the end. The first
            // question gives [H, Q1], the second [H, Q1, D, Q2].
            if (allItems.size() > 1) {
                allItems.add(new DividerItem());
            }
            allItems.add(question);

            // The Integer is unboxed, so every question id must be a key in results. Marks other
            // than -1 and 1 put the question in neither the wrong nor the correct list and count
            // toward neither total.
            int result = answerResults.get(question.getQuestionId());
            switch (result) {
                case -1:
                    if (wrongItems.size() > 1) {
                        wrongItems.add(new DividerItem());
                    }
                    wrongItems.add(question);
                    wrongCount++;
                    break;
                case 1:
                    if (correctItems.size() > 1) {
                        correctItems.add(new DividerItem());
                    }
                    correctItems.add(question);
                    correctCount++;
                    break;
            }

            if (question.isFlagged()) {
                if (flaggedItems.size() > 1) {
                    flaggedItems.add(new DividerItem());
                }
                flaggedItems.add(question);
            }

            // A question counts as first-time when its id is a key in the map, whatever value it
            // holds.
            if (firstTimeShownIds.containsKey(question.getQuestionId())) {
                if (firstTimeItems.size() > 1) {
                    firstTimeItems.add(new DividerItem());
                }
                firstTimeItems.add(question);
            }
        }
        // A list holding only the header matched nothing, so the string marker is added and
        // becomes a NO_RESULTS row below the header.
        if (correctItems.size() <= 1) {
            correctItems.add("no_results");
        }
        if (wrongItems.size() <= 1) {
            wrongItems.add("no_results");
        }
        if (flaggedItems.size() <= 1) {
            flaggedItems.add("no_results");
        }
        if (firstTimeItems.size() <= 1) {
            firstTimeItems.add("no_results");
        }

        showAll();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof Question) {
            return QUESTION;
        }
        if (item instanceof DividerItem) {
            return DIVIDER;
        }
        if (item instanceof HeaderItem) {
            return HEADER;
        }
        // Anything that is not a question, divider or header falls through to this type; here that
        // is the no_results string.
        return NO_RESULTS;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case HEADER:
                view = inflater.inflate(R.layout.item_results_chart, parent, false);
                holder = new ResultsChartViewHolder(view);
                break;
            case QUESTION:
                view = inflater.inflate(R.layout.item_revised_question, parent, false);
                holder = new RevisedQuestionViewHolder(view);
                break;
            case DIVIDER:
                view = inflater.inflate(R.layout.item_results_divider, parent, false);
                holder = new ReviewViewHolder(view);
                break;
            case NO_RESULTS:
                view = inflater.inflate(R.layout.item_no_results_for_current_filter, parent, false);
                holder = new NoResultsHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Divider and no-results rows have no case here; their layouts are shown as inflated.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case HEADER:
                bindResultsChart((ResultsChartViewHolder) holder);
                break;
            case QUESTION:
                Question question = (Question) items.get(position);
                RevisedQuestionViewHolder questionViewHolder = (RevisedQuestionViewHolder) holder;
                // Both branches set the label because holders are recycled and may still show an
                // earlier question's state.
                if (question.isFlagged()) {
                    questionViewHolder.labeledLayout.setLabelVisible(true);
                } else {
                    questionViewHolder.labeledLayout.setLabelVisible(false);
                }
                if (TextUtils.isEmpty(question.getImage())) {
                    questionViewHolder.questionImage.setVisibility(View.GONE);
                } else {
                    questionViewHolder.questionImage.setVisibility(View.VISIBLE);
                    // The image string is lowercased and resolved as a drawable name in this app's
                    // package at bind time.
                    final int resourceId = context.getResources().getIdentifier(
                            question.getImage().toLowerCase(),
                            "drawable",
                            context.getPackageName());
                    questionViewHolder.questionImage.setImageResource(resourceId);
                }
                questionViewHolder.contentText.setText(question.getQuestionText());
                int resultMarkForQuestion = answerResults.get(question.getQuestionId());
                switch (resultMarkForQuestion) {
                    case -1:
                        questionViewHolder.resultSquare.setImageResource(R.drawable.ic_cross_auxiliary);
                        break;
                    case 1:
                        questionViewHolder.resultSquare.setImageResource(R.drawable.ic_tick);
                        break;
                    // Setting a transparent image stops a recycled row from keeping the tick or
                    // cross of an earlier question.
                    default:
                        questionViewHolder.resultSquare.setImageResource(android.R.color.transparent);
                        break;
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindResultsChart(ResultsChartViewHolder holder) {
        // Example: 43 correct of 50 gives 86.0, shown as 86%. The text rounds, while the progress
        // values below truncate through an int cast, so 85.6 shows as 86% with progress 85.
        final float percentageOfCorrectAnswers = correctCount / (float) questions.size() * 100;
        String percentage = String.format(Locale.US, "%.0f", percentageOfCorrectAnswers) + "%";
        holder.percentText.setText(percentage);

        // Answered means correct plus wrong. With 43 correct and 5 wrong of 50 this is 96, drawn
        // as the ring's secondary progress behind the correct share.
        final float percentageOfAllAnsweredQuestionsCount = (correctCount + wrongCount) / (float) questions.size() * 100;

        holder.ringProgress.setProgress((int) percentageOfCorrectAnswers);
        holder.ringProgress.setSecondaryProgress((int) percentageOfAllAnsweredQuestionsCount);

        // The pass mark is 85 percent of all questions, unanswered ones included. When showResult
        // is false only a pass is announced; on a fail the text keeps whatever visibility and text
        // the layout or an earlier bind left.
        if (showResult) {
            holder.passFailText.setVisibility(View.VISIBLE);
            if (percentageOfCorrectAnswers >= 85) {
                holder.passFailText.setText(R.string.passed);
            } else {
                holder.passFailText.setText(R.string.failed);
            }
        } else {
            if (percentageOfCorrectAnswers >= 85) {
                holder.passFailText.setVisibility(View.VISIBLE);
                holder.passFailText.setText(R.string.passed);
            }
        }

        // The format receives the correct count and the total, for example 43 and 50, not the
        // answered count.
        String answered = String.format(context.getString(R.string.you_have_answered), correctCount, questions.size());
        holder.answeredText.setText(answered);
    }

}
