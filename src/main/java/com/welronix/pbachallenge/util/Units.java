/*
 * Converts units by multiplying by fixed factors, e.g. 10 m/s gives 36 km/h and 22.37 mph.
 */
package com.welronix.pbachallenge.util;

public class Units {

    public static float metersPerSecondToKPH(float x) {
        return x * 3.6f;
    }

    public static float metersPerSecondToMPH(float x) {
        return x * 2.2369363f;
    }

    public static float degreesToRadians(float x) {
        return x * 0.017453292f;
    }

    public static float feetToM(float x) {
        return x * 0.3048f;
    }

    public static float inchToM(float x) {
        return x * 0.0254f;
    }

    /**
     * Unlike the others this returns a double.
     */
    public static double kgToPounds(float x) {
        return x * 2.20462f;
    }

    public static float poundToKg(float x) {
        return x * 0.45359236f;
    }
}
