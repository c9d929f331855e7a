/*
 * Shows a full-screen flipper of images whose URLs come in the launching Intent, together with a
 * stub resource id and a start index. init builds the flipper, sizes it to its largest image view
 * and advances to the start index. While the activity is started, it listens for the
 * loadFinishedAction broadcast. For a matching URL it replaces that image view and then runs init
 * again.
 */
package ru.calmetro.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.calmetro.exhibit.ImageFlipperContainer;
import ru.calmetro.isaak.R;
import ru.calmetro.model.Image;

public class ImageFlipperFullScreenActivity extends Activity {
	
	private ImageFlipperContainer flipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_flipper_fullscreen_activity);
		flipper = (ImageFlipperContainer) findViewById(R.id.fullScreenFlipper);
		
		init();		
	}
	
	private void init() {
		Intent intent = getIntent();
		
		int stub = intent.getIntExtra("stub", 0);
		
		// The "urls" extra must be present, since a null list fails at urls.size().
		ArrayList<String> urls = intent.getStringArrayListExtra("urls");
		
		List<Image> images = new ArrayList<Image>(urls.size());
		
		for (String url : urls) {
			images.add(new Image(url, null));
		}
		
		flipper.setFeatureItems(images, stub, true, null);
		
		// Size the flipper to the largest image it holds
		for (int i = 0; i < flipper.getChildCount(); i++) {
			ViewGroup child = (ViewGroup) flipper.getChildAt(i);
			if (child instanceof ImageFlipperContainer.ImagesFlipper) {
				int maxWidth = 0;
				int maxHeight = 0;
				for (int j = 0; j < child.getChildCount(); j++) {
					View image = child.getChildAt(j);
					if (image instanceof ImageView && ((ImageView) image).getDrawable() instanceof CustomImageDrawable) {
						// MATCH_PARENT and WRAP_CONTENT are negative, so such views never raise
						// the maxima; if every view uses them the flipper gets 0x0.
						int width = image.getLayoutParams().width;
						int height = image.getLayoutParams().height;
						
						if (maxWidth < width) maxWidth = width;
						if (maxHeight < height) maxHeight = height;
					}
				}
				
				// Set once per ImagesFlipper child, so with several the last one decides the size.
				flipper.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, maxHeight));
				// The image tapped shows first.
				for (int j = 0; j < intent.getIntExtra("start", 0); j++) {
					((ImageFlipperContainer.ImagesFlipper) child).showNext();
				}
			}
		}
		
		flipper.requestLayout();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Paired with onStop, so broadcasts that arrive while the activity is stopped are missed.
		registerReceiver(receiver, new IntentFilter("loadFinishedAction"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		unregisterReceiver(receiver);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, final Intent intent) {
			if ("loadFinishedAction".equals(intent.getAction())) {
				// onReceive already runs on the main thread here, so the runnable runs at once.
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						
						// Rebuild the view of the image whose loading has finished
						for (int i = 0; i < flipper.getChildCount(); i++) {
							View child = flipper.getChildAt(i);
							if (child instanceof ImageView) {
								// Every direct ImageView child must carry an Image tag, or getUrl
								// throws.
								Image tag = (Image) child.getTag();
								if (tag.getUrl().equals(intent.getStringExtra("url"))) {
									flipper.removeViewAt(i);
									
									WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
									Display display = wm.getDefaultDisplay();
									
									ImageView view = flipper.getImageView(true, null, display, tag);
									flipper.addView(view, i);
									// Only the first view with a matching URL is replaced.
									break;
								}
							}
						}
						
						// Reloads the items from the Intent, resizes the flipper and advances to
						// the start index again.
						init();
					}
				});
			}
		}
	};

}
