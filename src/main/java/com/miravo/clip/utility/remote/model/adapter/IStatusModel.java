/*
 * Requests a status answer, taking no arguments from the caller.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IStatusModel {

    void get();
}
