/*
 * Receives the outcome of an EventTask: onEventResult after a non-cached send returns a response,
 * and onEventException with the wrapped error when sending throws.
 */
package com.miravo.clip.analytics.utility.remote.model.adapter;

public interface IEventModelCallback
{
    //------------------------------------------------------------------------------
    void onEventResult();

    //------------------------------------------------------------------------------
    void onEventException(Exception exception);
}
