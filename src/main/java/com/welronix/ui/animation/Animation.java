package com.welronix.ui.animation;

import com.welronix.system.RemotePackageManager;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Font;
import com.welronix.ui.animation.AnimatedViewInfo.Type;
import com.welronix.ui.animation.AnimationSequence.KeyFrame;
import com.welronix.ui.animation.AnimationSequence.KeyFrameSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationSequence.PropertyType;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;
import com.welronix.util.WeakValueHashMap;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class Animation {
	
	private static final int ROTATION_TYPE_NOT_ROTATED = 0;
	private static final int ROTATION_TYPE_ROTATED_90 = 1;
	private static final int ROTATION_TYPE_ROTATED_180 = 2;
	private static final int ROTATION_TYPE_ROTATED_270 = 3;
	
	private static final int MAP_TYPE_HOLD = 0;
	private static final int MAP_TYPE_LINEAR = 1;
	private static final int MAP_TYPE_EASE_IN = 2;
	private static final int MAP_TYPE_EASE_OUT = 3;
	private static final int MAP_TYPE_EASE_IN_EASE_OUT = 4;
	private static final int MAP_TYPE_CUSTOM = 5;
	private static final int MAP_TYPE_CUSTOM_2D = 6;
	
	/**
	 * Interface for a class that handles parts of animation loading/saving 
	 * that cannot be handled by other com.welronix.ui classes.
	 */
	public interface ClassDelegate {
		/**
		 * Load a font from an animation.
		 * @param animation The animation that the font was requested from.
		 * @param animationFontName The font name as specified in the animation.
		 * @param faceName The name of the font face to load, as specified in the animation.
		 * @param renderSize The size to load the font at, as specified in the animation.
		 * @param scale The scale to apply to the font.
		 */
		public void loadFont(Animation animation, String animationFontName, String faceName, float renderSize, float scale);
	}
	
	/**
	 * @return The class delegate currently set for animations.
	 */
	public static ClassDelegate getClassDelegate() {
		return classDelegate;
	}

	/**
	 * Set the class delegate.
	 * @param classDelegate The delegate to use when loading animations.
	 */
	public static void setClassDelegate(ClassDelegate classDelegate) {
		Animation.classDelegate = classDelegate;
	}

	private static ClassDelegate classDelegate;
	private static final WeakValueHashMap<String, Dictionary> cache = new WeakValueHashMap<String, Dictionary>();

	private static final HashMap<String, Property> PROPERTY_NAME_TO_PROPERTY_DICTIONARY = new HashMap<String, Property>();
	static {
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("x", Property.POSITION_X);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("y", Property.POSITION_Y);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("scaleX", Property.SCALE_X);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("scaleY", Property.SCALE_Y);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("rotation", Property.ROTATION);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("red", Property.COLOR_RED);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("green", Property.COLOR_GREEN);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("blue", Property.COLOR_BLUE);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("alpha", Property.COLOR_ALPHA);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("anchorX", Property.ANCHOR_X);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("anchorY", Property.ANCHOR_Y);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("imageName", Property.IMAGE_NAME);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("sequenceName", Property.SEQUENCE_NAME);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("sizeX", Property.SIZE_X);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("sizeY", Property.SIZE_Y);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("font", Property.FONT_NAME);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("tracking", Property.TRACKING);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("align", Property.ALIGNMENT);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("wrap", Property.WRAPPING);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("text", Property.TEXT);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("imageViewMode", Property.IMAGE_DISPLAY_MODE);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("insetsTop", Property.EDGE_INSETS_TOP);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("insetsLeft", Property.EDGE_INSETS_LEFT);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("insetsBottom", Property.EDGE_INSETS_BOTTOM);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("insetsRight", Property.EDGE_INSETS_RIGHT);
		PROPERTY_NAME_TO_PROPERTY_DICTIONARY.put("clipping", Property.CLIPPING);
	}
	
	
	private static interface StretchSizeFetcher {
		public float fetch(AnimationSequence seq, AnimatedViewInfo viewInfo, AnimationSequence.Property dimension, float keyTime);
	}
	
	private static interface DimensionFetcher {
		public float fetch(Size size);
	}
	
	private static final DimensionFetcher widthFetcher = new DimensionFetcher() {
		@Override
		public float fetch(Size size) {
			return size.width;
		}
	};

	private static final DimensionFetcher heightFetcher = new DimensionFetcher() {
		@Override
		public float fetch(Size size) {
			return size.height;
		}
	};
	
	/**
	 * Returned for any image with no recorded size. This one instance is shared by every caller
	 * and every animation.
	 */
	private static final Size UNKNOWN_SIZE = new Size(10.0f, 100.0f);

	private HashMap<String, AnimationSequence> sequences;
	private HashMap<String, AnimatedViewInfo> views;
	private HashMap<String, Size> imageSizes;
	private HashMap<String, Font> fonts;
	private HashMap<String, Float> fontScales;
	private float animationScale;
	private String remotePackageName = null;
	
	/**
	 * Creates a deep copy of the given animation.
	 * @param otherAnimation The animation to copy.
	 */
	public Animation(Animation otherAnimation) {
		this.animationScale = otherAnimation.animationScale;
		// The maps are new, but the Font and Size objects in them are the same ones the original
		// holds.
		fontScales = new HashMap<String, Float>(otherAnimation.fontScales);
		fonts = new HashMap<String, Font>(otherAnimation.fonts);
		imageSizes = new HashMap<String, Size>(otherAnimation.imageSizes);
		
		// Both maps must exist before copyForAnimation(this) runs on each original view and
		// sequence.
		views = new HashMap<String, AnimatedViewInfo>(otherAnimation.views.size());
		for (String viewName : otherAnimation.views.keySet()) {
			otherAnimation.views.get(viewName).copyForAnimation(this);
		}
		
		sequences = new HashMap<String, AnimationSequence>(otherAnimation.sequences.size());
		for (String sequenceName : otherAnimation.sequences.keySet()) {
			otherAnimation.sequences.get(sequenceName).copyForAnimation(this);
		}
	}

	/**
	 * Creates an animation with the given name. At this point, everything in the file
	 * is fully initialized.
	 * @param sourceName The name of the animation to load.
	 * @param scaleMode The type of scaling to use.
	 * @param scale The target scale for the animation.
	 * @throws IOException if the animation could not be loaded.
	 */
	private Animation(String sourceName, ScaleMode scaleMode, float scale) throws IOException {
		this.sequences = new HashMap<String, AnimationSequence>();
		this.views = new HashMap<String, AnimatedViewInfo>();
		this.imageSizes = new HashMap<String, Size>();
		this.fonts = new HashMap<String, Font>();
		this.fontScales = new HashMap<String, Float>();
		
		// A null name gives an empty animation rather than an exception, so load(null) returns an
		// empty animation, not null.
		if(sourceName == null)
		  return;
		  
		// Parsed dictionaries are shared between loads of the same name for as long as something
		// still holds them.
		Dictionary configDictionary = cache.get(sourceName);
		if (configDictionary == null) {
			configDictionary = Dictionary.getDictionaryNamed(sourceName);
			cache.put(sourceName, configDictionary);
		}
		
		if(RemotePackageManager.getSharedManager().isRemotePackage(sourceName)) {
			remotePackageName = RemotePackageManager.getSharedManager().packageNameFromURL(sourceName);
		}
		boolean smartScale = false;

		Dictionary config = Layout.getUniversalMetadataMap().getDictionary(sourceName);
		// A scale of 0 means none was given. It is then taken from the layout metadata for this
		// name, or from the default. The metadata's smart flag counts only when the scale came
		// from it.
		if (scale == 0.0f && config != null) {
			scale = config.getFloat("scale", Layout.DEFAULT_IMAGE_SCALE);
			smartScale = config.getBoolean("smart", false);
		} else if (scale == 0.0f) {
			scale = Layout.DEFAULT_IMAGE_SCALE;
		}

		// An explicit SMART or DIRECT mode overrides the metadata's smart flag; AUTO keeps it.
		if (scaleMode == ScaleMode.SMART) {
			smartScale = true;
		} else if (scaleMode == ScaleMode.DIRECT) {
			smartScale = false;
		}

		// Failure is reported as IOException, which the private load turns into a null return.
		if (configDictionary == null || ! doInitWithConfigurationData(configDictionary, scale, smartScale)) {
			Log.w("Unable to load animation named \"%s\"", sourceName);
			throw new IOException();
		}
	}
	
	/**
	 * Load the specified animation.  Animation scaling will depend on project config data.
	 */
	public static Animation load(String animationName) {
		// Returns null if the animation cannot be loaded.
		return load(animationName, ScaleMode.AUTO, 0.0f);
	}
	
	/**
	 * Load the specified animation with smart scaling if {@code smartScale} is true.
	 */
	public static Animation load(String animationName, boolean smartScale) {
		return load(animationName, smartScale ? ScaleMode.SMART : ScaleMode.DIRECT, 0.0f);
	}
	
	/**
	 * Load the specified animation with smart scaling if {@code smartScale} is true, at the given scale.
	 */
	public static Animation load(String animationName, boolean smartScale, float scale) {
		return load(animationName, smartScale ? ScaleMode.SMART : ScaleMode.DIRECT, scale);
	}
	
	private static Animation load(String animationName, ScaleMode scaleMode, float scale) {
		try {
			return new Animation(animationName, scaleMode, scale);
		} catch (IOException e) {
			// load failures are reported by returning null
			return null;
		}
	}
	
	@Override
	public Animation clone() {
		return new Animation(this);
	}
	
	private boolean doInitWithConfigurationData(Dictionary configDictionary, float scale, boolean smartScale) {
		int version = PropertyListFetcher.convertToInt(configDictionary.get("CSAnimationVersion"), 0);
		// Only version 1 is accepted. A missing version reads as 0 and is rejected.
		if (version == 0 || version > 1) {
			Log.w("Unsupported animation file version or invalid file.");
			return false;
		}

		Dictionary dict = configDictionary.getDictionary("images");
		for (String imageName : dict.keySet()) {
			Dictionary imageDict = dict.getDictionary(imageName);
			setImageSize(imageDict.getSize("size"), imageName);
		}
		
		dict = configDictionary.getDictionary("fonts");
		for (String fontName : dict.keySet()) {
			Dictionary fontDict = dict.getDictionary(fontName);
			
			String faceName = fontDict.getString("face");
			float renderSize = fontDict.getFloat("size");
			
			// give the classDelegate a chance to load the font
			if (classDelegate != null) {
				classDelegate.loadFont(this, fontName, faceName, renderSize, scale);
			}
			
			// if the font hasn't been loaded yet by the delegate, we need to handle it
			if (! fonts.containsKey(fontName)) {
				float scaledSize = renderSize * scale;
				Font font = Font.getFont(faceName, scaledSize, false);
				if (font == null) {
					// skip this font
					Log.w("Unable to load font %s (%s@%f)", fontName, faceName, renderSize);
					// A font that cannot be loaded is left out, and loading carries on.
					continue;
				}
				// The font scale makes up the gap between the wanted and the loaded size.
				// renderSize 12 at scale 2 wants 24, so a 20-point font gets 1.2.
				setFont(font, scaledSize / font.getSize(), fontName);
			}
		}
		
		dict = configDictionary.getDictionary("views");
		for (String viewName : dict.keySet()) {
			Dictionary viewDict = dict.getDictionary(viewName);
			
			// The stored type is an index into Type.values(), so the enum order must match the
			// file. An index out of range throws ArrayIndexOutOfBoundsException.
			new AnimatedViewInfo(this, viewName, Type.values()[viewDict.getInt("type")]);
		}
		
		dict = configDictionary.getDictionary("sequences");
		// One KeyFrame object is reused for every float keyframe. Each keyframe overwrites value,
		// type and handles. An unlisted temporalMapType leaves map as the previous keyframe set
		// it.
		KeyFrame keyFrame = new KeyFrame(0);
		for (String sequenceName : dict.keySet()) {
			Dictionary sequenceDict = dict.getDictionary(sequenceName);
			
			AnimationSequence sequence = new AnimationSequence(sequenceName, this);
			// Notifications stay off while the sequence is built and are switched back on once all
			// its views are added.
			sequence.setSuppressNotifications(true);
			
			sequence.setDuration(sequenceDict.getFloat("duration"));
			sequence.setLoops(sequenceDict.getBoolean("loops"));
			sequence.setSize(sequenceDict.getSize("size"));
			sequence.setWidthResizeWeight(sequenceDict.getFloat("widthResizeWeight", 1.0f));
			sequence.setHeightResizeWeight(sequenceDict.getFloat("heightResizeWeight", 1.0f));
			
			List<Dictionary> views = sequenceDict.getList("views");
			if (views != null) {
				for (Dictionary sequenceViewDict : views) {
					String viewName = sequenceViewDict.getString("id");
					
					AnimatedViewInfo viewInfo = getView(viewName);
					if (viewInfo == null) {
						Log.w("invalid file: view information not specified for view \"" + viewName + "\"");
						return false;
					}
					sequence.addView(viewInfo);
					
					Dictionary properties = sequenceViewDict.getDictionary("properties");
					for (String propertyName : properties.keySet()) {
						// Every property name in the file must be in the table above; an unknown
						// name yields null here, and getType throws.
						Property property = PROPERTY_NAME_TO_PROPERTY_DICTIONARY.get(propertyName);
						PropertyType type = property.getType();
						Dictionary propertyDict = properties.getDictionary(propertyName);
						
						for (Dictionary keyFrameDict : propertyDict.<Dictionary>getList("keyframes")) {
							float time = keyFrameDict.getFloat("time");
							
							if (type == PropertyType.STRING) {
								sequence.addKeyFrame(viewInfo, property, time, keyFrameDict.getString("value"));
							} else if (type == PropertyType.INT) {
								sequence.addKeyFrame(viewInfo, property, time, keyFrameDict.getInt("value"));
							} else {
								keyFrame.value = keyFrameDict.getFloat("value");
								if (keyFrameDict.get("prehandle") != null) {
									keyFrame.type = KeyFrame.Type.BEZIER;
									keyFrame.preHandle = keyFrameDict.getFloat("prehandle");
									keyFrame.postHandle = keyFrameDict.getFloat("posthandle");
								} else {
									keyFrame.type = KeyFrame.Type.LINEAR;
								}
								
								int mapType = keyFrameDict.getInt("temporalMapType");
								switch (mapType) {
									case MAP_TYPE_HOLD:
										keyFrame.map = AnimationSequence.INSTANTANEOUS_MAP;
										break;
									case MAP_TYPE_LINEAR:
										keyFrame.map = AnimationSequence.LINEAR_MAP;
										break;
									case MAP_TYPE_EASE_IN:
										keyFrame.map = AnimationSequence.EASE_IN;
										break;
									case MAP_TYPE_EASE_OUT:
										keyFrame.map = AnimationSequence.EASE_OUT;
										break;
									case MAP_TYPE_EASE_IN_EASE_OUT:
										keyFrame.map = AnimationSequence.EASE_IN_EASE_OUT;
										break;
									case MAP_TYPE_CUSTOM: {
										float b = keyFrameDict.getFloat("b");
										float c = keyFrameDict.getFloat("c");
										keyFrame.map = new AnimationSequence.BezierTemporalMap(b, c);
										break;
									}
									case MAP_TYPE_CUSTOM_2D: {
										float b = keyFrameDict.getFloat("b");
										float c = keyFrameDict.getFloat("c");
										float bx = keyFrameDict.getFloat("xb");
										float cx = keyFrameDict.getFloat("xc");
										keyFrame.map = new AnimationSequence.BezierTemporalMap2D(b, c, bx, cx);
										
										break;
									}
								}
								sequence.addKeyFrame(viewInfo, property, time, keyFrame);
							}
						}
					}
					
					sequence.setStaticConfig(sequenceViewDict.getDictionary("staticProperties"), viewInfo);
					// The default 18 is 2 | 16: flexible width and flexible height.
					sequence.setAutoresizingMask(sequenceViewDict.getInt("autoresizing", 18), viewInfo);
				}
			}
			
			sequence.setSuppressNotifications(false);
		}
		
		// Scaling runs last because it walks every sequence, view and image size loaded above.
		// Data in the file is stored at scale 1.
		scale(scale, smartScale);
		
		return true;
	}
	
	/**
	 * Applies the load scale to keyframes per view, then to image sizes, then to sequence sizes.
	 */
	private void scale(float scale, boolean smartScale) {
		this.animationScale = scale;
		
		for (String sequenceName : sequences.keySet()) {
			AnimationSequence sequence = sequences.get(sequenceName);
			for (AnimatedViewInfo info : sequence.getViews()) {
				sequence.scale(info, scale, smartScale);
			}
		}

		for (String imageName : imageSizes.keySet()) {
			imageSizes.put(imageName, scaleSize(smartScale, scale, imageSizes.get(imageName)));
		}
		
		Size size = new Size();
		for (String sequenceName : sequences.keySet()) {
			AnimationSequence sequence = sequences.get(sequenceName);
			sequence.setSize(scaleSize(smartScale, scale, sequence.getSize(size)));
		}
	}
	
	/**
	 * Scales the given Size in place and returns it. Smart scaling rounds to whole pixels: 33 at
	 * 1.5 gives 50, while direct scaling gives 49.5.
	 */
	private Size scaleSize(boolean smartScale, float scale, Size size) {
		if (smartScale) {
			size.width = Math.round(size.width * scale);
			size.height = Math.round(size.height * scale);
		} else {
			size.width *= scale;
			size.height *= scale;
		}
		
		return size;
	}
	
	public float getScale()
	{
		return animationScale;
	}
	
	/**
	 * Stretches the sequences of this animation by the given width and height deltas,
	 * moving and resizing their views according to their autoresizing masks.
	 */
	public void stretchAnimation(final float dw, final float dh) {
		// Size of the sequence named by this view at the keyframe, or 0 if no sequence has that
		// name.
		final StretchSizeFetcher sequenceSizeFetcher = new StretchSizeFetcher() {
			@Override
			public float fetch(AnimationSequence seq, AnimatedViewInfo info, Property dimension, float keyTime) {
				CharSequence referencedSequenceName = seq.getStringProperty(info, Property.SEQUENCE_NAME, keyTime);
				AnimationSequence referencedSequence = sequences.get(referencedSequenceName);
				
				if(referencedSequence != null)
					return dimension == Property.SIZE_X ? referencedSequence.getWidth() : referencedSequence.getHeight();
				
				return 0;
			}
			
		};
		
		// The same lookup, but returns the size that sequence will have once stretched.
		final StretchSizeFetcher sequenceResizeFetcher = new StretchSizeFetcher() {
			@Override
			public float fetch(AnimationSequence seq, AnimatedViewInfo info, Property dimension, float keyTime) {
				CharSequence referencedSequenceName = seq.getStringProperty(info, Property.SEQUENCE_NAME, keyTime);
				AnimationSequence referencedSequence = sequences.get(referencedSequenceName);
				
				if(referencedSequence != null) {
					float size;
					float dimensionDiff;
					float resizeWeight;
					
					if(dimension == Property.SIZE_X) {
						size = referencedSequence.getWidth();
						dimensionDiff = dw;
						resizeWeight = referencedSequence.getWidthResizeWeight();
					}
					else {
						size = referencedSequence.getHeight();
						dimensionDiff = dh;
						resizeWeight = referencedSequence.getHeightResizeWeight();
					}
					
					// Target size of the nested sequence. Width 100, dw 30 and weight 0.5 give 100
					// + 15 = 115. The delta is truncated, as in the final resize loop, so both
					// agree.
					return size + (int)(dimensionDiff * resizeWeight);
				}
				
				return 0;
			}
			
		};
		
		Collection<AnimationSequence> sequenceList = getSequences();
		Size animSize = new Size();
		
		for(AnimationSequence seq : sequenceList) {
			seq.getSize(animSize);
			
			// Deltas are truncated toward zero. dw 10.7 with weight 0.5 gives 5.35, then 5.
			final int deltaWidth = (int)(dw * seq.getWidthResizeWeight());
			final int deltaHeight = (int)(dh * seq.getHeightResizeWeight());
			
			// If neither dimension changes, leave the views of this sequence alone.
			if(deltaWidth == 0 && deltaHeight == 0) {
				continue;
			}
			
			for(AnimatedViewInfo info : seq.getViews()) {
				int autoresizingMask = seq.getAutoresizingMaskForView(info);
				
				StretchSizeFetcher fetcher = null;
				StretchSizeFetcher resizeFetcher = null;
				
				if(info.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW) {
					fetcher = sequenceSizeFetcher;
					resizeFetcher = sequenceResizeFetcher;
					
					// nested animations are sized through the fetchers, so drop their flexible width and height flags
					autoresizingMask &= ~0x12;
				}
				
				// Rotation in radians times 2/π, rounded, gives whole quarter turns. Java's %
				// keeps the sign, so π/2 gives 1, 3π gives 2 and -π/2 gives -1.
				final int theta = Math.round(seq.getFloatProperty(info, Property.ROTATION, 0.0f) * 2.0f / (float)Math.PI) % 4;
				
				// Maps a negative remainder into 0..3, so -1 becomes 3; the rotation helpers below
				// only expect 0 to 3.
				final int rotation = theta < 0 ? (4 + theta) : theta;
				
				final boolean reverseHeightAndWidth = getRotationTypeRequiresReversalOfHeightAndWidth(rotation);
				
				final int widthFlag = reverseHeightAndWidth ? AnimationSequence.AUTORESIZING_FLEXIBLE_HEIGHT : AnimationSequence.AUTORESIZING_FLEXIBLE_WIDTH;
				final int leftMarginFlag = reverseHeightAndWidth ? AnimationSequence.AUTORESIZING_FLEXIBLE_TOP_MARGIN : AnimationSequence.AUTORESIZING_FLEXIBLE_LEFT_MARGIN;
				final int rightMarginFlag = reverseHeightAndWidth ? AnimationSequence.AUTORESIZING_FLEXIBLE_BOTTOM_MARGIN : AnimationSequence.AUTORESIZING_FLEXIBLE_RIGHT_MARGIN;
				final int heightFlag = reverseHeightAndWidth ? AnimationSequence.AUTORESIZING_FLEXIBLE_WIDTH : AnimationSequence.AUTORESIZING_FLEXIBLE_HEIGHT;
				final int topMarginFlag = reverseHeightAndWidth ? AnimationSequence.AUTORESIZING_FLEXIBLE_LEFT_MARGIN : AnimationSequence.AUTORESIZING_FLEXIBLE_TOP_MARGIN;
				final int bottomMarginFlag = reverseHeightAndWidth ? AnimationSequence.AUTORESIZING_FLEXIBLE_RIGHT_MARGIN : AnimationSequence.AUTORESIZING_FLEXIBLE_BOTTOM_MARGIN;
				final Property first = reverseHeightAndWidth ? Property.POSITION_Y : Property.POSITION_X;
				final Property second = reverseHeightAndWidth ? Property.POSITION_X : Property.POSITION_Y;
				final Property widthProp = Property.SIZE_X;
				final Property heightProp = Property.SIZE_Y;
				final float deltaX = reverseHeightAndWidth ? deltaHeight : deltaWidth;
				final float deltaY = reverseHeightAndWidth ? deltaWidth : deltaHeight;
				final Property scaleX = Property.SCALE_X;
				final Property scaleY = Property.SCALE_Y;
				final Property anchorX = Property.ANCHOR_X;
				final Property anchorY = Property.ANCHOR_Y;
				final float widthContainer = animSize.width;
				final float heightContainer = animSize.height;
				final boolean flexibleWidth = (autoresizingMask & widthFlag) != 0;
				final boolean flexibleLeftMargin = (autoresizingMask & leftMarginFlag) != 0;
				final boolean flexibleRightMargin = (autoresizingMask & rightMarginFlag) != 0;
				final boolean reverseXAnchor = getRotationTypeRequiresReversalOfAnchor(rotation, true);
				final boolean flexibleHeight = (autoresizingMask & heightFlag) != 0;
				final boolean flexibleTopMargin = (autoresizingMask & topMarginFlag) != 0;
				final boolean flexibleBottomMargin = (autoresizingMask & bottomMarginFlag) != 0;
				final boolean reverseYAnchor = getRotationTypeRequiresReversalOfAnchor(rotation, false);

				megaResize(seq, info, first, widthProp, deltaX, scaleX, anchorX, widthContainer, flexibleWidth, flexibleLeftMargin, flexibleRightMargin, reverseXAnchor, fetcher, resizeFetcher, widthFetcher);
				megaResize(seq, info, second, heightProp, deltaY, scaleY, anchorY, heightContainer, flexibleHeight, flexibleTopMargin, flexibleBottomMargin, reverseYAnchor, fetcher, resizeFetcher, heightFetcher);
			}
		}

		// Sequence sizes change only after every view is stretched. megaResize reads the
		// unstretched animSize as the container, and the resize fetcher adds the delta to a
		// referenced sequence's unstretched size. Resizing first would count the delta twice.
		for(AnimationSequence seq : sequenceList) {
			seq.getSize(animSize);
			
			animSize.width += (int)(dw * seq.getWidthResizeWeight());
			animSize.height += (int)(dh * seq.getHeightResizeWeight());
			
			seq.setSize(animSize);
		}
	}
	
	private static boolean isIntegral(float number)
	{
		// Tolerance test for whole numbers on the absolute value. 3.004 passes, 2.5 fails (0.5
		// from 3) and -7.001 passes.
		number = Math.abs(number);
		number = Math.abs(number - (int)(number + .5f));
		return number  < .01f;
	}

	/**
	 * Stretches one dimension of a view: first its size keyframes (if the size is flexible),
	 * then its position keyframes according to which margins are flexible.
	 */
	private static void megaResize(AnimationSequence seq, AnimatedViewInfo info,
			Property positionProp, Property sizeProp, float delta, Property scaleProp, Property anchorProp, float containerSize,
			boolean flexibleSize, boolean flexibleLeadingMargin, boolean flexibleTrailingMargin, boolean reverseAnchor,
			StretchSizeFetcher fetcher, StretchSizeFetcher resizeFetcher, DimensionFetcher dimensionFetcher) {
		float keyTime;
		KeyFrameSequence baseKeyframes = null;
		
		if(flexibleSize) {
			// keep the unstretched sizes for the position pass below
			baseKeyframes = seq.copyKeyframes(info, sizeProp);
			keyTime = -1.0f;
			
			while(true) {
				keyTime = seq.getNextKeyFrame(info, sizeProp, keyTime);
				
				if(keyTime == Float.POSITIVE_INFINITY) {
					break;
				}
				
				float size = seq.getFloatProperty(info, sizeProp, keyTime);
				float scale = seq.getFloatProperty(info, scaleProp, keyTime);
				
				// A zero scale counts as 1, so the edges are measured from the unscaled size
				// rather than collapsing to the position.
				if(scale == 0)
					scale = 1;
				
				float anchor = seq.getFloatProperty(info, anchorProp, keyTime);
				
				if(reverseAnchor) {
					anchor = 1 - anchor;
				}
				
				float position = seq.getFloatProperty(info, positionProp, keyTime);
				float scaledSize = scale * size;
				float leftEdge = position - scaledSize * anchor;
				float rightEdge = position + scaledSize * (1 - anchor);
				
				// A negative scale puts the right edge before the left, so the edges are swapped
				// to keep leftEdge the smaller one.
				if(leftEdge > rightEdge) {
					float temp = leftEdge;
					leftEdge = rightEdge;
					rightEdge = temp;
				}
				
				// the space shared among the flexible parts of this dimension
				float flexibleSpace = flexibleLeadingMargin ? containerSize : (containerSize - leftEdge);
				if(!flexibleTrailingMargin) {
					flexibleSpace -= containerSize - rightEdge;
				}
				
				final float ratio = size / flexibleSpace;
				final float growTarget = size + ratio * delta;
				// Whole-number sizes stay whole. 100 growing to 107.4 becomes 107, while 99.5
				// keeps its fraction.
				final float resultingSize = isIntegral(size) ? Math.round(growTarget) : growTarget;
				
				seq.setProperty(info, sizeProp, keyTime, resultingSize);
			}
		}
		
		// The position pass runs whenever the size changes, the view is a nested animation, or
		// either margin is flexible. A view with everything fixed keeps its position.
		if(flexibleSize || resizeFetcher != null || flexibleLeadingMargin || flexibleTrailingMargin) {
			keyTime = -1.0f;
			
			while(true) {
				keyTime = seq.getNextKeyFrame(info, positionProp, keyTime);
				
				if(keyTime == Float.POSITIVE_INFINITY) {
					break;
				}
				
				boolean cropped = false;
				float origBase;
				float base;
				
				// The fetcher is set only for animation views. origBase is then the unstretched
				// size of the sequence named at this keyframe, or 0 if there is none.
				if(fetcher != null) {
					origBase = fetcher.fetch(seq, info, sizeProp, keyTime);
					base = 0.0f;
				}
				else {
					// A cropped sprite is measured by its image size, not its size keyframes. Its
					// base stays equal to origBase, so its growth is zero and only the margins
					// move it.
					cropped = info.getType() == Type.SPRITE
						&& seq.getIntProperty(info, Property.IMAGE_DISPLAY_MODE, keyTime) == ImageView.DrawMode.CROP.ordinal();
					
					if(cropped) {
						Animation animation = seq.getAnimation();
						String imageName = (String) seq.getStringProperty(info, Property.IMAGE_NAME, keyTime);
						Size imageSize = animation.getImageSize(imageName);
						
						origBase = dimensionFetcher.fetch(imageSize);
						base = origBase;
					}
					else {
						// The size pass above has already overwritten the size keyframes, so the
						// original size must come from the copy taken before it.
						if(baseKeyframes != null) {
							origBase = AnimationSequence.getFloatProperty(baseKeyframes, keyTime);
						}
						else {
							origBase = seq.getFloatProperty(info, sizeProp, keyTime);
						}
						base = 0.0f;
					}
				}
				
				float origScale = seq.getFloatProperty(info, scaleProp, keyTime);
				
				if(origScale == 0.0f) {
					origScale = 1.0f;
				}
				
				float anchor = seq.getFloatProperty(info, anchorProp, keyTime);
				
				if(reverseAnchor) {
					anchor = 1.0f - anchor;
				}
				
				float position = seq.getFloatProperty(info, positionProp, keyTime);
				float scaledSize = origBase * origScale;
				float leftEdge = position - scaledSize * anchor;
				float inverseAnchor = 1.0f - anchor;
				float rightEdge = position + scaledSize * inverseAnchor;
				
				if(leftEdge > rightEdge) {
					leftEdge = rightEdge;
				}
				
				if(resizeFetcher != null) {
					base = resizeFetcher.fetch(seq, info, sizeProp, keyTime);
				}
				else if(!cropped) {
					base = seq.getFloatProperty(info, sizeProp, keyTime);
				}
				
				float newPosition;
				
				// Fixed leading margin: the position moves by the growth times the anchor, so the
				// left edge stays put. origBase 100, base 120, scale 1 and anchor 0.5 move it by
				// 10.
				if(!flexibleLeadingMargin) {
					float growth;
					if(origScale > 0) {
						growth = (base - origBase) * origScale;
					}
					else {
						growth = (base - origBase) * origScale;
						anchor -= 1.0f;
					}
					
					newPosition = position + growth * anchor;
				}
				else if(!flexibleTrailingMargin) {
					float growth = origScale > 0
						? (base - origBase) * origScale * inverseAnchor
						: (base - origBase) * origScale * -anchor;
					
					newPosition = position - (growth - delta);
				}
				else {
					// Both margins flexible: the left margin keeps its share of the total margin.
					// Container 200, size 100 and left edge 25 give a ratio of 0.25. With delta 40
					// and base 120 the new margins are 120, so the new left edge is 30.
					float margins = containerSize - scaledSize;
					float leftMarginRatio;
					float newMargins;
					
					// with no margins to share, center the view in the new space
					if(Math.abs(margins) < .1f) {
						leftMarginRatio = 0.5f;
						newMargins = containerSize + delta - base * origScale;
					}
					else {
						leftMarginRatio = leftEdge / margins;
						newMargins = containerSize + delta - base * origScale;
					}
					
					float newLeftEdge = leftMarginRatio * newMargins;
					
					// A left edge on a whole pixel stays on a whole pixel after moving.
					if(isIntegral(leftEdge)) {
						newLeftEdge = Math.round(newLeftEdge);
					}
					
					float growth;
					if(origScale > 0) {
						growth = (base - origBase) * origScale;
					}
					else {
						growth = (base - origBase) * origScale;
						anchor -= 1.0f;
					}
					
					newPosition = position + (growth * anchor + newLeftEdge - leftEdge);
				}
				
				seq.setProperty(info, positionProp, keyTime, newPosition);
			}
		}
	}
	
	/**
	 * Get the sequence with the given name.
	 * @return The sequence with the given name, or {@code null} if no such sequence exits.
	 */
	public AnimationSequence getSequence(String name) {
		return sequences.get(name);
	}

	/**
	 * @return A collection of the sequences for this animation.
	 */
	public Collection<AnimationSequence> getSequences() {
		return sequences.values();
	}
	
	/**
	 * @return A collection of the views used by this animation.
	 */
	public Collection<AnimatedViewInfo> getViews() {
		return views.values();
	}
	
	/**
	 * Add a new sequence to this animation.
	 * @param sequence The sequence to add.
	 * @return {@code true} if the animation was added, {@code false} if a sequence
	 * with that name already exists.
	 * @throws NullPointerException if {@code sequence} is {@code null}.
	 */
	public boolean addSequence(AnimationSequence sequence) {
		// A name that is already present is refused, even for the same instance.
		if (! sequences.containsKey(sequence.getName())) {
			sequences.put(sequence.getName(), sequence);
			return true;
		}
		return false;
	}
	
	/**
	 * Remove a sequence from this animation.
	 * @param sequence The sequence to remove.
	 * @return {@code true} unless {@code sequence} was not part of this animation.
	 */
	public boolean removeSequence(AnimationSequence sequence) {
		// Removal needs the exact stored instance, not just a matching name.
		if (sequences.get(sequence.getName()) == sequence) {
			sequences.remove(sequence.getName());
			return true;
		}
		return false;
	}
	
	/**
	 * Rename the specified sequence.
	 * @param sequence The sequence to rename.
	 * @param newName The new name for the sequence. This cannot match any other sequence
	 * name that is already present.
	 * @return {@code false} unless each of the following are true:
	 * <ul>
	 * <li>The sequence is part of this animation</li>
	 * <li>No other sequence in the animation has the same name</li>
	 * </ul>
	 */
	public boolean renameSequence(AnimationSequence sequence, String newName) {
		String oldName = sequence.getName();
		
		// Fails if the sequence is not the one stored under its name, or if the new name is taken.
		// The same-name case counts as taken.
		if (sequences.get(oldName) != sequence || sequences.get(newName) != null) {
			return false;
		}
		
		sequences.remove(oldName);
		sequence.setPrimitiveName(newName);
		sequences.put(newName, sequence);
		
		// Update any sequences that reference the old name.
		for (String otherSequenceName : sequences.keySet()) {
			AnimationSequence otherSequence = sequences.get(otherSequenceName);
			for (AnimatedViewInfo info : otherSequence.getViews()) {
				if (info.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW) {
					float keyTime = -1.0f;
					
					// getNextKeyFrame returns POSITIVE_INFINITY past the last keyframe, which ends
					// the walk. It starts from -1 so that a keyframe at time 0 is included.
					while (keyTime < Float.POSITIVE_INFINITY) {
						keyTime = otherSequence.getNextKeyFrame(info, Property.SEQUENCE_NAME, keyTime);
						if (keyTime < Float.POSITIVE_INFINITY) {
							CharSequence name = otherSequence.getStringProperty(info, Property.SEQUENCE_NAME, keyTime);
							if (oldName.equals(name )) {
								otherSequence.setProperty(info, Property.SEQUENCE_NAME, keyTime, newName);
							}
						}
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Add a view to the animation.
	 * @return true if adding the view was successful, false if a view already present in
	 * this animation non-distinguishable from{@code info}.
	 */
	public boolean addView(AnimatedViewInfo info) {
		
		// The first view with an identifier wins; later ones are refused, not replaced.
		if (views.get(info.getIdentifier()) == null) {
			views.put(info.getIdentifier(), info);
			return true;
		}
		return false;
	}
	
	/**
	 * Remove a view from this animation.
	 * @param info The view to remove.
	 * @return {@code true} if the view was removed successfully, {@code false}
	 * otherwise. Note that if the view is not part of this animation, this will return
	 * {@code false}.
	 */
	public boolean removeView(AnimatedViewInfo info) {
		// Only removes the exact instance stored under the identifier; another view with the same
		// identifier is left alone.
		if (info == null || views.get(info.getIdentifier()) != info) return false;
		
		views.remove(info.getIdentifier());
		// The view is also dropped from every sequence, so no sequence keeps animating a view the
		// animation no longer has.
		for (String name : sequences.keySet()) {
			AnimationSequence seq = sequences.get(name);
			seq.removeView(info);
		}
		return true;
	}
	
	/**
	 * Get a view with a given identifier.
	 * @param identifier The identifier to search for.
	 * @return The view with the given identifier, or {@code null} if no such view exists
	 * in this animation.
	 */
	public AnimatedViewInfo getView(String identifier) {
		return views.get(identifier);
	}
	
	/**
	 * Change the identifier of a view.
	 * @param info The view whose identifier is to be changed.
	 * @param newIdentifier The new identifier for {@code info}.
	 * @return {@code false} if any of the following are {@code true}:
	 * <ul>
	 * <li>{@code info} is not part of this animation</li>
	 * <li>{@code newIdentifier} matches any view identifier in this animation</li>
	 * </ul>
	 */
	public boolean changeViewIdentifier(AnimatedViewInfo info, String newIdentifier) {
		// The map is keyed by identifier, so the entry is moved along with the rename.
		if (views.get(info.getIdentifier()) != info || views.get(newIdentifier) != null) return false;
		
		views.remove(info.getIdentifier());
		info.setPrimitiveIdentifier(newIdentifier);
		views.put(newIdentifier, info);
		return true;
	}

	/**
	 * Change the type of a view.
	 * @param info The view to change the type of.
	 * @param newType The new type for the view.
	 * @return {@code false} unless {@code info} is part of this animation, in
	 * which case it returns {@code true}.
	 */
	public boolean changeTypeOfView(AnimatedViewInfo info, AnimatedViewInfo.Type newType) {
		if (views.get(info.getIdentifier()) != info) return false;
		info.setPrimitiveType(newType);
		
		// Every sequence is told about the type change, whether or not it uses the view.
		for (String name : sequences.keySet()) {
			AnimationSequence sequence = sequences.get(name);
			sequence.viewChangedType(info);
		}
		return true;
	}
	
	/**
	 * Count the number of sequences that use a given view.
	 * @param info The view to count the uses of.
	 * @return The number of sequences in the file that use the given view.
	 */
	public int countUsesOfView(AnimatedViewInfo info) {
		int count = 0;
		for (String name : sequences.keySet()) {
			AnimationSequence sequence = sequences.get(name);
			Collection<AnimatedViewInfo> views = sequence.getViews();
			if (views.contains(info)) {
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Set the {@link Size} that an image has.
	 * @param imageSize The size of the image.
	 * @param imageName The name of the image to set the size of.
	 */
	public void setImageSize(Size imageSize, String imageName) {
		imageSizes.put(imageName, imageSize);
	}
	
	/**
	 * Get the size of the image scoped to this animation.
	 * @param imageName The name of the image.
	 * @return The size of the image, set by {@link #setImageSize} or from 
	 * the sizes stored in the file.
	 */
	public Size getImageSize(String imageName) {
		Size size = imageSizes.get(imageName);
		// Never null; unknown names get the shared placeholder.
		if (size == null) return UNKNOWN_SIZE;
		return size;
	}
	
	/**
	 * @param imageName The name of the image to check for.
	 * @return {@code true} if the animation has size information for the specified image,
	 * {@code false} otherwise.
	 */
	public boolean hasImageSize(String imageName) {
		return imageSizes.containsKey(imageName);
	}
	
	/**
	 * Remove an image from this animation.
	 * @param imageName The name of the image to remove.
	 */
	public void removeImageNamed(String imageName) {
		imageSizes.remove(imageName);
	}
	
	/**
	 * Get a font scoped to this animation.
	 * @param fontName The name of the font to get.
	 * @return The font set by {@link #setFont}, or from the file.
	 */
	public Font getFontNamed(String fontName) {
		return fonts.get(fontName);
	}
	
	/**
	 * Get the scale of a font in this animation.
	 * @param fontName The name of the font to get the scale factor for.
	 * @return The scale factor used for the specified font.
	 */
	public float getScaleForFont(String fontName) {
		Float scale = fontScales.get(fontName);
		// Fonts without a recorded scale report 1.
		if (scale != null) return (float) scale;
		
		return 1.0f;
	}
	
	/**
	 * Set the font with a given name scoped to this animation.
	 * @param font The font to set.
	 * @param fontName The name of the font to set.
	 * @param scale The scale of the font being set.
	 */
	public void setFont(Font font, float scale, String fontName) {
		// The font and its scale are always stored and removed together, keeping both maps on the
		// same names.
		fonts.put(fontName, font);
		fontScales.put(fontName, scale);
	}
	
	/**
	 * Remove any fonts with the specified name from this animation.
	 * @param fontName The name of the font(s) to remove.
	 */
	public void removeFontNamed(String fontName) {
		fonts.remove(fontName);
		fontScales.remove(fontName);
	}
	
	/**
	 * 
	 * @return The remote package name if this animation was loaded from remote package, {@code null} otherwise.
	 */
	public String getRemotePackageName() {
		return remotePackageName;
	}
	
	/**
	 * AUTO takes the smart flag from the layout metadata; SMART and DIRECT force it on or off.
	 */
	private enum ScaleMode {
		AUTO,
		SMART,
		DIRECT
	}

	private static boolean getRotationTypeRequiresReversalOfAnchor(final int rotation, final boolean first) {
		// At 180 degrees both axes run backwards. At 90 only the first (x) axis does, and at 270
		// only the second.
		return (rotation == ROTATION_TYPE_ROTATED_180) || (rotation == ROTATION_TYPE_ROTATED_270 && !first)
			|| (rotation == ROTATION_TYPE_ROTATED_90 && first);
	}
	
	private static boolean getRotationTypeRequiresReversalOfHeightAndWidth(final int rotation)
	{
		// Odd quarter turns (90 and 270 degrees) lay the view's width along the container's
		// height, so the axes swap.
		return ((rotation&1) == 1);
	}

}
