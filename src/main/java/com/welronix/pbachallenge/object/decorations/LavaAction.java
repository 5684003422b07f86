/*
 * Animates a Lava decoration's texture scroll along a one-dimensional Bézier curve from `from` to
 * `to` over the duration. Each update writes the curve's current value into the lava, whose render
 * pass translates the texture matrix by that amount. The target lava is saved and restored under
 * the key "lava".
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.action.BezierAction;

public class LavaAction extends BezierAction {

	private Lava lava;
	
	public LavaAction(Lava lava, float duration, float from, float to) {
		// A single control row of two values gives one output dimension, which update reads as
		// position[0].
		super(duration, new float[][] {
				{
					from, to
				},
		});
		
		this.lava = lava;
	}
	
	public LavaAction(PLStateLoader stateLoader) {
		super(stateLoader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		lava = (Lava) stateLoader.getSavable("lava");
	}

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		super.saveState(stateSaver);
		stateSaver.putSavable("lava", lava);
	}

	@Override
	protected void update(float[] position) {
		lava.setTextureScroll(position[0]);
		
	}
	
	
}
