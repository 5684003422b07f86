/*
 * Full-screen activity that shows a MarketingWebView with a progress spinner over it while pages
 * load. The web view is either created here to load the intent's URL or handed over through the
 * static viewToUseOnCreation field. Both static launchers start it for result with the same
 * request code. The URL launcher clears the handed-over field, and the view launcher sets it, so
 * onCreate picks the view if present and then clears it; a second launch before creation replaces
 * the stored view. The delegate drives the spinner, finishes the activity on a close action, and
 * shows a retry dialog when loading fails.
 */
package com.welronix.sauron.concreteads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ProgressBar;

import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.ui.Director;

public class InternalWebViewActivity extends Activity
{
  /**
   * Request code used by both launchers, letting results from this activity be told apart.
   */
  public static final int ACTIVITY_REQUEST_CODE_FINISHED = 211586686;

  public static void showInternalWebView(String urlPath)
  {
    // Drops any view left from an earlier call so onCreate loads the intent's URL instead.
    viewToUseOnCreation = null;
    ConcreteApplication app = ConcreteApplication.getConcreteApplication();
    app.startActivityForResult(
        new Intent(Intent.ACTION_VIEW, Uri.parse(urlPath), app.getApplicationContext(), InternalWebViewActivity.class),
        ACTIVITY_REQUEST_CODE_FINISHED);
  }

  public static void showInternalWebView(MarketingWebView webView)
  {
    viewToUseOnCreation = webView;
    ConcreteApplication app = ConcreteApplication.getConcreteApplication();
    app.startActivityForResult(new Intent(app.getApplicationContext(), InternalWebViewActivity.class),
        ACTIVITY_REQUEST_CODE_FINISHED);
  }

  private MarketingWebView.Delegate webViewDelegate = new MarketingWebView.Delegate()
  {

    public void webViewDidStartLoad(MarketingWebView webView)
    {
      setLoadIndicatorVisible(true);

    }

    public boolean webViewShouldStartLoadOfURL(MarketingWebView webView, String url)
    {
      return true;
    }

    public void webViewDidReceiveCloseAction(MarketingWebView webView)
    {
      finish();
    }

    public boolean webViewShouldOpenInternalURL(MarketingWebView webView, String url)
    {
      webView.loadUrl(url);
      return false;
    }

    public boolean webViewShouldOpenExternalURL(MarketingWebView webView, String url)
    {
      return true;
    }

    public void webViewDidFinishLoad(MarketingWebView webView)
    {
      setLoadIndicatorVisible(false);
    }

    public void webViewDidFailLoadWithError(final MarketingWebView webView, int error, String reason, String url)
    {
      setLoadIndicatorVisible(false);

      StringFetcher strings = Sauron.getStringFetcher();
      // Without a string fetcher the lookup key itself is shown as the text.
      String title = strings != null ? strings.getString("CSMarketingInteralWebViewFailTitle")
          : "CSMarketingInteralWebViewFailTitle";
      String buttonTitle = strings != null ? strings.getString("CSMarketingCancel") : "CSMarketingCancel";
      String clickTitle = strings != null ? strings.getString("CSMarketingRetry") : "CSMarketingRetry";

      AlertDialog.Builder builder = new AlertDialog.Builder(InternalWebViewActivity.this).setTitle(title).setMessage(reason)
          .setPositiveButton(clickTitle, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id)
            {
              // Retry reloads the same view; its load events toggle the spinner again.
              webView.reload();
            }
          }).setNeutralButton(buttonTitle, new DialogInterface.OnClickListener()
          {

            // Cancel only dismisses the dialog and leaves the activity open.
            public void onClick(DialogInterface dialog, int which)
            {
            }
          }).setCancelable(true);

      AlertDialog alert = builder.create();
      alert.show();
    }
  };

  private MarketingWebView webView;
  private ProgressBar loadingIndicator;
  private FrameLayout layout;

  /**
   * Static hand-off slot between a launcher and onCreate; it holds at most one pending view.
   */
  private static MarketingWebView viewToUseOnCreation;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The theme is set before super.onCreate and setContentView so it applies to this window.
    setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
    super.onCreate(savedInstanceState);

    // Keep the orientation the game screen currently has.
    boolean isLandscape = (Director.screenSize.width >= Director.screenSize.height);
    if (isLandscape)
    {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    else
    {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    layout = new FrameLayout(this);

    if (viewToUseOnCreation != null)
    {
      webView = viewToUseOnCreation;
      // The reused view gets this activity's delegate, so its later events drive this spinner and
      // finish().
      webView.setDelegate(webViewDelegate);
      viewToUseOnCreation = null;
    }
    else
    {
      webView = new MarketingWebView();
      webView.setDelegate(webViewDelegate);

      String url = getIntent().getDataString();
      webView.loadUrl(url);
    }
    setContentView(layout);

    LayoutParams wvParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

    // loading indicator
    this.loadingIndicator = new ProgressBar(this);
    // Created detached; setLoadIndicatorVisible adds or removes it from the layout.
    loadingIndicator.setIndeterminate(true);

    // webview
    layout.addView(webView, wvParams);

    // A handed-over view may already be loading before this delegate was set, having missed its
    // start event, so the spinner is shown here.
    if (webView.isLoading())
    {
      setLoadIndicatorVisible(true);
    }
  }

  private void setLoadIndicatorVisible(final boolean visible)
  {
    // Layout changes are posted to the UI thread through the application.
    ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable()
    {
      public void run()
      {
        // Visibility is read from whether the spinner has a parent; acting only on a change avoids
        // adding the same view twice, which Android rejects.
        boolean isVisible = (loadingIndicator.getParent() != null);
        if (isVisible != visible)
        {
          if (visible)
          {
            // 120 by 120 pixels centred, added after the web view so it draws on top.
            LayoutParams indParams = new LayoutParams(120, 120, Gravity.CENTER);
            layout.addView(loadingIndicator, indParams);
          }
          else
          {
            layout.removeView(loadingIndicator);
          }
        }
      }
    });
  }
}
