/*
 * Argument-less callback signalling that book detail data has been obtained.
 */
package com.bravano.vvportal.interfaces;

public interface OnGetBookDetailDataListener {
    void OnGetBookDetailData();
}
