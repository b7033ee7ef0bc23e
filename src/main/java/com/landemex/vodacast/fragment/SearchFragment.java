/*
 * A search overlay. Text typed into a SearchView goes to SearchViewModel, whose LiveData list of
 * JSON items feeds a SearchRecyclerViewAdapter. The panel slides in for queries longer than two
 * characters, and slides out for shorter ones or on back. Scrolling the list down hides the
 * activity's navigation bar and soft keyboard, and scrolling up shows the navigation bar. mHiding
 * links the delayed hide to a show that arrives during the slide-out.
 */
package com.landemex.vodacast.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.adapter.SearchRecyclerViewAdapter;
import com.landemex.vodacast.view.model.SearchViewModel;
import com.miravo.clip.utility.Preferences;

import java.util.List;

import org.json.JSONObject;

public class SearchFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    /**
     * Set in onAttach, which runs before onCreateView, so the adapter receives it if the host
     * implements the interface.
     */
    private OnSearchFragmentInteractionListener mOnSearchListener;
    private View mView;
    private CardView mSearchCard;
    private View mSearchStateEmpty;
    private TextView mSearchStateEmptyText;
    private SearchViewModel mSearchViewModel;
    private ProgressBar mProgressBar;
    private SearchRecyclerViewAdapter mSearchRecyclerViewAdapter;
    private boolean mHiding;

    public SearchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_search, container, false);
        // The overlay starts removed from layout, and its card starts at y -1000, off screen.
        // showView slides the card to 0.
        mView.setVisibility(View.GONE);

        mSearchCard = mView.findViewById(R.id.search_card);
        mSearchCard.animate().y(-1000);

        mSearchRecyclerViewAdapter = new SearchRecyclerViewAdapter(mOnSearchListener);
        RecyclerView recyclerView = mView.findViewById(R.id.search_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(Preferences.GetContext()));
        recyclerView.setAdapter(mSearchRecyclerViewAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The host activity must be MainActivity, or the cast throws ClassCastException.
                if (dy > 0) {
                    ((MainActivity)requireActivity()).hideNavigationBar();
                } else if (dy < 0) {
                    ((MainActivity)requireActivity()).showNavigationBar();
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    ((MainActivity)requireActivity()).hideSoftKeyboard();
                }
            }
        });

        mSearchViewModel = ViewModelProviders.of(this).get(SearchViewModel.class);
        // The adapter always gets the new list. Progress and the empty state update only once the
        // model reports the search complete. The views used here are looked up below, before
        // LiveData can deliver, since it delivers only once the view lifecycle is started.
        mSearchViewModel.getItems().observe(getViewLifecycleOwner(), new Observer<List<JSONObject>>() {
            @Override
            public void onChanged(List<JSONObject> json) {
                mSearchRecyclerViewAdapter.setItems(json);
                if (mSearchViewModel.searchComplete() == true) {
                    mProgressBar.setVisibility(View.GONE);
                    if (json.size() == 0) {
                        // The search_state_empty string is formatted with the current query.
                        mSearchStateEmptyText.setText(String.format(Preferences.GetContext().getResources().getText(R.string.search_state_empty).toString(), mSearchViewModel.getQuery()));
                        mSearchStateEmpty.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        mProgressBar = mView.findViewById(R.id.search_progress);
        mSearchStateEmpty = mView.findViewById(R.id.search_state_empty);
        final TextView searchStateEmptyIcon = mView.findViewById(R.id.search_state_empty_icon);
        searchStateEmptyIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        searchStateEmptyIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_empty));
        mSearchStateEmptyText = mView.findViewById(R.id.search_state_empty_text);
        
        return mView;
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while the overlay is visible; it then closes the overlay.
        if (mView.getVisibility() == View.VISIBLE) {
            hideView();
            return true;
        }
        return super.onBackPressed();
    }

    private void showHideView(String query) {
        // Queries of three or more characters show the overlay. Example: "ab" hides it and "abc"
        // shows it.
        if (query.length() > 2) {
            mProgressBar.setVisibility(View.VISIBLE);
            mSearchStateEmpty.setVisibility(View.INVISIBLE);
            // A view still sliding out after a short query is shown again.
            if (mView.getVisibility() != View.VISIBLE || mHiding) {
                showView();
            }
        } else {
            mProgressBar.setVisibility(View.GONE);
            mSearchStateEmpty.setVisibility(View.INVISIBLE);
            if (mView.getVisibility() == View.VISIBLE) {
                hideView();
            }
        }
    }

    private void showView() {
        mHiding = false;
        mView.setVisibility(View.VISIBLE);
        mSearchCard.animate().y(0);
    }

    private void hideView() {
        // Clearing the model's search empties the result list before the card slides away.
        mSearchViewModel.search("");
        // Moves the card its own height plus 3 pixels above the top.
        mSearchCard.animate().y(-mSearchCard.getHeight() - 3);
        mHiding = true;
        // The 500 ms delay lets the slide animation play before the view is removed from layout,
        // unless the view was shown again meanwhile.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mHiding) {
                    mView.setVisibility(View.GONE);
                }
            }
        }, 500);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        showHideView(query);
        // Returning true marks the submit as handled, so SearchView runs no default action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The overlay updates only when the text is not null and the model's search returns true.
        // Returning false leaves the default handling to SearchView.
        if (newText != null && mSearchViewModel.search(newText)) {
            showHideView(newText);
        }
        return false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnSearchFragmentInteractionListener) {
            mOnSearchListener = (OnSearchFragmentInteractionListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnSearchListener = null;
    }

    public interface OnSearchFragmentInteractionListener {
        void onSearchFragmentPodcastInteraction(JSONObject podcast, String source);
        void onSearchFragmentEpisodeInteraction(JSONObject podcast, JSONObject episode, String source);
    }
}
