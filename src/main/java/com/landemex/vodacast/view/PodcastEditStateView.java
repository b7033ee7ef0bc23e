/*
 * Shows one podcast row with thumbnail, title, author and description, all filled from the podcast
 * JSON by initialize. The footer is collapsed to zero height when the view is built. Calling last
 * hides the bottom divider, so a row marked last has no separator.
 */
package com.landemex.vodacast.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landemex.vodacast.R;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;

import org.json.JSONObject;

public class PodcastEditStateView extends RelativeLayout {
    private ImageView mPodcastThumbnail;
    private TextView mPodcastTitle;
    private TextView mPodcastDescription;
    private JSONObject mPodcast;
    private View mFooter;
    private View mBottomDivider;
    private TextView mPodcastAuthor;

    public PodcastEditStateView(Context context) {
        super(context);
        configureView(context);
    }

    private void configureView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_podcast_edit_state, this);
        mPodcastThumbnail = view.findViewById(R.id.thumbnail_image);
        // The title TextView is found under the id episode_description.
        mPodcastTitle = view.findViewById(R.id.episode_description);
        mPodcastDescription = view.findViewById(R.id.podcast_description);
        mPodcastAuthor = view.findViewById(R.id.podcast_author);

        // Dark mode whitens all three text fields; otherwise the layout's colors stay.
        if(Preferences.DarkModeEnabled()) {
            mPodcastTitle.setTextColor(Color.WHITE);
            mPodcastDescription.setTextColor(Color.WHITE);
            mPodcastAuthor.setTextColor(Color.WHITE);
        }

        mBottomDivider = view.findViewById(R.id.podcast_bottom_divider);
        // The divider is light gray in both light and dark mode.
        mBottomDivider.setBackgroundColor(Color.LTGRAY);

        mFooter = view.findViewById(R.id.footer);
        // The footer always takes no height in this view, whether or not last is called.
        mFooter.getLayoutParams().height = 0;
    }


    @SuppressLint("ClickableViewAccessibility")
    public void initialize(JSONObject podcast) {
        mPodcast = podcast;

        // Title and description are parsed as HTML; the author is set as plain text.
        mPodcastTitle.setText(Html.fromHtml(General.GetText(mPodcast, "title")));
        mPodcastAuthor.setText(General.GetText(mPodcast, "author"));
        mPodcastDescription.setText(Html.fromHtml(General.GetText(mPodcast, "description")));

        Preferences.GetSharedImageManager().download(
                General.GetText(mPodcast, "thumbnail_url"),
                -1, -1, mPodcastThumbnail,
                null, null);
    }

    /**
     * GONE also removes the divider's space; no method shows it again.
     */
    public void last() {
        mBottomDivider.setVisibility(GONE);
    }
}
