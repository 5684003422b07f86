/*
 * Lists four taunt styles. fromInt clamps its input, so -3 gives ANGRY, 2 gives SAD and 9 gives
 * SHOCKED.
 */
package com.welronix.pbachallenge.game;

public enum TauntStyle {
    ANGRY,
    CELEBRATE,
    SAD,
    SHOCKED;

    public static TauntStyle fromInt(int type){
        TauntStyle[] allStyles = TauntStyle.values();
        if(type <= 0) {
            return allStyles[0];
        } else if (type >= allStyles.length){
            return allStyles[allStyles.length - 1];
        } else{
            return allStyles[type];
        }
    }
}
