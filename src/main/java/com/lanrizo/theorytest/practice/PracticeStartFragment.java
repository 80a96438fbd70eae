/*
 * Runs the Practice start screen. It lists a flagged-questions row and the categories read from
 * TheoryDatabase in a RecyclerView, and the Next button sends the chosen group ids to
 * TestOptionsActivity. When nothing is selected, Next offers a quick test over all unlocked topics
 * instead. A two-part tutorial of TutorialOverlay steps is layered over the same views: part one
 * walks through picking a topic and pressing Next, and part two tours the list, the toolbar and
 * the navigation menu. The lifecycle order matters: onCreateView opens preferences and the
 * database and restores saved state, onStart builds the adapter, and each tutorial part starts on
 * the list's first layout. The tutorial flags and tutorialSteps are shared by delayed callbacks,
 * by the state saved across recreation and by dismissTutorialSteps, which the host can call to end
 * everything at once.
 */
package com.lanrizo.theorytest.practice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.ItemClickSupport;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialActionListener;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialCallback;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialOverlay;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialSequence;
import com.lanrizo.theorytest.auxiliary.tutorial.TutorialShape;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.practice.topics.CategoryItem;
import com.lanrizo.theorytest.practice.topics.TopicItem;
import com.lanrizo.theorytest.questions.QuestionsActivity;
import com.lanrizo.theorytest.startscreen.StartScreenHost;
import com.google.android.material.internal.NavigationMenuPresenter;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PracticeStartFragment extends Fragment {

    /**
     * Created in onCreateView with the primary-categories flag. setupAdapter then queries it for
     * the flagged count and category rows, and the quick-test dialog queries it for unlocked topic
     * indexes.
     */
    private TheoryDatabase questionDatabase;
    /**
     * The "app_settings" store, opened in onCreateView. onStart and setupAdapter read it as well,
     * so onCreateView must have run before either of them.
     */
    private SharedPreferences preferences;
    /**
     * Stays null unless analyticsEnabled was true when the view was created; onResume checks the
     * same flag before using it.
     */
    private FirebaseAnalytics analytics;
    private boolean analyticsEnabled;

    /**
     * Set only when part one starts. It is cleared when part one's Next step is tapped and by
     * dismissTutorialSteps; the skip buttons leave it unchanged. Read only through
     * isTutorialRunning.
     */
    private boolean tutorialActive = false;
    /**
     * Shared by both layout listeners. The listeners stay registered and fire on every later
     * layout pass, and this flag makes each fragment instance launch a tutorial part only on the
     * first pass.
     */
    private boolean tutorialLayoutHandled;
    /**
     * True from the moment part two is requested until its final step completes or
     * dismissTutorialSteps runs. It is saved in onSaveInstanceState, so a recreated fragment goes
     * straight back into part two.
     */
    private boolean tutorialSecondPartRunning = false;
    /**
     * Once true, a recreated view skips every tutorial branch. It is set by each skip button, by
     * the end of either part and by dismissTutorialSteps. It is reset to false when
     * showMainTutorial begins, and the delayed Next step reads it to stop itself.
     */
    private boolean tutorialSkipped = false;

    private PracticeAdapter practiceAdapter;
    private RecyclerView recyclerView;

    /**
     * Read from preferences with a default of true. The same value goes to the TheoryDatabase
     * constructor and to getCategories, so both use the same category set.
     */
    private boolean primaryCategoriesChosen;
    /**
     * Group ids restored from saved state in onCreateView; null when nothing was saved or the
     * saved selection was empty. setupAdapter applies this same array to every new adapter it
     * builds.
     */
    private long[] selectedGroupHeaders;

    /**
     * Set in onAttach and cleared in onDetach. Callbacks that fire later only see the host while
     * the fragment is still attached.
     */
    private StartScreenHost startScreen;
    /**
     * The same host object as startScreen, cast to the second interface.
     */
    private NavigationHost navigationCallback;

    /**
     * Every overlay built by either tutorial part is recorded here so that dismissTutorialSteps
     * can close them all. Nothing in this class removes entries, so steps from earlier runs stay
     * in the list.
     */
    private List<TutorialOverlay> tutorialSteps = new ArrayList<>();

    /**
     * Must be implemented by the host Activity, which onAttach casts to this type.
     * getNavigationView supplies the menu whose rows part two of the tutorial highlights.
     * onLockedTopicClicked is called when a category row reporting isCompleted is tapped.
     */
    public interface NavigationHost {
        void onLockedTopicClicked();

        NavigationView getNavigationView();
    }

    /**
     * Shown by Next when the adapter has no selection. Cancel only closes the dialog. Quick test
     * skips topic selection and starts questions over every unlocked topic.
     */
    private AlertDialog buildNoCategoriesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.no_selected_categories_title);
        builder.setMessage(R.string.no_selected_categories_message);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Quick test", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                List<Long> categoryList = questionDatabase.getUnlockedTopicIndexes();
                // The array has one slot more than the topic list so that -1 can be appended as
                // its last entry. For example, unlocked indexes [3, 5] become {3, 5, -1}.
                long[] topicIndexes = new long[categoryList.size() + 1];
                for (int i = 0; i < categoryList.size(); i++) {
                    topicIndexes[i] = categoryList.get(i);
                }
                topicIndexes[categoryList.size()] = -1;
                // The values 0, 20 and false are fixed for this shortcut. Unlike the Next path,
                // this launch does not go through TestOptionsActivity.
                Intent intent = QuestionsActivity.createIntent(getActivity(), topicIndexes, 0, 20, false);
                // Started for a result: with no questions to ask, result 108 opens the
                // no-questions dialog in onActivityResult.
                startActivityForResult(intent, 12);
            }
        });
        return builder.create();
    }

    /**
     * Use this instead of the constructor. onCreateView reads "tutorial_mode" straight from
     * getArguments, so a fragment created without arguments gets null there and throws.
     */
    public static PracticeStartFragment newInstance(boolean tutorialMode) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("tutorial_mode", tutorialMode);
        PracticeStartFragment fragment = new PracticeStartFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 12 paired with result 108 reacts. Any other request or result code,
        // including a normal finish, is ignored.
        if (requestCode == 12 && resultCode == 108) {
            AlertDialog dialog = buildNoQuestionsDialog();
            dialog.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement both StartScreenHost and NavigationHost; if it does not, the
        // casts throw ClassCastException. A context that is not an Activity leaves both references
        // null.
        if (context instanceof Activity) {
            startScreen = (StartScreenHost) context;
            navigationCallback = (NavigationHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu would not be called, and the host menu would keep the
        // items of the previous screen.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup viewGroup, Bundle savedInstanceState) {
        View practiceView = inflater.inflate(R.layout.fragment_start_practice, viewGroup, false);
        // Opened here rather than in onStart because the tutorial and analytics checks below need
        // it while the view is built.
        preferences = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value", true);

        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }

        // Missing key means primary categories. This value changes both the database instance and
        // the category list built in setupAdapter.
        primaryCategoriesChosen = preferences.getBoolean("are_primary_categories_chosen", true);
        questionDatabase = new TheoryDatabase(getActivity(), primaryCategoriesChosen);

        // Set by newInstance. It only matters when neither a restored flag nor the second-part
        // preference takes priority below.
        boolean tutorialMode = getArguments().getBoolean("tutorial_mode");

        recyclerView = (RecyclerView) practiceView.findViewById(R.id.groups_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Only stored here. The ids reach the list later, when onStart calls setupAdapter, because
        // the adapter does not exist yet.
        if (savedInstanceState != null) {
            selectedGroupHeaders = savedInstanceState.getLongArray("selected_group_headers");
        }

        final FrameLayout nextButton = (FrameLayout) practiceView.findViewById(R.id.next_framelayout);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is created in onStart, which runs before the view can take clicks,
                // so practiceAdapter is set by the time this handler runs.
                List<Long> selectedIds = practiceAdapter.getSelectedIds();
                if (selectedIds == null || selectedIds.isEmpty()) {
                    buildNoCategoriesDialog().show();
                } else {
                    // createIntent takes a primitive array, so the boxed list is copied; [4, 9]
                    // becomes {4, 9}. The third argument here is false, while the tutorial's Next
                    // step passes true.
                    long[] ids = new long[selectedIds.size()];
                    for (int i = 0; i < selectedIds.size(); i++) {
                        ids[i] = selectedIds.get(i);
                    }
                    Intent intent = TestOptionsActivity.createIntent(getActivity(), ids, false);
                    startActivity(intent);
                }
            }
        });

        // If tutorial has been skipped - don't show tutorial
        if (savedInstanceState != null) {
            // The keys match those written in onSaveInstanceState. Both default to false when
            // absent, which leaves the fields at their initial values.
            tutorialSkipped = savedInstanceState.getBoolean("tutorial_skipped_or_completed");
            tutorialSecondPartRunning = savedInstanceState.getBoolean("tutorial_second_part_is_running");
        }
        // A restored skipped-or-completed flag bypasses every tutorial branch. In that case the
        // second-part preference, if set, is left in place and onStart picks it up instead.
        if (tutorialSkipped) {
            return practiceView;
        }

        // Tutorial starts here
        String tutorialModePref = preferences.getString("tutorial_mode", null);
        // Part two runs when a restored fragment was already in it, or when the tutorial_mode
        // preference holds "practice_tutorial_second_part". The restored flag wins even if the key
        // has already been removed.
        if (tutorialSecondPartRunning || TextUtils.equals(tutorialModePref, "practice_tutorial_second_part")) {
            tutorialSecondPartRunning = true;

            // Remove the tutorial_mode preference
            preferences.edit().remove("tutorial_mode").commit();

            // Part two waits for the list's first layout, so that the rows showMainTutorial looks
            // up through findViewHolderForAdapterPosition exist.
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    if (tutorialLayoutHandled) {
                        return;
                    }
                    tutorialLayoutHandled = true;

                    showMainTutorial();
                }
            });

        } else if (tutorialMode) {
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    if (tutorialLayoutHandled) {
                        return;
                    }
                    tutorialLayoutHandled = true;

                    // The fragment is marked active and host clicks are blocked before any overlay
                    // shows, so taps cannot leave the screen mid-tutorial. Every skip path below
                    // undoes the block.
                    tutorialActive = true;
                    startScreen.blockClicksForTutorial();

                    // Steps one and two are both anchored on the toolbar and run as one sequence.
                    // Step two's onComplete builds the remaining steps by hand, because they react
                    // to touches on specific views.
                    final TutorialSequence tutorialSequence = new TutorialSequence();

                    TutorialOverlay.TutorialBuilder builder1 = new TutorialOverlay.TutorialBuilder(getActivity());
                    builder1.setTargetView(startScreen.getToolbar());
                    // Skip on this first step cancels the whole sequence without clearing the
                    // step's dismiss listener, unlike the skip buttons on the later steps.
                    builder1.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                        @Override
                        public void onBind(final TutorialOverlay overlay, View view) {
                            ((TextView) view.findViewById(R.id.fscv_title)).setText("Welcome! We'd like to quickly guide you through our app " + new String(Character.toChars(0x1F609)));
                            ((Button) view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tutorialSkipped = true;
                                    tutorialSequence.cancel();
                                    startScreen.unblockClicksForTutorial();
                                }
                            });
                        }
                    });
                    builder1.disableFocusAnimation();
                    builder1.setShape(TutorialShape.ROUNDED_RECTANGLE);
                    builder1.setDismissable(true);
                    TutorialOverlay tutorialOverlay1 = builder1.build();
                    tutorialSequence.add(tutorialOverlay1);
                    tutorialSteps.add(tutorialOverlay1);

                    TutorialOverlay.TutorialBuilder builder2 = new TutorialOverlay.TutorialBuilder(getActivity());
                    builder2.setTargetView(startScreen.getToolbar());
                    builder2.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                        @Override
                        public void onBind(final TutorialOverlay overlay, View view) {
                            ((TextView) view.findViewById(R.id.fscv_title)).setText("In Practice mode you can target specific topics. We'll show you how to do it");
                            ((Button) view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dismiss listener is cleared first, so cancelling the
                                    // sequence does not advance it to a following step.
                                    overlay.setDismissListener(null);
                                    tutorialSkipped = true;
                                    tutorialSequence.cancel();
                                    startScreen.unblockClicksForTutorial();
                                }
                            });
                        }
                    });
                    builder2.disableFocusAnimation();
                    builder2.setShape(TutorialShape.ROUNDED_RECTANGLE);
                    builder2.setDismissable(true);
                    // Part one carries on only through onComplete. onCancel is empty, so if step
                    // two ends by cancellation, part one stops there and nothing here unblocks
                    // host clicks.
                    builder2.setActionListener(new TutorialActionListener() {
                        @Override
                        public void onCancel(String s) {
                        }

                        @Override
                        public void onComplete(String s) {

                            // Finds the first row whose view type is 1 or 2. The cast below
                            // expects that row to hold a CategoryItem. If no row matches, the
                            // position stays -1.
                            int firstVisibleItemPosition = -1;
                            for (int i = 0; i < practiceAdapter.getItemCount(); i++) {
                                int itemViewType = practiceAdapter.getItemViewType(i);
                                if (itemViewType == 2 || itemViewType == 1) {
                                    firstVisibleItemPosition = i;
                                    break;
                                }
                            }

                            // Only rows currently laid out have a view holder; the first category
                            // row has to be on screen when step two completes.
                            final RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(firstVisibleItemPosition);
                            final CategoryItem item = (CategoryItem) practiceAdapter.getItem(firstVisibleItemPosition);

                            TutorialOverlay.TutorialBuilder builder3 = new TutorialOverlay.TutorialBuilder(getActivity());
                            builder3.setTargetView(viewHolder.itemView);
                            // Skip here closes only this overlay and unblocks the host. Setting
                            // tutorialSkipped is what keeps the delayed Next step below from
                            // appearing.
                            builder3.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                                @Override
                                public void onBind(final TutorialOverlay overlay, View view) {
                                    ((TextView) view.findViewById(R.id.fscv_title)).setText("Tap this topic to select it");
                                    ((Button) view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            tutorialSkipped = true;
                                            overlay.dismiss();
                                            startScreen.unblockClicksForTutorial();
                                        }
                                    });
                                }
                            });
                            builder3.setShape(TutorialShape.ROUNDED_RECTANGLE);
                            builder3.setDismissable(true);
                            builder3.setDismissable(false);
                            // The overlay is recorded before it is shown so that
                            // dismissTutorialSteps can close it while it waits for the tap.
                            final TutorialOverlay overlay = builder3.build();
                            tutorialSteps.add(overlay);

                            // The row's screen rectangle is captured once, when the step is built,
                            // and compared with raw event coordinates. A row at (0, 300) sized
                            // 1080 by 200 gives left 0, top 300, right 1080, bottom 500.
                            final int[] location = new int[2];
                            viewHolder.itemView.getLocationOnScreen(location);
                            final int left = location[0];
                            final int top = location[1];
                            final int right = left + viewHolder.itemView.getWidth();
                            final int bottom = top + viewHolder.itemView.getHeight();
                            // Every touch is consumed, so nothing behind the overlay reacts. Only
                            // an ACTION_UP inside the captured rectangle advances: with the
                            // example bounds, an up at (500, 420) passes and one at (500, 520) is
                            // swallowed.
                            overlay.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    int action = event.getAction();
                                    if (action == MotionEvent.ACTION_UP) {
                                        float x = event.getRawX();
                                        float y = event.getRawY();
                                        if (x < left || x > right || y > bottom || y < top) {
                                            return true;
                                        }
                                        // The listener is removed first, so further taps during
                                        // the delays below cannot repeat the selection or schedule
                                        // a second Next step.
                                        overlay.setOnTouchListener(null);

                                        List<Long> selectedIds = practiceAdapter.getSelectedIds();
                                        if (selectedIds == null || selectedIds.isEmpty()) {
                                            // Nothing selected yet: select the topic with a click
                                            viewHolder.itemView.performClick();
                                        } else {
                                            // Replace the current selection with this topic
                                            selectedIds.clear();
                                            selectedIds.add(item.getGroupId());
                                        }

                                        // The chosen row stays highlighted for 1000 ms before its
                                        // overlay closes, and the Next step is built 700 ms after
                                        // that. Both delays run on the main thread.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                overlay.dismiss();

                                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        // The delayed step may run after the user has left;
                                                        // a finishing Activity stops it from building an
                                                        // overlay on a window that is going away; so does a
                                                        // tutorial ended meanwhile by Skip or Back, or a
                                                        // fragment already detached from its Activity.
                                                        if (tutorialSkipped || getActivity() == null || getActivity().isFinishing()) {
                                                            return;
                                                        }

                                                        // Built only after the checks above, so a skip, a
                                                        // detach or a finishing Activity during the 1700 ms
                                                        // wait means no overlay is created.
                                                        TutorialOverlay.TutorialBuilder builder = new TutorialOverlay.TutorialBuilder(getActivity());
                                                        // nextButton is the final reference captured in
                                                        // onCreateView; the step targets the same view that
                                                        // the regular click listener uses.
                                                        builder.setTargetView(nextButton);
                                                        builder.setLayout(R.layout.fsc_title_with_skip_at_top, new TutorialCallback() {
                                                            @Override
                                                            public void onBind(final TutorialOverlay overlay, View view) {
                                                                ((TextView) view.findViewById(R.id.fscv_title)).setText("Now tap the Next button");
                                                                Button tutorialSkipButton = view.findViewById(R.id.fscv_skip_button);
                                                                // This layout places Skip at the top. Only the top
                                                                // padding is replaced, with the
                                                                // tutorial_skip_button_top_padding_fit_system_windows_true
                                                                // dimension; the left, right and bottom paddings are
                                                                // kept.
                                                                tutorialSkipButton.setPadding(tutorialSkipButton.getPaddingLeft(),
                                                                        (int) getResources().getDimension(R.dimen.tutorial_skip_button_top_padding_fit_system_windows_true),
                                                                        tutorialSkipButton.getPaddingRight(),
                                                                        tutorialSkipButton.getPaddingBottom());
                                                                tutorialSkipButton.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        tutorialSkipped = true;
                                                                        overlay.dismiss();
                                                                        startScreen.unblockClicksForTutorial();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                        builder.setShape(TutorialShape.ROUNDED_RECTANGLE);
                                                        builder.setDismissable(true);
                                                        final TutorialOverlay overlay = builder.build();
                                                        tutorialSteps.add(overlay);

                                                        final int[] location = new int[2];
                                                        // Same bounds test as the topic step, using the Next
                                                        // button's rectangle captured when this step is
                                                        // built.
                                                        nextButton.getLocationOnScreen(location);
                                                        final int left = location[0];
                                                        final int top = location[1];
                                                        final int right = left + nextButton.getWidth();
                                                        final int bottom = top + nextButton.getHeight();
                                                        overlay.setOnTouchListener(new View.OnTouchListener() {
                                                            @Override
                                                            public boolean onTouch(View v, MotionEvent event) {
                                                                int action = event.getAction();
                                                                if (action == MotionEvent.ACTION_UP) {
                                                                    float x = event.getRawX();
                                                                    float y = event.getRawY();
                                                                    if (x < left || x > right || y > bottom || y < top) {
                                                                        return true;
                                                                    }
                                                                    overlay.setOnTouchListener(null);
                                                                    // Part one ends here. The overlay closes, the
                                                                    // fragment is marked inactive and skipped so a
                                                                    // recreated view shows no tutorial, and host clicks
                                                                    // are unblocked before the next screen opens.
                                                                    overlay.dismiss();
                                                                    tutorialActive = false;
                                                                    tutorialSkipped = true;

                                                                    startScreen.unblockClicksForTutorial();

                                                                    // The adapter's selection is used when it has ids;
                                                                    // otherwise the highlighted row's group id is used
                                                                    // alone. For example, an empty selection with group
                                                                    // 7 yields {7}.
                                                                    long[] ids;
                                                                    List<Long> selectedIds = practiceAdapter.getSelectedIds();
                                                                    if (selectedIds == null || selectedIds.isEmpty()) {
                                                                        ids = new long[]{item.getGroupId()};
                                                                    } else {
                                                                        ids = new long[selectedIds.size()];
                                                                        for (int i = 0; i < selectedIds.size(); i++) {
                                                                            ids[i] = selectedIds.get(i);
                                                                        }
                                                                    }
                                                                    // Passes true as the third argument, where the
                                                                    // regular Next button passes false.
                                                                    Intent intent = TestOptionsActivity.createIntent(getActivity(), ids, true);
                                                                    startActivity(intent);
                                                                }
                                                                // Down and move events are consumed too, so the
                                                                // button under the overlay never receives a click of
                                                                // its own.
                                                                return true;
                                                            }
                                                        });
                                                        overlay.show();
                                                    }
                                                }, 700);
                                            }
                                        }, 1000);
                                    }
                                    return true;
                                }
                            });
                            overlay.show();
                        }
                    });
                    // Step two is built after its action listener is set, so onComplete is
                    // attached before the sequence starts.
                    final TutorialOverlay tutorialOverlay2 = builder2.build();
                    tutorialSequence.add(tutorialOverlay2);
                    tutorialSteps.add(tutorialOverlay2);

                    // Starts with step one. Step two follows once step one is dismissed, and its
                    // completion builds the topic step.
                    tutorialSequence.start();
                }
            });
        }
        return practiceView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both host references are dropped on detach. The delayed Next step checks getActivity
        // before doing anything, which covers a detach during its wait.
        startScreen = null;
        navigationCallback = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The host menu must contain all four ids, because the result of findItem is used
        // directly. On this screen only search is shown.
        menu.findItem(R.id.info_item).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.learning_curve_menu_item).setVisible(false);
        menu.findItem(R.id.case_studies_info_item).setVisible(false);
        // Hides the host's restore-purchase button while this screen is active.
        startScreen.setRestorePurchaseButtonVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume refreshes the toolbar for the Practice screen with false as the
        // second argument.
        startScreen.setUpToolbar("Practice", false);

        // Set current screen in Firebase Analytics
        if (analyticsEnabled) {
            // Guarded by the flag read in onCreateView, because analytics is only created when
            // that flag is true.
            String screenName = "Practice Start";
            analytics.setCurrentScreen(getActivity(), screenName, PracticeStartFragment.class.getSimpleName());
        }
        // Written on every resume, independently of the analytics setting.
        AppUtils.logToFile(getActivity(), "Practice Start");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // practiceAdapter is still null if state is saved before onStart has run once. In that
        // case no selection is written and nothing is restored later.
        if (practiceAdapter != null) {
            List<Long> ids = practiceAdapter.getSelectedIds();
            // An empty selection writes no key, so a restored fragment sees null and setupAdapter
            // applies nothing.
            if (ids != null && !ids.isEmpty()) {
                long[] selectedIds = new long[ids.size()];
                for (int i = 0; i < ids.size(); i++) {
                    selectedIds[i] = ids.get(i);
                }
                outState.putLongArray("selected_group_headers", selectedIds);
            }
        }
        // Both flags are written on every save; onCreateView reads them back to decide whether to
        // skip the tutorial or resume part two.
        outState.putBoolean("tutorial_skipped_or_completed", tutorialSkipped);
        outState.putBoolean("tutorial_second_part_is_running", tutorialSecondPartRunning);
    }

    @Override
    public void onStart() {
        super.onStart();

        // When onCreateView has just taken its part-two branch, it has already removed this key,
        // and the else branch runs. The key is still present when the view was created before the
        // key was written, or when onCreateView returned early for a restored skipped flag.
        String tutorialModePref = preferences.getString("tutorial_mode", null);
        if (TextUtils.equals(tutorialModePref, "practice_tutorial_second_part")) {
            // The adapter is built first because showMainTutorial reads practiceAdapter when its
            // delayed work runs.
            setupAdapter();

            // Remove the tutorial_mode preference
            preferences.edit().remove("tutorial_mode").commit();

            // Returns when part two is already marked running, so it is not started twice. The
            // adapter has still been rebuilt and the key removed by this point.
            if (tutorialSecondPartRunning) {
                return;
            }
            tutorialSecondPartRunning = true;

            showMainTutorial();
        } else {
            // On every ordinary start, the host is asked to unblock clicks before the list is
            // rebuilt. Rebuilding on each start refreshes the flagged count and category data
            // after returning from other screens.
            startScreen.unblockClicksForTutorial();
            setupAdapter();
        }
    }

    /**
     * Shown from onActivityResult when the questions screen reports result 108. The positive
     * button opens PracticeSettingsActivity, and Cancel only closes the dialog.
     */
    private AlertDialog buildNoQuestionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.no_questions_for_current_settings_title);
        builder.setMessage(R.string.no_questions_for_current_settings_message);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Practice Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                startActivity(PracticeSettingsActivity.createIntent(getActivity()));
            }
        });
        final AlertDialog dialog = builder.create();

        // The button colours are set in the show listener because getButton only returns the
        // buttons once the dialog's views exist, which happens when it is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(AppUtils.getAccentColor(getActivity()));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(AppUtils.getAccentColor(getActivity()));
            }
        });

        return dialog;
    }

    /**
     * True while either part is in progress. tutorialActive covers part one and
     * tutorialSecondPartRunning covers part two.
     */
    public boolean isTutorialRunning() {
        return tutorialActive || tutorialSecondPartRunning;
    }

    /**
     * Starts part two. It resets tutorialSkipped, blocks host clicks and builds the first sequence
     * 300 ms later: flagged row, progress bar, search menu and navigation button. Tapping the
     * navigation button then starts a second sequence over the navigation menu rows. Callers must
     * have set up practiceAdapter, and the fragment must be attached.
     */
    public void showMainTutorial() {
        tutorialSkipped = false;
        startScreen.blockClicksForTutorial();
        // The step setup is posted 300 ms ahead on the content view, so view holders, toolbar
        // children and their positions are read when it runs, not at the time of the call.
        getActivity().getWindow().findViewById(android.R.id.content).postDelayed(new Runnable() {
            @Override
            public void run() {

                final TutorialSequence tutorialSequence = new TutorialSequence();

                // Main-thread handler used later for the 700 ms wait after the navigation button
                // is tapped.
                final Handler handler = new Handler(Looper.getMainLooper());

                ImageButton navButton;
                // Finds the first row with view type 0; its step is about flagged questions. The
                // position stays -1 if no row has that type.
                int firstVisibleItemPosition = -1;
                for (int i = 0; i < practiceAdapter.getItemCount(); i++) {
                    if (practiceAdapter.getItemViewType(i) == 0) {
                        firstVisibleItemPosition = i;
                        break;
                    }
                }

                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(firstVisibleItemPosition);

                TutorialOverlay.TutorialBuilder builder2 = new TutorialOverlay.TutorialBuilder(getActivity());
                builder2.setTargetView(viewHolder.itemView);
                builder2.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                    @Override
                    public void onBind(final TutorialOverlay overlay, View view) {
                        ((TextView) view.findViewById(R.id.fscv_title)).setText("Questions you flag are stored in this section. You can revise them at any time (e.g. 30 minutes before your actual exam)!");
                        ((Button) view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                overlay.setDismissListener(null);
                                tutorialSkipped = true;
                                tutorialSequence.cancel();
                                startScreen.unblockClicksForTutorial();
                            }
                        });
                    }
                });
                builder2.disableFocusAnimation();
                builder2.setShape(TutorialShape.ROUNDED_RECTANGLE);
                builder2.setDismissable(true);
                TutorialOverlay tutorialOverlay2 = builder2.build();
                tutorialSequence.add(tutorialOverlay2);
                tutorialSteps.add(tutorialOverlay2);

                // The variable is reused to find the first row of type 1 or 2. The next step
                // targets that row's progressbar_framelayout child rather than the whole row.
                firstVisibleItemPosition = -1;
                for (int i = 0; i < practiceAdapter.getItemCount(); i++) {
                    int itemViewType = practiceAdapter.getItemViewType(i);
                    if (itemViewType == 2 || itemViewType == 1) {
                        firstVisibleItemPosition = i;
                        break;
                    }
                }

                viewHolder = recyclerView.findViewHolderForAdapterPosition(firstVisibleItemPosition);

                TutorialOverlay.TutorialBuilder progressBuilder = new TutorialOverlay.TutorialBuilder(getActivity());
                progressBuilder.setTargetView(viewHolder.itemView.findViewById(R.id.progressbar_framelayout));
                progressBuilder.setLayout(R.layout.fsc_title_with_skip_at_top, new TutorialCallback() {
                    @Override
                    public void onBind(final TutorialOverlay overlay, View view) {
                        ((TextView) view.findViewById(R.id.fscv_title)).setText("The diagram reaches 100% when you answer each question in a given topic correctly");
                        Button tutorialSkipButton = view.findViewById(R.id.fscv_skip_button);
                        tutorialSkipButton.setPadding(tutorialSkipButton.getPaddingLeft(),
                                (int) getResources().getDimension(R.dimen.tutorial_skip_button_top_padding_fit_system_windows_true),
                                tutorialSkipButton.getPaddingRight(),
                                tutorialSkipButton.getPaddingBottom());
                        tutorialSkipButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                overlay.setDismissListener(null);
                                tutorialSkipped = true;
                                tutorialSequence.cancel();
                                startScreen.unblockClicksForTutorial();
                            }
                        });
                    }
                });
                // Places this step's content at the bottom centre instead of the builder's default
                // position.
                progressBuilder.setGravity(Gravity.BOTTOM | Gravity.CENTER);
                progressBuilder.disableFocusAnimation();
                progressBuilder.setShape(TutorialShape.ROUNDED_RECTANGLE);
                progressBuilder.setDismissable(true);
                TutorialOverlay progressOverlay = progressBuilder.build();
                tutorialSequence.add(progressOverlay);
                tutorialSteps.add(progressOverlay);

                // The toolbar's private mMenuView field is read through reflection. If the lookup
                // fails, the stack trace is printed and the search step is still built, with a
                // null target view.
                View mMenuView = null;
                try {
                    Field mMenuViewField = startScreen.getToolbar().getClass().getDeclaredField("mMenuView");
                    mMenuViewField.setAccessible(true);
                    mMenuView = (View) mMenuViewField.get(startScreen.getToolbar());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                TutorialOverlay.TutorialBuilder builder3 = new TutorialOverlay.TutorialBuilder(getActivity());
                builder3.setTargetView(mMenuView);
                builder3.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                    @Override
                    public void onBind(final TutorialOverlay overlay, View view) {
                        ((TextView) view.findViewById(R.id.fscv_title)).setText("Search lets you find any question in the DVSA revision database");
                        ((Button) view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                overlay.setDismissListener(null);
                                tutorialSkipped = true;
                                tutorialSequence.cancel();
                                startScreen.unblockClicksForTutorial();
                            }
                        });
                    }
                });
                builder3.disableFocusAnimation();
                builder3.setShape(TutorialShape.CIRCLE);
                builder3.setDismissable(true);
                TutorialOverlay tutorialOverlay3 = builder3.build();
                tutorialSequence.add(tutorialOverlay3);
                tutorialSteps.add(tutorialOverlay3);


                // Reads the toolbar's private mNavButtonView the same way. On failure navButton is
                // set to null explicitly, because the variable has no initial value.
                try {
                    Field mNavButtonViewField = startScreen.getToolbar().getClass().getDeclaredField("mNavButtonView");
                    mNavButtonViewField.setAccessible(true);
                    navButton = (ImageButton) mNavButtonViewField.get(startScreen.getToolbar());
                } catch (Exception exception) {
                    exception.printStackTrace();
                    navButton = null;
                }

                TutorialOverlay.TutorialBuilder builder4 = new TutorialOverlay.TutorialBuilder(getActivity());
                builder4.setTargetView(navButton);
                builder4.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                    @Override
                    public void onBind(final TutorialOverlay overlay, View view) {
                        ((TextView) view.findViewById(R.id.fscv_title)).setText("Tap this button to open a menu");
                        ((Button) view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                overlay.setDismissListener(null);
                                tutorialSkipped = true;
                                tutorialSequence.cancel();
                                startScreen.unblockClicksForTutorial();
                            }
                        });
                    }
                });
                builder4.setShape(TutorialShape.CIRCLE);
                builder4.setDismissable(true);
                final TutorialOverlay navOverlay = builder4.build();
                tutorialSequence.add(navOverlay);
                tutorialSteps.add(navOverlay);

                // The bounds are measured when the steps are built, before the sequence starts.
                // The touch test below uses these fixed numbers even if the button moves
                // afterwards.
                final int[] location = new int[2];
                navButton.getLocationOnScreen(location);
                final int left = location[0];
                final int top = location[1];
                final int right = left + navButton.getWidth();
                final int bottom = top + navButton.getHeight();
                // An anonymous class can only capture a final or effectively final local.
                // navButton is assigned in both the try and the catch, so it is neither, and a
                // final copy is captured instead.
                final ImageButton navButtonCopy = navButton;
                navOverlay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        if (action == MotionEvent.ACTION_UP) {
                            float x = event.getRawX();
                            float y = event.getRawY();
                            if (x < left || x > right || y > bottom || y < top) {
                                return true;
                            }

                            // The listener is cleared and the overlay dismissed before the click,
                            // so the real button press is not swallowed and the step cannot run
                            // twice.
                            navOverlay.setOnTouchListener(null);
                            navOverlay.dismiss();

                            navButtonCopy.performClick();

                            // Waits 700 ms after the click before the menu's rows are looked up by
                            // position.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final TutorialSequence tourSequence = new TutorialSequence();

                                    NavigationView navigationView = navigationCallback.getNavigationView();
                                    // The NavigationView's private presenter is read through
                                    // reflection, trying the field name "presenter" first and
                                    // "mPresenter" second. If both fail, presenter stays null.
                                    NavigationMenuPresenter presenter = null;
                                    try {
                                        Field presenterField = navigationView.getClass().getDeclaredField("presenter");
                                        presenterField.setAccessible(true);
                                        presenter = (NavigationMenuPresenter) presenterField.get(navigationView);
                                    } catch (Exception exception) {
                                        exception.printStackTrace();

                                        try {
                                            Field presenterField = navigationView.getClass().getDeclaredField("mPresenter");
                                            presenterField.setAccessible(true);
                                            presenter = (NavigationMenuPresenter) presenterField.get(navigationView);
                                        } catch (Exception exception2) {
                                            exception2.printStackTrace();
                                        }
                                    }

                                    // The presenter's menu RecyclerView is read the same way,
                                    // trying "menuView" and then "mMenuView".
                                    NavigationMenuView navigationMenuView = null;
                                    try {
                                        Field menuViewField = presenter.getClass().getDeclaredField("menuView");
                                        menuViewField.setAccessible(true);
                                        navigationMenuView = (NavigationMenuView) menuViewField.get(presenter);
                                    } catch (Exception exception) {
                                        exception.printStackTrace();

                                        try {
                                            Field mMenuViewField = presenter.getClass().getDeclaredField("mMenuView");
                                            mMenuViewField.setAccessible(true);
                                            navigationMenuView = (NavigationMenuView) mMenuViewField.get(presenter);
                                        } catch (Exception exception2) {
                                            exception2.printStackTrace();
                                        }
                                    }

                                    // Rows are matched by their text against four string
                                    // resources. If two rows carry the same text, the later one
                                    // wins, and rows with any other text are ignored.
                                    int viewHolderPosition = 0;
                                    RecyclerView.ViewHolder viewHolder = null;
                                    RecyclerView.ViewHolder personalTrainerViewHolder = null;
                                    RecyclerView.ViewHolder mockTestViewHolder = null;
                                    RecyclerView.ViewHolder highwayCodeViewHolder = null;
                                    RecyclerView.ViewHolder unlockViewHolder = null;
                                    String personalTrainerText = getResources().getString(R.string.personal_trainer_item);
                                    String mockTestText = getResources().getString(R.string.mock_test_item);
                                    String highwayCodeText = getResources().getString(R.string.highway_code_item);
                                    String unlockText = getResources().getString(R.string.unlock_item);
                                    // The scan ends at the first position that has no bound view
                                    // holder: continue in a do-while jumps to the condition, which
                                    // is then false. Only rows laid out at this moment can be
                                    // matched.
                                    do {
                                        viewHolder = navigationMenuView.findViewHolderForAdapterPosition(viewHolderPosition);

                                        if (viewHolder == null || viewHolder.itemView == null) {
                                            viewHolderPosition++;
                                            continue;
                                        }

                                        // The row text view is the Material menu item text id.
                                        View innerView = viewHolder.itemView.findViewById(com.google.android.material.R.id.design_menu_item_text);
                                        // Rows without that text view, such as headers or
                                        // dividers, are passed over without stopping the scan.
                                        if (innerView != null) {
                                            TextView textView = (TextView) innerView;
                                            String menuItemName = textView.getText().toString();
                                            if (TextUtils.equals(menuItemName, personalTrainerText)) {
                                                personalTrainerViewHolder = viewHolder;
                                            } else if (TextUtils.equals(menuItemName, mockTestText)) {
                                                mockTestViewHolder = viewHolder;
                                            } else if (TextUtils.equals(menuItemName, highwayCodeText)) {
                                                highwayCodeViewHolder = viewHolder;
                                            } else if (TextUtils.equals(menuItemName, unlockText)) {
                                                unlockViewHolder = viewHolder;
                                            }
                                        }

                                        viewHolderPosition++;
                                    } while (viewHolder != null);

                                    TutorialOverlay.TutorialBuilder builder5 = new TutorialOverlay.TutorialBuilder(getActivity());
                                    builder5.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                                        @Override
                                        public void onBind(final TutorialOverlay overlay, View view) {
                                            ((TextView) view.findViewById(R.id.fscv_title)).setText(
                                                    "Personal Trainer is almost identical to Practice mode. " +
                                                            "The only difference is that you don't need to select topics - our intelligent algorithm does all the work for you " + new String(Character.toChars(0x1F609)));
                                            ((Button) view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    overlay.setDismissListener(null);
                                                    tutorialSkipped = true;
                                                    tourSequence.cancel();
                                                    startScreen.unblockClicksForTutorial();
                                                }
                                            });
                                        }
                                    });
                                    builder5.setGravity(Gravity.BOTTOM | Gravity.CENTER);
                                    builder5.setShape(TutorialShape.ROUNDED_RECTANGLE);
                                    builder5.disableFocusAnimation();
                                    builder5.setDismissable(true);
                                    // A step whose row was not found is still added, just without
                                    // a target view.
                                    if (personalTrainerViewHolder != null) {
                                        builder5.setTargetView(personalTrainerViewHolder.itemView);
                                    }
                                    TutorialOverlay tutorialOverlay5 = builder5.build();
                                    tourSequence.add(tutorialOverlay5);
                                    tutorialSteps.add(tutorialOverlay5);

                                    TutorialOverlay.TutorialBuilder builder6 = new TutorialOverlay.TutorialBuilder(getActivity());
                                    builder6.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                                        @Override
                                        public void onBind(final TutorialOverlay overlay, View view) {
                                            ((TextView) view.findViewById(R.id.fscv_title)).setText(
                                                    "Mock Test mimicks the actual DVSA exam and lets you evaluate your readiness for the test. " +
                                                            "It contains the same amount of questions and the same time limit as the actual test");
                                            ((Button) view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    overlay.setDismissListener(null);
                                                    tutorialSkipped = true;
                                                    tourSequence.cancel();
                                                    startScreen.unblockClicksForTutorial();
                                                }
                                            });
                                        }
                                    });
                                    builder6.setGravity(Gravity.BOTTOM | Gravity.CENTER);
                                    builder6.setShape(TutorialShape.ROUNDED_RECTANGLE);
                                    builder6.disableFocusAnimation();
                                    builder6.setDismissable(true);
                                    if (mockTestViewHolder != null) {
                                        builder6.setTargetView(mockTestViewHolder.itemView);
                                    }
                                    TutorialOverlay tutorialOverlay6 = builder6.build();
                                    tourSequence.add(tutorialOverlay6);
                                    tutorialSteps.add(tutorialOverlay6);

                                    final TutorialOverlay.TutorialBuilder builder7 = new TutorialOverlay.TutorialBuilder(getActivity());
                                    builder7.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                                        @Override
                                        public void onBind(final TutorialOverlay overlay, View view) {
                                            ((TextView) view.findViewById(R.id.fscv_title)).setText(
                                                    "Highway Code is bundled as a stand-alone free app. It contains many great features and we highly recommend you downloading it!");
                                            ((Button) view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    overlay.setDismissListener(null);
                                                    tutorialSkipped = true;
                                                    tourSequence.cancel();
                                                    startScreen.unblockClicksForTutorial();
                                                }
                                            });
                                        }
                                    });
                                    builder7.setGravity(Gravity.BOTTOM | Gravity.CENTER);
                                    builder7.setShape(TutorialShape.ROUNDED_RECTANGLE);
                                    builder7.disableFocusAnimation();
                                    builder7.setDismissable(true);
                                    if (highwayCodeViewHolder != null) {
                                        builder7.setTargetView(highwayCodeViewHolder.itemView);
                                    }
                                    TutorialOverlay tutorialOverlay7 = builder7.build();
                                    tourSequence.add(tutorialOverlay7);
                                    tutorialSteps.add(tutorialOverlay7);

                                    // The final step's completion is the only place where part two
                                    // ends normally. It clears the running flag, marks the
                                    // tutorial done and unblocks host clicks.
                                    TutorialOverlay.TutorialBuilder builder8 = new TutorialOverlay.TutorialBuilder(getActivity());
                                    builder8.setGravity(Gravity.TOP | Gravity.CENTER);
                                    builder8.setShape(TutorialShape.ROUNDED_RECTANGLE);
                                    builder8.disableFocusAnimation();
                                    builder8.setDismissable(true);
                                    builder8.setActionListener(new TutorialActionListener() {
                                        @Override
                                        public void onCancel(String s) {
                                        }

                                        @Override
                                        public void onComplete(String s) {
                                            tutorialSecondPartRunning = false;
                                            tutorialSkipped = true;
                                            startScreen.unblockClicksForTutorial();
                                        }
                                    });
                                    // The closing message depends on whether the menu has an
                                    // unlock row. When that row was not found, the step has no
                                    // target and shows the other text.
                                    if (unlockViewHolder != null) {
                                        builder8.setTargetView(unlockViewHolder.itemView);
                                        builder8.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                                            @Override
                                            public void onBind(final TutorialOverlay overlay, View view) {
                                                ((TextView) view.findViewById(R.id.fscv_title)).setText(
                                                        "That's it! You are now good to go " + new String(Character.toChars(0x1F44F)) +
                                                                "\n\nDon't forget to check what our Full Version has to offer!" +
                                                                "\n\nGood luck on your test " + new String(Character.toChars(0x1F44D)));
                                                ((Button) view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        overlay.setDismissListener(null);
                                                        tutorialSkipped = true;
                                                        tourSequence.cancel();
                                                        startScreen.unblockClicksForTutorial();
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        builder8.setLayout(R.layout.fsc_title_with_skip_at_bottom, new TutorialCallback() {
                                            @Override
                                            public void onBind(final TutorialOverlay overlay, View view) {
                                                ((TextView) view.findViewById(R.id.fscv_title)).setText(
                                                        "That's it! You are now good to go " + new String(Character.toChars(0x1F44F)) +
                                                                "\n\nIf you enjoy our App please don't forget to leave us a review on Google Play " + new String(Character.toChars(0x1F609)));
                                                ((Button) view.findViewById(R.id.fscv_skip_button)).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        overlay.setDismissListener(null);
                                                        tutorialSkipped = true;
                                                        tourSequence.cancel();
                                                        startScreen.unblockClicksForTutorial();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    TutorialOverlay tutorialOverlay8 = builder8.build();
                                    tourSequence.add(tutorialOverlay8);
                                    tutorialSteps.add(tutorialOverlay8);

                                    // The second sequence runs independently of the first. Its
                                    // skip buttons cancel tourSequence, not tutorialSequence.
                                    tourSequence.start();
                                }
                            }, 700);
                        }
                        return true;
                    }
                });

                // Starts the first part-two sequence. The navigation-menu tour is only built once
                // the user taps inside the navigation button's rectangle.
                tutorialSequence.start();
            }
        }, 300);
    }

    /**
     * Rebuilds the list from scratch: a flagged-questions TopicItem, the category rows, and an
     * optional feedback button. It reapplies any restored selection and installs the click
     * handling. It is called on every onStart, so database values are re-read each time the screen
     * starts.
     */
    public void setupAdapter() {
        final TopicItem topicItem = new TopicItem("Flagged questions", "ic_flag_official");
        // Captured once per adapter. The click listener below uses this same value, so newly
        // flagged questions count only after the next rebuild.
        final int flaggedQuestionsCount = questionDatabase.countFlaggedQuestions();
        topicItem.setProgress(flaggedQuestionsCount);
        List<CategoryItem> categoryItems = questionDatabase.getCategories(primaryCategoriesChosen);

        // Show the feedback button only after several launches and once a test was opened
        int launchesCount = preferences.getInt("launches_count", 0);
        boolean requestAnswered = preferences.getBoolean("request_was_answered", false);
        boolean testWasOpened = preferences.getBoolean("test_was_opened", false);
        // All four conditions must hold. For example, 5 launches, a test already opened, no
        // answered request and a fully loaded category show the button, while 4 launches do not.
        boolean displayFeedbackButton = !requestAnswered && launchesCount >= 5 && testWasOpened && AppUtils.isCategoryFullyLoaded(questionDatabase);
        practiceAdapter = new PracticeAdapter((AppCompatActivity) getActivity(), topicItem, categoryItems, displayFeedbackButton);
        // Only a non-empty restored array is applied; otherwise the adapter keeps its own initial
        // selection.
        if (selectedGroupHeaders != null && selectedGroupHeaders.length > 0) {
            List<Long> selectedIds = new ArrayList<>(selectedGroupHeaders.length);
            for (int i = 0; i < selectedGroupHeaders.length; i++) {
                selectedIds.add(selectedGroupHeaders[i]);
            }
            practiceAdapter.setSelectedIds(selectedIds);
        }
        recyclerView.setAdapter(practiceAdapter);
        // The listener is set on every rebuild, after the new adapter is in place, so each click
        // reads the current practiceAdapter.
        ItemClickSupport.get(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View view) {
                // Negative positions are dropped before getItem is called with them.
                if (position < 0) {
                    return;
                }
                Object item = practiceAdapter.getItem(position);
                if (item instanceof TopicItem) {
                    // The flagged row can only be selected when at least one flagged question
                    // existed at build time; with zero, taps on it do nothing.
                    if (flaggedQuestionsCount > 0) {
                        practiceAdapter.toggleSelection(view, position);
                    }
                } else if (item instanceof CategoryItem) {
                    CategoryItem categoryItem = (CategoryItem) item;
                    // A category selects or deselects only while isCompleted is false; otherwise
                    // the tap goes to the host's onLockedTopicClicked and the selection is left as
                    // it was.
                    if (!categoryItem.isCompleted()) {
                        practiceAdapter.toggleSelection(view, position);
                    } else {
                        navigationCallback.onLockedTopicClicked();
                    }
                }
            }
        });
    }

    /**
     * Ends whichever part is running: both running flags are cleared, the tutorial is marked
     * skipped, and every recorded overlay is closed. Host clicks are not unblocked here.
     */
    public void dismissTutorialSteps() {
        tutorialActive = false;
        tutorialSecondPartRunning = false;
        tutorialSkipped = true;

        // The flags are set before this early return, so they change even when no overlay was ever
        // built.
        if (tutorialSteps == null || tutorialSteps.isEmpty()) {
            return;
        }
        for (TutorialOverlay step : tutorialSteps) {
            // Each dismiss listener is cleared before dismissing, so dismissing one step does not
            // start the next in its sequence.
            step.setDismissListener(null);
            step.dismiss();
        }
    }
}
