/*
 * Shows the three onboarding pages in the shared pager. Once the view exists, it sets a depth
 * transition and shows the page dots. On a later main-thread turn it makes OnboardingFragment the
 * viewer and passes one {"page": n} item for each n from 1 to 3. setViewer has to come before
 * setItems, so the adapter knows which class to create.
 */
package com.landemex.vodacast.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnboardingPagingFragment extends PagingFragment {

	@Override
	public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.loadPages();
	}

	private void loadPages() {
		this.setPageTransformer(new DepthPageTransformer());
		this.setPageIndicatorVisibility(true);
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					OnboardingPagingFragment.this.setViewer(OnboardingFragment.class.getName());
					final JSONArray items = new JSONArray();
					items.put(new JSONObject().put("page", 1));
					items.put(new JSONObject().put("page", 2));
					items.put(new JSONObject().put("page", 3));
					OnboardingPagingFragment.this.setItems(items);
					new Handler().post(new Runnable() {
						public void run() {
							// This is posted once more so it runs after the new adapter is in
							// place. Because mPosition is still 0 in a fresh fragment, asking for
							// item 0 does not move the pager.
							OnboardingPagingFragment.this.setCurrentItem(0, false);
						}
					});
				} catch (final Exception exception) {
					// ignore exception
				}
			}
		});
	}

	@Override
	protected void onPageSelected(final int position) {

	}

	public interface OnOnboardingPagingFragmentInteractionListener {

		void onOnboardingPagingFragmentInteraction();
	}
}
