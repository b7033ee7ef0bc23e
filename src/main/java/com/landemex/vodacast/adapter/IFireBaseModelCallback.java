/*
 * Receives whether push registration ended in success or failure.
 */
package com.landemex.vodacast.adapter;

public interface IFireBaseModelCallback
{
    void onRegistered(boolean isRegistered);
}
