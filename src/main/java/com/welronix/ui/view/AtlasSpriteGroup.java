package com.welronix.ui.view;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Node;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.util.IterableList;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

import java.util.List;

/**
 * A group of {@link AtlasSprite}s rendered together on the screen, all
 * taken from the same texture atlas.
 * 
 * This is a {@link View}, but it cannot hold ordinary subviews.
 */
public class AtlasSpriteGroup extends View {
	
	/**
	 * The group's vertex data is double buffered.
	 */
	public static final int BUFFER_MODE_DOUBLE_BUFFERED = 0;
	
	/**
	 * The group's vertex data is single buffered.
	 */
	public static final int BUFFER_MODE_SINGLE_BUFFERED = 1;
	
	/**
	 * The group's vertex arrays are set directly, without buffering.
	 */
	public static final int BUFFER_MODE_UNBUFFERED = 2;
	
	
	/**
	 * Positions are 32-bit floats.
	 */
	public static final int VERTEX_FORMAT_POSITION_FLOAT = 1;
	
	/**
	 * Positions are 16-bit shorts.
	 */
	public static final int VERTEX_FORMAT_POSITION_SHORT = 2;
	
	/**
	 * Mask for position formats
	 */
	public static final int VERTEX_FORMAT_POSITION_MASK = 0x0f;
	
	/**
	 * Texture coordinates are 32-bit floats.
	 */
	public static final int VERTEX_FORMAT_TEXTURE_FLOAT = 0x1000;
	
	/**
	 * Texture coordinates are fixed-point shorts, scaled by
	 * ATLAS_SPRITE_TEXTURE_SCALE_INVERSE.
	 */
	public static final int VERTEX_FORMAT_TEXTURE_SHORT = 0x2000;
	
	/**
	 * Mask for texture formats
	 */
	public static final int VERTEX_FORMAT_TEXTURE_MASK = 0xf000;
	
	/**
	 * No color is given on a per-vertex basis.
	 */
	public static final int VERTEX_FORMAT_COLOR_NONE = 0;
	
	/**
	 * Each color component is a byte from 0 to 255.
	 */
	public static final int VERTEX_FORMAT_COLOR_BYTE = 0x300;
	
	/**
	 * Mask for color formats
	 */
	public static final int VERTEX_FORMAT_COLOR_MASK = 0xf00;
	
	
	/**
	 * Fixed-point texture coordinates are divided by 0x4000, so a short of 16384 maps to 1.0 and
	 * 8192 maps to 0.5.
	 */
	private static final float ATLAS_SPRITE_TEXTURE_SCALE_INVERSE = 1.0f / 0x4000;
	
	private long group;
	TextureAtlas atlas;
	
	/**
	 * The anonymous class sits in a static field and has no enclosing instance, so the destroyer
	 * never keeps a group reachable.
	 */
	private static final NativeObjectDestroyer DESTROYER_OF_SPRITE_GROUPS = new NativeObjectDestroyer () {
		
		@Override
		public void destroy (long address) {
			destroyNativeObject (address);
		}
	};
	
	/**
	 * Creates a new AtlasSpriteGroup
	 */
	public AtlasSpriteGroup () {
		this((TextureAtlas)null);
	}
	
	/**
	 * Loads an AtlasSpriteGroup from PropertyList state
	 */
	protected AtlasSpriteGroup(PLStateLoader loader) {
		super(loader);
		String name = loader.getString("atlasName");
		// Without a saved name the group loads with no atlas and no texture.
		doAtlasSpriteGroupSetup(name != null ? TextureAtlas.getAtlasNamed(name) : null);
		// Buffer mode and vertex format each change separate clobber bits, so their order here
		// does not matter.
		setBufferMode(loader.getInt("bufferMode"));
		setVertexFormat(loader.getInt("vertexFormat"));
	}

	@Override
	protected void loadChildren(List<Node> nodes) {
		for (Node n : nodes) {
			// Every child must be an AtlasSprite, or the cast throws ClassCastException.
			addSprite((AtlasSprite)n);
		}
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		// An atlas without a name is not saved, so the reloaded group has no atlas.
		if (atlas != null && atlas.getAtlasName() != null)
			saver.putString("atlasName", atlas.getAtlasName());
		saver.putInt("vertexFormat", getVertexFormat());
		saver.putInt("bufferMode", getBufferMode());
	}

	/**
	 * Creates a new AtlasSpriteGroup, and retrieves the TextureAtlas
	 * for it with the given name.
	 * 
	 * @param atlasName The name of the loaded atlas to get.
	 */
	public AtlasSpriteGroup (String atlasName) {
		this(TextureAtlas.getAtlasNamed(atlasName));
	}
	
	/**
	 * Creates a new AtlasSpriteGroup with the specified TextureAtlas.
	 * 
	 * @param atlas The TextureAtlas the group will render.
	 */
	public AtlasSpriteGroup (TextureAtlas atlas) {
		doAtlasSpriteGroupSetup(atlas);
	}
	
	private void doAtlasSpriteGroupSetup(TextureAtlas atlas) {
		this.atlas = atlas;
		if (atlas != null) {
			setTexture(atlas.getTexture());
		}
        interactionEnabled = false;
        group = allocateAndInitializeNativeObject ();
		// Ties the native group's lifetime to this view. The destroyer receives only the address.
		new NativeObjectDestructionReference (this, group, DESTROYER_OF_SPRITE_GROUPS);
		
		// Clears the 0xc88 bits from the inherited active changes and starts the clobber mask at
		// 0xc08. 0xc08 has the 0x800 bit set and the 0x80 bit clear, which matches buffered mode
		// with no per-vertex color. setBufferMode and setVertexFormat then adjust only those two
		// bits.
		setActiveChanges (getActiveChanges () & ~0xc88);
		setClobberMask (0xc08);
		// The default matches short texture coordinates, and setVertexFormat switches it to 1.0
		// for other formats.
		setTextureScale (ATLAS_SPRITE_TEXTURE_SCALE_INVERSE);
		setTextureArray (GLArray.DUMMY_ARRAY);
	}
	
	/**
	 * Gets the TextureAtlas that this AtlasSpriteGroup uses.
	 * 
	 * @return The TextureAtlas object used.
	 */
	public TextureAtlas getAtlas () {
		return atlas;
	}
	
	/**
	 * Sets the TextureAtlas for this AtlasSpriteGroup
	 * 
	 * @param atlas The atlas.
	 */
	public void setAtlas (TextureAtlas atlas) {
		// Setting the same atlas again does nothing. Unlike the constructor, a null atlas throws
		// here when getTexture is called.
		if (this.atlas != atlas) {
			this.atlas = atlas;
			setTexture (atlas.getTexture ());
		}
	}
	
	/**
	 * Returns the vertex format of this group, a combination of the
	 * VERTEX_FORMAT_* constants.
	 * 
	 * @return The vertex format. This applies to the entire group, regardless
	 * of how many sprites are added to it.
	 */
	public int getVertexFormat () {
		return getVertexFormat(group);
	}
	
	/**
	 * Sets the vertex format.
	 * 
	 * @param vertexFormat The vertex format, a combination of the
	 * VERTEX_FORMAT_* constants.
	 */
	public void setVertexFormat (int vertexFormat) {
		// With per-vertex color, clobber the color and use the dummy color array;
		// otherwise stop clobbering the color and drop the color array.
		if ((vertexFormat & VERTEX_FORMAT_COLOR_MASK) != 0) {
			setClobberMask (getClobberMask () | 0x80);
			setColorArray (GLArray.DUMMY_ARRAY);
		} else {
			setClobberMask (getClobberMask () & ~0x80);
			setColorArray (null);
		}
		
		// This tests the whole texture field against TEXTURE_SHORT. Any other value, including 0,
		// uses a scale of 1.0.
		if ((vertexFormat & VERTEX_FORMAT_TEXTURE_MASK) == VERTEX_FORMAT_TEXTURE_SHORT) {
			setTextureScale (ATLAS_SPRITE_TEXTURE_SCALE_INVERSE);
		} else {
			setTextureScale (1.0f);
		}
		
		setVertexFormat (group, vertexFormat);
	}
	
	/**
	 * Returns the buffer mode for this group, one of the BUFFER_MODE_* constants.
	 * 
	 * @return The buffer mode.
	 */
	public int getBufferMode () {
		return getBufferMode(group);
	}
	
	/**
	 * Sets the buffer mode for this group.
	 * 
	 * @param bufferMode One of the BUFFER_MODE_* constants.
	 */
	public void setBufferMode (int bufferMode) {
		if (bufferMode == BUFFER_MODE_UNBUFFERED) {
			// Unbuffered: don't clobber the arrays, but apply array changes.
			setClobberMask (getClobberMask () & ~0x800);
			setActiveChanges (getActiveChanges () | 0x800);
		} else {
			// Buffered: clobber the arrays and leave array changes off.
			setClobberMask (getClobberMask () | 0x800);
			setActiveChanges (getActiveChanges () & ~0x800);
		}
		setBufferMode (group, bufferMode);
	}
	
	/**
	 * Adds a sprite to the end of this group.
	 * 
	 * @param sprite The sprite to add.
	 * @return Whether the sprite was successfully added.
	 */
	public boolean addSprite (AtlasSprite sprite) {
		// Appending means inserting at the current child count.
		return insertSprite(sprite, getNumberOfChildren());
	}
	
	/**
	 * Inserts a sprite at a specific spot in the list.
	 * 
	 * @param sprite The sprite to add.
	 * @param index The index to insert it at.
	 * @return Whether the sprite was successfully inserted.
	 */
	public boolean insertSprite (AtlasSprite sprite, int index) {
		// This must be read before insertNode, which makes this group the parent. When it is true,
		// the native copy is removed from its old slot before being reinserted, so it never
		// appears twice.
		boolean moved = (sprite.getParentNode() == this);
		
		// The content state is captured before the change so setHasContent fires only on a real
		// transition, such as going from 0 to 1 sprite.
		boolean hasContent = getHasContent();
		if (!insertNode(sprite, index)) {
			return false;
		}
		
		boolean newHasContent = getHasContent();
		if (hasContent != newHasContent) {
			setHasContent(newHasContent);
		}
		
		if (moved) {
			removeSprite (group, sprite.sprite);
		}
		insertSprite (group, sprite.sprite, index);
		// A deferred image is finished only after the native sprite has joined the group.
		if (sprite.setImageDeferred)
			sprite.finishSetImage();
		
		return true;
	}

	/**
	 * Removes the sprite from this sprite group.
	 * 
	 * @param sprite The sprite to remove.
	 * @return Whether the sprite was actually present in this group.
	 */
	public boolean removeSprite (AtlasSprite sprite) {
		// A sprite that is not in this group returns false without any native call.
		int index = indexOfNode(sprite);
		if (index != -1) {
			boolean hasContent = getHasContent();
			removeNodeAt(index);
			removeSprite (group, sprite.sprite, index);
			boolean newHasContent = getHasContent();
			if (hasContent != newHasContent) {
				setHasContent(newHasContent);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes the sprite at the index given from this sprite group.
	 * 
	 * @param index The index to remove.
	 * @return Whether the sprite was actually present in this group.
	 */
	public boolean removeSpriteAtIndex (int index) {
		boolean hasContent = getHasContent();
		// The sprite is fetched before removal because afterwards the index no longer refers to
		// it.
		AtlasSprite sprite = (AtlasSprite) getNodeAtIndex(index);
		if (removeNodeAt(index)) {
			removeSprite (group, sprite.sprite, index);
			boolean newHasContent = getHasContent();
			if (hasContent != newHasContent) {
				setHasContent(newHasContent);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shifts the sprite to be in front of all others in the list.
	 * 
	 * @param sprite The sprite to move to the front.
	 * @return Whether the sprite was moved.
	 */
	public boolean bringSpriteToFront (AtlasSprite sprite) {
		// The native list is reordered only when the node list actually changed, keeping both
		// lists in the same order.
		if (bringNodeToFront(sprite)) {
			bringSpriteToFront (group, sprite.sprite);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends this sprite to the back of the list.
	 * 
	 * @param sprite The sprite to send to the back of the group
	 * @return Whether the sprite was moved.
	 */
	public boolean sendSpriteToBack (AtlasSprite sprite) {
		if (sendNodeToBack(sprite)) {
			sendSpriteToBack (group, sprite.sprite);
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Removes all sprites from this AtlasSpriteGroup.
	 */
	public void removeAllSprites () {
		boolean hasContent = getHasContent();
		// The native list is cleared before the node list. The content state is compared
		// afterwards, so an already empty group causes no notification.
		removeAllSprites(group);
		removeAllNodes();
		boolean newHasContent = getHasContent();
		if (hasContent != newHasContent) {
			setHasContent(newHasContent);
		}
	}

	@Override
	protected Class<? extends Node> getChildClass() {
		return AtlasSprite.class;
	}

	/**
	 * Returns an empty list of subviews, since subviews cannot be added to
	 * AtlasSpriteGroups.
	 * 
	 * @return An empty list.
	 */
	@Override
	public IterableList<View> getSubviews () {
		return IterableList.getZeroList(View.class);
	}

	/**
	 * Adding subviews to AtlasSpriteGroups is not valid.
	 */
	@Override
	public boolean addSubview (View subview) {
		throw new UnsupportedOperationException ("Subviews cannot be added to atlas sprite groups.");
	}

	/**
	 * Adding subviews to AtlasSpriteGroups is not valid.
	 */
	@Override
	public boolean insertSubview (View view, int index) {
		throw new UnsupportedOperationException ("Subviews cannot be added to atlas sprite groups.");
	}

	/**
	 * Removing subviews from AtlasSpriteGroups is not valid.
	 */
	@Override
	public boolean removeSubviewAtIndex (int index) {
		// Unlike adding, removing a subview returns false instead of throwing.
		return false;
	}
	
	/**
	 * Returns whether this group has any content. This is true if it has any sprites in it.
	 */
	@Override
	public boolean getHasContent () {
		// Content depends only on the sprite count.
		return getNumberOfChildren() != 0;
	}

	/**
	 * Renders into the OpenGL render buffer.
	 */
	@Override
	public void doRender () {
		// The shared vertex buffers are clobbered only when native rendering returns true.
		if (doRender (group)) {
			VertexBufferObject.clobberBuffers(true, true);
		}
	}
	
	@Override
	protected void propagateAncestorColor(float red, float green, float blue, float alpha) {
		propagateAncestorColor(group, red, green, blue, alpha);
	}
	
	/*--------------------------- Native stuff -------------------------*/
	
	/*
	 * Most of the group's work is handled in native code.
	 */

	private static native void destroyNativeObject (long group);
	
	private native long allocateAndInitializeNativeObject ();
	
	private native void insertSprite (long nativePointer, long sprite, int index);
	
	private native void removeSprite (long nativePointer, long sprite);
	
	private native void removeSprite (long nativePointer, long sprite, int index);
	
	private native void bringSpriteToFront (long nativePointer, long sprite);
	
	private native void sendSpriteToBack (long nativePointer, long sprite);
	
	private native int getVertexFormat (long nativePointer);
	
	private native void setVertexFormat (long nativePointer, int vertexFormat);
	
	private native int getBufferMode (long nativePointer);
	
	private native void setBufferMode (long nativePointer, int bufferMode);
	
	public native boolean doRender (long nativePointer);

	public native void removeAllSprites (long group);
	
	private native void propagateAncestorColor (long group, float r, float g, float b, float a);
}
