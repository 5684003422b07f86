/*
 * Builds and swaps the 3D bowling-alley scene for a Location. It loads models, textures,
 * reflective floors, indicator lights, rake and setter, pins from a pin manager, decorations and
 * camera on a background thread, then attaches them to the view on the main thread.
 * setAlleyLocation counts a pending request under alleyLoadingMonitor and queues loadAlley.
 * loadAlley keeps checking that its location is still current and gives up once it is not.
 * finishAlleyLoad waits until no load is running or queued, wakes waitAlleyLoaded callers and
 * rebuilds the child list before posting the finished notification. Reflections run either as a
 * plain Reflector over atlas groups or as a BumpedReflector that draws into the ReflectionBuffer
 * passed to setReflectionBuffer, which must be set before the first location change.
 */
package com.welronix.pbachallenge.views;

import android.opengl.GLES20;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.object.BumpedReflector;
import com.welronix.pbachallenge.object.CameraController;
import com.welronix.pbachallenge.object.PhysicsBoundModel;
import com.welronix.pbachallenge.object.PinModel;
import com.welronix.pbachallenge.object.ReflectedGroup;
import com.welronix.pbachallenge.object.ReflectionBuffer;
import com.welronix.pbachallenge.object.Reflector;
import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.SingletonTextureAtlas;
import com.welronix.pbachallenge.object.decorations.GameSceneDecoration;
import com.welronix.pbachallenge.object.pinmanagers.PinManager;
import com.welronix.pbachallenge.object.programconfig.GildedPinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.ReflectiveFloorConfig;
import com.welronix.pbachallenge.object.programconfig.StandardLightingConfig;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.scene.GameSplashScene;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.ResourceLoader;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.action.Action;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.AtlasModel;
import com.welronix.ui.objects.AtlasObjectGroup;
import com.welronix.ui.objects.Model;
import com.welronix.ui.objects.Rectangle;
import com.welronix.ui.objects.ViewWrapper;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.ui.particles.ParticleSystem3D;
import com.welronix.ui.view.View3D;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlleyView extends View3D implements GameScene.GameSceneView, BallDisplayingView {
   /**
    * Posted with this view as the object once a finished load has been attached to the view on the
    * main thread.
    */
   public static final String ALLEY_DID_FINISH_LOADING_NOTIFICATION = "PBAlleyViewDidLoad";
   public static final String RAKE_SETTER_ANIMATION_FINISHED = "PBAlleyRakeSetterAnimationFinished";
   public static final float PIN_SETTER_UP_Y = 0.5881878f;
   /**
    * Sixty feet converted by Units.feetToM and pushed a further 0.495947 down the negative Z axis;
    * addRakeAndSetter places the setter here at height PIN_SETTER_UP_Y.
    */
   public static final float PIN_SETTER_Z = -Units.feetToM(60) - 0.495947f;
   /**
    * Lifts the oil rectangle just above the lane plane in setOilShowing, so it does not share
    * depth values with the lane surface it covers.
    */
   private static final float OIL_DELTA = 0.001f;

   /**
    * Two indicator-light slots; slot i is switched by bit 1 << i of the state passed to
    * setLightState, and lightsOff holds the matching off models.
    */
   private AtlasModel[] lightsOn = new AtlasModel[2];
   private AtlasModel[] lightsOff = new AtlasModel[2];

   public StandardLightingConfig pinLightingConfig;
   public GildedPinLightingConfig gildedPinLightingConfig;

   /**
    * Set only by setupStandardReflections when the lane opacity is below 1; it is null in the
    * bumped-reflection mode.
    */
   public AtlasModel translucentLanes;
   public AtlasModel translucentFloor;
   private AtlasObjectGroup floorTranslucentReflectiveSurfaces;
   /**
    * Opaque copies of the lane and floor models that mainReflector uses; null while the bumped
    * reflector is active.
    */
   private AtlasObjectGroup floorReflectiveSurfaces;
   private Model bumpyLaneModel;
   private Model bumpyFloorModel;
   private AtlasObjectGroup indicatorLights;
   private Model alley;
   private Model gutters;
   private Model setter;
   private PhysicsBoundModel rake;
   /**
    * Receives the actions taken from decoration nodes and the ones added through
    * addDecorationAction. It is replaced on every load, so actions on the previous runner are
    * dropped with it.
    */
   Object3D actionRunner;

   /**
    * Guards alleyLocation writes, alleyLoading and alleyLoadRequests, and is the object that
    * waitAlleyLoaded waits on.
    */
   private Object alleyLoadingMonitor = new Object();
   private boolean alleyLoading;
   /**
    * Number of queued loadAlley calls that have not started yet; it goes up in setAlleyLocation
    * and down at the start of loadAlley.
    */
   private int alleyLoadRequests;

   private PinManager pinManager;

   private GameScene gameScene;
   private Location alleyLocation;
   private CameraController camera;
   /**
    * Always ten entries, indexed like Pins.getPinCenter. Each load replaces the models but keeps
    * the positions they already had.
    */
   private PinModel[] pins;
   private ReflectedGroup reflectedGroup;

   private Object3D decorations;

   private Object3D particlesGroup;
   private ParticleSystem2D additive2DGroundParticlesUnderNormal3DGroundParticles;
   private ParticleSystem3D groundParticles;
   private ParticleSystem3D addParticles;
   private ParticleSystem3D normalParticles;
   private ParticleSystem3D lineParticles;
   private Rectangle oil;

   /**
    * Set by setupStandardReflections; finishAlleyLoad treats a non-null value as the standard
    * reflection mode and null as the bumped mode.
    */
   private Reflector mainReflector;
   private BumpedReflector bumpyReflector;
   private ReflectionBuffer reflectionBuffer;

   private boolean paused;
   /**
    * Remembers the requested oil visibility, so setGameOnlyItemsVisible can restore it after
    * hiding game-only items.
    */
   private boolean oilShouldBeVisible;

   /**
    * Builds the parts that survive location changes: the camera, the reflected group, placeholder
    * pins and the particle systems. The alley itself is loaded later by setAlleyLocation.
    */
   public AlleyView(GameScene gameScene) {
      this.gameScene = gameScene;

      camera = new CameraController(this);

      reflectedGroup = new ReflectedGroup();

      // Placeholder pins at the rack centres, so getPin works before the first load and loadAlley
      // has old positions to copy onto the new models.
      pins = new PinModel[10];
      for (int i = 0; i < pins.length; i++) {
         pins[i] = new PinModel(this, "pin.cmdl");
         pins[i].setPosition(Pins.getPinCenter(i));
      }

      TextureAtlas particles = TextureAtlas.getAtlasNamed("particles.atlas");

      particlesGroup = new Object3D();

      OpenGLState particlesGL = particlesGroup.getOpenGLState();
      // Depth writes are off for the whole particle group, so the particles never hide geometry or
      // each other through the depth buffer.
      particlesGL.setDepthMask(false);

      additive2DGroundParticlesUnderNormal3DGroundParticles = new ParticleSystem2D();
      additive2DGroundParticlesUnderNormal3DGroundParticles.setAtlas(particles);
      ViewWrapper viewWrapper = new ViewWrapper(additive2DGroundParticlesUnderNormal3DGroundParticles);
      groundParticles = new ParticleSystem3D();
      groundParticles.setAtlas(particles);
      addParticles = new ParticleSystem3D();
      addParticles.setAtlas(particles);
      normalParticles = new ParticleSystem3D();
      normalParticles.setAtlas(particles);
      lineParticles = new ParticleSystem3D();

      // All five particle systems and the 2D wrapper share one scale factor, so their coordinates
      // line up in the same space.
      groundParticles.setScale(0.002f);
      addParticles.setScale(0.002f);
      normalParticles.setScale(0.002f);
      lineParticles.setScale(0.002f);
      viewWrapper.setScale(0.002f);

      // A rotation of -π/2 about X turns the systems' XY plane into the XZ plane, laying the
      // ground-plane particles flat on the lane.
      groundParticles.rotateX(-(float) (Math.PI / 2f));
      viewWrapper.rotateX(-(float) (Math.PI / 2f));

      particlesGroup.addObject3D(viewWrapper);
      particlesGroup.addObject3D(groundParticles);
      particlesGroup.addObject3D(normalParticles);
      particlesGroup.addObject3D(addParticles);
      particlesGroup.addObject3D(lineParticles);

      // Only draw the ground plane particles where the stencil buffer is 1
      OpenGLState groundParticlesGL = groundParticles.getOpenGLState();
      groundParticlesGL.setStencilTestEnabled(true);
      // The mask 0xffffffff compares every stencil bit, so only pixels whose stored value is
      // exactly 1 pass.
      groundParticlesGL.setStencilFunc(GLES20.GL_EQUAL, 1, 0xffffffff);
      OpenGLState group2dGL = additive2DGroundParticlesUnderNormal3DGroundParticles.getOpenGLState();
      group2dGL.setStencilTestEnabled(true);
      group2dGL.setStencilFunc(GLES20.GL_EQUAL, 1, 0xffffffff);
   }

   @Override
   public GameScene.GameSceneLayers getGameSceneLayer() {
      return GameScene.GameSceneLayers.ALLEY;
   }

   public CameraController getCameraController() {
      return this.camera;
   }

   /**
    * Returns true when a load was queued. It returns false for the same Location object, compared
    * by reference, and for null, which also triggers an assertion failure.
    */
   public boolean setAlleyLocation(Location location) {
      if (location != alleyLocation) {
         if (location == null) {
            Assert.fail("location is null for %s", this);
            return false;
         }
         final Location finalLocation;
         // The counter rises before the background task is queued, so waitAlleyLoaded and
         // finishAlleyLoad already see a pending load before loadAlley starts.
         synchronized (alleyLoadingMonitor) {
            alleyLocation = location;
            finalLocation = location;
            alleyLoadRequests++;
         }

         // The alley will be re-added if necessary when loading is finished
         removeAllObject3Ds();
         // Dereferences reflectionBuffer, so setReflectionBuffer must have been called before any
         // location change.
         reflectionBuffer.setVisible(false);
         reflectionBuffer.setBufferingEnabled(false);

         Director.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
               try {
                  loadAlley(finalLocation);
               } catch (RuntimeException e) {
                  Log.e("Error loading alley. ", e);
                  throw e;
               }
            }
         });
         return true;
      }
      return false;
   }

   @Override
   public Location getAlleyLocation() {
      return alleyLocation;
   }

   /**
    * Walks the subtree and clears the texture on every renderable node that has one; a null node
    * is ignored.
    */
   private void removeAllTextures(Node node) {
      if (node != null) {
         node.iterateNodes(new Node.NodeIterator() {
            @Override
            public int iterateNode(Node node) {
               if (node instanceof AbstractRenderableNode) {
                  AbstractRenderableNode renderableNode = (AbstractRenderableNode) node;
                  if (renderableNode.getTexture() != null)
                     renderableNode.setTexture(null);
                  return 0;
               }
               return 1;
            }
         });
      }
   }

   /**
    * Locking the view object runs background loads one at a time. Each return after location !=
    * alleyLocation abandons a stale load and leaves alleyLoading true. The newer request that
    * changed alleyLocation is still queued and will set alleyLoading and clear it when it
    * finishes.
    */
   private void loadAlley(final Location location) {
      // Called on a background thread
      synchronized (AlleyView.this) {
         synchronized (alleyLoadingMonitor) {
            alleyLoadRequests--;
            if (location == alleyLocation) {
               alleyLoading = true;
            } else {
               // A superseded request does no loading. finishAlleyLoad returns early here while
               // any newer request is still counted.
               finishAlleyLoad();
            }
            if (location != alleyLocation)
               return;
         }

         Log.d("Loading " + location);

         // Releases the previous venue's models. Their textures are cleared and the references
         // nulled, and decorations get decorationUnloaded before their textures go.
         removeAllTextures(alley);
         alley = null;
         removeAllTextures(setter);
         setter = null;
         removeAllTextures(rake);
         rake = null;
         removeAllTextures(gutters);
         gutters = null;
         if (decorations != null) {
            decorations.iterateNodes(new Node.NodeIterator() {
               @Override
               public int iterateNode(Node node) {
                  if (node instanceof GameSceneDecoration) {
                     ((GameSceneDecoration) node).decorationUnloaded(gameScene);
                  }
                  return 0;
               }
            });
            removeAllTextures(decorations);
         }
         decorations = null;
         removeAllTextures(bumpyLaneModel);
         bumpyLaneModel = null;
         removeAllTextures(bumpyFloorModel);
         bumpyFloorModel = null;
         translucentFloor = null;
         translucentLanes = null;
         floorTranslucentReflectiveSurfaces = null;
         floorReflectiveSurfaces = null;

         if (bumpyReflector != null) {
            bumpyReflector.setNormalMap(null);
            bumpyReflector.setReflection(null);
            bumpyReflector = null;
         }
         mainReflector = null;
         // A fresh runner drops every decoration action that belonged to the previous venue.
         actionRunner = new Object3D();

         reflectedGroup.removeAllObject3Ds();

         Dictionary info = location.getInfo();

         // The location info can override the near and far clipping planes; the defaults are 1.0
         // and 60.0.
         setNearClippingPlane(info.getFloat("hither", 1.0f));
         setFarClippingPlane(info.getFloat("yonder", 60.0f));

         Texture2D texture = location.getAlleyTexture();
         Log.d(location + ": Loaded texture");
         // Loading the texture can take time, so staleness is checked again before the main model
         // is built.
         if (location != alleyLocation)
            return;

         alley = new Model(info.getString("mainModel"));
         if (location != alleyLocation)
            return;
         alley.setTexture(texture);
         // Wraps the single alley texture as an atlas, so atlas-based groups such as the indicator
         // lights and floor surfaces can draw from it.
         SingletonTextureAtlas alleyAtlas = new SingletonTextureAtlas(texture);

         Texture2D laneTexture = location.getLaneTexture();

         // A laneTexture entry with buffered reflections enabled selects the bumped path. With
         // them disabled, the standard path uses the lane texture. Without a laneTexture entry,
         // the standard path uses the alley texture.
         if (info.getObject("laneTexture") != null) {
            if (MainApplication.getPerformanceTuning().getBufferedReflectionsEnabled()) {
               setupSpecialReflections(location);
            } else {
               SingletonTextureAtlas laneAtlas = new SingletonTextureAtlas(laneTexture);
               setupStandardReflections(laneAtlas, location);
            }
         } else {
            setupStandardReflections(alleyAtlas, location);
         }

         reflectedGroup.addObject3D(alley);

         String guttersName = info.getString("gutters");
         // Gutters are optional; when named they share the alley texture and are added straight to
         // the view in finishAlleyLoad, not to the reflected group.
         gutters = guttersName == null ? null : new Model(guttersName);
         if (gutters != null) {
            gutters.setTexture(texture);
         }
         if (location != alleyLocation)
            return;

         List lightsOffNames = info.getList("lightsOff");
         List lightsOnNames = info.getList("lightsOn");
         // Lights are built only when both name lists are non-empty. Each slot takes the name at
         // its index if the list is long enough. Otherwise both arrays are cleared and no light
         // group exists.
         if (lightsOffNames != null && lightsOffNames.size() > 0 && lightsOnNames != null && lightsOnNames.size() > 0) {
            indicatorLights = new AtlasObjectGroup(alleyAtlas, 4097);
            for (int lightIndex = 0; lightIndex < lightsOff.length; lightIndex++) {

               if (lightsOffNames.size() > lightIndex) {
                  String lightOffName = (String) lightsOffNames.get(lightIndex);
                  lightsOff[lightIndex] = new AtlasModel(lightOffName, indicatorLights, "");
               }
               if (lightsOnNames.size() > lightIndex) {
                  String lightOnName = (String) lightsOnNames.get(lightIndex);
                  lightsOn[lightIndex] = new AtlasModel(lightOnName, indicatorLights, "");
               }
            }
         } else {
            indicatorLights = null;
            for (int lightIndex = 0; lightIndex < lightsOff.length; lightIndex++) {
               lightsOff[lightIndex] = null;
               lightsOn[lightIndex] = null;
            }
         }
         reflectedGroup.addObject3D(indicatorLights);

         if (location != alleyLocation)
            return;

         // State 0x1 sets bit 0 only, so slot 0 starts on and slot 1 starts off.
         setLightState(0x1);

         final CameraController oldCamera = camera;
         camera = null;

         // A location may name its own camera class, which must have a public constructor taking
         // an AlleyView. Any failure is logged and the default CameraController is used.
         String cameraClassName = location.getCustomGameComponent("camera", null);
         if (cameraClassName != null) {
            try {
               Class cls = Class.forName(cameraClassName);
               Constructor ctor = cls.getConstructor(AlleyView.class);
               CameraController cont = (CameraController) ctor.newInstance(this);
               camera = cont;
            } catch (Exception e) {
               Log.e("Couldn't find/instantiate class: " + cameraClassName, e);
            }
         }
         if (camera == null) {
            camera = new CameraController(this);
         }

         final CameraController newCamera = camera;
         // Camera animations change on the main thread. The old camera's animation is cleared, and
         // the new one gets the menu animation for this location unless it already has an
         // animation.
         Director.runOnMainThread("loadAlley", () -> {
            oldCamera.setCurrentAnimation(null);
            if (newCamera.getCurrentAnimation() == null) {
               newCamera.setCurrentAnimation(newCamera.createMenuCameraAnimation(location));
            }
         });

         rake = null;
         setter = null;
         // Rake and setter exist unless the location turns them off; their model names default to
         // rake.cmdl and setter.cmdl.
         if (info.getBoolean("haveRakeAndSetter", true)) {
            rake = new PhysicsBoundModel(info.getString("rake", "rake.cmdl"));
            setter = new Model(info.getString("setter", "setter.cmdl"));
            rake.setTexture(texture);
            setter.setTexture(texture);
            // The default rake and setter are hidden unless the location names its own
            if (!info.containsKey("rake"))
               rake.setVisible(false);
            if (!info.containsKey("setter"))
               setter.setVisible(false);
         }
         if (location != alleyLocation)
            return;

         pinManager = null;
         // The pin manager class comes from the location info and needs a public constructor
         // taking an AlleyView. If it cannot be created, the base PinManager is used.
         String pinManagerClassName = info.getString("pinManager", "com.welronix.pbachallenge.object.pinmanagers.PinManager");
         try {
            pinManager = (PinManager) Class.forName(pinManagerClassName).getConstructor(AlleyView.class).newInstance(this);
         } catch (Exception e) {
            Log.e("Couldn't make requested pin manager (%s)", e, pinManagerClassName);
         }
         if (pinManager == null) {
            pinManager = new PinManager(this);
         }

         String modelName = info.getString("pinModel", "pin.cmdl");
         List<PinModel> pinModels = pinManager.createPinModels(modelName, location);
         pinManager.configurePinModels(pinModels, location);
         // Indexes 0 to 9, so createPinModels must return at least ten models. Each new model
         // takes the position of the pin it replaces, and the pins are added to the reflected
         // group from 9 down to 0.
         for (int i = 9; i >= 0; i--) {
            PinModel oldModel = pins[i];

            pins[i] = pinModels.get(i);
            pins[i].setPosition(oldModel.getPosition());

            reflectedGroup.addObject3D(pins[i]);
         }
         if (location != alleyLocation)
            return;

         // Decorations are decoded from a property-list resource. If anything throws, the error is
         // logged and decorations stay null, so the rest of the load still completes.
         String decorationsName = info.getString("decorations");
         if (decorationsName != null) {
            try {
               List preloadedTextures = new ArrayList();
               List list = info.getList("preloadTextures");
               if (list != null) {
                  for (Iterator i = list.iterator(); i.hasNext();) {
                     String name = (String) i.next();
                     Texture2D preloadTexture = TextureManager.getTexture(name, BitmapTextureDataProvider.Format.OPAQUE, name);
                     preloadedTextures.add(preloadTexture);
                  }
               }
               decorations = (Object3D) PLStateLoader.decodeObjectFromStream(ResourceLoader.getInstance().loadResourceNamed(decorationsName));
               // Each node's actions move onto actionRunner. A node with no texture or the invalid
               // texture gets the alley texture. GameSceneDecoration nodes are told they were
               // loaded.
               decorations.iterateNodes(new Node.NodeIterator() {
                  @Override
                  public int iterateNode(Node node) {
                     for (Action action : node.getActions()) {
                        actionRunner.addAction(action);
                        node.removeAction(action);
                     }
                     if (node instanceof Object3D) {
                        Object3D object3D = (Object3D) node;
                        Texture2D currentTexture = object3D.getTexture();
                        if (currentTexture == null || currentTexture == Texture2D.getInvalidTexture()) {
                           object3D.setTexture(texture);
                        }
                     }
                     if (node instanceof GameSceneDecoration) {
                        ((GameSceneDecoration) node).decorationLoaded(gameScene);
                     }
                     return 0;
                  }
               });
               reflectedGroup.addObject3D(decorations);
            } catch (Exception e) {
               Log.tagE("AlleyView", "Couldn't load decoration %s while loading %s", e, decorationsName, location.toString());
            }
         }
         // With the Space pin manager, the first decoration child is taken out of decorations and
         // added directly to the reflected group. The pins are added again after it, and
         // decorations is then brought to the front.
         if (pinManagerClassName.equals("com.welronix.pbachallenge.object.pinmanagers.Space")) {
            Object3D earth = decorations.getObject3DAt(0);
            decorations.removeObject3DAtIndex(0);
            reflectedGroup.addObject3D(earth);
            for (int i = 9; i >= 0; i--) {
               reflectedGroup.addObject3D(pins[i]);
            }
            reflectedGroup.bringObject3DToFront(decorations);
         }

         Log.d(location + ": finished loading");

         // Only a load whose location is still current clears alleyLoading; a stale one returns
         // here and leaves it for the newer load.
         synchronized (alleyLoadingMonitor) {
            if (location != alleyLocation) {
               return;
            }
            alleyLoading = false;
         }
         finishAlleyLoad();
      }
   }

   /**
    * Does nothing while a load is running or queued. Otherwise it wakes waitAlleyLoaded callers at
    * once and then schedules attachment, which runs in a second main-thread task queued from the
    * first.
    */
   private void finishAlleyLoad() {
      synchronized (alleyLoadingMonitor) {
         if (alleyLoading || alleyLoadRequests > 0)
            return;
         alleyLoadingMonitor.notifyAll();
      }

      Director.runOnMainThread("finishAlleyLoad1", () -> {
         Director.runOnMainThread("finishAlleyLoad2", () -> {
            synchronized (alleyLoadingMonitor) {
               // Checked again on the main thread because a new request may have arrived after the
               // background check.
               if (alleyLoading || alleyLoadRequests > 0) {
                  return;
               }
               // Rebuilds the children in a fixed order: the reflector setup first, then the
               // action runner, gutters, oil and finally particles. Keeping oil before particles
               // matches the order setOilShowing uses.
               removeAllObject3Ds();
               if (mainReflector != null) {
                  activateStandardReflections();
               } else {
                  activateSpecialReflections();
               }
               addObject3D(actionRunner);
               if (gutters != null) {
                  addObject3D(gutters);
               }

               if (oil != null)
                  addObject3D(oil);

               addObject3D(particlesGroup);

               NotificationCenter.getDefaultCenter().postNotification(ALLEY_DID_FINISH_LOADING_NOTIFICATION, this);
            }
         });
      });
   }

   /**
    * Blocks until no load is running or queued; the loop re-checks after every wake-up and ignores
    * interrupts. It can return before the main-thread attachment in finishAlleyLoad has run.
    */
   public void waitAlleyLoaded() {
      synchronized (alleyLoadingMonitor) {
         while (alleyLoading || alleyLoadRequests > 0) {
            try {
               alleyLoadingMonitor.wait();
            } catch (InterruptedException e) {
               // We've been interrupted. Continue
            }
         }
      }
   }

   /**
    * Builds the non-buffered setup from the lane and floor models of the location. An opaque group
    * always feeds mainReflector, and a blended group is added when either model is translucent.
    */
   private void setupStandardReflections(TextureAtlas atlas, Location location) {
      Dictionary info = location.getInfo();
      String lanesName = info.getString("lanes");
      String floorName = info.getString("floor");

      float lanesOpacity = info.getFloat("lanesOpacity", 0.85f);
      float floorOpacity = info.getFloat("floorOpacity", 0.85f);

      // A missing model counts as opacity 1. For example, lanes named at 0.85 with no floor gives
      // 0.85 < 1, so translucency is on. Lanes at 1.0 with no floor gives it off.
      boolean haveTranslucency = (lanesName == null ? 1 : lanesOpacity) < 1f || (floorName == null ? 1 : floorOpacity) < 1f;
      translucentLanes = null;
      translucentFloor = null;

      if (!haveTranslucency) {
         floorTranslucentReflectiveSurfaces = null;
      } else {
         floorTranslucentReflectiveSurfaces = new AtlasObjectGroup(atlas, 4865);
         floorTranslucentReflectiveSurfaces.setBufferMode(AtlasObjectGroup.BufferMode.SINGLE_BUFFERED);
         floorTranslucentReflectiveSurfaces.setBlendingEnabled(true);
         floorTranslucentReflectiveSurfaces.setTexture(atlas.getTexture());

         if (lanesName != null) {
            // The translucent lanes and floor are blended copies in their own group, each with its
            // configured opacity, defaulting to 0.85.
            translucentLanes = new AtlasModel(lanesName, floorTranslucentReflectiveSurfaces, "");
            translucentLanes.setOpacity(info.getFloat("lanesOpacity", 0.85f));
         }
         if (location != alleyLocation)
            return;
         if (floorName != null) {
            translucentFloor = new AtlasModel(floorName, floorTranslucentReflectiveSurfaces, "");
            translucentFloor.setOpacity(info.getFloat("floorOpacity", 0.85f));
         }
      }

      floorReflectiveSurfaces = new AtlasObjectGroup(atlas, 4097);
      floorReflectiveSurfaces.setBufferMode(AtlasObjectGroup.BufferMode.SINGLE_BUFFERED);
      if (location != AlleyView.this.alleyLocation)
         return;

      if (lanesName != null) {
         // Constructed with floorReflectiveSurfaces as the group argument; no reference to these
         // models is kept here.
         new AtlasModel(lanesName, floorReflectiveSurfaces, "");
      }
      if (floorName != null) {
         new AtlasModel(floorName, floorReflectiveSurfaces, "");
      }
      if (location != AlleyView.this.alleyLocation)
         return;
      floorReflectiveSurfaces.setTexture(atlas.getTexture());

      // The translucent group may be null here; reflectedGroup is what the reflector reflects.
      mainReflector = new Reflector(floorReflectiveSurfaces, floorTranslucentReflectiveSurfaces, reflectedGroup, false);

      // A negative opacity on either translucent model turns reflection off and stops the opaque
      // group from writing colour or depth. With no translucency at all, reflection is off but the
      // opaque group still draws normally.
      if (translucentLanes != null && translucentLanes.getOpacity() < 0) {
         mainReflector.setDoReflection(false);
         floorReflectiveSurfaces.getOpenGLState().setColorMask(false, false, false, false);
         floorReflectiveSurfaces.getOpenGLState().setDepthMask(false);
      } else if (translucentFloor != null && translucentFloor.getOpacity() < 0) {
         mainReflector.setDoReflection(false);
         floorReflectiveSurfaces.getOpenGLState().setColorMask(false, false, false, false);
         floorReflectiveSurfaces.getOpenGLState().setDepthMask(false);
      } else if (!haveTranslucency) {
         mainReflector.setDoReflection(false);
      }
      // A null bumpyReflector marks the standard mode for getBufferedReflectionsActive and
      // setBufferedReflectionsEnabled.
      bumpyReflector = null;
   }

   /**
    * Builds the buffered setup. A BumpedReflector gets the laneNormalMap and the shared reflection
    * buffer, and the lane and floor models each get the reflective-floor program, the laneTexture
    * and their own config. mainReflector stays null, which finishAlleyLoad reads as this mode.
    */
   private void setupSpecialReflections(Location location) {
      Dictionary info = location.getInfo();
      String lanesName = info.getString("lanes");
      String floorName = info.getString("floor");

      Texture2D normalMap = TextureManager.getTexture(info.getString("laneNormalMap"));

      bumpyReflector = new BumpedReflector();
      bumpyReflector.setNormalMap(normalMap);
      bumpyReflector.setReflection(reflectionBuffer);
      if (reflectionBuffer != null) {
         reflectionBuffer.setReflectedGroup(reflectedGroup);
      }

      Program special = ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.REFLECTIVE_FLOOR);

      // Bump height defaults to 0.03. The lane config uses lanesOpacity and the floor config uses
      // floorOpacity, both defaulting to 0.85.
      float bumpHeight = info.getFloat("bumpHeight", 0.03f);
      float lanesOpacity = info.getFloat("lanesOpacity", 0.85f);
      float floorOpacity = info.getFloat("floorOpacity", 0.85f);

      if (lanesName != null) {
         bumpyLaneModel = new Model(lanesName);
      }
      if (floorName != null) {
         bumpyFloorModel = new Model(floorName);
      }

      Texture2D texture = TextureManager.getTexture(info.getString("laneTexture"));
      if (bumpyLaneModel != null) {
         bumpyReflector.addObject3D(bumpyLaneModel);

         bumpyLaneModel.setCustomProgram(special);
         bumpyLaneModel.setTexture(texture);
         ReflectiveFloorConfig config = (ReflectiveFloorConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.REFLECTIVE_FLOOR);
         config.setBumpHeight(bumpHeight);
         config.setFloorOpacity(lanesOpacity);
         bumpyLaneModel.setCustomProgramConfig(config);
      }

      if (bumpyFloorModel != null) {
         bumpyReflector.addObject3D(bumpyFloorModel);

         bumpyFloorModel.setCustomProgram(special);
         bumpyFloorModel.setTexture(texture);
         ReflectiveFloorConfig config = (ReflectiveFloorConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.REFLECTIVE_FLOOR);
         config.setBumpHeight(bumpHeight);
         config.setFloorOpacity(floorOpacity);
         bumpyFloorModel.setCustomProgramConfig(config);
      }
   }

   public boolean getBufferedReflectionsActive() {
      synchronized (alleyLoadingMonitor) {
         // True only when no load is running or queued and the bumped reflector is in use.
         return !alleyLoading && alleyLoadRequests <= 0 && bumpyReflector != null;
      }
   }

   /**
    * Must run on the main thread and waits for any load first. Enabling does nothing unless the
    * location has a laneTexture; then the standard objects are dropped and the bumped setup is
    * built and attached. Disabling rebuilds the standard setup around the texture taken from the
    * bumped lane model.
    */
   public void setBufferedReflectionsEnabled(boolean enabled) {
      Director.assertMainThread();
      waitAlleyLoaded();

      if (enabled && bumpyReflector == null) {
         if (alleyLocation.getInfo().getObject("laneTexture") != null) {
            removeObject3D(mainReflector);
            mainReflector = null;
            translucentLanes = null;
            translucentFloor = null;
            floorTranslucentReflectiveSurfaces = null;
            floorReflectiveSurfaces = null;

            setupSpecialReflections(alleyLocation);

            activateSpecialReflections();

         }
      } else if (!enabled && bumpyReflector != null) {
         Texture2D texture = bumpyLaneModel.getTexture();
         removeObject3D(bumpyReflector);
         removeObject3D(reflectedGroup);
         bumpyReflector = null;
         bumpyFloorModel = null;
         bumpyLaneModel = null;
         SingletonTextureAtlas singletonAtlas = new SingletonTextureAtlas(texture);
         setupStandardReflections(singletonAtlas, alleyLocation);
         activateStandardReflections();
      }
   }

   private void activateStandardReflections() {
      // In standard mode only the reflector goes in at index 0; the reflected group is passed to
      // it rather than added as a child, and the buffer is hidden and stops buffering.
      insertObject3D(mainReflector, 0);
      reflectionBuffer.setVisible(false);
      reflectionBuffer.setBufferingEnabled(false);
   }

   private void activateSpecialReflections() {
      // In bumped mode the reflector goes in at index 0 and the reflected group at index 1, and
      // the reflection buffer is shown and starts buffering.
      insertObject3D(bumpyReflector, 0);
      insertObject3D(reflectedGroup, 1);
      reflectionBuffer.setVisible(true);
      reflectionBuffer.setBufferingEnabled(true);
   }

   /**
    * Valid indexes are 0 to 9, the size of the pins array.
    */
   public PinModel getPin(int index) {
      return pins[index];
   }

   @Override
   public ParticleSystem3D getNormalParticles() {
      return normalParticles;
   }

   @Override
   public ParticleSystem3D getAdditiveParticles() {
      return addParticles;
   }

   @Override
   public ParticleSystem3D getLineParticles() {
      return lineParticles;
   }

   @Override
   public ParticleSystem3D getGroundPlaneParticles() {
      return groundParticles;
   }

   @Override
   public ParticleSystem2D getAdditive2DGroundPlaneParticles() {
      return additive2DGroundParticlesUnderNormal3DGroundParticles;
   }

   public Object3D getDecorations() {
      return decorations;
   }

   public Object3D getSetter() {
      return setter;
   }

   /**
    * Only refreshes the pattern while oil is showing; while it is hidden the call does nothing.
    */
   public void setOil(OilPattern oilPattern) {
      if (getOilShowing()) {
         setOilShowing(oilPattern, true);
      }
   }

   /**
    * The oil rectangle is created on first show, with depth writes off. It is inserted just before
    * the particle group and rotated flat onto the lane.
    */
   public void setOilShowing(OilPattern oilPattern, boolean showing) {
      oilShouldBeVisible = showing;
      if (showing) {
         if (oil == null) {
            oil = new Rectangle(1.0f, 1.0f);
            oil.getOpenGLState().setDepthMask(false);
            int particlesIndex = getIndexOfAbstractRenderableNode(particlesGroup); // The oil goes just below the particles
            insertObject3D(oil, particlesIndex);
            oil.rotateParentX(-(float) (Math.PI / 2f));
         }
         // Scaled to the lane width and the pattern length, and centred at minus half the length.
         // For example, a length of 12 puts the centre at z = -6, covering z from 0 to -12.
         oil.setScale(Lane.LANE_WIDTH, oilPattern.getLength(), 1.0f);
         oil.setPosition(0f, OIL_DELTA, -oilPattern.getLength() * 0.5f);
         Texture2D texture = Image.getImage(oilPattern.getOilTextureName()).getTexture();
         // Texture wrapping is switched off for the oil texture before it is applied.
         texture.setTextureWrap(false);
         oil.setTexture(texture);
         oil.setVisible(true);
      } else {
         if (oil != null) {
            oil.setVisible(false);
         }
      }
   }

   public boolean getOilShowing() {
      return oilShouldBeVisible;
   }

   /**
    * The oil shows only when it was requested and game-only items are visible; the particle group
    * follows the flag alone.
    */
   public void setGameOnlyItemsVisible(boolean visible) {
      if (oil != null)
         oil.setVisible(oilShouldBeVisible && visible);

      particlesGroup.setVisible(visible); // All particle groups for AlleyView are actually a game-only item
   }

   /**
    * Clears the producers of all five particle systems.
    */
   public void removeAllParticles() {
      normalParticles.removeAllProducers();
      addParticles.removeAllProducers();
      lineParticles.removeAllProducers();
      groundParticles.removeAllProducers();
      additive2DGroundParticlesUnderNormal3DGroundParticles.removeAllProducers();
   }

   @Override
   public void renderChildren() {
      super.renderChildren();
   }

   /**
    * Puts the setter at its raised position and adds rake and setter to the reflected group, then
    * brings any decorations back to the front.
    */
   private void addRakeAndSetter() {
      setter.setPosition(0, PIN_SETTER_UP_Y, PIN_SETTER_Z);
      reflectedGroup.addObject3D(rake);
      reflectedGroup.addObject3D(setter);
      if (decorations != null) {
         reflectedGroup.bringObject3DToFront(decorations);
      }
   }

   public PhysicsBoundModel getRake() {
      return rake;
   }

   /**
    * Bit i of lightState selects slot i. For example, 0x2 takes slot 0's on model out and adds its
    * off model, and does the reverse for slot 1. Nothing happens when the location has no lights.
    */
   public void setLightState(int lightState) {
      if (indicatorLights != null) {
         for (int lightIndex = 0; lightIndex < lightsOff.length; lightIndex++) {
            int lightAtIndex = 1 << lightIndex;
            if ((lightAtIndex & lightState) != 0) {
               if (lightsOff[lightIndex] != null) {
                  lightsOff[lightIndex].removeFromParent();
               }
               indicatorLights.addAtlasObject(lightsOn[lightIndex]);
            } else {
               if (lightsOn[lightIndex] != null) {
                  lightsOn[lightIndex].removeFromParent();
               }
               indicatorLights.addAtlasObject(lightsOff[lightIndex]);
            }
         }
      }
   }

   /**
    * Only detaches the models; the fields stay set, so setRakeAndSetterHidden and getRake still
    * see them.
    */
   public void removeRakeAndSetter() {
      if (rake != null)
         rake.removeFromParent();
      if (setter != null)
         setter.removeFromParent();
   }

   @Override
   public ReflectedGroup getReflectedGroup() {
      return reflectedGroup;
   }

   public Reflector getReflector() {
      return mainReflector;
   }

   public void setReflectionBuffer(ReflectionBuffer reflectionBuffer) {
      this.reflectionBuffer = reflectionBuffer;
   }

   /**
    * Swaps both the view's pin models and the pin manager's entries, keeping the two indexings in
    * step.
    */
   public void swapPins(int pin1, int pin2) {
      CollectionUtil.swap(pins, pin1, pin2);
      pinManager.swapPin(pin1, pin2);
   }

   public void setRakeAndSetterHidden(boolean hidden) {
      if (rake != null)
         rake.setVisible(!hidden);
      if (setter != null)
         setter.setVisible(!hidden);
   }

   /**
    * For each of the ten pins the manager resets it first. Standing pins then copy their pose from
    * the simulation and are shown; fallen pins are hidden.
    */
   public void resetPins(BowlingSimulation bowlingSimulation) {
      for (int i = 0; i < 10; i++) {
         pinManager.resetPin(i);
         if (bowlingSimulation.isPinStanding(i)) {
            pins[i].updateFromPhysics(bowlingSimulation.getBowlingPin(i));
            pins[i].setVisible(true);
         } else {
            pins[i].setVisible(false);
         }
      }
   }

   public void pinKnockedOver(int index) {
      pinManager.pinKnockedOver(index);
   }

   public void setupPins() {
      pinManager.setupPins();
   }

   @Override
   public boolean needsUpdates() {
      // Pausing forces false regardless of what the superclass reports.
      return !paused && super.needsUpdates();
   }

   public void setPaused(boolean paused) {
      // Compares needsUpdates before and after the change and calls setNeedsUpdates only when the
      // result flips. For example, a superclass result of true with pausing gives true then false,
      // so setNeedsUpdates(false) is called.
      boolean oldNeedsUpdates = needsUpdates();
      this.paused = paused;
      boolean newNeedsUpdates = needsUpdates();
      if (newNeedsUpdates != oldNeedsUpdates) {
         setNeedsUpdates(!oldNeedsUpdates);
      }
   }

   /**
    * Actions run on the current actionRunner, which the next location load replaces.
    */
   public void addDecorationAction(Action action) {
      actionRunner.addAction(action);
   }

   public void removeDecorationAction(Action action) {
      actionRunner.removeAction(action);
   }

   /**
    * Returns null when the venue loader cannot load the location. Otherwise it returns the base
    * texture, the main model's name, models for the gutters, rake and setter, and any extra
    * textures listed under preloadTextures. Progress is reported at 97 after the base texture
    * loads.
    */
   public static Object preloadResources(Location location) {
      VenuePackageLoader loader = VenuePackageLoader.getInstance();
      if (!loader.canLoadLocation(location)) {
         return null;
      }
      List toPreload = new ArrayList();
      Dictionary info = location.getInfo();

      Texture2D baseTexture = TextureManager.getTexture(info.getString("texture"));
      toPreload.add(baseTexture);
      GameSplashScene.updateProgress(97, true);

      toPreload.add(info.getString("mainModel"));

      String guttersName = info.getString("gutters");
      if (guttersName != null) {
         toPreload.add(new Model(guttersName));
      }

      if (info.getBoolean("haveRakeAndSetter", true)) {
         String rakeName = info.getString("rake", "rake.cmdl");
         String setterName = info.getString("setter", "setter.cmdl");
         toPreload.add(new Model(rakeName));
         toPreload.add(new Model(setterName));
      }

      List list = info.getList("preloadTextures");
      if (list != null) {
         for (Iterator i = list.iterator(); i.hasNext();) {
            String name = (String) i.next();
            Texture2D preloadTexture = TextureManager.getTexture(name, BitmapTextureDataProvider.Format.OPAQUE, name);
            toPreload.add(preloadTexture);
         }
      }
      return toPreload;
   }
}
