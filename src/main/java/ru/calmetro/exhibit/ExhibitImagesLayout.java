/*
 * Lays out bitmaps side by side in a horizontal scroller, one image per view width.
 * setFeatureItems rebuilds the row, and onMeasure stretches each cell to the current width. A
 * touch listener first offers events to a gesture detector, where a fast swipe moves exactly one
 * image. Any other release snaps to the nearest image. activeFeature is shared by both paths, so a
 * fling steps from the last settled image, not from the raw scroll offset.
 */
package ru.calmetro.exhibit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.calmetro.isaak.R;

/**
 * Horizontal pager of bitmaps. Each image gets a cell of the view's width in one internal row,
 * and scrolling snaps to whole view widths.
 */
public class ExhibitImagesLayout extends HorizontalScrollView {
    /**
     * Kept so a fling can clamp activeFeature to the last index.
     */
    private ArrayList<Bitmap> items = null;
    private LinearLayout internalWrapper;
    /**
     * Index of the image the scroller last settled on or moved toward.
     */
    private int activeFeature = 0;
    private static final String TAG = "ExhibitImagesLayout";
    /**
     * Pixels of horizontal travel between the fling's down and up events.
     */
    private static final int SWIPE_MIN_DISTANCE = 5;
    /**
     * Horizontal speed in pixels per second.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Created only when there is at least one image, together with the touch listener that uses
     * it.
     */
    private GestureDetector gestureDetector;


    public ExhibitImagesLayout(Context context) {
        super(context);
        // Each constructor builds the row, so setFeatureItems always has a container.
        initWrapper();
    }

    public ExhibitImagesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWrapper();
    }

    public ExhibitImagesLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWrapper();
    }

    public void setFeatureItems(ArrayList<Bitmap> items) {
        this.items = items;
        // Old cells are removed first, so repeated calls never stack images.
        internalWrapper.removeAllViews();
        if (items.size() == 0) {
            ImageView child = new ImageView(getContext());
            child.setImageResource(R.drawable.exhibit_stub);
            child.setScaleType(ImageView.ScaleType.FIT_XY);
            child.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            internalWrapper.addView(child);
            // With only the stub shown, the listener is removed and the stub is neither snapped
            // nor flung.
            setOnTouchListener(null);

        } else {
            for (Bitmap Item : items) {
                ImageView child = new ImageView(getContext());
                child.setImageBitmap(Item);
                child.setScaleType(ImageView.ScaleType.FIT_XY);
                child.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                internalWrapper.addView(child);
            }
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // A recognised fling has already scrolled, so the event is consumed here.
                    if (gestureDetector.onTouchEvent(event)) {
                        return true;
                    }
                    else {
                        // When the finger is lifted, settle the view on the nearest image
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            int scrollX = getScrollX();
                            int featureWidth = view.getMeasuredWidth();

                            // Half a width is added before the division to round to the nearest
                            // image. With a width of 400, scrollX 250 gives (250+200)/400 = 1 and
                            // scrolls to 400, while scrollX 150 gives 0.
                            activeFeature = ((scrollX + (featureWidth / 2)) / featureWidth);
                            int scrollTo = activeFeature * featureWidth;
                            smoothScrollTo(scrollTo, 0);
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                }
            });
            gestureDetector = new GestureDetector(new ImageGestureDetector());
        }
    }

    /**
     * The row is measured without a width limit, so each image cell is given the view's width
     * here, and snapping by the view width lands on whole images.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row lies inside a scroller that does not limit its width, so each cell is given the
        // view's width explicitly before measuring.
        for (int i = 0; i < internalWrapper.getChildCount(); i++) {
            internalWrapper.getChildAt(i).getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private LinearLayout initWrapper() {
        internalWrapper = new LinearLayout(getContext());
        internalWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
        internalWrapper.setGravity(Gravity.CENTER_HORIZONTAL);

        // A HorizontalScrollView holds one direct child, and this row is it.
        addView(internalWrapper);

        return internalWrapper;
    }

    class ImageGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                int featureWidth = 0;
                // The finger moved left by more than the minimum distance and fast enough, so the
                // next image is shown; at the last image the index stays put.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    featureWidth = getMeasuredWidth();
                    activeFeature = (activeFeature < (items.size() - 1)) ? activeFeature + 1:items.size() -1;
                    smoothScrollTo(activeFeature * featureWidth, 0);
                    return true;
                }
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    featureWidth = getMeasuredWidth();
                    activeFeature = (activeFeature > 0)? activeFeature - 1:0;
                    smoothScrollTo(activeFeature * featureWidth, 0);
                    return true;
                }
            } catch (Exception e) {
                // Any failure is logged and false is returned. The ACTION_UP then reaches the snap
                // branch of the touch listener instead.
                Log.e("ExhibitImagesLayout", "There was an error processing the fling event.", e);
            }
            return false;
        }
    }
}
