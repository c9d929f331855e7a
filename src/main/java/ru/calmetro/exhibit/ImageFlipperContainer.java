/*
 * Shows a list of images as a swipeable flipper, with a row of indicator dots laid over it, and
 * opens a full-screen viewer on a tap. setFeatureItems rebuilds both the flipper children and the
 * dots, and resets the shared index currentImage. The flipper's touch listener reads the
 * container's items, stubId, fullScreen and playerActivity when the touch happens. The overridden
 * showNext and showPrevious keep the lit dot in step with the shown child. Before the first
 * setFeatureItems call, items is empty and no touch listener is attached.
 */
package ru.calmetro.exhibit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import ru.calmetro.isaak.R;
import ru.calmetro.model.Image;
import ru.calmetro.utils.AudioPlayerActivity;
import ru.calmetro.utils.CustomImageDrawable;
import ru.calmetro.utils.ImageFlipperFullScreenActivity;
import ru.calmetro.utils.ImageLoader;
import ru.calmetro.utils.StorageUtils;

public class ImageFlipperContainer extends FrameLayout {
	ImagesFlipper flipper;
	LinearLayout progressLayout;
	LinearLayout progressLayoutContainer;
	/**
	 * Never null: setFeatureItems swaps a null list for an empty one, so the listener and the dot
	 * loops can iterate it without a check.
	 */
	private List<Image> items = new ArrayList<Image>();
	private Bitmap stub;
	private int stubId;
	private AudioPlayerActivity playerActivity;
	private boolean fullScreen;
	
	public ImageFlipperContainer(Context context) {
		super(context);
		init();
	}

	public ImageFlipperContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageFlipperContainer(Context context, AttributeSet attrs, int defStyle) {
		 super(context, attrs, defStyle);
		 init();
		}
	
	/**
	 * The flipper is added before the inflated dot row, so the row is drawn on top of the images.
	 * Dots go into the buttons_line child, not into the inflated root.
	 */
	private void init() {
		flipper = new ImagesFlipper(getContext());
		addView(flipper);
		progressLayoutContainer = (LinearLayout) ((LayoutInflater) this
				.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.image_flipper_container, null, false);
		progressLayout = (LinearLayout) progressLayoutContainer.findViewById(R.id.buttons_line);
		addView(progressLayoutContainer);
	}
	
	public void setFeatureItems(List<Image> items, int stubId, Drawable mask) {
		setFeatureItems(items, stubId, false, mask);
	}

	public void setFeatureItems(List<Image> items, int stubId, boolean full, Drawable mask) {
		this.items = items == null ? new ArrayList<Image>() : items;
		this.stubId = stubId;
		// The stub bitmap is decoded again on each call and given to every CustomImageDrawable
		// built afterwards, including the one in the empty-list case.
		stub = BitmapFactory.decodeResource(getResources(), stubId);
		fullScreen = full;
		flipper.removeAllViews();
		// removeAllViews shows the first child again, and the lit dot follows it.
		flipper.currentImage = 0;
		progressLayout.removeAllViews();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// An empty list still gets one child: a stub-only drawable with a null image. Because the
		// dot loop below needs at least two items, no dots appear in this case.
		if (items == null || items.size() == 0) {
			ImageView view = new ImageView(getContext());
			view.setImageDrawable(new CustomImageDrawable(mask, getContext(), null, stub));
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
			flipper.addView(view);
		} else {
			for (Image s : items) {
				ImageView view = getImageView(full, mask, display, s);
				flipper.addView(view);
			}
		}		
		// A single image gets no dots. The listener also returns before swiping when there are
		// fewer than two items, so a one-image flipper never calls showNext or showPrevious.
		if (items != null && items.size() > 1)
			for (int i = 0; i < items.size(); i++) {
				ImageView view = new ImageView(getContext());
				if (i == flipper.currentImage)
					view.setBackgroundResource(R.drawable.image_flipper_active_item);
				else
					view.setBackgroundResource(R.drawable.image_flipper_inactive_item);

				LinearLayout.LayoutParams parapms = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				// The margins are raw pixels, not density-scaled.
				parapms.setMargins(10, 0, 10, 0);
				view.setLayoutParams(parapms);
				progressLayout.addView(view);
			}
		// This calls the inner no-argument helper, which attaches the shared listener field.
		// Attaching it again on a later rebuild reuses the same listener.
		flipper.setOnTouchListener();
		invalidate();
	}

	/**
	 * In full mode the image's original bounds are fitted inside the display at the same aspect
	 * ratio. For example, a 2000x1000 image on a 1000x1600 display gives cx=2 and cy=0.625, so the
	 * width is 1000 and the height is 1000/2=500. Outside full mode, both sizes stay -1, which is
	 * MATCH_PARENT.
	 */
	public ImageView getImageView(boolean full, Drawable mask, Display display, Image s){
		ImageView view = new ImageView(getContext());
		CustomImageDrawable maskedDrawable = new CustomImageDrawable(mask, getContext(), s, stub);
		view.setImageDrawable(maskedDrawable);
		view.setTag(s);
		int height = -1,
		width = -1;
		if (full) {
			Rect params = ImageLoader.getImageOriginalBounds(StorageUtils.getContentDirectoryPath(getContext()), s.getUrl());
			float cx = (float)params.width() / (float)display.getWidth();	
			float cy = (float)params.height() / (float)display.getHeight();
			if (cy < cx) {
				width = display.getWidth();
				height = (int)(params.height() / cx);
			} else {
				height = display.getHeight();
				width = (int)(params.width() / cy);
			}
		}
		// A computed size of zero falls back to MATCH_PARENT. For example, zero original bounds
		// width gives cx=0, which leads to the height branch and width 0/cy=0.
		if (width == 0)
			width = LayoutParams.MATCH_PARENT;
		if (height == 0)
			height = LayoutParams.MATCH_PARENT;
		view.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
		// The final tag is the URL string, which replaces the Image tag set above.
		view.setTag(s.getUrl());
		return view;
	}
	
	/**
	 * When a player is set, a tap tells it not to pause audio before the full-screen activity
	 * starts.
	 */
	public void setPlayerActivity(AudioPlayerActivity playerActivity) {
		this.playerActivity = playerActivity;
	}
	
	public class ImagesFlipper extends ViewFlipper {
		private View.OnTouchListener listener = new OnTouchListener() {
			// This holds the X of the last ACTION_DOWN and is compared against the X at lift or
			// cancel.
			private float fromPosition;

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				float toPosition = 0;
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fromPosition = motionEvent.getX();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					toPosition = motionEvent.getX();
					// Movement under 10 px, lifted, counts as a tap. It opens the full-screen viewer
					// with all URLs and the current index, unless this is already full screen. A
					// cancel (a parent took the gesture) is no tap.
					if (motionEvent.getAction() == MotionEvent.ACTION_UP
							&& Math.abs(fromPosition - toPosition) < 10 && !fullScreen) {
						Intent intent = new Intent(getContext(), ImageFlipperFullScreenActivity.class);
						intent.putExtra("stub", stubId);
						ArrayList<String> text = new ArrayList<String>();
						for (Image s : items)
							text.add(s.getUrl());
						intent.putStringArrayListExtra("urls", text);
						intent.putExtra("start", currentImage);
						if (playerActivity != null)
							playerActivity.setShouldPauseAudio(false);
						getContext().startActivity(intent);
					}
					// With fewer than two items this returns false. A tap can still have opened
					// the viewer just above.
					if (items.size() < 2) 
						return false;
					// A leftward drag (down X greater than up X) shows the next image, and a
					// rightward drag shows the previous one. Equal X moves nothing.
					if (fromPosition > toPosition) { 
							setInAnimation(AnimationUtils.loadAnimation(getContext(), R.animator.go_next_in));
							setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.animator.go_next_out));
							showNext();
							requestLayout();
					} else if (fromPosition < toPosition) {
							setInAnimation(AnimationUtils.loadAnimation(getContext(), R.animator.go_prev_in));
							setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.animator.go_prev_out));
							showPrevious();
							requestLayout();
					}
					break;
				}
				// Returning true for ACTION_DOWN is what makes the view keep receiving the later
				// UP or CANCEL event of the same gesture.
				return true;
			}
		};
		/**
		 * This is the index of the lit dot. It is reset to 0 by setFeatureItems and changed only
		 * by the two overrides below.
		 */
		private int currentImage = 0;

		public ImagesFlipper(Context context) {
			super(context);
		}

		public ImagesFlipper(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		private void setOnTouchListener() {
			setOnTouchListener(listener);
		}

		@Override
		public void showNext() {
			super.showNext();
			// Every dot is cleared first, then only the new current one is lit.
			for (int j = 0; j < items.size(); j++)
				((ImageView) progressLayout.getChildAt(j))
						.setBackgroundResource(R.drawable.image_flipper_inactive_item);
			// This wraps through the dot count. With 3 dots, an index of 2 becomes (2+1)%3=0.
			currentImage = (currentImage + 1) % progressLayout.getChildCount();

			((ImageView) progressLayout.getChildAt(currentImage))
					.setBackgroundResource(R.drawable.image_flipper_active_item);
		}

		@Override
		public void showPrevious() {
			super.showPrevious();
			for (int j = 0; j < items.size(); j++)
				((ImageView) progressLayout.getChildAt(j))
						.setBackgroundResource(R.drawable.image_flipper_inactive_item);

			// An index of 0 is first raised to the dot count and then decremented. With 3 dots, 0
			// becomes 3 and then 2, the last dot.
			currentImage = currentImage == 0 ? progressLayout.getChildCount()
					: currentImage;
			--currentImage;
			((ImageView) progressLayout.getChildAt(currentImage))
					.setBackgroundResource(R.drawable.image_flipper_active_item);
		}
	}
}
