package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF decoded as a Movie, scaled to fit and centred, looping for as long as it is shown.
 */
public class GifMovieView extends View {

    // Frame time used for GIFs that report no duration.
    private static final int DEF_DURATION = 1000;

    private Movie movie;
    private long movieStart;

    public GifMovieView(Context context) {
        this(context, null);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie drawing is only reliable on a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        movieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A zero-size movie would give an infinite scale; nothing is drawn and no next frame is
        // requested.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) return;
        long now = SystemClock.uptimeMillis();
        // 0 means not started: the first drawn frame becomes time 0, and setMovie resets it.
        if (movieStart == 0) movieStart = now;
        int duration = movie.duration() > 0 ? movie.duration() : DEF_DURATION;
        // Elapsed time wraps to loop: 2500 ms into a 1000 ms GIF shows frame 500.
        movie.setTime((int) ((now - movieStart) % duration));

        // Fit and centre: a 200x100 GIF in 400x400 scales by 2 to 400x200 and moves down 100.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Next frame.
        postInvalidateOnAnimation();
    }
}
