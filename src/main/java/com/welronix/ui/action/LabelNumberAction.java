/*
 * Animates a number shown as text. The number goes either straight onto a Label or into an
 * AnimationSequence's TEXT property for one view info. The constructors hand the superclass a
 * single curve channel {start, end}, and update rounds each value it receives and writes it back
 * through the formatter. For constructors with no start value, prepareForFirstUpdate parses the
 * currently shown text with the same formatter, so the count continues from what is on screen.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.view.Label;
import com.welronix.util.Log;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class LabelNumberAction extends BezierAction {
    private boolean reset; // true if we're doing a count-up (first point not specified), false otherwise  
    /**
     * Rounding goes toward the end value, so counting from 0 to 10 shows 10 once the value passes
     * 9.0, and counting from 10 to 0 shows 0 once it drops below 1.0.
     */
    private boolean ceil; //true if we're rounding up, false if we're rounding down
    private Label label;
    private AnimationSequence labelSequence;
    private AnimatedViewInfo labelViewInfo;
    /**
     * The same formatter both writes and parses the text, so text written by update parses back on
     * a later run; with the US locale, 12345 is shown as "12,345".
     */
    private NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    protected LabelNumberAction(PLStateLoader loader){
        super(loader);
    }

    public LabelNumberAction(AnimationSequence sequence, AnimatedViewInfo info, float duration, int start, int end) {
        super(duration, new float[][]{{start, end}});
        this.labelSequence = sequence;
        this.labelViewInfo = info;
        this.ceil = end > start;
    }

    public LabelNumberAction(Label label, float duration, int start, int end) {
        super(duration, new float[][]{{start, end}});
        this.label = label;
        this.ceil = end > start;
    }

    public LabelNumberAction(AnimationSequence sequence, AnimatedViewInfo info, float duration, int end) {
        this(sequence, info, duration, 0, end);
        // The start of 0 passed above is only a placeholder; this flag makes prepareForFirstUpdate
        // replace it with the parsed current text.
        reset = true;
    }
    
    public LabelNumberAction(Label label, float duration, int end) {
        this(label, duration, 0, end);
        reset = true;
    }

    @Override
    public void initWithStateLoader(PLStateLoader loader){
        Log.tagD("LabelNumberAction", "Saving/Loading LabelNumberActions is not implemented");
    }

    @Override
    public void saveState(PLStateSaver saver){
        Log.tagD("LabelNumberAction", "Saving/Loading LabelNumberActions is not implemented");
    }

    /**
     * A replacement formatter should be set before the first update, because it is also the one
     * used to parse the starting text.
     */
    public void setNumberFormatter(NumberFormat formatter) {
        this.formatter = formatter;
    }

    public NumberFormat getNumberFormatter() {
        return formatter;
    }

    @Override
    protected void prepareForFirstUpdate() {
        if (reset) {
            try {
                String currentValue;
                // A null label means the action was built with a sequence and view info, so the
                // text is read from property index 0 of that sequence.
                if (label == null)
                    currentValue = labelSequence.getStringProperty(labelViewInfo, AnimationSequence.Property.TEXT, 0).toString();
                else
                    currentValue = label.getText().toString();
                // NumberFormat.parse reads a number from the start of the text and may ignore
                // trailing characters; text with no leading number throws ParseException and keeps
                // the 0 start.
                controlPoints[0][0] = formatter.parse(currentValue).floatValue();
                // The parsed start can lie on the other side of the end value. For example, text
                // "50" with an end of 10 flips this to rounding down.
                ceil = controlPoints[0][1] > controlPoints[0][0];
            } catch (ParseException e) {
                // the first point stays as it is if the current text isn't a number
            }
        }
    }

    @Override
    protected void update(float[] values){
        // The int cast keeps only whole numbers, so the formatter never shows decimals during the
        // count.
        int val = (int)(ceil ? Math.ceil(values[0]) : Math.floor(values[0]));
        String text = formatter.format(val);
        if (label == null)
            labelSequence.setProperty(labelViewInfo, AnimationSequence.Property.TEXT, 0, text);
        else
            label.setText(text);
    }
}
