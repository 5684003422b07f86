/*
 * Lets the player convert between pins and tickets in the pro shop, in the direction set by
 * setConvertToPins. The chosen amount is held in pinsToConvert (pins to tickets) or
 * ticketsToConvert (tickets to pins), and each starts at -1 until it is first set. Every setter
 * clamps the amount and writes the matching pin and ticket totals as time-zero text key frames
 * into that direction's sequence. The delegate's plus and minus handlers step the amount by a size
 * that grows with repeated clicks. convert spends the currency asynchronously and, on success,
 * awards the other currency and animates the totals.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.game.Currency;
import com.welronix.pbachallenge.ui.AnimatedTextAnimator;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.RepeatingButton;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;

public class ConvertScreen extends RightContent {
    /**
     * True when tickets are converted into pins; it picks which amount field, which sequence and
     * which conversion math every handler uses.
     */
    private boolean conversionModeToPins;
    private ConvertScreenDelegate delegate;

    /**
     * -1 means not yet initialised; setConvertToPins fills in a default only while the field still
     * holds -1, so a chosen amount survives switching direction and back.
     */
    private int pinsToConvert = -1;
    private int ticketsToConvert = -1;

    public ConvertScreen(ProShop proShop) {
        super(proShop);
        delegate = new ConvertScreenDelegate();
    }

    /**
     * The setters write their key frames into these same two sequences: TP for tickets to pins, PT
     * for pins to tickets.
     */
    public String getContentSequence() {
        if (conversionModeToPins) {
            return "slideout_bankConvertTP";
        } else {
            return "slideout_bankConvertPT";
        }
    }

    public AnimationView.Delegate getDelegate() {
        return delegate;
    }

    /**
     * Maps the button's click count to a step size: 1 for the first click, then 5, 10, 25, 50,
     * 100, and 250 once the count passes 25, so holding the button accelerates. For example, a
     * count of 12 falls in the 11 to 15 band and gives 25.
     */
    private int changeForRepeat(int repeatCount) {
        int change;
        if (repeatCount <= 1) {
            change = 1;
        } else if (repeatCount <= 5) {
            change = 5;
        } else if (repeatCount <= 10) {
            change = 10;
        } else if (repeatCount <= 15) {
            change = 25;
        } else if (repeatCount <= 20) {
            change = 50;
        } else if (repeatCount <= 25) {
            change = 100;
        } else {
            change = 250;
        }
        return change;
    }

    private int ticketsPurchasableUsingPins(int numPins) {
        int ticketsPerPin = proShop.getStoreData().getInt("ticketsPerPin");
        return numPins * ticketsPerPin;
    }

    private int pinsRequiredForTickets(int numTickets) {
        // round up
        int ticketsPerPin = proShop.getStoreData().getInt("ticketsPerPin");
        // Rounds up: at 10 tickets per pin, 41 tickets need (41 + 9) / 10 = 5 pins, while exactly
        // 40 need 4.
        return (numTickets + ticketsPerPin - 1) / ticketsPerPin;
    }

    private int pinsPurchasableUsingTickets(int numTickets) {
        // round down
        int ticketsPerPin = proShop.getStoreData().getInt("ticketsPerPin");
        // Integer division drops leftover tickets, e.g. 47 tickets at 10 per pin buys 4 pins.
        return numTickets / ticketsPerPin;
    }

    private int ticketsRequiredForPins(int numPins) {
        int ticketsPerPin = proShop.getStoreData().getInt("ticketsPerPin");
        return numPins * ticketsPerPin;
    }

    private void setPinsToConvert(int numPins) {
        // Clamps to 0, then to 5000, then to the pins the player owns, in that order, so the owned
        // balance wins. The time-0 key frames make the PT sequence show the new pin count and the
        // tickets it buys.
        if (numPins < 0) {
            numPins = 0;
        }
        if (numPins > 5000) {
            numPins = 5000;
        }
        int availablePins = Currency.getPins();
        if (numPins > availablePins) {
            numPins = availablePins;
        }
        pinsToConvert = numPins;
        AnimationSequence seq = animation.getSequence("slideout_bankConvertPT");
        seq.addKeyFrame(animation.getView("pinTotal"), AnimationSequence.Property.TEXT, 0, String.valueOf(numPins));
        seq.addKeyFrame(animation.getView("ticketTotal"), AnimationSequence.Property.TEXT, 0, String.valueOf(ticketsPurchasableUsingPins(numPins)));
    }

    private void setTicketsToConvert(int numTickets) {
        if (numTickets < 0) {
            numTickets = 0;
        }
        // Caps at the ticket cost of 5000 pins, mirroring the pin cap in setPinsToConvert.
        if (numTickets > ticketsRequiredForPins(5000)) {
            numTickets = ticketsRequiredForPins(5000);
        }
        int availableTickets = Currency.getTickets();
        // When the player has too few tickets, the amount drops to the largest whole-pin amount
        // they can afford. With 47 tickets at 10 per pin this becomes 4 pins, i.e. 40 tickets.
        if (numTickets > availableTickets) {
            numTickets = ticketsRequiredForPins(pinsPurchasableUsingTickets(availableTickets));
        }
        ticketsToConvert = numTickets;
        AnimationSequence seq = animation.getSequence("slideout_bankConvertTP");
        // The pin label shows the rounded-down number of pins these tickets buy.
        seq.addKeyFrame(animation.getView("pinTotal"), AnimationSequence.Property.TEXT, 0, String.valueOf(pinsPurchasableUsingTickets(numTickets)));
        seq.addKeyFrame(animation.getView("ticketTotal"), AnimationSequence.Property.TEXT, 0, String.valueOf(numTickets));
    }

    public void setConvertToPins(boolean convertToPins) {
        conversionModeToPins = convertToPins;
        // Defaults to 10 pins' worth of tickets, or to the largest affordable whole-pin amount
        // when the player holds fewer. The other direction defaults to 10 pins, or to all owned
        // pins if there are fewer.
        if (convertToPins) {
            if (ticketsToConvert == -1) {
                int availableTickets = Currency.getTickets();
                int defaultTickets = ticketsRequiredForPins(10);
                if (availableTickets < defaultTickets) {
                    // Default to the maximum number of tickets available.
                    setTicketsToConvert(ticketsRequiredForPins(pinsPurchasableUsingTickets(availableTickets)));
                } else {
                    setTicketsToConvert(defaultTickets);
                }
            }
        } else {
            if (pinsToConvert == -1) {
                int availablePins = Currency.getPins();
                if (availablePins < 10) {
                    setPinsToConvert(availablePins);
                } else {
                    setPinsToConvert(10);
                }
            }
        }
    }

    /**
     * Pre-sets the pins-to-tickets amount to cover a shortfall, rounding up so it is never short:
     * needing 95 tickets while holding 50, at 10 per pin, gives 5 pins. If the player already
     * holds enough, the result is zero or negative and setPinsToConvert clamps it to 0.
     */
    public void setRequiredTickets(int numTickets) {
        int availableTickets = Currency.getTickets();
        int numMissingTickets = numTickets - availableTickets;
        setPinsToConvert(pinsRequiredForTickets(numMissingTickets));
    }

    /**
     * Asks for the full ticket price of numPins; setTicketsToConvert then lowers it to what the
     * player can afford.
     */
    public void setRequiredPins(int numPins) {
        setTicketsToConvert(ticketsRequiredForPins(numPins));
    }

    private class ConvertScreenDelegate extends AnimationDelegate {
        /**
         * The plus and minus buttons are built as RepeatingButton, because subtractPin and addPin
         * cast the pressed button to that type to read its click count. Other views fall through
         * to the default creation.
         */
        protected View createView(AnimationView animation, AnimatedViewInfo view, View useThisView) {
            if (view.getType() == AnimatedViewInfo.Type.CUSTOM) {
                String id = view.getIdentifier();
                if (id.equals("plusButton") || id.equals("minusButton")) {
                    Dictionary config = animation.getSequence().getStaticConfig(view);
                    return new RepeatingButton(config.getString("style"));
                }
            }
            return super.createView(animation, view, useThisView);
        }

        public void subtractPin(AbstractButton<AnimationButton> pressedButton) {
            RepeatingButton button = (RepeatingButton) pressedButton;
            int repeatCount = button.getClickCount();
            int change = changeForRepeat(repeatCount);
            if (conversionModeToPins) {
                int numPins = pinsPurchasableUsingTickets(ticketsToConvert);
                // Steps down to the previous multiple of change: with 37 pins and a step of 5, (37
                // - 5) / 5 = 6 gives 30. In tickets-to-pins mode the step applies to the pin
                // count, and the result is converted back to tickets.
                int pins = (numPins - change) / change;
                setTicketsToConvert(ticketsRequiredForPins(pins * change));
            } else {
                // Near zero, Java's truncating division gives 0 (3 pins, step 5: -2 / 5 = 0). From
                // 0 pins with step 1 the result is -1, which the setter clamps to 0.
                int pins = (pinsToConvert - change) / change;
                setPinsToConvert(pins * change);
            }
        }

        public void addPin(AbstractButton<AnimationButton> pressedButton) {
            RepeatingButton button = (RepeatingButton) pressedButton;
            int repeatCount = button.getClickCount();
            int change = changeForRepeat(repeatCount);
            if (conversionModeToPins) {
                int numPins = pinsPurchasableUsingTickets(ticketsToConvert);
                int pins = (numPins + change) / change;
                setTicketsToConvert(ticketsRequiredForPins(pins * change));
            } else {
                // Steps up to the next multiple of change: 37 pins with step 5 gives (37 + 5) / 5
                // = 8, so 40. The setter then caps it at 5000 and at the player's balance.
                int pins = (pinsToConvert + change) / change;
                setPinsToConvert(pins * change);
            }
        }

        public void convert() {
            if (conversionModeToPins) {
                // Returns without doing anything when the amount is zero or less, as it is right
                // after a successful conversion resets it.
                if (ticketsToConvert <= 0) {
                    return;
                }
                // Input stays disabled while the spend is pending, so the amount cannot change
                // before the result listener reads the field again. It is re-enabled at once on
                // failure, or after the ticket total animation on success.
                proShop.getWindow().setInteractionEnabled(false);
                Currency.spend(0, ticketsToConvert, null, null, new Currency.TransactionResultListener() {
                    public void run(String response, Currency.Error error) {
                        if (response == "ok") {
                            // Awards pins computed from the current ticketsToConvert, and builds
                            // both label animations before the field is reset to 0 below, since
                            // they read it.
                            Currency.award(pinsPurchasableUsingTickets(ticketsToConvert), 0, null);
                            SoundEffect.getSoundEffectNamed("pin_convert.ogg").play();
                            AnimationSequence seq = animation.getSequence("slideout_bankConvertTP");
                            Action pinTotalAction = new AnimatedTextAnimator.Action(pinsPurchasableUsingTickets(ticketsToConvert), 0, animation.getView("pinTotal"), seq);
                            Action ticketTotalAction = new AnimatedTextAnimator.Action(ticketsToConvert, 0, animation.getView("ticketTotal"), seq);
                            proShop.addAction(pinTotalAction);
                            // Chaining ChangeEnabledAction after the ticket animation keeps input
                            // off until that animation finishes.
                            proShop.addAction(new SequenceAction(ticketTotalAction, new CommonAction.ChangeEnabledAction(proShop.getWindow(), true)));
                            ticketsToConvert = 0;
                        } else {
                            proShop.getWindow().setInteractionEnabled(true);
                            Currency.handlePurchaseError(error, 0, ticketsToConvert, null, true);
                        }
                    }
                });
            } else {
                if (pinsToConvert <= 0) {
                    return;
                }
                proShop.getWindow().setInteractionEnabled(false);
                // Same flow as the tickets branch with the roles swapped: pins are spent, and
                // ticketsPurchasableUsingPins(pinsToConvert) tickets are awarded.
                Currency.spend(pinsToConvert, 0, null, null, new Currency.TransactionResultListener() {
                    public void run(String response, Currency.Error error) {
                        if (response == "ok") {
                            Currency.award(0, ticketsPurchasableUsingPins(pinsToConvert), null);
                            SoundEffect.getSoundEffectNamed("pin_convert.ogg").play();
                            AnimationSequence seq = animation.getSequence("slideout_bankConvertPT");
                            Action pinTotalAction = new AnimatedTextAnimator.Action(pinsToConvert, 0, animation.getView("pinTotal"), seq);
                            Action ticketTotalAction = new AnimatedTextAnimator.Action(ticketsPurchasableUsingPins(pinsToConvert), 0, animation.getView("ticketTotal"), seq);
                            proShop.addAction(pinTotalAction);
                            proShop.addAction(new SequenceAction(ticketTotalAction, new CommonAction.ChangeEnabledAction(proShop.getWindow(), true)));
                            pinsToConvert = 0;
                        } else {
                            proShop.getWindow().setInteractionEnabled(true);
                            Currency.handlePurchaseError(error, pinsToConvert, 0, null, true);
                        }
                    }
                });
            }
        }
    }
}
