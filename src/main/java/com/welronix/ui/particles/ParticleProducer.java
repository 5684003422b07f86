package com.welronix.ui.particles;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.interfaces.Movable;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Point;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;
import com.welronix.util.Size;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A ParticleProducer is a configurable animation from which particles are spawned.
 * It is configured much like a normal animation: use {@link #addKeyFrame(int, float, float)} to add key frames and
 * thus configure the animation over the course of {@linkplain #setSequenceLength(float) the animation's duration}.
 * The property constants indicate different parameters of the particle system; their values at any moment in the
 * animation impact the animation of particles as they are created.
 * 
 * There is also a set of non-animatible properties, such as the texture used to draw the objects, the blending mode,
 * the sort order, etc.
 */
public class ParticleProducer implements Movable {

	/**
	 * @exclude
	 */
	static final HashMap<String, Dictionary> cache = new HashMap<String, Dictionary>();

	/**
	 * Clearing on a memory warning drops only cached configuration dictionaries. Later producers
	 * built from a file name reload it, and existing producers are unaffected because their
	 * settings already live in native objects.
	 */
	static
	{
		ConcreteApplication.getConcreteApplication().runOnMemoryWarning(new Runnable() {
			public void run()
			{
				clearCache();
			}
		});
	}

	/**
	 * This is the dimensionality flag OR'ed onto a base style. For example, DIRECTIONAL_3D is 1 |
	 * 0x8000, which is 0x8001.
	 */
	private static final int ANIMATION_STYLE_3D = 0x8000;

	/**
	 * A constant used as a value for {@link #setRandomSeed(int)} to indicate that the particles' properties should be
	 * randomly generated using a shared random generator.
	 */
	public static final int RANDOM_SEED_USE_SHARED_GENERATOR = 0;

	/**
	 * These type codes fill PROPERTY_TYPES and tell configureSetting and
	 * configureNonAnimatibleSetting how to read a frame's value.
	 */
	private static final int CSParticleProducerPropertyTypeFloat = 0;
	private static final int CSParticleProducerPropertyTypeColor = 1;
	private static final int CSParticleProducerPropertyTypeInt = 2;
	private static final int CSParticleProducerPropertyTypeImage = 3;

	/**
	 * Animation style constant for explosive 2-dimensional particle production.
	 */
	public static final int ANIMATION_STYLE_EXPLOSIVE_2D = 0;

	/**
	 * Animation style constant for explosive 3-dimensional particle production.
	 */
	public static final int ANIMATION_STYLE_EXPLOSIVE_3D = ANIMATION_STYLE_EXPLOSIVE_2D | ANIMATION_STYLE_3D;

	/**
	 * Animation style constant for directional 2-dimensional particle production.
	 */
	public static final int ANIMATION_STYLE_DIRECTIONAL_2D = 1;

	/**
	 * Animation style constant for directional 3-dimensional particle production.
	 */
	public static final int ANIMATION_STYLE_DIRECTIONAL_3D = ANIMATION_STYLE_DIRECTIONAL_2D | ANIMATION_STYLE_3D;

	/**
	 * @exclude
	 */
	public static final int PARTICLE_TYPE_LINE = 0;

	/**
	 * @exclude
	 */
	public static final int PARTICLE_TYPE_SPRITE = 1;

	/**
	 * Blending mode constant indicating that the particles should be composited with objects and background behind
	 * them using their alpha value.
	 */
	public static final int BLENDING_MODE_COMPOSITE = 0;

	/**
	 * Blending mode indicating that particles should be drawn with an "add" algorithm.
	 */
	public static final int BLENDING_MODE_ADD = 1;

	/**
	 * Sort order constant specifying not to sort the particles at all.
	 */
	public static final int SORT_ORDER_NONE = 0;

	/**
	 * Sort order constant for drawing particles newest-to-oldest.
	 */
	public static final int SORT_ORDER_YOUNGEST_ON_TOP = 1;
	
	/**
	 * Sort order constant for drawing particles oldest-to-newest.
	 */
	public static final int SORT_ORDER_OLDEST_ON_TOP = 2;
	
	/**
	 * Sort order constant for drawing particles from the lowest z to the highest z.
	 */
	public static final int SORT_ORDER_LEAST_Z_ON_TOP = 3;

	/**
	 * This counts only the animatable properties, ids 0 to 25. It is the length of the three
	 * per-property tables, so the private ids from 26 upward are rejected by validateProperty.
	 */
	private static final int NUMBER_OF_PROPERTIES = 26;

	/**
	 * Animatible property indicating the X position of the particle producer's origin.
	 */
	public static final int PROPERTY_PRODUCER_POSITION_X = 0;

	/**
	 * Animatible property indicating the Y position of the particle producer's origin.
	 */
	public static final int PROPERTY_PRODUCER_POSITION_Y = 1;

	/**
	 * Animatible property indicating the Z position of the particle producer's origin.
	 */
	public static final int PROPERTY_PRODUCER_POSITION_Z = 2;

	/**
	 * Animatible property indicating the X radius of the 3-D ellipsoid from which particles are born.
	 */
	public static final int PROPERTY_PRODUCER_RADIUS_X = 3;
	
	/**
	 * Animatible property indicating the Y radius of the 3-D ellipsoid from which particles are born.
	 */
	public static final int PROPERTY_PRODUCER_RADIUS_Y = 4;
	
	/**
	 * Animatible property indicating the Z radius of the 3-D ellipsoid from which particles are born.
	 */
	public static final int PROPERTY_PRODUCER_RADIUS_Z = 5;

	/**
	 * Animatible property indicating the rotation of the particle producer. This rotates around the world Z axis. See
	 * also {@link #PROPERTY_PRODUCER_ROTATION_PHI}, which rotates around the world's Y axis.
	 */
	public static final int PROPERTY_PRODUCER_ROTATION_THETA = 6;

	/**
	 * Animatible property indicating the rotation of the particle producer. This rotates around the world Y axis. See
	 * also {@link #PROPERTY_PRODUCER_ROTATION_THETA}, which rotates around the world's Z axis.
	 */
	public static final int PROPERTY_PRODUCER_ROTATION_PHI = 7;

	/**
	 * Animatible property indicating the angular extent of the produced particles, between 0 and PI.
	 */
	public static final int PROPERTY_PRODUCER_SPREAD_ANGLE = 8;

	/**
	 * Animatible property indicating the orientation of the produced particles in terms of rotation around the Z axis.
	 * See {@link #PROPERTY_PRODUCER_DIRECTION_PHI}.
	 */
	public static final int PROPERTY_PRODUCER_DIRECTION_THETA = 9;

	/**
	 * Animatible property indicating the orientation of the produced particles in terms of rotation around the Y axis.
	 * See {@link #PROPERTY_PRODUCER_DIRECTION_THETA}.
	 */
	public static final int PROPERTY_PRODUCER_DIRECTION_PHI = 10;

	/**
	 * Animatible property specifying the size of particles as they're being born.
	 */
	public static final int PROPERTY_PARTICLE_BIRTH_SIZE = 11;

	/**
	 * Animatible property specifying the size of particles at the moment they die.
	 */
	public static final int PROPERTY_PARTICLE_DEATH_SIZE = 12;

	/**
	 * Animatible property specifying how different particles can be from each other in their size at birth.
	 */
	public static final int PROPERTY_PARTICLE_SIZE_VARIATION = 13;

	/**
	 * Animatible property indicating the acceleration the particles will experience each second due to gravity.
	 */
	public static final int PROPERTY_GRAVITY = 14;

	/**
	 * Animatible property used to model drag or resistance on the particles.
	 */
	public static final int PROPERTY_RESISTANCE = 15;

	/**
	 * Animatible property indicating the velocity of the produced particles.
	 */
	public static final int PROPERTY_PARTICLE_VELOCITY = 16;

	/**
	 * Animatible property indicating the number of particles born each second.
	 */
	public static final int PROPERTY_PRODUCER_RATE = 17;

	/**
	 * Animatible property indicating the number of seconds a particle should live before it dies.
	 */
	public static final int PROPERTY_PARTICLE_LIFESPAN = 18;

	/**
	 * Animatible property indicating the amount by which a given particle's lifespan may vary.
	 */
	public static final int PROPERTY_PARTICLE_LIFESPAN_VARIATION = 19;

	/**
	 * Animatible property indicating the initial rotation of particles as they're being born.
	 */
	public static final int PROPERTY_PARTICLE_INITIAL_ROTATION = 22;

	/**
	 * Animatible property indicating the speed at which particles rotate as they age.
	 */
	public static final int PROPERTY_PARTICLE_ROTATION_SPEED = 23;

	/**
	 * Animatable property indicating the time over which particles should fade in when they're created.
	 */
	public static final int PROPERTY_PARTICLE_FADE_IN_TIME = 24;

	/**
	 * Animatable property indicating the time over which particles should fade out.
	 */
	public static final int PROPERTY_PARTICLE_FADE_OUT_TIME = 25;

	/**
	 * Animatible property indicating the particles' color when they're born. See {@link RGBAColor}.
	 */
	public static final int PROPERTY_PARTICLE_BIRTH_COLOR = 20;

	/**
	 * Animatible property indicating the particles' color when they die. See {@link RGBAColor}.
	 */
	public static final int PROPERTY_PARTICLE_DEATH_COLOR = 21;

	/**
	 * Non-animatable ids start at NUMBER_OF_PROPERTIES so they never index the per-property
	 * tables. They are used only as switch labels in configureNonAnimatibleSetting and are never
	 * passed to native key frame calls.
	 */
	private static final int PROPERTY_PRODUCER_SEED = 26;

	private static final int PROPERTY_RANDOMIZE_VELOCITY = 27;

	private static final int PROPERTY_PARTICLE_TYPE = 28;

	private static final int PROPERTY_SORT_ORDER = 29;

	private static final int PROPERTY_BLENDING_MODE = 30;

	private static final int PROPERTY_TEXTURE = 31;

	private static final int PROPERTY_ROTATION_FOLLOWS_VELOCITY = 32;

	/**
	 * @exclude
	 */
	private static final float[] MINIMUM_VALUES = new float[] {
			Float.NEGATIVE_INFINITY, // PROPERTY_PRODUCER_POSITION_X
			Float.NEGATIVE_INFINITY, // PROPERTY_PRODUCER_POSITION_Y
			Float.NEGATIVE_INFINITY, // PROPERTY_PRODUCER_POSITION_Z
			0f, // PROPERTY_PRODUCER_RADIUS_X
			0f, // PROPERTY_PRODUCER_RADIUS_Y
			0f, // PROPERTY_PRODUCER_RADIUS_Z
			Float.NEGATIVE_INFINITY, // PROPERTY_PRODUCER_ROTATION_THETA
			Float.NEGATIVE_INFINITY, // PROPERTY_PRODUCER_ROTATION_PHI
			0f, // PROPERTY_PRODUCER_SPREAD_ANGLE
			Float.NEGATIVE_INFINITY, // PROPERTY_PRODUCER_DIRECTION_THETA
			Float.NEGATIVE_INFINITY, // PROPERTY_PRODUCER_DIRECTION_PHI
			0f, // PROPERTY_PARTICLE_BIRTH_SIZE
			0f, // PROPERTY_PARTICLE_DEATH_SIZE
			0f, // PROPERTY_PARTICLE_SIZE_VARIATION
			Float.NEGATIVE_INFINITY, // PROPERTY_GRAVITY
			0f, // PROPERTY_RESISTANCE
			0f, // PROPERTY_PARTICLE_VELOCITY
			0f, // PROPERTY_PRODUCER_RATE
			0f, // PROPERTY_PARTICLE_LIFESPAN
			0f, // PROPERTY_PARTICLE_LIFESPAN_VARIATION
			Float.NaN, // PROPERTY_PARTICLE_BIRTH_COLOR
			Float.NaN, // PROPERTY_PARTICLE_DEATH_COLOR
			Float.NEGATIVE_INFINITY, // PROPERTY_PARTICLE_INITIAL_ROTATION
			Float.NEGATIVE_INFINITY, // PROPERTY_PARTICLE_ROTATION_SPEED
			0f, // PROPERTY_PARTICLE_FADE_IN_TIME
			0f, // PROPERTY_PARTICLE_FADE_OUT_TIME
	};

	/**
	 * This array and MINIMUM_VALUES are indexed by the numeric property id, not by the order the
	 * constants are declared in. The color ids 20 and 21 sit between the lifespan variation and
	 * rotation entries. The NaN bounds for colors would make validateValue throw for any value,
	 * but color frames never go through validateValue.
	 */
	private static final float[] MAXIMUM_VALUES = new float[] {
			Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_POSITION_X
			Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_POSITION_Y
			Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_POSITION_Z
			Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_RADIUS_X
			Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_RADIUS_Y
			Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_RADIUS_Z
			Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_ROTATION_THETA
			Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_ROTATION_PHI
			(float) Math.PI, // PROPERTY_PRODUCER_SPREAD_ANGLE
			Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_DIRECTION_THETA
			Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_DIRECTION_PHI
			Float.POSITIVE_INFINITY, // PROPERTY_PARTICLE_BIRTH_SIZE
			Float.POSITIVE_INFINITY, // PROPERTY_PARTICLE_DEATH_SIZE
			1f, // PROPERTY_PARTICLE_SIZE_VARIATION
			Float.POSITIVE_INFINITY, // PROPERTY_GRAVITY
			Float.POSITIVE_INFINITY, // PROPERTY_RESISTANCE
			Float.POSITIVE_INFINITY, // PROPERTY_PARTICLE_VELOCITY
			Float.POSITIVE_INFINITY, // PROPERTY_PRODUCER_RATE
			Float.POSITIVE_INFINITY, // PROPERTY_PARTICLE_LIFESPAN
			1f, // PROPERTY_PARTICLE_LIFESPAN_VARIATION
			Float.NaN, // PROPERTY_PARTICLE_BIRTH_COLOR
			Float.NaN, // PROPERTY_PARTICLE_DEATH_COLOR
			Float.POSITIVE_INFINITY, // PROPERTY_PARTICLE_INITIAL_ROTATION
			Float.POSITIVE_INFINITY, // PROPERTY_PARTICLE_ROTATION_SPEED
			1f, // PROPERTY_PARTICLE_FADE_IN_TIME
			1f, // PROPERTY_PARTICLE_FADE_OUT_TIME
	};

	/**
	 * @exclude
	 */
	private static final int[] PROPERTY_TYPES = new int[] {
			CSParticleProducerPropertyTypeFloat,// PROPERTY_PRODUCER_POSITION_X
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_POSITION_Y
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_POSITION_Z
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_RADIUS_X
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_RADIUS_Y
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_RADIUS_Z
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_ROTATION_THETA
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_ROTATION_PHI
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_SPREAD_ANGLE
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_DIRECTION_THETA
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_DIRECTION_PHI
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_BIRTH_SIZE
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_DEATH_SIZE
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_SIZE_VARIATION
			CSParticleProducerPropertyTypeFloat, // PROPERTY_GRAVITY
			CSParticleProducerPropertyTypeFloat, // PROPERTY_RESISTANCE
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_VELOCITY
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PRODUCER_RATE
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_LIFESPAN
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_LIFESPAN_VARIATION

			CSParticleProducerPropertyTypeColor, // PROPERTY_PARTICLE_BIRTH_COLOR
			CSParticleProducerPropertyTypeColor, // PROPERTY_PARTICLE_DEATH_COLOR

			CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_INITIAL_ROTATION
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_ROTATION_SPEED
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_FADE_IN_TIME
			CSParticleProducerPropertyTypeFloat, // PROPERTY_PARTICLE_FADE_OUT_TIME
	};

	/**
	 * These are the keys looked up inside the "settings" dictionary of a configuration. Each names
	 * one property, and its entry holds a "frames" list.
	 */
	private static final String CSSettingNameLifespan = "lifespan";
	private static final String CSSettingNameLifespanVariation = "variation";
	private static final String CSSettingNameFadeInTime = "fadeInTime";
	private static final String CSSettingNameFadeOutTime = "fadeOutTime";
	private static final String CSSettingNameParticleType = "particleType";
	private static final String CSSettingNameBirthColor = "birthColor";
	private static final String CSSettingNameDeathColor = "deathColor";
	private static final String CSSettingNameBlendingMode = "blendingMode";
	private static final String CSSettingNameParticleSortOrder = "sorting";
	private static final String CSSettingNameParticleTextureName = "textureName";
	private static final String CSSettingNameRotationFollowsVelocity = "rotationFollowsVelocity";
	private static final String CSSettingNameInitialRotation = "rotation";
	private static final String CSSettingNameRotationSpeed = "rotationSpeed";

	private static final String CSSettingNameSeed = "seed";

	private static final String CSSettingNameProducerPositionX = "posx";
	private static final String CSSettingNameProducerPositionY = "posy";
	private static final String CSSettingNameProducerPositionZ = "posz";
	private static final String CSSettingNameProducerRadiusX = "radx";
	private static final String CSSettingNameProducerRadiusY = "rady";
	private static final String CSSettingNameProducerRadiusZ = "radz";
	private static final String CSSettingNameProducerRotationTheta = "rott";
	private static final String CSSettingNameProducerRotationPhi = "rotp";
	private static final String CSSettingNameBirthSize = "birthSize";
	private static final String CSSettingNameDeathSize = "deathSize";
	private static final String CSSettingNameGravity = "gravity";
	private static final String CSSettingNameResistance = "resistance";
	private static final String CSSettingNameVelocity = "velocity";
	private static final String CSSettingNameBirthrate = "birthrate";
	private static final String CSSettingNameProducerSpreadAngle = "spread";
	private static final String CSSettingNameProducerDirectionTheta = "dirt";
	private static final String CSSettingNameProducerDirectionPhi = "dirp";

	private static final String CSSettingNameRandomizeVelocity = "randomizeVelocity";
	private static final String CSSettingNameSizeVariation = "sizeVariation";

	/**
	 * One scratch point shared by every producer and not guarded by any lock. Each position
	 * accessor fills it from native code and then reads it, so these accessors must not run on two
	 * threads at once, or one call can read coordinates written by another.
	 */
	private static final Point3D tempPoint = new Point3D();
	/**
	 * This destroyer is created in a static initializer, so it holds no reference to any producer.
	 * That lets a producer become unreachable and have its native object freed through the context
	 * value alone.
	 */
	private static final NativeObjectDestroyer PARTICLE_PRODUCER_DESTROYER = new NativeObjectDestroyer() {
		@Override
		public void destroy(long context)
		{
			destroyNativeObject(context);
		}
	};

	/**
	 * This is the handle of the native producer owned by this instance. Every native call takes
	 * it, and it is released only through PARTICLE_PRODUCER_DESTROYER.
	 */
	private long context;
	/**
	 * Once this is set, the 2D/3D part of the animation style, the particle type and the blending
	 * mode can no longer change.
	 */
	private ParticleSystem system;

	// These only apply to sprite particles
	private int spriteWidth = -1, spriteHeight = -1;

	/**
	 * Create an empty particle producer.
	 */
	public ParticleProducer()
	{
		// The native object is created first so the destruction reference can be registered with
		// its handle. The native object is then freed when this producer is collected.
		context = createNativeObject();
		new NativeObjectDestructionReference(this, context, PARTICLE_PRODUCER_DESTROYER);
	}

	/**
	 * Create a particle producer from configuration data stored in a {@link Dictionary}.
	 */
	public ParticleProducer(Dictionary dict)
	{
		// The native object must exist before any setting is applied, because every setter writes
		// through context.
		this();

		// The style is applied before the settings, and an unrecognized style throws before any
		// key frames are added.
		setAnimationStyle(dict.getInt("animationStyle"));
		// A negative duration throws here, via validateTime.
		setSequenceLength(dict.getFloat("duration"));

		Dictionary dictSettings = dict.getDictionary("settings");

		// Producer
		configureSetting(dictSettings, CSSettingNameProducerPositionX, PROPERTY_PRODUCER_POSITION_X,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameProducerPositionY, PROPERTY_PRODUCER_POSITION_Y,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameProducerPositionZ, PROPERTY_PRODUCER_POSITION_Z,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameProducerRadiusX, PROPERTY_PRODUCER_RADIUS_X,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameProducerRadiusY, PROPERTY_PRODUCER_RADIUS_Y,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameProducerRadiusZ, PROPERTY_PRODUCER_RADIUS_Z,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameProducerRotationTheta, PROPERTY_PRODUCER_ROTATION_THETA,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameProducerRotationPhi, PROPERTY_PRODUCER_ROTATION_PHI,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameProducerRadiusZ, PROPERTY_PRODUCER_RADIUS_Z,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameProducerSpreadAngle, PROPERTY_PRODUCER_SPREAD_ANGLE,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameProducerDirectionTheta, PROPERTY_PRODUCER_DIRECTION_THETA,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameProducerDirectionPhi, PROPERTY_PRODUCER_DIRECTION_PHI,
				CSParticleProducerPropertyTypeFloat);
		// size of particles
		configureSetting(dictSettings, CSSettingNameBirthSize, PROPERTY_PARTICLE_BIRTH_SIZE,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameDeathSize, PROPERTY_PARTICLE_DEATH_SIZE,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameSizeVariation, PROPERTY_PARTICLE_SIZE_VARIATION,
				CSParticleProducerPropertyTypeFloat);
		// physics simulation
		configureSetting(dictSettings, CSSettingNameGravity, PROPERTY_GRAVITY, CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameResistance, PROPERTY_RESISTANCE,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameVelocity, PROPERTY_PARTICLE_VELOCITY,
				CSParticleProducerPropertyTypeFloat);

		// birthrate
		configureSetting(dictSettings, CSSettingNameBirthrate, PROPERTY_PRODUCER_RATE,
				CSParticleProducerPropertyTypeFloat);

		// lifespan (and variation)
		configureSetting(dictSettings, CSSettingNameLifespan, PROPERTY_PARTICLE_LIFESPAN,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameLifespanVariation, PROPERTY_PARTICLE_LIFESPAN_VARIATION,
				CSParticleProducerPropertyTypeFloat);

		// rotation
		configureSetting(dictSettings, CSSettingNameInitialRotation, PROPERTY_PARTICLE_INITIAL_ROTATION,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameRotationSpeed, PROPERTY_PARTICLE_ROTATION_SPEED,
				CSParticleProducerPropertyTypeFloat);

		// birth and death colors
		configureSetting(dictSettings, CSSettingNameBirthColor, PROPERTY_PARTICLE_BIRTH_COLOR,
				CSParticleProducerPropertyTypeColor);
		configureSetting(dictSettings, CSSettingNameDeathColor, PROPERTY_PARTICLE_DEATH_COLOR,
				CSParticleProducerPropertyTypeColor);

		// fade in and fade out times
		configureSetting(dictSettings, CSSettingNameFadeInTime, PROPERTY_PARTICLE_FADE_IN_TIME,
				CSParticleProducerPropertyTypeFloat);
		configureSetting(dictSettings, CSSettingNameFadeOutTime, PROPERTY_PARTICLE_FADE_OUT_TIME,
				CSParticleProducerPropertyTypeFloat);

		// random seed
		configureNonAnimatibleSetting(dictSettings, CSSettingNameSeed, PROPERTY_PRODUCER_SEED,
				CSParticleProducerPropertyTypeInt);

		configureNonAnimatibleSetting(dictSettings, CSSettingNameRandomizeVelocity, PROPERTY_RANDOMIZE_VELOCITY,
				CSParticleProducerPropertyTypeInt);

		// particle type
		configureNonAnimatibleSetting(dictSettings, CSSettingNameParticleType, PROPERTY_PARTICLE_TYPE,
				CSParticleProducerPropertyTypeInt);
		configureNonAnimatibleSetting(dictSettings, CSSettingNameParticleSortOrder, PROPERTY_SORT_ORDER,
				CSParticleProducerPropertyTypeInt);
		configureNonAnimatibleSetting(dictSettings, CSSettingNameBlendingMode, PROPERTY_BLENDING_MODE,
				CSParticleProducerPropertyTypeInt);
		configureNonAnimatibleSetting(dictSettings, CSSettingNameParticleTextureName, PROPERTY_TEXTURE,
				CSParticleProducerPropertyTypeImage);
		configureNonAnimatibleSetting(dictSettings, CSSettingNameRotationFollowsVelocity,
				PROPERTY_ROTATION_FOLLOWS_VELOCITY, CSParticleProducerPropertyTypeInt);
	}

	public ParticleProducer(String fileName) {
		// A file that cannot be loaded still yields a producer, built from an empty configuration.
		this(fetchConfigDataFromCacheOrLoad(fileName));
	}

	/**
	 * The lock is held only around the map lookup and insert, not while loading. Two threads can
	 * load the same file at once, and the later put replaces the earlier entry. Every producer
	 * built from one file name shares the cached Dictionary and only reads from it.
	 */
	private static Dictionary fetchConfigDataFromCacheOrLoad(String fileName) {
		Dictionary dict;

		synchronized (cache) {
			dict = cache.get(fileName);
		}

		if (dict == null) {
			dict = Dictionary.getDictionaryNamed(fileName);

			// A missing file is cached as an empty dictionary, so the warning is logged once per
			// name until the cache is cleared.
			if (dict == null) {
				Log.tagW("ParticleProducer", "Cannot load animation named %s", fileName);
				dict = new Dictionary();
			}

			synchronized (cache) {
				cache.put(fileName, dict);
			}
		}

		return dict;
	}

	static private void clearCache()
	{
		synchronized (cache) {
			cache.clear();
		}
	}

	/**
	 * A setting missing from the dictionary is skipped silently, and an empty frame list adds
	 * nothing. For each frame, the time must not be negative, and a float value must fall within
	 * its MINIMUM_VALUES and MAXIMUM_VALUES bounds or an IllegalArgumentException stops
	 * construction partway.
	 */
	private void configureSetting(Dictionary dict, String settingName, int property, int type)
	{
		Dictionary dictSetting = dict.getDictionary(settingName, false);

		if (dictSetting != null) {
			List listFrames = dictSetting.getList("frames");

			Dictionary dictFrame;

			if (listFrames.size() >= 1) {
				// add each key frame to this producer
				Iterator iter = listFrames.iterator();

				while (iter.hasNext()) {
					dictFrame = (Dictionary) iter.next();

					float time = dictFrame.getFloat("time");
					validateTime(time);
					if (type == CSParticleProducerPropertyTypeFloat) {
						float value = dictFrame.getFloat("value");
						validateValue(property, value);
						addKeyFrame(context, property, time, value);
					} else {
						float opacity = dictFrame.getFloat("alpha");
						// Colors read from a dictionary are premultiplied by alpha before being
						// narrowed to bytes. For example, red 1.0 with alpha 0.5 gives
						// (byte)127.5, which is 127, and an alpha byte of 127. A full 255 narrows
						// to the byte -1, which has the same 0xFF bit pattern.
						byte red = (byte) (dictFrame.getFloat("red") * opacity * 255);
						byte green = (byte) (dictFrame.getFloat("green") * opacity * 255);
						byte blue = (byte) (dictFrame.getFloat("blue") * opacity * 255);
						byte outAlpha = (byte) (255 * opacity);
						addKeyFrame(context, property, time, red, green, blue, outAlpha);
					}
				}
			}
		}
	}

	/**
	 * Only the first frame of a non-animatable setting is used, and later frames are ignored. A
	 * missing setting or an empty frame list leaves the native default in place.
	 */
	private void configureNonAnimatibleSetting(Dictionary dict, String settingName, int property, int type)
	{
		Dictionary dictSetting = dict.getDictionary(settingName, false);

		if (dictSetting != null) {
			List listFrames = dictSetting.getList("frames");

			if (listFrames.size() >= 1) {
				Dictionary dictValue = (Dictionary) listFrames.get(0);
				int value = 0;
				Dictionary dictImageValue = null;

				// For the texture setting, "value" is itself a dictionary holding the image name
				// and optional "w" and "h". Every other setting reads "value" as an int.
				boolean isImage = (type == CSParticleProducerPropertyTypeImage);
				if (isImage) {
					dictImageValue = dictValue.getDictionary("value", false);
				} else {
					value = dictValue.getInt("value");
				}

				switch (property) {
				case PROPERTY_PRODUCER_SEED:
					setRandomSeed(context, value);
					break;
				case PROPERTY_RANDOMIZE_VELOCITY:
					// Any nonzero int counts as true.
					setRandomizesVelocity(context, value != 0 ? true : false);
					break;
				case PROPERTY_PARTICLE_TYPE:
					// Particle type, sort order and blending mode go through the public setters,
					// so the range and attached-system checks still apply. Seed, velocity
					// randomization and rotation following go straight to native code.
					setParticleType(value);
					break;
				case PROPERTY_SORT_ORDER:
					setSortOrder(value);
					break;
				case PROPERTY_BLENDING_MODE:
					setBlendingMode(value);
					break;
				case PROPERTY_ROTATION_FOLLOWS_VELOCITY:
					setRotationFollowsVelocity(context, value != 0 ? true : false);
					break;
				case PROPERTY_TEXTURE:
					// Without an image dictionary the sprite size fields are left as they were.
					if (dictImageValue != null) {
						String pictureName = dictImageValue.getString("image");

						// A missing "w" or "h" is stored as -1, which makes getImageSize report no
						// size.
						spriteWidth = dictImageValue.getInt("w", -1);
						spriteHeight = dictImageValue.getInt("h", -1);

						setTextureName(context, pictureName);
					}
					break;
				}
			}

		}
	}

	/**
	 * Only negative times are rejected. NaN compares false with 0 and passes.
	 */
	private static void validateTime(float time)
	{
		if (time < 0f) {
			throw new IllegalArgumentException("time " + time + " is below minimum allowed time (0)");
		}
	}

	/**
	 * A NaN value fails the minimum check and throws. An infinite value passes unless the bound
	 * for that property is finite. For example, a spread angle of 4.0 is above PI and throws, and
	 * a lifespan variation of 1.5 is above 1 and throws.
	 */
	private void validateValue(int property, float value)
	{
		// Need to use explicit greater/less than. Thanks to NaN.
		if (!(MINIMUM_VALUES[property] <= value)) {
			throw new IllegalArgumentException("Value must be at least " + MINIMUM_VALUES[property]
					+ ", but it is " + value);
		}
		if (value > MAXIMUM_VALUES[property]) {
			throw new IllegalArgumentException("Value must be at most " + MAXIMUM_VALUES[property]
					+ ", but it is " + value);
		}
	}

	/**
	 * Only the upper bound is checked. The flags select whether the property must be a float type,
	 * a color type, or, with both false, any animatable property.
	 */
	private static void validateProperty(int property, boolean checkAnimatable, boolean checkColor)
	{
		if (property >= NUMBER_OF_PROPERTIES) {
			throw new IllegalArgumentException("Invalid property");
		}
		if (checkAnimatable && PROPERTY_TYPES[property] != CSParticleProducerPropertyTypeFloat) {
			throw new IllegalArgumentException("Invalid property; type of property must be float");
		}
		if (checkColor && PROPERTY_TYPES[property] != CSParticleProducerPropertyTypeColor) {
			throw new IllegalArgumentException("Invalid property; type of property must be color");
		}
	}

	/**
	 * Set the X and Y origin of the particle producer. The particles are created within an
	 * <i>ellipsoid</i> using the radius properties and need not be at the origin itself.
	 * @param x The new X origin for the particle producer
	 * @param y The new Y origin for the particle producer
	 */
	@Override
	public void setPosition(float x, float y)
	{
		// The current Z is read first so that setting only X and Y keeps it.
		Point3D pt = tempPoint;
		getPosition(context, pt);
		setPosition(context, x, y, pt.z);
	}

	/**
	 * Set the X, Y, and Z origin of the particle producer. The particles are created within an
	 * <i>ellipsoid</i> using the radius properties and need not be at the origin itself.
	 * @param x The new X origin for the particle producer
	 * @param y The new Y origin for the particle producer
	 * @param z The new Z origin for the particle producer
	 */
	public void setPosition(float x, float y, float z)
	{
		setPosition(context, x, y, z);
	}

	@Override
	public void setPosition(Point pt)
	{
		// Z is preserved in the same way as in setPosition(float, float).
		Point3D position = tempPoint;
		getPosition(context, position);
		setPosition(context, pt.x, pt.y, position.z);
	}

	/**
	 * Return the X and Y origin of the particle producer. The particles are created within an
	 * <i>ellipsoid</i> using the radius properties and need not be at the origin itself.
	 * @return A point with the X and Y origin coordinates.
	 */
	@Override
	public Point getPosition()
	{
		Point3D position = tempPoint;
		getPosition(context, position);
		// A new Point is returned so callers never hold the shared scratch point.
		return new Point(position.x, position.y);
	}

	@Override
	public Point getPosition(Point outPt)
	{
		Point3D position = tempPoint;
		getPosition(context, position);
		outPt.x = position.x;
		outPt.y = position.y;
		return outPt;
	}

	/**
	 * Sets the X, Y, and Z origin of the particle producer. The particles are created within an
	 * <i>ellipsoid</i> using the radius properties and need not be at the origin itself.
	 * @param pt The new position
	 */
	public void setPosition(Point3D pt)
	{
		setPosition(context, pt.x, pt.y, pt.z);
	}

	/**
	 * Returns the X, Y, and Z origin of the particle producer. The particles are created within an
	 * <i>ellipsoid</i> using the radius properties and need not be at the origin itself.
	 * @return A new point with the X, Y, and Z origin coordinates.
	 */
	public Point3D getPosition3D()
	{
		// A fresh point is used here, not the shared scratch, so the result stays valid after
		// later calls.
		Point3D pt = new Point3D();
		getPosition(context, pt);
		return pt;
	}

	/**
	 * Returns the X, Y, and Z origin of the particle producer. The particles are created within an
	 * <i>ellipsoid</i> using the radius properties and need not be at the origin itself.
	 * @param outPt A point to fill in with the values. A reference to this point is returned.
	 * @return The point passed in, with the X, Y, and Z coordinates filled in.
	 */
	public Point3D getPosition3D(Point3D outPt)
	{
		// Null is rejected before it can reach native code.
		if (outPt == null)
			throw new NullPointerException();
		getPosition(context, outPt);
		return outPt;
	}

	@Override
	public void setX(float x)
	{
		Point3D pt = tempPoint;
		getPosition(context, pt);
		setPosition(context, x, pt.y, pt.z);
	}

	@Override
	public float getX()
	{
		Point3D pt = tempPoint;
		getPosition(context, pt);
		return pt.x;
	}

	@Override
	public void setY(float y)
	{
		Point3D pt = tempPoint;
		getPosition(context, pt);
		setPosition(context, pt.x, y, pt.z);
	}

	@Override
	public float getY()
	{
		Point3D pt = tempPoint;
		getPosition(context, pt);
		return pt.y;
	}

	/**
	 * Sets the Z origin of the particle producer. The particles are created within an
	 * <i>ellipsoid</i> using the radius properties and need not be at the origin itself.
	 * @param z The new Z origin for the particle producer.
	 */
	public void setZ(float z)
	{
		Point3D pt = tempPoint;
		getPosition(context, pt);
		setPosition(context, pt.x, pt.y, z);
	}

	/**
	 * Returns the Z origin of the particle producer. The particles are created within an
	 * <i>ellipsoid</i> using the radius properties and need not be at the origin itself.
	 * @return The Z origin for the particle producer.
	 */
	public float getZ()
	{
		Point3D pt = tempPoint;
		getPosition(context, pt);
		return pt.z;
	}

	/**
	 * Return true if this particle producer's animation will loop back to the beginning once it reaches the end, false
	 * otherwise.
	 * @return true if the animation loops, false otherwise.
	 */
	public boolean getLoops()
	{
		return getLoops(context);
	}

	/**
	 * Designate whether the particle producer should loop its animation.
	 * 
	 * @param loops
	 *            true if the animation should loop, false otherwise.
	 */
	public void setLoops(boolean loops)
	{
		setLoops(context, loops);
	}

	/**
	 * Return the length of the animation.
	 * @return the length of the animation in seconds.
	 */
	public float getSequenceLength()
	{
		return getSequenceLength(context);
	}

	/**
	 * Set the length of the animation.
	 * 
	 * @param duration
	 *            the length of the animation in seconds; must not be negative.
	 */
	public void setSequenceLength(float duration)
	{
		validateTime(duration);
		setSequenceLength(context, duration);
	}

	/**
	 * Seek the animation to a given time.
	 * 
	 * @param timeInSeconds
	 *            the time in seconds to seek to; must not be negative.
	 * 
	 * @see #getCurrentTime()
	 */
	public void setCurrentTime(float timeInSeconds)
	{
		validateTime(timeInSeconds);
		setCurrentTime(context, timeInSeconds);
	}

	/**
	 * Return the time, in seconds, of the animation for this particle producer.
	 * @return the seconds since the animation started.
	 */
	public float getCurrentTime()
	{
		return getCurrentTime(context);
	}

	/**
	 * Return true if the producer's animation style is one of the 3-dimensional styles.
	 * @return true if the producer is configured to be 3-dimensional
	 * @see #setAnimationStyle(int)
	 */
	public final boolean is3D()
	{
		return (getAnimationStyle(context) & ANIMATION_STYLE_3D) != 0;
	}

	/**
	 * Set the animation style for this particle producer. Switching between 2D and 3D styles is not allowed once the
	 * producer has been added to a system.
	 * @param animationStyle Must be equal to one of the {@linkplain #ANIMATION_STYLE_EXPLOSIVE_2D ANIMATION_STYLE_ constants}
	 *
	 * @see #ANIMATION_STYLE_EXPLOSIVE_2D
	 * @see #ANIMATION_STYLE_EXPLOSIVE_3D
	 * @see #ANIMATION_STYLE_DIRECTIONAL_2D
	 * @see #ANIMATION_STYLE_DIRECTIONAL_3D
	 */
	public void setAnimationStyle(int animationStyle)
	{
		// Any other combination is rejected before native code sees it.
		switch (animationStyle) {
		case ANIMATION_STYLE_EXPLOSIVE_2D:
		case ANIMATION_STYLE_DIRECTIONAL_2D:
		case ANIMATION_STYLE_EXPLOSIVE_3D:
		case ANIMATION_STYLE_DIRECTIONAL_3D:
			break;

		default:
			throw new IllegalArgumentException("Invalid animation style: " + animationStyle);
		}

		// Once a system is attached, only the 3D bit must stay the same. Switching between
		// explosive and directional within the same dimensionality is still allowed.
		if (system != null && (animationStyle & ANIMATION_STYLE_3D) != (getAnimationStyle(context) & ANIMATION_STYLE_3D)) {
			throw new IllegalStateException(
					"Cannot switch from 2D to 3D animation style once added to a system.");
		}
		setAnimationStyle(context, animationStyle);
	}

	/**
	 * Return the animation style for this particle producer.
	 * @return one of the ANIMATION_STYLE_ constants
	 * 
	 * @see #ANIMATION_STYLE_EXPLOSIVE_2D
	 * @see #ANIMATION_STYLE_EXPLOSIVE_3D
	 * @see #ANIMATION_STYLE_DIRECTIONAL_2D
	 * @see #ANIMATION_STYLE_DIRECTIONAL_3D
	 */
	public final int getAnimationStyle()
	{
		return getAnimationStyle(context);
	}

	/**
	 * Set the name of the texture to use for particles from this producer. See {@link #setParticleType(int)}.
	 * @param textureName is the name of the texture designated by this producer
	 */
	public void setTextureName(String textureName)
	{
		setTextureName(context, textureName);
	}

	/**
	 * Return the name of the texture used by this particle producer. See {@link #setParticleType(int)}.
	 * @return the name of the texture used by this producer
	 */
	public String getTextureName()
	{
		return getTextureName(context);
	}

	/**
	 * Specify whether or not the particles will have randomly different velocities.
	 * @param randomizeVelocity true if velocity should vary between particles, false otherwise
	 */
	public void setRandomizesVelocity(boolean randomizeVelocity)
	{
		setRandomizesVelocity(context, randomizeVelocity);
	}

	/**
	 * Return true if the particles will have randomly different velocities, false otherwise.
	 * @return true if particle velocity can vary, false otherwise
	 */
	public boolean getRandomizesVelocity()
	{
		return getRandomizesVelocity(context);
	}

	/**
	 * Set the random seed value to use when generating values for particles.
	 * @param seed the random seed to use when generating values for particles. Use zero to use the shared
	 *            generator.
	 * @see #RANDOM_SEED_USE_SHARED_GENERATOR
	 */
	public void setRandomSeed(int seed)
	{
		setRandomSeed(context, seed);
	}

	/**
	 * Return the random seed value used for generating particles. See {@link #setRandomSeed(int)}.
	 * @return the random seed value used to generate values for particles.
	 */
	public int getRandomSeed()
	{
		return getRandomSeed(context);
	}

	/**
	 * Specify whether the particles produced by this producer are lines or sprites. The type cannot be changed once
	 * the producer has been added to a system.
	 * @param particleType either {@link #PARTICLE_TYPE_LINE} or {@link #PARTICLE_TYPE_SPRITE}.
	 * @see #PARTICLE_TYPE_LINE
	 * @see #PARTICLE_TYPE_SPRITE
	 */
	public void setParticleType(int particleType)
	{
		if (particleType != PARTICLE_TYPE_LINE && particleType != PARTICLE_TYPE_SPRITE) {
			throw new IllegalArgumentException("Invalid particle type: " + particleType);
		}
		// Setting the current value again is a no-op even after the producer is attached. Only an
		// actual change throws once a system is set.
		if (particleType != getParticleType(context)) {
			if (system != null)
				throw new IllegalStateException("Cannot change particle type after adding producer to a system.");
			setParticleType(context, particleType);
		}
	}

	/**
	 * Return whether the producer creates lines or sprites. See {@link #setParticleType(int)}.
	 * @return either {@link #PARTICLE_TYPE_LINE} or {@link #PARTICLE_TYPE_SPRITE}.
	 */
	public final int getParticleType()
	{
		return getParticleType(context);
	}

	/**
	 * Set the blending mode for particles from this producer. The mode cannot be changed once the producer has been
	 * added to a system.
	 * @param blendingMode either {@link #BLENDING_MODE_ADD} or {@link #BLENDING_MODE_COMPOSITE}
	 * @see #BLENDING_MODE_ADD
	 * @see #BLENDING_MODE_COMPOSITE
	 */
	public void setBlendingMode(int blendingMode)
	{
		if (blendingMode != BLENDING_MODE_ADD && blendingMode != BLENDING_MODE_COMPOSITE) {
			throw new IllegalArgumentException("Invalid blending mode: " + blendingMode);
		}
		if (blendingMode != getBlendingMode(context)) {
			// As with particle type, the state check applies only when the mode would actually
			// change.
			if (system != null)
				throw new IllegalStateException("Cannot change blending mode after adding producer to system.");
			setBlendingMode(context, blendingMode);
		}
	}

	/**
	 * Return the blending mode for particles from this producer.
	 * @return either {@link #BLENDING_MODE_ADD} or {@link #BLENDING_MODE_COMPOSITE}
	 */
	public int getBlendingMode()
	{
		return getBlendingMode(context);
	}

	/**
	 * Set the sort order for the produced particles of the particle system.
	 * @param sortOrder must be {@link #SORT_ORDER_NONE}, {@link #SORT_ORDER_YOUNGEST_ON_TOP}, {@link #SORT_ORDER_OLDEST_ON_TOP}, or {@link #SORT_ORDER_LEAST_Z_ON_TOP}.
	 */
	public void setSortOrder(int sortOrder)
	{
		switch (sortOrder) {
		case SORT_ORDER_NONE:
		case SORT_ORDER_OLDEST_ON_TOP:
		case SORT_ORDER_YOUNGEST_ON_TOP:
		case SORT_ORDER_LEAST_Z_ON_TOP:
			break;
		default:
			throw new IllegalArgumentException("Invalid sort order");
		}
		// Sort order has no attached-system check, so unlike particle type and blending mode it
		// can change while the producer is in a system.
		setSortOrder(context, sortOrder);
	}

	/**
	 * Return the sort order for the produced particles of the particle system.
	 * @return one of the SORT_ORDER_ constants
	 */
	public int getSortOrder()
	{
		return getSortOrder(context);
	}

	/**
	 * Specify whether particle rotation follows the particles' velocity.
	 */
	public void setRotationFollowsVelocity(boolean followVelocity)
	{
		setRotationFollowsVelocity(context, followVelocity);
	}

	/**
	 * Return whether particle rotation follows the particles' velocity.
	 */
	public boolean getRotationFollowsVelocity()
	{
		return getRotationFollowsVelocity(context);
	}

	/**
	 * Get the next key frame's time for the property.
	 * @param property must be equal to one of the {@linkplain #PROPERTY_PRODUCER_POSITION_X PROPERTY_ constants}
	 * @param time the time to start searching after, in seconds.
	 * @return the time of the next key frame
	 * 
	 * @see #addKeyFrame(int, float, float)
	 */
	public float getNextKeyFrame(int property, float time)
	{
		// Any animatable id is accepted here, whether it is a float or a color property.
		validateProperty(property, false, false);
		return getNextKeyFrame(context, property, time);
	}

	/**
	 * Add the indicated key frame to the system.
	 * @param property must be equal to one of the float {@linkplain #PROPERTY_PRODUCER_POSITION_X PROPERTY_ constants}
	 * @param time the time to add the frame at
	 * @param value the value for the property at the given time
	 */
	public void addKeyFrame(int property, float time, float value)
	{
		validateProperty(property, true, false);
		// This calls only validateProperty. Time and value range checks against MINIMUM_VALUES and
		// MAXIMUM_VALUES are applied only when frames come from a dictionary.
		addKeyFrame(context, property, time, value);
	}

	/**
	 * Add the indicated color key frame to the system.
	 * @param property must be equal to {@link #PROPERTY_PARTICLE_BIRTH_COLOR} or {@link #PROPERTY_PARTICLE_DEATH_COLOR}
	 * @param time the time to add the frame at
	 * @param color the color for the property at the given time
	 */
	public void addKeyFrame(int property, float time, RGBAColor color)
	{
		validateProperty(property, false, true);
		// Unlike the dictionary path, components here are not premultiplied by alpha. Each 0..1
		// component is scaled by 255, so 0.5 becomes 127 and 1.0 becomes the byte -1, which is
		// 0xFF.
		addKeyFrame(context, property, time, (byte) (color.r * 255), (byte) (color.g * 255), (byte) (color.b * 255),
				(byte) (color.a * 255));
	}

	/**
	 * Remove a key frame and report if one was actually removed.
	 * @param property must be equal to one of the {@linkplain #PROPERTY_PRODUCER_POSITION_X PROPERTY_ constants}
	 * @param time the time of the frame to remove
	 * @return true if a frame was removed, false otherwise.
	 */
	public boolean removeKeyFrame(int property, float time)
	{
		validateProperty(property, false, false);
		return removeKeyFrame(context, property, time);
	}

	/**
	 * Sets a non-color property.
	 * @param property must be equal to one of the float {@linkplain #PROPERTY_PRODUCER_POSITION_X PROPERTY_ constants}
	 * @param time the time passed along with the value
	 * @param value the value for the property
	 */
	public void setProperty(int property, float time, float value)
	{
		validateProperty(property, true, false);
		setProperty(context, property, time, value);
	}

	/**
	 * Sets a color property.
	 * @param property must be equal to {@link #PROPERTY_PARTICLE_BIRTH_COLOR} or {@link #PROPERTY_PARTICLE_DEATH_COLOR}
	 * @param time the time passed along with the color
	 * @param color the color for the property
	 */
	public void setProperty(int property, float time, RGBAColor color)
	{
		validateProperty(property, false, true);
		setProperty(context, property, time, (byte) (color.r * 255), (byte) (color.g * 255),
				(byte) (color.b * 255), (byte) (color.a * 255));
	}

	/**
	 * Gets a non-color property at the given animation time.
	 */
	public float getFloatProperty(int property, float time)
	{
		// Color properties are rejected here; use getColorProperty for them.
		validateProperty(property, true, false);
		return getFloatProperty(context, property, time);
	}

	/**
	 * Gets the color property at the given animation time.
	 */
	public RGBAColor getColorProperty(int property, float time)
	{
		validateProperty(property, false, true);
		return getColorProperty(context, property, time);
	}

	/**
	 * @exclude
	 */
	long getContext()
	{
		return context;
	}

	/**
	 * @exclude
	 */
	void setSystem(ParticleSystem particleSystem)
	{
		// A non-null system locks the settings listed on the system field.
		this.system = particleSystem;
	}

	/**
	 * This reports false when either sprite dimension is the -1 marker that means the
	 * configuration gave no size. Otherwise it copies both dimensions into outSize.
	 */
	boolean getImageSize(Size outSize)
	{
		if (spriteWidth == -1 || spriteHeight == -1) {
			return false;
		}
		outSize.width = spriteWidth;
		outSize.height = spriteHeight;
		return true;
	}

	private static native long createNativeObject();

	private static native void destroyNativeObject(long context);

	private static native void getPosition(long context, Point3D outPoint);

	private static native void setPosition(long context, float x, float y, float z);

	private static native float getSequenceLength(long context);

	private static native void setSequenceLength(long context, float sequenceLength);

	private static native void setCurrentTime(long context, float timeInSeconds);

	private static native float getCurrentTime(long context);

	private static native boolean getLoops(long context);

	private static native void setLoops(long context, boolean loops);

	private static native int getAnimationStyle(long context);

	private static native void setAnimationStyle(long context, int animationStyle);

	private static native void setTextureName(long context, String textureName);

	private static native String getTextureName(long context);

	private static native void setRandomizesVelocity(long context, boolean randomizeVelocity);

	private static native boolean getRandomizesVelocity(long context);

	private static native void setRandomSeed(long context, int seed);

	private static native int getRandomSeed(long context);

	private static native void setParticleType(long context, int particleType);

	private static native int getParticleType(long context);

	private static native void setBlendingMode(long context, int blendingMode);

	private static native int getBlendingMode(long context);

	private static native void setSortOrder(long context, int sortOrder);

	private static native int getSortOrder(long context);

	private static native void setRotationFollowsVelocity(long context, boolean flag);

	private static native boolean getRotationFollowsVelocity(long context);

	private static native float getNextKeyFrame(long context, int property, float time);

	private static native void addKeyFrame(long context, int property, float time, float value);
	private static native void addKeyFrame(long context, int property, float time, byte red, byte green, byte blue, byte alpha);

	private static native boolean removeKeyFrame(long context, int property, float time);

	private static native void setProperty(long context, int property, float time, float value);
	private static native void setProperty(long context, int property, float time, byte red, byte green, byte blue, byte alpha);

	private static native float getFloatProperty(long context, int property, float time);

	private static native RGBAColor getColorProperty(long context, int property, float time);

}
