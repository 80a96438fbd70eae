/*
 * Shows the videos from VideoDatabase as a grid under two headings, lets the user tick unlocked
 * videos, and starts a test on the ticked ones. The adapter is first built on the view's first
 * layout, once the column count is known, and onResume rebuilds it each time afterwards. The ids
 * of ticked videos live in selectedVideos, which survives recreation through the saved state; both
 * binding and toggleSelection read it to draw each item's overlay. The Start button goes through
 * startSelectedTest. Until the introduction has been opened once, that path recommends the
 * introduction in a dialog before startTest launches VideosTestActivity.
 */
package com.lanrizo.hptlibrary.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.resources.ViewIds;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.actualtest.VideosTestActivity;
import com.lanrizo.hptlibrary.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.ContentSource;
import com.lanrizo.hptlibrary.auxiliary.ItemClickSupport;
import com.lanrizo.hptlibrary.auxiliary.TitleViewHolder;
import com.lanrizo.hptlibrary.auxiliary.Video;
import com.lanrizo.hptlibrary.auxiliary.VideoViewHolder;
import com.lanrizo.hptlibrary.db.VideoDatabase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoListFragment extends Fragment {

	/**
	 * Holds every video from the database, in database order, and is reloaded in onResume; the
	 * adapter's item list and startSelectedTest both read it.
	 */
	private List<Video> videos;
	/**
	 * Holds the ids of ticked videos in the order they were ticked.
	 */
	private ArrayList<Integer> selectedVideos;
	private VideoDatabase database;
	private SharedPreferences preferences;
	/**
	 * Stays zero until the first layout; a nonzero value tells later layout passes that the grid
	 * is already set up.
	 */
	private int spanCount;
	private RecyclerView recyclerView;

	/**
	 * Stays null until the first layout, so onResume only rebuilds it once the column count
	 * exists.
	 */
	protected VideoListAdapter adapter;

	private ContentSource uriSupplier;

	private boolean analyticsEnabled;
	private FirebaseAnalytics analytics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must carry "uri_supplier"; it is passed on to the introduction, the test
		// and the rating dialog.
		uriSupplier = getArguments().getParcelable("uri_supplier");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		preferences = getActivity().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		analyticsEnabled = preferences.getBoolean("analytics_enabled_current_value", true);
		if(analyticsEnabled) {
			analytics = FirebaseAnalytics.getInstance(getActivity());
		}
		View view = inflater.inflate(R.layout.fragment_videos_grid, container, false);
		database = new VideoDatabase(getActivity());
		videos = database.getAllVideos();

		if (savedInstanceState == null) {
			selectedVideos = new ArrayList<Integer>();
		} else {
			// Restores the ticks saved in onSaveInstanceState, so a rotation keeps the selection.
			selectedVideos = savedInstanceState.getIntegerArrayList("selected_videos");
		}

		recyclerView = view.findViewById(ViewIds.videos_recyclerview);
		((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
		// The column count depends on the laid-out width, so the adapter is created on the first layout
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// Only the first layout configures the grid; later size changes keep the original
				// column count.
				if (spanCount != 0) {
					return;
				}
				int width = getResources().getDimensionPixelSize(R.dimen.video_item_in_grid_width);
				int margin = getResources().getDimensionPixelSize(R.dimen.video_item_in_grid_horizontal_margin);
				// For example, a 1080 px wide view with 300 px items and 20 px margins gives 1080
				// / 340 = 3 columns. A view narrower than one item still gets one column:
				// StaggeredGridLayoutManager cannot lay out 0.
				spanCount = Math.max(1, (right - left) / (width + margin * 2));

				adapter = new VideoListAdapter(getActivity());
				recyclerView.setAdapter(adapter);
				recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount,
						StaggeredGridLayoutManager.VERTICAL));
			}
		});

		// Every tap toggles selection; taps on heading rows are ignored inside toggleSelection.
		ItemClickSupport.get(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClick(RecyclerView parent, int position, View v) {
				VideoListFragment.this.toggleSelection(position, v);
			}
		});

		TextView introduction = view.findViewById(ViewIds.introduction_textview);
		introduction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoListFragment.this.showIntroduction();
			}
		});

		TextView btnStart = view.findViewById(ViewIds.start_textview);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoListFragment.this.startSelectedTest();
			}
		});

		// The session flag is cleared whenever the view is created; the rating prompt in onResume
		// needs it to be true again.
		preferences.edit().putBoolean("passed_test_in_current_session", false).apply();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the list reloads the videos and rebinds everything, so database changes
		// made while away, such as scores, are shown.
		if (adapter != null) {
			videos = database.getAllVideos();
			adapter = new VideoListAdapter(getActivity());
			recyclerView.setAdapter(adapter);
			recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount,
					StaggeredGridLayoutManager.VERTICAL));
		}
		if (analyticsEnabled) {
			analytics.setCurrentScreen(getActivity(), "Video List", this.getClass().getSimpleName());
		}
		AppUtils.writeLog(getActivity(), "Video List");
		// For example, rate_done false, passed_count 3 and the session flag true show the dialog
		// and reset the counter to 0, so the count must reach 3 again before the next prompt.
		if (!preferences.getBoolean("rate_done", false) && preferences.getInt("passed_count", 0) >= 3
				&& preferences.getBoolean("passed_test_in_current_session", false)) {
			AppUtils.buildRateDialog(getActivity(), uriSupplier).show();
			preferences.edit().putInt("passed_count", 0).apply();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putIntegerArrayList("selected_videos", selectedVideos);
	}

	/**
	 * Flattens the video list into items, where a String is a heading row and a Video is a grid
	 * cell.
	 */
	public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private List<Object> items;

		private LayoutInflater inflater;
		private Context context;

		public VideoListAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			loadItems();
		}

		/**
		 * Each heading is added even when no video follows it; a title starting with neither "cgi"
		 * nor "clip" is left out. For example, titles cgi1, clip1, cgi2 give [CGI heading, cgi1,
		 * cgi2, non-CGI heading, clip1].
		 */
		private void loadItems() {
			items = new ArrayList<Object>();
			items.add("DVSA CGI videos");
			for (Video video : videos) {
				if (video.getTitle().startsWith("cgi")) {
					items.add(video);
				}
			}
			items.add("DVSA non-CGI videos");
			for (Video video : videos) {
				if (video.getTitle().startsWith("clip")) {
					items.add(video);
				}
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			Object object = items.get(position);
			// Type 1 is a video and type 0 is a heading; onCreateViewHolder and onBindViewHolder
			// switch on the same two values.
			return (object instanceof Video) ? 1 : 0;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int viewType = holder.getItemViewType();
			boolean hasProgress;
			switch (viewType) {

				case 0:
					TitleViewHolder titleHolder = (TitleViewHolder) holder;
					StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams)
							holder.itemView.getLayoutParams();
					// Makes headings span every column, so each one starts a new row in the
					// staggered grid.
					layoutParams.setFullSpan(true);
					String title = (String) items.get(position);
					titleHolder.title.setText(title);
					break;

				case 1:
					Video video = (Video) items.get(position);
					VideoViewHolder videoHolder = (VideoViewHolder) holder;

					String imageName = video.getThumbnailName();
					int resourceId =
							context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
					videoHolder.thumbnail.setImageResource(resourceId);
					videoHolder.numberLabel.setText("" + video.getVideoId());
					videoHolder.numberLabel.setBackgroundResource(R.drawable.circle_blue);

					// The user score is shown as 0 to 5 stars; values above 5 show only four,
					// because the fifth star needs exactly 5.
					int numberOfStars = video.getUserScore();

					if (numberOfStars >= 1) {
						videoHolder.star1.setVisibility(View.VISIBLE);
					} else {
						videoHolder.star1.setVisibility(View.INVISIBLE);
					}

					if (numberOfStars >= 2) {
						videoHolder.star2.setVisibility(View.VISIBLE);
					} else {
						videoHolder.star2.setVisibility(View.INVISIBLE);
					}

					if (numberOfStars >= 3) {
						videoHolder.star3.setVisibility(View.VISIBLE);
					} else {
						videoHolder.star3.setVisibility(View.INVISIBLE);
					}

					if (numberOfStars >= 4) {
						videoHolder.star4.setVisibility(View.VISIBLE);
					} else {
						videoHolder.star4.setVisibility(View.INVISIBLE);
					}

					if (numberOfStars == 5) {
						videoHolder.star5.setVisibility(View.VISIBLE);
					} else {
						videoHolder.star5.setVisibility(View.INVISIBLE);
					}

					// progressMap is keyed by video id; a value below 100 counts as unfinished.
					hasProgress = progressMap != null && progressMap.containsKey(video.getVideoId());
					int progress = hasProgress ? progressMap.get(video.getVideoId()) : -1;

					// The overlay follows a priority order: black if locked, then white if ticked,
					// then black if progress is unfinished, else hidden. For example, a ticked
					// video at 40 progress shows white.
					if (video.isLocked()) {
						videoHolder.overlay.setBackgroundColor(0xff000000);
						videoHolder.overlay.setVisibility(View.VISIBLE);
					} else if (selectedVideos.contains(video.getVideoId())) {
						videoHolder.overlay.setBackgroundColor(0xffffffff);
						videoHolder.overlay.setVisibility(View.VISIBLE);
					} else if (hasProgress && progress < 100) {
						videoHolder.overlay.setBackgroundColor(0xff000000);
						videoHolder.overlay.setVisibility(View.VISIBLE);
					} else {
						videoHolder.overlay.setVisibility(View.INVISIBLE);
					}

					videoHolder.lockImage.setVisibility(video.isLocked() ? View.VISIBLE : View.GONE);

					// The progress ring appears only while progress is below 100.
					if (hasProgress) {
						if (progress >= 100) {
							videoHolder.progressRing.setVisibility(View.GONE);
						} else {
							videoHolder.progressRing.setVisibility(View.VISIBLE);
							videoHolder.progressRing.setProgress(progress);
						}
					} else {
						videoHolder.progressRing.setVisibility(View.GONE);
					}

					break;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			View view;

			switch (viewType) {
				case 0:
					view = inflater.inflate(R.layout.item_title, parent, false);
					holder = new TitleViewHolder(view);
					break;

				case 1:

					view = inflater.inflate(R.layout.item_video_new, parent, false);
					holder = new VideoViewHolder(view);
					break;
			}
			return holder;
		}

		public Object getItem(int position) {
			return items.get(position);
		}
	}

	/**
	 * Nothing in this class adds entries, so rings and progress overlays appear only if a subclass
	 * fills this map.
	 */
	protected HashMap<Integer, Integer> progressMap = new HashMap<Integer, Integer>();

	/**
	 * Collects the ticked videos in database order, not in the order they were ticked.
	 */
	private void startSelectedTest() {
		ArrayList<Video> videoList = new ArrayList<Video>();
		for (Video v : videos) {
			if (selectedVideos.contains(v.getVideoId())) {
				videoList.add(v);
			}
		}
		if (videoList.isEmpty()) {
			createNothingSelectedDialog(getActivity()).show();
		} else {
			// The flag is stored as a string; Boolean.valueOf treats anything except "true" (case
			// ignored) as false.
			String userSawIntroduction = preferences.getString("user_saw_introduction", "false");
			if (!Boolean.valueOf(userSawIntroduction)) {
				createIntroductionDialog(videoList).show();
			} else {
				startTest(videoList);
			}
		}
	}

	protected void startTest(ArrayList<Video> videoList) {
		if (videoList.isEmpty()) {
			createNothingSelectedDialog(getActivity()).show();
			return;
		}
		// The ticks are cleared before launching, so the rebuilt list shows no white overlays when
		// the user comes back.
		selectedVideos.clear();
		startActivity(VideosTestActivity.createIntent(getActivity(), uriSupplier, videoList));
	}

	/**
	 * The introduction is marked as seen before it launches, so later Start presses skip the
	 * recommendation dialog even if playback is left early.
	 */
	protected void showIntroduction() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("user_saw_introduction", "true");
		editor.apply();
		startActivity(PlayIntroductionActivity.newIntent(getActivity(), uriSupplier));
	}

	// Hook for subclasses; does nothing by default
	protected void onLockedVideoClicked() {
	}

	/**
	 * Updates the tapped item's overlay directly rather than rebinding it; locked videos are never
	 * ticked and go to onLockedVideoClicked.
	 */
	private void toggleSelection(final int position, View item) {
		Object obj = adapter.getItem(position);
		if (!(obj instanceof Video)) {
			return;
		}
		Video video = (Video) obj;
		if (video.isLocked()) {
			onLockedVideoClicked();
		} else {
			View overlay = item.findViewById(ViewIds.transparent_view_with_alpha);
			if (selectedVideos.contains(video.getVideoId())) {
				// The cast to Integer makes List.remove drop the matching id instead of the
				// element at that index.
				selectedVideos.remove((Integer) video.getVideoId());
				// Back to what binding shows: black under partial progress, else hidden.
				Integer progress = progressMap != null ? progressMap.get(video.getVideoId()) : null;
				overlay.setBackgroundColor(0xff000000);
				overlay.setVisibility(progress != null && progress < 100 ? View.VISIBLE : View.INVISIBLE);
			} else {
				selectedVideos.add(video.getVideoId());
				overlay.setBackgroundColor(0xffffffff);
				overlay.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The button colour is set in onShow because an AlertDialog's buttons exist only once the
	 * dialog is shown.
	 */
	public static AlertDialog createNothingSelectedDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Nothing selected!");
		builder.setMessage("Please select at least one video");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
						AppUtils.getThemeColor(context, R.attr.colorAccent));
			}
		});
		return dialog;
	}

	/**
	 * "Show Introduction" only plays the introduction and does not start the test; "Start Test"
	 * runs startTest on the list captured when the dialog was built.
	 */
	public AlertDialog createIntroductionDialog(final ArrayList<Video> videoList) {
		final Context context = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("DVSA introduction");
		builder.setMessage(R.string.recommend_introduction);
		builder.setPositiveButton("Show Introduction", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				showIntroduction();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Start Test", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				startTest(videoList);
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
						AppUtils.getThemeColor(context, R.attr.colorAccent));
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
						AppUtils.getThemeColor(context, R.attr.colorAccent));
			}
		});
		return dialog;
	}
}
