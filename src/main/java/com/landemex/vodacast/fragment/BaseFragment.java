/*
 * Defaults: back presses are declined by returning false, and onTop does nothing.
 */
package com.landemex.vodacast.fragment;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment implements IBaseFragment {
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onTop() {

    }
}
