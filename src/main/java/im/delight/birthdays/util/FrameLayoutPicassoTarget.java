/*
 * A FrameLayout that Picasso can load an image into. A loaded bitmap becomes the layout's
 * background, and then the optional success callback runs; a failure runs only the error callback.
 * Set the callbacks before starting the load.
 */
package im.delight.birthdays.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class FrameLayoutPicassoTarget extends FrameLayout implements Target {

    private Runnable mSuccessCallback;
    private Runnable mErrorCallback;

    public FrameLayoutPicassoTarget(Context context) {
        super(context);
    }

    public FrameLayoutPicassoTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPicassoCallbacks(Runnable successCallback, Runnable errorCallback) {
        mSuccessCallback = successCallback;
        mErrorCallback = errorCallback;
    }

    public void onBitmapFailed() {
        if (mErrorCallback != null) {
            mErrorCallback.run();
        }
    }

    /**
     * setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable, hence the
     * lint suppression.
     */
    @SuppressLint("NewApi")
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Drawable backgroundOfLayout = new BitmapDrawable(getResources(), bitmap);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(backgroundOfLayout);
        } else {
            setBackgroundDrawable(backgroundOfLayout);
        }
        if (mSuccessCallback != null) {
            mSuccessCallback.run();
        }
    }

}
