/*
 * Shows a map image larger than the screen that the user can drag, with exhibit preview views
 * placed over it at scaled map coordinates, and reports taps on an exhibit as its id. init must
 * run once the map ImageView is child 0. It scales the map to fit within twice the display size
 * and sizes the previews for screen density. Exhibits added with addExhibit pair in order with
 * children from index 1 on. onMeasure and onLayout place every child relative to the pan offset
 * actualDrawX/actualDrawY, which ACTION_MOVE events shift and clamp. Every touch also goes to a
 * GestureDetector, whose single-tap callback hit-tests the exhibit rectangles and calls the
 * listener.
 */
package ru.calmetro.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageScrollerView extends ViewGroup implements GestureDetector.OnGestureListener {

    public static final String TAG = "Scroller";

    /**
     * Pan offset of the map in pixels, added to every child's position in onLayout and subtracted
     * from tap points in findExhibitContainer.
     */
    private int actualDrawX = 0;
    private int actualDrawY = 0;

    /**
     * Scaled map size: the drawable's intrinsic size times k, truncated to int in init, and used
     * as the exact measured size of this view and of child 0.
     */
    private int width, height;

    /**
     * Scale factor chosen in init; it scales both the map and the exhibit coordinates, so exhibit
     * x/y are in the map drawable's intrinsic pixels.
     */
    private float k;
    private static final float ratioX = 2.0f;
    private static final float ratioY = 2.0f;

    private float downX = 0, downY = 0;

    private int displayWidth = 0, displayHeight = 0;

    /**
     * Preview size in pixels; init multiplies it by k and dpiMultiplier in place, so each further
     * init call scales it again.
     */
    private int PREVIEW_WIDTH = 240;
    private int PREVIEW_HEIGHT = 160;

    private int idealDpi = 320;
    private float dpiMultiplier = 1.0f;

    private GestureDetector detector;

    public ImageScrollerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageScrollerView(Context context) {
        this(context, null);
    }

    public ImageScrollerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Preconditions: the context must be an Activity, and child 0 must be an ImageView with a
     * drawable. Call this before addExhibit, measuring or touch handling, because exhibit
     * rectangles read k, dpiMultiplier and the preview sizes, and onTouchEvent uses detector.
     */
    public void init() {
        Activity a = (Activity) getContext();
        Display display = a.getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int displayDpi = metrics.densityDpi;

        // Density relative to 320 dpi; for example a 480 dpi screen gives 1.5 and a 160 dpi screen
        // gives 0.5.
        this.dpiMultiplier = (float)displayDpi / (float)idealDpi;

        this.displayWidth = display.getWidth();
        this.displayHeight = display.getHeight();

        ImageView v = (ImageView) getChildAt(0);
        Drawable drawable = v.getDrawable();
        width = drawable.getIntrinsicWidth();
        height = drawable.getIntrinsicHeight();

        // scale the map image so that it fits into twice the display size
        float k1 = (float) displayWidth * ImageScrollerView.ratioX / (float) width;
        float k2 = (float) displayHeight * ImageScrollerView.ratioY / (float) height;
        // The smaller factor keeps both sides within twice the display. Example: a 1080x1920
        // display and a 3000x2000 image give k1 = 2160/3000 = 0.72 and k2 = 3840/2000 = 1.92, so k
        // = 0.72 and the map becomes 2160x1440.
        k = Math.min(k1, k2);

        width *= k;
        height *= k;

        // With k = 0.72 and dpiMultiplier = 1.5, the width becomes (int)(240 * 0.72 * 1.5) = 259.
        PREVIEW_WIDTH = (int) (PREVIEW_WIDTH * k * dpiMultiplier);
        PREVIEW_HEIGHT = (int) (PREVIEW_HEIGHT * k * dpiMultiplier);

        detector = new GestureDetector(getContext(), this);
    }

    /**
     * x and y are percentages of the pannable range, and the result is not clamped. With a 1080
     * wide display and a 2160 wide map, x = 50 gives (1080 - 2160) * 50 / 100 = -540, which
     * centres the map horizontally.
     */
    public void setInitialPosition(float x, float y) {
        actualDrawY = (int) ((float)(displayHeight - height) * y / 100.0f);
        actualDrawX = (int) ((float)(displayWidth - width) * x / 100.0f);
        requestLayout();
    }

    /**
     * The rectangle is computed now from the current k, so init must already have run. The n-th
     * exhibit added (counting from 0) is laid out on child n + 1.
     */
    public void addExhibit(int x, int y, String id) {
        containerList.add(new ExhibitPositionContainer(x, y, id));
    }

    public void clear() {
        containerList.clear();
        // Index 0 is the map, so only the exhibit views are removed.
        while(getChildCount() > 1) {
            removeViewAt(1);
        }
    }

    private List<ExhibitPositionContainer> containerList = new ArrayList<ImageScrollerView.ExhibitPositionContainer>();

    /**
     * Inner, not static, so invalidateRect reads the enclosing view's k, dpiMultiplier and preview
     * size.
     */
    public class ExhibitPositionContainer {
        int x, y;
        RectF rect;

        private String id;

        public ExhibitPositionContainer(int x, int y, String id) {
            this.x = x;
            this.y = y;
            rect = new RectF();
            this.id = id;
            invalidateRect();
        }

        private void invalidateRect() {
            // The rectangle is centred on the scaled exhibit point in map coordinates, without the
            // pan offset. PREVIEW_WIDTH / 2 is integer division.
            rect.set((k * (float)x * dpiMultiplier) - PREVIEW_WIDTH / 2,
                     (k * (float)y * dpiMultiplier) - PREVIEW_HEIGHT / 2,
                     (k * (float)x * dpiMultiplier) + PREVIEW_WIDTH / 2,
                     (k * (float)y * dpiMultiplier) + PREVIEW_HEIGHT / 2);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ImageView v = (ImageView) getChildAt(0);
        int base_left = l + actualDrawX;
        int base_top = t + actualDrawY;
        // The map keeps this view's own width and height, shifted by the pan offset.
        v.layout(base_left, base_top,
                r + actualDrawX, b + actualDrawY);
        // Stops at whichever runs out first, children or exhibits, so extra children keep their
        // previous layout.
        for (int i = 1; i < getChildCount() && i < containerList.size() + 1; i++) {
            View c = getChildAt(i);
            ExhibitPositionContainer container = containerList.get(i-1);
            int x = container.x;
            int y = container.y;
            // This uses the same centre as invalidateRect plus the pan offset, so a view's drawn
            // position matches its tap rectangle.
            int left = (int) (base_left + (k * (float)x * dpiMultiplier) - PREVIEW_WIDTH / 2);
            int top = (int) (base_top + (k * (float)y * dpiMultiplier) - PREVIEW_HEIGHT / 2);
            int right = left + PREVIEW_WIDTH;
            int bottom = top + PREVIEW_HEIGHT;
            c.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View v = getChildAt(0);
        measureChild(v, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

        for (int i = 1; i < getChildCount(); i++) {
            View iv = getChildAt(i);
            if (iv instanceof ImageView) {
                Drawable drawable = ((ImageView) iv).getDrawable();
                // Only ImageView children get their drawable bounds forced to the preview size.
                // All children are measured to exactly that size.
                drawable.setBounds(0, 0, PREVIEW_WIDTH, PREVIEW_HEIGHT);
            }

            measureChild(iv, View.MeasureSpec.makeMeasureSpec(PREVIEW_WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(PREVIEW_HEIGHT, View.MeasureSpec.EXACTLY));
            iv.setMinimumWidth(PREVIEW_WIDTH);
            iv.setMinimumHeight(PREVIEW_HEIGHT);
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is fed to the detector so taps reach onSingleTapUp, while dragging is
        // handled below.
        boolean result = super.onTouchEvent(event);
        detector.onTouchEvent(event);
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Returning true on DOWN is what makes the following MOVE events arrive here.
                result = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is taken from the previous event, not from the first touch, and
                // casting to int drops the fractional part of each step.
                int dx = (int) (event.getX() - downX);
                int dy = (int) (event.getY() - downY);

                downX = event.getX();
                downY = event.getY();

                actualDrawX += dx;
                // Upper bound 0 is applied first and the lower bound second. When the map is
                // smaller than the display, the lower bound wins: a 1440 high map on a 1920 high
                // display pins actualDrawY at 480.
                if (actualDrawX > 0) {
                    actualDrawX = 0;
                }
                if (actualDrawX < displayWidth - width) {
                    actualDrawX = displayWidth - width;
                }

                actualDrawY += dy;
                if (actualDrawY > 0) {
                    actualDrawY = 0;
                }
                if (actualDrawY < displayHeight - height) {
                    actualDrawY = displayHeight - height;
                }

                // Triggers onLayout, which moves the map and previews by the new offset.
                requestLayout();

                result = true;
                break;
        }
        return result;
    }

    /**
     * Turns view coordinates into map coordinates, then returns the first exhibit in insertion
     * order whose rectangle strictly contains the point, or null. Example: with actualDrawX =
     * -540, a tap at x = 100 is checked at map x = 640.
     */
    private ExhibitPositionContainer findExhibitContainer(float x, float y) {
        x = -actualDrawX + x;
        y = -actualDrawY + y;
        for (ExhibitPositionContainer container : containerList) {
            if (container.rect.right > x && container.rect.left < x
             && container.rect.top < y && container.rect.bottom > y) {
                return container;
            }
        }
        return null;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        ExhibitPositionContainer container = findExhibitContainer(e.getX(), e.getY());
        if (container != null) {
            // A listener must be set with setOnExhibitClickListener before a tap can land on an
            // exhibit.
            onExhibitClickListener.onClick(container.id);
            return true;
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public interface OnObjectClickListener {
        public void onClick(String id);
    }

    private OnObjectClickListener onExhibitClickListener;

    public void setOnExhibitClickListener(OnObjectClickListener onClickListener) {
        onExhibitClickListener = onClickListener;
    }
}
