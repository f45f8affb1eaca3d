/*
 * Receives the outcome of a web request, tagged with the RequestKeys value that identifies which
 * request it was. The three-argument form also carries the ResponseParameters given with the
 * request.
 */
package com.teldelio.khanbi.interfaces;

import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.utils.RequestKeys;

public interface ValueCallback<T> {
    public void onReceiveValue(T jsonStr, RequestKeys keyReference) throws Exception;
    public void onReceiveValue(T jsonStr, RequestKeys keyReference, ResponseParameters webResponse) throws Exception;
    public void onReceiveError(String error, RequestKeys keyReference) throws Exception;
}
