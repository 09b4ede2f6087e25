// Stand-in for the app maker's WebView library, written from the app's callers.
package im.delight.android.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView with JavaScript enabled that reports page and download events to one listener.
 */
public class AdvancedWebView extends WebView {

	public interface Listener {

		void onPageStarted(String url, Bitmap favicon);

		void onPageFinished(String url);

		void onPageError(int errorCode, String description, String failingUrl);

		void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

		/**
		 * For links to hosts outside a permitted list; this view has no such list, so all pages
		 * open in the view itself and this is not called.
		 */
		void onExternalPageRequest(String url);

	}

	private Listener mListener;

	public AdvancedWebView(final Context context) {
		super(context);
		init();
	}

	public AdvancedWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AdvancedWebView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		if (isInEditMode()) {
			return;
		}
		final WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
	}

	/**
	 * Sends page starts, page finishes, page errors and download requests to the listener. The
	 * activity would only be needed for file uploads, which this view does not offer.
	 */
	public void setListener(final Activity activity, final Listener listener) {
		mListener = listener;

		setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (mListener != null) {
					mListener.onPageStarted(url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (mListener != null) {
					mListener.onPageFinished(url);
				}
			}

			// The newer variant with request and error objects calls this one for the main frame.
			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (mListener != null) {
					mListener.onPageError(errorCode, description, failingUrl);
				}
			}

		});

		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				if (mListener != null) {
					mListener.onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength);
				}
			}
		});
	}

	/**
	 * Whether an https page may load http content.
	 */
	public void setMixedContentAllowed(final boolean allowed) {
		getSettings().setMixedContentMode(allowed ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * To be called from the activity's onDestroy: the view is no longer usable afterwards.
	 */
	public void onDestroy() {
		stopLoading();
		destroy();
	}

	/**
	 * To be called from the activity's onActivityResult. Results would only matter for file uploads,
	 * which this view does not offer, so there is nothing to do.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
	}

}
