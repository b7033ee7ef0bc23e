/*
 * Starts push registration; FireBaseAdapter reports its outcome through IFireBaseModelCallback.
 */
package com.landemex.vodacast.adapter;

public interface IFirebaseModel
{
    void register();
}
