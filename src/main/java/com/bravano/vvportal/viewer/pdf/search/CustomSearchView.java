package com.bravano.vvportal.viewer.pdf.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Search box: shows a clear icon at the right end while it holds text. Tapping the icon empties
 * the box and tells the search listener.
 */
public class CustomSearchView extends EditText {

    public interface SearchClearListener {
        void clearText();
    }

    private final Drawable clearIcon;
    private SearchClearListener searchClearListener;

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel, null);
        int size = (int) getTextSize() * 3 / 2;
        clearIcon.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshClearIcon();
            }
        });
        refreshClearIcon();
    }

    public void setSearchTextListener(SearchClearListener listener) {
        searchClearListener = listener;
    }

    private void refreshClearIcon() {
        Drawable[] d = getCompoundDrawables();
        setCompoundDrawables(d[0], d[1], length() > 0 ? clearIcon : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] == clearIcon
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
            setText("");
            if (searchClearListener != null) {
                searchClearListener.clearText();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
