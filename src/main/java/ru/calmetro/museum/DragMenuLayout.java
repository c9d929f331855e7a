/*
 * Horizontal layout that slides a menu partly off screen and toggles it with an animated spacer.
 * Before the first click, each measure pass sizes the spacer so that only the part of the menu
 * beyond its widest label stays visible, and installs a fresh click listener on the menu
 * container. The first click sets readyForAnimation, after which measuring no longer touches the
 * spacer. Each click then animates the spacer width by the widest label's width, alternately
 * shrinking and growing it, and swaps the container background when done.
 */
package ru.calmetro.museum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.calmetro.isaak.R;

public class DragMenuLayout extends LinearLayout {

    /**
     * Stays false until the first click; while it is false, onMeasure keeps resetting the spacer
     * width, which would undo the animation frames.
     */
    private boolean readyForAnimation = false;

    public DragMenuLayout(Context context) {
        super(context);
    }

    public DragMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!readyForAnimation) {
            LinearLayout menu = (LinearLayout) findViewById(R.id.menu_container);
            View spacer = findViewById(R.id.menu_spacer);

            //найти размер самой широкой надписи
            int maxTextWidth = 0;
            for (int i = 0; i < menu.getChildCount(); i++) {
                View view = menu.getChildAt(i);
                if (view instanceof LinearLayout) {
                    TextView text = (TextView) ((LinearLayout) view).findViewWithTag("textMenu");
                    if (maxTextWidth < text.getMeasuredWidth()) {
                        maxTextWidth = text.getMeasuredWidth();
                    }
                }
            }

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            LayoutParams params = (LayoutParams) spacer.getLayoutParams();
            // Spacer plus menu exceed the screen by the widest label. Screen 1080, menu 400 and
            // widest label 250 give a spacer of 930, leaving 150 pixels of menu visible.
            params.width = display.getWidth() - menu.getMeasuredWidth() + maxTextWidth;

            // Replaced on each measure pass until the first click, so each replacement starts in
            // the open state.
            menu.setOnClickListener(new MenuOnClickListener(maxTextWidth));
        }
    }

    private void prepareForAnimation() {
        readyForAnimation = true;
    }

    private class MenuOnClickListener implements View.OnClickListener {

        /**
         * open is the state the next click animates from; blocked ignores clicks while an
         * animation runs.
         */
        private boolean open = true;
        private boolean blocked = false;
        private final float delta;

        public MenuOnClickListener(float delta) {
            this.delta = delta;
        }

        @Override
        public void onClick(View v) {
            if (blocked) return;
            blocked = true;
            prepareForAnimation();
            Animation anim = new Animation() {

                int initialSize;
                // Captured at creation because open is flipped right after the animation starts.
                private final boolean direction = open;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    View spacer = findViewById(R.id.menu_spacer);
                    // Read from the spacer's real width on the first frame. With an initial width
                    // of 930, delta 250 and direction true, time 0.5 gives 930 - 125 = 805.
                    if (initialSize == 0) {
                        initialSize = spacer.getWidth();
                    }
                    LayoutParams spacerParams = (LayoutParams) spacer.getLayoutParams();
                    spacerParams.width = direction ? initialSize - (int) (delta * interpolatedTime) : initialSize + (int) (delta * interpolatedTime);
                    spacer.setLayoutParams(spacerParams);
                    spacer.forceLayout();
                    spacer.requestLayout();
                }
            };

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    View container = findViewById(R.id.menu_container);
                    // open has already been flipped by the time this runs, so after the first
                    // click it is false and the close drawable is set.
                    if (open) {
                        container.setBackgroundResource(R.drawable.museum_menu_drag_arrow_open);
                    } else {
                        container.setBackgroundResource(R.drawable.museum_menu_drag_arrow_close);
                    }
                    blocked = false;
                }
            });

            anim.setDuration(500);
            anim.setFillAfter(true);
            v.startAnimation(anim);
            open = !open;
        }
    }
}
