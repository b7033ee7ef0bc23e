/*
 * Sends one of three development purchase requests: clear, end trial or reset.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IPlayStoreDevelopmentModel {

    void postClear();

    void postEndTrial();

    void postReset();
}
