/*
 * Draws a rolling line graph of cry levels (0..100) into a bitmap shown in an ImageView. add sums
 * incoming values and turns every `average` of them into one point. At most `width` points are
 * kept, one pixel column each, and the graph is redrawn after each new point or clear. add,
 * setAverage and clear are synchronized, and draw runs only from inside them, so the bitmap is
 * never drawn by two threads at once.
 */
package com.solvolor.babymonitor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

import java.util.ArrayDeque;

// Graph of the recent cry levels (0..100), newest at the right
public class DrawGraph {
    private final ImageView view;
    private final int width;
    private final int height;
    private final Bitmap bitmap;
    private final Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayDeque<Integer> points = new ArrayDeque<>();
    private int average;
    private int sum = 0;
    private int count = 0;

    public DrawGraph(ImageView view, int width, int height, int average) {
        this.view = view;
        this.width = width;
        this.height = height;
        this.average = average;

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        paint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        // the bitmap stays set, later redraws only invalidate the view
        view.setImageBitmap(bitmap);
    }

    public synchronized void add(int value) {
        sum += value;
        count++;
        // Example: with average 4, the values 10, 20, 30 and 40 become one point of 25. With
        // average 1 or less, every value is a point.
        if (count < average) return;

        points.addLast(sum / count);
        // Keeps one point per pixel column; the oldest point falls off once the graph is full.
        if (points.size() > width) points.removeFirst();
        sum = 0;
        count = 0;
        draw();
    }

    public synchronized void setAverage(int average) {
        // The partial sum is kept, so the group in progress closes at the new threshold.
        this.average = average;
    }

    public synchronized void clear() {
        points.clear();
        sum = 0;
        count = 0;
        draw();
    }

    public void setRotation(float rotation) {
        view.setRotation(rotation);
    }

    public void setVisibility(int visibility) {
        view.setVisibility(visibility);
    }

    private void draw() {
        bitmap.eraseColor(Color.TRANSPARENT);
        if (points.size() > 1) {
            Path path = new Path();
            // Right-aligns the line so the newest point lands in the last column. Example: width
            // 200 with 50 points draws x from 150 to 199.
            int x = width - points.size();
            boolean first = true;
            for (int value : points) {
                // Maps 0 to the bottom row and 100 to the top row. Example: with height 101, value
                // 50 gives y 50.
                float y = (height - 1) - value * (height - 1) / 100f;
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
                x++;
            }
            canvas.drawPath(path, paint);
        }
        // safe from any thread
        view.postInvalidate();
    }
}
