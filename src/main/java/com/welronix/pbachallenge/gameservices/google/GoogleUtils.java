/*
 * Provides the Google+ version of the base GoogleUtils hooks for sharing text with a link,
 * building and refreshing +1 buttons, and reporting support as true. The base class sends its
 * static calls to whichever instance was passed to setGoogleUtils, so these overrides take effect
 * only after this class is registered there. Each +1 tap goes through a wrapped listener that
 * either starts sign-in or asks the delegate before launching the +1 intent.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.gms.plus.PlusShare;

public class GoogleUtils extends com.welronix.pbachallenge.util.GoogleUtils
{
	@Override
	protected void sharePlusImp(final String text, final String url)
	{
		Director.runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				PlusShare.Builder builder=new PlusShare.Builder(ConcreteApplication.getConcreteApplication());
				builder.setType("text/plain");
				builder.setText(text);
				builder.setContentUrl(Uri.parse(url));
				ConcreteApplication.getConcreteApplication().startActivity(builder.getIntent());
			}
		},false);
	}
	@Override
	protected View createPlusOneButtonImp(PlusOneDelegate delegate)
	{
		try
		{
			PlusOneButton button=new PlusOneButton(ConcreteApplication.getConcreteApplication());
			updatePlusOneButtonImp(button, delegate);
			return button;
		}catch(Exception e)
		{
			Log.e("Error initializing +1 button.", e);
		}
		// If the +1 button cannot be built, a plain empty View is returned instead, so callers
		// never get null.
		return new View(ConcreteApplication.getConcreteApplication());
	}
	
	@Override
	protected void updatePlusOneButtonImp(Object view, PlusOneDelegate delegate)
	{
		// Any other view, such as the fallback from createPlusOneButtonImp, is left unchanged.
		if(view instanceof PlusOneButton)
		{
			PlusOneButton button=(PlusOneButton)view;
			button.initialize(delegate.getURLToPlusOne(), wrapDelegate(delegate));
		}
	}
	
	@Override
	protected boolean getSupportedImp()
	{
		return true;
	}
	
	private PlusOneButton.OnPlusOneClickListener wrapDelegate(final PlusOneDelegate delegate)
	{
		return new PlusOneButton.OnPlusOneClickListener()
		{
			@Override
			public void onPlusOneClick(Intent intent)
			{
				// Users who are not signed in are sent through the sign-in flow instead.
				boolean signedIn = intent != null && GoogleGameServicesInterface.getInstance().getSignedIn();
				// A null intent is handled like a signed-out user, so it is never passed to
				// startActivityForResult.
				if(!signedIn)
				{
					Director.runOnMainThread("onPlusOneClick", () -> {
                        new GoogleSignInDialog().display(null);
                        delegate.tapped(false); // We present a sign-in page, not a plusone share page
                    });
				}else
				{
					// The delegate's return value decides whether the +1 intent is launched; 15000
					// is the request code that the result will carry.
					if(delegate.tapped(true))
					{
						ConcreteApplication.getConcreteApplication().startActivityForResult(intent, 15000);
					}
				}
			}
		};
	}
}
