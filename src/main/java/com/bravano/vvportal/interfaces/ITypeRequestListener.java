/*
 * Request callback receiving an array of strings, or an error signal without details.
 */
package com.bravano.vvportal.interfaces;

public interface ITypeRequestListener {
    void onResponse(String[] response);
    void onError();
}
