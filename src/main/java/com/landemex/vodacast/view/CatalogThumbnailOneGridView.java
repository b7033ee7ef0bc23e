/*
 * Builds a single catalog tile from a JSON catalog entry. The constructor inflates the one-grid
 * layout into this view and looks up the card, image and title, and initialize then fills them.
 * When the entry has an image URL, the shared image manager loads it into the image view and the
 * title is hidden. Otherwise the card keeps its gray background and the title shows. The entry is
 * kept so getCatalog can hand it back later.
 */
package com.landemex.vodacast.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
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

public class CatalogThumbnailOneGridView extends RelativeLayout {

    private View mView;
    private CardView mCatalogThumbnailCard;
    private ImageView mCatalogThumbnail;
    private TextView mCatalogTitle;

    private JSONObject mCatalog;

    public CatalogThumbnailOneGridView(Context context) {
        super(context);
        configureView(context);
    }

    private void configureView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as the root attaches the layout's children under this
        // RelativeLayout and returns this same view, so the lookups below search this view's own
        // children.
        mView = inflater.inflate(R.layout.view_catalog_thumbnail_one_grid, this);

        mCatalogThumbnailCard = mView.findViewById(R.id.catalog_thumbnail_card);
        mCatalogThumbnailCard.setCardBackgroundColor(Color.GRAY);

        mCatalogThumbnail = mView.findViewById(R.id.catalog_thumbnail_image);
        mCatalogTitle = mView.findViewById(R.id.catalog_thumbnail_title);
        mCatalogTitle.setTextColor(Color.WHITE);
    }

    /**
     * Keeps the catalog for getCatalog and fills the tile. The title text is always set, even when
     * it ends up hidden behind the image.
     */
    public void initialize(JSONObject catalog) {

        mCatalog = catalog;

        String title = General.GetText(mCatalog, CatalogViewModel.CATALOG_TITLE);
        mCatalogTitle.setText(title);

        // Title is only shown when there is no image to display
        if(TextUtils.isEmpty(General.GetText(mCatalog, "image_url"))){
            mCatalogThumbnailCard.setCardBackgroundColor(Color.GRAY);
        }
        else {
            Preferences.GetSharedImageManager().download(General.GetText(mCatalog, "image_url"), -1, -1, mCatalogThumbnail, null, null);
            mCatalogTitle.setVisibility(INVISIBLE);
        }
    }

    /**
     * Returns the entry given to the last initialize call, or null if initialize has not run yet.
     */
    public JSONObject getCatalog() {
        return mCatalog;
    }
}
