/*
 * Lays out two catalog tiles side by side in one row, each built from a JSON catalog entry. The
 * constructor inflates the two-grid layout and looks up each card, image and title. The caller
 * then fills the first tile with initializeFirst and the second with initializeSecond, which
 * accepts null for a row holding only one entry. Each tile loads its image through the shared
 * image manager and hides its title when an image URL is present. Without a URL, the tile falls
 * back to a gray card with the white title shown. last collapses the footer spacing under the row.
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

public class CatalogThumbnailTwoGridView extends RelativeLayout {

    private View mView;
    private CardView mCatalogFirstCard;
    private ImageView mCatalogFirstThumbnail;
    private TextView mCatalogFirstTitle;
    private CardView mCatalogSecondCard;
    private ImageView mCatalogSecondThumbnail;
    private TextView mCatalogSecondTitle;
    private View mFooter;

    private JSONObject mFirstCatalog;
    private JSONObject mSecondCatalog;

    public CatalogThumbnailTwoGridView(Context context) {
        super(context);
        configureView(context);
    }

    private void configureView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mView = inflater.inflate(R.layout.view_catalog_thumbnail_two_grid, this);

        mCatalogFirstCard = mView.findViewById(R.id.catalog_first_card);
        mCatalogFirstThumbnail = mView.findViewById(R.id.catalog_first_thumbnail_image);
        mCatalogFirstTitle = mView.findViewById(R.id.catalog_first_thumnbail_title);
        mCatalogFirstTitle.setTextColor(Color.WHITE);

        mCatalogSecondCard = mView.findViewById(R.id.catalog_second_card);
        mCatalogSecondThumbnail = mView.findViewById(R.id.catalog_second_thumbnail_image);
        mCatalogSecondTitle = mView.findViewById(R.id.catalog_seond_thumbnail_title);
        mCatalogSecondTitle.setTextColor(Color.WHITE);

        mFooter = mView.findViewById(R.id.footer);
    }

    /**
     * Returns the first card rather than this row. An empty or missing image URL leaves the card
     * gray with its white title visible.
     */
    public View initializeFirst(JSONObject firstCatalog) {

        mFirstCatalog = firstCatalog;

        String title = General.GetText(mFirstCatalog, CatalogViewModel.CATALOG_TITLE);
        mCatalogFirstTitle.setText(title);

        String imgUrl = General.GetText(mFirstCatalog, "image_url");
        if(TextUtils.isEmpty(imgUrl)){
            mCatalogFirstCard.setCardBackgroundColor(Color.GRAY);
        }
        else {
            Preferences.GetSharedImageManager().download(imgUrl, -1, -1, mCatalogFirstThumbnail, null, null);
            mCatalogFirstTitle.setVisibility(INVISIBLE);
        }

        return mCatalogFirstCard;
    }

    /**
     * A null entry hides the second card with INVISIBLE rather than GONE, so the card still takes
     * its space in the layout. The card is returned in both cases.
     */
    public View initializeSecond(JSONObject secondCatalog) {
        mSecondCatalog = secondCatalog;

        if(mSecondCatalog != null) {
            String title = General.GetText(mSecondCatalog, CatalogViewModel.CATALOG_TITLE);
            mCatalogSecondTitle.setText(title);

            String imgUrl = General.GetText(mSecondCatalog, "image_url");
            if(TextUtils.isEmpty(imgUrl)){
                mCatalogSecondCard.setCardBackgroundColor(Color.GRAY);
            }
            else {
                Preferences.GetSharedImageManager().download(imgUrl, -1, -1, mCatalogSecondThumbnail, null, null);
                mCatalogSecondTitle.setVisibility(INVISIBLE);
            }
        }
        else {
            mCatalogSecondCard.setVisibility(INVISIBLE);
        }
        return mCatalogSecondCard;
    }

    /**
     * Sets the height in the footer's existing layout params to zero instead of changing its
     * visibility, for a row that should end without the footer gap.
     */
    public void last() {
        mFooter.getLayoutParams().height = 0;
    }
}
