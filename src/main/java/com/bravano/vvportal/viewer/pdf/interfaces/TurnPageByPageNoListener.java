package com.bravano.vvportal.viewer.pdf.interfaces;

/**
 * 按页码翻页
 */
public interface TurnPageByPageNoListener {
    void onTurnPage(int pageNo);
}
