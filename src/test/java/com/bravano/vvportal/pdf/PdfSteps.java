package com.bravano.vvportal.pdf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.R;
import com.bravano.vvportal.Screen;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.turning.BookPageFragment;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookPager;


/** Steps a user takes with a PDF book, shared by the tests of this package. */
final class PdfSteps {
    /**
     * Holds only static steps; never instantiated.
     */
    private PdfSteps() {
    }

    /** Opens the book from the home screen (Screen.openBook) and waits for the reader's first page. */
    static BookActivity openReader(Activity home, int buttonId, String... names) {
        BookActivity reader = Screen.read(BookActivity.class, home, buttonId, names);
        // Returns only once the current page has a bitmap image, waiting up to 10 s.
        AppHarness.waitFor("the first page shown", () -> pageBitmap(reader) != null, 10000);
        return reader;
    }

    /** The page number the tool bar shows, e.g. "1/4". */
    static String pageNumber(Activity reader) {
        return ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString();
    }

    static void waitForPage(Activity reader, String number) {
        AppHarness.waitFor("page " + number, () -> number.equals(pageNumber(reader)), 5000);
        // After the number changes the page slide may still run; the extra 800 ms lets it finish
        // before the next gesture.
        settle(reader, 800);
    }

    /**
     * Runs the looper for a while, drawing the window as the display would each step (Robolectric draws no
     * frames by itself; the pager's page slide advances only while drawn).
     */
    static void settle(Activity reader, long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        View root = reader.getWindow().getDecorView();
        // Math.max(1, ...) because creating a bitmap of width or height 0 throws, and the window
        // may not be laid out yet.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        AppHarness.waitFor("the screen to settle", () -> {
            // Drawing comes before the time check, so even a settle of 0 ms draws one frame.
            root.draw(new Canvas(frame));
            // The 10 s limit must stay above the longest settle asked for (2000 ms in these
            // tests), or settle itself times out.
            return SystemClock.uptimeMillis() > end;
        }, 10000);
    }

    /** The page image of the pager's current item, or null while it shows no page. */
    static Bitmap pageBitmap(Activity reader) {
        ViewerBookPager pager = reader.findViewById(R.id.vp_viewer_book);
        for (Fragment f : reader.getFragmentManager().getFragments()) {
            // Fragments of neighbouring pages are kept too; the one whose "position" argument
            // equals the pager's current item is the page on screen.
            if (f instanceof BookPageFragment && f.getView() != null && f.getArguments().getInt("position") == pager.getCurrentItem()) {
                ImageView iv = f.getView().findViewById(R.id.iv_page_image_left);
                // A drawable that is not a bitmap counts as no page yet.
                if (iv.getDrawable() instanceof BitmapDrawable) {
                    return ((BitmapDrawable) iv.getDrawable()).getBitmap();
                }
            }
        }
        return null;
    }

    /** The current page's fragment view. */
    static View pageView(Activity reader) {
        ViewerBookPager pager = reader.findViewById(R.id.vp_viewer_book);
        for (Fragment f : reader.getFragmentManager().getFragments()) {
            if (f instanceof BookPageFragment && f.getView() != null && f.getArguments().getInt("position") == pager.getCurrentItem()) {
                return f.getView();
            }
        }
        return null;
    }

    /** Taps the page at a fraction of its width and height. */
    static void touchPage(Activity reader, float fx, float fy) {
        View g = reader.findViewById(R.id.rl_viewer_gesture_view);
        // Fractions of the gesture view's size, e.g. 0.95 of a 1000 px wide view is x = 950.
        float x = g.getWidth() * fx, y = g.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 60 ms after down, well short of a long press.
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        settle(reader, 700);
    }

    /** Two quick taps on the page centre. */
    static void doubleTapPage(Activity reader) {
        View g = reader.findViewById(R.id.rl_viewer_gesture_view);
        float x = g.getWidth() / 2f, y = g.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The second tap starts 120 ms after the first, inside the double-tap timeout.
        g.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 120, MotionEvent.ACTION_DOWN, x, y, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(t + 120, t + 170, MotionEvent.ACTION_UP, x, y, 0));
        settle(reader, 900);
    }

    /**
     * Two fingers on the page centre, side by side, spread from span fromPx to toPx in five moves (the pinch begins
     * with a first move to fromPx from half of it).
     */
    static void pinchPage(Activity reader, float fromPx, float toPx) {
        View g = reader.findViewById(R.id.rl_viewer_gesture_view);
        float x = g.getWidth() / 2f, y = g.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // With fromPx 200 the first finger goes down at x - 50, where the two-finger events put it
        // at a span of 100.
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - fromPx / 4, y, 0));
        // Second finger down; its pointer index 1 is encoded in the action bits.
        g.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, fromPx / 2));
        for (int i = 0; i <= 5; i++) {
            // Six moves, i = 0 to 5. With 200 to 300 the spans are 200, 220, 240, 260, 280, 300.
            g.dispatchTouchEvent(fingers(t, t + 20 + 10 * i, MotionEvent.ACTION_MOVE, x, y, fromPx + (toPx - fromPx) * i / 5f));
        }
        // Second finger lifts at the final span.
        g.dispatchTouchEvent(fingers(t, t + 80, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, toPx));
        // The first finger lifts where it ended, half the final span left of centre.
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x - toPx / 2, y, 0));
        settle(reader, 900);
    }

    /**
     * Builds a two-pointer event: pointer ids 0 and 1, placed span / 2 left and right of (x, y).
     */
    private static MotionEvent fingers(long down, long t, int action, float x, float y, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -span : span) / 2;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** A finger swipe across the page from one fraction of the width to another. */
    static void swipePage(Activity reader, float fromX, float toX) {
        View g = reader.findViewById(R.id.rl_viewer_gesture_view);
        float y = g.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, g.getWidth() * fromX, y, 0));
        // Ten moves 10 ms apart. From 0.8 to 0.1 of a 1000 px width the finger passes 730, 660 ...
        // 100.
        for (int i = 1; i <= 10; i++) {
            float x = g.getWidth() * (fromX + (toX - fromX) * i / 10f);
            g.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, g.getWidth() * toX, y, 0));
        // Longer than a tap's settle, so the slide to the next page finishes.
        settle(reader, 1500);
    }

    /** Whether the bitmap has dark (text) pixels. */
    static boolean hasText(Bitmap b) {
        // Samples every second pixel in both directions, a quarter of the pixels.
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                // Masks out the low byte of the ARGB int, the blue channel; below 0x60 counts as
                // dark. Red and green are not checked.
                if ((b.getPixel(x, y) & 0xff) < 0x60) {
                    return true;
                }
            }
        }
        return false;
    }
}
