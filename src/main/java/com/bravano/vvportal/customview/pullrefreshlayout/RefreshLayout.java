package com.bravano.vvportal.customview.pullrefreshlayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravano.vvportal.R;

/**
 * Pull-to-refresh layout: a header above one content view (the refresh view). Pulling down while
 * the content is at its top moves both down; releasing past the header height starts a refresh,
 * which stays until the page calls refreshOver.
 */
public class RefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        /**
         * Pull distance as a fraction of the header height (1 or more means release refreshes).
         */
        void onPullDown(float percent);

        void onRefresh();

        void onRefreshOver();
    }

    // Finger distance is halved so the pull feels resistant.
    private static final float DRAG_RATE = 0.5f;

    private final TextView tvHeader;
    private final ProgressBar pbHeader;
    private final LinearLayout header;
    private final int headerHeight;
    private final int touchSlop;

    private View refreshView;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private float offset;
    private ValueAnimator animator;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 56 dp; at density 3 that is 168 px, and releasing at 168 px or more refreshes.
        headerHeight = (int) (56 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        pbHeader = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        pbHeader.setVisibility(GONE);
        tvHeader = new TextView(context);
        tvHeader.setTextColor(Color.GRAY);
        tvHeader.setText(R.string.refresh_pull);
        header.addView(pbHeader);
        header.addView(tvHeader);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP));
        // Hidden above the top edge until pulled (children are clipped to this layout).
        header.setTranslationY(-headerHeight);
    }

    /**
     * Called once by subclasses with the scrolling view this layout wraps.
     */
    protected void setRefreshView(View view) {
        refreshView = view;
        // Index 0 puts the content under the header added in the constructor, so the header draws
        // on top.
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getRefreshView() {
        return refreshView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setHeaderTextColorWhite() {
        tvHeader.setTextColor(Color.WHITE);
    }

    /**
     * Ends the refresh and slides the header away. Pages call it from worker threads too, so the
     * work is posted to the main thread.
     */
    public void refreshOver() {
        post(new Runnable() {
            @Override
            public void run() {
                // onRefreshOver fires only if a refresh was running; a second call just slides
                // back.
                boolean wasRefreshing = refreshing;
                refreshing = false;
                pbHeader.setVisibility(GONE);
                tvHeader.setText(R.string.refresh_pull);
                animateOffsetTo(0);
                if (wasRefreshing && onRefreshListener != null) {
                    onRefreshListener.onRefreshOver();
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes the gesture only once a drag has started, so taps and list scrolls reach the
        // child.
        return checkDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches reach here only if no child took them (e.g. an empty list) or once dragging.
        checkDrag(ev);
        int action = ev.getActionMasked();
        if (dragging && action == MotionEvent.ACTION_MOVE) {
            // The offset counts from the slop and is halved: 120 px of finger with a 24 px slop
            // gives 48 px, never below 0.
            setOffset(Math.max(0, (ev.getY() - downY - touchSlop) * DRAG_RATE));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragging) {
                dragging = false;
                // At least the header height starts a refresh; less slides back.
                if (offset >= headerHeight) {
                    startRefresh();
                } else {
                    animateOffsetTo(0);
                }
            }
        }
        // true keeps the rest of the gesture coming here when no child took the down event.
        return true;
    }

    /**
     * Starts a drag once the finger moves down past the touch slop while the content cannot scroll
     * up any more. No drag starts during a refresh.
     */
    private boolean checkDrag(MotionEvent ev) {
        // During a refresh no drag starts and intercept returns false, so the content keeps its
        // touches.
        if (refreshing || refreshView == null || !isEnabled()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts undragged from its own down point.
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // canScrollVertically(-1) false means the content is at its top.
                if (!dragging && ev.getY() - downY > touchSlop && !refreshView.canScrollVertically(-1)) {
                    dragging = true;
                    // A running slide is stopped so it does not fight the finger.
                    if (animator != null) animator.cancel();
                }
                break;
        }
        return dragging;
    }

    private void startRefresh() {
        refreshing = true;
        pbHeader.setVisibility(VISIBLE);
        tvHeader.setText(R.string.refresh_refreshing);
        animateOffsetTo(headerHeight);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    private void setOffset(float newOffset) {
        offset = newOffset;
        refreshView.setTranslationY(offset);
        header.setTranslationY(offset - headerHeight);
        if (!refreshing) {
            // During a refresh the refreshing text stays while the offset animates.
            tvHeader.setText(offset >= headerHeight ? R.string.refresh_release : R.string.refresh_pull);
            if (onRefreshListener != null) {
                // For example, 84 px of 168 gives 0.5.
                onRefreshListener.onPullDown(offset / headerHeight);
            }
        }
    }

    private void animateOffsetTo(float target) {
        if (animator != null) animator.cancel();
        // Nothing to do at the target; with no refreshView, setOffset would fail.
        if (refreshView == null || offset == target) return;
        // A 200 ms slide from the current offset.
        animator = ValueAnimator.ofFloat(offset, target).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
