/*
 * Hosts the pro shop's rolling-ball preview, built from a 3D subview that draws the ball, a
 * physics simulation that moves it, and a BallDisplayer that links the two. Choosing a ball
 * disposes the old displayer, clears particles, relaunches the simulation and starts a new
 * displayer in its bowling state. Each frame, update wraps the ball back once it passes z = -19,
 * steps the physics and aims the camera at the ball.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.object.balldisplay.BallDisplayer;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.ui.View;
import com.welronix.util.Point3D;

public class BallPreviewView extends View {
    private static final float CAMERA_OFFSET_X = -0.375f;
    private static final float CAMERA_OFFSET_Y = 1.0f;
    private static final float CAMERA_OFFSET_Z = 12.0f;
    private static final float FIELD_OF_VIEW = 0.03f;
    
    private BowlingBall previewedBall;
    /**
     * These scratch objects are reused every frame instead of allocating new ones.
     */
    private Vector3 tempVec = new Vector3();
    private Point3D tempPoint = new Point3D();
    
    private GameSoundsContext soundContext;
    private BallPreviewView3D previewView;
    private BallPreviewPhysicsSimulation simulation;
    private BallDisplayer displayer;
    
    public BallPreviewView(GameSoundsContext soundContext) {
        this.soundContext = soundContext;
        
        previewView = new BallPreviewView3D();
        // The target starts at the launch point, raised by one ball radius.
        previewView.setCameraTarget(0f, Ball.BALL_RADIUS, 0f, false);
        previewView.setBackgroundColor(0f, 0f, 0f, 1f);
        previewView.setFieldOfViewAngle(FIELD_OF_VIEW);
        previewView.setCameraLocation(CAMERA_OFFSET_X, CAMERA_OFFSET_Y - Ball.BALL_RADIUS, CAMERA_OFFSET_Z);
        previewView.setCameraRelative(true);
        previewView.setAlwaysResetViewport(true);
        addSubview(previewView);
        
        simulation = new BallPreviewPhysicsSimulation();
    }
    
    
    @Override
    public void setPositionAndSize(float x, float y, float width, float height) {
        super.setPositionAndSize(x, y, width, height);
        previewView.setSize(width, height);
    }
    
    public void close() {
        if (displayer != null) {
            displayer.setState(BallDisplayer.BallState.DISPOSED);
        }
    }
    
    public void setPreviewedBall(BowlingBall previewedBall) {
        // Picking the current ball again is ignored, so its roll is not restarted.
        if (this.previewedBall != previewedBall) {
            if (displayer != null) {
                displayer.setState(BallDisplayer.BallState.DISPOSED);
            }
            this.previewedBall = previewedBall;
            previewView.resetParticles();
            // This must run before the displayer is built, because setPhysics reads the physics
            // ball this call creates. Passing null removes the ball, and no displayer is made.
            simulation.setBowlingBall(this.previewedBall);
            if (this.previewedBall != null) {
                displayer = new BallDisplayer(this.previewedBall, simulation, previewView, soundContext);
                displayer.setPhysics(simulation.getPhysicsBall());
                // The displayer goes through SETUP and then BOWLING, after the simulation has
                // already launched the ball.
                displayer.setState(BallDisplayer.BallState.SETUP);
                displayer.setState(BallDisplayer.BallState.BOWLING);
            }
        }
    }
    
    @Override
    protected boolean needsUpdates() {
        return true;
    }
    
    @Override
    protected void update(float delta) {
        Ball ball = simulation.getPhysicsBall();
        // The wrap check comes before the step, so the ball, the particle sets and the displayer
        // are all shifted in the same frame.
        if ((ball != null) && (ball.getCenterOfMassPosition(tempVec).components[2] < -19)) {
            simulation.teleportBallBackwards();
            previewView.swapParticleSystems();
            displayer.teleportBallBackwards();
        }
        if (ball != null) {
            simulation.update(delta);
        }
        super.update(delta);
        if (ball != null) {
            displayer.getBallLocation(tempPoint);
            // The camera follows the ball's x and z but keeps a fixed height of one radius.
            previewView.setCameraTarget(tempPoint.x, Ball.BALL_RADIUS, tempPoint.z, false);
        }
    }
    
    public BowlingBall getPreviewedBall() {
        return previewedBall;
    }

}
