/*
 * Draws pins with a space shader that animates over time and can dissolve. Knocked-over pins fade
 * out, and new racks fade back in one pin after another. configurePinModels builds a config for
 * each pin, with a dissolve action and a delayed resolve action, all indexed by pin. It also
 * registers one shared animation action that advances every config's time. The hooks then start,
 * stop and rewind these per-pin actions. swapPin swaps the three arrays together, so a pin's
 * config and its actions stay matched when pins change places.
 */
package com.welronix.pbachallenge.object.pinmanagers;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.object.PinModel;
import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.GildedPinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.SpacePinLightingConfig;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DurationAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.gl.CubeMap;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.CollectionUtil;
import com.welronix.util.RGBAColor;

import java.util.List;

public class Space extends PinManager {
    /**
     * Combines the ten per-pin animation actions. It is registered once as a decoration action.
     */
    private Action spaceAnimationAction;
    /**
     * One config per pin, changed by that pin's actions and swapped with them in swapPin.
     */
    private SpacePinLightingConfig[] spacePinConfigs;

    // Reset and knocked-over actions will interrupt each other, so only one of them can be
    // scheduled at a time. We want to make sure the one currently running gets removed, which needs
    // a separate reference to the action.
    private Action[] spaceDissolvingActions;
    private Action[] spaceResolvingActions;

    public Space(AlleyView alley) {
        super(alley);
    }

    @Override
    public void configurePinModels(List<PinModel> pins, Location location) {
        Program spacePinProgram = ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.SPACE_PIN_LIGHTING);
        // All three arrays are rebuilt on every call, replacing any actions from an earlier
        // configuration.
        spacePinConfigs = new SpacePinLightingConfig[10];
        spaceDissolvingActions = new Action[10];
        spaceResolvingActions = new Action[10];
        Action[] spaceAnimationActions = new Action[10];
        RGBAColor diffuseColor = this.getDiffuseColor(location);
        RGBAColor ambientColor = this.getAmbientColor(location);
        RGBAColor specularColor = this.getSpecularColor(location);
        Program gildedPinProgram = createGildedPinProgram();
        GildedPinLightingConfig gildedPinConfig = createGildedPinLightingConfig();
        CubeMap gildedTexture = createGildedPinTexture(location);
        Texture2D normalTexture = location.getAlleyTexture();
        for (int i = 0; i < 10; i++) {
            SpacePinLightingConfig config;
            config = (SpacePinLightingConfig) ShaderManager.getInstance().createConfigForProgram(
                    ShaderManager.ShaderProgramType.SPACE_PIN_LIGHTING);
            config.setDiffuseColor(diffuseColor);
            config.setAmbientColor(ambientColor);
            config.setSpecularColor(specularColor);

            spacePinConfigs[i] = config;

            // Dissolving runs from 0 to 1 over 0.5 s.
            Action dissolveAction = SpacePinChangeSolvencyAction.dissolveConfig(config, 0.5f);
            spaceDissolvingActions[i] = dissolveAction;
            // Each pin waits longer before resolving, so pins reappear in turn. Pin 0 starts after
            // 0.8 s and pin 9 after 1.7 s, then each resolves from 1 to 0 over 0.5 s.
            Action resolveAction = new WaitAction(0.8f + i / 10f).then(SpacePinChangeSolvencyAction.resolveConfig(config,
                    0.5f));
            spaceResolvingActions[i] = resolveAction;
            Action spaceAnimationAction = new SpacePinAnimateAction(config);
            spaceAnimationActions[i] = spaceAnimationAction;

            // Seeds each pin's time with a different value between -1 and 1, so the animation is
            // not in step across pins.
            config.setTime((float) Math.sin(i * 41389));

            PinModel pinModel = pins.get(i);
            pinModel.setGildedProgram(gildedPinProgram, gildedPinConfig);
            pinModel.setGildedTexture(gildedTexture);
            pinModel.setNormalProgram(spacePinProgram, config);
            pinModel.setNormalTexture(normalTexture);
            pinModel.setBlendingEnabled(true);
        }
        // The combined animation starts here and only needs to be added once.
        spaceAnimationAction = new CompositeAction(spaceAnimationActions);
        alley.addDecorationAction(spaceAnimationAction);
    }

    @Override
    public void swapPin(int index1, int index2) {
        // All three arrays are swapped so that a pin's actions keep driving its own config after
        // the move.
        CollectionUtil.swap(spacePinConfigs, index1, index2);
        CollectionUtil.swap(spaceDissolvingActions, index1, index2);
        CollectionUtil.swap(spaceResolvingActions, index1, index2);
    }

    @Override
    public void resetPin(int pinIndex) {
        // Stops a running fade-out, then shows the pin at once with dissolve amount 0. The resolve
        // action is left alone.
        alley.removeAction(spaceDissolvingActions[pinIndex]);
        spacePinConfigs[pinIndex].setDissolveAmount(0);
    }

    @Override
    public void pinKnockedOver(int pinIndex) {
        // The two actions would fight over the same dissolve amount, so the fade-in is removed
        // before the fade-out starts.
        alley.removeAction(spaceResolvingActions[pinIndex]);
        Action action = spaceDissolvingActions[pinIndex];
        // Rewinding restarts the reused action from the beginning instead of the point where it
        // last stopped.
        action.rewind();
        alley.addAction(action);
    }

    @Override
    public void setupPins() {
        for (int i = 0; i < 10; i++) {
            // Every pin is hidden at once, then fades back in on its own delay.
            spacePinConfigs[i].setDissolveAmount(1);
            alley.removeAction(spaceDissolvingActions[i]);
            // Each resolve action starts with its wait step, so the delay applies again after
            // being rewound.
            Action action = spaceResolvingActions[i];
            action.rewind();
            alley.addAction(action);
        }
    }

    /*
     * Advances the time value of a space pin config.
     */
    private static class SpacePinAnimateAction extends DurationAction {
        SpacePinLightingConfig config;

        public SpacePinAnimateAction(SpacePinLightingConfig config) {
            // An infinite duration keeps this running until it is finished explicitly.
            super(Float.POSITIVE_INFINITY);
            this.config = config;
        }

        @Override
        public void finish() {
            // Marks the action done so the endless time update can be stopped.
            setDone();
        }

        @Override
        public void update(float dt) {
            // Time keeps growing by the frame step dt; nothing here resets it.
            config.setTime(config.getTime() + dt);
        }
    }

    /*
     * Changes the dissolve amount of a space pin config.
     */
    private static class SpacePinChangeSolvencyAction extends BezierAction {
        private SpacePinLightingConfig config;

        public static SpacePinChangeSolvencyAction dissolveConfig(SpacePinLightingConfig config, float duration) {
            return new SpacePinChangeSolvencyAction(duration, config, 0, 1);
        }

        public static SpacePinChangeSolvencyAction resolveConfig(SpacePinLightingConfig config, float duration) {
            return new SpacePinChangeSolvencyAction(duration, config, 1, 0);
        }

        private SpacePinChangeSolvencyAction(float duration, SpacePinLightingConfig config, float startVal, float endVal) {
            // A single animated value moves from startVal to endVal; BezierAction supplies the
            // value over time from these control points.
            super(duration, new float[][] { { startVal, endVal } });
            this.config = config;
        }

        @Override
        protected void prepareForFirstUpdate() {
            // Sets the start value before the first step, so a rewound action begins from its
            // start instead of the last value left behind.
            config.setDissolveAmount(controlPoints[0][0]);
        }

        @Override
        protected void update(float[] args) {
            // args[0] is the current value of the single animated value, written straight to the
            // shader config.
            config.setDissolveAmount(args[0]);
        }
    }

}
