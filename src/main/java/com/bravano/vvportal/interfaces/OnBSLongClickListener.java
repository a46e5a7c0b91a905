/*
 * Lets callers read, set or clear a shown long-press control, together with the position it
 * belongs to.
 */
package com.bravano.vvportal.interfaces;

public interface OnBSLongClickListener {

    /**
     * 长按按钮是否已显示
     *
     */
    boolean getLongClickIsShow();

    void setLongClickFlag(boolean flag, int position);

    /**
     * 如果长按图标已显示，则隐藏
     * @return 是否进行过隐藏操作
     */
    boolean getIsShowAndHideWhileIsShow();
}
