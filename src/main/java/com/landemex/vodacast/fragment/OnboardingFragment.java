/*
 * Builds one onboarding page from the JSON string stored under the "item" argument, which the
 * adapter in PagingFragment fills in for each position. onCreateView inflates the layout and hands
 * it to setItem, which reads the "page" number. That number picks the page's background, heading,
 * summary text and the label of the skip/done button. Pages 1 and 3 hide the image card, page 2
 * fills it, and only page 3 labels the button as done.
 */
package com.landemex.vodacast.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.landemex.vodacast.R;
import com.miravo.clip.utility.Preferences;

import org.json.JSONObject;

public class OnboardingFragment extends BaseFragment {

	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		final View view = inflater.inflate(R.layout.fragment_onboarding, container, false);
		this.setItem(view);
		return view;
	}

	private void setItem(final View view) {
		final Bundle args = this.getArguments();
		if (args != null) {
			// With no arguments or no "item" string, the inflated layout is shown with its own
			// default content.
			final String itemJsonString = args.getString("item");
			if (itemJsonString != null) {
				try {
					final JSONObject item = new JSONObject(itemJsonString);
					// The value comes back as a boxed Integer when it was put as an int, as
					// OnboardingPagingFragment does. Any other type throws ClassCastException,
					// which the catch below swallows, leaving the layout unbound.
					final int page = (int) item.get("page");

					final ImageView backgroundImageView = view.findViewById(R.id.background_image);
					final TextView skipDoneTextView = view.findViewById(R.id.skip_done_text);
					final ImageView headingImageView = view.findViewById(R.id.heading_image);
					final View imageCard = view.findViewById(R.id.image_card);
					final ImageView imageView = view.findViewById(R.id.image);
					final TextView summaryTextView = view.findViewById(R.id.summary_text);

					skipDoneTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							// On every page the button leaves onboarding through the activity's
							// back handling.
							OnboardingFragment.this.requireActivity().onBackPressed();
						}
					});

					// A page number other than 1, 2 or 3 sets only the click listener and keeps
					// whatever the layout shows by default.
					if (page == 1) {
						backgroundImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.onboarding_page_01, Preferences.GetContext().getTheme()));
						skipDoneTextView.setText(Preferences.GetContext().getResources().getText(R.string.onboarding_skip));
						headingImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.onboarding_heading_01, Preferences.GetContext().getTheme()));
						imageCard.setVisibility(View.GONE);
						summaryTextView.setText(Preferences.GetContext().getResources().getText(R.string.onboarding_summary_01));
					} else if (page == 2) {
						backgroundImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.onboarding_page_02, Preferences.GetContext().getTheme()));
						skipDoneTextView.setText(Preferences.GetContext().getResources().getText(R.string.onboarding_skip));
						headingImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.onboarding_heading_02, Preferences.GetContext().getTheme()));
						imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.vodacast_enabled, Preferences.GetContext().getTheme()));
						summaryTextView.setText(Preferences.GetContext().getResources().getText(R.string.onboarding_summary_02));
					} else if (page == 3) {
						backgroundImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.onboarding_page_03, Preferences.GetContext().getTheme()));
						skipDoneTextView.setText(Preferences.GetContext().getResources().getText(R.string.onboarding_done));
						headingImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.onboarding_heading_03, Preferences.GetContext().getTheme()));
						imageCard.setVisibility(View.GONE);
						summaryTextView.setText(Preferences.GetContext().getResources().getText(R.string.onboarding_summary_03));
					}
				} catch (final Exception exception) {
					// ignore exception
				}
			}
		}
	}
}
