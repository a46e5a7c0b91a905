/*
 * Reports a newly selected page as a position plus a cycle position.
 */
package com.bravano.vvportal.interfaces;

public interface BookSetChannelPageChangeListener {
    void onPageSelected(int position, int cyclePosition);
}
