/*
 * Keeps the base setter animation and changes only the drop depth and timing.
 */
package com.welronix.pbachallenge.game.components.special;

public class GameAnimsBlackbeard extends GameAnimsSpecial
{
	@Override
	protected void setSetterValues() { 
		setterDownY = 0.7222744f; setterDownTime = 1.5f; setterUpTime=1.5f; 
	}
}
