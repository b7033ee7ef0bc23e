/*
 * Requests the subscription status, taking no arguments from the caller.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IPlayStoreStatusModel {

    void get();
}
