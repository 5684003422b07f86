/*
 * Runs a two-step rating prompt. showPrompt pauses the Director and shows a list of five
 * reactions, and the chosen reaction is posted as a notification. It then opens a second dialog
 * asking for a store rating, starts an email feedback chooser, or ends the flow. Each path that
 * ends the flow calls willHideModalView and didHideModalView on the delegate and restarts the
 * Director, which closes what showPrompt opened with didShowModalView. The delegate also records
 * whether the prompt may appear again.
 */
package com.welronix.ads.concreteads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welronix.ads.AdPoint;
import com.welronix.ads.adapters.RateMePromptAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.util.Collections;
import java.util.List;

/**
 * This class provides the default implementation for a rate me prompt.
 *
 */

public class DefaultRateMePromptImplementation implements RateMePromptAdapter.RateMePromptImplementation {

    /**
     * Posted once when the first dialog closes, with a FirstPromptChoice under RESPONSE_KEY. It is
     * posted again, with a SecondPromptChoice, if the rating dialog is shown, so observers must
     * check the value's type.
     */
    public final static String RATE_PROMPT_RESPONSE_AVAILABLE_NOTIFICATION = "RateMePromptResponse";
    public final static String RESPONSE_KEY = "response";

    /**
     * Binds a new implementation to the given delegate on each call.
     */
    public static class Factory implements RateMePromptAdapter.ImplementationFactory {
        @Override
        public RateMePromptAdapter.RateMePromptImplementation createImplementation(RateMePromptAdapter.RateMePromptDelegate delegate) {
            return new DefaultRateMePromptImplementation (delegate);
        }
    }

    private final RateMePromptAdapter.RateMePromptDelegate delegate;

    public DefaultRateMePromptImplementation(RateMePromptAdapter.RateMePromptDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The declaration order is load-bearing: showPrompt lists the display strings in this order,
     * and the click handler maps the row index back through values()[which]. For example, tapping
     * the third row gives which = 2, which is NotCrazyAboutIt. Reordering or inserting constants
     * changes that mapping.
     */
    public enum FirstPromptChoice {
        LoveIt("Love it!"),
        LikeIt("Like it"),
        NotCrazyAboutIt("Not crazy about it"),
        HateIt("Hate it"),
        Cancelled("Cancel");

        public final String displayString;

        FirstPromptChoice(String displayString) {
            this.displayString = displayString;
        }
    }

    /**
     * No comes from the "Never!" button and OK from "OK". Later comes from the "Later" button and
     * also from cancelling the dialog.
     */
    public enum SecondPromptChoice {
        No,
        OK,
        Later
    }

    /**
     * Set on every first-dialog dismissal and only read by the switch that follows it.
     */
    private FirstPromptChoice firstPromptChoice;

    /**
     * This function displays the first prompt.
     */
    @Override
    public void showPrompt() {
        // We stop() the Director, so that rendering stops while the prompt is shown.
        Director.stop();

        String[] choices = {FirstPromptChoice.LoveIt.displayString,
                FirstPromptChoice.LikeIt.displayString,
                FirstPromptChoice.NotCrazyAboutIt.displayString,
                FirstPromptChoice.HateIt.displayString,
                FirstPromptChoice.Cancelled.displayString};

        // Because the dialog is cancelable, a back press or outside tap fires the cancel listener,
        // which reports Cancelled just like the explicit Cancel row.
        AlertDialog.Builder promptDialogBuilder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
                .setTitle("What do you think of our app?")
                .setCancelable(true)
                .setItems(choices, (dialog, which) -> dismissedFirstPrompt(FirstPromptChoice.values()[which]))
                .setOnCancelListener(dialog -> dismissedFirstPrompt(FirstPromptChoice.Cancelled));

        // The builder is prepared on the calling thread, but the dialog is shown on the UI thread,
        // and didShowModalView is reported only after show.
        ConcreteApplication.getConcreteApplication().runOnUiThread(() -> {
            promptDialogBuilder.show();
            delegate.didShowModalView();
        });
    }

    private void dismissedFirstPrompt(FirstPromptChoice choice) {
        firstPromptChoice = choice;

        // post notification about the choice!
        NotificationCenter.getDefaultCenter().postNotification(RATE_PROMPT_RESPONSE_AVAILABLE_NOTIFICATION,
                this, Collections.singletonMap(RESPONSE_KEY, choice));
        // Loving or liking leads to the rating dialog. The two negative answers disallow the
        // prompt forever and offer feedback. Cancel disallows it for this version only, and it
        // closes the modal state and restarts the Director directly because no further dialog
        // follows.
        switch (firstPromptChoice) {
            case LoveIt:
                Log.v("CSRatemePopup: Love it! selected; displaying next prompt");
                displayRatePopup();
                break;
            case LikeIt:
                Log.v("CSRatemePopup: Like it selected; displaying next prompt");
                displayRatePopup();
                break;
            case NotCrazyAboutIt:
                Log.v("CSRatemePopup: Not crazy about it selected; disabling popup forever.");
                delegate.disallowPopupForever();
                doFeedback();
                break;
            case HateIt:
                Log.v("CSRatemePopup: Hate it selected; disabling popup forever.");
                delegate.disallowPopupForever();
                doFeedback();
                break;
            case Cancelled:
                Log.v("CSRatemePopup: Cancel selected; disabling popup for this version.");
                delegate.disallowPopupInThisVersion();
                delegate.willHideModalView();
                delegate.didHideModalView();
                Director.start();
                break;
        }
    }

    /**
     * This function displays the rating popup and, should
     * the user press "No", disables prompting.
     */
    private void displayRatePopup() {
        // The message comes from promptMessage in the ratePrompt section of the cached
        // configuration, and the literal default is used when that key is absent.
        Dictionary appInfo = ConfigManager.getCachedConfiguration().getDictionary("ratePrompt", true);
        String message = appInfo.getString("promptMessage", "Would you be so kind as to rate our app in the store?");
        // Binds each button to a fixed choice, so all three buttons go through
        // dismissedSecondPrompt.
        class MyListener implements DialogInterface.OnClickListener {
            private SecondPromptChoice choice;

            public MyListener(SecondPromptChoice aChoice) {
                choice = aChoice;
            }

            @Override
            public void onClick(DialogInterface di, int i) {
                dismissedSecondPrompt(choice);
            }
        }
        // Cancelling counts as Later, which leaves the delegate's allowance untouched.
        AlertDialog.Builder ratePromptBuilder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
                .setMessage(message)
                .setPositiveButton("OK", new MyListener(SecondPromptChoice.OK))
                .setNeutralButton("Later", new MyListener(SecondPromptChoice.Later))
                .setNegativeButton("Never!", new MyListener(SecondPromptChoice.No))
                .setOnCancelListener(dialog -> dismissedSecondPrompt(SecondPromptChoice.Later));
        ratePromptBuilder.show();
    }

    /**
     * No disallows the prompt for this version. OK opens the delegate's rating URL and disallows
     * it forever. Later changes nothing. All three then close the modal state and restart the
     * Director.
     */
    private void dismissedSecondPrompt(SecondPromptChoice choice) {
        // post notification about the choice!
        NotificationCenter.getDefaultCenter().postNotification(RATE_PROMPT_RESPONSE_AVAILABLE_NOTIFICATION,
                this, Collections.singletonMap(RESPONSE_KEY, choice));

        switch (choice) {
            case No:
                delegate.disallowPopupInThisVersion();
                break;
            case OK:
                ConcreteApplication.getConcreteApplication().gotoURL(delegate.getRateURL());
                delegate.disallowPopupForever();
                break;
            case Later:
                break;
        }
        delegate.willHideModalView();
        delegate.didHideModalView();
        Director.start();
    }

    /**
     * We never say no.
     *
     * @param place the placement in question
     * @return always true
     */
    @Override
    public boolean canShow(AdPoint place) {
        // The placement is ignored, so this method never blocks the prompt.
        return true;
    }

    /**
     * This function is called when the user has selected that they hate or do not like
     * the app. If the device can send feedback, it displays the feedback prompt.
     * Otherwise, it restarts the Director.
     */
    private void doFeedback() {
        // If the mail chooser was started, closing the modal state and restarting the Director
        // wait for the resume hook set in composeFeedback. Otherwise they happen here at once.
        boolean canGiveFeedback = composeFeedback();
        if (!canGiveFeedback) {
            delegate.willHideModalView();
            delegate.didHideModalView();
            Director.start();
        }
    }

    /**
     * Returns true when at least one activity resolves with MATCH_DEFAULT_ONLY. An empty list
     * means the chooser is never started.
     */
    private boolean isIntentAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * This function creates an email for sending feedback.
     *
     * @return true if the composer is presented, false if not available.
     */
    private boolean composeFeedback() {
        Intent emailIntent = createSendEmailIntent();
        if (!isIntentAvailable(ConcreteApplication.getConcreteApplication(), emailIntent)) {
            return false;
        }

        // The hook is registered before starting the activity, so the flow closes when the app
        // comes back from the chooser or mail app. The runnable unregisters itself first, so it
        // acts on a single resume only.
        ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
            @Override
            public void run() {
                ConcreteApplication.getConcreteApplication().removeRunnableResumeListener(this);
                Director.start();
                delegate.willHideModalView();
                delegate.didHideModalView();
            }
        });
        ConcreteApplication.getConcreteApplication().startActivity(Intent.createChooser(emailIntent, "Let us know"));
        return true;
    }

    private Intent createSendEmailIntent() {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type restricts matches to apps that handle email.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"improvements@studio.example"});
        final String pkg = ConcreteApplication.getConcreteApplication().getPackage();
        // The subject tag is the last segment of the package name, for example "com.example.game"
        // gives "game". With no period, or a period only at index 0, the whole package name is
        // used.
        int lastPeriodIndex = pkg.lastIndexOf('.');
        String name = lastPeriodIndex > 0 ? pkg.substring(lastPeriodIndex + 1) : pkg;
        i.putExtra(Intent.EXTRA_SUBJECT, String.format("Needs improvement! [%s]", name));
        return i;
    }
}
