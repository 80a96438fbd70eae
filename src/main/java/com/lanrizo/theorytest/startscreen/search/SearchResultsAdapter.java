/*
 * Binds a list of matched questions to search-result rows, showing each question's category title,
 * flag label, optional image, text and answers, with the search term coloured in the accent
 * colour. The list, the topic-title map and the term are fixed at construction. There is a single
 * view type, so every row uses SearchResultViewHolder. Highlighting runs the same two passes over
 * the question text and over each answer: a case-insensitive check at the start of the string,
 * then a scan for the term preceded by a space.
 */
package com.lanrizo.theorytest.startscreen.search;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.ReviewSummary;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    private List<Question> questions;
    /**
     * Maps a question's topic index to the title shown at the top of its row.
     */
    private HashMap<Long, String> categoryTitles;
    private String searchTerm;
    /**
     * Resolved once from the accent colour resource so every bind reuses it.
     */
    private int highlightColor;

    public SearchResultsAdapter(Context context, String searchTerm,
                                List<Question> questions, HashMap<Long, String> categoryTitles) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.searchTerm = searchTerm;
        this.questions = questions;
        this.categoryTitles = categoryTitles;
        highlightColor = ContextCompat.getColor(context, R.color.colorAccent);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_search_result, parent, false);
        return new SearchResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Question question = questions.get(position);
        // The cast holds because onCreateViewHolder only creates SearchResultViewHolder.
        SearchResultViewHolder searchResultViewHolder = (SearchResultViewHolder) holder;

        // Both states are set explicitly because a recycled holder keeps the previous row's label
        // state.
        boolean isFlagged = question.isFlagged();
        if (isFlagged) {
            searchResultViewHolder.labeledLayout.setLabelVisible(true);
        }
        else {
            searchResultViewHolder.labeledLayout.setLabelVisible(false);
        }

        // Category titles are keyed by the question's topic index; a missing key leaves the
        // title blank.
        String categoryTitle = categoryTitles.get(question.getTopicIndex());
        searchResultViewHolder.categoryTitleView.setText(categoryTitle);

        String questionContent = question.getQuestionText();
        Spannable questionText = new SpannableString(question.getQuestionText());
        // Covers a match at index 0, which the space-prefixed scan below cannot find because it
        // starts at index 1 and needs a leading space. The span length is taken from the term
        // itself.
        if (questionContent.toLowerCase().startsWith(searchTerm.toLowerCase())) {
            questionText.setSpan(new ForegroundColorSpan(highlightColor), 0,
                    searchTerm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Highlight every occurrence of the term that starts a word, together with its leading space
        String searchTermLowerCase = searchTerm.toLowerCase(Locale.UK);
        String searchTermLowerCaseWithSpace = " " + searchTermLowerCase;
        String questionContentLowerCase = questionContent.toLowerCase(Locale.UK);
        // With term "car" and text "Your car and car park", the scan finds " car" at 4 and colours
        // 4 to 8. It then resumes at 5, finds 12 and colours 12 to 16, then finds nothing and
        // stops. Word prefixes such as " carry" are matched too.
        int termPosition = questionContentLowerCase.indexOf(searchTermLowerCaseWithSpace, 1);
        while (termPosition >= 0) {
            questionText.setSpan(new ForegroundColorSpan(highlightColor), termPosition,
                    termPosition + searchTermLowerCaseWithSpace.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            questionContentLowerCase = questionContent.toLowerCase(Locale.UK);
            // Resuming at termPosition + 1 guarantees progress, so the loop ends once indexOf
            // returns -1.
            termPosition = questionContentLowerCase.indexOf(searchTermLowerCaseWithSpace, termPosition + 1);
        }
        searchResultViewHolder.questionContentView.setText(questionText);

        // Visibility is set in both branches because holders are recycled between questions.
        if (TextUtils.isEmpty(question.getImage())) {
            searchResultViewHolder.questionImageView.setVisibility(View.GONE);
        }
        else {
            searchResultViewHolder.questionImageView.setVisibility(View.VISIBLE);
            int imageId = context.getResources().getIdentifier(question.getImage().toLowerCase(),
                    "drawable", context.getPackageName());
            searchResultViewHolder.questionImageView.setImageResource(imageId);
        }

        List<ReviewSummary> answers = question.getAnswers();
        Spannable answersText;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Each answer gets its own spannable, highlighted the same way as the question text, and
        // is appended with a line break so the answers appear one per line.
        for (ReviewSummary answer : answers) {
            answersText = new SpannableString(answer.getText());
            String answerContent = answer.getText();
            if (answerContent.toLowerCase().startsWith(searchTerm.toLowerCase())) {
                answersText.setSpan(new ForegroundColorSpan(highlightColor), 0,
                        searchTerm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            String answerContentLowerCase = answerContent.toLowerCase(Locale.UK);
            termPosition = answerContentLowerCase.indexOf(searchTermLowerCaseWithSpace, 1);
            while (termPosition >= 0) {
                answersText.setSpan(new ForegroundColorSpan(highlightColor), termPosition,
                        termPosition + searchTermLowerCaseWithSpace.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                answerContentLowerCase = answerContent.toLowerCase(Locale.UK);
                termPosition = answerContentLowerCase.indexOf(searchTermLowerCaseWithSpace, termPosition + 1);
            }

            // Every answer adds one trailing newline, so the character removed afterwards is
            // always the final answer's break. That removal relies on the question having at least
            // one answer.
            builder.append(answersText).append('\n');

        }
        // Drop the trailing line break
        builder.replace(builder.length() - 1, builder.length(), "");
        searchResultViewHolder.answersContentView.setText(builder);

        // The last row's divider is made invisible rather than gone, so it still takes up its
        // space. Other rows show it again after recycling.
        if (position == questions.size() - 1) {
            searchResultViewHolder.divider.setVisibility(View.INVISIBLE);
        }
        else {
            searchResultViewHolder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }
}
