/*
 * Loads a podcast catalog through PodcastCatalogModelAdapter and publishes it as a JSONObject via
 * getCatalog(). Either get() overload creates a fresh adapter with this model as its callback,
 * asking either by numeric root or by URL, with a hop count. The adapter reports back through
 * onPodcastsCatalogResult or onPodcastsCatalogException. The constants name the JSON keys and
 * values a catalog uses: title, items, layout and item type.
 */
package com.landemex.vodacast.view.model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landemex.vodacast.utility.remote.model.adapter.IPodcastCatalogModelCallback;
import com.landemex.vodacast.utility.remote.model.adapter.PodcastCatalogModelAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogViewModel extends AndroidViewModel implements IPodcastCatalogModelCallback {

    public static final int CATALOG_ROOT = 1;
    public static final String CATALOG_TITLE = "title";
    public static final String CATALOG_ITEMS = "items";
    public static final String CATALOG_LAYOUT = "layout";
    /**
     * Each layout pairs a string name with an int value: list is 0, horizontal is 1 and grid is 2.
     */
    public static final int CATALOG_LAYOUT_LIST_VALUE = 0;
    public static final String CATALOG_LAYOUT_LIST_NAME = "list";
    public static final int CATALOG_LAYOUT_HORIZONTAL_VALUE = 1;
    public static final String CATALOG_LAYOUT_HORIZONTAL_NAME = "horizontal";
    public static final int CATALOG_LAYOUT_GRID_VALUE = 2;
    public static final String CATALOG_LAYOUT_GRID_NAME = "grid";
    public static final String CATALOG_ITEM_TYPE = "item_type";
    public static final String CATALOG_ITEM_TYPE_CATALOG = "catalog";
    public static final String CATALOG_ITEM_TYPE_PODCAST = "show";
    public static final String CATALOG_ITEM_TYPE_EPISODE = "episode";

    /**
     * Starts with no value, so the first result always passes the comparison in
     * onPodcastsCatalogResult.
     */
    private MutableLiveData<JSONObject> mCatalog;
    private MutableLiveData<List<JSONObject>> mItems;

    public CatalogViewModel(@NonNull Application application) {
        super(application);
        this.mCatalog = new MutableLiveData<>();
    }

    /**
     * A new adapter is made per call; the result arrives later through the callback methods below,
     * not as a return value.
     */
    public void get(int root, int hops) {
        PodcastCatalogModelAdapter adapter = new PodcastCatalogModelAdapter(this);
        adapter.get(root, hops);
    }

    public void get(String url, int hops) {
        PodcastCatalogModelAdapter adapter = new PodcastCatalogModelAdapter(this);
        adapter.get(url, hops);
    }

    private void processCatalog(JSONObject catalog) {
        List<JSONObject> items = new ArrayList<>();
        try {
            JSONArray list = catalog.getJSONArray(CatalogViewModel.CATALOG_ITEMS);
            for (int n = 0; n < list.length(); n++) {
                JSONObject item = list.getJSONObject(n);
                items.add(list.getJSONObject(n));
            }
        } catch (Exception exception) {

        }
    }

    public LiveData<JSONObject> getCatalog() {
        return mCatalog;
    }

    @Override
    public void onPodcastsCatalogResult(JSONObject catalog) {
        // Compares by serialized text, so a repeated result with identical content does not notify
        // observers again.
        if (this.mCatalog.getValue() == null || !this.mCatalog.getValue().toString().equals(catalog.toString())) {
            this.mCatalog.setValue(catalog);
        }
    }

    @Override
    public void onPodcastsCatalogException(Exception exception) {
        // Failure is published as an empty object, not null, so observers see a value with none of
        // the catalog keys; a later successful result differs from it and is published.
        this.mCatalog.setValue(new JSONObject());
    }
}
