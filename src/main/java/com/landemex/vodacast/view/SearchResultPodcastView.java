/*
 * Renders one podcast row in search results: the thumbnail, title, author and plain-text
 * description. The divider below the row is hidden when the row is last.
 */
package com.landemex.vodacast.view;

import android.content.Context;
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

public class SearchResultPodcastView extends RelativeLayout
    {
    private ImageView   mThumbnail;
    private TextView    mTitle;
    private TextView    mAuthor;
    private TextView    mDescription;
    private View        mBottomDivider;
    private View        mFooter;

    public SearchResultPodcastView(Context context)
        {
        super(context);
        configureView(context);
        }

    private void configureView(Context context)
        {
        // Inflating with this as the root attaches the layout, so findViewById searches the new
        // children.
        View view = LayoutInflater.from(context).inflate(R.layout.view_search_result_podcast, this);
        mThumbnail = view.findViewById(R.id.thumbnail_image);
        mTitle = view.findViewById(R.id.title);
        mAuthor = view.findViewById(R.id.author);
        mDescription = view.findViewById(R.id.description);
        mBottomDivider = view.findViewById(R.id.bottom_divider);
        mFooter = view.findViewById(R.id.footer);
        }

    public void setLayout(JSONObject podcast, boolean last)
        {
        // Gives the podcast's thumbnail_url text and the image view to the shared image manager to
        // load.
        Preferences.GetSharedImageManager().download(General.GetText(podcast, "thumbnail_url"), -1, -1, mThumbnail, null, null);
        mTitle.setText(General.GetText(podcast, "title"));
        mAuthor.setText(General.GetText(podcast, "author"));
        // The description is parsed as HTML and then converted with toString(), which keeps only
        // the plain text, whereas title and author are set unparsed.
        mDescription.setText(Html.fromHtml(General.GetText(podcast, "description")).toString());
        // INVISIBLE keeps the divider's space, so the last row is the same height as the others.
        mBottomDivider.setVisibility((last ? INVISIBLE : VISIBLE));
        }
    }
