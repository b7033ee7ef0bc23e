/*
 * Edit screen for one list of podcasts, either subscribed, bookmarked or a catalog, chosen by the
 * type in the model passed to load. onCreateView builds a RecyclerView with a swipe-left gesture
 * and an empty-state view. load, which must follow it, sets the action bar and fills the adapter.
 * A swipe removes the row from the adapter and from mPodcasts, then delete undoes that podcast's
 * subscription or bookmark. As the device callback, it also stores the subscription flag as off
 * when onSubscribeException reports a failure.
 */
package com.landemex.vodacast.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.adapter.PodcastEditStateRecyclerViewAdapter;
import com.landemex.vodacast.storage.PodcastSubscriptionSettings;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.utility.remote.model.adapter.DeviceModelAdapter;
import com.landemex.vodacast.utility.remote.model.adapter.IDeviceModelCallback;
import com.landemex.vodacast.view.model.CatalogViewModel;
import com.landemex.vodacast.view.model.PodcastsStateViewModel;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PodcastEditStateFragment extends BaseFragment implements IDeviceModelCallback {

	/**
	 * One of the PodcastsStateViewModel item view types. It decides whether rows can be swiped,
	 * the action bar and empty-state text, and what delete does.
	 */
	private int mPodcastType;
	private String mPodcastCatalogTitle;
	/**
	 * Working list of the podcasts shown; swipe positions index into it.
	 */
	private List<JSONObject> mPodcasts;

	private PodcastEditStateRecyclerViewAdapter mEditPodcastStateRecyclerViewAdapter;
	private RecyclerView mEditPodcastStateRecyclerView;
	private View mPodcastStateEmpty;
	private TextView mPodcastStateEmptyText;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_podcast_edit_state, container, false);
		this.mEditPodcastStateRecyclerViewAdapter = new PodcastEditStateRecyclerViewAdapter();
		this.mEditPodcastStateRecyclerView = view.findViewById(R.id.podcast_list);
		this.mEditPodcastStateRecyclerView.setLayoutManager(new LinearLayoutManager(Preferences.GetContext()));
		this.mEditPodcastStateRecyclerView.setAdapter(this.mEditPodcastStateRecyclerViewAdapter);
		this.mEditPodcastStateRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy) {
				// Scrolling down hides the activity's navigation bar and scrolling up shows it; a
				// dy of 0 changes nothing. The host activity must be MainActivity for the cast.
				if (dy > 0) {
					((MainActivity) PodcastEditStateFragment.this.requireActivity()).hideNavigationBar();
				} else if (dy < 0) {
					((MainActivity) PodcastEditStateFragment.this.requireActivity()).showNavigationBar();
				}
			}
		});
		// Drag flags are declared, but dragging never starts: long-press drag is off and onMove
		// refuses every move. Only the left swipe acts.
		new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
			@Override
			public int getMovementFlags(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder) {
				// Catalog lists return no flags at all, so their rows cannot be swiped away.
				if (PodcastEditStateFragment.this.mPodcastType != PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_CATALOG) {
					return super.getMovementFlags(recyclerView, viewHolder);
				} else {
					return 0;
				}
			}

			@Override
			public boolean onMove(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder, @NonNull final RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder, final int direction) {
				// The adapter drops the row first; then the same position is removed from
				// mPodcasts and the podcast's state is undone.
				final int adapterPosition = viewHolder.getAdapterPosition();
				PodcastEditStateFragment.this.mEditPodcastStateRecyclerViewAdapter.onItemDismiss(adapterPosition);
				PodcastEditStateFragment.this.onEditDelete(adapterPosition);
			}

			@Override
			public boolean isLongPressDragEnabled() {
				return false;
			}
		}).attachToRecyclerView(this.mEditPodcastStateRecyclerView);
		this.mPodcastStateEmpty = view.findViewById(R.id.podcast_state_empty);
		final TextView podcastStateEmptyIcon = view.findViewById(R.id.podcast_state_empty_icon);
		podcastStateEmptyIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
		// The empty-state icon is a glyph drawn with the app typeface, not an image.
		podcastStateEmptyIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_empty));
		this.mPodcastStateEmptyText = view.findViewById(R.id.podcast_state_empty_text);
		return view;
	}

	private void setActionBar() {
		String actionBarTitle = "";
		// A catalog keeps its own title and has no empty message. The other two types prefix their
		// title with "Edit " and show their own empty text.
		switch (this.mPodcastType) {
			case PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_CATALOG:
				actionBarTitle = this.mPodcastCatalogTitle;
				this.mPodcastStateEmptyText.setText("");
				break;
			case PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_SUBSCRIBED:
				actionBarTitle = String.format("Edit %s", this.getResources().getText(R.string.podcast_subscriptions_title_bar).toString());
				this.mPodcastStateEmptyText.setText(Preferences.GetContext().getResources().getText(R.string.podcast_subscriptions_empty).toString());
				break;
			case PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_BOOKMARKED:
				actionBarTitle = String.format("Edit %s", this.getResources().getText(R.string.podcast_bookmarks_title_bar).toString());
				this.mPodcastStateEmptyText.setText(Preferences.GetContext().getResources().getText(R.string.podcast_bookmarks_empty).toString());
				break;
		}
		((MainActivity) this.requireActivity()).setActionBar(actionBarTitle, "\u27E8 Done");
		if (this.mPodcastType != PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_CATALOG) {
			final Toast toast = Toast.makeText(Preferences.GetContext(), "swipe left to remove", Toast.LENGTH_SHORT);
			// The hint is raised above centre by a quarter of the bottom navigation height. For a
			// 56 px height that offset is -56 / 4 = -14.
			toast.setGravity(Gravity.CENTER, 0, -(int) this.getResources().getDimension(R.dimen.bottom_navigation_view_height) / 4);
			toast.show();
		}
	}

	/**
	 * The type comes from "item_view_type_podcasts" in the model. Any parse failure is swallowed
	 * and leaves the list unchanged.
	 */
	void load(final JSONObject uiModel, final int footerHeight, final IPodcastStateInteractionListener listener) {
		try {
			// The type is read first because the title, the empty text, swiping and delete all
			// depend on it.
			this.mPodcastType = Integer.parseInt(General.GetText(uiModel, PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS));
			if (this.mPodcastType == PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_CATALOG) {
				this.mPodcastCatalogTitle = General.GetText(uiModel, CatalogViewModel.CATALOG_TITLE);
			} else {
				this.mPodcastCatalogTitle = "";
			}
			this.setActionBar();
			// A new list is made on each load, replacing the one that earlier swipes were removing
			// from.
			this.mPodcasts = new ArrayList<JSONObject>();
			final JSONArray podcasts = uiModel.getJSONArray(PodcastsStateViewModel.PODCASTS);
			for (int i = 0; i < podcasts.length(); ++i) {
				this.mPodcasts.add(podcasts.getJSONObject(i));
			}
			this.mEditPodcastStateRecyclerViewAdapter.setPodcasts(this.mPodcasts, this.mPodcastType, footerHeight, listener);
			this.mEditPodcastStateRecyclerView.scrollToPosition(0);
			// After a load the empty view stays hidden, even for an empty list; it appears only
			// once the last row is swiped away.
			this.mPodcastStateEmpty.setVisibility(View.INVISIBLE);
		} catch (final Exception ignored) {
		}
	}

	private void onEditDelete(final int position) {
		// List.remove throws IndexOutOfBoundsException for a position outside the list; the null
		// check covers only a null entry stored in the list.
		final JSONObject podcast = this.mPodcasts.remove(position);
		if (podcast != null) {
			this.delete(podcast);
		}
		this.mEditPodcastStateRecyclerViewAdapter.setPodcasts(this.mPodcasts);
		if (this.mPodcasts.size() == 0) {
			this.mPodcastStateEmpty.setVisibility(View.VISIBLE);
		}
	}

	private void delete(final JSONObject podcast) {
		switch (this.mPodcastType) {
			case PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_SUBSCRIBED: {
				// The subscription is marked off and stored before the remote unsubscribe, whose
				// outcome comes back through this fragment's callback methods.
				final PodcastSubscriptionSettings podcastSubscriptionSettings = PodcastStateManager.GetPodcastSubscription(podcast);
				podcastSubscriptionSettings.subscribed = false;
				PodcastStateManager.UpdatePodcastSubscription(podcastSubscriptionSettings);
				new DeviceModelAdapter(this).unsubscribe(podcast);
				break;
			}
			case PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_BOOKMARKED: {
				// Bookmarked podcasts are handed to SetPodcastBookmarked. Catalog lists match no
				// case and change nothing, in line with their rows not being swipeable.
				PodcastStateManager.SetPodcastBookmarked(podcast);
				break;
			}
		}
	}

	@Override
	public void onSubscribed(final JSONObject podcast) {
	}

	@Override
	public void onSubscribeException(final Exception exception, final JSONObject podcast) {
		// A failed subscribe leaves the stored flag off, the same state that delete writes before
		// unsubscribing.
		final PodcastSubscriptionSettings podcastSubscriptionSettings = PodcastStateManager.GetPodcastSubscription(podcast);
		podcastSubscriptionSettings.subscribed = false;
		PodcastStateManager.UpdatePodcastSubscription(podcastSubscriptionSettings);
	}

	@Override
	public void onUnsubscribed(final JSONObject podcast) {
	}
}
