/*
 * Shows one inbox message: the constructor subscribes to the item's content-loaded and load-failed
 * notifications, asks the item to load, and builds a web view with a centered spinner above it.
 * The handlers store the downloaded bytes, content type, charset and URL in fields, and setContent
 * pushes them into the web view once both the content and the native web view exist, whichever is
 * ready first. MarketingWebView delegate callbacks toggle the spinner, offer a retry dialog on
 * failure, and close the enclosing InboxView on a close action.
 */
package com.welronix.sauron.inbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.concreteads.MarketingWebView;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.util.HTTPUtils;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.net.URL;
import java.util.Map;

class InboxMessageView extends View implements MarketingWebView.Delegate {

	private InboxItem item;
	/**
	 * Filled by contentDidLoad from the notification's user info and read later by setContent,
	 * which may run on another thread's schedule.
	 */
	String charset;
	byte[] content;
	String contentType;
	URL contentURL;
	boolean loading;

	/**
	 * Set once the message has been handed to the web view, so a second setContent call (from view
	 * creation or a repeated load notification) does nothing.
	 */
	boolean contentDisplayed;
	private NativeViewWrapper webView;
	private NativeViewWrapper spinnerView;
	private MarketingWebView nativeWebView;
	private ProgressBar nativeSpinner;

	public InboxMessageView(InboxItem message, Rect frame) {
		item = message;
		// Both observers are filtered on this item, so notifications for other inbox items do not
		// reach this view.
		NotificationCenter.getDefaultCenter().addObserver(this, "contentDidLoad", "CSInboxItemContentDidLoadNotification", item);
		NotificationCenter.getDefaultCenter().addObserver(this, "contentDidFailToLoad", "CSInboxItemContentDidFailToLoadNotification", item);
		// Loading starts before the native web view is created, so the content may arrive either
		// before or after createView runs.
		item.loadContent();
		loading = true;

		webView = new NativeViewWrapper(new NativeViewWrapper.NativeViewCreator() {
			public android.view.View createView() {
				nativeWebView = new MarketingWebView();
				// A plain placeholder page is shown until the real message is loaded.
				nativeWebView.loadData("<HTML><BODY style=\"background-color:#999\"></BODY></HTML>", "text/html", "utf-8");
				nativeWebView.setDelegate(InboxMessageView.this);
				// Covers the case where content arrived before the native view existed: setContent
				// needs nativeWebView, which is only assigned here.
				setContent();
				return nativeWebView;
			}
		});
		spinnerView = new NativeViewWrapper(new NativeViewWrapper.NativeViewCreator() {
			public android.view.View createView() {
				nativeSpinner = new ProgressBar(ConcreteApplication.getConcreteApplication());
				nativeSpinner.setIndeterminate(true);
				return nativeSpinner;
			}
		});

		addSubview(webView);
		addSubview(spinnerView);

		setRect(frame);

		webView.setRect(0, 0, frame.width, frame.height);
		// Centers a 120-unit square on the web view; for a 320x480 frame the spinner lands at x =
		// (320-120)*0.5 = 100, y = (480-120)*0.5 = 180.
		float spinnerDiameter = 120;
		spinnerView.setRect(
				webView.getX() + (int)((webView.getWidth() - spinnerDiameter) * 0.5f),
				webView.getY() + (int)((webView.getHeight() - spinnerDiameter) * 0.5f),
				spinnerDiameter,
				spinnerDiameter);
	}

	private void setSpinnerAnimating(boolean animate) {
		loading = animate;
		// The posted task reads the field when it runs, not the argument, so after quick
		// successive calls the spinner shows the last requested state.
		Director.runOnMainThread("setSpinnerAnimating", () -> spinnerView.setVisible(loading));
	}

	@SuppressWarnings("unused")
	void contentDidLoad(Notification notification) {
		content = (byte [])notification.getUserInfo().get("CSInboxItemContentKey");
		Map<String, String> headers = (Map<String, String>)notification.getUserInfo().get("CSInboxItemContentHeadersKey");
		// A missing header map gives a null header, which the parse call below replaces with its
		// default type of text/html.
		String contentTypeHeader = (headers != null ? headers.get("content-type") : null);
		String [] typeAndEncoding = new String[2];
		HTTPUtils.parseHTTPContentType(contentTypeHeader, "text/html", "", typeAndEncoding);
		contentType = typeAndEncoding[0];
		charset = typeAndEncoding[1];
		contentURL = (URL)notification.getUserInfo().get("CSInboxItemURLKey");

		// setContent touches the native web view, so it is moved onto the UI thread.
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				setContent();
			}
		});
	}

	private void setContent() {
		// All four conditions are needed: content and URL come from the load notification,
		// nativeWebView from createView, and contentDisplayed stops a repeat load.
		if(content != null && !contentDisplayed && nativeWebView != null && contentURL != null) {
			contentDisplayed = true;
			setSpinnerAnimating(true);
			String contentString = null;
			try {
				// With no declared charset the bytes are decoded as UTF-8; an unknown charset name
				// throws and is swallowed.
				contentString = new String(content, (charset == null ? "utf-8" : charset));
			} catch(Exception e) {}
			// fall back to the platform default charset if the declared one is unusable
			if(contentString == null) {
				try {
					contentString = new String(content);
				} catch(Exception e) {}
			}

			Size webViewSize = InboxView.getContentSize();
			// The message URL gets size and platform parameters appended with "&", e.g. a 300x400
			// content size gives "...&contentWidth=300&contentHeight=400&platform=android", and is
			// passed along with the decoded text.
			nativeWebView.loadData(contentURL.toExternalForm() + "&contentWidth=" + (int)webViewSize.width + "&contentHeight=" + (int)webViewSize.height + "&platform=android", contentString, contentType, null, null);
		}
	}

	@SuppressWarnings("unused")
	void contentDidFailToLoad(Notification notification) {
		setSpinnerAnimating(false);
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				StringFetcher stringFetcher = Sauron.getStringFetcher();
				String title = getString(stringFetcher, "CSMarketingMessageLoadFailTitle");
				String description = getString(stringFetcher, "CSMarketingMessageLoadFailDescription");
				String cancel = getString(stringFetcher, "CSMarketingCancel");
				String retry = getString(stringFetcher, "CSMarketingRetry");
				AlertDialog.Builder builder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
				// Cancel only dismisses the dialog. Retry requests the item's content again.
				builder.setTitle(title).setMessage(description).setNeutralButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton(retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setSpinnerAnimating(true);
						// Retry requests the content again; the observers from the constructor are
						// still registered, so a later load notification reaches contentDidLoad.
						item.loadContent();
					}
				});
				builder.create().show();
			}
		});
	}
	
	/**
	 * Without a fetcher the key itself is returned, so dialogs show the raw key names instead of
	 * failing.
	 */
	private static String getString(StringFetcher fetcherThatMightNotHaveBeenSetByUserOfLibrary, String stringKey) {
		if(fetcherThatMightNotHaveBeenSetByUserOfLibrary == null)
			return stringKey;
		return fetcherThatMightNotHaveBeenSetByUserOfLibrary.getString(stringKey);
	}

	@SuppressWarnings("unused")
	public void close(Object sender) {
		this.removeFromParent();
	}

	public void webViewDidStartLoad(MarketingWebView webView) {
		setSpinnerAnimating(true);
	}

	public void webViewDidFinishLoad(final MarketingWebView webView) {
		setSpinnerAnimating(false);
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				webView.requestFocus(android.view.View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Unlike contentDidFailToLoad, the dialog is built on the calling thread and its message is
	 * the web view's own error description.
	 */
	public void webViewDidFailLoadWithError(MarketingWebView webView, int code, String description, String failingURL) {
		StringFetcher stringFetcher = Sauron.getStringFetcher();
		String title = getString(stringFetcher, "CSMarketingMessageLoadFailTitle");
		String cancel = getString(stringFetcher, "CSMarketingCancel");
		String retry = getString(stringFetcher, "CSMarketingRetry");
		AlertDialog.Builder builder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
		builder.setTitle(title).setMessage(description).setNeutralButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		}).setPositiveButton(retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Retry reloads the page already in the web view rather than fetching the item
				// again.
				nativeWebView.reload();
			}
		});
		builder.create().show();
	}

	/**
	 * Every link load is allowed, whether internal or external.
	 */
	public boolean webViewShouldStartLoadOfURL(MarketingWebView webView, String linkURL) {
		return true;
	}

	public boolean webViewShouldOpenInternalURL(MarketingWebView webView, final String linkURL) {
		return true;
	}

	public boolean webViewShouldOpenExternalURL(MarketingWebView webView, final String linkURL) {
		return true;
	}

	@SuppressWarnings("unused")
	public void webViewDidReceiveCloseAction(MarketingWebView webView) {
		Director.runOnMainThread("webViewDidReceiveCloseAction", () -> {
            View parent = getSuperview();
            // The close is only forwarded when this view sits directly inside an InboxView; under
            // any other parent nothing happens.
            if(parent instanceof InboxView) {
                InboxView inbox = (InboxView)parent;
                inbox.close(null);
            }
        });
	}

}
