/*
 * Sends a binary POST to an API URL on a background thread, then parses a tagged response,
 * reporting each stage to a Delegate whose default hooks do nothing or return true. The
 * constructor fills the parameters from the current app instance info. start hands backgroundStart
 * to a background thread, which writes a 4-byte header and a gzip-compressed body, then calls
 * readResponse. readResponse checks the status and passes the bytes to connectionDidFinishLoading,
 * which reads segments until a zero tag.
 */
package com.welronix.system;

import android.os.Looper;

import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.IOUtils;
import com.welronix.util.ReflectionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

public class SauronRequest {

	private HttpURLConnection myConnection;
	private URL _apiURL;
	private Delegate _delegate;
	private Dictionary _parameters;

	public SauronRequest(URL apiURL, Delegate delegate) {
        Assert.isTrue(Looper.myLooper() != Looper.getMainLooper(), "Creating a SauronRequest on the main thread may cause a deadlock");
		this._apiURL = apiURL;
		this._delegate = delegate;
		this._parameters = new Dictionary();
		// Both flags are passed as false; setParameters later replaces this dictionary rather than
		// merging into it.
		AppInstanceInfo.getCurrentAppInstanceInfo().getParametersForServer(false, false, this._parameters);
	}

	public URL getApiURL() {
		return this._apiURL;
	}

	public void setApiURL(URL apiURL) {
		this._apiURL = apiURL;
	}

	public Dictionary getParameters() {
		return this._parameters;
	}

	public void setParameters(Dictionary parameters) {
		this._parameters = parameters;
	}

	public Delegate getDelegate() {
		return this._delegate;
	}

	public void setDelegate(Delegate delegate) {
		this._delegate = delegate;
	}

	public void start() {
		// backgroundStart is private, so it is looked up by its name string; renaming that method
		// breaks this call.
		Director.runOnBackgroundThread(new ReflectionUtils.MethodRunner(this, "backgroundStart"));
	}

	private void backgroundStart() {
		ExtendedDataOutputStream dos = null;
		ExtendedDataOutputStream bodyStream = null;
		try {
			this.myConnection = (HttpURLConnection) this._apiURL.openConnection();
			this.myConnection.setRequestMethod("POST");
			this.myConnection.setUseCaches(false);
			this.myConnection.setRequestProperty("Content-Type", "application/octet-stream");
			this.myConnection.setDoOutput(true);
			this.myConnection.setDoInput(true);
			// Only the connect timeout is set here, at 5000 ms.
			this.myConnection.setConnectTimeout(5000);
			dos = new ExtendedDataOutputStream(this.myConnection.getOutputStream());
			ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
			// The body is compressed into memory so that it can follow the uncompressed header.
			bodyStream = new ExtendedDataOutputStream(new GZIPOutputStream(bodyBuffer));
			if (this._delegate.requestShouldWriteStandardParameters(this)) {
				this._delegate.requestWillWriteStandardParameters(this, bodyStream);
				// Each pair is written as two UTF strings, and an empty key ends the list, so
				// {a:1} becomes "a","1","".
				Iterator<String> keys = this._parameters.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = this._parameters.getString(key);
					Assert.isTrue(key != null && value != null, "Parameter name or value null (%s,%s", String.valueOf(key), String.valueOf(value));
					// Pairs with a null key or value are skipped, so a null is never written to
					// the stream.
					if (!(key == null || value == null)) {
						bodyStream.writeUTF(key);
						bodyStream.writeUTF(value);
					}
				}
				bodyStream.writeUTF("");
			}
			this._delegate.requestWriteCustomBody(this, bodyStream);
			// Closing finishes the gzip trailer; reading bodyBuffer before this would give
			// truncated data.
			bodyStream.close();
			byte[] body = bodyBuffer.toByteArray();
			// The header is byte 5, byte 0 and a short app variation ID, 4 bytes in all, then the
			// compressed body.
			dos.writeByte(5);
			dos.writeByte(0);
			dos.writeShort(AppInstanceInfo.getCurrentAppInstanceInfo().getAppVariationID());
			dos.write(body);
			dos.close();
			readResponse();
			this.myConnection.disconnect();
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
				}
			}

			if (bodyStream != null) {
				try {
					bodyStream.close();
				} catch (IOException e2) {
				}
			}
		} catch (IOException e3) {
			// IO errors raised inside readResponse are reported there, so they do not reach this
			// handler.
			this.myConnection.disconnect();
			this._delegate.requestDidFailWithError(this, e3.toString());
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e4) {
				}
			}

			if (bodyStream != null) {
				try {
					bodyStream.close();
				} catch (IOException e5) {
				}
			}
		} catch (Throwable th) {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e6) {
				}
			}

			if (bodyStream != null) {
				try {
					bodyStream.close();
				} catch (IOException e7) {
				}
			}
			// Any other throwable is rethrown after the streams close, and the delegate is not
			// told.
			throw th;
		}
	}

	private void readResponse() {
		try {
			int code = this.myConnection.getResponseCode();
			// A non-2xx status is reported as, for example, "HTTP Code 404", and the body is not
			// read.
			if (code < 200 || code >= 300) {
				this._delegate.requestDidFailWithError(this, "HTTP Code " + code);
				return;
			}
			connectionDidFinishLoading(IOUtils.streamToByteArray(this.myConnection.getInputStream()));
		} catch (IOException e) {
			this._delegate.requestDidFailWithError(this, e.toString());
		}
	}

	private void connectionDidFinishLoading(byte[] response) {

		// If the delegate declines, only requestDidParseResponse is still called.
		if (this._delegate.requestShouldParseResponse(this, response)) {

			this._delegate.requestWillParseResponse(this, response);

			ExtendedDataInputStream dis = new ExtendedDataInputStream(new ByteArrayInputStream(response));
			boolean foundEndSegment = false;
			try {
				do {
					byte objectTag = dis.readByte();
					int size = 0;
					// Tag 0 has no size field and ends the loop; every other tag is followed by an
					// int size.
					if (objectTag != 0) {
						size = dis.readInt();
					}

					// The segment bounds the reads, so a delegate that reads less than size still
					// leaves the stream at the next tag.
					dis.beginSegment(size);

					if (objectTag != 0) {
						if (objectTag != 1) {
							this._delegate.requestDidReceiveResponseObject(this, objectTag, size, dis);
						} else {
							// Tag 1 carries a single UTF error string.
							this._delegate.requestDidReceiveError(this, dis.readUTF());
						}

					} else {
						foundEndSegment = true;
					}

					dis.skipToEndOfSegment();
					dis.endSegment();

				} while (!foundEndSegment);
			} catch (Exception e) {
				// Any exception, such as running out of bytes before a zero tag, ends the loop and
				// is reported as a parse failure.
				this._delegate.requestDidFailToParseWithError(this, e.toString());
			}
		}

		// This runs whether parsing was skipped, failed or finished.
		this._delegate.requestDidParseResponse(this, response);
	}

	/**
	 * Call backgroundStart on the current thread.  This is only used for testing.
	 */
	public void runForTest() {
		backgroundStart();
	}

	/**
	 * Every hook is a no-op or returns true; subclasses override only the hooks they need.
	 */
	public static class Delegate {
		public void requestWillWriteStandardParameters(SauronRequest request, ExtendedDataOutputStream dos) throws IOException {
		}

		public boolean requestShouldWriteStandardParameters(SauronRequest request) {
			return true;
		}

		public void requestWriteCustomBody(SauronRequest request, ExtendedDataOutputStream dos) throws IOException {
		}

		public void requestDidFailWithError(SauronRequest request, String error) {
		}

		public boolean requestShouldParseResponse(SauronRequest request, byte[] responseData) {
			return true;
		}

		public void requestWillParseResponse(SauronRequest request, byte[] responseData) {
		}

		public void requestDidFailToParseWithError(SauronRequest request, String error) {
		}

		public void requestDidReceiveResponseObject(SauronRequest request, byte typeCode, int size, ExtendedDataInputStream dis) throws IOException {
		}

		public void requestDidParseResponse(SauronRequest request, byte[] responseData) {
		}

		public void requestDidReceiveError(SauronRequest request, String errorString) {
		}
	}
}
