/*
 * Replaces the rake and pin setter animations for an alley where a dinosaur takes the setter's
 * place: closing its mouth plays the lowering of the rake, and opening it plays the removal. The
 * dinosaur is found in the alley's reflected scene when the setter is initialized. mouthClosed
 * tracks the mouth's state so that initializing again restores it.
 */
package com.welronix.pbachallenge.game.components.special;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.object.decorations.Dinosaur;
import com.welronix.ui.Node;

public class GameAnimationsJurassic extends GameAnimsSpecial {

	private Dinosaur dino;
	private boolean mouthClosed = false;
	
	/**
	 * This is left empty, so no resume into a rake sweep happens here.
	 */
	@Override
	protected void checkResumeToRakeSweep(GameController.GameControllerState currentState) {
	}

	@Override
    protected void lowerRakeAndSetter() {
		rakeAnimationsInProgress = true;
		animations.addWaitAction(0.75f);
		animations.addRunnableAction(new Runnable() {
			
			@Override
			public void run() {
				dino.setMouthClosed(true);
				mouthClosed = true;
			}
		});
	}

	
    @Override
    protected void runRakeAndSetter() {
        animations.addWaitAction(1);
        // After a one-second wait the sweep ends in the simulation, then the pins are reset and
        // the rake removed, in that order.
        animations.addRunnableAction(controller.getSimulation().getSimulation(), "endRakeSweep");
        animations.addRunnableAction(this, "resetPins");
        animations.addRunnableAction(this, "removeRakeAndSetter");
    }
	
	@Override
	protected void removeRakeAndSetter() {
		dino.setMouthClosed(false);
		mouthClosed = false;
		super.removeRakeAndSetter();
	}

	@Override
	protected void initializeSetter() {
		// The search stops at the first Dinosaur node found; one must exist, because dino is used
		// right after.
		controller.getAlley().getAlleyView().getReflectedGroup().iterateNodes(new Node.NodeIterator() {
			@Override
			public int iterateNode(Node node) {
				if (node instanceof Dinosaur) {
					dino = (Dinosaur) node;
					// stop iterating once the dinosaur is found
					return -1;
				} else {
					return 0;
				}
			}
		});
		
		dino.setMouthClosed(mouthClosed, false);
		
		
		setter = SETTER_DUMMY;
	}

	@Override
	protected void uninitializeSetter() {
		dino.setMouthClosed(false, false);
		dino = null;
		setter = null;
	}

}
