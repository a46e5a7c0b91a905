/*
 * Request callback receiving the raw response string, or an error signal without details.
 */
package com.bravano.vvportal.interfaces;

public interface VVPRequestCallback {
    void onResponse(String response);
    void onError();
}
