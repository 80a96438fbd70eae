/*
 * Builds the flat row list of the practice screen: an optional feedback prompt first, then the
 * flagged-questions item, then every category. getItemViewType picks a row type from each item: 0
 * flagged, 1 category at score 100, 2 partial category, 3 completed category, 4 feedback prompt.
 * onCreateViewHolder and onBindViewHolder use the same numbers. Selection state is the shared
 * selectedIds list, which toggleSelection changes and binding reads to tint rows. One 1.5 second
 * animator, started in the constructor, drives the progress animation for rows bound while it
 * runs. Closing the prompt removes row 0 and stores that the request was answered.
 */
package com.lanrizo.theorytest.practice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.practice.topics.CategoryItem;
import com.lanrizo.theorytest.practice.topics.CategoryViewHolder;
import com.lanrizo.theorytest.practice.topics.FlaggedQuestionHolder;
import com.lanrizo.theorytest.practice.topics.ListItem;
import com.lanrizo.theorytest.practice.topics.ProgressCategoryHolder;
import com.lanrizo.theorytest.practice.topics.RingProgressHolder;
import com.lanrizo.theorytest.practice.topics.TopicItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles:
 * - positioning items of the Practice screen recycler view list
 * - selection of flagged questions
 */

public class PracticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RequestForFeedbackView.CloseListener {

    /**
     * Holds a bare Object placeholder, one TopicItem and the CategoryItems, in the order set by
     * populateItems.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Holds the group ids of selected categories, plus -1 for the flagged-questions row.
     */
    private List<Long> selectedIds = new ArrayList<>();

    private TopicItem flaggedItem;
    private List<CategoryItem> categories;
    private AppCompatActivity activity;
    private LayoutInflater inflater;
    private boolean showFeedbackRequest;
    private ValueAnimator pulseAnimator; //animates list items elements, e.g. progress bars/circles when screen appears

    public PracticeAdapter(AppCompatActivity activity, TopicItem flaggedItem, List<CategoryItem> categories, boolean showFeedbackRequest) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.flaggedItem = flaggedItem;
        this.categories = categories;
        this.showFeedbackRequest = showFeedbackRequest;

        populateItems();

        // Runs once from 0 to 1 over 1500 ms. Its clock starts when the adapter is built, not when
        // rows bind, so rows bound after it ends show their final values at once.
        pulseAnimator = ValueAnimator.ofFloat(0, 1);
        pulseAnimator.setDuration(1500);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        pulseAnimator.start();
    }

    /**
     * With the feedback prompt and three categories, the list is [placeholder, flagged, c1, c2,
     * c3], giving 5 rows. Without the prompt, the flagged row sits at index 0.
     */
    private void populateItems() {
        if(showFeedbackRequest)
            items.add(new Object()); //add placeholder so request for feedback will be displayed at the top of the list
        items.add(flaggedItem);
        for(CategoryItem category : categories)
            items.add(category);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        int type; // 0 - flag, 1 - category full, 2 - category partial, 3 - category locked, 4 - request for feedback

        // Completion is tested before the score, so a completed category at score 100 still gets
        // type 3.
        if(item instanceof CategoryItem) {
            CategoryItem category = (CategoryItem) item;

            if(category.isCompleted())
                type = 3;
            else if(category.getScore() == 100)
                type = 1;
            else
                type = 2;
        } else if(item instanceof TopicItem)
            type = 0;
        else //request for feedback
            type = 4;

        return type;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // listItem is null only for the feedback row, and case 4 never reads it.
        ListItem listItem = (items.get(position) instanceof ListItem)
                                                ? (ListItem) items.get(position)
                                                : null; //request for feedback is not ListItem

        // Switches on the holder's type, which RecyclerView set from getItemViewType for this
        // position.
        switch (holder.getItemViewType()) {

            case 1: //full progress category
                final CategoryItem fullItemCategory = (CategoryItem) listItem;
                final ProgressCategoryHolder progressHolder = (ProgressCategoryHolder) holder;

                // Looks up a drawable by the item's image name at runtime; getIdentifier returns 0
                // when no drawable has that name.
                int fullImageId = activity.getResources().getIdentifier(listItem.getImageName(), "drawable", activity.getPackageName());
                progressHolder.groupIcon.setImageResource(fullImageId);

                // Holders are recycled, so the else branch must undo a selected look left by an
                // earlier row.
                if (selectedIds.contains(fullItemCategory.getGroupId())) { //changing item view appearance if category is selected
                    progressHolder.groupIconFrame.setBackgroundColor(AppUtils.getAttributeColor(activity, R.attr.mainBackground));
                    progressHolder.groupIcon.setColorFilter(AppUtils.getAttributeColor(activity, R.attr.practiceImageSelectedColor));
                } else { //resetting initial view appearance
                    // setBackground exists only from Jelly Bean (API 16), so older devices use
                    // setBackgroundDrawable.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        progressHolder.groupIconFrame.setBackgroundDrawable(null);
                    else
                        progressHolder.groupIconFrame.setBackground(null);

                    progressHolder.groupIcon.setColorFilter(AppUtils.getAttributeColor(activity, R.attr.practiceImageColor));
                }

                // Shows the title followed by the question count in brackets.
                progressHolder.groupName.setText(listItem.getTitle() + " (" + fullItemCategory.getQuestionCount() + ")");

                // Each bind while the animator runs adds another frame listener to the shared
                // animator. At animated value 0.5 the circle gets half its maximum radius and the
                // text reads "50%".
                if(pulseAnimator.isRunning()) {
                    pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { //for each animation frame
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int radius = (int) ((Float) animation.getAnimatedValue() * progressHolder.progressCircle.getMaxRadius()); //how large should circle be
                            int timerScore = (int) ((Float) animation.getAnimatedValue() * 100.0F); //what number to display

                            progressHolder.progressCircle.setRadius(radius);
                            progressHolder.progressText.setText(timerScore + "%");
                        }
                    });
                } else { //animation ended or closed, so displaying score right away without animations
                    progressHolder.progressCircle.setRadius(progressHolder.progressCircle.getMaxRadius());
                    progressHolder.progressText.setText("100%");
                }

                break;
            case 2: //partial progress category
                // A category only reaches this case when it is not completed and its score is not
                // 100.
                final CategoryItem partialItemCategory = (CategoryItem) listItem;
                final RingProgressHolder ringHolder = (RingProgressHolder) holder;
                // Declared final so the frame listener below can capture the target score.
                final int ringProgress = partialItemCategory.getScore();

                int partialImageId = activity.getResources().getIdentifier(listItem.getImageName(), "drawable", activity.getPackageName());
                ringHolder.groupIcon.setImageResource(partialImageId);

                if (selectedIds.contains(partialItemCategory.getGroupId())) { //changing item view appearance if category is selected
                    ringHolder.groupIconFrame.setBackgroundColor(AppUtils.getAttributeColor(activity, R.attr.mainBackground));
                    ringHolder.groupIcon.setColorFilter(AppUtils.getAttributeColor(activity, R.attr.practiceImageSelectedColor));
                } else { //resetting initial view appearance
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        ringHolder.groupIconFrame.setBackgroundDrawable(null);
                    else
                        ringHolder.groupIconFrame.setBackground(null);

                    ringHolder.groupIcon.setColorFilter(AppUtils.getAttributeColor(activity, R.attr.practiceImageColor));
                }

                ringHolder.groupName.setText(listItem.getTitle() + " (" + partialItemCategory.getQuestionCount() + ")");

                if(pulseAnimator.isRunning()) {
                    pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { //for each animation frame
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Scales from 0 up to the category score. For a score of 64, value 0.5
                            // gives 32, shown as "32%", and value 1.0 gives 64.
                            int timerScore = (int) ((Float) animation.getAnimatedValue() * ringProgress); //what number to display

                            ringHolder.ringProgress.setProgress(timerScore);
                            ringHolder.progressText.setText(timerScore + "%");
                        }
                    });
                } else { //animation ended or closed, so displaying score right away without animations
                    ringHolder.ringProgress.setProgress(ringProgress);
                    ringHolder.progressText.setText(ringProgress + "%");
                }
                break;
            // Completed rows get no selection styling, which matches toggleSelection ignoring
            // completed categories.
            case 3: //completed category
                CategoryItem completedCategory = (CategoryItem) listItem;
                CategoryViewHolder lockedCategory = (CategoryViewHolder) holder;

                int completedImageId = activity.getResources().getIdentifier(listItem.getImageName(), "drawable", activity.getPackageName());
                lockedCategory.groupIcon.setImageResource(completedImageId);
                lockedCategory.groupIcon.setColorFilter(AppUtils.getAttributeColor(activity, R.attr.practiceImageColor));

                lockedCategory.groupName.setText(listItem.getTitle() + " (" + completedCategory.getQuestionCount() + ")");

                break;
            case 4: //request for feedback
                RequestForFeedbackViewHolder feedbackHolder = (RequestForFeedbackViewHolder) holder;

                // With the adapter as close listener, closing the prompt runs onClose, which drops
                // this row.
                feedbackHolder.feedbackView.setOnRequestCloseListener(this);

                feedbackHolder.feedbackView.setFeedbackProvider(new RequestForFeedbackView.FeedbackProvider() {
                    @Override
                    public void onFeedbackSubmitted() {
                        AppUtils.showFeedbackDialog(activity);
                    }
                });
                break;
            case 0: //flagged category
                TopicItem topicItem = (TopicItem) listItem;
                FlaggedQuestionHolder flaggedHolder = (FlaggedQuestionHolder) holder;

                // The flagged row has no group id, so -1 stands for its selection in selectedIds.
                if (selectedIds.contains(-1L)) { //changing item view appearance if flagged question is selected
                    flaggedHolder.iconFrame.setBackgroundColor(AppUtils.getAttributeColor(activity, R.attr.mainBackground));
                } else { //resetting initial view appearance
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        flaggedHolder.iconFrame.setBackgroundDrawable(null);
                    else
                        flaggedHolder.iconFrame.setBackground(null);
                }

                // The topic item's progress value is shown as the number of flagged questions.
                int flagCount = topicItem.getProgress();

                flaggedHolder.numberText.setText(String.valueOf(flagCount));

                if(flagCount <= 0) //no selection background if there are no flagged questions for current test type
                {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        flaggedHolder.outerLayout.setBackgroundDrawable(null);
                    else
                        flaggedHolder.outerLayout.setBackground(null);
                }

                break;
        }
    }

    @Override
    public void onClose() {
        // Assumes the feedback row is at index 0. That holds only when showFeedbackRequest was
        // true and the row has not been removed yet. notifyItemRemoved animates the removal and
        // shifts the later rows' positions.
        items.remove(0);
        notifyItemRemoved(0);
        // apply() writes the flag asynchronously, without blocking the UI thread.
        activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("request_was_answered", true)
                .apply();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        // The view types here must stay in step with the numbers returned by getItemViewType.
        switch(viewType) {
            case 0:
                view = inflater.inflate(R.layout.item_flagged_questions_container, parent, false);
                viewHolder = new FlaggedQuestionHolder(view);

                break;
            case 1:
                view = inflater.inflate(R.layout.item_unlocked_full_progress_category, parent, false);
                viewHolder = new ProgressCategoryHolder(view);

                break;
            case 2:
                view = inflater.inflate(R.layout.item_unlocked_partial_progress_category, parent, false);
                viewHolder = new RingProgressHolder(view);

                break;
            case 3:
                view = inflater.inflate(R.layout.item_locked_category, parent, false);
                viewHolder = new CategoryViewHolder(view);

                break;
            case 4:
                view = inflater.inflate(R.layout.item_request_for_feedback, parent, false);
                viewHolder = new RequestForFeedbackViewHolder(view);
        }

        return viewHolder;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    //change highlighting
    public void toggleSelection(View view, int position){
        // Positions refer to items, which still include the feedback row when it is shown.
        Object itemObject = getItem(position);

        if(!(itemObject instanceof ListItem)) //selection is for requesting feedback item
            return;

        if(itemObject instanceof TopicItem) { //if selected item is flagged question item
            // -1L boxes to Long, so remove calls List.remove(Object) and deletes the value rather
            // than the element at index -1.
            if(selectedIds.contains(-1L)) { //if item is already selected
                selectedIds.remove(-1L);
                notifyItemChanged(position);
            } else { //if item is not yet selected
                selectedIds.add(-1L);
                notifyItemChanged(position);
            }
        } else if(itemObject instanceof CategoryItem) { //if selected item is category item
            CategoryItem categoryItem = (CategoryItem) itemObject;

            // Completed categories stay unselectable, so taps on them change nothing.
            if(!categoryItem.isCompleted()) { //no selection for completed categories
                long groupId = categoryItem.getGroupId();

                if(selectedIds.contains(groupId)) { //if current item is already selected
                    // A long argument cannot narrow to remove(int), so it is boxed and the id is
                    // removed by value.
                    selectedIds.remove(groupId);
                    notifyItemChanged(position);
                } else { //if current item is not yet selected
                    selectedIds.add(groupId);
                    notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made by the caller affect later
     * binding.
     */
    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Does not notify the adapter; rows show the new selection only when they are bound again.
     */
    public void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }
}
