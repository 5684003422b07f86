/*
 * Runs a two-step rating prompt. A first dialog asks how the user likes the app: positive answers
 * open a second dialog offering the store rating page, negative answers disable the prompt forever
 * and start a feedback flow, and cancelling disables it for this version. Each answer is posted
 * through NotificationCenter under one notification name, with the choice in the user-info map.
 * Director is stopped when the prompt opens. Each finishing path restarts it after calling the
 * delegate's willHideModalView and didHideModalView, and paths that open a further dialog or
 * activity leave that restart to the step that finishes them.
 */
package com.welronix.sauron.concreteads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.adapters.RateMePromptAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.NotificationCenter;

import java.util.Collections;
import java.util.List;

public class DefaultRateMePromptImplementation implements RateMePromptAdapter.RateMePromptImplementation
{
  /**
   * Handed to RateMePromptAdapter; each call builds a new implementation bound to the given
   * delegate.
   */
  public static class Factory implements RateMePromptAdapter.ImplementationFactory
  {
    @Override
    public RateMePromptAdapter.RateMePromptImplementation createImplementation(RateMePromptAdapter.RateMePromptDelegate delegate)
    {
      return new DefaultRateMePromptImplementation(delegate);
    }
  }

  /**
   * Posted after every dialog answer; the value under RESPONSE_KEY is either a FirstPromptChoice
   * or a SecondPromptChoice, so listeners must check its type.
   */
  public static final String RATE_PROMPT_RESPONSE_AVAILABLE_NOTIFICATION = "RateMePromptResponse";
  public static final String RESPONSE_KEY = "response";

  /**
   * Declaration order must match the choices array in showPrompt, because a tapped row index is
   * mapped back with values()[which].
   */
  public enum FirstPromptChoice
  {
    LoveIt("Love it!"),
    LikeIt("Like it"),
    NotCrazyAboutIt("Not crazy about it"),
    HateIt("Hate it"),
    Cancelled("Cancel");

    FirstPromptChoice(String displayString)
    {
      this.displayString = displayString;
    }

    public final String displayString;
  }

  public enum SecondPromptChoice
  {
    No,
    OK,
    Later
  }

  private final RateMePromptAdapter.RateMePromptDelegate delegate;
  /**
   * Answer to the first dialog, written in dismissedFirstPrompt and read by its switch.
   */
  private FirstPromptChoice firstPromptChoice;

  public DefaultRateMePromptImplementation(RateMePromptAdapter.RateMePromptDelegate delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public boolean canShow(AdPoint adPoint)
  {
    return true;
  }

  @Override
  public void showPrompt()
  {
    // Every way out of the prompt ends in Director.start(), either in dismissedFirstPrompt,
    // dismissedSecondPrompt or the feedback flow.
    Director.stop();

    final String[] choices = new String[] { FirstPromptChoice.LoveIt.displayString, FirstPromptChoice.LikeIt.displayString,
        FirstPromptChoice.NotCrazyAboutIt.displayString, FirstPromptChoice.HateIt.displayString, FirstPromptChoice.Cancelled.displayString };

    // Tapping a row and cancelling both reach dismissedFirstPrompt. For example, tapping "Hate it"
    // gives which = 3 and values()[3] = HateIt, while the back key or an outside tap gives
    // Cancelled.
    AlertDialog.Builder builder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication()).setTitle("What do you think of our app?")
        .setCancelable(true).setItems(choices, (dialog, which) -> dismissedFirstPrompt(FirstPromptChoice.values()[which]))
        .setOnCancelListener(dialog -> dismissedFirstPrompt(FirstPromptChoice.Cancelled));

    ConcreteApplication.getConcreteApplication().runOnUiThread(() -> {
      builder.show();
      delegate.didShowModalView();
    });

  }

  private void dismissedFirstPrompt(FirstPromptChoice firstPromptChoice)
  {
    this.firstPromptChoice = firstPromptChoice;

    NotificationCenter.getDefaultCenter().postNotification(RATE_PROMPT_RESPONSE_AVAILABLE_NOTIFICATION, this,
        Collections.singletonMap(RESPONSE_KEY, (Object) firstPromptChoice));

    // Have to do this here since displayRatePopup is async
    boolean startDirector = true;

    // Only Cancelled keeps startDirector true; the other branches hand the restart to the second
    // dialog or to doFeedback.
    switch (this.firstPromptChoice)
    {
      case LoveIt:
        Sauron.logV("CSRatemePopup: Love it! selected; displaying next prompt");
        displayRatePopup();
        startDirector = false;
        break;
      case LikeIt:
        Sauron.logV("CSRatemePopup: Like it selected; displaying next prompt");
        displayRatePopup();
        startDirector = false;
        break;
      case NotCrazyAboutIt:
        Sauron.logV("CSRatemePopup: Not crazy about it selected; disabling popup forever.");
        // The prompt is disabled before feedback is tried, so it stays off even if no feedback
        // route works.
        delegate.disallowPopupForever();
        doFeedback();
        startDirector = false;
        break;
      case HateIt:
        Sauron.logV("CSRatemePopup: Hate it selected; disabling popup forever.");
        delegate.disallowPopupForever();
        doFeedback();
        startDirector = false;
        break;
      case Cancelled:
        Sauron.logV("CSRatemePopup: Cancel selected; disabling popup for this version.");
        // Cancel blocks the prompt only for this version, unlike the negative answers.
        delegate.disallowPopupInThisVersion();
        break;
    }
    if (startDirector)
    {
      delegate.willHideModalView();
      delegate.didHideModalView();
      Director.start();
    }
  }

  // Ask the user to rate the app in the store.
  private void displayRatePopup()
  {
    // Message comes from the app config path adPoints, rate_interstitial, app under key
    // promptMessage, with the built-in sentence as default.
    String message = Sauron.getAppConfig().getDictionary("adPoints").getDictionary("rate_interstitial").getDictionary("app")
        .getString("promptMessage", "Would you be so kind as to rate our app in the store?");

    // Binds a fixed SecondPromptChoice to each button so one handler type serves all three.
    class MyListener implements DialogInterface.OnClickListener
    {
      private SecondPromptChoice choice;

      public MyListener(SecondPromptChoice choice)
      {
        this.choice = choice;
      }

      @Override
      public void onClick(DialogInterface dialog, int buttonId)
      {
        dismissedSecondPrompt(choice);
      }
    }

    // Cancelling this dialog counts as Later, which changes no permission and lets the prompt
    // return.
    new AlertDialog.Builder(ConcreteApplication.getConcreteApplication()).setMessage(message)
        .setPositiveButton("OK", new MyListener(SecondPromptChoice.OK)).setNeutralButton("Later", new MyListener(SecondPromptChoice.Later))
        .setNegativeButton("Never!", new MyListener(SecondPromptChoice.No))
        .setOnCancelListener(dialog -> dismissedSecondPrompt(SecondPromptChoice.Later)).show();
  }

  private void dismissedSecondPrompt(SecondPromptChoice choice)
  {

    NotificationCenter.getDefaultCenter().postNotification(RATE_PROMPT_RESPONSE_AVAILABLE_NOTIFICATION, this,
        Collections.singletonMap(RESPONSE_KEY, (Object) choice));

    switch (choice)
    {
      case OK:
        // OK opens the delegate's rate URL and disables the prompt forever; No disables it for
        // this version; Later leaves it allowed.
        Sauron.gotoRateApp(delegate.getRateURL());
        delegate.disallowPopupForever();
        break;
      case Later:
        break;
      case No:
        delegate.disallowPopupInThisVersion();
        break;
    }

    // This is the restart for the LoveIt and LikeIt paths, which skipped it in
    // dismissedFirstPrompt.
    delegate.willHideModalView();
    delegate.didHideModalView();

    Director.start();

  }

  // Try the built-in user feedback first, then an e-mail app, then the fallback feedback.
  private void doFeedback()
  {
    boolean doneWithFeedback = true; // we assume a successful call until we find otherwise
    // Order: built-in feedback with true, then an e-mail chooser, then built-in feedback with
    // false. Only the e-mail route clears doneWithFeedback, because its resume runnable does the
    // restart itself.
    if (!Sauron.openUserFeedback(true))
    {
      if (!composeFeedback())
        Sauron.openUserFeedback(false);
      else
        doneWithFeedback = false;
    }
    if (doneWithFeedback)
    {
      delegate.willHideModalView();
      delegate.didHideModalView();
      Director.start();
    }
  }

  private boolean isIntentAvailable(Context context, Intent intent)
  {
    final PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    // True when at least one activity matches with MATCH_DEFAULT_ONLY.
    return list.size() > 0;
  }

  // The phone could possibly have an app installed that
  // works with the ACTION_SEND intent and handles RFC 822 mime types.
  private boolean composeFeedback()
  {
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@company.example" });

    String packageID = ConcreteApplication.getConcreteApplication().getPackage();
    // If the package ID is a java style three-part package identifier like com.mycompany.cooapp
    // Then just take the end (cooapp)
    int dotIndex = packageID.lastIndexOf('.');
    // For "com.mycompany.cooapp" dotIndex is 13, giving "cooapp"; a name with no dot (-1) or only
    // a leading dot (0) is kept whole.
    if (dotIndex > 0)
    {
      packageID = packageID.substring(dotIndex + 1);
    }

    String feedbackSubject = String.format("Needs improvement! [%s]", packageID);
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, feedbackSubject);

    // Only go on if some activity can handle the e-mail intent.
    if (isIntentAvailable(ConcreteApplication.getConcreteApplication(), emailIntent))
    {
      // Registered before the chooser starts so the return to the app is caught; the runnable
      // removes itself first so the restart happens once.
      ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable()
      {
        public void run()
        {
          // We'll get this if success or fail
          ConcreteApplication.getConcreteApplication().removeRunnableResumeListener(this);
          Director.start();
          delegate.willHideModalView();
          delegate.didHideModalView();
        }
      });

      ConcreteApplication.getConcreteApplication().startActivity(Intent.createChooser(emailIntent, "Let us know"));
      return true;
    }
    return false;
  }
}
