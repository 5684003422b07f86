/*
 * Tracks the daily multiplayer challenge, the five-day reward strip, today's win count, and
 * multiplayer payouts and entry fees, keeping the persistent state in the save's multiplayer data.
 * Challenge lists and payout tiers come from the store data's multiplayer dictionary.
 * checkChallengeValidity calls resetAll when the expiry has passed or the stored challenge is
 * unreachable; resetAll updates the streak, rolls rewards and picks a challenge.
 * checkChallengeCompleted then evaluates a lazily built trigger against a game context. Reward
 * slots 0-4 hold the current five-day block and slots from 5 up hold the next, which is shifted
 * down when a block ends.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.ChallengeTrigger;
import com.welronix.pbachallenge.game.ExpressionEvaluation;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.datastorage.MultiplayerData;
import com.welronix.pbachallenge.userdata.datastorage.StatsData;
import com.welronix.pbachallenge.userdata.saving.NonSerialized;
import com.welronix.pbachallenge.util.AmountMultiplier;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class MultiplayerDataManager
{
	/**
	 * Reward amounts are stored as this value minus the configured amount, and getRewardAmount
	 * subtracts again to recover it; e.g. a configured 50 is held as 928526 and returned as 50.
	 */
	private static final int AMOUNT_OFFSET = 928576;
	
	/**
	 * Built lazily from the challenge's trigger dictionary in checkChallengeCompleted;
	 * setTodaysChallenge clears it so the next check rebuilds it for the new challenge.
	 */
	private ChallengeTrigger challengeTrigger;
	/**
	 * When false, checkChallengeValidity does nothing, so the challenge cannot roll over;
	 * resetChallengeExpirationAllowed keeps it false while an online multiplayer game is current.
	 */
	private boolean challengeExpirationAllowed = true;
	
	/**
	 * Not saved; callers register entry-fee multipliers per source object, and getEntryFee
	 * replaces it with a factor of 1 when the combined multiplier is 0.
	 */
	@NonSerialized private AmountMultiplier multiplayerEnergyMultiplier = new AmountMultiplier();
	
	private final SaveGame saveGame;
	private final MultiplayerData multiplayer;
	
	public MultiplayerDataManager(SaveGame saveGame)
	{
		this.saveGame=saveGame;
		multiplayer=saveGame.gameData.multiplayer;
	}
	
	/**
	 * Sets the expiry to the next local midnight by truncating now to the start of today and
	 * adding a day, e.g. 15:30 on the 3rd gives 00:00 on the 4th.
	 */
	private void resetExpireTime()
	{
		GregorianCalendar c=new GregorianCalendar();
		c.setTimeInMillis(TimeUtils.currentTime());
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.add(Calendar.DAY_OF_YEAR, 1);
		
		multiplayer.dailyChallengeExpireTime=c.getTimeInMillis();
	}
	
	/**
	 * True when more than a full day has passed since expireTime, i.e. at least one day went by
	 * with no rollover, which breaks the streak in resetAll.
	 */
	private boolean skippedDay(long expireTime)
	{
		GregorianCalendar c=new GregorianCalendar();
		c.setTimeInMillis(expireTime);
		c.add(Calendar.DAY_OF_YEAR, 1);
		
		return TimeUtils.currentTime()>c.getTimeInMillis();
	}
	
	/**
	 * A completed challenge whose expiry was less than a day ago extends the streak; in every
	 * other case the streak returns to 0 and all reward slots are re-rolled from tier 0.
	 */
	private void resetAll()
	{
		if (multiplayer.challengeCompleted && !skippedDay(multiplayer.dailyChallengeExpireTime))
		{
			multiplayer.consecutiveChallengesCompleted++;
			// A streak that is now a multiple of 5 starts a new block: the prepared next block
			// moves into slots 0-4 and slots from 5 up are rolled from tier streak+5, e.g. streak
			// 5 rolls them from tier 10.
			if (getToday()==0)
			{
				for(int i=0;i<5;i++)
				{
					multiplayer.challengeRewardAmounts[i]=multiplayer.challengeRewardAmounts[i+5];
					multiplayer.challengeRewardTypes[i]=multiplayer.challengeRewardTypes[i+5];
				}
				chooseChallengeRewards(5, multiplayer.consecutiveChallengesCompleted+5);
			}
		}
		else
		{
			multiplayer.consecutiveChallengesCompleted=0;
			chooseChallengeRewards(0, 0);
		}
		resetExpireTime();
		multiplayer.multiplayerWinsToday=0;
		
		// Picks a random completable challenge from the list for the new streak length.
		chooseChallenge(multiplayer.consecutiveChallengesCompleted,-1);
	}
	
	/**
	 * Either condition runs the full resetAll, including its streak update and a new expiry time.
	 */
	public void checkChallengeValidity()
	{
		saveGame.checkThread();
		if (challengeExpirationAllowed)
		{
			if (multiplayer.dailyChallengeExpireTime<TimeUtils.currentTime()
					|| !checkChallengeCanBeCompleted(multiplayer.challengeData))
				resetAll();
		}
	}
	
	/**
	 * Re-checks at once so that re-enabling expiry applies any rollover that was held back.
	 */
	public void setChallengeExpirationAllowed(boolean allowed)
	{
		saveGame.checkThread();
		challengeExpirationAllowed=allowed;
		
		checkChallengeValidity();
	}
	
	/**
	 * Only the normal-category game is checked; while it is online multiplayer, expiry stays as it
	 * is.
	 */
	public void resetChallengeExpirationAllowed()
	{
		saveGame.checkThread();
		Game currentGame=saveGame.gameStates.getCurrentGame(GameSeries.Category.Normal);
		if (currentGame!=null && currentGame.isOnlineMultiplayer()) return;
		setChallengeExpirationAllowed(true);
	}
	
	/**
	 * Finds the current challenge by description and steps forward, wrapping, to the next
	 * completable one. If no description matches, index starts at the list size, so with more than
	 * one entry the first step lands on index 1.
	 */
	public void skipChallenge()
	{
		String currentDescription=multiplayer.challengeData.getString("description");
		
		List<Dictionary> possibleChallenges=getTodaysChallenges(multiplayer.consecutiveChallengesCompleted);
		int index=0;
		while(index<possibleChallenges.size() && !possibleChallenges.get(index).getString("description").equals(currentDescription)) index++;
		
		do
		{
			index++;
			index%=possibleChallenges.size();
		}
		while(!checkChallengeCanBeCompleted(possibleChallenges.get(index)));
		setTodaysChallenge(possibleChallenges, index);
	}
	
	/**
	 * An out-of-range index such as -1 means random; an uncompletable pick recurses with a fresh
	 * random index.
	 */
	private void chooseChallenge(int consecutiveChallengesCompleted,int challengeIndex) {
		List<Dictionary> possibleChallenges=getTodaysChallenges(consecutiveChallengesCompleted);
		
		if (challengeIndex<0 || challengeIndex>=possibleChallenges.size())
			challengeIndex=Random.sharedRandom.nextInt(possibleChallenges.size());
		
		if (!checkChallengeCanBeCompleted(possibleChallenges.get(challengeIndex)))
		{
			chooseChallenge(consecutiveChallengesCompleted, -1);
			return;
		}
		
		setTodaysChallenge(possibleChallenges, challengeIndex);
	}
	
	/**
	 * The store holds one challenge list per streak length; longer streaks reuse the last list,
	 * e.g. with 3 lists a streak of 7 uses list 2.
	 */
	private List<Dictionary> getTodaysChallenges(int consecutiveChallengeCompleted)
	{
		List<List<Dictionary>> challenges=StoreData.getStoreData().getDictionary("multiplayer").getList("challenges");
		
		return challenges.get(Math.min(consecutiveChallengeCompleted, challenges.size()-1));
	}
	
	private void setTodaysChallenge(List<Dictionary> challenges,int index)
	{
		multiplayer.challengeData=PropertyListFetcher.convertToDictionary(challenges.get(index), null);
		challengeTrigger=null;
		multiplayer.challengeCompleted=false;
	}
	
	/**
	 * Fills slots from index to the end of the array. The first slot uses challengeTier capped at
	 * the last payout tier, and each later slot uses the next tier, e.g. a start of 10 fills slots
	 * 5, 6, 7 from tiers 10, 11, 12 until the cap repeats the last tier.
	 */
	private void chooseChallengeRewards(int index,int challengeTier)
	{
		RewardSelector[] payouts=loadRewards();
		
		while(index<multiplayer.challengeRewardAmounts.length)
		{
			int payoutIndex=Math.min(challengeTier, payouts.length-1);

			int pick=payouts[payoutIndex].pick();
			
			multiplayer.challengeRewardAmounts[index]=payouts[payoutIndex].amount[pick];
			multiplayer.challengeRewardTypes[index]=payouts[payoutIndex].type[pick];
			challengeTier=payoutIndex+1;
			index++;
		}
	}
	
	public RewardType getRewardType(int day)
	{
		return multiplayer.challengeRewardTypes[day];
	}

	public int getRewardAmount(int day)
	{
		return AMOUNT_OFFSET-multiplayer.challengeRewardAmounts[day];
	}

	/**
	 * Position within the current five-day block, 0-4; e.g. a streak of 7 is day 2.
	 */
	public int getToday()
	{
		return multiplayer.consecutiveChallengesCompleted%5;
	}

	/**
	 * Earlier days of the block count as done; today counts only once its challenge is completed.
	 */
	public boolean getChallengeCompleted(int day)
	{
		int today=getToday();
		
		return day<today || (day==today && multiplayer.challengeCompleted);
	}
	
	/**
	 * Converts a slot of the current block to a one-based overall day, e.g. streak 7 and day 4
	 * give 7-2+4+1 = 10.
	 */
	public int getChallengeTier(int day)
	{
		return multiplayer.consecutiveChallengesCompleted - getToday() + day + 1;
	}
	
	/**
	 * A missing challenge or trigger counts as completable; otherwise both sides of the trigger
	 * must pass.
	 */
	private boolean checkChallengeCanBeCompleted(Dictionary d) {
		if (d==null) return true;

		Dictionary trigger=d.getDictionary("trigger", false);
		if (trigger==null) return true;
		
		Dictionary lhs=trigger.getDictionary("lhs",false);
		Dictionary rhs=trigger.getDictionary("rhs",false);
		return checkTriggerSideCanBeCompleted(lhs) && checkTriggerSideCanBeCompleted(rhs);
	}

	/**
	 * A side fails if any nested side fails, if a ball list names a ball that is unknown, special,
	 * or hidden and not owned, or if its key is explosivesRolled.
	 */
	private boolean checkTriggerSideCanBeCompleted(Dictionary side) {
		if (side==null) return true;
		
		Dictionary lhs=side.getDictionary("lhs",false);
		Dictionary rhs=side.getDictionary("rhs",false);
		if (lhs!=null && !checkTriggerSideCanBeCompleted(lhs)) return false;
		if (rhs!=null && !checkTriggerSideCanBeCompleted(rhs)) return false;
		
		if (!verifyBallList(side.getList("exceptBalls"))) return false;
		if (!verifyBallList(side.getList("balls"))) return false;
		
		if ("explosivesRolled".equals(side.getString("key"))) return false;
		
		return true;
	}

	/**
	 * A null list means the side places no ball restriction.
	 */
	private boolean verifyBallList(List<String> l) {
		if (l==null) return true;
		
		int size=l.size();
		for(int i=0;i<size;i++)
		{
			BowlingBall bowlingBall=BowlingBall.getBowlingBall(l.get(i));
			if (bowlingBall==null) return false;
			if (bowlingBall instanceof SpecialBall) return false;
			if (!bowlingBall.owned(saveGame) && bowlingBall.hidden()) return false;
		}

		return true;
	}

	/**
	 * Returns true only on the call that completes the challenge; later calls return false until a
	 * new challenge or uncompleteChallenge clears the flag.
	 */
	public boolean checkChallengeCompleted(GameContext context)
	{
		saveGame.checkThread();
		if (multiplayer.challengeCompleted) return false;
		
		if (challengeTrigger==null)
		{
			Dictionary trigger=multiplayer.challengeData.getDictionary("trigger", false);
			Assert.isTrue(trigger!=null,"No trigger. challenge data = %s",multiplayer.challengeData);
			
			if (trigger!=null) challengeTrigger=new ChallengeTrigger(trigger);
		}
		multiplayer.challengeCompleted=challengeTrigger.evaluate(saveGame, context);
		if(multiplayer.challengeCompleted)
		{
			StatsData stats=saveGame.gameData.stats;
			stats.incrementMultiplayerChallengesCompleted();
			int maxConsecutive=stats.getMultiplayerMaxConseuctiveChallengesCompleted();
			// The streak counter only advances at the next rollover, so today's completion counts
			// as streak+1 for the maximum and for analytics.
			int consecutive=multiplayer.consecutiveChallengesCompleted+1;
			if (consecutive>maxConsecutive) stats.setMultiplayerMaxConsecutiveChallengesCompleted(consecutive);
			
			Analytics.logEvent("Daily Challenge Completed", String.valueOf(consecutive), "day", multiplayer.challengeData.getString("id","unknown"), "challengeID");
		}
		return multiplayer.challengeCompleted;
	}
	
	/**
	 * Evaluates the progress condition against the save and, when a game controller exists, its
	 * game context. A nonzero result formats the progress description with each parameter
	 * expression evaluated in order; otherwise, or when completed, the plain description is used.
	 */
	public String getChallengeDescription()
	{
		saveGame.checkThread();
		Dictionary progress=multiplayer.challengeData.getDictionary("progressDescription", false);
		String defaultDesc=multiplayer.challengeData.getString("description");
		
		if (multiplayer.challengeCompleted || progress==null) return defaultDesc;
		
		ExpressionEvaluation.Expression condition=ExpressionEvaluation.parseExpression(progress.getDictionary("condition"));
		
		ExpressionEvaluation.Context c=new ExpressionEvaluation.Context();
		c.saveGame=saveGame;
		GameController currentController=MainApplication.getMainApplication().getCurrentGameController();
		if (currentController!=null) c.context=currentController.getGameContext();
		
		if (condition.evaluate(c)==0) return defaultDesc;
		
		String format=	progress.getString("description");
		
		List<Dictionary> parameterExpressionDicts=progress.getList("parameters");
		Object[] parameters=new Object[parameterExpressionDicts.size()];
		int index=0;
		for(Dictionary parameterExpDict:parameterExpressionDicts)
		{
			ExpressionEvaluation.Expression parameterExpression=ExpressionEvaluation.parseExpression(parameterExpDict);
			parameters[index++]=parameterExpression.evaluate(c);
		}
		
		return String.format(format, parameters);
	}
	
	public int getWinsToday()
	{
		return multiplayer.multiplayerWinsToday;
	}
	
	/**
	 * One selector per payout tier, in store order, so a tier number is a list index.
	 */
	private static RewardSelector[] loadRewards()
	{
		List<List<Dictionary>> payouts=StoreData.getStoreData().getDictionary("multiplayer").getList("payouts");
		
		RewardSelector[] selectors=new RewardSelector[payouts.size()];
		
		int index=0;
		for(List<Dictionary> payoutTier:payouts)
		{
			selectors[index++]=new RewardSelector(payoutTier);
		}
		
		return selectors;
	}
	
	/**
	 * Weighted random choice among one tier's rewards; the constructor normalizes weights to sum
	 * to 1, e.g. weights 1 and 3 become 0.25 and 0.75.
	 */
	private static class RewardSelector
	{
		RewardType[] type;
		int[] amount;
		float[] weight;
		
		public RewardSelector(List<Dictionary> rewards) {
			int length=rewards.size();
			type=new RewardType[length];
			amount=new int[length];
			weight=new float[length];
			
			int index=0;
			float totalWeight=0;
			for(Dictionary rewardDict:rewards)
			{
				type[index]=RewardType.getReward(rewardDict.getString("type"));
				amount[index]=AMOUNT_OFFSET-rewardDict.getInt("amount");
				weight[index]=rewardDict.getFloat("weight");
				
				totalWeight+=weight[index];
				index++;
			}
			
			float invTotal=1/totalWeight;
			for(index=0;index<length;index++) weight[index]*=invTotal;
		}

		/**
		 * Subtracts weights from a uniform draw in [0,1) until it reaches zero or below, e.g. a
		 * draw of 0.4 with 0.25 and 0.75 gives index 1. The final return covers a small positive
		 * remainder left by float rounding.
		 */
		public int pick() {
			float w=Random.sharedRandom.nextFloat();
			
			for(int i=0;i<type.length;i++)
			{
				w-=weight[i];
				if(w<=0) return i;
			}
			return type.length-1;
		}
	}

	public void incrementMultiplayerWins()
	{
		saveGame.checkThread();
		multiplayer.multiplayerWinsToday++;
	}
	
	public int getConsecutiveChallengesCompleted()
	{
		return multiplayer.consecutiveChallengesCompleted;
	}
	
	public boolean getChallengeCompleted()
	{
		return multiplayer.challengeCompleted;
	}
	
	/**
	 * Clears only the flag; the challenge and cached trigger stay, so checkChallengeCompleted can
	 * complete it again.
	 */
	public void uncompleteChallenge()
	{
		multiplayer.challengeCompleted=false;
	}
	
	public void setMultiplayerWins(int wins) {
		multiplayer.multiplayerWinsToday=wins;
	}
	
	/**
	 * Out-of-range or uncompletable indexes fall back to a random challenge.
	 */
	public void setDailyChallengeIndex(int index) {
		chooseChallenge(multiplayer.consecutiveChallengesCompleted,index);
	}
	
	/**
	 * Sets the streak so that the given one-based day becomes current. Moving into the next block
	 * shifts the prepared rewards down as resetAll does, and a jump to any other block re-rolls
	 * every slot. E.g. streak 3 to day 7 gives streak 6 in block 1, so it shifts and rolls slots
	 * from 5 up starting at tier 10.
	 */
	public void setDailyChallengeDay(int day) {
		saveGame.checkThread();
		int newConsecutiveChallenges=day-1;
		int challengeTier=newConsecutiveChallenges/5;
		if (challengeTier!=multiplayer.consecutiveChallengesCompleted/5) {
			if (challengeTier==multiplayer.consecutiveChallengesCompleted/5+1) {
				for(int i=0;i<5;i++)
				{
					multiplayer.challengeRewardAmounts[i]=multiplayer.challengeRewardAmounts[i+5];
					multiplayer.challengeRewardTypes[i]=multiplayer.challengeRewardTypes[i+5];
				}
				chooseChallengeRewards(5, challengeTier*5+5);
			} else chooseChallengeRewards(0, challengeTier*5);
		}
		
		multiplayer.consecutiveChallengesCompleted=newConsecutiveChallenges;
		multiplayer.challengeCompleted=false;
		
		chooseChallenge(multiplayer.consecutiveChallengesCompleted, -1);
	}

	/**
	 * Integer division rounds down to a multiple of 5, e.g. a win payout of 127 gives 12*5 = 60.
	 */
	public int getLosePayout() {
		int winPayout = getWinPayout();
		return winPayout / 10 * 5;
	}
	
	/**
	 * Below level 200 a logistic curve rounded to a multiple of 5; e.g. at level 60, exp(0) = 1
	 * gives 2071/2-71 = 964.5, and 192.9 rounds to 193, so 965. From level 200 it grows
	 * geometrically and is capped at level 999; at level 200, r = 1 gives 401*5 = 2005.
	 */
	private int getWinPayoutForLevel(int level)
	{
		if(level<200)
			return Math.round((2071f / (float)(Math.exp(3 - level * 0.05) + 1) - 71f) / 5f) * 5;
		
		double r=Math.pow(1.00165250150003,Math.min(level,999)-200);
		return (int)Math.round(r * 2005.0 * 0.2) * 5;
	}

	public int getWinPayout() {
		return getWinPayoutForLevel(saveGame.experienceManager.getLevel());
	}

	public void addEntryFeeMultiplier(Object source, float multiplier) {
		saveGame.checkThread();
		multiplayerEnergyMultiplier.addMultiplier(source, multiplier);
	}

	public void removeEnergyFeeMultiplier(Object source) {
		saveGame.checkThread();
		multiplayerEnergyMultiplier.removeMultiplier(source);
	}

	public int getEntryFee() {
		saveGame.checkThread();
		// With a combined multiplier of 0, the fee is computed from a fresh factor of 1 keyed on
		// MultiplayerData.class instead.
		if (multiplayerEnergyMultiplier.getMultiplier()==0)
		{
			multiplayerEnergyMultiplier=new AmountMultiplier();
			multiplayerEnergyMultiplier.addMultiplier(MultiplayerData.class, 1);
		}
		// Takes 5% of the multiplied maximum energy for the level, rounds it, then multiplies by
		// 5, e.g. a multiplied value of 100 gives round(5)*5 = 25.
		int entryFee=Math.round(multiplayerEnergyMultiplier.getValue(
				EnergyManager.getMaximumEnergyForLevel(saveGame.experienceManager.getLevel())) * 0.05f);
		
		return entryFee * 5;
	}

	/**
	 * Skips IDs already stored and creates the list on first use, so the achievement counts
	 * distinct invited players.
	 */
	public void addInvitedPlayers(List<String> invitedPlayerIDs) {
		saveGame.checkThread();
		if(multiplayer.invitedPlayerIDs==null)
			multiplayer.invitedPlayerIDs=new ArrayList<String>();
		
		for(String invitePlayer:invitedPlayerIDs)
		{
			if(!multiplayer.invitedPlayerIDs.contains(invitePlayer))
				multiplayer.invitedPlayerIDs.add(invitePlayer);
		}
		updateAchievementProgress();
	}
	
	private void updateAchievementProgress() {
		AchievementManager.setProgress(AchievementManager.StandardAchievement.INVITE_5, 
				multiplayer.invitedPlayerIDs.size(), 5);
	}

	/**
	 * Fills the reward strip when slot 0 is still empty, starting at the first tier of the current
	 * block.
	 */
	public void becomeCurrentGame() {
		if(multiplayer.challengeRewardTypes[0]==null)
		{
			chooseChallengeRewards(0, (multiplayer.consecutiveChallengesCompleted/5)*5);
		}
	}

	/**
	 * The flag is kept in multiplayer data, so the notice appears once per save.
	 */
	public void notifyOfSpecialDeactivation() {
		if (!multiplayer.notifiedOfSpecialDeactivation)
		{
			AnimationDialog.showDialog(saveGame, "Special Balls Disabled",
					"During Multiplayer games, you will not have access to special balls, and " +
					"balls that normally have a chance to behave like special balls will not " +
					"do so.",null,"OK",null);
			multiplayer.notifiedOfSpecialDeactivation=true;
		}
	}
}
