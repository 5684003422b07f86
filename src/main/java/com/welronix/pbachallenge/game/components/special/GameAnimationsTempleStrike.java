/*
 * Keeps the base setter animation and changes only the drop depth and timing.
 */
package com.welronix.pbachallenge.game.components.special;

public class GameAnimationsTempleStrike extends GameAnimsSpecial
{
	@Override
	protected void setSetterValues() { 
		setterDownY = -1.2681453f; setterDownTime = 1.5f; setterUpTime=1.5f; 
	}
}
