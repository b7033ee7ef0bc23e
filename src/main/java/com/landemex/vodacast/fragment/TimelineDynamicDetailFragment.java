/*
 * A detail pane for one timeline item. createView looks up the title, image and description views,
 * and sets the bookmark, share and link icons from the app typeface. Each call to onTimelineItem
 * then fills those views from an item JSON. Link items show the URL's host in the title and add
 * the URL to the description, and a touch on the link row opens the URL. Image items put the
 * description in the title. mShowing tracks onShowing and onHidden for isShowing.
 */
package com.landemex.vodacast.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.utility.TimelineManager;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;

import java.net.URL;

import org.json.JSONObject;

public class TimelineDynamicDetailFragment extends BaseFragment implements ITimelineDynamicDetail, ITimelineDynamicDetailListener {

    /**
     * The last item passed to onTimelineItem.
     */
    private JSONObject mItem;
    private View mView;
    private TextView mTitle;
    private TextView mDescription;
    private ImageView mImage;
    private View mBookmark;
    private TextView mBookmarkText;
    private View mShare;
    private TextView mShareText;
    private View mLink;
    private TextView mLinkText;
    private boolean mShowing;

    public TimelineDynamicDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_timeline_dynamic_detail, container, false);
        createView(mView);
        return mView;
    }

    private void createView(View view) {
        // onTimelineItem uses these views, so it works only after onCreateView has run.
        mTitle = view.findViewById(R.id.title);
        mImage = view.findViewById(R.id.item_image);
        mDescription = view.findViewById(R.id.item_description);

        mBookmark = view.findViewById(R.id.bookmark);
        mBookmarkText = view.findViewById(R.id.bookmark_text);
        mBookmarkText.setTypeface(MainActivity.GetVodacastAppTypeface());
        mBookmarkText.setText(Preferences.GetContext().getResources().getString(R.string.icon_bookmark_deselected));

        mShare = view.findViewById(R.id.share);
        mShareText = view.findViewById(R.id.share_text);
        mShareText.setTypeface(MainActivity.GetVodacastAppTypeface());
        mShareText.setText(Preferences.GetContext().getResources().getString(R.string.icon_share));

        mLink = view.findViewById(R.id.link);
        mLinkText = view.findViewById(R.id.link_text);
        mLinkText.setTypeface(MainActivity.GetVodacastAppTypeface());
        mLinkText.setText(Preferences.GetContext().getResources().getString(R.string.icon_link));
    }

    @Override
    public void onTimelineItem(JSONObject item) {
        try {
            mItem = item;

            // The title is deselected now and selected again after 3000 ms, at the end of this
            // method.
            mTitle.setSelected(false);

            String imageURL = General.GetText(item, "image_url");
            String description = General.GetText(item, "description");

            Preferences.GetSharedImageManager().download(imageURL, -1, -1, mImage, null, null);

            String mediaType = General.GetText(item, "media_type");
            // The previous item's title, description and link are cleared first, so any other
            // media type, or a link that fails below, shows only this item's description.
            mTitle.setText("");
            mDescription.setText(description);
            mLink.setVisibility(View.GONE);
            mLink.setOnTouchListener(null);
            // Only "link" and "image" are handled further.
            if (mediaType.equals(TimelineManager.MEDIA_TYPE_LINK)) {
                final String contentURL = General.GetText(item, "content_url");
                // A malformed content_url throws here. The catch at the end swallows it, after the
                // image and the cleared fields have been updated.
                URL url = new URL(contentURL);
                // The title becomes "Link: " followed by the URL's host.
                mTitle.setText(String.format("Link: %s", url.getHost()));
                if (TextUtils.isEmpty(description)) {
                    // With no description, the body shows just the URL. Otherwise the URL is added
                    // after the description, and both are rendered through Html.fromHtml.
                    mDescription.setText(Html.fromHtml(contentURL, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    description = String.format("%s\n\t%s", description, contentURL);
                    mDescription.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
                }
                mLink.setVisibility(View.VISIBLE);
                // The browser opens on ACTION_DOWN. Returning false lets the touch event continue
                // to other handling.
                mLink.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contentURL));
                            startActivity(browserIntent);
                        }
                        return false;
                    }
                });
            } else if (mediaType.equals(TimelineManager.MEDIA_TYPE_IMAGE)) {
                // With no description, the title is "Image" and the body is empty. Otherwise the
                // description is used in both.
                if (TextUtils.isEmpty(description)) {
                    mTitle.setText("Image");
                    mDescription.setText("");
                } else {
                    mTitle.setText(String.format("Image: %s", description));
                    mDescription.setText(description);
                }
                mLink.setVisibility(View.GONE);
                mLink.setOnTouchListener(null);
            }

            // A malformed link URL jumps to the catch and skips this step, so the title then stays
            // deselected.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTitle.setSelected(true);
                }
            }, 3000);

        } catch (Exception exc){
        }
    }

    @Override
    public boolean isShowing() {
        return mShowing;
    }

    @Override
    public void onShowing() {
        mShowing = true;
    }

    @Override
    public void onHidden() {
        mShowing = false;
    }

    private class BaseWebViewClient extends WebViewClient {
    }
}
