package com.welronix.pbachallenge.game.data;

import com.welronix.util.MathUtilities;

public class Bracket {
	private int playerCount;
	private int totalRounds;
	private int[] bracket;
	
	public Bracket(int numberOfPlayers) {
		playerCount = numberOfPlayers;
		totalRounds = MathUtilities.log2(numberOfPlayers);
		bracket = makeBracket();
	}
		
	public int getNumberOfRounds() {
		return totalRounds;
	}
	
	public int getNumberOfGamesInRound(int round) {
		// With 8 players, round 0 has 4 games, round 1 has 2 and round 2 has 1.
		return playerCount / (int)Math.pow(2, round+1);
	}
	
	public int getPlayer(int round, int game, int slot) {
		return bracket[getBracketIndex(round, game, slot)];
	}
	
	public void setPlayer(int round, int game, int slot, int player) {
		bracket[getBracketIndex(round, game, slot)] = player;
	}
	
	//index into the padded bracket.  Note the player must be set at round 0 before winner matchups in round 1 are filled in
	private int getBracketIndex(int round, int game, int slot) {
		// playerCount - (playerCount>>round) games come before the round; with 8 players, round 1
		// starts at game 4 (index 8) and the champion slot is index 14.
		return ( 2 * ( game + ( playerCount - 1 - ( (playerCount>>round) - 1) ) ) + slot );
	}
	
	public void setWinner(int round, int game, int winner) {
		// The winner of game g moves to game g/2 of the next round, slot g%2, so game 3 feeds game
		// 1, slot 1.
		setPlayer(round+1, game/2, game%2, winner);
	}
	
	public int getWinner(int round, int game) {
		return getPlayer(round+1, game/2, game%2);
	}

	
	//this is the ugly part
	private int[] makeBracket() {
		int start = 2*(playerCount-1);
		int[] bracket = new int[start + 1]; //the +1 is for the final winner slot
		int bracketPtr = playerCount - 1;
		
		//start with the seeds in the last round, and fill in opponents for them
		bracket[start] = 0; //the last slot is the top seed
		int seed = 0;
		int pad = playerCount;
		// Seeds are placed from the final backward. Each game's slot 0 copies the seed expected to
		// reach the next round, and slot 1 gets pad-1 minus it, so each pair sums to the round's
		// player count less one. With 8 players, round 0 pairs 0-7, 3-4, 1-6 and 2-5. Later rounds
		// start filled with those favourites until setWinner overwrites them.
		for (int currentRound = totalRounds - 1; currentRound >= 0; currentRound--) {
			int numGamesInCurrentRound = playerCount / (int)Math.pow(2, currentRound+1);
			bracketPtr -= numGamesInCurrentRound;
			//now bracketPtr is the start in the bracket array of the current round, so we can start filling in data there
			
			pad = 2*numGamesInCurrentRound;			
			for (int game = 0; game < numGamesInCurrentRound; game++) {
				int opp;
				// This reads the next round's slot at position game, since that round begins right
				// after this one.
				opp = bracket[2*(bracketPtr + numGamesInCurrentRound) + game];
				seed = (bracketPtr + game)*2;
				bracket[seed] = opp;
				
				seed++;
				bracket[seed] = pad - opp - 1;
			}
		}
		
		return bracket;
	}
	
	
	
	//who the given player faces in the given round
	public int getOpponent(int player, int round) {
		int numGames = getNumberOfGamesInRound(round);

		int start = getBracketIndex(round, 0, 0);
		int end = start + 2*numGames;
		for (int i = start; i < end; i++) {
			if (bracket[i] == player) {
				// Odd slots are second in their game, so the opponent sits just before; even slots
				// have it just after.
				if (i % 2 == 1)
					return bracket[i-1];
				else
					return bracket[i+1];
			}
		}
		
		//we don't belong in this round
		return -1;
	}
	
	public int getPreviousGame(int playerFightingIn, int roundFightingIn, int game) {
		return game * 2 + playerFightingIn;
	}
}
