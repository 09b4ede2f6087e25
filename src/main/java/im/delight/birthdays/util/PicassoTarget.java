package im.delight.birthdays.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/** A custom [Picasso](http://square.github.io/picasso/) target which receives bitmaps directly into an (image) view */
public class PicassoTarget extends ImageView implements Target {
	
	/**
	 * Both callbacks are optional. Null means nothing runs after a load or failure.
	 */
	private Runnable mSuccessCallback;
	private Runnable mErrorCallback;
	private String mSourceURL;

	public PicassoTarget(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public PicassoTarget(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public PicassoTarget(final Context context) {
		super(context);
	}
	
	/**
	 * Replaces both callbacks at once. Passing null for either disables it.
	 */
	public void setPicassoCallbacks(final Runnable successCallback, final Runnable errorCallback) {
		mSuccessCallback = successCallback;
		mErrorCallback = errorCallback;
	}

	/**
	 * No image is set on failure, so the view keeps whatever it showed before.
	 */
	@Override
	public void onBitmapFailed() {
		// in case error callback exists, call it
		if (mErrorCallback != null) {
			mErrorCallback.run();
		}
	}

	/**
	 * The bitmap is set before the success callback runs, so the callback already sees the new
	 * image.
	 */
	@Override
	public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom loadedFrom) {
		// display the bitmap
		setImageBitmap(bitmap);
		
		// in case success callback exists, call it
		if (mSuccessCallback != null) {
			mSuccessCallback.run();
		}
	}
	
	/**
	 * Only stored and returned here. This class never sets it itself.
	 */
	public String getSourceURL() {
		return mSourceURL;
	}
	
	public void setSourceURL(final String sourceURL) {
		mSourceURL = sourceURL;
	}
	
}
