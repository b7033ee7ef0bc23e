/*
 * Shows one catalog entry as a card with an image and a title. The constructor inflates the
 * layout, gives the card a gray background and makes the title text white. initialize then stores
 * the entry, sets the title and asks the shared image manager to load the entry's image URL.
 * Unlike the grid tiles, the title is never hidden, and the download is requested even when the
 * URL text is empty.
 */
package com.landemex.vodacast.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.view.model.CatalogViewModel;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;

import org.json.JSONObject;

public class CatalogThumbnailView extends RelativeLayout {

    private View mView;
    private CardView mCatalogThumbnailCard;
    private ImageView mCatalogThumbnail;
    private TextView mCatalogTitle;

    private JSONObject mCatalog;

    public CatalogThumbnailView(Context context) {
        super(context);
        configureView(context);
    }

    private void configureView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mView = inflater.inflate(R.layout.view_catalog_thumbnail, this);


        mCatalogThumbnailCard = mView.findViewById(R.id.catalog_thumbnail_card);
        mCatalogThumbnailCard.setCardBackgroundColor(Color.GRAY);

        mCatalogThumbnail = mView.findViewById(R.id.catalog_thumbnail_image);
        mCatalogTitle = mView.findViewById(R.id.catalog_thumbnail_title);
        mCatalogTitle.setTextColor(Color.WHITE);
    }

    public void initialize(JSONObject catalog) {

        mCatalog = catalog;

        mCatalogTitle.setText(General.GetText(mCatalog, CatalogViewModel.CATALOG_TITLE));

        Preferences.GetSharedImageManager().download(General.GetText(mCatalog, "image_url"), -1, -1, mCatalogThumbnail, null, null);
    }

    /**
     * Gives back the entry stored by initialize, or null before the first call.
     */
    public JSONObject getCatalog() {
        return mCatalog;
    }
}
