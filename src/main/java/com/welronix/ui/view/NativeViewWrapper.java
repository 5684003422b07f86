package com.welronix.ui.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.Window;
import com.welronix.util.IterableList;
import com.welronix.util.Rect;

/**
 * <p>
 * A class that wraps a native view from Android SDK and draws it over the Concrete UI.
 * </p>
 * <p>
 * The <code>NativeViewWrapper</code> class lets you use any of the native UI controls introduced in the Android SDK in
 * your Concrete UI application. This class wraps an existing native control in a <code>View</code> for use in Concrete
 * UI.
 * </p>
 * <p>
 * To wrap a native control, you can either initialize the <code>NativeViewWrapper</code> with an existing control
 * object, or provide a native view creator. If you already have an instance of a view, you can use the
 * <code>NativeViewWrapper</code> constructor that takes one of these objects - for example,
 * <code>NativeViewWrapper(EditText)</code>. Otherwise, use the constructor that takes an
 * <code>NativeViewCreator</code> object. The <code>NativeViewCreator</code> contains a <code>createView()</code>
 * method, which allocates and returns a subclass of <code>View</code> - for example, an <code>EditText</code> object.
 * This allows the <code>NativeViewWrapper</code> to allocate the <code>View</code> object in the UI thread, but still
 * run asynchronously.
 * </p>
 * <p>
 * For example, you could allocate a native <code>Slider</code> control with the following code:
 * </p>
 * 
 * <pre>
 * NativeViewWrapper&lt;SeekBar&gt; sliderWrapper = new NativeViewWrapper&lt;&gt;(new NativeViewWrapper.NativeViewCreator&lt;&gt;() {
 * 	&#064;Override
 * 	public SeekBar createView() {
 * 		SeekBar result = new SeekBar(ConcreteApplication.getConcreteApplication());
 * 		// Maybe do some sort of initialization on the control
 * 		return result;
 * 	}
 * });
 * </pre>
 * 
 * 
 * @param <ViewType> The class of the native view being wrapped
 * 
 */
public class NativeViewWrapper<ViewType extends View> extends com.welronix.ui.View {

	public static interface NativeViewCreator<ViewType extends View> {
		public ViewType createView();
	}

	private ViewType myView;
	private ViewGroup targetParentView;

	private boolean installed;
	private boolean needInstall;

	private boolean obscured;
	private boolean autoHideOnObscure;
	private static final boolean canSetAlpha = true;

	/**
	 * All wrappers share this list of native views currently shown; it is changed on the UI
	 * thread.
	 */
	private static IterableList<NativeViewWrapper> activeNativeViewWrappers = new IterableList<NativeViewWrapper>(
			NativeViewWrapper.class);

	public static void hideViewsNotRenderedInWindow(final Window window) {
		if (activeNativeViewWrappers.size() == 0) {
			return;
		}
		Director.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IterableList.FastIterator iter = activeNativeViewWrappers.safeEnumerate();
				try {
					NativeViewWrapper<?>[] wrappers = (NativeViewWrapper<?>[]) iter.get();
					int n = 0;
					int size = wrappers.length;
					for (int i = 0; i < size; i++) {
						NativeViewWrapper<?> wrapper = wrappers[i];
						// Wrappers that are still on screen, or that belong to another window, are
						// kept.
						if (wrapper.isVisibleOnScreen() || wrapper.getWindow() != window) {
							n++;
						} else {
							if (wrapper.myView.getVisibility() == android.view.View.VISIBLE) {
								wrapper.myView.setVisibility(android.view.View.INVISIBLE);
							}
							activeNativeViewWrappers.remove(n);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				iter.finishIteration();
			}
		}, false);
	}

	public NativeViewWrapper(ViewType newView) {
		this.myView = newView;
	}

	public NativeViewWrapper(final NativeViewCreator<? extends ViewType> creator) {
		// Set before posting, so getNativeView blocks until the creator has run on the UI thread;
		// myView stays null until then.
		creatorRunning = true;
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				ViewType newView = creator.createView();
				synchronized (NativeViewWrapper.this) {
					creatorRunning = false;
					myView = newView;
					NativeViewWrapper.this.notify();
				}
			}
		});
	}

	@Override
	public void didMoveFromWindow(Window oldWindow) {
		// Any earlier attachment is dropped before installing into the new window; with no window,
		// the view stays removed.
		if (installed) {
			removeNativeView();
		}
		if (getWindow() != null) {
			installNativeView();
		}
		super.didMoveFromWindow(oldWindow);
	}

	private void removeNativeView() {
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The view is attached to a parent only after repositionViewForRect has added it,
				// which clears needInstall.
				if (installed && !needInstall) {
					ViewParent parent = myView.getParent();
					if (parent instanceof ViewGroup) {
						((ViewGroup) parent).removeView(myView);
					}
				}
				activeNativeViewWrappers.remove(NativeViewWrapper.this);

				// Both flags are cleared so the next install starts from scratch.
				installed = false;
				needInstall = false;
			}
		});
	}

	private void installNativeView() {
		Director.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Nothing is installed while obscured, fully transparent, or already installed.
				if (!obscured && premultipliedA != 0f && !installed) {
					installed = true;
					ViewParent parent = Director.getView().getParent();
					if (parent instanceof FrameLayout) {
						rootLayout = (FrameLayout) parent;
					} else {
						// Native views need a FrameLayout over the Director view. The Director
						// view is wrapped in one, which becomes the content view.
						rootLayout = new FrameLayout(ConcreteApplication.getConcreteApplication());
						rootLayout.addView(Director.getView());
						ConcreteApplication.getConcreteApplication().setContentView(rootLayout);
					}
					// rootLayout and the listener are static, so they are set up once for all
					// wrappers.
					if (!listenerAdded) {
						listenerAdded = true;
						// Re-layout the native views whenever the root layout moves on screen
						rootLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
							@Override
							public boolean onPreDraw() {
								if (activeNativeViewWrappers.size() == 0) {
									return true;
								}
								rootLayout.getLocationOnScreen(tempPosition);
								if (tempPosition[0] != lastX || tempPosition[1] != lastY) {
									lastX = tempPosition[0];
									lastY = tempPosition[1];
									rootLayout.requestLayout();
								}
								// Returning true lets the pending draw go ahead.
								return true;
							}
						});
					}
					try {
						if (isVisibleOnScreen()) {
							activeNativeViewWrappers.add(NativeViewWrapper.this);
						} else {
							if (myView.getVisibility() == android.view.View.VISIBLE) {
								myView.setVisibility(android.view.View.INVISIBLE);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The actual addView waits until repositionViewForRect has a rectangle for the
					// view.
					needInstall = true;
					Director.awaken();
				}
			}
		}, false);
	}

	private Rect lastRect = new Rect();
	private FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(0, 0, Gravity.TOP | Gravity.LEFT);
	private static FrameLayout rootLayout;
	private static boolean listenerAdded = false;
	private static int[] tempPosition = new int[2];
	private static int lastX;
	private static int lastY;

	/**
	 * Get the native view wrapped by this object.
	 * @return The native view.
	 * @category Managing Views
	 */
	public ViewType getNativeView() {
		synchronized (this) {
			while (creatorRunning) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return myView;
	}

	private boolean creatorRunning;

	public void setAutoHideOnObscure(boolean autoHide) {
		autoHideOnObscure = autoHide;
	}

	public boolean getAutoHideOnObscure() {
		return autoHideOnObscure;
	}

	void repositionView() {
		Window myWindow = getWindow();
		if (myWindow != null) {
			getRect(myRect);
			convertRect(myRect, getSuperview(), myWindow, rectInWindow);
			Rect rectInScreen = Director.convertRect(rectInWindow);
			// Flips the y axis. With a display height of 800, a rect at y 100 with height 50 gets
			// a top of 650.
			rectInScreen.y = Director.getDisplaySize().height - rectInScreen.y - rectInScreen.height;
			if (targetParentView != null) {
				Director.getView().convertRect(rectInScreen, targetParentView);
			}
			if (installed) {
				// Skips the UI-thread post when the rectangle is unchanged and the view is not
				// hidden.
				if (!needInstall && rectInScreen.equals(lastRect) && (myView == null || myView.getVisibility() != android.view.View.INVISIBLE)) {
					return;
				}
				repositionViewForRect(rectInScreen);
			}
		}
	}

	void repositionViewForRect(final Rect rectInScreen) {
		// The runnable reads lastRect when it runs, so only the latest rectangle is applied.
		lastRect.set(rectInScreen);
		Director.runOnUiThread(new Runnable() {
			public void run() {
				if (myView == null || (!installed && !needInstall)) {
					return;
				}
				if (myView.getVisibility() == android.view.View.INVISIBLE) {
					activeNativeViewWrappers.add(NativeViewWrapper.this);
					myView.setVisibility(android.view.View.VISIBLE);
				}
				parameters.width = (int) lastRect.width;
				parameters.height = (int) lastRect.height;
				parameters.leftMargin = (int) lastRect.x;
				parameters.topMargin = (int) lastRect.y;
				ViewGroup parent = targetParentView != null ? targetParentView : rootLayout;
				if (needInstall) {
					parent.addView(myView, parameters);
					needInstall = false;
				} else {
					parent.updateViewLayout(myView, parameters);
				}
				parent.requestLayout();
			}
		}, false);
	}

	@Override
	public void setAncestorColor(float a, float r, float g, float b) {
		// The alpha is captured before super changes it, so updateOpacity can see whether it
		// crossed zero.
		boolean wasHidden = premultipliedA == 0;
		super.setAncestorColor(a, r, g, b);
		updateOpacity(wasHidden);
	}

	@Override
	public void setColor(float a, float r, float g, float b) {
		boolean wasHidden = premultipliedA == 0;
		super.setColor(a, r, g, b);
		updateOpacity(wasHidden);
	}

	private void updateOpacity(final boolean wasHidden) {
		if (myView != null) {
			Director.runOnUiThread(new Runnable() {
				public void run() {
					boolean nowHidden = premultipliedA == 0;
					// Going to zero alpha detaches the native view; coming back from zero
					// reinstalls it.
					if (wasHidden != nowHidden) {
						if (nowHidden) {
							removeNativeView();
						} else {
							installNativeView();
						}
					}
					if (canSetAlpha) {
						myView.setAlpha(premultipliedA);
					}
				}
			}, false);
		}
	}

	@Override
	public boolean needsRender() {
		return visible;
	}

	@Override
	public void render() {
		boolean wasObscured = obscured;
		// An obscured check runs only when autoHideOnObscure is set.
		obscured = autoHideOnObscure && isObscured();
		if (!obscured) {
			if (!installed) {
				installNativeView();
			} else {
				repositionView();
			}
		} else if (!wasObscured) {
			removeNativeView();
		}
	}

	/**
	 * All instances share these scratch rects, so the obscured checks must not run at the same
	 * time on different threads.
	 */
	private static final Rect myRect = new Rect();
	private static final Rect rectInWindow = new Rect();
	private static final Rect tempRect = new Rect();

	private boolean isObscured() {
		getBoundingBox(myRect);
		return checkUp(getSuperview(), this);
	}

	public ViewGroup getTargetParentView() {
		return targetParentView;
	}

	public void setTargetParentView(ViewGroup targetParentView) {
		this.targetParentView = targetParentView;
	}

	private static boolean checkUp(com.welronix.ui.View parent, com.welronix.ui.View startAt) {
		if (parent == null) {
			return false;
		}
		IterableList<com.welronix.ui.View> subviews = parent.getSubviews();
		int startIndex = subviews.indexOf(startAt);
		int size = subviews.size();
		// Later siblings draw above startAt. If startAt is not found, indexOf gives -1 and every
		// sibling is checked.
		for (int i = startIndex + 1; i < size; i++) {
			com.welronix.ui.View subview = subviews.get(i);
			if (subview.isVisible() && subview.getBoundingBox(tempRect).doesIntersect(myRect)) {
				if (subview.getHasContent() || checkDown(parent, subview)) {
					return true;
				}
			}
		}
		// myRect is moved into the grandparent's coordinates before the check continues one level
		// up.
		convertRect(myRect, parent, parent.getSuperview(), myRect);
		return checkUp(parent.getSuperview(), parent);
	}

	private static boolean checkDown(com.welronix.ui.View checkWithin, com.welronix.ui.View parent) {
		IterableList<com.welronix.ui.View> subviews = parent.getSubviews();
		// A view with no subviews counts as covering only through its own getHasContent.
		if (subviews.size() == 0) {
			return false;
		}
		float oldX = myRect.x;
		float oldY = myRect.y;
		float oldWidth = myRect.width;
		float oldHeight = myRect.height;
		convertRect(myRect, checkWithin, parent, myRect);
		IterableList.FastIterator iter = subviews.safeEnumerate();
		com.welronix.ui.View[] array = (com.welronix.ui.View[]) iter.get();
		for (com.welronix.ui.View subview : array) {
			if (subview.isVisible() && subview.getBoundingBox(tempRect).doesIntersect(myRect)) {
				if (subview.getHasContent() || checkDown(parent, subview)) {
					iter.finishIteration();
					return true;
				}
			}
		}
		iter.finishIteration();
		// On a miss, myRect is restored so the caller's coordinates stay valid.
		myRect.set(oldX, oldY, oldWidth, oldHeight);
		return false;
	}

}
