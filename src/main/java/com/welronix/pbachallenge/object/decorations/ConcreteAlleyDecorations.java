/*
 * Shows an ad on two monitor-screen models by rendering the ad into an offscreen buffered view and
 * giving that view's texture to both monitors. decorationLoaded runs its setup on the main thread:
 * it adds a buffered view with zero opacity to the scene, fills it with a filler ad from bundled
 * metadata, and requests a network banner. When a banner arrives, adDidReceiveAd swaps it in for
 * the filler. assignTexture reposts itself until the buffered view has a texture. The disposed
 * flag, set by decorationUnloaded, makes pending main-thread work return early.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.ads.AdPoint;
import com.welronix.ads.AdPointDelegate;
import com.welronix.ads.BannerAdPoint;
import com.welronix.ads.concreteads.AdView;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.AdViewDelegate;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.Model;
import com.welronix.ui.view.BufferedView;
import com.welronix.util.Dictionary;

public class ConcreteAlleyDecorations extends Object3D implements AdPointDelegate, GameSceneDecoration
{
	private static final String AD_POINT_NAME = "concrete_alley_ad";
	private static final String FILLER_AD_POINT_NAME = "concrete_alley_filler";
	/**
	 * Buffer size in pixels, used for both the buffered view and the banner request.
	 */
	private static final int AD_WIDTH = 256;
	private static final int AD_HEIGHT = 138;

	private static class ConcreteAlleyAdView extends BufferedView implements GameScene.GameSceneView
	{
		@Override
		public GameScene.GameSceneLayers getGameSceneLayer() 
		{
			return GameScene.GameSceneLayers.ALLEY;
		} 
	}

	private boolean disposed;

	private BannerAdPoint networkAd;
	private AdView defaultAd;
	private ConcreteAlleyAdView bufferedView;

	private Model monitor1;
	private Model monitor2;

	public ConcreteAlleyDecorations(AlleyView alley)
	{
		// The monitors are children of this object, so they render with it.
		monitor1 = new Model("concrete_monitorScreen1.cmdl");
		monitor2 = new Model("concrete_monitorScreen2.cmdl");

		addObject3D(monitor1);
		addObject3D(monitor2);
	}	

	public ConcreteAlleyDecorations(PLStateLoader stateLoader)
	{
		super(stateLoader);
	}	

	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException
	{
		super.initWithStateLoader(stateLoader);
		// The keys read here match the ones written in saveState.
		monitor1 = (Model)stateLoader.getSavable("monitor1");
		monitor2 = (Model)stateLoader.getSavable("monitor2");
	}

	public void saveState(PLStateSaver stateSaver) throws StateSaverException
	{
		// The monitors' texture comes from the buffered view created in decorationLoaded, so it is
		// removed before the models are saved and put back afterwards. Both monitors get
		// monitor1's texture back because assignTexture gives them the same one.
		Texture2D savedTexture = monitor1.getTexture();
		monitor1.setTexture(null);
		monitor2.setTexture(null);
		stateSaver.putSavable("monitor1", monitor1);
		stateSaver.putSavable("monitor2", monitor2);
		super.saveState(stateSaver);
		monitor1.setTexture(savedTexture);
		monitor2.setTexture(savedTexture);
	}

	@Override
	public void decorationLoaded(GameScene gameScene) 
	{
		// The setup runs later on the main thread, and the disposed check covers an unload that
		// happened before it ran.
		Director.runOnMainThread("decorationLoaded", () -> 
		{
			if (disposed) {
				return;
			}

			AdViewDelegate adViewAnimatorAdDelegate = (AdViewDelegate) AdView.getAdViewAnimatorAdDelegate();
			// The shared animator delegate is created and registered only if none exists yet;
			// later loads reuse it.
			if(adViewAnimatorAdDelegate == null) 
			{
				adViewAnimatorAdDelegate = new AdViewDelegate();
				AdView.setAdViewAnimatorAdDelegate(adViewAnimatorAdDelegate);
			}
			adViewAnimatorAdDelegate.setScaleFactor(1.0f, FILLER_AD_POINT_NAME);
			adViewAnimatorAdDelegate.setScaleFactor(1.0f, AD_POINT_NAME);

			bufferedView = new ConcreteAlleyAdView();
			bufferedView.setBufferingEnabled(true);
			bufferedView.setSize(AD_WIDTH, AD_HEIGHT);
			// Zero opacity hides the view on screen, and the monitors show its content through its
			// texture instead.
			bufferedView.setOpacity(0.0f);
			bufferedView.setOpaque(true);
			gameScene.addSubview(bufferedView);

			defaultAd = new AdView(FILLER_AD_POINT_NAME);
			defaultAd.setAdContentSize(bufferedView.getSize());
			bufferedView.addSubview(defaultAd);
			defaultAd.loadAd(Dictionary.getDictionaryNamed("package://concrete_v3.tar.gz:defaultConcreteAlleyAdMetadata.plist"));

			// setup network ad
			networkAd = new BannerAdPoint(AD_POINT_NAME, "ConcreteAd", AD_WIDTH, AD_HEIGHT);
			networkAd.setDelegate(this);
			networkAd.requestFreshAd();
			// The buffer may have no texture yet, in which case assignTexture keeps retrying.
			assignTexture();
		});
	}

	public void assignTexture()
	{
		if(disposed) 
		{
			return;
		}
		// A null texture reschedules this method on the main thread, repeating on each pass until
		// a texture exists or disposed is set.
		Texture2D textureToJustAdd = bufferedView.getTexture();
		if(textureToJustAdd != null)
		{
			monitor1.setTexture(textureToJustAdd);
			monitor2.setTexture(textureToJustAdd);
		} else 
		{
			Director.runOnMainThread("assignTexture", () -> assignTexture());
		}
	}

	@Override
	public void decorationUnloaded(GameScene gameScene) 
	{
		// The flag is set at once on the calling thread, so any queued decorationLoaded or
		// assignTexture task exits early.
		this.disposed = true;
		Director.runOnMainThread("decorationUnloaded", () -> {
			// A null networkAd means the load task stopped at its disposed check, so bufferedView
			// was never added and there is nothing to remove.
			if (networkAd != null) {
				networkAd.setDelegate(null);
				bufferedView.removeFromParent();
			}
		});
	}

	@Override
	public void adDidReceiveAd(AdPoint adPoint) {
		// The banner goes into the same buffered view, so the monitors pick it up through the
		// texture they already hold.
		defaultAd.removeFromParent();
		bufferedView.addSubview(networkAd.getView());
	}

	@Override
	public void adDidShowModalView(AdPoint adPoint) {}

	@Override
	public void adWillShowModalView(AdPoint adPoint) {}

	@Override
	public void adDidHideModalView(AdPoint adPoint) {}

	@Override
	public void adWillHideModalView(AdPoint adPoint) {}

	@Override
	public boolean adShouldKeepTryingToGetAdAfterDelay(AdPoint adPoint, float[] delaySequence) { return true; }

	@Override
	public void adClicked(AdPoint adPoint) {}

	@Override
	public void incentivizedActionCompleted(AdPoint adPoint) {}
}
