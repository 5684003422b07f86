/*
 * Builds and runs configurable ball effects: createSpecialEffect maps the "type" string of a
 * property dictionary to one of the nested effect classes. Each class reacts to setActive or
 * activated by changing the save game, the ball, the pin simulation or tournament payouts. Reward
 * effects compute a signed amount, apply it to the save game and post a bonus view carrying that
 * amount. Multiplier effects register themselves as a keyed multiplier while active and remove it
 * on deactivation. update lets a live effect take reloaded properties in place, and RandomSpecial
 * forwards activation, updates and save data to the group of nested effects it picked.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.BowlingBall.SpecialType;
import com.welronix.pbachallenge.game.SpecialTrigger.Event;
import com.welronix.pbachallenge.game.components.BowlingSimulationComponent;
import com.welronix.pbachallenge.game.data.ActiveGameData;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.sounds.BallSoundSet;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.views.RewardView;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.List;

public class SpecialEffect {
	/**
	 * Base for effects that pay out once per activation; the bonus dictionary is a copy of the
	 * effect's own properties with "bonusType" added, so the reward view receives both the
	 * configuration and the reward kind.
	 */
	public static abstract class RewardApplier extends SpecialEffect {
		private RewardType rewardType;
		private Dictionary rewardDictionary;

		public RewardApplier(Dictionary reward, RewardType type) {
			rewardType=type;
			if(reward!=null)
				rewardDictionary=new Dictionary(reward);
			else
				rewardDictionary=new Dictionary();
			rewardDictionary.put("bonusType", rewardType);
		}

		/**
		 * Nothing is posted when apply returns zero, so a zero-amount or capped reward shows no
		 * bonus; negative amounts are still posted.
		 */
		@Override
		protected void activated(BowlingBall ball, GameContext context) {
			int amount=apply(ball, context);
			if(amount!=0) {
				rewardDictionary.put("amount", amount);
				RewardView.postBonus(rewardDictionary);
			}
		}

		/**
		 * The bonus dictionary is rebuilt from the new properties before the type check in the
		 * base update runs, so it reflects the reloaded configuration even if that check fails.
		 */
		@Override
		public boolean update(SaveGame saveGame, Dictionary properties) {
			if(properties!=null)
				rewardDictionary=new Dictionary(properties);
			else
				rewardDictionary=new Dictionary();
			rewardDictionary.put("bonusType", rewardType);

			return super.update(saveGame, properties);
		}

		/**
		 * The three apply overloads form a chain from context, to save game and ball, to save game
		 * alone; a subclass overrides whichever level carries the inputs it needs, and the others
		 * fall through to the default of zero.
		 */
		protected int apply(BowlingBall ball, GameContext context) {
			return apply(context.state().saveGame, ball);
		}

		protected int apply(SaveGame game, BowlingBall ball) {
			return apply(game);
		}

		protected int apply(SaveGame game) {
			return 0;
		}
	}

	/**
	 * Reward whose amount comes from configuration, either fixed or as an expression evaluated at
	 * activation; the sign of the amount decides between awardAmount and removeAmount.
	 */
	public static abstract class RewardAmountApplier extends RewardApplier {
		private static final int AMOUNT_OFFSET = 1036;
		// fixed amounts are kept as AMOUNT_OFFSET minus the real value
		private Integer __amount;
		private ExpressionEvaluation.Expression amountEvaluator;

		public RewardAmountApplier(Dictionary properties, RewardType type) {
			super(properties, type);
			readAmount(properties);
		}

		/**
		 * Checks three forms in order: a nested dictionary parsed as an expression, a number, then
		 * a string parsed as an expression. When "amount" is absent, the stored value is
		 * AMOUNT_OFFSET itself, which reads back as zero, so activation awards nothing and posts
		 * no bonus.
		 */
		private void readAmount(Dictionary properties) {
			amountEvaluator=null;
			Dictionary amountDict=properties.getDictionary("amount", false);
			if(amountDict!=null) {
				amountEvaluator=ExpressionEvaluation.parseExpression(amountDict);
				return;
			}
			float amount=properties.getFloat("amount", Float.NaN);
			if(!Float.isNaN(amount)) {
				// The float is truncated toward zero by the int cast, so an amount of 2.9 becomes
				// 2 and -2.9 becomes -2.
				__amount=AMOUNT_OFFSET-(int)amount;
				return;
			}
			String expression=properties.getString("amount", null);
			if(expression==null)
				__amount=AMOUNT_OFFSET;
			else
				amountEvaluator=ExpressionEvaluation.parseExpression(expression);
		}

		/**
		 * A non-null evaluator takes precedence over __amount, which may still hold an older fixed
		 * value after an update switched to an expression.
		 */
		@Override
		protected int apply(BowlingBall ball, GameContext context) {
			ExpressionEvaluation.Context evaluationContext=new ExpressionEvaluation.Context();
			evaluationContext.context=context;
			int amount;
			if(amountEvaluator==null)
				amount=AMOUNT_OFFSET-__amount.intValue();
			else
				amount=amountEvaluator.evaluate(evaluationContext);
			if(amount>0) {
				awardAmount(context.state().saveGame, amount, ball);
				return amount;
			}
			// removeAmount gets the magnitude, so -5 calls removeAmount with 5, while the signed
			// value is still returned for the bonus view.
			if(amount<0)
				removeAmount(context.state().saveGame, -amount, ball);
			return amount;
		}

		@Override
		public boolean update(SaveGame saveGame, Dictionary properties) {
			readAmount(properties);
			return super.update(saveGame, properties);
		}

		protected abstract void awardAmount(SaveGame game, int amount, BowlingBall ball);

		protected abstract void removeAmount(SaveGame game, int amount, BowlingBall ball);
	}

	public static class Exp extends RewardAmountApplier {

		public Exp(Dictionary properties) {
			super(properties, RewardType.EXP);
		}

		@Override
		protected void awardAmount(SaveGame game, int amount, BowlingBall ball) {
			game.experienceManager.awardExperience(amount);
		}

		@Override
		protected void removeAmount(SaveGame game, int amount, BowlingBall ball) {
			game.experienceManager.awardExperience(-amount);
		}
	}

	public static class Charge extends SpecialEffect {
		private int whichBall;
		private float amount;

		public Charge(Dictionary properties) {
			update(null, properties);
		}

		@Override
		protected void activated(BowlingBall ball, GameContext context) {
			// The ball is not the activating one but an entry of the shared special-ball array
			// picked from the configured ball name.
			BowlingBall.getSpecialBalls()[whichBall].charge(context.state().saveGame, amount);
		}

		@Override
		public boolean update(SaveGame saveGame, Dictionary properties) {
			// Without "amount" each activation charges by 1.
			amount=properties.getFloat("amount", 1f);
			// index into BowlingBall.getSpecialBalls(), chosen by the length of the ball name
			int length=properties.getString("ball").length();
			if(length == "bomb".length())
				whichBall=2;
			else if(length == "split".length())
				whichBall=1;
			else
				whichBall=0;

			return super.update(saveGame, properties);
		}
	}
	
	/**
	 * Negative amounts spend energy rather than awarding a negative value.
	 */
	public static class Energy extends RewardAmountApplier {

		public Energy(Dictionary properties) {
			super(properties, RewardType.ENERGY);
		}

		@Override
		protected void awardAmount(SaveGame game, int amount, BowlingBall ball) {
			game.energy.awardEnergy(amount);
		}

		@Override
		protected void removeAmount(SaveGame game, int amount, BowlingBall ball) {
			game.energy.spendEnergy(amount);
		}
		
	}
	
	public static class Tickets extends RewardAmountApplier {

		public Tickets(Dictionary properties) {
			super(properties, RewardType.TICKETS);
		}

		@Override
		protected void awardAmount(SaveGame game, int amount, BowlingBall ball) {
			game.currency.basic.awardInGame(amount, "ball:"+ball.getIdentifier());
		}

		@Override
		protected void removeAmount(SaveGame game, int amount, BowlingBall ball) {
			// The spend is capped at the current balance, so removing 50 with a balance of 30
			// spends 30 and never asks for more than is held.
			game.currency.basic.spend(Math.min(amount, game.currency.basic.getBalance()), "Special Effect", ball.getIdentifier(), "ballSpecialEffect");
		}

	}

	public static class Pins extends RewardAmountApplier {

		public Pins(Dictionary properties) {
			super(properties, RewardType.PINS);
		}

		@Override
		protected void awardAmount(SaveGame game, int amount, BowlingBall ball) {
			game.currency.premium.awardInGame(amount, "ball:"+ball.getIdentifier());
			// Premium currency awards are also reported to analytics with the ball identifier, the
			// amount and the current apparent frame rate.
			Analytics.logEvent("Currency Earned", ball.getIdentifier(), "ball", String.valueOf(amount), "amount", "pins", "currency", Director.getApparentFrameRate(), "frameRate");
		}

		@Override
		protected void removeAmount(SaveGame game, int amount, BowlingBall ball) {
		}
		
	}

	public static class MidasTouch extends SpecialEffect {
		float probability;
		
		public MidasTouch(Dictionary properties) {
			update(null, properties);
		}

		@Override
		public void setActive(Event event, SaveGame game, GameContext context, BowlingBall ball, boolean active, boolean fromCopy) {
			if(active)
				ball.setMidasTouchProbability(probability);
			else
				ball.setMidasTouchProbability(0);
		}
		
		@Override
		public boolean update(SaveGame game, Dictionary properties) {
			// Without "probability" the effect always applies while active.
			probability=properties.getFloat("probability", 1f);
			return super.update(game, properties);
		}
	}

	public static class Specialifier extends SpecialEffect {
		private SpecialType toApply;
		public BowlingBall.SpecialType getSpecialType()
		{
			return toApply;
		}

		public Specialifier(SpecialType toApply) {
			this.toApply=toApply;
		}

		/**
		 * Online multiplayer games always get SpecialType.NONE even when active; a null context is
		 * treated as not multiplayer, so the special still applies.
		 */
		@Override
		public void setActive(Event event, SaveGame game, GameContext context, BowlingBall ball, boolean active, boolean fromCopy) {
			if(active && (context==null || context.game().getGameType()!=Game.GameType.OnlineMultiplayer))
				ball.setSpecialType(toApply);
			else
				ball.setSpecialType(SpecialType.NONE);
		}

		/**
		 * Unlike the other effects this update does not call the base type check; it returns true
		 * for any of the four recognised names and false otherwise, leaving toApply unchanged.
		 */
		@Override
		public boolean update(SaveGame game, Dictionary properties) {
			String type=properties.getString("type", "exp");
			if(type.equals("lightning"))
				toApply=SpecialType.LIGHTNING;
			else if(type.equals("split"))
				toApply=SpecialType.SPLIT;
			else if(type.equals("bomb"))
				toApply=SpecialType.BOMB;
			else if(type.equals("crazy"))
				toApply=SpecialType.CRAZY;
			else
				return false;
			return true;
		}
	}

	public static class Mimic extends SpecialEffect {
		@Override
		public void setActive(Event event, SaveGame game, GameContext context, BowlingBall ball, boolean active, boolean fromCopy) {
			if(!fromCopy) {
				if(event==Event.THROW) {
					if(active)
						ball.mimicLastSpecial(game);
					else
						ball.clearMimickedSpecial(game);
				}
				if(event==Event.GAME_ENDED) {
					ball.clearMimickedSpecial(game);
				}
			}
		}
	}

	public static class LevelUp extends RewardApplier {
		public LevelUp() {
			super(null, RewardType.EXP);
		}

		@Override
		protected int apply(SaveGame game) {
			long currentExperience=game.experienceManager.getExperience();
			final int currentLevel = ExperienceManager.getLevelForExperience(currentExperience);
			if(currentLevel+1<=9999) {
				long toAward=ExperienceManager.getBaseLevelExperience(currentLevel+1)-currentExperience;
				game.experienceManager.awardExperience(toAward, false);
				return (int)toAward;
			}else
				return 0;
		}
	}
	
	public static class Gild extends SpecialEffect
	{
		/**
		 * Every pin still standing in the shared simulation is turned gold.
		 */
		@Override
		protected void activated(BowlingBall ball, GameContext context) {
			BowlingSimulation simulation = BowlingSimulationComponent.simulation;
			simulation.setPinsGold(simulation.getStandingPins(), true);
		}
	}

	/**
	 * Picks one group of nested effects by weighted chance on each activation and remembers it in
	 * lastSelected so the same group can be deactivated, saved and restored later; -1 means no
	 * group is active.
	 */
	public static class RandomSpecial extends SpecialEffect {
		/**
		 * Whether the current group was activated from a copy, so its deactivation passes the same
		 * flag.
		 */
		boolean lastCopy;
		int lastSelected=-1;
		float[] weights;

		SpecialEffect[][] bonuses;

		public RandomSpecial(Dictionary properties) {
			// Each entry of "bonuses" is itself a list of effect dictionaries, giving a two-level
			// array of groups, each of which activates together.
			List<Object> effects=properties.getList("bonuses");
			bonuses=new SpecialEffect[effects.size()][];
			for(int i=0; i<bonuses.length; i++) {
				List<Object> specialsList=PropertyListFetcher.convertToList(effects.get(i), null);
				bonuses[i]=new SpecialEffect[specialsList.size()];
				for(int j=0; j<bonuses[i].length; j++) {
					Dictionary specialDict=PropertyListFetcher.convertToDictionary(specialsList.get(j), null);
					bonuses[i][j]=SpecialEffect.createSpecialEffect(specialDict);
				}
			}
			updateWeights(properties);
		}

		/**
		 * Weights default to 1 each when "weights" is missing, then are scaled to sum to 1.
		 * Example: weights [1, 3] become [0.25, 0.75].
		 */
		private void updateWeights(Dictionary properties) {
			List<Object> effects=properties.getList("bonuses");
			List<Object> weightsList=properties.getList("weights");
			if(weightsList!=null) {
				weights=new float[weightsList.size()];
				for(int i=0; i<weights.length; i++)
					weights[i]=PropertyListFetcher.convertToFloat(weightsList.get(i), 1.0f);
			}else {
				weights=new float[effects.size()];//default all to equal probability
				for(int i=0; i<weights.length; i++)
					weights[i]=1;
			}

			float weightSum=0;
			for(int i=0; i<weights.length; i++)
				weightSum+=weights[i];

			weightSum=1/weightSum;
			for(int i=0; i<weights.length; i++)
				weights[i]*=weightSum;


		}

		@Override
		public void loadSaveData(SaveGame game, Dictionary saveData) {
			// The saved index is clamped to the last group so a shortened configuration cannot
			// index past the array.
			lastSelected=Math.min(saveData.getInt("lastSelected"), bonuses.length-1);
			List<Object> specialsList=saveData.getList("list");
			if(specialsList!=null) {
				// Only the children present in both the saved list and the current group are
				// restored, matched by position.
				int minLength=Math.min(specialsList.size(), bonuses[lastSelected].length);
				for(int i=0; i<minLength; i++)
					bonuses[lastSelected][i].loadSaveData(game, (Dictionary)specialsList.get(i));
			}
		}

		@Override
		public void setActive(Event event, SaveGame game, GameContext context, BowlingBall ball, boolean active, boolean fromCopy) {
			// The previously chosen group is always deactivated first, so at most one group is
			// active at a time even when setActive is called twice with true.
			if(lastSelected!=-1) {
				for(int i=0; i<bonuses[lastSelected].length; i++)
					bonuses[lastSelected][i].setActive(event, game, context, ball, false, lastCopy);
				lastSelected=-1;
			}
			if(active) {
				int selected=-1;
				float randomNumber=Random.sharedRandom.nextFloat();
				// Subtracts weights in order until the number drops below zero. Example: weights
				// [0.25, 0.75] and 0.4 give 0.15 after the first and -0.6 after the second, so
				// group 1 is chosen. The index bound keeps rounding from running past the last
				// group.
				while(randomNumber>=0 && selected<bonuses.length-1) {//reduce the random number from 0 to 1
					selected++;
					randomNumber-=weights[selected];
				}

				for(int i=0; i<bonuses[selected].length; i++)
					bonuses[selected][i].setActive(event, game, context, ball, active, fromCopy);

				lastSelected=selected;
				lastCopy=fromCopy;
			}
		}

		/**
		 * Returns false whenever the group count, any group's size or any child's update no longer
		 * matches, since the nested instances are reused in place.
		 */
		@Override
		public boolean update(SaveGame game, Dictionary properties) {
			if(!super.update(game, properties))
				return false;

			List<Object> effects=properties.getList("bonuses");
			if(bonuses.length!=effects.size())
				return false;
			for(int i=0; i<bonuses.length; i++) {
				List<Object> specialsList=PropertyListFetcher.convertToList(effects.get(i), null);
				if(bonuses[i].length!=specialsList.size())
					return false;
				for(int j=0; j<bonuses[i].length; j++) {
					Dictionary specialDict=PropertyListFetcher.convertToDictionary(specialsList.get(j), null);
					if(!bonuses[i][j].update(game, specialDict))
						return false;
				}
			}

			updateWeights(properties);

			return true;
		}

		@Override
		public Dictionary getSaveData() {
			if(lastSelected>=0) {
				List<Object> specialsList=null;
				for(int i=0; i<bonuses[lastSelected].length; i++) {
					Dictionary special=bonuses[lastSelected][i].getSaveData();
					// Once any child has data, the list is padded with nulls for the earlier
					// children, keeping positions aligned with the group for loadSaveData.
					// Example: children returning null then D are saved as [null, D].
					if(special!=null || specialsList!=null) {
						if(specialsList==null) {
							specialsList=new ArrayList<Object>();
							for(int j=0; j<i; j++)
								specialsList.add(null);
						}
						specialsList.add(special);
					}
				}
				if(specialsList!=null)
					return Dictionary.dictionaryWithObjectsAndKeys(specialsList, "list", lastSelected, "lastSelected");
				else
					return Dictionary.dictionaryWithObjectsAndKeys(lastSelected, "lastSelected");
			}
			return null;
		}
	}

	/**
	 * Base for effects that keep a multiplier registered under this instance as key while active;
	 * active tracks registration so add and remove calls stay paired.
	 */
	private static abstract class Multiply extends SpecialEffect
	{
		float amount;
		boolean active;
		
		public Multiply(Dictionary properties) {
			amount = properties.getFloat("amount");
		}

		@Override
		public void setActive(Event event, SaveGame game, GameContext context, BowlingBall ball, boolean active,
				boolean fromCopy) {
			// Copies never register a multiplier, and repeated calls with the same state do
			// nothing.
			if(!fromCopy && this.active != active)
			{
				this.active = active;
				if(active)
					doActivate(game);
				else
					doDeactivate(game);
			}
		}

		@Override
		public boolean update(SaveGame game, Dictionary properties) {
			if(super.update(game, properties))
			{
				float oldAmount = amount;
				amount = properties.getFloat("amount");
				// A changed amount while active is applied by removing and re-adding the
				// multiplier, since the registration holds the old value.
				if(active && oldAmount != amount)
				{
					setActive(null, game, null, null, false, false);
					setActive(null, game, null, null, true, false);
				}
				return true;
			}
			else
				return false;
		}

		@Override
		public Dictionary getSaveData() {
			// Only the active state is saved; the amount comes from configuration when loading.
			if(active)
				return Dictionary.dictionaryWithObjectsAndKeys(true, "active");
			else
				return null;
		}

		@Override
		public void loadSaveData(SaveGame game, Dictionary saveData) {
			// Restoring through setActive registers the multiplier again when the saved state was
			// active.
			setActive(Event.UPDATING, game, null, null, saveData.getBoolean("active"), false);
		}

		protected abstract void doDeactivate(SaveGame game);
		protected abstract void doActivate(SaveGame game);
	}

	public static class ExpMultiply extends Multiply {

		public ExpMultiply(Dictionary dictionary) {
			super(dictionary);
		}

		@Override
		protected void doDeactivate(SaveGame game) {
			game.experienceManager.removeExperienceMultiplier(this);
		}

		@Override
		protected void doActivate(SaveGame game) {
			game.experienceManager.addExperienceMultiplier(this, amount);
		}
	}

	public static class EnergyMultiply extends Multiply {

		public EnergyMultiply(Dictionary dictionary) {
			super(dictionary);
		}

		@Override
		protected void doDeactivate(SaveGame game) {
			game.energy.removeEnergyRegenerationMultiplier(this);
		}

		@Override
		protected void doActivate(SaveGame game) {
			game.energy.addEnergyRegenerationMultiplier(this, amount);
		}
	}

	public static class ChargeDurationMultiply extends Multiply {
		private int whichBall;

		public ChargeDurationMultiply(Dictionary dictionary) {
			super(dictionary);
			determineBall(dictionary);
		}

		@Override
		protected void doDeactivate(SaveGame game) {
			BowlingBall.getSpecialBalls()[whichBall].removeChargeDurationMultiplier(game, this);
		}

		@Override
		protected void doActivate(SaveGame game) {
			BowlingBall.getSpecialBalls()[whichBall].addChargeDurationMultiplier(game, this, amount);
		}

		/**
		 * The registration is moved from the old special ball to the newly configured one before
		 * the base Multiply update, which may then re-register for an amount change.
		 */
		@Override
		public boolean update(SaveGame game, Dictionary properties) {
			if(active)
				doDeactivate(game);
			determineBall(properties);
			if(active)
				doActivate(game);
			return super.update(game, properties);
		}

		private void determineBall(Dictionary dictionary)
		{
			// index into BowlingBall.getSpecialBalls(), chosen by the length of the ball name
			int length = dictionary.getString("ball").length();
			if(length == "bomb".length())
				whichBall = 2;
			else if(length == "split".length())
				whichBall = 1;
			else
				whichBall = 0;
		}
	}

	public static class ChangeStats extends SpecialEffect
	{

		float power, hook, control;

		public ChangeStats(Dictionary properties) 
		{
			update(null, properties);
		}

		@Override
		public void setActive(Event event, SaveGame game, GameContext context, BowlingBall ball, boolean active, boolean fromCopy) 
		{
			// The stored stats are passed on deactivation too, with the flag telling the ball to
			// drop the override.
			ball.setStatOverride(active, power, hook, control);
		}

		@Override
		public boolean update(SaveGame game, Dictionary properties) 
		{
			power = properties.getFloat("power");
			hook = properties.getFloat("hook");
			control = properties.getFloat("control");
			return super.update(game, properties);
		}
	}

	public static class ChallengeInfo extends SpecialEffect
	{
		private String key;

		public ChallengeInfo(Dictionary dictionary)
		{
			update(null, dictionary);
		}

		@Override
		protected void activated(BowlingBall ball, GameContext context) {
			// Increments a per-game counter under the configured key; nothing happens outside a
			// game that has active game data.
			ActiveGameData data = context.gameData();
			if (data != null) {
				data.setChallengeInfo(key, data.getChallengeInfo(key)+1);
			}
		}

		@Override
		public boolean update(SaveGame game, Dictionary properties) 
		{
			key = properties.getString("key");
			return super.update(game, properties);
		}

	}

	public static class EnergyMax extends Multiply
	{

		public EnergyMax(Dictionary dictionary) {
			super(dictionary);
		}

		@Override
		protected void doDeactivate(SaveGame game) {
			game.energy.removeEnergyMaxMultiplier(this);
		}

		@Override
		protected void doActivate(SaveGame game) {
			game.energy.addEnergyMaxMultiplier(this, amount);
		}
	}

	public static class PayoutMultiply extends Multiply
	{
		private boolean forChallenges;
		private final Circuit.CircuitType circuitType;

		/**
		 * With "challenges" set the multiplier applies to challenge payouts; otherwise it applies
		 * to the circuit whose identifier matches "circuit" ignoring case, and circuitType stays
		 * null when none matches.
		 */
		public PayoutMultiply(Dictionary dictionary) {
			super(dictionary);
			forChallenges = dictionary.getBoolean("challenges");
			Circuit.CircuitType tempType = null;
			if (! forChallenges) {
				String identifier = dictionary.getString("circuit");
				for (Circuit.CircuitType circuit : Circuit.CircuitType.values()) {
					if (circuit.getIdentifier().equalsIgnoreCase(identifier)) {
						tempType = circuit;
						break;
					}
				}
			}
			circuitType = tempType;
		}

		@Override
		protected void doDeactivate(SaveGame game) {
			if (forChallenges) {
				Tournament.removeChallengePayoutMultiplier(this);
			} else {
				Tournament.Reward.removeRewardPayoutMultiplier(this, circuitType);
			}
		}

		@Override
		protected void doActivate(SaveGame game) {
			if (forChallenges) {
				Tournament.addChallengePayoutMultiplier(this, amount);
			} else {
				Tournament.Reward.addRewardPayoutMultiplier(this, amount, circuitType);
			}
		}
	}

	public static class MultiplayerCost extends Multiply
	{
		public MultiplayerCost(Dictionary dictionary) {
			super(dictionary);
		}

		@Override
		protected void doDeactivate(SaveGame game) {
			game.multiplayer.removeEnergyFeeMultiplier(this);
		}

		@Override
		protected void doActivate(SaveGame game) {
			game.multiplayer.addEntryFeeMultiplier(this, amount);
		}
	}

	public static class ChangeSounds extends SpecialEffect
	{
		String newSounds;

		public ChangeSounds(Dictionary properties)
		{
			update(null, properties);
		}

		@Override
		public void setActive(Event event, SaveGame game, GameContext context, BowlingBall ball, boolean active, boolean fromCopy) 
		{
			// The sound set is looked up by name on every activation rather than when the
			// configuration is read.
			if(active)
				ball.setSoundOverride(BallSoundSet.getSoundSet(newSounds));
			else
				ball.setSoundOverride(null);
		}

		@Override
		public boolean update(SaveGame game, Dictionary properties) 
		{
			newSounds = properties.getString("newSounds");
			return super.update(game, properties);
		}
	}

	/**
	 * The type defaults to "exp"; an unknown type is logged and yields a plain SpecialEffect,
	 * which does nothing when activated. Mimic, LevelUp and Gild take no properties.
	 */
	public static SpecialEffect createSpecialEffect(Dictionary properties) {
		String type=properties.getString("type", "exp");
		if(type.equals("exp"))
			return new Exp(properties);
		if(type.equals("energy")) 
			return new Energy(properties);
		if(type.equals("charge"))
			return new Charge(properties);
		if(type.equals("tickets"))
			return new Tickets(properties);
		if(type.equals("pins"))
			return new Pins(properties);
		if(type.equals("midastouch"))
			return new MidasTouch(properties);
		if(type.equals("lightning"))
			return new Specialifier(SpecialType.LIGHTNING);
		if(type.equals("split"))
			return new Specialifier(SpecialType.SPLIT);
		if(type.equals("bomb"))
			return new Specialifier(SpecialType.BOMB);
		if(type.equals("crazy"))
			return new Specialifier(SpecialType.CRAZY);
		if(type.equals("mimic"))
			return new Mimic();
		if(type.equals("random"))
			return new RandomSpecial(properties);
		if(type.equals("lvlup"))
			return new LevelUp();
		if(type.equals("expmultiply"))
			return new ExpMultiply(properties);
		if(type.equals("gild"))
			return new Gild();
		if(type.equals("energymultiply"))
			return new EnergyMultiply(properties);
		if(type.equals("chargemultiply"))
			return new ChargeDurationMultiply(properties);
		if(type.equals("changestats"))
			return new ChangeStats(properties);
		if(type.equals("challengeinfo"))
			return new ChallengeInfo(properties);
		if(type.equals("energymax"))
			return new EnergyMax(properties);
		if(type.equals("payoutmultiply"))
			return new PayoutMultiply(properties);
		if(type.equals("multiplayercost"))
			return new MultiplayerCost(properties);
		if(type.equals("changesounds"))
			return new ChangeSounds(properties);
		Log.w("Unknown special effect type: %s", type);
		return new SpecialEffect();
	}

	protected SpecialEffect() {
	}

	public void loadSaveData(SaveGame game, Dictionary saveData) {
		// Subclasses that save data override this; reaching it only logs the instance and data.
		Log.w("Instance that does not know how to load data asked to load data. (instance=%s; data=%s)", this, saveData);
	}

	/**
	 * By default only activation has an effect; deactivation is ignored, which suits one-shot
	 * rewards.
	 */
	public void setActive(Event event, SaveGame game, GameContext context, BowlingBall ball, boolean active, boolean fromCopy) {
		if(active)
			activated(ball, context);
	}

	protected void activated(BowlingBall ball, GameContext context) {
	}

	/**
	 * Returns true only when the instance class matches the "type" string, so reloaded properties
	 * are applied in place only to an effect of the same kind; subclasses read their own fields
	 * and then defer to this check.
	 */
	public boolean update(SaveGame saveGame, Dictionary properties) {
		String type=properties.getString("type", "exp");
		if(type.equals("exp"))
			return(this instanceof Exp);
		if(type.equals("energy")) 
			return(this instanceof Energy);
		if(type.equals("charge"))
			return(this instanceof Charge);
		if(type.equals("tickets"))
			return(this instanceof Tickets);
		if(type.equals("pins"))
			return(this instanceof Pins);
		if(type.equals("midastouch"))
			return(this instanceof MidasTouch);
		if(type.equals("lightning"))
			return(this instanceof Specialifier);
		if(type.equals("split"))
			return(this instanceof Specialifier);
		if(type.equals("bomb"))
			return(this instanceof Specialifier);
		if(type.equals("mimic"))
			return(this instanceof Mimic);
		if(type.equals("random"))
			return(this instanceof RandomSpecial);
		if(type.equals("lvlup"))
			return(this instanceof LevelUp);
		if(type.equals("expmultiply"))
			return(this instanceof ExpMultiply);
		if(type.equals("gild"))
			return(this instanceof Gild);
		if(type.equals("energymultiply"))
			return(this instanceof EnergyMultiply);
		if(type.equals("chargemultiply"))
			return(this instanceof ChargeDurationMultiply);
		if(type.equals("changestats"))
			return(this instanceof ChangeStats);
		if(type.equals("challengeinfo"))
			return(this instanceof ChallengeInfo);
		if(type.equals("energymax"))
			return(this instanceof EnergyMax);
		if(type.equals("payoutmultiply"))
			return(this instanceof PayoutMultiply);
		if(type.equals("multiplayercost"))
			return(this instanceof MultiplayerCost);
		if(type.equals("changesounds"))
			return(this instanceof ChangeSounds);
		return false;
	}

	/**
	 * Null means the effect has no state to save.
	 */
	public Dictionary getSaveData() {
		return null;
	}
}
