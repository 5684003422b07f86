/*
 * Wraps a native sprite drawn from an AtlasSpriteGroup's texture atlas, forwarding nearly every
 * transform, colour and size call to a native method that takes the handle. Each constructor
 * allocates the handle once and ties it to a destruction reference, so DESTROYER_OF_SPRITES frees
 * it natively. Images are chosen by name from the parent group's atlas; with no group the name is
 * kept and applying it waits for finishSetImage. saveState and the loader constructor round-trip
 * position, anchor, image name, rotation and colour.
 */
package com.welronix.ui.view;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Image;
import com.welronix.ui.Node;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.interfaces.Animatable;
import com.welronix.ui.interfaces.Colorable;
import com.welronix.ui.interfaces.Fadable;
import com.welronix.ui.interfaces.Transformable;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

public class AtlasSprite extends Node implements Transformable, Fadable, Colorable, Animatable {
	/**
	 * Static, so it holds no sprite; it passes only the handle to the static destroySprite.
	 */
	private static final NativeObjectDestroyer DESTROYER_OF_SPRITES = new NativeObjectDestroyer() {
		@Override
		public void destroy(long nativeObjectHandle) {
			destroySprite(nativeObjectHandle);
		}
	};

	/**
	 * Scratch objects shared by every instance; each getter reads its value out right after the
	 * native call fills it.
	 */
	private static final Point tempPoint = new Point();
	private static final Size tempSize = new Size();
	private static final RGBAColor tempColor = new RGBAColor();

	/**
	 * Handle from allocateAndInitializeNativeObject, passed as the first argument to every native
	 * call below.
	 */
	long sprite;
	/**
	 * True while spriteName is stored but not yet applied to the native sprite because no group
	 * was available.
	 */
	boolean setImageDeferred;
	private String spriteName;

	public AtlasSprite() {
		sprite = allocateAndInitializeNativeObject();
		new NativeObjectDestructionReference(this, sprite, DESTROYER_OF_SPRITES);
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		saver.putPoint("position", getPosition(tempPoint));
		saver.putPoint("anchorPoint", getAnchorPoint(tempPoint));
		if (spriteName != null) {
			saver.putString("imageName", spriteName);
		}
		saver.putFloat("rotation", getRotation());
		RGBAColor color = getColor(tempColor);
		if (color.r == 1 && color.g == 1 && color.b == 1) {
			float a = color.a;
		}
		// Alpha here comes from getOpacity, so opacity is saved as part of this colour.
		saver.putColor("color", color.r, color.g, color.b, color.a);
	}

	public AtlasSprite(PLStateLoader loader) {
		super(loader);
		// super(loader) does not go through this(), so the handle is allocated and registered here
		// as in the no-argument constructor.
		sprite = allocateAndInitializeNativeObject();
		new NativeObjectDestructionReference(this, sprite, DESTROYER_OF_SPRITES);

		// Missing keys fall back to (0, 0); the colour is applied only when stored, so otherwise
		// the native default remains.
		setAnchorPoint(loader.getPoint("anchorPoint", 0, 0));
		setPosition(loader.getPoint("position", 0, 0));
		String imageName = loader.getString("imageName");
		if (imageName != null) {
			// Applied now only if getParentNode() is a group; otherwise it is deferred.
			setImageName(imageName);
		}
		setRotation(sprite, loader.getFloat("rotation"));
		RGBAColor color = loader.getColor("color");
		if (color != null) {
			setColor(sprite, color.r, color.g, color.b, color.a);
		}

	}

	public AtlasSprite(String imageName, AtlasSpriteGroup container) {
		this();
		spriteName = imageName;
		if (container != null) {
			// The texture is set before addSprite, and an unknown name throws before the sprite
			// joins the group.
			TextureAtlas.SubtextureInfo spriteInfo = container.getAtlas().getInfoForSprite(imageName);
			if (spriteInfo == null) {
				throw new IllegalArgumentException("Image Not found in atlas: " + imageName);
			}
			setSubtextureInfo(sprite, spriteInfo.width, spriteInfo.height, spriteInfo.texMinX, spriteInfo.texMaxX, spriteInfo.texMinY, spriteInfo.texMaxY);
			container.addSprite(this);
		} else {
			// No group: the name waits for finishSetImage.
			setImageDeferred = true;
		}
	}

	void finishSetImage() {
		setImageDeferred = false;
		// If there is still no parent group, setImage marks it deferred again.
		setImageName(spriteName);
	}

	public Size getSize() {
		return getSize(new Size());
	}

	public Size getSize(Size result) {
		// A null result gets a fresh Size, which the native call fills and which is returned.
		if (result == null) {
			result = new Size();
		}
		getSize(sprite, result);
		return result;
	}

	public float getWidth() {
		// Uses the shared tempSize, so only the width is kept; getHeight does the same for height.
		Size size = tempSize;
		getSize(sprite, size);
		return size.width;
	}

	public float getHeight() {
		Size size = tempSize;
		getSize(sprite, size);
		return size.height;
	}

	public Rect getBoundingBox() {
		return getBoundingBox(new Rect());
	}

	public Rect getBoundingBox(Rect result) {
		if (result == null) {
			result = new Rect();
		}
		getBoundingBox(sprite, result);
		return result;
	}

	public void setPositionScalingAndRotation(float x, float y, float scaleX, float scaleY, float rotation) {
		// Applies position, scale and rotation together in a single native call.
		setPositionScalingAndRotation(sprite, x, y, scaleX, scaleY, rotation);
	}

	public void setAnchorPoint(float x, float y) {
		setAnchorPoint(sprite, x, y);
	}

	public void setAnchorPoint(Point anchor) {
		setAnchorPoint(sprite, anchor.x, anchor.y);
	}

	public Point getAnchorPoint(Point result) {
		if (result == null) {
			result = new Point();
		}
		getAnchorPoint(sprite, result);
		return result;
	}

	public float getAnchorX() {
		Point p = tempPoint;
		getAnchorPoint(sprite, p);
		return p.x;
	}

	public float getAnchorY() {
		Point p = tempPoint;
		getAnchorPoint(sprite, p);
		return p.y;
	}

	public void setSubtextureInfo(TextureAtlas.SubtextureInfo info) {
		setSubtextureInfo(sprite, info.width, info.height, info.texMinX, info.texMaxX, info.texMinY, info.texMaxY);
	}

	@Override
	public void setPosition(Point pos) {
		setPosition(sprite, pos.x, pos.y);
	}

	@Override
	public void setPosition(float x, float y) {
		setPosition(sprite, x, y);
	}

	@Override
	public void setX(float x) {
		// Reads the current position so y is kept: at (10, 20), setX(5) gives (5, 20); setY
		// mirrors this.
		Point p = tempPoint;
		getPosition(sprite, p);
		setPosition(sprite, x, p.y);
	}

	@Override
	public void setY(float y) {
		Point p = tempPoint;
		getPosition(sprite, p);
		setPosition(sprite, p.x, y);
	}

	@Override
	public float getX() {
		Point p = tempPoint;
		getPosition(sprite, p);
		return p.x;
	}

	@Override
	public float getY() {
		Point p = tempPoint;
		getPosition(sprite, p);
		return p.y;
	}

	@Override
	public Point getPosition() {
		return getPosition(new Point());
	}

	@Override
	public Point getPosition(Point result) {
		if (result == null) {
			result = new Point();
		}
		getPosition(sprite, result);
		return result;
	}

	@Override
	public void setScale(float s) {
		setScale(sprite, s, s);
	}

	@Override
	public void setScale(float sx, float sy) {
		setScale(sprite, sx, sy);
	}

	@Override
	public void setScaleX(float s) {
		setScaleX(sprite, s);
	}

	@Override
	public void setScaleY(float s) {
		setScaleY(sprite, s);
	}

	@Override
	public float getScaleX() {
		return getScaleX(sprite);
	}

	@Override
	public float getScaleY() {
		return getScaleY(sprite);
	}

	@Override
	public float getOpacity() {
		return getOpacity(sprite);
	}

	@Override
	public void setOpacity(float opacity) {
		setOpacity(sprite, opacity);
	}

	@Override
	public float getBlue() {
		return getBlue(sprite);
	}

	@Override
	public float getGreen() {
		return getGreen(sprite);
	}

	@Override
	public float getRed() {
		return getRed(sprite);
	}

	@Override
	public RGBAColor getColor() {
		return new RGBAColor(getRed(), getGreen(), getBlue(), getOpacity());
	}

	@Override
	public RGBAColor getColor(RGBAColor result) {
		// Four separate native reads; the alpha channel is the sprite's opacity.
		return (result == null ? new RGBAColor() : result).set(getRed(), getGreen(), getBlue(), getOpacity());
	}

	@Override
	public void setBlue(float blue) {
		setBlue(sprite, blue);
	}

	@Override
	public void setColor(float r, float g, float b, float a) {
		setColor(sprite, r, g, b, a);
	}

	@Override
	public void setColor(RGBAColor color) {
		// A null colour resets the sprite to opaque white, (1, 1, 1, 1).
		if (color != null) {
			setColor(color.r, color.g, color.b, color.a);
		} else {
			setColor(1, 1, 1, 1);
		}
	}

	@Override
	public void setGreen(float green) {
		setGreen(sprite, green);
	}

	@Override
	public void setRed(float red) {
		setRed(sprite, red);
	}

	@Override
	public void setRotation(float rad) {
		setRotation(sprite, rad);
	}

	@Override
	public float getRotation() {
		return getRotation(sprite);
	}

	public void setImage(String name) {
		// The name is stored first, so finishSetImage and saveState see it even if the lookup
		// below throws.
		spriteName = name;
		// A parent that is not an AtlasSpriteGroup makes this cast throw ClassCastException.
		AtlasSpriteGroup container = (AtlasSpriteGroup) getParentNode();
		if (container != null) {
			// An unknown name throws IllegalArgumentException and leaves the native texture
			// unchanged.
			TextureAtlas.SubtextureInfo spriteInfo = container.atlas.getInfoForSprite(name);
			if (spriteInfo == null) {
				throw new IllegalArgumentException("Image not found in atlas: " + name);
			}
			setSubtextureInfo(sprite, spriteInfo.width, spriteInfo.height, spriteInfo.texMinX, spriteInfo.texMaxX, spriteInfo.texMinY, spriteInfo.texMaxY);
		} else {
			setImageDeferred = true;
		}
	}

	@Override
	public void setImageName(String name) {
		setImage(name);
	}

	@Override
	public void setImage(Image image) {
		// Sprites can only show named regions of their group's atlas.
		throw new UnsupportedOperationException("setImage(Image) not supported by AtlasSprite");
	}

	@Override
	public void removeFromParent() {
		// Only a group parent removes the sprite; with any other parent or none, nothing happens.
		if (parent instanceof AtlasSpriteGroup) {
			((AtlasSpriteGroup) parent).removeSprite(this);
		}
	}

	public AtlasSpriteGroup getGroup() {
		// Null when there is no parent; any non-group parent makes the cast throw.
		return (AtlasSpriteGroup) parent;
	}

	/**
	 * Called once per instance; its result becomes the sprite handle.
	 */
	private native long allocateAndInitializeNativeObject();

	/**
	 * Static so the destroyer can call it with only a handle.
	 */
	private static native void destroySprite(long sprite);

	/**
	 * Native getters that take a result object fill it in place.
	 */
	private native void getSize(long sprite, Size result);

	private native void getBoundingBox(long sprite, Rect result);

	private native void setPositionScalingAndRotation(long sprite, float x, float y, float scaleX, float scaleY, float rotation);

	private native void setAnchorPoint(long sprite, float x, float y);

	private native void setSubtextureInfo(long sprite, int width, int height, float texMinX, float texMaxX, float texMinY, float texMaxY);

	private native void setPosition(long sprite, float x, float y);

	private native void getPosition(long sprite, Point result);

	private native void setScale(long sprite, float x, float y);

	private native void setScaleX(long sprite, float scaleX);

	private native void setScaleY(long sprite, float scaleY);

	private native float getScaleX(long sprite);

	private native float getScaleY(long sprite);

	private native float getOpacity(long sprite);

	private native void setOpacity(long sprite, float opacity);

	private native float getBlue(long sprite);

	private native float getRed(long sprite);

	private native float getGreen(long sprite);

	private native void setBlue(long sprite, float blue);

	private native void setColor(long sprite, float r, float g, float b, float a);

	private native void setGreen(long sprite, float green);

	private native void setRed(long sprite, float red);

	private native void setRotation(long sprite, float rad);

	private native float getRotation(long sprite);

	private native void getAnchorPoint(long sprite, Point result);
}
