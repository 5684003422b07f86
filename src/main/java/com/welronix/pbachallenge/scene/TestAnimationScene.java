/*
 * Debug menu in one column whose buttons each trigger a game effect to view: a random background
 * colour, a sample dialog, tournament overview screens, the top bar toggle, energy, ticket, pin
 * and experience changes, and resets of level and ball ownership. update scales the frame time by
 * CheatCodes.timeDistortionFactor, so this scene's animations run faster or slower.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.CurrencyManager;
import com.welronix.pbachallenge.game.EnergyManager;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.TournamentOverviewScreen;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.RGBAColor;
import com.welronix.util.Random;

public class TestAnimationScene extends SimpleMenuScene {

	public TestAnimationScene() {
		addButtons("Change Backgrnd","Show Dialog","Tournament 1-1","Tournament 2-1","Tournament 2-2","Tournament 2-3","Tournament 2-4", "Top Bar", "Spend Energy", "Award Energy", "Spend Tickets", "Award Tickets", "Spend Pins", "Award Pins", "Gain XP", "Gain More XP", "Even More XP", "Reset Level", "Reset Balls");

		// Index 1 is the "Show Dialog" button, widened after layout; its position was already set,
		// so it is not recentred.
		AnimationButton aButton = (AnimationButton) this.scrollView.getContentView().getSubviewAtIndex(1);
		aButton.setWidth(aButton.getWidth() * 2.0f);
		
		setBackgroundColor(0.5f, 0.5f, 0.5f, 1.0f);
	}
	
	Animation dialogAnimation;
	AnimationView dialogAnimationView;
	
	void Change_Backgrnd() {
		float hue = Random.sharedRandom.nextFloat(360.0f);
		float saturation = Random.sharedRandom.nextFloat();
		float value = Random.sharedRandom.nextFloat();
		
		// Squaring and subtracting from 1 pushes draws from 0 to 1 towards 1, e.g. 0.5 becomes
		// 0.75, favouring strong, bright colours.
		saturation = 1 - saturation * saturation;
		value = 1 - value * value;
		
		this.setBackgroundColor(RGBAColor.createRGBAColorFromHSV(hue, saturation, value, 1.0f));
	}
	
	
	void Tournament_1_1() {
		// Indexes are zero-based, so "Tournament 2-3" maps to circuit 1, tournament 2.
		this.tournament(0, 0);
	}

	void Tournament_2_1() {
		this.tournament(1, 0);
	}

	void Tournament_2_2() {
		this.tournament(1, 1);
	}

	void Tournament_2_3() {
		this.tournament(1, 2);
	}

	void Tournament_2_4() {
		this.tournament(1, 3);
	}

	private void tournament(int circuitIndex, int tournamentIndex) {
		Circuit circuit = Circuit.getCircuit(circuitIndex);
		Tournament tournament = circuit.getTournament(tournamentIndex);
		// A new game state is built for the tournament, and its overview is added on top of this
		// scene rather than pushed as a scene.
		GameState gameState = new GameState(new GameSeries.TournamentGameSeries(tournament));
		this.addSubview(new TournamentOverviewScreen(gameState));
	}

	void Show_Dialog() {
		AnimationDialog.showDialog("Insufficient *", "You haven't enough *", "Acquire > now?", "Yup", "Nope");
	}
	
	void Top_Bar() {
		TopBar.setTopBarShowing(!TopBar.isTopBarShowing());
	}

	void Spend_Energy() {
		EnergyManager.spendEnergy(25);
	}

	void Award_Energy() {
		EnergyManager.awardEnergy(25);
	}

	void Spend_Tickets() {
		// The three trailing arguments are passed as null.
		CurrencyManager.spendTickets(25, null, null, null);
	}

	void Award_Tickets() {
		CurrencyManager.awardTickets(25);
	}

	void Spend_Pins() {
		CurrencyManager.spendPins(25, null, null, null);
	}

	void Award_Pins() {
		CurrencyManager.awardPins(25);
	}

	void Gain_XP() {
		HumanPlayer.getSharedHumanPlayer().awardExperience(50);
	}
	void Gain_More_XP() {
		HumanPlayer.getSharedHumanPlayer().awardExperience(500);
	}
	void Even_More_XP() {
		HumanPlayer.getSharedHumanPlayer().awardExperience(1000);
	}
	
	void Reset_Level() {
		// Awards minus the current experience, bringing it back to zero.
		HumanPlayer.getSharedHumanPlayer().awardExperience(-HumanPlayer.getSharedHumanPlayer().getExperience());
	}
	
	void Reset_Balls() {
		for (BowlingBall ball : BowlingBall.getBowlingBalls()) {
			ball.setOwned(false);
		}
		
		// The three special balls are reset apart from the getBowlingBalls list.
		BowlingBall.getBombBall().setOwned(false);
		BowlingBall.getSplitBall().setOwned(false);
		BowlingBall.getLightningBall().setOwned(false);
	}
	
	@Override
	protected void update(float dt) {
		// A factor of 2 passes twice the elapsed time to the base update.
		super.update(CheatCodes.timeDistortionFactor * dt);
	}
}
