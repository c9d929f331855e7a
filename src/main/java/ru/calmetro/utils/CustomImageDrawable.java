/*
 * Draws an image fetched through ImageLoader, optionally cut to a mask's shape, and shows a scaled
 * stub bitmap until the image is ready. Each draw asks the loader for the bitmap. When a load
 * completes, the listener posts a message whose handler invalidates the drawable, so it redraws
 * and picks up the bitmap. The masked shader is built once per image and dropped by changeImage.
 * One static Paint is shared by every instance and reset before each use.
 */
package ru.calmetro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import ru.calmetro.model.Image;

public class CustomImageDrawable extends Drawable {

	private static final int LOAD_SUCCESS = 0;
	private static final int LOAD_ERROR = 1;

	private Drawable mask;
	private Image image;
	private final String basePath;

	private Matrix matrix = new Matrix();
	
	private final WeakReference<Bitmap> stub;
	
	/**
	 * A Handler built this way binds to the constructing thread's Looper, so the drawable must be
	 * created on a thread that has one.
	 */
	private CustomDrawableHandler handler = new CustomDrawableHandler(this);

	/**
	 * Holds the drawable weakly so queued messages do not keep it alive; LOAD_ERROR reaches it but
	 * is ignored, leaving the stub showing.
	 */
	private static class CustomDrawableHandler extends Handler {

		private final WeakReference<CustomImageDrawable> drawableRef;

		private CustomDrawableHandler(CustomImageDrawable drawable) {
			this.drawableRef = new WeakReference<CustomImageDrawable>(drawable);
		}

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case LOAD_SUCCESS:
				CustomImageDrawable customDrawable = drawableRef.get();
				if (customDrawable != null) {
					customDrawable.invalidateSelf();
				}
			}
		}
	}

	public ImageLoader.ImageLoadedListener listener = new ImageLoader.ImageLoadedListener() {

		@Override
		public void onImageLoaded(ImageLoader.ImageRequestData request) {
			if (handler != null) {
				handler.sendEmptyMessage(LOAD_SUCCESS);
			}
		}

		@Override
		public void onImageLoadedError() {
			if (handler != null) {
				handler.sendEmptyMessage(LOAD_ERROR);
			}
		}
	};

	public CustomImageDrawable(Drawable mask, Context context, Image image,
			Bitmap stub) {
		super();

		this.mask = mask;
		paint.reset();

		this.image = image;
		this.basePath = StorageUtils.getContentDirectoryPath(context);
		
		// Kept weakly; if the stub is collected, nothing is drawn while the image loads.
		this.stub = stub != null ? new WeakReference<Bitmap>(stub) : null;
	}
	
	public void changeImage(Image image) {
		paint.reset();
		clear();
		this.image = image;
		this.shader = null;
		// Forces a redraw so the new image is requested and its shader rebuilt.
		handler.sendEmptyMessage(LOAD_SUCCESS);
	}

	protected static final Paint paint = new Paint();
	private Shader shader;

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = this.getBounds();
		drawInBounds(canvas, bounds);
	}

	protected void drawInBounds(Canvas canvas, Rect bounds) {

		Bitmap image = null;
		if (this.image != null) {
			// A null or recycled result falls back to the stub below; passing the listener lets a
			// finished load trigger a redraw.
			image = ImageLoader.getInstance().submitLoading(basePath,
					this.image, bounds, listener);
		}
		paint.reset();
		matrix.reset();
		if (this.mask != null && image != null && shader == null
				&& !image.isRecycled()) {
			shader = createShader(image, this.mask);
		}
		if (image == null || image.isRecycled()) {
			// Image not loaded yet: draw the stub scaled to the bounds
			if(bounds.right > 0 && stub != null && stub.get() != null) {
				
				// Stretches without keeping aspect: bounds 200x100 with a 50x50 stub give scales 4
				// and 2; bounds.right > 0 skips bounds not yet laid out.
				matrix.setScale((float) bounds.width() / stub.get().getWidth(), (float) bounds.height() / stub.get().getHeight());
				canvas.drawBitmap(stub.get(), matrix, paint);
			}
		} else {
			canvas.drawARGB(0, 0, 0, 0);
			if (shader != null) {
				// The mask is drawn 1px larger on each side, the masked image inside it
				paint.setShader(shader);
				// Everything is drawn from the canvas origin, not from bounds.left and bounds.top.
				mask.setBounds(0, 0, bounds.width() + 2, bounds.height() + 2);
				mask.draw(canvas);
				canvas.save();
				canvas.translate(1, 1);
				// The shader maps the bitmap one to one with CLAMP, so bounds larger than the
				// bitmap repeat its edge pixels rather than scaling it.
				canvas.drawRect(0, 0, bounds.width(), bounds.height(), paint);
				canvas.restore();
				paint.setShader(null);
			} else {
				// Without a mask the bitmap is drawn at its natural size, since the matrix was
				// just reset.
				canvas.drawBitmap(image, matrix, paint);
			}
		}
	}

	/**
	 * Renders the mask into an ALPHA_8 bitmap the size of the image, then composes with SRC_IN so
	 * image pixels remain only where the mask has alpha.
	 */
	private Shader createShader(Bitmap bitmap, Drawable mask) {

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		Bitmap maskBmp = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ALPHA_8);
		mask.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		mask.setAlpha(255);
		Canvas maskCanvas = new Canvas(maskBmp);
		mask.draw(maskCanvas);

		paint.setColor(0xFF000000);
		BitmapShader mShader = new BitmapShader(maskBmp, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		BitmapShader bmpShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		ComposeShader mComposeShader = new ComposeShader(mShader, bmpShader,
				PorterDuff.Mode.SRC_IN);

		return mComposeShader;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	/**
	 * The request is identified by path, image, current bounds and listener, so it must run before
	 * the image or bounds change, as changeImage does.
	 */
	public void clear() {
		ImageLoader.getInstance().removeRequest(basePath, image, getBounds(),
				listener);
	}

}
