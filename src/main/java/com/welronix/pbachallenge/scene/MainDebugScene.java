/*
 * A debug menu whose buttons open test scenes, run training and testing batches for computer
 * bowlers, exercise the physics engine and drive the social login. The button labels passed to
 * addButtons line up with the methods below, with spaces written as underscores. Every training
 * and testing method first resolves its players by name through getPlayers. It then hands them, a
 * set of oil patterns and the one shared BowlingSimulation to ComputerPlayerTrainer or
 * ComputerPlayerTester. helloJava builds a throwaway physics world and steps it, and testGC runs
 * it before requesting a collection.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.pbachallenge.bullet.collision.shapes.CollisionShape;
import com.welronix.pbachallenge.bullet.collision.shapes.SphereShape;
import com.welronix.pbachallenge.bullet.collision.shapes.StaticPlaneShape;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.MotionState;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.ComputerPlayerTester;
import com.welronix.pbachallenge.game.ComputerPlayerTrainer;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.social.FacebookInterface;
import com.welronix.ui.Director;

public class MainDebugScene extends SimpleMenuScene {
	
	/**
	 * Shared by every test button and by Verify, so changing it changes all of them at once.
	 */
	private static final int TEST_COUNT = 250;
	/**
	 * Thirteen values, handed unchanged to every testPlayers call.
	 */
	private static final float[] FUDGE_FACTORS = {0, 0.125f, 0.25f, 0.5f, 0.75f, 1.0f, 1.5f, 2, 3, 4, 6, 8, 12};

	/*
	 * Looks up the computer players with the given names; throws if any is missing.
	 */
	private ComputerPlayer[] getPlayers(String ... names) {
		ComputerPlayer[] players = new ComputerPlayer[names.length]; 
		for (int i = 0; i < players.length; i++) {
			players[i] = ComputerPlayer.getPlayer(names[i]);
			// Every name is checked before the trainer or tester is called, so one misspelled name
			// aborts the whole batch instead of running with a gap.
			if (players[i] == null) throw new NullPointerException();
		}
		return players;
	}

	/*
	 * Edit these arrays depending on what you're testing on, and
	 * Change the arguments passed into the trainPlayers or testPlayers method 
	 * depending on whether you're training or testing.
	 */
	private final OilPattern[] JUST_BLOCK = {OilPattern.BLOCK};
	private final OilPattern[] JUST_CHEETAH = {OilPattern.CHEETAH};
	/**
	 * All eight patterns: Test2 to Test4 run over this set, while the training buttons use only
	 * BLOCK or CHEETAH.
	 */
	private final OilPattern[] ALL_OIL_PATTERNS = {
			OilPattern.BLOCK, OilPattern.CHAMELEON, OilPattern.CHEETAH, OilPattern.SCORPION,
			OilPattern.SHARK, OilPattern.US_OPEN, OilPattern.VIPER, OilPattern.WSOB
		};
	
	private GameController currentGameController;

	
	public MainDebugScene() {
		addButtons("gotoPhysicsTestScene", "testGC",
				"Main Menu", "Test AI UI",
				"Train", "Train2", "Train3", "Train4",
				"Test AI", "Test2", "Test3", "Test4",
				"Verify", "Test Spares", "Test Animation",
				"FB Connect", "FB Logout", "Profile Pic");
	}

	void sayHello() {
		System.out.println("Running hello java...");
		helloJava();
		System.out.println("hello run!");
	}
	
	void gotoPhysicsTestScene() {
		Director.pushScene(new PhysicsTestScene());
	}
	
	void Main_Menu() {
		Director.popScene();
	}
	
	private void makeWorld() {
		DiscreteDynamicsWorld world = new DiscreteDynamicsWorld();
	}
	
	void testGC() {
		// The world built by helloJava is unreachable once it returns, so the collection requested
		// next can reclaim it; System.gc only suggests a collection.
		helloJava();
		System.gc();
	}
	
	void Test_AI_UI() {
		Director.pushScene(new TestAIScene());
	}

	/**
	 * Train and Test_AI pair a single player with JUST_CHEETAH, while Train2 to Train4 split the
	 * roster into groups of nine on BLOCK.
	 */
	void Train() {
		ComputerPlayerTrainer.trainPlayers(getPlayers("walter_ray_williams_jr"),
				JUST_CHEETAH, getTestBowlingSimulation());
	}

	void Train2() {
		ComputerPlayer [] players = getPlayers("amateur_9", 
				"amateur_10", "amateur_11", "amateur_12", "amateur_13", "amateur_14",
				"chris_barnes", "dom_barrett", "jason_belmonte");
		ComputerPlayerTrainer.trainPlayers(players, JUST_BLOCK, getTestBowlingSimulation());
	}
	
	void Train3() {
		ComputerPlayer [] players = getPlayers("parker_bohn_iii", 
				"ryan_ciminelli", "norm_duke", "mike_fagan", "andres_gomez",
				"tommy_jones", "mika_koivuniemi", "kelly_kulick", "dan_maclelland");
		ComputerPlayerTrainer.trainPlayers(players, JUST_BLOCK, getTestBowlingSimulation());
	}
	
	void Train4() {
		ComputerPlayer [] players = getPlayers("wes_malott", 
				"amleto_monacelli", "bill_o_neill", "osku_palermaa", 
				"sean_rash", "tom_smallwood", "pete_weber", "stuart_williams", 
				"walter_ray_williams_jr");
		ComputerPlayerTrainer.trainPlayers(players, JUST_BLOCK, getTestBowlingSimulation());
	}

	void Test_AI() {
		ComputerPlayerTester.testPlayers(getPlayers("walter_ray_williams_jr"),
				JUST_CHEETAH, TEST_COUNT, FUDGE_FACTORS, getTestBowlingSimulation());
	}
	
	void Test2() {
		ComputerPlayer [] players = getPlayers("amateur_9", 
				"amateur_10", "amateur_11", "amateur_12", "amateur_13", "amateur_14",
				"chris_barnes", "dom_barrett", "jason_belmonte");
		ComputerPlayerTester.testPlayers(players, ALL_OIL_PATTERNS, TEST_COUNT, FUDGE_FACTORS, getTestBowlingSimulation());
	}
	
	void Test3() {
		ComputerPlayer [] players = getPlayers("parker_bohn_iii", 
				"ryan_ciminelli", "norm_duke", "mike_fagan", "andres_gomez",
				"tommy_jones", "mika_koivuniemi", "kelly_kulick", "dan_maclelland");
		ComputerPlayerTester.testPlayers(players, ALL_OIL_PATTERNS, TEST_COUNT, FUDGE_FACTORS, getTestBowlingSimulation());
	}
	
	void Test4() {
		ComputerPlayer [] players = getPlayers("wes_malott", 
				"amleto_monacelli", "bill_o_neill", "osku_palermaa", 
				"sean_rash", "tom_smallwood", "pete_weber", "stuart_williams", 
				"walter_ray_williams_jr");
		ComputerPlayerTester.testPlayers(players, ALL_OIL_PATTERNS, TEST_COUNT, FUDGE_FACTORS, getTestBowlingSimulation());
	}

	void Verify() {
		// Reuses TEST_COUNT and the shared simulation, so its runs use the same count as the test
		// buttons.
		ComputerPlayerTester.addressProblemResults(TEST_COUNT, 25, 1, 0, getTestBowlingSimulation());
	}
	
	void Test_Spares() {
		// Builds its own tester around the shared simulation and looks the player up directly, so
		// an unknown name reaches testSpares as null instead of failing in getPlayers.
		ComputerPlayerTester tester = new ComputerPlayerTester(getTestBowlingSimulation());
		tester.testSpares(ComputerPlayer.getPlayer("parker_bohn_iii"), OilPattern.BLOCK);
	}
	
	void Test_Animation() {
		Director.pushScene(new TestAnimationScene());
	}
	
	void FB_Connect(){
		// Login starts only when no session exists, so pressing the button twice does not start a
		// second login.
		if(!FacebookInterface.isLoggedIn()){
			FacebookInterface.loginOnly();
		}
	}
	
	void FB_Logout(){
		FacebookInterface.logout();
	}

	void Profile_Pic() {
	}
	

	private void helloJava() {
		DiscreteDynamicsWorld world = new DiscreteDynamicsWorld();

		// Gravity is 10 units per second squared, downward along Y.
		world.setGravity(0, -10, 0);
		
		CollisionShape groundShape = new StaticPlaneShape(0,1,0, 1);
		
		CollisionShape fallShape = new SphereShape(1);

		MotionState groundMotionState = new MotionState(new Transform(null, new Vector3(0,-1,0)));
		// Mass 0 with no inertia makes the ground a fixed body, following the Bullet convention.
		RigidBody.ConstructionInfo groundRigidBodyCI = new RigidBody.ConstructionInfo(0, groundMotionState, groundShape);
		RigidBody groundRigidBody = new RigidBody(groundRigidBodyCI);
		world.addRigidBody(groundRigidBody);
		
		// The sphere of radius 1 starts 50 units up.
		MotionState fallMotionState = new MotionState(new Transform(null, new Vector3(0, 50, 0)));
		float mass = 1;
		Vector3 fallInertia = new Vector3();
		// Inertia is computed from the shape and mass before the construction info is built,
		// because the info takes it as a ready vector.
		fallShape.calculateLocalInertia(mass, fallInertia.components);
		RigidBody.ConstructionInfo fallRigidBodyCI = new RigidBody.ConstructionInfo(mass, fallMotionState, fallShape, fallInertia);
		RigidBody fallRigidBody = new RigidBody(fallRigidBodyCI);
		world.addRigidBody(fallRigidBody);
		
		Transform trans = new Transform();
		float [] components = new float[3];
		// 300 steps of 1/60 s simulate 5 seconds; free fall at 10 units/s² covers 125 units in
		// that time, well past the 50-unit start height, so the sphere reaches the ground.
		for (int i = 0; i < 300; i++) {
			// The arguments are the time step, the maximum substeps and the fixed substep; with
			// equal step and substep sizes, each call runs one substep.
			world.stepSimulation(1/60f, 10, 1/60f);
			
			// The motion state holds the body's current world transform, which is copied into
			// trans, and its origin is then copied into components.
			fallRigidBody.getMotionState().getWorldTransform(trans);
			trans.getOrigin(components);
			
		}

		System.out.println("Hello!");
	}

	private static BowlingSimulation testSimulation;
	
	/**
	 * Created on the first call and reused afterwards, so every training, testing and verify
	 * button runs on the same simulation object.
	 */
	public static BowlingSimulation getTestBowlingSimulation() {
		if (testSimulation == null) {
			testSimulation = new BowlingSimulation();
		}
		return testSimulation;
	}

}
