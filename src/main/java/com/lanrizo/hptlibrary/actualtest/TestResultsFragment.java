/*
 * Shows the results of a finished video test: a pass/fail title, a score count kept in
 * preferences, and a grid of the completed videos with their star scores. newInstance packs a
 * content source and two query clauses into the arguments, onCreate reads them and loads the
 * videos from VideoDatabase, and onCreateView scores them and wires the buttons. The grid adapter
 * and column count are only set up on the first layout pass, once the width is known. Taps are
 * passed to the host activity through the two listeners bound in onAttach and cleared in onDetach.
 */
package com.lanrizo.hptlibrary.actualtest;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.resources.ViewIds;

import com.lanrizo.hptlibrary.R;
import com.lanrizo.hptlibrary.auxiliary.AppUtils;
import com.lanrizo.hptlibrary.auxiliary.ContentSource;
import com.lanrizo.hptlibrary.auxiliary.ItemClickSupport;
import com.lanrizo.hptlibrary.auxiliary.TitleViewHolder;
import com.lanrizo.hptlibrary.auxiliary.Video;
import com.lanrizo.hptlibrary.auxiliary.VideoViewHolder;
import com.lanrizo.hptlibrary.db.VideoDatabase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class TestResultsFragment extends Fragment
{
	/**
	 * Stays null until the first layout pass builds it, and is rebuilt by no later pass.
	 */
	private ResultsAdapter adapter;
	/**
	 * Both listeners are cast from the host activity, so the host must implement both interfaces
	 * or onAttach throws ClassCastException.
	 */
	private PlayVideoTestFragment.ExitListener exitListener;
	private VideoSelectedListener videoListener;
	/**
	 * Loaded once in onCreate, then shared by the score total and the adapter's item list.
	 */
	private List<Video> completedVideos;
	/**
	 * Zero means the grid is not yet set up; the layout listener uses it as a run-once flag.
	 */
	private int spanCount;
	private SharedPreferences prefs;
	private ContentSource uriSupplier;
	/**
	 * analytics is only fetched when this flag is true, and onResume checks the same flag before
	 * using it.
	 */
	private boolean analyticsEnabled;
	private FirebaseAnalytics analytics;

	public interface VideoSelectedListener
	{
		void onVideoSelected(int videoId);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// A non-Activity context leaves both listeners null.
		if (context instanceof Activity)
		{
			exitListener = (PlayVideoTestFragment.ExitListener)context;
			videoListener = (VideoSelectedListener)context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// These arguments exist only when the fragment was built by newInstance, whose keys must
		// match the ones read here.
		uriSupplier = getArguments().getParcelable("uri_supplier");
		prefs = getActivity().getSharedPreferences("app_settings",
				Context.MODE_PRIVATE);
		// Missing preference counts as enabled; analytics are off only when false was stored.
		analyticsEnabled =
				prefs.getBoolean("analytics_enabled_current_value", true);
		if (analyticsEnabled)
		{
			analytics = FirebaseAnalytics.getInstance(getActivity());
		}

		VideoDatabase db = new VideoDatabase(getActivity());
		completedVideos = db.queryVideos(
				getArguments().getString("current_videos_where_clause"),
				null,
				getArguments().getString("current_videos_order_by_clause"),
				null);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_test_results,
				container,
				false);
		final RecyclerView recyclerView =
				rootView.findViewById(ViewIds.test_results_recyclerview);

		// Runs on every layout change, but only the first call with spanCount still zero does any
		// work.
		rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(
					View v,
					int left,
					int top,
					int right,
					int bottom,
					int oldLeft,
					int oldTop,
					int oldRight,
					int oldBottom)
			{
				if (spanCount != 0)
				{
					return;
				}
				// Column count follows from the measured width and the item size
				int videoWidth = getResources().getDimensionPixelSize(
						R.dimen.video_item_in_grid_width);
				int horMargin = getResources().getDimensionPixelSize(R.dimen
						.video_item_in_grid_horizontal_margin);
				// Integer division drops the remainder, so only whole columns count: a 1080 px
				// width with 300 px items and 20 px margins gives 1080 / 340 = 3 columns. At least
				// one column is kept: StaggeredGridLayoutManager cannot lay out 0.
				spanCount = Math.max(1,
						(right - left) / (videoWidth + horMargin * 2));
				adapter = new ResultsAdapter(getActivity());
				recyclerView.setAdapter(adapter);
				recyclerView.setLayoutManager(
						new StaggeredGridLayoutManager(spanCount, RecyclerView.VERTICAL));
			}
		});

		// Position 0 holds the header string, so the instanceof check below ignores taps on it;
		// video i of the query sits at position i + 1.
		ItemClickSupport.get(recyclerView)
				.setOnItemClickListener(new ItemClickSupport
						.OnItemClickListener()
				{
					@Override
					public void onItemClick(
							RecyclerView parent,
							int position,
							View v)
					{
						Object obj = adapter.getItem(position);
						if (!(obj instanceof Video))
						{
							return;
						}
						Video video = (Video)obj;
						videoListener.onVideoSelected(video.getVideoId());
					}
				});

		Button exitButton = rootView.findViewById(
				ViewIds.exit_button);
		exitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				exitListener.onExitRequested();
			}
		});

		final ImageView rateImage = rootView.findViewById(
				ViewIds.rate_image_view);
		rateImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hands the activity to the content source passed in newInstance.
				uriSupplier.init(getActivity());
			}
		});

		TextView titleTextView =
				rootView.findViewById(ViewIds.title_textview);
		// 5 is maximum mark for each question
		float maxMarkInTest = completedVideos.size() * 5;
		// Sum of the per-video scores, compared against five points per video.
		float myMark = 0;
		for (Video video : completedVideos)
		{
			myMark += video.getUserScore();
		}
		// The ratio is taken in double, like the 0.58 it is compared with: 10 videos give a
		// maximum of 50, and a mark of 29 gives 0.58, which just passes.
		double percent = (double)myMark / maxMarkInTest;
		// Thresholds give three titles: at least 0.58 passes, at least 0.40 is a near miss,
		// anything lower is plain. With no videos, 0 / 0 gives NaN, both comparisons fail, and the
		// title is "Results".
		if (percent >= 0.58)
		{
			titleTextView.setText("You passed!");
			rateImage.setVisibility(View.VISIBLE);
			// Counted only when there is no saved state, so a restore after recreation does not
			// count the same pass again.
			if (savedInstanceState == null)
			{
				// Pre-increment stores the new value, so a stored 2 becomes 3; apply writes it in
				// the background.
				int passedCount = prefs.getInt("passed_count", 0);
				prefs.edit()
						.putInt("passed_count", ++passedCount)
						.putBoolean("passed_test_in_current_session", true)
						.apply();
			}
		}
		else if (percent >= 0.40)
		{
			titleTextView.setText("Nice try!");
		}
		else
		{
			titleTextView.setText("Results");
		}
		return rootView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Drops the references so the fragment holds no detached activity.
		exitListener = null;
		videoListener = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (analyticsEnabled)
		{
			analytics.setCurrentScreen(getActivity(),
					"HPT Results",
					TestResultsFragment.class.getSimpleName());
		}
		// Logged on every resume, whether or not analytics are enabled.
		AppUtils.writeLog(getActivity(),"HPT Results");
	}

	public static TestResultsFragment newInstance(
			ContentSource uriSupplier,
			String videoSelectionWhereClause,
			String videoSelectionOrderByClause)
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable("uri_supplier", uriSupplier);
		bundle.putString("current_videos_where_clause",
				videoSelectionWhereClause);
		bundle.putString("current_videos_order_by_clause",
				videoSelectionOrderByClause);
		TestResultsFragment fragment = new TestResultsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Flat list with one header string first, then the videos in query order; view type 0 is the
	 * header and 1 is a video.
	 */
	public class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private List<Object> items;
		private LayoutInflater inflater;
		private Context context;

		public ResultsAdapter(Context context)
		{
			this.context = context;
			inflater = LayoutInflater.from(context);
			populateItems();
		}

		/**
		 * An empty video list still yields the single header item.
		 */
		private void populateItems()
		{
			items = new ArrayList<Object>();
			items.add("Completed videos");
			for (Video video : completedVideos)
			{
				items.add(video);
			}
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}

		@Override
		public int getItemViewType(int position)
		{
			// The type comes from the item's class, so any non-Video item, here only the header,
			// gets type 0.
			if (items.get(position) instanceof Video)
			{
				return 1;
			}
			return 0;
		}

		@Override
		public void onBindViewHolder(
				RecyclerView.ViewHolder viewHolder,
				int position)
		{
			// The holder's type equals getItemViewType for this position, which makes the casts
			// below match the holders built in onCreateViewHolder.
			switch (viewHolder.getItemViewType())
			{
				case 0:
				{
					StaggeredGridLayoutManager.LayoutParams lp =
							(StaggeredGridLayoutManager.LayoutParams)
									viewHolder.itemView.getLayoutParams();
					// Full span stretches the header across every column instead of one grid cell.
					lp.setFullSpan(true);

					String title = (String)items.get(position);
					TitleViewHolder titleViewHolder =
							(TitleViewHolder)viewHolder;
					titleViewHolder.title.setText(title);
					break;
				}
				case 1:
				{
					Video video = (Video)items.get(position);
					VideoViewHolder videoViewHolder =
							(VideoViewHolder)viewHolder;

					String imageFileName = video.getThumbnailName();
					// The thumbnail name is used as a drawable resource name and resolved by name at
					// bind time.
					int resId = context.getResources().getIdentifier(imageFileName, "drawable", context.getPackageName());
					videoViewHolder.thumbnail.setImageResource(resId);

					// Concatenating with "" passes a String; setText with a bare int would treat
					// the id as a string resource.
					videoViewHolder.numberLabel.setText("" + video.getVideoId());
					videoViewHolder.numberLabel.setBackgroundResource(R.drawable.circle_blue);

					int userScore = video.getUserScore();

					// Each star shows when the score reaches its rank, so a score of 3 shows
					// three stars and hides the last two; the fifth star needs exactly 5.
					if(userScore >= 1)
					{
						videoViewHolder.star1.setVisibility(View.VISIBLE);
					}
					else
					{
						videoViewHolder.star1.setVisibility(View.INVISIBLE);
					}

					if (userScore >= 2)
					{
						videoViewHolder.star2.setVisibility(View.VISIBLE);
					}
					else
					{
						videoViewHolder.star2.setVisibility(View.INVISIBLE);
					}
					if (userScore >= 3)
					{
						videoViewHolder.star3.setVisibility(View.VISIBLE);
					}
					else
					{
						videoViewHolder.star3.setVisibility(View.INVISIBLE);
					}
					if (userScore >= 4)
					{
						videoViewHolder.star4.setVisibility(View.VISIBLE);
					}
					else
					{
						videoViewHolder.star4.setVisibility(View.INVISIBLE);
					}
					if (userScore == 5)
					{
						videoViewHolder.star5.setVisibility(View.VISIBLE);
					}
					else
					{
						videoViewHolder.star5.setVisibility(View.INVISIBLE);
					}
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			RecyclerView.ViewHolder viewHolder;
			View view;
			// These cases match the 0 and 1 returned by getItemViewType.
			switch (viewType)
			{
				case 0:
					view = inflater.inflate(R.layout.item_title, parent, false);
					viewHolder = new TitleViewHolder(view);
					break;
				case 1:
					view = inflater.inflate(R.layout.item_video_new, parent, false);
					viewHolder = new VideoViewHolder(view);
					break;
				default:
					viewHolder = null;
					break;
			}
			return viewHolder;
		}

		/**
		 * Returns either the header String or a Video, which is why the click listener checks the
		 * type.
		 */
		public Object getItem(int position)
		{
			return items.get(position);
		}
	}
}
