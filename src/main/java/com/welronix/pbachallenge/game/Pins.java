/*
 * Records which of the ten bowling pins stand, either as booleans indexed 0 to 9 or as an int
 * whose bit i is pin index i, and analyses those layouts. The diagram shows the index layout: pin
 * 0 at the front, then rows of two, three and four pins behind it. PIN_ADJACENCY_LIST says which
 * pins touch, and standingPinsConnectedToPin flood-fills over it; isSplit and the group methods
 * build on that fill. A static initializer computes each pin's 3D centre once from
 * BowlingSimulation constants, and the location getters read from that table.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.util.Point3D;

public class Pins {
	/*
	 *       6   7   8   9
	 *        3   4   5
	 *         1   2       
	 *          0          
	 * 
	 *             
	 *         =========  
	 */
	
	public static final int PIN1 = 1;
	/**
	 * PINn is the bit for index n-1, e.g. PIN10 = 1 << 9; ALL_PINS sets all ten bits.
	 */
	public static final int PIN2 = 2;
	public static final int PIN3 = 4;
	public static final int PIN4 = 8;
	public static final int PIN5 = 16;
	public static final int PIN6 = 32;
	public static final int PIN7 = 64;
	public static final int PIN8 = 128;
	public static final int PIN9 = 256;
	public static final int PIN10 = 512;
	public static final int ALL_PINS = 1023;
	
	private static final Point3D[] PIN_LOCATIONS = new Point3D[10];
	
	static {
		// Runs at class load, so PIN_LOCATIONS is filled before any getter can read it.
		for (int i = 0; i < 10; i++) {
            Point3D location = new Point3D();
            PIN_LOCATIONS[i] = location;
            calculatePinCenter(i, location);
        }
	}
	
	/**
	 * Scratch array reused by isSplit(int) so the int form allocates nothing; its contents are
	 * replaced on each call.
	 */
	private static final boolean[] TEMP_PIN_BOOLS = new boolean[10];
	
	/**
	 * Row i lists the indexes touching pin i; every pair appears in both rows, e.g. 0 lists 4 and
	 * 4 lists 0.
	 */
	private static final int[][] PIN_ADJACENCY_LIST = new int[][] {
		{1, 2, 4},
		{0, 2, 3, 4, 7},
		{0, 1, 4, 5, 8},
		{1, 4, 6, 7},
		{0, 1, 2, 3, 5, 7, 8},
		{2, 4, 8, 9},
		{3, 7},
		{1, 3, 4, 6, 8},
		{2, 4, 5, 7, 9},
		{5, 8}
	};
	
	/**
	 * Returns the group holding the lowest-index standing pin, or 0 when none stand.
	 */
	public static int getAnyPinGroup(boolean[] pins) {
		for (int i = 0; i < 10; i++) {
			if (pins[i]) {
				return standingPinsConnectedToPin(pins, i);
			}
		}
		return 0;
	}
	
	/**
	 * pinNum is an index 0-9, not one of the PINn bit values.
	 */
	public static boolean getPin(int pinBits, int pinNum) {
		return ((pinBits & (1 << pinNum)) != 0);
	}

    public static int setPin(int pinBits, int pinNum, boolean isStanding) {
        if (isStanding) {
            return pinBits | (1 << pinNum);
        } else {
            return pinBits & (~(1 << pinNum));
        }
    }

	public static int boolsToInt(boolean[] pins) {
		int pinBits = 0;
		
		for (int i = 0; i < 10; i++) {
			// Reads from pins[9] down to pins[0], shifting left each time, so pins[i] ends at bit
			// i; e.g. only pins[0] and pins[3] true gives 0b1001 = 9.
			pinBits = (pinBits << 1) | (pins[10 - 1 - i] ? 1 : 0);
		}
		
		return pinBits;
	}
	
	/**
	 * Fills the caller's array, which needs ten slots, putting bit i in pinBool[i], and returns
	 * that same array; bits above 9 are ignored.
	 */
	public static boolean[] intToBools(int pins, boolean[] pinBool) {
		for (int i = 0; i < 10; i++) {
			pinBool[i] = ((pins & 1) != 0);
			pins = pins >>> 1;
		}
		
		return pinBool;
	}

	/**
	 * Only bits 0-9 are counted.
	 */
	public static int countPins(int pins) {
		int pinCount = 0;
		
		for (int i = 0; i < 10; i++) {
			if (getPin(pins, i)) {
				pinCount++;
			}
		}
		
		return pinCount;
	}
	
	/*
	 *       6   7   8   9
	 *        3   4   5
	 *         1   2       
	 *          0          
	 * 
	 *             
	 *         ========= 
	 */
	
	public static void printPins(boolean[] pins) {
		// Prints the back row first so the output matches the diagram above.
		System.out.println((pins[6] ? "O" : "-") + "   " + (pins[7] ? "O" : "-") + "   " + (pins[8] ? "O" : "-") + "   " + (pins[9] ? "O" : "-"));
		System.out.println("  " + (pins[3] ? "O" : "-") + "   " + (pins[4] ? "O" : "-") + "   " + (pins[5] ? "O" : "-"));
		System.out.println("    " + (pins[1] ? "O" : "-") + "   " + (pins[2] ? "O" : "-"));
		System.out.println("      " + (pins[0] ? "O" : "-"));
	}
	
	public static boolean isSplit(int pins) {
		return isSplit(intToBools(pins, TEMP_PIN_BOOLS));
	}
	
	/**
	 * Once the head pin is down, a split is either standing pins in more than one group, or two
	 * neighbouring pins in a row standing while the pin between them in the row ahead is down. In
	 * row 1 that front pin is the head pin, so pins 1 and 2 standing together always count.
	 * Example: only 6 and 9 standing, the fill from 6 gives 64, not 576, so it is a split.
	 */
	public static boolean isSplit(boolean[] pins) {
		//if the head pin is standing, it is not a split
		if (pins[0]){
			return false;
		}
		if (!pinsConnected(pins)) {
			return true;
		}
		if (pinDownInFront(pins, 1, 2)) {
			return true;
		}
		if (pinDownInFront(pins, 3, 3)) {
			return true;
		}
		if (pinDownInFront(pins, 6, 4)) {
			return true;
		}
		return false;
	}
	
	private static boolean pinsConnected(boolean[] pins) {
		for (int i = 0; i < 10; i++) {
			if (pins[i]) {
				// Connected means the fill from the first standing pin already covers every
				// standing pin.
				return (standingPinsConnectedToPin(pins, i) == boolsToInt(pins));
			}
		}
		// No standing pins counts as connected.
		return true;
	}
	
	public static int standingPinsConnectedToPin(boolean[] pins, int pin) {
		return standingPinsConnectedToPin(pins, pin, 0);
	}
	
	/**
	 * Depth-first fill. The visited bit in already stops revisits and so endless recursion; a pin
	 * that is down or already visited returns the mask unchanged, so a down start pin gives 0.
	 */
	private static int standingPinsConnectedToPin(boolean[] pins, int pin, int already) {
		if (((already & (1 << pin)) == 0) && pins[pin]) {
			already |= (1 << pin);
			for (int otherPin: PIN_ADJACENCY_LIST[pin]) {
				already = standingPinsConnectedToPin(pins, otherPin, already);
			}
		}
		
		return already;
	}
	
	public static int countLargestPinGroup(boolean[] pins) {
		return countPins(getLargestPinGroup(pins));
	}
	
	/**
	 * Fills from every standing pin, recomputing shared groups; strict > keeps the first group
	 * found on ties. Returns 0 with no standing pins.
	 */
	public static int getLargestPinGroup(boolean[] pins) {
		int largest = 0;
		int largestCount = 0;
		for (int i = 0; i < 10; i++) {
			if (pins[i]) {
				int thisOne = standingPinsConnectedToPin(pins, i);
				int count = countPins(thisOne);
				if (count > largestCount) {
					largest = thisOne;
					largestCount = count;
				}
			}
		}
		return largest;
	}
	
	/**
	 * start is a row's first index and length its pin count, so pins[i - length] is the pin
	 * directly ahead of and between pins i-1 and i. Example: row 2 (start 3, length 3) with 4 and
	 * 5 standing checks pins[2].
	 */
	private static boolean pinDownInFront(boolean[] pins, int start, int length) {
		boolean previousPin = false;
		for (int i = start; i < start + length; i++) {
			boolean thisPin = pins[i];
			if (thisPin && previousPin) {
				//two neighbouring pins are standing in this row, 
				//check the pin in front of both of them
				boolean frontPin = pins[i - length];
				if (!frontPin) {
					return true;
				}
			}
			previousPin = thisPin;
		}
		
		return false;
	}
	
	private static void calculatePinCenter(int pin, Point3D location) {
		/*
		 *       6   7   8   9
		 *        3   4   5
		 *         1   2       
		 *          0          
		 * 
		 *             
		 *         ========= 
		 * */
		int row = 0;
		// Peels off whole rows to turn the index into a row and a position in it; pin 6 goes 6, 5,
		// 3, 0, ending at row 3, position 0.
		while (pin > row) {
			row++;
			pin -= row;
		}
		// Offset from the row's middle in pin spacings: row 3, position 0 gives 1.5, and the sign
		// flip below puts that pin at -1.5 spacings on x. Each row sits one ROW_SPACING further
		// along -z from PIN_ZERO_Z.
		float x = ((row / 2f) - pin) * BowlingSimulation.PIN_SPACING;
		float y = BowlingSimulation.PIN_Y;
		float z = -row * BowlingSimulation.ROW_SPACING + BowlingSimulation.PIN_ZERO_Z;
		
		location.x = -x;
		location.y = y;
		location.z = z;
	}

	/**
	 * Returns the stored table entry itself, so changing the returned point changes every later
	 * lookup; the two-argument form copies instead.
	 */
	public static Point3D getPinCenter(int pin) {
		return PIN_LOCATIONS[pin];
	}

    public static void getPinCenter(int pin, Point3D location) {
        location.x = PIN_LOCATIONS[pin].x;
        location.y = PIN_LOCATIONS[pin].y;
        location.z = PIN_LOCATIONS[pin].z;
    }

    public static Point3D getAveragePinLocation(int pins) {
		return getAveragePinLocation(pins, null);
	}

	/**
	 * Averages x and z of the set pins and takes y from pin 0, writing into outPin or a new point.
	 * Example: PIN2 | PIN3 (indexes 1 and 2) sit at -0.5 and +0.5 spacings, giving x = 0 and their
	 * row's z. With no pins set, count is 0 and x and z become NaN.
	 */
	public static Point3D getAveragePinLocation(int pins, Point3D outPin) {
		float x = 0;
		float z = 0;
		int count = 0;
		for (int i = 0; i < 10; i++) {
			if ((pins & (1 << i)) != 0) {
				x += PIN_LOCATIONS[i].x;
				z += PIN_LOCATIONS[i].z;
				count++;
			}
		}
		
		if (outPin == null) {
			outPin = new Point3D();
		}
		outPin.set(x / count, PIN_LOCATIONS[0].y, z / count);
		return outPin;
	}
}
