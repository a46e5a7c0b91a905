/*
 * Paints translucent highlight boxes onto a page bitmap, one for each text rectangle the Text
 * holds, scaling them from page units to bitmap pixels. Rectangles whose key is in the
 * selected-index list are drawn red and all others yellow.
 */
package com.bravano.vvportal.viewer.pdf.search;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bravano.vvportal.viewer.pdf.search.entity.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Find
{

    private float pageWidth;

    public Find(float pointWidth)
    {
        pageWidth = pointWidth;
    }

    public Bitmap drawFindCoordinate(Bitmap bm, Text text, ArrayList<Integer> selectIndexArray)
    {
        RectF pageRectF = text.getPageRect();
        float pageW = pageRectF.width();
        // Pixels per page unit. A 1200 px bitmap over a 600-wide page gives 2.0, so a rect left of
        // 10 lands at 20 px; the same factor scales vertical coordinates.
        double size = bm.getWidth() / pageW;

        Canvas bmpCanvas = new Canvas(bm);
        Paint markPaint = new Paint();
        HashMap<Integer, RectF> rects = text.getTextRects();
        Iterator<Map.Entry<Integer, RectF>> it = rects.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry<Integer, RectF> entry = (Map.Entry<Integer, RectF>) it.next();
            RectF rectF = entry.getValue();

            if (selectIndexArray != null && selectIndexArray.contains(entry.getKey()))
                markPaint.setColor(Color.RED);
            else
                markPaint.setColor(Color.YELLOW);

            // The colour is set before the alpha on each pass because setColor also replaces the
            // alpha; 138 of 255 keeps the page readable under the marks.
            markPaint.setAlpha(138);
            bmpCanvas.drawRect((int) (rectF.left * size), (int) (rectF.top * size), (int) (rectF.right * size),
                    (int) (rectF.bottom * size), markPaint);
        }
        // The marks are drawn into the passed bitmap itself, so it must be mutable for the Canvas;
        // the same object is returned.
        return bm;
    }
}
