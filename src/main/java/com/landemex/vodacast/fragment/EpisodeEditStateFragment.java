/*
 * Shows one section of episodes for editing, with its gestures limited by the section's type. load
 * reads the type and the episode list from a JSON model, sets the action bar title, the hint toast
 * and the empty-view text, and hands the list to the adapter. The adapter and the swipe and drag
 * handlers work on that same mEpisodes list. A swipe removes the row and calls the store for that
 * type, such as PodcastStateManager or FileDownloader. A finished drag writes the whole queue
 * order back. onCreateView must run before load, because load writes into the views it creates.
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
import com.landemex.vodacast.adapter.EpisodeEditStateRecyclerViewAdapter;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.view.model.CatalogViewModel;
import com.landemex.vodacast.view.model.EpisodesStateViewModel;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import com.miravo.clip.utility.remote.model.downloader.file.FileDownloader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists one section of episodes for editing. Type 0 is a read-only catalog. The library types
 * (continue listening, queued, downloaded, bookmarked, history) let the user swipe left to take an
 * episode out of its section, and the queue can be reordered by dragging its handle.
 */
public class EpisodeEditStateFragment extends BaseFragment implements IEditListener {

	/**
	 * Set by load. It picks the title, the empty text, the gestures allowed and which store a
	 * swipe updates.
	 */
	private int mEpisodesType;
	/**
	 * Used as the action bar title only for the catalog type. It is empty for the library types.
	 */
	private String mEpisodesCatalogTitle;
	/**
	 * Rebuilt on every load. Drag moves and swipe removals then change it in place.
	 */
	private List<JSONObject> mEpisodes;
	/**
	 * Set by a drag move, so the new queue order is stored once when the row is dropped.
	 */
	private boolean mEpisodesMoved;

	private EpisodeEditStateRecyclerViewAdapter mEditEpisodeStateRecyclerViewAdapter;
	private RecyclerView mEditEpisodeStateRecyclerView;
	/**
	 * Kept so onEditStartDrag can start a drag for the row whose handle was touched.
	 */
	private ItemTouchHelper mItemTouchHelper;
	private View mEpisodeStateEmpty;
	private TextView mEpisodeStateEmptyText;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_episode_edit_state, container, false);
		this.mEditEpisodeStateRecyclerViewAdapter = new EpisodeEditStateRecyclerViewAdapter(this);
		this.mEditEpisodeStateRecyclerView = view.findViewById(R.id.episode_list);
		this.mEditEpisodeStateRecyclerView.setLayoutManager(new LinearLayoutManager(Preferences.GetContext()));
		this.mEditEpisodeStateRecyclerView.setAdapter(this.mEditEpisodeStateRecyclerViewAdapter);
		this.mEditEpisodeStateRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy) {
				// Scrolling down hides the navigation bar and scrolling up shows it again.
				if (dy > 0) {
					((MainActivity) EpisodeEditStateFragment.this.requireActivity()).hideNavigationBar();
				} else if (dy < 0) {
					((MainActivity) EpisodeEditStateFragment.this.requireActivity()).showNavigationBar();
				}
			}
		});
		// The base directions are up/down for dragging and left for swiping. The overrides below
		// narrow these by type.
		this.mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
			@Override
			public int getMovementFlags(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder) {
				// For library types, the constructor's flags are narrowed only by getDragDirs.
				if (EpisodeEditStateFragment.this.mEpisodesType != EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_CATALOG) {
					return super.getMovementFlags(recyclerView, viewHolder);
				} else {
					// Zero flags on a catalog list mean its rows can be neither dragged nor
					// swiped.
					return 0;
				}
			}

			@Override
			public int getDragDirs(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder) {
				// Only the queue has an order of its own to change.
				if (EpisodeEditStateFragment.this.mEpisodesType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_QUEUED) {
					return super.getDragDirs(recyclerView, viewHolder);
				} else {
					// Swiping still works for the other library types. Only dragging is turned
					// off.
					return 0;
				}
			}

			@Override
			public boolean onMove(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder, @NonNull final RecyclerView.ViewHolder target) {
				// The adapter holds mEpisodes by reference, so this reorders both.
				EpisodeEditStateFragment.this.mEditEpisodeStateRecyclerViewAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
				// onMove fires once for each position passed during a single drag, so only a flag
				// is set here. The write waits for the drop.
				EpisodeEditStateFragment.this.mEpisodesMoved = true;
				// Returning true tells ItemTouchHelper the move was applied, so it keeps tracking
				// the new position.
				return true;
			}

			@Override
			public void clearView(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder) {
				super.clearView(recyclerView, viewHolder);
				// clearView also runs after a swipe or a tap with no move. The flag makes the
				// queue get stored only after a real move, and once per drag.
				if (EpisodeEditStateFragment.this.mEpisodesMoved) {
					// The flag is reset before storing, so the next drag starts clean.
					EpisodeEditStateFragment.this.mEpisodesMoved = false;
					EpisodeEditStateFragment.this.onEditMove();
				}
			}

			@Override
			public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder, final int direction) {
				// The position is read before the adapter drops the row, which would invalidate
				// it.
				final int adapterPosition = viewHolder.getAdapterPosition();
				// The adapter row and mEpisodes must both remove the same index so the two stay
				// aligned.
				EpisodeEditStateFragment.this.mEditEpisodeStateRecyclerViewAdapter.onItemDismiss(adapterPosition);
				EpisodeEditStateFragment.this.onEditDelete(adapterPosition);
			}

			@Override
			public boolean isLongPressDragEnabled() {
				// Dragging starts from the row's handle, through onEditStartDrag.
				return false;
			}
		});
		// Without attaching, no swipe or drag reaches the callbacks above.
		this.mItemTouchHelper.attachToRecyclerView(this.mEditEpisodeStateRecyclerView);
		this.mEpisodeStateEmpty = view.findViewById(R.id.episode_state_empty);
		final TextView episodeStateEmptyIcon = view.findViewById(R.id.episode_state_empty_icon);
		// The icon is a glyph in the app typeface, so the typeface must be set for the string to
		// render as an icon.
		episodeStateEmptyIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
		episodeStateEmptyIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_empty));
		this.mEpisodeStateEmptyText = view.findViewById(R.id.episode_state_empty_text);
		return view;
	}

	private void setActionBar() {
		// The title stays empty when the type matches none of the cases.
		String actionBarTitle = "";
		switch (this.mEpisodesType) {
			case EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_CATALOG:
				actionBarTitle = this.mEpisodesCatalogTitle;
				this.mEpisodeStateEmptyText.setText("");
				break;
			case EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_CONTINUE_LISTENING:
				actionBarTitle = String.format("Edit %s", this.getResources().getText(R.string.episode_continue_listening_title_bar).toString());
				this.mEpisodeStateEmptyText.setText(Preferences.GetContext().getResources().getText(R.string.episode_state_empty_contnue_listening).toString());
				break;
			case EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_QUEUED:
				actionBarTitle = String.format("Edit %s", this.getResources().getText(R.string.episode_queue_title_bar).toString());
				this.mEpisodeStateEmptyText.setText(Preferences.GetContext().getResources().getText(R.string.episode_state_empty_up_next).toString());
				break;
			case EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_DOWNLOADED:
				actionBarTitle = String.format("Edit %s", this.getResources().getText(R.string.episode_downloads_title_bar).toString());
				this.mEpisodeStateEmptyText.setText(Preferences.GetContext().getResources().getText(R.string.episode_state_empty_downloads).toString());
				break;
			case EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_BOOKMARKED:
				actionBarTitle = String.format("Edit %s", this.getResources().getText(R.string.episode_bookmarks_title_bar).toString());
				this.mEpisodeStateEmptyText.setText(Preferences.GetContext().getResources().getText(R.string.episode_state_empty_bookmarks).toString());
				break;
			case EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_HISTORY:
				actionBarTitle = String.format("Edit %s", this.getResources().getText(R.string.episode_history_title_bar).toString());
				this.mEpisodeStateEmptyText.setText(Preferences.GetContext().getResources().getText(R.string.episode_state_empty).toString());
				break;
		}
		((MainActivity) this.requireActivity()).setActionBar(actionBarTitle, "\u27E8 Done");
		// Catalog lists are read-only, so the gesture hint appears only for library types. Only
		// the queue hint mentions dragging.
		if (this.mEpisodesType != EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_CATALOG) {
			final Toast toast = Toast.makeText(Preferences.GetContext(), this.mEpisodesType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_QUEUED ? "swipe left to remove, drag to reorder" : "swipe left to remove", Toast.LENGTH_SHORT);
			// The toast is centred, then lifted by a quarter of the bottom bar height. For
			// example, a 168 px bar moves it up 42 px.
			toast.setGravity(Gravity.CENTER, 0, -(int) this.getResources().getDimension(R.dimen.bottom_navigation_view_height) / 4);
			toast.show();
		}
	}

	/**
	 * The type comes from "item_view_type_episodes" in the model. Any parse failure is swallowed
	 * and leaves the list unchanged.
	 */
	void load(final JSONObject uiModel, final int footerHeight, final IEpisodeStateInteractionListener listener) {
		try {
			// A value that is not an integer throws here, before mEpisodesType is assigned.
			this.mEpisodesType = Integer.parseInt(General.GetText(uiModel, EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES));
			if (this.mEpisodesType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_CATALOG) {
				this.mEpisodesCatalogTitle = General.GetText(uiModel, CatalogViewModel.CATALOG_TITLE);
			} else {
				this.mEpisodesCatalogTitle = "";
			}
			// This runs before the episodes are read. It also sets the empty-view text for the new
			// type.
			this.setActionBar();
			// A fresh list on each load, so removals and reorders from an earlier section do not
			// carry over.
			this.mEpisodes = new ArrayList<JSONObject>();
			// A missing episodes array throws here, after the type, title and action bar have
			// already changed.
			final JSONArray episodes = uiModel.getJSONArray(EpisodesStateViewModel.EPISODES);
			for (int i = 0; i < episodes.length(); ++i) {
				this.mEpisodes.add(episodes.getJSONObject(i));
			}
			// footerHeight and listener go straight through to the adapter. The type is passed
			// too, alongside the list.
			this.mEditEpisodeStateRecyclerViewAdapter.setEpisodes(this.mEpisodes, this.mEpisodesType, footerHeight, listener);
			// Each newly loaded section starts at its first row.
			this.mEditEpisodeStateRecyclerView.scrollToPosition(0);
			// The empty view starts hidden. It is shown only after a deletion empties the list.
			this.mEpisodeStateEmpty.setVisibility(View.INVISIBLE);
		} catch (final Exception ignored) {
		}
	}

	@Override
	public void onEditStartDrag(final RecyclerView.ViewHolder viewHolder) {
		// ItemTouchHelper then calls onMove for each step and clearView when the row is dropped.
		this.mItemTouchHelper.startDrag(viewHolder);
	}

	/**
	 * Stores the queue in the order now shown.
	 */
	private void onEditMove() {
		// Keys are collected in displayed order. For example, after dragging C above A in A, B, C,
		// the stored queue becomes C, A, B.
		final JSONArray episodeKeys = new JSONArray();
		for (final JSONObject episode : this.mEpisodes) {
			episodeKeys.put(PodcastStateManager.GetEpisodeKey(episode));
		}
		// The whole queue is replaced, not just the two rows that swapped.
		PodcastStateManager.SetQueuedEpisodes(episodeKeys);
	}

	/**
	 * mEpisodes and the adapter list must stay index-aligned so that the swiped row matches the
	 * removed episode.
	 */
	private void onEditDelete(final int position) {
		// List.remove(int) returns the removed element. An index outside the list throws
		// IndexOutOfBoundsException, which is not caught here.
		final JSONObject episode = this.mEpisodes.remove(position);
		if (episode != null) {
			this.delete(episode);
		}
		// The adapter is handed the shortened list again after the removal.
		this.mEditEpisodeStateRecyclerViewAdapter.setEpisodes(this.mEpisodes);
		// The empty view appears when the last row is swiped away. The next load hides it again.
		if (this.mEpisodes.size() == 0) {
			this.mEpisodeStateEmpty.setVisibility(View.VISIBLE);
		}
	}

	private void delete(final JSONObject episode) {
		// The catalog type has no case here, and swiping is already off for it.
		switch (this.mEpisodesType) {
			case EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_CONTINUE_LISTENING:
				PodcastStateManager.RemoveContinueListeningEpisode(episode);
				break;
			case EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_QUEUED:
				PodcastStateManager.SetEpisodeQueued(episode, false);
				break;
			case EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_DOWNLOADED:
				// The download is looked up by the episode URL field name and that field's value,
				// the same pair EpisodeFragment uses.
				FileDownloader.RemoveDownload(PodcastAdapter.EPISODE_URL, General.GetText(episode, PodcastAdapter.EPISODE_URL));
				break;
			case EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_BOOKMARKED:
				// The episode is bookmarked, so the toggle removes the bookmark.
				PodcastStateManager.SetEpisodeBookmarked(episode);
				break;
			case EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_HISTORY:
				PodcastStateManager.RemoveEpisodeHistory(episode);
				break;
		}
	}
}
