/*
 * Lets the player trade pins, the premium currency, for tickets, the basic currency, or the
 * reverse, at the ticketsPerPin rate read from store data. Callers pick a direction with
 * setConversionType, or ask to cover a shortfall with setRequiredTickets or setRequiredPins. Each
 * of these ends in setPinsToConvert or setTicketsToConvert, which clamp the request, derive the
 * other amount and refresh the two total labels. The inner delegate builds the plus and minus
 * buttons, fills the labels as they load and steps the amount in growing multiples. On convert it
 * spends one currency, awards the other, logs the trade and animates before dismissing.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.AnimatedTextAnimator;
import com.welronix.pbachallenge.ui.RepeatingButton;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.View;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;

public class ConvertDialog extends ContentDialog {

    /**
     * Direction of the trade; it decides which amount is the "from" side, which currency is spent
     * and which animation sequence is shown.
     */
    public enum ConvertType {
        PINS_TO_TICKETS,
        TICKETS_TO_PINS
    }

    private class ConvertDialogDelegate extends Dialog.DialogDelegate  {
        /**
         * Builds the custom views named plusButton and minusButton as RepeatingButton instances
         * styled from their static config; the base delegate builds every other view.
         */
        public View willLoadView(AnimationView view, AnimatedViewInfo viewInfo) {
            if (viewInfo.getType() == AnimatedViewInfo.Type.CUSTOM) {
                String identifier = viewInfo.getIdentifier();
                if (identifier.equals("plusButton") || identifier.equals("minusButton")) {
                    Dictionary staticConfig = view.getSequence().getStaticConfig(viewInfo);
                    return new RepeatingButton(staticConfig.getString("style"));
                }
            }

            return super.willLoadView(view, viewInfo);
        }

        /**
         * Writes the current amounts into frame 0 of the fromTotal and toTotal labels as they
         * load, so the seeded amounts show before any button press.
         */
        public View didLoadView(AnimationView view, View loadedView, AnimatedViewInfo viewInfo) {
            if (viewInfo.getIdentifier().equals("fromTotal")) {
                view.getSequence().setProperty(viewInfo, AnimationSequence.Property.TEXT, 0, String.valueOf(getFromAmount()));
            } else if (viewInfo.getIdentifier().equals("toTotal")) {
                view.getSequence().setProperty(viewInfo, AnimationSequence.Property.TEXT, 0, String.valueOf(getToAmount()));
            }
            return loadedView;
        }

        /**
         * The content plays the pinstickets or ticketspins sequence to match the current
         * direction.
         */
        protected AnimationSequence getCustomViewSequence(AnimationView parentView, AnimatedViewInfo viewInfo, AnimationView customView, Animation animation) {
            switch (conversionType) {
                case PINS_TO_TICKETS: return animation.getSequence("pinstickets");
                case TICKETS_TO_PINS: return animation.getSequence("ticketspins");
            }
            return super.getCustomViewSequence(parentView, viewInfo, customView, animation);
        }

        /**
         * Lowers the amount by a step that grows the longer the button is held, then snaps it down
         * to a multiple of that step: 37 pins with a step of 5 gives 32 / 5 = 6, which becomes 30.
         * For tickets the step applies to the pins those tickets buy, and the tickets are rebuilt
         * from whole pins. With 10 tickets per pin, 370 tickets give 37 pins; 37 - 5 = 32 snaps to
         * 30 pins, which is 300 tickets.
         */
        private void subtract(RepeatingButton button) {
            int count = button.getClickCount();
            int change = getChangeForRepeat(count);
            if (conversionType == ConvertType.TICKETS_TO_PINS) {
                int pins = getPinsPurchasableUsingTickets(getTicketAmount());
                pins -= change;
                // Integer division truncates toward zero, so a result below one step, such as 3 -
                // 5 = -2, becomes 0 instead of a negative amount.
                pins = pins / change;
                int tickets = getTicketsRequiredForPins(pins*change);
                setTicketsToConvert(tickets);
            } else {
                int amount = getPinAmount();
                amount -= change;
                amount = amount / change;
                setPinsToConvert(amount*change);
            }
        }

        /**
         * Mirror of subtract: it raises the amount by the step and snaps down to the step's
         * multiple, so 37 pins with a step of 5 go to 42 and then 40. The setters then clamp the
         * result to the balance and to the 5000 cap.
         */
        private void add(RepeatingButton button) {
            int count = button.getClickCount();
            int change = getChangeForRepeat(count);
            if (conversionType == ConvertType.TICKETS_TO_PINS) {
                int pins = getPinsPurchasableUsingTickets(getTicketAmount());
                pins += change;
                pins = pins / change;
                int tickets = getTicketsRequiredForPins(pins*change);
                setTicketsToConvert(tickets);
            } else {
                int amount = getPinAmount();
                amount += change;
                amount = amount / change;
                setPinsToConvert(amount*change);
            }
        }

        private void convert() {
            boolean convertTicketsToPins = conversionType == ConvertType.TICKETS_TO_PINS;

            // A raw value of -1 means that side has not been seeded yet. The method returns
            // without effect until both amounts are seeded and positive, so a zero trade never
            // reaches the currency.
            if (__pinAmount == -1) { return; }
            if (__ticketAmount == -1) { return; }
            if (getPinAmount() <= 0) { return; }
            if (getTicketAmount() <= 0) { return; }

            // Input stays off while the trade and its animation run. It is switched back on at the
            // end of the animation chain, or at once on failure.
            getWindow().setInteractionEnabled(false);

            Currency.CurrencyResult result;
            // Only the source currency is spent here; the destination is awarded below only when
            // the spend returns SUCCESS.
            if (convertTicketsToPins) {
                result = saveGame.currency.basic.spend(getTicketAmount(), null, null, source);
            } else {
                result = saveGame.currency.premium.spend(getPinAmount(), null, null, source);
            }
            if (result == Currency.CurrencyResult.SUCCESS) {
                int ticketAmount;
                int pinAmount;
                if (convertTicketsToPins) {
                    ticketAmount = getTicketAmount();
                    // Every setter leaves the ticket amount at a whole number of pins' worth, so
                    // this division has no remainder while the store rate is unchanged.
                    pinAmount = getPinsPurchasableUsingTickets(ticketAmount);
                    saveGame.currency.premium.awardInGame(pinAmount, "convert:ticketsToPins");
                } else {
                    pinAmount = getPinAmount();
                    ticketAmount = getTicketsPurchasableUsingPins(pinAmount);
                    saveGame.currency.basic.awardInGame(ticketAmount, "convert:pinsToTickets");
                }
                // Analytics receives value and name strings in alternating order: the source
                // currency, the amount spent, the destination currency, the amount received and
                // the source tag.
                String sourceAmount = convertTicketsToPins ? "tickets" : "pins";
                int sourceAmountPayment = convertTicketsToPins ? ticketAmount : pinAmount;
                String destinationAmount = convertTicketsToPins ? "pins" : "tickets";
                int destinationAmountPayment = convertTicketsToPins ? pinAmount : ticketAmount;
                if (source == null) { // source should never be null here
                   source = "none";
                   Assert.fail("source was null for %s", this);
                }
                Analytics.logEvent("Currency Converted",
                        sourceAmount,
                        "sourceCurrency",
                        String.valueOf(sourceAmountPayment),
                        "sourceAmount",
                        destinationAmount,
                        "destinationCurrency",
                        String.valueOf(destinationAmountPayment),
                        "destinationAmount",
                        source,
                        "source");

                SoundManager.playSoundEffect("pin_convert.ogg");

                // Both total labels are animated from their current amounts with 0 as the second
                // value. Re-enabling the window and dismissing are chained after the toTotal
                // action.
                AnimationSequence sequence = getContentAnimation().getSequence(convertTicketsToPins ? "ticketspins" : "pinstickets");
                AnimatedTextAnimator.Action fromChangeAction = new AnimatedTextAnimator.Action(getFromAmount(), 0, getContentAnimation().getView("fromTotal"), sequence);
                AnimatedTextAnimator.Action toChangeAction = new AnimatedTextAnimator.Action(getToAmount(), 0, getContentAnimation().getView("toTotal"), sequence);
                addAction(fromChangeAction);
                addAction(toChangeAction.then(new CommonAction.ChangeEnabledAction(getWindow(), true).thenRun(this, "dismiss")));
            } else {
                // On failure, input comes back at once and the result handles the error. It gets
                // the pin amount for a pins trade or the ticket amount for a tickets trade, with 0
                // for the other.
                getWindow().setInteractionEnabled(true);
                result.handlePurchaseError(saveGame,
                        convertTicketsToPins ? 0 : getPinAmount(),
                        convertTicketsToPins ? getTicketAmount() : 0, null);
            }
        }
    }

    /**
     * Amounts are stored as this constant minus the value, both in the setters and in the getters
     * below. The raw -1 set by the constructor therefore marks a side with no amount chosen, not a
     * real amount.
     */
    private static final int AMOUNT_OFFSET = 1073741823;

    /**
     * These hold offset-encoded raw amounts; read and write them only through the get and set
     * amount methods.
     */
    private Integer __ticketAmount;
    private Integer __pinAmount;
    private ConvertType conversionType;
    private Runnable runOnClose;
    private String source;
    /**
     * The last amount asked of either setter before any clamping, read by callers through
     * getRequiredFromAmount.
     */
    private int requiredFromAmount;
    public final SaveGame saveGame;

    /**
     * Starts in the pins-to-tickets direction with both amounts unset; setConversionType seeds an
     * amount.
     */
    public ConvertDialog(SaveGame saveGame) {
        super(saveGame);
        this.saveGame = saveGame;
        __pinAmount = -1;
        __ticketAmount = -1;
        conversionType = ConvertType.PINS_TO_TICKETS;
    }

    protected ContentDialog.DialogSize getDialogSize() {
        return DialogSize.MEDIUM;
    }

    protected String getContentFileName() { return "dialogcontentmed_convert.animation"; }

    protected Dialog.DialogDelegate createDelegate() {
        return new ConvertDialogDelegate();
    }

    protected String getDialogTitle() { return "Convert"; }

    protected String getRightButtonTitle() {
        return null;
    }

    public void setRunOnClose(Runnable runOnClose) {
        this.runOnClose = runOnClose;
    }

    public Runnable getRunOnClose() {
        return runOnClose;
    }

    @Override
    public void dialogDidDisappear() {
        // The callback is cleared before it runs, so it fires once per close and may register a
        // new one.
        Runnable onClose = getRunOnClose();
        setRunOnClose(null);
        if (onClose != null) {
            onClose.run();
        }
    }

    private static int getTicketsPerPin() {
        return StoreData.getStoreData().getInt("ticketsPerPin");
    }

    private static int getTicketsPurchasableUsingPins(int pins) {
        return pins * getTicketsPerPin();
    }

    /**
     * Rounds up so the pins cover the whole request: 250 tickets at 100 per pin gives (250 + 99) /
     * 100 = 3 pins.
     */
    private static int getPinsRequiredForTickets(int requiredTickets) {
        int ticketsPerPin = getTicketsPerPin();
        return (requiredTickets + ticketsPerPin - 1) / ticketsPerPin;
    }

    /**
     * Rounds down, so leftover tickets worth less than one pin are not converted.
     */
    private static int getPinsPurchasableUsingTickets(int tickets) {
        return tickets / getTicketsPerPin();
    }

    private static int getTicketsRequiredForPins(int pins) {
        return pins * getTicketsPerPin();
    }

    private void setAmountDisplays() {
        Animation animation = getContentAnimation();
        if (animation != null) {
            AnimationUtils.setPropertyInAllSequences(animation, "fromTotal", AnimationSequence.Property.TEXT, String.valueOf(getFromAmount()));
            AnimationUtils.setPropertyInAllSequences(animation, "toTotal", AnimationSequence.Property.TEXT, String.valueOf(getToAmount()));
        }
    }

    /**
     * Clamps the request to 0..5000 and to the pin balance, prices the tickets from the result and
     * refreshes the labels. It returns false when clamping cut the request: asking for 30 pins
     * while holding 12 gives 12 pins and false.
     */
    private boolean setPinsToConvert(int pins) {
        requiredFromAmount = pins;
        setPinAmount(limitConversion(pins, this.saveGame.currency.premium.getBalance()));
        setTicketAmount(getTicketsPurchasableUsingPins(getPinAmount()));
        setAmountDisplays();
        return getPinAmount() == pins;
    }

    /**
     * Clamps the tickets to the balance and to 5000, drops the part worth less than one whole pin,
     * then caps the request by what remains. With 10 tickets per pin, asking for 57 while holding
     * 200 gives 50 tickets, 5 pins and false.
     */
    private boolean setTicketsToConvert(int tickets) {
        requiredFromAmount = tickets;
        setTicketAmount(limitConversion(tickets, getTicketsRequiredForPins(getPinsPurchasableUsingTickets(limitConversion(tickets, this.saveGame.currency.basic.getBalance())))));
        setPinAmount(getPinsPurchasableUsingTickets(getTicketAmount()));
        setAmountDisplays();
        return getTicketAmount() == tickets;
    }

    /**
     * Changing direction seeds an amount only for a side that is still unset, so switching back
     * and forth keeps earlier choices.
     */
    public void setConversionType(ConvertType conversionType) {
        this.conversionType = conversionType;

        int amount;
        if (conversionType == ConvertType.TICKETS_TO_PINS) {
            if (__ticketAmount == -1) {
                amount = this.saveGame.currency.basic.getBalance();
                // The ticket side starts at ten pins' worth of tickets. When the balance is
                // smaller, it starts at the whole pins' worth of the balance instead.
                int startAmount = getTicketsRequiredForPins(10);

                if (amount < startAmount) {
                    amount = getPinsPurchasableUsingTickets(amount);
                    amount = getTicketsRequiredForPins(amount);
                    setTicketsToConvert(amount);
                } else {
                    setTicketsToConvert(startAmount);
                }
            }
        } else if (__pinAmount == -1) {
            amount = this.saveGame.currency.premium.getBalance();
            // The pin side starts at 10 pins, or at the whole balance when that is smaller.
            if (amount < 10) {
                setPinsToConvert(amount);
            } else {
                setPinsToConvert(10);
            }
        }

    }

    /**
     * Sets the pins needed to cover a ticket shortfall: the current balance is subtracted first,
     * then the missing tickets are rounded up to whole pins. A balance at or above the target
     * leaves 0 or less, which the clamp turns into 0.
     */
    public boolean setRequiredTickets(int tickets) {
        tickets -= this.saveGame.currency.basic.getBalance();
        return setPinsToConvert(getPinsRequiredForTickets(tickets));
    }

    /**
     * Same approach for a pin shortfall: it asks for the tickets that buy the missing pins.
     */
    public boolean setRequiredPins(int pins) {
        pins -= this.saveGame.currency.premium.getBalance();
        return setTicketsToConvert(getTicketsRequiredForPins(pins));
    }

    private int getPinAmount() { return AMOUNT_OFFSET - __pinAmount; }

    private void setPinAmount(int pinAmount) {
        __pinAmount = AMOUNT_OFFSET - pinAmount;
    }

    private int getTicketAmount() {
        return AMOUNT_OFFSET - __ticketAmount;
    }

    private void setTicketAmount(int ticketAmount) {
        __ticketAmount = AMOUNT_OFFSET - ticketAmount;
    }

    /**
     * The "from" side is the one spent: pins for PINS_TO_TICKETS and tickets otherwise.
     * getToAmount returns the other side.
     */
    private int getFromAmount() { return conversionType == ConvertType.PINS_TO_TICKETS ? getPinAmount() : getTicketAmount(); }

    private int getToAmount() { return conversionType == ConvertType.PINS_TO_TICKETS ? getTicketAmount() : getPinAmount(); }

    public void setSource(String source) { this.source = source; }

    public String getSource() {
        return source;
    }

    public int getRequiredFromAmount() {
        return requiredFromAmount;
    }

    /**
     * The step per press grows with the button's click count: 1 for the first click, then 5, 10,
     * 25, 50 and 100, and 250 beyond 25 clicks.
     */
    private static int getChangeForRepeat(int repeatCount) {
        if (repeatCount <= 1) {
            return 1;
        } else if (repeatCount <= 5) {
            return 5;
        } else if (repeatCount <= 10) {
            return 10;
        } else if (repeatCount <= 15) {
            return 25;
        } else if (repeatCount <= 20) {
            return 50;
        } else if (repeatCount <= 25) {
            return 100;
        } else {
            return 250;
        }
    }

    /**
     * Clamps to 0..5000 first, then to the balance. Asking for 6000 while holding 7000 gives 5000;
     * asking for 300 while holding 120 gives 120.
     */
    private static int limitConversion(int requestAmount, int balance) {
        requestAmount = Math.max(requestAmount, 0);
        requestAmount = Math.min(requestAmount, 5000);
        if (requestAmount > balance) {
            return balance;
        }
        return requestAmount;
    }
}
