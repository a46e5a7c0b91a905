/*
 * Segmented row of text buttons, one per Series, with a divider view between neighbours.
 * refreshButtons copies the list, inflates the buttons and styles them, and the selected one gets
 * white text on blue. A click reads the button's index from its tag, notifies the listener and
 * then restyles every button. tvList and seriesList are kept in step, so index i refers to the
 * same entry in both.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.tools.UITool;

import java.util.ArrayList;

public class ListSwitchButton extends LinearLayout implements View.OnClickListener {
    private final LayoutInflater layoutInflater;
    private OnListSwitchButtonClickListener listener;

    /**
     * Internal copy of the series shown, filled by refreshButtons and emptied by clearButtons.
     */
    ArrayList<Series> seriesList;

    /**
     * Button views in display order, excluding dividers, so tvList index equals series index.
     */
    private ArrayList<TextView> tvList;

    public ListSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = LayoutInflater.from(context);
        seriesList = new ArrayList<>();
        tvList = new ArrayList<>();
    }

    /**
     * A null or empty list only hides the row and leaves any old buttons in place. Otherwise it
     * clears first, so repeated calls replace the buttons rather than append to them.
     */
    public void refreshButtons(ArrayList<Series> seriesList, int selectIndex) {

        if (seriesList == null || seriesList.isEmpty()) {

            setVisibility(View.GONE);

        } else {
            setVisibility(VISIBLE);
            clearButtons();
            this.seriesList.addAll(seriesList);
            refreshButtons(selectIndex);

        }
    }

    /**
     * A divider goes before every button except the first, so 3 series give the children button,
     * divider, button, divider, button.
     */
    private void refreshButtons(int selectIndex) {
        int size = seriesList.size();

        for (int i = 0; i < size; i++) {
            if (i != 0)
                addView(layoutInflater.inflate(R.layout.item_book_set_list_switch_button_divider, this, false));
            TextView tvName = (TextView) layoutInflater.inflate(R.layout.item_book_set_list_switch_button, this, false);
            addView(tvName);
            tvList.add(tvName);
        }

        setButtons(selectIndex, size);
    }

    /**
     * The tag holds the position that onClick maps back to the listener index. With one series no
     * click listener is set, so the single button cannot be switched.
     */
    private void setButtons(int selectIndex, int size) {

        Resources res = getContext().getResources();

        for (int i = 0; i < size; i++) {
            TextView tvName = tvList.get(i);

            Series series = seriesList.get(i);

            tvName.setText(series.name);

            setTVBackground(selectIndex, size, res, i, tvName);
            tvName.setTag(i);
            if (size != 1) tvName.setOnClickListener(this);
        }
    }

    /**
     * First and last buttons get left- and right-rounded drawables and middle ones get plain
     * colours. Example: size 3 with selectIndex 1 gives a blue-text left shape, a white-on-blue
     * middle and a blue-text right shape. A single button always uses the selected drawable
     * whatever selectIndex is, and an index outside the range leaves every other button
     * unselected.
     */
    private void setTVBackground(int selectIndex, int size, Resources res, int i, TextView tvName) {
        if (i == 0 && i == size - 1) {
            tvName.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_single_selected));
            tvName.setTextColor(res.getColor(R.color.white));

        } else if (i == 0) {
            if (i == selectIndex) {
                tvName.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_left_selected));
                tvName.setTextColor(res.getColor(R.color.white));
            } else {
                tvName.setTextColor(res.getColor(R.color.blue));
                tvName.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_left));
            }
        } else if (i == size - 1) {
            if (i == selectIndex) {
                tvName.setTextColor(res.getColor(R.color.white));
                tvName.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_right_selected));
            } else {
                tvName.setTextColor(res.getColor(R.color.blue));
                tvName.setBackground(res.getDrawable(R.drawable.bg_corner_list_switch_right));
            }
        } else {
            if (i == selectIndex) {
                tvName.setTextColor(res.getColor(R.color.white));
                tvName.setBackgroundColor(res.getColor(R.color.blue));
            } else {
                tvName.setTextColor(res.getColor(R.color.blue));
                tvName.setBackgroundColor(res.getColor(R.color.white));
            }
        }
    }

    /**
     * removeAllViews also drops the dividers, which are not tracked in tvList.
     */
    public void clearButtons() {
        removeAllViews();
        tvList.clear();
        seriesList.clear();
    }

    @Override
    public void onClick(View v) {

        // When UITool.quickClick() returns true, the click is ignored completely, with no callback
        // and no restyle.
        if (!UITool.quickClick()) {

            int index = (int) v.getTag();
            if (listener != null)
                listener.onSwitchBtnClick(index);

            // The restyle runs after the listener and also happens when no listener is set.
            setBtnSelected(index);
        }
    }

    private void setBtnSelected(int index) {

        int size = tvList.size();

        Resources res = getContext().getResources();

        for (int i = 0; i < size; i++) {
            TextView tvName = tvList.get(i);

            setTVBackground(index, size, res, i, tvName);

        }
    }

    public void setOnListSWitchButtonClickListener(OnListSwitchButtonClickListener listener) {
        this.listener = listener;
    }

    public interface OnListSwitchButtonClickListener {
        void onSwitchBtnClick(int index);
    }
}
