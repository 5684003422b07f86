/*
 * Sets up cosmic-themed pins, each coloured from the location's "pinColors" list, plus decorative
 * copies of the rack on the neighbouring lanes. configurePinModels fills cosmicLightingConfigs,
 * and makeRandomColorOrder divides ten pins by that array's length, so configurePinModels must run
 * before makeRandomColorOrder or setupPins. Each call of setupPins draws a fresh random colour
 * order and applies it to the alley's ten pins. Every real pin shares one gilded program, config
 * and cube map, as in the base class.
 */
package com.welronix.pbachallenge.object.pinmanagers;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.object.PinModel;
import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.CosmicPinFixedLightingConfig;
import com.welronix.pbachallenge.object.programconfig.CosmicPinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.GildedPinLightingConfig;
import com.welronix.pbachallenge.util.Units;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.gl.CubeMap;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Program;
import com.welronix.ui.objects.AtlasModel;
import com.welronix.ui.objects.AtlasObjectGroup;
import com.welronix.util.Point3D;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.RGBAColor;
import com.welronix.util.Random;

import java.util.List;

public class Cosmic extends PinManager {
    /**
     * Offset in metres between lane centres, converted from 65.56 inches; a neighbour lane at
     * offset x sits x times this from the main lane.
     */
    private static final float LANE_SPACING = Units.inchToM(65.56f);

    /**
     * One config per entry in "pinColors", indexed by colour. Its length sets how many colours
     * makeRandomColorOrder spreads over.
     */
    private CosmicPinLightingConfig[] cosmicLightingConfigs;

    public Cosmic(AlleyView alley) {
        super(alley);
    }

    @Override
    public void configurePinModels(List<PinModel> pins, Location location) {
        Program program = ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.COSMIC_PIN_LIGHTING);

        List diffuseColorList = location.getInfo().getList("pinColors");

        final int lanesOnLeft = location.getInfo().getInt("lanesOnLeft");
        final int lanesOnRight = location.getInfo().getInt("lanesOnRight");

        // The array takes its length from the colour list even when no configs are created, so
        // makeRandomColorOrder can still divide by the colour count.
        cosmicLightingConfigs = new CosmicPinLightingConfig[diffuseColorList.size()];
        RGBAColor[] colors = new RGBAColor[cosmicLightingConfigs.length];
        for (int i = 0; i < cosmicLightingConfigs.length; i++) {
            RGBAColor color = PropertyListFetcher.convertToColor(diffuseColorList.get(i), 1, 1, 1, 1);
            colors[i] = color;

            // Without OpenGL 2.0 the slot stays null, but the colour is still recorded, so the
            // ghost pins below still get their colours.
            if (!GLBridge.OPEN_GL_20)
                continue;

            CosmicPinLightingConfig config = (CosmicPinLightingConfig) ShaderManager.getInstance().createConfigForProgram(
                    ShaderManager.ShaderProgramType.COSMIC_PIN_LIGHTING);
            cosmicLightingConfigs[i] = config;

            config.setDiffuseColor(color);
            // Ambient is the diffuse colour scaled to 35%. For example, diffuse (1, 0.4, 0) gives
            // ambient (0.35, 0.14, 0).
            config.setAmbientColor(new RGBAColor(color.r * 0.35f, color.g * 0.35f, color.b * 0.35f, 1));
        }

        // Runs only after cosmicLightingConfigs is allocated, because it reads that array's
        // length.
        int[] colorMap = makeRandomColorOrder();

        Program gildedProgram = createGildedPinProgram();
        GildedPinLightingConfig gildedLightingConfig = createGildedPinLightingConfig();
        CubeMap gildedTexture = createGildedPinTexture(location);
        for (int i = 0; i < 10; i++) {
            PinModel pin = pins.get(i);
            pin.setGildedProgram(gildedProgram, gildedLightingConfig);
            pin.setGildedTexture(gildedTexture);

            pin.setNormalProgram(program, cosmicLightingConfigs[colorMap[i]]);
            // No texture is set for the normal look, so the pin's appearance comes from the cosmic
            // config's colours.
            pin.setNormalTexture(null);
        }

        AtlasObjectGroup ghostPinsGroup = new AtlasObjectGroup((TextureAtlas) null, 817);

        // Decorative pins on the neighbouring lanes
        for (int x = -lanesOnLeft; x <= lanesOnRight; x++) {
            // Offset 0 is the playable lane, which already has real pins. For example, lanesOnLeft
            // = 2 and lanesOnRight = 1 give offsets -2, -1 and 1.
            if (x == 0)
                continue;

            // Each neighbour lane gets its own shuffle, so the racks don't all match.
            colorMap = makeRandomColorOrder();
            for (int i = 0; i < 10; i++) {
                AtlasModel model = new AtlasModel("pin.cmdl", ghostPinsGroup, null);
                Point3D pos = Pins.getPinCenter(i);
                // Only the x coordinate is shifted; each ghost pin keeps the y and z of the
                // matching rack position.
                model.setPosition(x * LANE_SPACING + pos.x, pos.y, pos.z);

                // Ghost pins carry their colour on the model itself, taken from the same colour
                // list, rather than from a per-colour config.
                model.setColor(colors[colorMap[i]]);
            }
        }

        // All ghost pins are drawn with one fixed-lighting program and one shared config set on
        // the group.
        ghostPinsGroup.setCustomProgram(ShaderManager.getInstance().getProgram(
                ShaderManager.ShaderProgramType.COSMIC_PIN_FIXED_LIGHTING));

        CosmicPinFixedLightingConfig ghostConfig = (CosmicPinFixedLightingConfig) ShaderManager.getInstance()
                .createConfigForProgram(ShaderManager.ShaderProgramType.COSMIC_PIN_FIXED_LIGHTING);
        ghostPinsGroup.setCustomProgramConfig(ghostConfig);

        // The group is added to the alley's reflected group.
        alley.getReflectedGroup().addObject3D(ghostPinsGroup);
    }

    /**
     * Returns ten colour indexes spread as evenly as the colour count allows, in random order.
     * With 4 colours the counts are 2, 2, 3, 3; with 3 colours they are 3, 3, 4.
     */
    private int[] makeRandomColorOrder() {
        int[] colors = new int[10];
        // An empty "pinColors" list makes this division throw ArithmeticException.
        int numPinsPerColor = 10 / cosmicLightingConfigs.length;
        int leftoverColors = 10 % cosmicLightingConfigs.length;

        int colorIndex = 0;
        int colorCount = numPinsPerColor;
        // colorCount is how many more pins get the current colorIndex. The loop stops at ten pins,
        // when every colour has had its planned share.
        for (int i = 0; i < 10; i++) {
            colors[i] = colorIndex;
            colorCount--;
            if (colorCount == 0) {
                colorIndex++;
                // The last leftoverColors indexes get one pin extra. With 4 colours the limit is 4
                // - 2 = 2, so indexes 2 and 3 get 3 pins.
                if (colorIndex >= cosmicLightingConfigs.length - leftoverColors) {
                    colorCount = numPinsPerColor + 1;
                } else
                    colorCount = numPinsPerColor;
            }
        }
        // Shuffle the color assignment
        for (int i = 0; i < colors.length; i++) {
            // Position i swaps with an index drawn from the range starting at i, so earlier
            // positions are never disturbed again.
            int targetIndex = Random.sharedRandom.nextInt(i, colors.length);
            int colorToSwap = colors[targetIndex];
            colors[targetIndex] = colors[i];
            colors[i] = colorToSwap;
        }
        return colors;
    }

    @Override
    public void setupPins() {
        int[] colorMap = makeRandomColorOrder();

        for (int i = 0; i < 10; i++) {
            // Only the per-pin config is replaced. The program set in configurePinModels stays,
            // which is why this needs the configs already built.
            alley.getPin(i).setCustomProgramConfig(cosmicLightingConfigs[colorMap[i]]);
        }
    }
}
