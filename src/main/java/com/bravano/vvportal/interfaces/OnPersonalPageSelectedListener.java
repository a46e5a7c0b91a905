/*
 * Paired callbacks for the personal page gaining or losing selection.
 */
package com.bravano.vvportal.interfaces;

public interface OnPersonalPageSelectedListener {
    void onPersonalPageSelected();
    void onPersonalPageNotSelected();
}
