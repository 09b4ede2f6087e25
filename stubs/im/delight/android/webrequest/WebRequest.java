// Stand-in for the app maker's HTTP request library, written from the app's callers.
package im.delight.android.webrequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * An HTTP GET request, configured step by step and run on a new background thread, e.g.
 * new WebRequest().get().to(url).askForGzip(true).asUserAgent(ua).executeAsync(callback).
 */
public class WebRequest {

	private static final int TIMEOUT_MS = 30000;

	public interface Callback {

		/**
		 * The body of a response with a 2xx status, decoded as UTF-8. Called on the background
		 * thread.
		 */
		void onSuccess(String responseText);

		/**
		 * Any other status, or a failure to connect or read. Called on the background thread.
		 */
		void onError();

	}

	private String mMethod = "GET";
	private String mUrl;
	private boolean mGzip;
	private String mUserAgent;

	public WebRequest get() {
		mMethod = "GET";
		return this;
	}

	public WebRequest to(final String url) {
		mUrl = url;
		return this;
	}

	public WebRequest askForGzip(final boolean gzip) {
		mGzip = gzip;
		return this;
	}

	public WebRequest asUserAgent(final String userAgent) {
		mUserAgent = userAgent;
		return this;
	}

	public void executeAsync(final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String response;
				try {
					response = execute();
				}
				catch (Exception e) {
					if (callback != null) {
						callback.onError();
					}
					return;
				}
				if (callback != null) {
					callback.onSuccess(response);
				}
			}
		}).start();
	}

	/**
	 * Runs the request on the calling thread and returns the body, or throws for a status other
	 * than 2xx and on any failure.
	 */
	private String execute() throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			connection.setRequestMethod(mMethod);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (mGzip) {
				connection.setRequestProperty("Accept-Encoding", "gzip");
			}
			if (mUserAgent != null) {
				connection.setRequestProperty("User-Agent", mUserAgent);
			}

			final int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new Exception("HTTP status " + status);
			}

			InputStream in = connection.getInputStream();
			try {
				if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
					in = new GZIPInputStream(in);
				}
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
			finally {
				in.close();
			}
		}
		finally {
			connection.disconnect();
		}
	}

}
