/*
 * Builds promo code entries from store data, sorts each by which reward fields it has, checks
 * whether a typed code can be redeemed for a save, and grants its reward. The static list is
 * filled on the first lookup and is reloaded on each "StoreDataChanged" notification. Each entry's
 * availability window is read from the cached configuration under its uid. Codes are compared
 * after lowercasing and mapping '0' to 'o'. GiveReward repeats none of CanUsePromo's checks, and
 * it records the code's id so that a second use is rejected.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.timing.NeverTimeFrame;
import com.welronix.util.timing.TimeFrame;
import com.welronix.util.timing.TimeFrameFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PromoCode
{
    
    public String Code;
    private TimeFrame availabilityTimeFrame;
    
    public enum PromoType
    {
        Ball,Pins,Tickets, ProPlayer, DiscountBall
    }
    
    public PromoType promoType;
    public String ItemID; //can be null for pin,ticket type codes
    public int Quantity;  //only used for pin/ticket type codes
    public int Id;
    
    //discount properties
    public int DiscountPinPrice;
    public int DiscountTicketPrice;
    public String DiscountDescription;
    public String DiscountCustomMessage;

    /**
     * Null until the first lookup. A reload replaces the whole list, so references to old entries
     * are not updated.
     */
    private static List<PromoCode>PromoCodes;
    
    /**
     * The type is chosen by priority: ball, then player, then positive pins, and anything else is
     * Tickets. For example, {"ball":"b","discount":{...}} gives DiscountBall, and {"tickets":5}
     * gives Tickets with Quantity 5. When no reward field is present, the result is Tickets with
     * Quantity 0.
     */
    public PromoCode(Dictionary data)
    {
        String ball = data.getString("ball");
        String player = data.getString("player");

        Dictionary discountDictionary = null;
        if ( data.containsKey("discount") )
        {
            discountDictionary = data.getDictionary("discount");
        }
        int pins = data.getInt("pins", 0)
        , tickets = data.getInt("tickets", 0);
        
        Id = data.getInt("uid", 0);
        if( discountDictionary != null )
        {
            ParseDiscountDict( discountDictionary );
        }
        
        if( ball != null )
        {
            promoType = discountDictionary != null ? PromoType.DiscountBall : PromoType.Ball;
            ItemID = ball;
        }
        else if( player != null )
        {
            promoType = PromoType.ProPlayer;
            ItemID = player;
        }
        else
            if( pins > 0)
            {
                promoType = PromoType.Pins;
                Quantity = pins;
            }
            else
            {
                promoType = PromoType.Tickets;
                Quantity = tickets;
            }

        Code = data.getString("code");
        // This must run after Id is assigned, because Id is the configuration key. For uid 42 the
        // key is "42".
        availabilityTimeFrame = determineConfiguredTimings();
    }
    
    /**
     * Read the info for a particular promo from the configuration. We store promo info
     * in "promoCodes" in the configuration, with the key being the promo's ID. The promo info only includes the
     * time frame, which is in the form to be read by TimeFrameFactory.
     * @return A TimeFrame representing when this promo code was turned on and off.
     */
    private TimeFrame determineConfiguredTimings()
    {
        Dictionary promos = ConfigManager.getCachedConfiguration().getDictionary( ConfigManager.getRootKey( "promoCodes" ), true );
        Dictionary promo = promos.getDictionary( Integer.toString( Id ) );
        if ( promo == null )
        {
            // With no configuration entry for this id, the code gets a frame that never opens.
            return new NeverTimeFrame( null );
        }
        else
        {
            Dictionary timeframeDescription = promo.getDictionary( "timeframe", false );
            if ( timeframeDescription == null )
            {
                return new NeverTimeFrame( null );
            }
            else
            {
                return TimeFrameFactory.createTimeFrame( timeframeDescription );
            }
        }
    }
    
    /**
     * pins and tickets are read without defaults. DiscountCustomMessage stays null when
     * "customMessage" is absent.
     */
    void ParseDiscountDict(Dictionary dict)
    {
        DiscountPinPrice = dict.getInt("pins");
        DiscountTicketPrice = dict.getInt("tickets");
        DiscountDescription = dict.getString("discountDescription");
        if ( dict.containsKey("customMessage") ) {
            DiscountCustomMessage = dict.getString("customMessage");            
        }
    }
    
    public void GiveReward(SaveGame data)
    {
        if(promoType == PromoType.Ball)
        {
            BowlingBall.getBowlingBall(ItemID).setOwned(data, true);
        }
        else if ( promoType == PromoType.ProPlayer )
        {
            ComputerPlayer.getPlayer(ItemID);
            Unlockables.setLocked(data, Unlockables.Type.OPPONENT, ItemID, false, "Promo Code");
        }
        else
        {
            // Pins awards premium currency and Tickets awards basic currency, both by Quantity and
            // tagged "promo:" plus the code.
            if(promoType == PromoType.Pins)
            {
                data.currency.premium.awardInGame(Quantity, "promo:"+Code);
            }
            else
                data.currency.basic.awardInGame(Quantity, "promo:"+Code);
        }
        // The id is recorded for every type. This is the record that CanUsePromo checks to reject
        // reuse.
        data.gameData.promoCodes.AddCode(Id);
    }
    
    public boolean IsDiscount()
    {
        return promoType == PromoType.DiscountBall;    
    }
    
    public boolean isExpired() {
        Date now = TimeUtils.currentDate();
        Date endDate = availabilityTimeFrame.getEndDate( now );
        // Expired only when the time frame's end falls strictly before now. A frame that is never
        // active (NeverTimeFrame) has no end, so it is not expired.
        return endDate != null && endDate.before( now );
    }

    private static void EnsurePromoCodesLoaded()
    {
        // The observer is registered inside this null check, so it is added only once. Later
        // reloads go through the notification instead.
        if(PromoCodes == null)
        {
            LoadPromoCodes(null);
            NotificationCenter.getDefaultCenter().addObserver(PromoCode.class, "LoadPromoCodes", "StoreDataChanged", null);
        }
    }
    
    @SuppressWarnings("unused") //called by NotificationCenter
    public static void LoadPromoCodes(Notification unused)
    {
        List<Dictionary> rewards = StoreData.getStoreData().getList("promoCodes");
        // A missing "promoCodes" list leaves this empty, so every lookup returns null and reports
        // "Code not found".
        PromoCodes = new ArrayList<PromoCode>();
        if(rewards != null)
        {
            for(Dictionary codeData : rewards)
                PromoCodes.add(new PromoCode(codeData));
        }
    }
    
    public static String CanUsePromo(String code, SaveGame data)
    {
        EnsurePromoCodesLoaded();
        
        // Normalizing twice is harmless because the conversion gives the same result when applied
        // again. A null code throws NullPointerException from toLowerCase.
        PromoCode promo = GetPromo(ConvertToCaseInsensitiveFormat(code));
        if(promo == null)
            return "Code not found";

        	
        // Reuse is checked before timing, so a used code reports "already used" even after it
        // expires.
        if(data.gameData.promoCodes.CheckIfCodeHasBeenUsed(promo.Id))
            return "You've already used this code";

        // When the frame is inactive, the code is reported as expired only if its end date is
        // past. Otherwise it has not started yet.
        if ( false == promo.availabilityTimeFrame.isActive( TimeUtils.currentDate() ) )
        {
            if ( promo.isExpired() )
            {
                return "That code is expired";
            }
            else
            {
                return "That code cannot be used yet";
            }
        }
        
        // Both ball types are refused when the save already owns the ball. A null return means the
        // code may be redeemed.
        if(promo.promoType == PromoType.Ball || promo.promoType == PromoType.DiscountBall)
        {
            BowlingBall ball = BowlingBall.getBowlingBall(promo.ItemID);
            if(ball.owned(data))
                return "This code was for the "+ball.getName()+", which you already own.";
        }
        
        return null;
    }
    
    public static PromoCode GetPromo(String code)
    {
        EnsurePromoCodesLoaded();
        
        String fixedCodeCaseInsensitive = ConvertToCaseInsensitiveFormat(code);
        // This is a linear scan that returns the first match, so of two codes that normalize the
        // same way, the earlier one wins.
        for(PromoCode promo : PromoCodes)
        {
            String normalizedCode = ConvertToCaseInsensitiveFormat(promo.Code);
            if( normalizedCode.equals(fixedCodeCaseInsensitive) )
                return promo;
        }
        
        return null;
    }

    /**
     * converts 0 -> o character and lowercases, for case insensitive checks
     */
    public static String ConvertToCaseInsensitiveFormat(String input)
    {
    	// "PR0M0" and "promo" both become "promo", so the letter O and the digit zero are
    	// interchangeable in codes.
    	return input.toLowerCase().replace('0', 'o');
    }
    

}
