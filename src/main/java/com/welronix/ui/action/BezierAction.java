/*
 * Animates one or more float values along Bezier curves over a fixed duration. Each row of
 * controlPoints is one animated dimension, and every row has the same number of points, which sets
 * the curve's order. Each update advances the DurationAction clock, turns elapsed time into a
 * fraction, evaluates every row at that fraction into one shared buffer, and passes the buffer to
 * the subclass's update(float[]) hook. prepareForFirstUpdate runs before the first timed step, and
 * again after each rewind, so subclasses can capture start values. The control points and the
 * first-update flag are saved and restored through the property-list state saver.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.MathUtilities;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;
import java.util.List;

public abstract class BezierAction extends DurationAction {
    /**
     * One row per animated dimension. It is protected so subclasses can overwrite start points in
     * prepareForFirstUpdate before the first evaluation.
     */
    protected float[][] controlPoints;
    /**
     * One evaluated value per row. The same array is refilled and passed to update(float[]) on
     * every step, so a subclass that keeps a reference sees it change.
     */
    private float[] outputValues;
    /**
     * Set again by rewind, so prepareForFirstUpdate runs at the start of every playthrough.
     */
    private boolean firstUpdate = true;

    public BezierAction(float duration, float[][] controlPoints) {
        super(duration);
        if (controlPoints.length == 0) {
            throw new IllegalArgumentException(
                    "Bezier actions must have at least one array to animate over.");
        }
        // Every row must match row 0's length, because updateValues takes the curve order from row
        // 0 alone and indexes every row with it.
        int n = controlPoints[0].length;
        if (n == 0) {
            throw new IllegalArgumentException(
                    "Bezier action control arrays must have at least one value.");
        }
        for (int i = 1; i < controlPoints.length; i++) {
            if (controlPoints[i].length != n) {
                throw new IllegalArgumentException(
                        "Bezier action control arrays must all be the same length.");
            }
        }

        this.controlPoints = controlPoints;
        outputValues = new float[controlPoints.length];
    }

    /*
     * Called from the state loader to restore from an archive
     */
    protected BezierAction(PLStateLoader stateLoader) {
        super(stateLoader);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);

        // Each element that convertToFloat cannot read becomes 0. outputValues is then re-sized to
        // the restored row count.
        List<List> controlPointList = stateLoader.getSavedList("controlPoints");
        List[] controlPointsList = controlPointList.toArray(new List[controlPointList.size()]);
        controlPoints = new float[controlPointsList.length][];
        for (int x = 0; x < controlPoints.length; x++) {
            List list = controlPointsList[x];
            controlPoints[x] = new float[list.size()];
            for (int y = 0; y < controlPoints[x].length; y++) {
                controlPoints[x][y] = PropertyListFetcher.convertToFloat(list.get(y), 0.0F);
            }
        }
        outputValues = new float[controlPoints.length];

        // The flag is restored so that an action resumed mid-animation does not capture its start
        // values a second time.
        firstUpdate = stateLoader.getBoolean("firstUpdate");
    }

    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        super.saveState(stateSaver);

        List<List<Float>> boxedControlPoints = new ArrayList<List<Float>>(controlPoints.length);
        for (int x = 0; x < controlPoints.length; x++) {
            float[] line = controlPoints[x];
            List<Float> boxedLine = new ArrayList<Float>(line.length);
            boxedControlPoints.add(boxedLine);
            for (int y = 0; y < line.length; y++) {
                boxedLine.add(line[y]);
            }
        }
        stateSaver.putEncodedList("controlPoints", boxedControlPoints);

        stateSaver.putBoolean("firstUpdate", firstUpdate);
    }

    @Override
    public void update(float dt) {
        // Once done, no further hook calls happen until a rewind.
        if (isDone()) {
            return;
        }
        if (firstUpdate) {
            firstUpdate = false;
            // The hook runs before the curve is evaluated, so start values it writes into
            // controlPoints are used on this very step.
            prepareForFirstUpdate();
        }
        super.update(dt);
        float pct;
        // With zero duration, elapsed is clamped to 0 and 0/0 would give NaN, so pct is forced to
        // 1 and the result jumps to each row's last point.
        if (duration != 0) {
            pct = elapsed / duration;
        } else {
            pct = 1f;
        }
        updateValues(pct);
        update(outputValues);
    }
    
    private void updateValues(float pct) {
        // Evaluates the Bezier curve given by each control point array at pct,
        // writing one output value per array.
        float[] parameterPoints = controlPoints[0];
        int order = parameterPoints.length;
        // A single point is a constant, so every step outputs it unchanged.
        if (order == 1) { // 0-order
            for (int dimension = 0; dimension < controlPoints.length; dimension++) {
                outputValues[dimension] = controlPoints[dimension][0];
            }
            return;
        } else if (order == 2) {
            for (int dimension = 0; dimension < controlPoints.length; dimension++) {
                // Linear interpolation: for the row {2, 6} at pct 0.25, the result is 2 + 0.25 * 4
                // = 3.
                outputValues[dimension] = controlPoints[dimension][0] + pct * (controlPoints[dimension][1] - controlPoints[dimension][0]);
            }
            return;
        } else if (order == 3) { // retain a special case for quadratic controls.
            // For the row {0, 10, 20} at pct 0.5, the result is 0.25*0 + 2*0.5*0.5*10 + 0.25*20 =
            // 10.
            float opct = 1-pct;
            float coefficient = opct*opct;
            for (int dimension = 0; dimension < controlPoints.length; dimension++) {
                outputValues[dimension] = coefficient*controlPoints[dimension][0] +
                    2*opct*pct*controlPoints[dimension][1] +
                    pct*pct*controlPoints[dimension][2];
            }
            return;
        }
        int n = parameterPoints.length-1;
        
        // generic
        for (int i = 0; i < controlPoints.length; i++) {
            outputValues[i] = 0;
        }
        float opct = 1-pct;
        // Sums each point k times the weight (1-pct)^(n-k) * pct^k * MathUtilities.binomial(n, k),
        // accumulating into the buffer that was zeroed just above.
        for (int k = 0; k <= n; k++) {
            float coefficient = (float)Math.pow(opct, n-k) * (float)Math.pow(pct, k) * MathUtilities.binomial(n, k);
            for (int dimension = 0; dimension < controlPoints.length; dimension++) {
                outputValues[dimension] += coefficient * controlPoints[dimension][k];
            }
        }
    }
    
    protected void prepareForFirstUpdate() {
    }

    protected abstract void update(float[] values);

    /** WARNING: your update() method has to handle repeating itself as the action is restarted */
    @Override
    public void rewind() {
        firstUpdate = true;
        super.rewind();
    }
}
