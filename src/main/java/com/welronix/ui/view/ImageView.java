package com.welronix.ui.view;

import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.gl.DoubleBufferedVBODestructionReference;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.ui.interfaces.Animatable;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Size;
import com.welronix.util.StringUtilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Convenience class for displaying images on the screen.
 */
public class ImageView extends View implements Animatable, Director.ContextLostListener {

	public static enum DrawMode {
		STRETCH,
		TILE,
		STRETCH_EDGES,
		TILE_EDGES,
		CROP,
		/**
		 * Keeps the center size the same (i.e. only expands along the edges).
		 */
		STRETCH_KEEP_CENTER;
	}
	
	private Image image;
	private int desiredWidth, desiredHeight;
	private int leftBorder, rightBorder, topBorder, bottomBorder;
	private float setLeftBorder, setRightBorder, setTopBorder, setBottomBorder;
	private int staticLeftBorder, staticRightBorder, staticTopBorder, staticBottomBorder;
	private float[] vertices;
	private FloatBuffer verticesBuffer;
	private short[] indices;
	private ShortBuffer indicesBuffer;
	private int vertexCount, indexCount;
	private DrawMode drawMode;
	private boolean coordinatesNeedReset;
	private int[] vertexBuffer = new int[] { 0, 0 };
	private int[] indexBuffer = new int[] { 0, 0 };
	private int activeBuffer;
	private BufferMode bufferMode, actualBufferMode;
	private GLArray[] texArrays = new GLArray[2];
	private GLArray[] arrays = new GLArray[2];
	private float texCoordX0, texCoordX1, texCoordX2, texCoordX3;
	private float texCoordY0, texCoordY1, texCoordY2, texCoordY3;
	boolean vertexBuffersNeedsRecreate, resetLastFrame;
	boolean bufferSizeChanged;
	/**
	 * If true, the texture uses nearest-neighbor filtering instead of linear filtering.
	 */
	boolean nearestNeighborFiltering;
	
	public static enum BufferMode {
		AUTO, UNBUFFERED, SINGLE_BUFFERED, DOUBLE_BUFFERED;
	}
	
	private static final byte SIZEOF_SHORT = 2;
	private static final byte SIZEOF_FLOAT = 4;
	
	/**
	 * These match the OpenGL enum values for the calls below.
	 */
	private static final int GL_TRIANGLES = 4;
	private static final int GL_UNSIGNED_SHORT = 5123;
	private static final int GL_FLOAT = 5126;
	private static final int GL_ARRAY_BUFFER = 34962;
	private static final int GL_ELEMENT_ARRAY_BUFFER = 34963;
	private static final int GL_STATIC_DRAW = 35044;
	
	protected ImageView(PLStateLoader loader) {
		super(loader);
	}
	
	/**
	 * Create a new ImageView
	 * @param imageName The name of the image to display
	 * @param insets The size of the edges. All coordinates will be interpreted first as physical pixel coordinates.
	 * If any are between 0 and 1, it's assumed that they're representing a percentage of the image size. For instance,
	 * to indicate that 25% of the image is an edge, pass .25 for that value.
	 * <p>If insets is null, the default insets of 0 pixels will be used, stretching the image to fill all of the space
	 * @param drawMode The draw mode.
	 */
	public ImageView(String imageName, Insets insets, DrawMode drawMode) {
		this(Image.getImage(imageName), insets, drawMode);
	}

	/**
	 * Convenience for creating an ImageView from a Dictionary.
	 * @param dict Properties used to create this view.  The image name is specified with the key "image", the insets are specified with "edgeInsets",
	 * and the draw mode is specified with "drawMode".
	 */
	public ImageView(Dictionary dict) {
		setupImageView(dict);
	}
	
	/**
	 * A null dictionary initializes an empty view in CROP mode, like the no-argument constructor.
	 */
	private void setupImageView(Dictionary dict) {
		if (dict != null) {
			commonInitialize(dict.getImage("image"), 
							 dict.getInsets("edgeInsets"), 
							 dict.getDrawMode("drawMode"));
		} else {
			commonInitialize(null, null, DrawMode.CROP);
		}
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		// commonInitialize resets the size to the image's, so the loaded size is kept and restored
		// afterwards.
		Size sz = getSize();
		setupImageView(stateLoader);
		setSize(sz);
		// Defaults to the mode commonInitialize just set. The value is an ordinal, so an
		// out-of-range number throws ArrayIndexOutOfBoundsException.
		int bufferMode = stateLoader.getInt("bufferMode", this.bufferMode.ordinal());
		setBufferMode(BufferMode.values()[bufferMode]);
		setNearestNeighborFiltering(stateLoader.getBoolean("nearestNeighbor", false));
	}
	
	@Override
	public void saveState(PLStateSaver stateSaver)
			throws StateSaverException {
		super.saveState(stateSaver);
		stateSaver.putDrawMode("drawMode", drawMode);
		stateSaver.putImage("image", image);
		// The insets are saved as set, so fractions stay fractions and are resolved against the
		// image on load.
		stateSaver.putInsets("edgeInsets", setTopBorder, setLeftBorder, setBottomBorder, setRightBorder);
		// Stored by ordinal, so reordering BufferMode changes what saved states load as.
		stateSaver.putInt("bufferMode", bufferMode.ordinal());
		stateSaver.putBoolean("nearestNeighbor", nearestNeighborFiltering);
	}


	/**
	 * Create a new ImageView
	 * @param image The image to display
	 * @param edgeInsets The size of the edges. All coordinates will be interpreted first as physical pixel coordinates.
	 * If any are between 0 and 1, it's assumed that they're representing a percentage of the image size. For instance,
	 * to indicate that 25% of the image is an edge, pass .25 for that value.
	 * <p>If insets is null, the default insets of 0 pixels will be used, stretching the image to fill all of the space
	 * @param drawMode The draw mode.
	 */
	public ImageView(Image image, Insets edgeInsets, DrawMode drawMode) {
		commonInitialize(image, edgeInsets, drawMode);
	}

	private void commonInitialize(Image image, Insets edgeInsets, DrawMode drawMode) {
		// AUTO starts unbuffered until a mesh is built and counted.
		bufferMode = BufferMode.AUTO;
		actualBufferMode = BufferMode.UNBUFFERED;
		setInteractionEnabled(false);
		this.image = image;
		if (image != null) {
			setTexture(image.getTexture());
			setSize(image.getSize());
			coordinatesNeedReset = true;
			setHasContent(true);
		}
		this.drawMode = drawMode;
		setEdgeInsets(edgeInsets);
		
		// state bits this view manages itself instead of leaving them to the default handling
		int clientArrayMask = 0x408;
		
		setTextureArray(GLArray.DUMMY_ARRAY);
		setActiveChanges(getActiveChanges() & ~clientArrayMask);
		setClobberMask(getClobberMask() | clientArrayMask);

		// Registered so that contextLost can drop buffer ids belonging to a lost context.
		Director.addContextLostListener(this);
		// The reference holds these arrays themselves, so the ids must always be changed in place,
		// never by assigning new arrays.
		new DoubleBufferedVBODestructionReference(this, indexBuffer, vertexBuffer);
	}

	/**
	 * Create a new ImageView
	 */
	public ImageView() {
		this((Image)null);
	}
	
	/**
	 * Create a new ImageView
	 * @param imageName: The name of the image to display
	 */
	public ImageView(String imageName) {
		this(Image.getImage(imageName));
	}
	
	/**
	 * Create a new ImageView
	 * @param image: The image to display
	 */
	public ImageView(Image image) {
		this(image, null, DrawMode.CROP);
	}
	
	public static ImageView imageViewWithStyle(String styleName) {
		return new ImageView(Layout.getDefaultProperties().getChildDictionary(styleName, false));
	}

	/**
	 * Returns the image that is displayed in this ImageView
	 */
	public Image getImage() {
		return image;
	}
	
	/**
	 * Sets the image to be displayed in this ImageView. In CROP mode this also sets its size to the size of the image.
	 */
	@Override
	public void setImage(Image image) {
		if (image == this.image)
			return;
		boolean hadImage = this.image != null;
		this.image = image;
		boolean hasImage = image != null;
		if (hadImage != hasImage)
			setHasContent(hasImage);
		
		setTexture (image == null ? null : image.getTexture());
		// A new image brings a new texture, so the filtering choice is applied again.
		if (getTexture() != null)
			getTexture().setLinearFiltering(!nearestNeighborFiltering);
		if (image != null) {
			if (drawMode == DrawMode.CROP) {
				setSize(image.getSize());
				// In CROP mode the view takes the image size and the insets drop to zero.
				setEdgeInsets((Insets)null);
			} else {
				calculateActualInsets();
			}
			
			// The desired size never drops below the two borders, so the middle cannot be
			// negative.
			if (desiredWidth < leftBorder+rightBorder) {
				desiredWidth = leftBorder+rightBorder;
			}
			if (desiredHeight < topBorder+bottomBorder) {
				desiredHeight = topBorder+bottomBorder;
			}
			this.coordinatesNeedReset  = true;
		} else {
			this.coordinatesNeedReset = false;
		}
	}
	
	/**
	 * Sets whether texture filters should use nearest-neighbor instead of linear interpolation.
	 * @param nearestNeighbor
	 */
	public void setNearestNeighborFiltering(boolean nearestNeighbor) {
		nearestNeighborFiltering = nearestNeighbor;
		if (getTexture() != null)
			getTexture().setLinearFiltering(!nearestNeighbor);
	}
	
	/**
	 * Sets the image to be displayed in this ImageView based on an image name.
	 * In CROP mode this also sets its size to the size of the image.
	 */
	@Override
	public void setImageName(String imageName) {
		setImage(Image.getImage(imageName));
	}
	
	/**
	 * Returns the size of the image edges.
	 * <p>Insets indicate the edges of an image. For instance, if an image is sized 30x40, and you set the
	 * {@link com.welronix.ui.view.ImageView.DrawMode} to {@link com.welronix.ui.view.ImageView.DrawMode#STRETCH_EDGES} and
	 * you use Insets of top:10, bottom:10, left:8, and right:8, then the "edges" of the image are the 8-pixel left and right edges
	 * and the top 10 and bottom 10 pixels. If the image is stretched to 60x50, the top and bottom edges are stretched to 44 pixels
	 * wide (giving a total of 60 with the left and right edges of the image), and the left and right edges are stretched to 30 pixels
	 * tall. The middle of the image is stretched to 44x30.
	 * @param outEdgeInsets If you provide a valid {@link Insets} object for this parameter it will be modified and returned by this
	 * method. Otherwise a new Insets object will be created and returned.
	 * @return Returns values set with {@link #setEdgeInsets}
	 */
	public Insets getEdgeInsets(Insets outEdgeInsets) {
		if (outEdgeInsets == null)
			outEdgeInsets = new Insets();
		return outEdgeInsets.set(setTopBorder, setLeftBorder, setBottomBorder, setRightBorder);
	}
	
	/**
	 * Sets the size of the image edges.
	 * <p>Insets indicate the edges of an image. For instance, if an image is sized 30x40, and you set the
	 * {@link com.welronix.ui.view.ImageView.DrawMode} to {@link com.welronix.ui.view.ImageView.DrawMode#STRETCH_EDGES} and
	 * you use Insets of top:10, bottom:10, left:8, and right:8, then the "edges" of the image are the 8-pixel left and right edges
	 * and the top 10 and bottom 10 pixels. If the image is stretched to 60x50, the top and bottom edges are stretched to 44 pixels
	 * wide (giving a total of 60 with the left and right edges of the image), and the left and right edges are stretched to 30 pixels
	 * tall. The middle of the image is stretched to 44x30.
	 * @param edgeInsets The size of the edges. All coordinates will be interpreted first as physical pixel coordinates.
	 * If any are between 0 and 1, it's assumed that they're representing a percentage of the image size. For instance,
	 * to indicate that 25% of the image is an edge, pass .25 for that value.
	 * <p>If insets is null, the default insets of 0 pixels will be used, stretching the image to fill all of the space
	 */
	public void setEdgeInsets(Insets edgeInsets) {
		if (edgeInsets == null)
			setEdgeInsets(0,0,0,0);
		else
			setEdgeInsets(edgeInsets.top, edgeInsets.left, edgeInsets.bottom, edgeInsets.right);
	}
	
	/**
	 * Sets the size of the image edges.
	 * <p>Insets indicate the edges of an image. For instance, if an image is sized 30x40, and you set the
	 * {@link com.welronix.ui.view.ImageView.DrawMode} to {@link com.welronix.ui.view.ImageView.DrawMode#STRETCH_EDGES} and
	 * you use Insets of top:10, bottom:10, left:8, and right:8, then the "edges" of the image are the 8-pixel left and right edges
	 * and the top 10 and bottom 10 pixels. If the image is stretched to 60x50, the top and bottom edges are stretched to 44 pixels
	 * wide (giving a total of 60 with the left and right edges of the image), and the left and right edges are stretched to 30 pixels
	 * tall. The middle of the image is stretched to 44x30.
	 * @param top The size of the top edge. If it is between 0 and 1, it will be used to calculate the size based on the
	 * percentage of the image.
	 * @param left The size of the left edge. If it is between 0 and 1, it will be used to calculate the size based on the
	 * percentage of the image.
	 * @param bottom The size of the bottom edge. If it is between 0 and 1, it will be used to calculate the size based on the
	 * percentage of the image.
	 * @param right The size of the right edge. If it is between 0 and 1, it will be used to calculate the size based on the
	 * percentage of the image.
	 */
	public void setEdgeInsets(float top, float left, float bottom, float right) {
		// Unchanged values return without marking the mesh for a rebuild.
		if (setLeftBorder == left && setRightBorder == right && setTopBorder == top && setBottomBorder == bottom)
			return;
		
		setTopBorder = top;
		setLeftBorder = left;
		setBottomBorder = bottom;
		setRightBorder = right;

		calculateActualInsets();
		coordinatesNeedReset = true;
	}
	
	private void calculateActualInsets() {
		// Without an image the previously computed borders stay as they were. setImage recomputes
		// them when an image arrives in a mode other than CROP.
		if (image == null)
			return;
		
		// Values of 1 or more are pixels and are truncated. Smaller values are a fraction of the
		// image, so .25 of a 40-pixel-tall image gives 10. A value of exactly 1 means one pixel,
		// not the whole image.
		if (setTopBorder >= 1) {
			this.staticTopBorder = (int)setTopBorder;
		} else {
			this.staticTopBorder = (int)(image.getHeight()*setTopBorder);
		}
		
		if (setLeftBorder >= 1) {
			this.staticLeftBorder = (int)setLeftBorder;
		} else {
			this.staticLeftBorder = (int)(image.getWidth()*setLeftBorder);
		}
		
		if (setBottomBorder >= 1) {
			this.staticBottomBorder = (int)setBottomBorder;
		} else {
			this.staticBottomBorder = (int)(image.getHeight()*setBottomBorder);
		}
		
		if (setRightBorder >= 1) {
			this.staticRightBorder = (int)setRightBorder;
		} else {
			this.staticRightBorder = (int)(image.getWidth()*setRightBorder);
		}
		
		
		if (staticLeftBorder+staticRightBorder >= image.getWidth()) {
			// Borders that would cover the whole image are scaled down to leave at least one pixel
			// of middle. A 20-pixel-wide image with 12 on each side gets the ratio 19/24, and both
			// borders truncate to 9, leaving a 2-pixel middle.
			float ratio = (float)(image.getWidth()-1) / (float)(staticLeftBorder+staticRightBorder);
			staticLeftBorder = (int)(staticLeftBorder*ratio);
			staticRightBorder = (int)(staticRightBorder*ratio);
		}
		if (staticTopBorder+staticBottomBorder >= image.getHeight()) {
			float ratio = (float)(image.getHeight()-1) / (float)(staticTopBorder+staticBottomBorder);
			staticTopBorder = (int)(staticTopBorder*ratio);
			staticBottomBorder = (int)(staticBottomBorder*ratio);
		}
		// In this mode the middle keeps its image size and the borders share the rest of the
		// desired size in their original proportion, so this must run again whenever the desired
		// size changes. For a 30-pixel image with 8 and 8 borders shown 60 wide, the middle is 14,
		// 46 is left over, and each border gets 23.
		if (drawMode == DrawMode.STRETCH_KEEP_CENTER) {
			int sumBorder = staticLeftBorder + staticRightBorder;
			if (sumBorder == 0) {
				this.leftBorder = 0;
				this.rightBorder = 0;
			} else {
				int middle = image.getWidth() - sumBorder;
				float leftRatio = (float)staticLeftBorder / sumBorder;
				int empty = desiredWidth - middle;
				this.leftBorder = (int)(empty * leftRatio);
				// Taking the remainder instead of rounding again keeps leftBorder + rightBorder
				// exactly equal to the leftover width.
				this.rightBorder = empty - leftBorder;
			}
			sumBorder = staticTopBorder + staticBottomBorder;
			if (sumBorder == 0) {
				this.topBorder = 0;
				this.bottomBorder = 0;
			} else {
				int middle = image.getHeight() - sumBorder;
				float topRatio = (float)staticTopBorder / sumBorder;
				int empty = desiredHeight - middle;
				this.topBorder = (int)(empty * topRatio);
				this.bottomBorder = empty - topBorder;
			}
		} else {
			this.leftBorder = staticLeftBorder;
			this.rightBorder = staticRightBorder;
			this.topBorder = staticTopBorder;
			this.bottomBorder = staticBottomBorder;
		}
		
	}
	
	@Override
	public void setPositionAndSize (float x, float y, float width, float height) {
		super.setPositionAndSize(x, y, width, height);
		// Sizes are truncated to whole pixels, and an unchanged size skips the rebuild.
		if (desiredWidth == (int)width && desiredHeight == (int)height)
			return;
		desiredWidth = (int)width;
		desiredHeight = (int)height;
		// Only STRETCH_KEEP_CENTER derives its borders from the size. Other modes instead raise
		// the size to fit the borders.
		if (drawMode == DrawMode.STRETCH_KEEP_CENTER) {
			calculateActualInsets();
		} else {
			if (desiredWidth < leftBorder+rightBorder) {
				desiredWidth = leftBorder+rightBorder;
			}
			if (desiredHeight < topBorder+bottomBorder) {
				desiredHeight = topBorder+bottomBorder;
			}
		}
		coordinatesNeedReset = true;
	}
	
	private void setActualBufferMode(BufferMode actualBufferMode) {
		if (this.actualBufferMode != actualBufferMode) {
			// The cached arrays point either at the client buffer or at buffer object ids, so any
			// mode change invalidates both slots.
			texArrays[0] = texArrays[1] = null;
			arrays[0] = arrays[1] = null;
			this.actualBufferMode = actualBufferMode;
			vertexBuffersNeedsRecreate  = true;
			// 0xfffff7ff clears bit 11, the same bit the other branch sets with 1<<11. The clobber
			// mask and the active changes always get opposite values for it.
			if (actualBufferMode == BufferMode.UNBUFFERED) {
				setClobberMask(getClobberMask() & 0xfffff7ff);
				setActiveChanges(getActiveChanges() | (1<<11));
			} else {
				setClobberMask(getClobberMask() |(1<<11));
				setActiveChanges(getActiveChanges() & 0xfffff7ff);
			}
		}
	}
	
	public BufferMode getBufferMode() {
		return bufferMode;
	}
	
	public void setBufferMode(BufferMode mode) {
		if (mode != bufferMode) {
			bufferMode = mode;
			if (mode == BufferMode.AUTO) {
				// Under AUTO, 200 or more indices plus vertices move the mesh into one buffer
				// object, and fewer keep it client side. AUTO never selects DOUBLE_BUFFERED.
				if (indexCount + vertexCount >= 200) {
					setActualBufferMode(BufferMode.SINGLE_BUFFERED);
				} else {
					setActualBufferMode(BufferMode.UNBUFFERED);
				}
			} else {
				setActualBufferMode(mode);
			}
		}
	}
	
	private void ensureVertexCapacity(int numberOfVertices) {
		// Each vertex takes four floats: x, y, texture x, texture y. Storage only grows, and the
		// direct buffer uses native order as GL expects. A new buffer invalidates the cached
		// arrays that wrap the old one and forces a full upload.
		if (vertices == null || numberOfVertices*4 > vertices.length) {
			vertices  = new float[4*numberOfVertices];
			verticesBuffer = ByteBuffer.allocateDirect(vertices.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			bufferSizeChanged = true;
			texArrays[0] = texArrays[1] = null;
			arrays[0] = arrays[1] = null;
		}
	}
	
	private void ensureIndexCapacity() {
		// This reads indexCount, so callers must set it first. As with vertices, storage only
		// grows and uploads send its whole capacity.
		if (indices == null || indexCount > indices.length) {
			indices = new short[indexCount];
			indicesBuffer = ByteBuffer.allocateDirect(SIZEOF_SHORT*indexCount).order(ByteOrder.nativeOrder()).asShortBuffer();
			bufferSizeChanged = true;
		}
	}
	
	/**
	 * Returns how the image will be drawn when it does not fill its entire size.
	 */
	public DrawMode getDrawMode() {
		return drawMode;
	}
	
	/**
	 * Sets how the image will be drawn when it does not fill its entire size.
	 */
	public void setDrawMode(DrawMode drawMode) {
		if (drawMode != this.drawMode) {
			// Null falls back to STRETCH. Borders are recomputed only when entering or leaving
			// STRETCH_KEEP_CENTER, the one mode whose borders depend on the view size.
			if (drawMode == null)
				drawMode = DrawMode.STRETCH;
			boolean calculateInsets = drawMode == DrawMode.STRETCH_KEEP_CENTER || this.drawMode == DrawMode.STRETCH_KEEP_CENTER;
			this.drawMode = drawMode;
			coordinatesNeedReset = true;
			if (calculateInsets) {
				calculateActualInsets();
			}
		}
	}

	private void resetCoordinates() {
		float texHeight, texWidth;
		texWidth = getTexture().getWidth();
		texHeight = getTexture().getHeight();
		
		// A texture with no size leaves both counts at zero, so doRender draws nothing.
		if (texWidth == 0 || texHeight == 0) {
			vertexCount = indexCount = 0;
			return;
		}
		
		// These mark four columns in the texture: the image's left edge, the end of the left
		// border, the start of the right border and the right edge, all from the static pixel
		// borders. An image at x 64, 32 wide with 8-pixel borders in a 256-wide texture gives
		// 0.25, 0.28125, 0.34375 and 0.375. The rows follow the same scheme.
		texCoordX0 = image.getX()/texWidth;
		texCoordX1 = (image.getX()+staticLeftBorder)/texWidth;
		texCoordX2 = (image.getX()+image.getWidth()-staticRightBorder)/texWidth;
		texCoordX3 = (image.getX()+image.getWidth())/texWidth;
		texCoordY0 = image.getY()/texHeight;
		texCoordY1 = (image.getY()+staticTopBorder)/texHeight;
		texCoordY2 = (image.getY()+image.getHeight()-staticBottomBorder)/texHeight;
		texCoordY3 = (image.getY()+image.getHeight())/texHeight;
		
		if (drawMode == DrawMode.STRETCH || drawMode == DrawMode.STRETCH_EDGES || drawMode == DrawMode.STRETCH_KEEP_CENTER) {
			int tempy = 0;
			
			// There is one row or column per nonzero border plus the two outer ones. With every
			// border set this makes a 4x4 grid of 16 vertices and 9 quads, or 54 indices.
			int numRows = 2 + (staticTopBorder == 0 ? 0 : 1) + (staticBottomBorder == 0 ? 0 : 1);
			int numColumns = 2 + (staticLeftBorder == 0 ? 0 : 1) + (staticRightBorder == 0 ? 0 : 1);
			vertexCount = numRows*numColumns;
			ensureVertexCapacity(vertexCount);
			
			boolean isEdgeRow = drawMode == DrawMode.STRETCH_EDGES;

			// tileColumns 0 and tileXDistance 1 make computeVertexRow write a plain stretched row
			// with no seam or partial-tile vertices.
			computeVertexRow(0, texCoordY0, 0, numColumns, 0, numColumns, 0, 1, false);

			int vertRow = 1;
			if (topBorder != 0) {
				computeVertexRow(topBorder, texCoordY1, vertRow, numColumns, 0, numColumns, 0, 1, false);
				vertRow++;
			}
			if (bottomBorder != 0) {
				computeVertexRow(desiredHeight - bottomBorder, texCoordY2, vertRow, numColumns, 0, numColumns, 0, 1, false);
				vertRow++;
			}

			computeVertexRow(desiredHeight, texCoordY3, vertRow, numColumns, 0, numColumns, 0, 1, false);
			
			indexCount = (numRows-1)*(numColumns-1);
			// STRETCH_EDGES leaves out the center quad, so with every border set 8 quads and 48
			// indices remain.
			if (isEdgeRow) {
				indexCount--;
			}
			indexCount *= 6;
			ensureIndexCapacity();
			
			int startRow = topBorder == 0 ? 0 : 1;
			for (int i = 0; i < numRows-1; i++) {
				// Only the row holding the center skips it. Later rows are shifted back by one
				// quad through vertexSize.
				boolean thisRowIsEdge = isEdgeRow && i == startRow;
				int vertexSize = isEdgeRow && i > startRow ? 1 : 0;
				
				computeIndexRow(tempy, i, numColumns, vertexSize, numColumns, thisRowIsEdge, false, false);
				tempy += numColumns;
			}
		} else if (drawMode == DrawMode.TILE || drawMode == DrawMode.TILE_EDGES) {
			boolean isEdgeRow = drawMode == DrawMode.TILE_EDGES;
			// Tiles repeat the texture height minus the borders. tileRows is the number of tiles
			// needed to cover the middle, less one when the middle is exactly one tile. A 32-pixel
			// texture with 8-pixel borders shown 60 tall has a 44-pixel middle and 16-pixel tiles,
			// so tileRows is 3 with a 12-pixel partial tile.
			int tileY = (int)(texHeight) - topBorder - bottomBorder;
			int tileRows = Math.max((desiredHeight-topBorder-bottomBorder+tileY-1)/tileY - (desiredHeight-topBorder-bottomBorder == tileY ? 1 : 0), 0);
			
			// top and bottom rows, border rows, 2 rows per tile and 1 extra row for a partial tile.
			int numRows = 2 + (topBorder == 0 ? 0 : 1) + (bottomBorder == 0 ? 0 : 1) + tileRows*2 + 
					  ((desiredHeight-topBorder-bottomBorder)%tileY == 0 ? 0 : 1);
			int tileX = (int)(texWidth) - leftBorder - rightBorder;
			// This has one more subtraction than the row count, so the same 44-pixel middle with
			// 16-pixel tiles gives 2 tile columns.
			int tileColumns = Math.max((desiredWidth-leftBorder-rightBorder+tileX-1)/tileX - (desiredWidth-leftBorder-rightBorder == tileX ? 1 : 0) - 1, 0);
			
			// left and right columns, border columns, 2 columns per tile and 1 extra column for a partial tile.
			int numColumns = 2 + (leftBorder == 0 ? 0 : 1) + (rightBorder == 0 ? 0 : 1) + tileColumns*2 +
						 ((desiredWidth-leftBorder-rightBorder)%tileX == 0 ? 0 : 1);
			// number of vertices in a row that only holds the left and right edges
			int oddEdgeCorners = ((leftBorder == 0) ? 0 : 2) + ((rightBorder == 0) ? 0 : 2);
			
			int edgeRows;
			if (isEdgeRow) {
				edgeRows = numRows - (topBorder != 0 ? 2 : 0) - (bottomBorder != 0 ? 2 : 0);
			} else {
				edgeRows = 0;
			}
			// Edge-only rows hold just the border vertices, so each counts oddEdgeCorners vertices
			// instead of a full row.
			vertexCount = (numRows-edgeRows)*numColumns + edgeRows*oddEdgeCorners;
			ensureVertexCapacity(vertexCount);
			
			computeVertexRow(0, texCoordY0, 0, numColumns, 0, oddEdgeCorners, tileColumns, tileX, topBorder == 0 && isEdgeRow);
			
			// oddIndex counts the edge-only rows already written, which computeVertexRow needs to
			// find where the next row starts.
			int oddIndex = (isEdgeRow && topBorder == 0) ? 1 : 0;
			int vertRow = 2;
			if (topBorder != 0) {
				computeVertexRow(topBorder, texCoordY1, 1, numColumns, oddIndex, oddEdgeCorners, tileColumns, tileX, false);
			} else {
				vertRow = 1;
			}
			
			for (int i = 0; i < tileRows; i++) {
				int tileOffset = tileY*i;
				int row = i*2 + vertRow;
				computeVertexRow(topBorder+tileOffset, texCoordY2, row, numColumns, oddIndex, oddEdgeCorners, tileColumns, tileX, isEdgeRow);
				if (isEdgeRow) {
					oddIndex++;
				}
				computeVertexRow(topBorder+tileOffset, texCoordY1, row+1, numColumns, oddIndex, oddEdgeCorners, tileColumns, tileX, isEdgeRow);
				if (isEdgeRow) {
					oddIndex++;
				}
			}
			vertRow += tileRows*2;
			
			// do partial tile here
			int partialHeight = (desiredHeight-topBorder-bottomBorder)%tileY;
			if (partialHeight != 0) {
				// The partial row's texture coordinate stops partway into the tile. For example,
				// 12 pixels into an image at y 0 with an 8-pixel top border in a 32-tall texture
				// gives 20/32 = 0.625.
				float yCoord = (float)(partialHeight+image.getY()+topBorder) / texHeight;
				computeVertexRow(desiredHeight-bottomBorder, yCoord, vertRow, numColumns, oddIndex, oddEdgeCorners, tileColumns, tileX, isEdgeRow);
				vertRow++;
				if (isEdgeRow) {
					oddIndex++;
				}
			}
			if (bottomBorder != 0) {
				computeVertexRow(desiredHeight-bottomBorder, texCoordY2, vertRow, numColumns, oddIndex, oddEdgeCorners, tileColumns, tileX, false);
				vertRow++;
			}
			
			computeVertexRow(desiredHeight, texCoordY3, vertRow, numColumns, oddIndex, oddEdgeCorners, tileColumns, tileX, bottomBorder == 0 && isEdgeRow);
			
			int usedTileRows = tileRows + (partialHeight != 0 ? 1 : 0);
			int indexRowCount = tileRows + (tileRows == usedTileRows ? 1 : 0);
			int edgeColumns = ((leftBorder != 0) ? 1 : 0) + ((rightBorder != 0) ? 1 : 0);
			
			indexCount = ((numRows - (!isEdgeRow ? usedTileRows : edgeRows)
					- (isEdgeRow && topBorder == 0 && bottomBorder == 0 ? 0 : 1)
					- (isEdgeRow && topBorder != 0 && bottomBorder != 0 ? 1 : 0)) * (edgeColumns + 1 + tileColumns)
					+ (isEdgeRow ? Math.max(indexRowCount, usedTileRows) : 0) * edgeColumns) * 6;
			ensureIndexCapacity();
			
			int vertexOffset;
			int startRow;
			if (topBorder != 0) {
				boolean oddBorder = isEdgeRow && topBorder == 0;
				computeIndexRow(0, 0, numColumns, 0, oddEdgeCorners, oddBorder, false, indexRowCount > 0);
				vertexOffset = numColumns;
				startRow = 1;
			} else {
				vertexOffset = 0;
				startRow = 0;
			}
			
			int oddVertexOffset = 0;
			for (int i = 0; i < indexRowCount; i++) {
				boolean oddRow = isEdgeRow && (i > 0 || topBorder == 0);
				computeIndexRow(vertexOffset, i+startRow, numColumns, oddVertexOffset, oddEdgeCorners, isEdgeRow, oddRow, 
								i+1 != indexRowCount || indexRowCount == tileRows);
				vertexOffset = oddRow ? vertexOffset+oddEdgeCorners : vertexOffset + numColumns;
				if (isEdgeRow) {
					vertexOffset+=oddEdgeCorners;
					oddVertexOffset++;
				} else {
					vertexOffset += numColumns;
				}
			}
			
			int indexRow = startRow + indexRowCount;
			int lastVertexOffset;
			if (indexRowCount != tileRows) {
				lastVertexOffset = isEdgeRow ? vertexOffset - oddEdgeCorners : vertexOffset - numColumns;
			} else {
				boolean oddRow = isEdgeRow && indexRowCount > 0;
				computeIndexRow(vertexOffset, indexRow, numColumns, oddVertexOffset, oddEdgeCorners, isEdgeRow, oddRow, true);
				indexRow++;
				lastVertexOffset = oddRow ? vertexOffset+oddEdgeCorners : vertexOffset + numColumns;
				if (isEdgeRow) {
					lastVertexOffset += oddEdgeCorners;
					oddVertexOffset++;
				} else {
					lastVertexOffset += numColumns;
				}
			}
			
			if (bottomBorder != 0) {
				computeIndexRow(lastVertexOffset, indexRow, numColumns, oddVertexOffset, oddEdgeCorners, false, false, false);
			}
		} else {
			// a single quad showing the image at its own size
			ensureVertexCapacity(4);
			indexCount = 6;
			ensureIndexCapacity();
			// Vertices run top-left, bottom-left, top-right, bottom-right. The quad uses the image
			// size inset by the borders, not the view size.
			vertices[0] = leftBorder;
			vertices[1] = topBorder;
			vertices[2] = texCoordX1;
			vertices[3] = texCoordY1;
			vertices[4] = leftBorder;
			vertices[5] = image.getHeight() - bottomBorder;
			vertices[6] = texCoordX1;
			vertices[7] = texCoordY2;
			vertices[8] = image.getWidth() - rightBorder;
			vertices[9] = topBorder;
			vertices[10] = texCoordX2;
			vertices[11] = texCoordY1;
			vertices[12] = image.getWidth() - rightBorder;
			vertices[13] = image.getHeight() - bottomBorder;
			vertices[14] = texCoordX2;
			vertices[15] = texCoordY2;
			// The two triangles share the 1-2 diagonal, with the same winding that makeRectIndices
			// uses.
			indices[0] = 0;
			indices[1] = 1;
			indices[2] = 2;
			indices[3] = 2;
			indices[4] = 1;
			indices[5] = 3;
		}
			
		// The counts change here, so AUTO is evaluated again.
		if (bufferMode == BufferMode.AUTO) {
			if (indexCount + vertexCount >= 200) {
				setActualBufferMode(BufferMode.SINGLE_BUFFERED);
			} else {
				setActualBufferMode(BufferMode.UNBUFFERED);
			}
		}
		coordinatesNeedReset = false;
	}
	
	/**
	 * Writes one row of interleaved vertices (x, y, texture x, texture y).
	 * @param tileColumns The number of full tile repetitions between the left and right edges.
	 * @param tileXDistance The width of one tile.
	 * @param edgesTile If true, only the left and right edge vertices of the row are written.
	 */
	private void computeVertexRow(float ypos, float texcoordY, int vertexRow, int vertexColumns, int oddRows, int aColumns, int tileColumns, int tileXDistance, boolean edgesTile) {
		// Edge-only rows are shorter than full rows. The start is full rows before this one times
		// vertexColumns, plus edge-only rows times aColumns, at four floats per vertex. For
		// example, 8 columns, 4 edge vertices and row 5 with 2 edge-only rows before it gives (8*3
		// + 2*4)*4 = 128, the first float of vertex 32.
		int offset = (vertexColumns*(vertexRow-oddRows)+oddRows*aColumns)*4;
		// On edge-only rows the outer vertex is written only when its border exists, because there
		// is nothing to draw on a side without a border.
		if (leftBorder != 0 || !edgesTile) {
			vertices[offset++] = 0;
			vertices[offset++] = ypos;
			vertices[offset++] = texCoordX0;
			vertices[offset++] = texcoordY;
		}
		if (leftBorder != 0) {
			vertices[offset++] = leftBorder;
			vertices[offset++] = ypos;
			vertices[offset++] = texCoordX1;
			vertices[offset++] = texcoordY;
		}

		if (!edgesTile) {
			for (int i = 0; i < tileColumns; i++) {
				// Each tile seam gets two vertices at the same x. The first ends the previous tile
				// at texCoordX2 and the second restarts the next tile at texCoordX1, so the
				// texture repeats instead of stretching across the seam.
				vertices[offset++] = leftBorder+(tileXDistance*(i+1));
				vertices[offset++] = ypos;
				vertices[offset++] = texCoordX2;
				vertices[offset++] = texcoordY;
				vertices[offset++] = leftBorder+(tileXDistance*(i+1));
				vertices[offset++] = ypos;
				vertices[offset++] = texCoordX1;
				vertices[offset++] = texcoordY;
			}
			// do partial tile here
			if ((desiredWidth-leftBorder-rightBorder)%tileXDistance != 0) {
				float xCoord = (float)((desiredWidth-leftBorder-rightBorder)%tileXDistance+image.getX()+leftBorder) / getTexture().getWidth();
				vertices[offset++] = desiredWidth-rightBorder;
				vertices[offset++] = ypos;
				vertices[offset++] = xCoord;
				vertices[offset++] = texcoordY;
			}
		}
		
		if (rightBorder != 0) {
			vertices[offset++] = desiredWidth-rightBorder;
			vertices[offset++] = ypos;
			vertices[offset++] = texCoordX2;
			vertices[offset++] = texcoordY;
		}
		if (rightBorder != 0 || !edgesTile) {
			vertices[offset++] = desiredWidth;
			vertices[offset++] = ypos;
			vertices[offset++] = texCoordX3;
			vertices[offset++] = texcoordY;
		}
	}
	
	/**
	 * Computes indices for a single row of a mesh
	 * @param vertexOffset The 0-based index of the first vertex of the row we're computing.
	 * @param vertexRow The row of vertices to be computed.
	 * @param vertexColumns The number of vertices in a full row.
	 * @param oddRows The number of rows before this one that only contain edge vertices.
	 * @param aColumns The number of vertices in a row that only contains edge vertices.
	 * @param edgesTile Whether the tiled sections of the image must be handled separately (vertices along an edge are not shared with the rest
	 * of the vertices).
	 * @param isOddRow True if this row only contains edge vertices.
	 * @param hasNext True if the right edge continues into a row that only contains edge vertices.
	 */
	private void computeIndexRow(int vertexOffset, int vertexRow, int vertexColumns, int oddRows, int aColumns, boolean edgesTile, boolean isOddRow, boolean hasNext) {
		int indexOffset = 0;
		int used_columns = ((leftBorder != 0) ? 1 : 0)+((rightBorder != 0) ? 1 : 0);
		
		// A full row holds one quad per border column plus one quad per pair of middle vertices.
		// Edge-only rows hold only the border quads. With 4 columns and both borders set that is
		// (2/2)+2 = 3 quads, or 18 indices, per row.
		indexOffset = ((vertexRow-oddRows)*((vertexColumns-used_columns)/2+used_columns)+oddRows*used_columns)*6;

		// the left edge column
		int actualColumns = edgesTile && isOddRow ? aColumns : vertexColumns;
		if (leftBorder != 0) {
			makeRectIndices(actualColumns, vertexOffset, indexOffset);
			indexOffset+=6;
			vertexOffset++;
		}

		if (edgesTile) {
			if (isOddRow)
				vertexOffset = leftBorder != 0 ? vertexOffset+1 : vertexOffset;
			else
				vertexOffset += vertexColumns-1-used_columns;
			actualColumns = hasNext ? aColumns : vertexColumns;
		} else {
			// Stepping by two keeps each quad between a pair of vertices, so in tiled rows the
			// zero-width gap between two seam vertices at the same x never gets a quad.
			for (int i = 0; i < vertexColumns-1-used_columns; i+=2) {
				makeRectIndices(actualColumns, vertexOffset, indexOffset);
				vertexOffset += 2;
				indexOffset +=6;
			}

			// In stretched rows the middle vertices are shared rather than paired. With an odd
			// middle count the loop has stepped one past the start of the right border quad, and
			// moving back realigns it.
			if (((vertexColumns-1-used_columns)%2) == 1) {
				vertexOffset--;
			}
		}

		if (rightBorder != 0) {
			makeRectIndices(actualColumns, vertexOffset, indexOffset);
		}
	}
	
	/**
	 * Builds two triangles for the quad whose top-left vertex is vertexOffset; vertexColumns is
	 * the stride to the vertex below it. The short cast keeps the low 16 bits and
	 * GL_UNSIGNED_SHORT reads them back unsigned, so indices up to 65535 survive.
	 */
	private void makeRectIndices(int vertexColumns, int vertexOffset, int indexOffset) {
		indices[indexOffset]   = (short)(vertexOffset);
		indices[indexOffset+1] = (short)(vertexOffset+vertexColumns);
		indices[indexOffset+2] = (short)(vertexOffset+1);
		indices[indexOffset+3] = (short)(vertexOffset+1);
		indices[indexOffset+4] = (short)(vertexOffset+vertexColumns);
		indices[indexOffset+5] = (short)(vertexOffset+vertexColumns+1);
	}

	@Override
	public boolean getHasContent() {
		// Content depends only on having an image, whatever setHasContent was last given.
		return image != null;
	}
	
	@Override
	public void contextLost() {
		// Ids from the lost context no longer exist, so they are zeroed in place instead of
		// deleted. The zeros also make recreateVertexBuffers skip glDeleteBuffers.
		vertexBuffer[0]=vertexBuffer[1]=0;
		indexBuffer[0]=indexBuffer[1]=0;
		// The cached arrays refer to the old ids, so they are rebuilt on the next draw.
		texArrays[0] = texArrays[1] = null;
		arrays[0] = arrays[1] = null;
		if (actualBufferMode != BufferMode.UNBUFFERED) {
			vertexBuffersNeedsRecreate = true;
		}
	}

	private void recreateVertexBuffers() {
		if (indexBuffer[0] != 0) {
			// Index and vertex ids are deleted together. Slot 1 stays zero in single-buffered
			// mode, and OpenGL ignores zero names.
			GLBridge.gl.glDeleteBuffers(4, new int[] {indexBuffer[0], indexBuffer[1], vertexBuffer[0], vertexBuffer[1]}, 0);
			vertexBuffer[0] = indexBuffer[0] = vertexBuffer[1] = indexBuffer[1] = 0;
		}
		activeBuffer = 0;
		int buffersNeeded = actualBufferMode == BufferMode.SINGLE_BUFFERED ? 1 : (actualBufferMode == BufferMode.DOUBLE_BUFFERED ? 2 : 0);
		// create buffers needed
		if (buffersNeeded > 0) {
			GLBridge.gl.glGenBuffers(buffersNeeded, vertexBuffer, 0);
			GLBridge.gl.glGenBuffers(buffersNeeded, indexBuffer, 0);
		}
		vertexBuffersNeedsRecreate = false;
		// New buffer objects have no storage yet, so the next upload must use glBufferData, not
		// glBufferSubData.
		bufferSizeChanged = true;
	}
	
	@Override
	public void render() {
		if (getHasContent()) {
			boolean bufferNeedsSet = coordinatesNeedReset;
			if (coordinatesNeedReset) {
				resetCoordinates();
				// Reached with a texture of no size or before any index storage exists; the frame
				// is skipped after the assertion.
				if (indicesBuffer == null || getTexture().getWidth() == 0 && getTexture().getHeight() == 0) {
					Assert.fail("Attempted to render an empty image! Image: " + image.getImageName());
					return;
				}
				indicesBuffer.put(indices).rewind();
				verticesBuffer.put(vertices).rewind();
			}
			// This runs after resetCoordinates because that can switch the AUTO mode and request
			// new buffers.
			if (vertexBuffersNeedsRecreate) {
				recreateVertexBuffers();
				bufferNeedsSet = true;
			}
			if (actualBufferMode != BufferMode.UNBUFFERED) {
				GLBridge.gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer[activeBuffer]);
				GLBridge.gl.glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer[activeBuffer]);
				if (bufferNeedsSet || resetLastFrame) {
					// With two buffers, changed data reaches only one of them this frame, so
					// resetLastFrame uploads it to the other on the next frame.
					if (bufferNeedsSet && actualBufferMode == BufferMode.DOUBLE_BUFFERED)
						resetLastFrame = true;
					else
						resetLastFrame = false;
					indicesBuffer.rewind();
					verticesBuffer.rewind();
					if (bufferSizeChanged) {
						// This path fills both buffers at once, so no second upload is needed.
						resetLastFrame = false;
						if (actualBufferMode == BufferMode.SINGLE_BUFFERED) {
							GLBridge.gl.glBufferData(GL_ELEMENT_ARRAY_BUFFER, indicesBuffer.capacity()*SIZEOF_SHORT, indicesBuffer, GL_STATIC_DRAW);
							GLBridge.gl.glBufferData(GL_ARRAY_BUFFER, verticesBuffer.capacity()*SIZEOF_FLOAT, verticesBuffer, GL_STATIC_DRAW);
						} else {
							GLBridge.gl.glBufferData(GL_ELEMENT_ARRAY_BUFFER, indicesBuffer.capacity()*SIZEOF_SHORT, indicesBuffer, GLBridge.GL_STREAM_DRAW);
							int newActiveBuffer = (activeBuffer+1)&0x1;
							// The other buffer is bound only long enough to fill it, then
							// activeBuffer is bound again.
							GLBridge.gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer[newActiveBuffer]);
							GLBridge.gl.glBufferData(GL_ELEMENT_ARRAY_BUFFER, indicesBuffer.capacity()*SIZEOF_SHORT, indicesBuffer, GLBridge.GL_STREAM_DRAW);
							GLBridge.gl.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer[activeBuffer]);
							GLBridge.gl.glBufferData(GL_ARRAY_BUFFER, verticesBuffer.capacity()*SIZEOF_FLOAT, verticesBuffer, GLBridge.GL_STREAM_DRAW);
							GLBridge.gl.glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer[newActiveBuffer]);
							GLBridge.gl.glBufferData(GL_ARRAY_BUFFER, verticesBuffer.capacity()*SIZEOF_FLOAT, verticesBuffer, GLBridge.GL_STREAM_DRAW);
							GLBridge.gl.glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer[activeBuffer]);
						}
						bufferSizeChanged = false;
					} else {
						GLBridge.gl.glBufferSubData(GL_ARRAY_BUFFER, 0, verticesBuffer.capacity()*SIZEOF_FLOAT, verticesBuffer, 0);
						GLBridge.gl.glBufferSubData(GL_ELEMENT_ARRAY_BUFFER, 0, indices.length*SIZEOF_SHORT, indicesBuffer, 0);
					}
				}
				if (actualBufferMode == BufferMode.DOUBLE_BUFFERED) {
					// After this switch, doRender's (activeBuffer+1)&1 names the buffer that was
					// bound and written this frame.
					activeBuffer = (activeBuffer+1)&0x1;
				}
				VertexBufferObject.clobberBuffers(true, true);
			} 
		}
		super.render();
	}
	
	@Override
	protected void doRender() {
		if (indexCount == 0)
			return;
		verticesBuffer.rewind();
		
		// vertices are interleaved as x, y, texture x, texture y; with VBOs the arrays refer to the
		// buffer object, otherwise to the client-side buffer
		int gpuArrayIndex = actualBufferMode == BufferMode.DOUBLE_BUFFERED ? (activeBuffer+1)&0x1 : 0;
		// Arrays are built lazily per buffer slot and are cleared whenever the mode or the vertex
		// storage changes.
		if (texArrays[gpuArrayIndex] == null) {
			if (actualBufferMode == BufferMode.UNBUFFERED) {
				// The stride is 16 bytes per vertex, with positions at byte 0 and texture
				// coordinates at byte 8.
				texArrays[gpuArrayIndex] = new GLArray(2, GL_FLOAT, 4*SIZEOF_FLOAT, 2*SIZEOF_FLOAT, verticesBuffer);
				arrays[gpuArrayIndex] = new GLArray(2, GL_FLOAT, 4*SIZEOF_FLOAT, 0, verticesBuffer);
			} else {
				texArrays[gpuArrayIndex] = new GLArray(2, GL_FLOAT, 4*SIZEOF_FLOAT, 2*SIZEOF_FLOAT, vertexBuffer[gpuArrayIndex]);
				arrays[gpuArrayIndex] = new GLArray(2, GL_FLOAT, 4*SIZEOF_FLOAT, 0, vertexBuffer[gpuArrayIndex]);
			}
		}
		
		GLBridge.gl.glTexCoordPointer(texArrays[gpuArrayIndex]);
		GLBridge.gl.glVertexPointer(arrays[gpuArrayIndex]);
		
		GLBridge.gl.prepareToDraw();
		// Unbuffered draws read indices from client memory. Otherwise 0 is an offset into the
		// bound element buffer.
		if (actualBufferMode == BufferMode.UNBUFFERED)
			GLBridge.gl.glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_SHORT, indicesBuffer.rewind());
		else 
			GLBridge.gl.glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_SHORT, 0);
	}
	
	@Override
	public String toString()
	{
		List<String> properties = new ArrayList<String>();
		if (image != null && image.getImageName() != null && image.getImageName().length() > 0)
			properties.add("Image Name: " + image.getImageName());
		else
			properties.add("Image: " + image);
		properties.add("Draw Mode:" + drawMode);
		if (leftBorder != 0 || rightBorder != 0 || topBorder != 0 || bottomBorder != 0)
			properties.add(String.format("Edge Insets: {top=%d,left=%d,bottom=%d,right=%d", topBorder, leftBorder, bottomBorder, rightBorder));
		
		String descr = StringUtilities.componentsJoinedByString(properties, ", ");
		
		return super.toString() + "; ImageView: {" + descr + "}";
	}
}
