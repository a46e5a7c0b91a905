/*
 * Delivers a finished picker's gender, date or province choice as a string.
 */
package com.bravano.vvportal.interfaces;

public interface OnPickerFinishClickListener {
    void onGenderPickerFinishClick(String gender);
    void onDatePickerFinishClick(String date);
    void onProvincePickerFinishClick(String province);
}
