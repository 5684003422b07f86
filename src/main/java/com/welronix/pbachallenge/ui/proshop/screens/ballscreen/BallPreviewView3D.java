/*
 * Draws the ball preview scene: a lane floor set in a Reflector together with a reflected group,
 * plus particle effects. Every particle kind exists in two sets, and the BallDisplayingView
 * getters hand out whichever set is current, so new particles go into that set. When the ball is
 * wrapped back down the lane, swapParticleSystems shifts the current set by the same distance and
 * switches to the other, emptied set. Trails already emitted therefore stay in place behind the
 * ball while new ones start fresh.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import android.opengl.GLES20;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.object.Reflector;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.Model;
import com.welronix.ui.objects.ViewWrapper;
import com.welronix.ui.particles.ParticleSystem;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.ui.particles.ParticleSystem3D;
import com.welronix.ui.view.View3D;

public class BallPreviewView3D extends View3D implements BallDisplayingView {
    /**
     * Index, 0 or 1, of the particle set the getters return; each array below holds one entry per
     * set.
     */
    private int currentParticleSystem;
    private ParticleSystem3D[] normalParticles = new ParticleSystem3D[] { null, null };
    private ParticleSystem3D[] additiveParticles = new ParticleSystem3D[] { null, null };
    private ParticleSystem3D[] lineParticles = new ParticleSystem3D[] { null, null };
    private ParticleSystem3D[] groundPlaneParticles = new ParticleSystem3D[] { null, null };
    private ParticleSystem2D[] additive2DGroundPlaneParticles = new ParticleSystem2D[] { null, null };
    private ViewWrapper[] particleSystem2DWrappers = new ViewWrapper[] { null, null };
    /**
     * These are the objects placed in particlesGroup, where the 2D system appears through its
     * ViewWrapper rather than directly.
     */
    private Object3D[][] particle3Ds = { particleSystem2DWrappers, groundPlaneParticles, normalParticles,
            additiveParticles, lineParticles };
    /**
     * These are the systems to clear, listing the 2D system itself, in the same kind order as
     * particle3Ds.
     */
    private ParticleSystem[][] particleSystems = { additive2DGroundPlaneParticles, groundPlaneParticles,
            normalParticles, additiveParticles, lineParticles };
    private TextureAtlas particleAtlas;
    private Object3D particlesGroup;
    private Model floor;
    private Model translucentFloor;
    private Reflector mainReflector;
    private Object3D reflectedGroup;
    private Location location;
    
    public BallPreviewView3D() {
        particleAtlas = TextureAtlas.getAtlasNamed("particles.atlas");
        
        particlesGroup = new Object3D();
        // The whole particle group writes no depth, so overlapping particles do not hide one
        // another.
        particlesGroup.getOpenGLState().setDepthMask(false);
        for (int i = 0; i < 2; i++) {
            additive2DGroundPlaneParticles[i] = new ParticleSystem2D();
            additive2DGroundPlaneParticles[i].setAtlas(particleAtlas);
            particleSystem2DWrappers[i] = new ViewWrapper(additive2DGroundPlaneParticles[i]);
            
            groundPlaneParticles[i] = new ParticleSystem3D();
            groundPlaneParticles[i].setAtlas(particleAtlas);
            additiveParticles[i] = new ParticleSystem3D();
            additiveParticles[i].setAtlas(particleAtlas);
            normalParticles[i] = new ParticleSystem3D();
            normalParticles[i].setAtlas(particleAtlas);
            lineParticles[i] = new ParticleSystem3D();
            // The quarter turn about x lays both ground-plane systems flat in the floor plane.
            groundPlaneParticles[i].rotateX(-(float) Math.PI / 2);
            particleSystem2DWrappers[i].rotateX(-(float) Math.PI / 2);
            for (Object3D[] particle3D : particle3Ds) {
                // The 0.002 scale and group membership apply to every kind in both sets.
                particle3D[i].setScale(0.002f);
                particlesGroup.addObject3D(particle3D[i]);
            }

            // Ground-plane particles only render where the stencil value equals 1
            OpenGLState stencilState = groundPlaneParticles[i].getOpenGLState();
            stencilState.setStencilTestEnabled(true);
            stencilState.setStencilFunc(GLES20.GL_EQUAL, 1, 0xFFFFFFFF);
            
            stencilState = additive2DGroundPlaneParticles[i].getOpenGLState();
            stencilState.setStencilTestEnabled(true);
            stencilState.setStencilFunc(GLES20.GL_EQUAL, 1, 0xFFFFFFFF);
        }

        reflectedGroup = new Object3D();

        floor = new Model("laneForPreview.cmdl");
        translucentFloor = new Model("laneForPreview.cmdl");        
        Texture2D laneTexture = TextureManager.getTexture("previewLane.jpg");
        floor.setTexture(laneTexture);
        translucentFloor.setTexture(laneTexture);

        translucentFloor.setOpacity(0.85f);

        // The same lane model and texture are loaded twice: one opaque floor and one at 0.85
        // opacity, both handed to the Reflector with reflectedGroup.
        mainReflector = new Reflector(floor, translucentFloor, reflectedGroup, false);

        addObject3D(mainReflector);
        
        location = Location.getLocation("generic");
        
        // The particle group is added after the reflector, so it comes after the floor in the
        // scene's object order.
        addObject3D(particlesGroup);
    }

    @Override
    public Location getAlleyLocation() {
        return location;
    }

    @Override
    public ParticleSystem3D getNormalParticles() {
        return normalParticles[currentParticleSystem];
    }

    @Override
    public ParticleSystem3D getAdditiveParticles() {
        return additiveParticles[currentParticleSystem];
    }

    @Override
    public ParticleSystem3D getLineParticles() {
        return lineParticles[currentParticleSystem];
    }

    @Override
    public ParticleSystem3D getGroundPlaneParticles() {
        return groundPlaneParticles[currentParticleSystem];
    }

    @Override
    public ParticleSystem2D getAdditive2DGroundPlaneParticles() {
        return additive2DGroundPlaneParticles[currentParticleSystem];
    }

    @Override
    public Object3D getReflectedGroup() {
        return reflectedGroup;
    }

    public void swapParticleSystems() {
        // Shift the current set back, bring both sets to the front of the group,
        // then make the other set current at the origin and clear it
        moveParticleSystems(currentParticleSystem, 38);
        // The current set is brought forward first and the other set second, which leaves the
        // other set in front within each kind.
        rearrangeParticleSystems(currentParticleSystem);
        currentParticleSystem = 1 - currentParticleSystem;
        moveParticleSystems(currentParticleSystem, 0);
        // The new current set is emptied, so it starts with no leftover producers.
        removeParticlesFromParticleSystems(currentParticleSystem);
    }
    
    public void resetParticles() {
        // Clears both sets but leaves currentParticleSystem and the sets' z positions unchanged.
        for (int i = 0; i < 2; i++) {
            removeParticlesFromParticleSystems(i);
        }
    }

    private void moveParticleSystems(int particleSystem, float z) {
        // Moves every kind's object in the chosen set, including the 2D system's wrapper.
        for (Object3D[] set : particle3Ds) {
            set[particleSystem].setZ(z);
        }
    }

    private void rearrangeParticleSystems(int particleSystem) {
        int otherParticleSystem = 1 - particleSystem;
        for (Object3D[] set : particle3Ds) {
            particlesGroup.bringObject3DToFront(set[particleSystem]);
            particlesGroup.bringObject3DToFront(set[otherParticleSystem]);
        }
    }

    private void removeParticlesFromParticleSystems(int particleSystem) {
        for (ParticleSystem[] set : particleSystems) {
            set[particleSystem].removeAllProducers();
        }
    }
}
