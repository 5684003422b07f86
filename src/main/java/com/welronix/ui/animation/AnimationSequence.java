package com.welronix.ui.animation;

import com.welronix.system.RemotePackageManager;
import com.welronix.system.ResourceLoader;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A sequence of an animation. Each sequence holds a list of animated views and the
 * keyframes of their properties, along with the sequence's duration, size and
 * resize weights.
 */
public class AnimationSequence
{
	/**
	 * Posted when the list of views changes. 
	 */
	public static final String VIEWS_CHANGED_NOTIFICATION = "CSAnimationSequenceViewsChanged";
	/**
	 * Posted when the keyframes of a view change.
	 */
	public static final String KEYFRAMES_CHANGED_NOTIFICATION = "CSAnimationSequenceKeyframesChanged";
	/**
	 * Posted when the static configuration of a view changes.
	 * @see #getStaticConfig(AnimatedViewInfo)
	 */
	public static final String STATIC_CONFIG_CHANGED_NOTIFICATION = "CSAnimationSequenceStaticConfigChanged";

	/**
	 * The user info key under which notifications carry the animated view that changed.
	 */
	public static final String CHANGED_VIEW_KEY = "CSAnimationSequenceView";

	// Autoresizing mask flags
	/**
	 * Flexible left margin.
	 */
	public static final int AUTORESIZING_FLEXIBLE_LEFT_MARGIN   = (1 << 0);
	/**
	 * Flexible right margin.
	 */
	public static final int AUTORESIZING_FLEXIBLE_RIGHT_MARGIN  = (1 << 2);

	/**
	 * Flexible top margin.
	 */
	public static final int AUTORESIZING_FLEXIBLE_TOP_MARGIN    = (1 << 3);
	/** Flexible bottom margin. */
	public static final int AUTORESIZING_FLEXIBLE_BOTTOM_MARGIN    = (1 << 5);

	/**
	 * Flexible width.
	 */
	public static final int AUTORESIZING_FLEXIBLE_WIDTH  = (1 << 1);
	/**
	 * Flexible height.
	 */
	public static final int AUTORESIZING_FLEXIBLE_HEIGHT = (1 << 4);

	/**
	 * No autoresizing flags set. This is the default mask.
	 */
	public static final int AUTORESIZING_NONE = 0;


	private float duration;  /* total length of sequence */
	private boolean loops;

	private float width;
	private float height;

	private float widthResizeWeight;
	private float heightResizeWeight;

	private String name;
	private Animation animation;
	private List<AnimatedViewInfo> views = new ArrayList<AnimatedViewInfo>();

	/**
	 * Keyframe data, static configuration and autoresizing mask of each view in the sequence.
	 */
	HashMap<AnimatedViewInfo, KeyFrameSequenceHolder> keyFrames = new HashMap<AnimatedViewInfo, KeyFrameSequenceHolder>();

	/**
	 * When true, this sequence posts no notifications.
	 */
	private boolean suppressNotifications;

	/**
	 * The sequence registers itself with its animation, and a name already used there throws.
	 */
	public AnimationSequence( String name, Animation animation )
	{
		this.name = name;
		this.animation = animation;

		if ( ! animation.addSequence( this ) )
		{
			throw new IllegalArgumentException( "Duplicate sequence name in animation" );
		}
	}

	/**
	 * Per-view data. sequences has one slot per Property, indexed by ordinal, and each slot is
	 * null until a keyframe is added.
	 */
	private static class KeyFrameSequenceHolder
	{
		int autoresizingMask;
		public Dictionary staticConfigData;
		public KeyFrameSequence[] sequences = new KeyFrameSequence[ Property.values().length ];

		public KeyFrameSequenceHolder()
		{
		}

		/**
		 * Deep-copies the other holder's keyframe sequences; slots that are null there keep their
		 * current contents here. The static config is shared, not copied.
		 */
		public void set( KeyFrameSequenceHolder other )
		{
			staticConfigData = other.staticConfigData;
			autoresizingMask = other.autoresizingMask;

			for ( int i = 0; i < sequences.length; i ++ )
			{
				if ( other.sequences[i] != null )
				{
					sequences[i] = new KeyFrameSequence( other.sequences[i] );
				}
			}
		}
	}

	/**
	 * frames holds count keyframes sorted by time, and entries from count onward are spare. blocks
	 * is the setter for the property.
	 */
	static class KeyFrameSequence
	{
		InternalKeyFrame frames[];
		int              count;
		PropertySetter   blocks;
		PropertyType     valueType;

		public KeyFrameSequence()
		{
			frames = new InternalKeyFrame[4];
		}

		/**
		 * The copy is sized to count, leaving no spare slots.
		 */
		public KeyFrameSequence( KeyFrameSequence other )
		{
			count = other.count;
			blocks = other.blocks;
			valueType = other.valueType;
			frames = new InternalKeyFrame[count];

			for ( int i = 0; i < count; i ++ )
			{
				frames[i] = new InternalKeyFrame( other.frames[i] );
			}
		}
	}

	/**
	 * A keyframe of a float property. A keyframe is either linear or bezier; bezier
	 * keyframes carry handles before and after their value. The temporal map is applied
	 * to the time between this keyframe and the next.
	 */
	public static class KeyFrame
	{
		/**
		 * Shapes the interval from this keyframe to the next one.
		 */
		public TemporalMap map = AnimationSequence.LINEAR_MAP;

		public enum Type {
			LINEAR, BEZIER
		}
		public Type type;

		public float preHandle;
		public float value;
		public float postHandle;

		/**
		 * Create a bezier keyframe with the given handles and value.
		 * @param preHandle
		 * @param value
		 * @param postHandle
		 */
		public KeyFrame( float preHandle, float value, float postHandle )
		{
			this.preHandle = preHandle;
			this.value = value;
			this.postHandle = postHandle;
			this.type = Type.BEZIER;
		}

		/**
		 * Create a linear keyframe.
		 * @param value
		 */
		public KeyFrame( float value )
		{
			// Blending never reads the handles of a linear keyframe.
			this.value = value;
			this.type = Type.LINEAR;
		}

		/**
		 * Create a keyframe with the settings of another keyframe.
		 * @param source
		 */
		public KeyFrame( KeyFrame source )
		{
			this.set( source );
		}

		/**
		 * Copies the settings of the given keyframe to this keyframe.
		 * @param newFrame
		 */
		public void set( KeyFrame newFrame )
		{
			this.type = newFrame.type;
			this.value = newFrame.value;
			this.preHandle = newFrame.preHandle;
			this.postHandle = newFrame.postHandle;
			this.map = newFrame.map;
		}
	}

	/**
	 * Only the field matching the sequence's value type is used.
	 */
	static class InternalKeyFrame
	{
		public float time;

		public KeyFrame floatFrame;
		public CharSequence stringFrame;
		public int intFrame;
		public AnimationSequenceAction actionFrame;
		
		public InternalKeyFrame()
		{
			
		}

		/**
		 * Float keyframes are deep-copied; strings and actions are shared.
		 */
		public InternalKeyFrame( InternalKeyFrame other )
		{
			this.time = other.time;
			
			this.stringFrame = other.stringFrame;
			this.intFrame = other.intFrame;
			this.actionFrame = other.actionFrame;
			
			if ( other.floatFrame != null )
			{
				this.floatFrame = new KeyFrame( other.floatFrame );
			}
		}

	}

	/**
	 * The value type of a property.
	 */
	public enum PropertyType
	{
		FLOAT,
		STRING, 
		INT,
		ACTION
	}

	/**
	 * The animatable properties of views in a sequence.
	 */
	public enum Property
	{
		POSITION_X(PropertyType.FLOAT),
		POSITION_Y(PropertyType.FLOAT),
		SCALE_X(PropertyType.FLOAT),
		SCALE_Y(PropertyType.FLOAT),
		ROTATION(PropertyType.FLOAT),
		COLOR_RED(PropertyType.FLOAT),
		COLOR_GREEN(PropertyType.FLOAT),
		COLOR_BLUE(PropertyType.FLOAT),
		COLOR_ALPHA(PropertyType.FLOAT),
		ANCHOR_X(PropertyType.FLOAT),
		ANCHOR_Y(PropertyType.FLOAT),
		IMAGE_NAME(PropertyType.STRING),
		SEQUENCE_NAME(PropertyType.STRING),
		SIZE_X(PropertyType.FLOAT),
		SIZE_Y(PropertyType.FLOAT), 
		FONT_NAME(PropertyType.STRING),
		TRACKING(PropertyType.FLOAT),
		ALIGNMENT(PropertyType.INT),
		WRAPPING(PropertyType.INT),
		TEXT(PropertyType.STRING),
		IMAGE_DISPLAY_MODE(PropertyType.INT),
		EDGE_INSETS_TOP(PropertyType.FLOAT),
		EDGE_INSETS_LEFT(PropertyType.FLOAT),
		EDGE_INSETS_BOTTOM(PropertyType.FLOAT),
		EDGE_INSETS_RIGHT(PropertyType.FLOAT),
		CLIPPING(PropertyType.INT),
		ACTIONS(PropertyType.ACTION)
		;

		PropertyType type;

		private Property( PropertyType t )
		{
			type = t;
		}

		/**
		 * Returns this property's value type.
		 * @return the value type
		 */
		public PropertyType getType()
		{
			return type;
		}
	}

	/**
	 * Creates a copy of this sequence in the given animation, using that animation's
	 * views with the same identifiers.
	*/ 
	AnimationSequence copyForAnimation( Animation inAnimation )
	{
		// Registers the copy with inAnimation, which throws if a sequence of this name is already
		// there.
		AnimationSequence sequence = new AnimationSequence( name, inAnimation );
		// Notifications are held back while the copy is filled in.
		sequence.suppressNotifications = true;

		for ( AnimatedViewInfo keyFrameInfo : views )
		{
			// inAnimation must hold a view with each identifier used here.
			AnimatedViewInfo translatedInfo = inAnimation.getView( keyFrameInfo.getIdentifier() );
			sequence.addView( translatedInfo );

			KeyFrameSequenceHolder myHolder = keyFrames.get( keyFrameInfo );
			KeyFrameSequenceHolder newHolder = sequence.keyFrames.get( translatedInfo );

			newHolder.set( myHolder );
		}

		sequence.duration = duration;
		sequence.loops = loops;
		sequence.width = width;
		sequence.height = height;

		sequence.suppressNotifications = false;

		sequence.heightResizeWeight = heightResizeWeight;
		sequence.widthResizeWeight = widthResizeWeight;

		return sequence;
	}

	/**
	 * Returns the name of this sequence.
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Changes only the field; setName goes through the animation's renameSequence instead.
	 */
	void setPrimitiveName( String inName )
	{
		name = inName;
	}

	/**
	 * Returns the width of this sequence.
	 * @return the width
	 */
	public float getWidth() {
		return width;
	}

	/**
	 * Returns the height of this sequence.
	 * @return the height
	 */
	public float getHeight() {
		return height;
	}
	
	/**
	 * Fills out an existing size object with the width and height of this sequence, or
	 * a new one if null.
	 */
	public Size getSize( Size inSize )
	{
		if ( inSize == null )
		{
			inSize = new Size( width, height );
		}
		else
		{
			inSize.width = width;
			inSize.height = height;
		}
		
		return inSize;
	}

	/**
	 * Sets the width of this animation sequence.
	 * @param width the width to set
	 */
	public void setWidth(float width) {
		this.width = width;
	}

	/**
	 * Sets the height of this animation sequence.
	 * @param height the height to set
	 */
	public void setHeight(float height) { 
		this.height = height;
	}
	
	public void setSize( float inX, float inY )
	{
		width = inX;
		height = inY;
	}
	
	public void setSize( Size inSize )
	{
		width = inSize.width;
		height = inSize.height;
	}

	/**
	 * Renames this animation sequence through its animation.
	 * @param inName the name to set
	 */
	public void setName( String inName )
	{
		animation.renameSequence( this, inName );
	}

	/**
	 * Gets the duration.
	 * @return the duration
	 */
	public float getDuration() {return duration;}

	/**
	 * Sets the duration.
	 * @param duration the duration to set
	 * @see #delayStart(float)
	 */
	public void setDuration(float duration) {this.duration = duration;}

	/**
	 * Returns the width resize weight.
	 * @return the widthResizeWeight
	 */
	public float getWidthResizeWeight() {
		return widthResizeWeight;
	}

	/**
	 * Sets the width resize weight. See {@link #getWidthResizeWeight() getWidthResizeWeight}
	 * @param widthResizeWeight the widthResizeWeight to set
	 */
	public void setWidthResizeWeight(float widthResizeWeight) {
		this.widthResizeWeight = widthResizeWeight;
	}

	/**
	 * Returns the height resize weight.
	 * @return the heightResizeWeight
	 */
	public float getHeightResizeWeight() {
		return heightResizeWeight;
	}

	/**
	 * Sets the height resize weight. See {@link #getHeightResizeWeight() getHeightResizeWeight}
	 * @param heightResizeWeight the heightResizeWeight to set
	 */
	public void setHeightResizeWeight(float heightResizeWeight) {
		this.heightResizeWeight = heightResizeWeight;
	}

	/**
	 * Sets whether this sequence loops.
	 * @param loops the loops to set
	 * @see #getLoops()
	 */
	public void setLoops(boolean loops)
	{
		this.loops = loops;
	}

	/**
	 * Returns whether this sequence loops. 
	 * @return loops
	 */
	public boolean getLoops()
	{
		return loops;
	}

	/**
	 * Returns the animation that owns this sequence.
	 * @return this sequence's owner
	 */
	public Animation getAnimation()
	{
		return animation; 
	}

	/**
	 * Gets all of the animated views of this sequence. This should not be changed directly;
	 * use this class's other methods.
	 * @return the views
	 */
	public Collection<AnimatedViewInfo> getViews() {
		// This is the live list; changing it bypasses the keyFrames map and the notifications.
		return views;
	}
	
	public AnimatedViewInfo getView( String identifier )
	{
		AnimatedViewInfo ret = null;
		
		for ( AnimatedViewInfo view : views )
		{
			// Returns the first view with the identifier, or null if none has it.
			if ( view.getIdentifier().equals( identifier ) )
			{
				ret = view;
				break;
			}
		}
		
		return ret;
	}

	/**
	 * Adds an animated view to the end of the view list. If the view has already been added,
	 * the method does nothing.
	 * @param view the view to add
	 * @see #insertView(AnimatedViewInfo,int) insertView(AnimatedViewInfo,int)
	 */
	public void addView( AnimatedViewInfo view )
	{
		// The keyFrames map and the views list hold the same views, and the map serves as the
		// duplicate check.
		if ( keyFrames.get( view ) != null )
			return;

		views.add( view );

		// One keyframe sequence slot per property
		keyFrames.put( view, new KeyFrameSequenceHolder() ); 

		if ( ! suppressNotifications )
		{
			NotificationCenter.getDefaultCenter().postNotification( VIEWS_CHANGED_NOTIFICATION, this, Collections.singletonMap( CHANGED_VIEW_KEY, view ) );
		}
	}

	/**
	 * Inserts an animated view at a given place in the view list.
	 * @param view
	 * @param position
	 * @see #addView(AnimatedViewInfo) addView(AnimatedViewInfo)
	 */
	public void insertView( AnimatedViewInfo view, int position )
	{
		if ( keyFrames.get( view ) != null )
			return;

		// position must be from 0 to the view count, or List.add throws.
		views.add( position, view );

		// One keyframe sequence slot per property
		keyFrames.put( view, new KeyFrameSequenceHolder() ); 

		if ( ! suppressNotifications )
		{
			NotificationCenter.getDefaultCenter().postNotification( VIEWS_CHANGED_NOTIFICATION, this, Collections.singletonMap( CHANGED_VIEW_KEY, view ) );
		}
	}

	/**
	 * Removes an animated view from the sequence. If the view isn't in the sequence, the
	 * method does nothing.
	 * @param view
	 */
	public void removeView( AnimatedViewInfo view )
	{
		if ( keyFrames.get( view ) == null )
			return;

		views.remove( view );
		keyFrames.remove( view );

		if ( ! suppressNotifications )
		{
			NotificationCenter.getDefaultCenter().postNotification( VIEWS_CHANGED_NOTIFICATION, this, Collections.singletonMap( CHANGED_VIEW_KEY, view ) );
		}
	}

	/**
	 * Replaces a view in the sequence with another. The keyframe data of the old view
	 * is moved to the new view. Does nothing if the old view isn't in the sequence.
	 * @param oldView
	 * @param newView
	 */
	public void replaceView( AnimatedViewInfo oldView, AnimatedViewInfo newView )
	{
		// The keyframe holder moves to newView unchanged. If the type changes, the string
		// properties the new type can't use are cleared.
		int index = views.indexOf( oldView );
		
		if ( index != -1 )
		{
			views.set( index, newView );
			
			KeyFrameSequenceHolder holder = keyFrames.get( oldView );
			keyFrames.remove( oldView );
			keyFrames.put( newView, holder );
			
			if ( oldView.getType() != newView.getType() )
			{
				viewChangedType( newView );
			}
			
			if ( ! suppressNotifications )
			{
				// One notification is posted for the view removed and one for the view added.
				NotificationCenter.getDefaultCenter().postNotification(
						VIEWS_CHANGED_NOTIFICATION, this, 
						Collections.singletonMap( CHANGED_VIEW_KEY, oldView ) );
				NotificationCenter.getDefaultCenter().postNotification(
						VIEWS_CHANGED_NOTIFICATION, this, 
						Collections.singletonMap( CHANGED_VIEW_KEY, newView ) );
			}
		}
	}
	
	/**
	 * Only the type-specific string properties are cleared: sequence name unless an animation
	 * view, image name unless a sprite, and font and text unless a label.
	 */
	void viewChangedType( AnimatedViewInfo info )
	{
		KeyFrameSequenceHolder holder = keyFrames.get( info );
		
		if ( holder != null )
		{
			if ( info.getType() != AnimatedViewInfo.Type.ANIMATION_VIEW )
			{
				holder.sequences[ Property.SEQUENCE_NAME.ordinal() ] = null;
			}
			if ( info.getType() != AnimatedViewInfo.Type.SPRITE )
			{
				holder.sequences[ Property.IMAGE_NAME.ordinal() ] = null;
			}
			if ( info.getType() != AnimatedViewInfo.Type.LABEL )
			{
				holder.sequences[ Property.FONT_NAME.ordinal() ] = null;
				holder.sequences[ Property.TEXT.ordinal() ] = null;
			}
		}
	}
	
	/**
	 * Moves the view at one index of the view list to another. Does nothing if the
	 * indexes are equal.
	 * @param oldIndex
	 * @param newIndex
	 */
	public void moveView( int oldIndex, int newIndex )
	{
		// newIndex counts positions from before the removal. With A, B, C, D, moveView(0, 3) gives
		// B, C, A, D.
		if ( oldIndex != newIndex )
		{
			AnimatedViewInfo view = views.get(oldIndex);
			views.remove( oldIndex );
			if ( newIndex > oldIndex )
			{
				newIndex--;
			}
			views.add(newIndex, view);
			
			if ( ! suppressNotifications )
			{
				// This notification carries no user info.
				NotificationCenter.getDefaultCenter().postNotification( VIEWS_CHANGED_NOTIFICATION, this );
			}
		}
	}
	
	private static String stringOrNull( CharSequence seq )
	{
		if ( seq == null )
		{
			return null;
		}
		else
		{
			return seq.toString();
		}
	}
	
	/**
	 * Adjust all property keyframes by the given time so the animation starts that amount later.
	 */
	public void delayStart( float time )
	{
		// A negative time moves keyframes earlier. A delay of 0.5 moves keyframes at 0 and 1 to
		// 0.5 and 1.5 and adds 0.5 to the duration. Only views with keyframes get a notification.
		setDuration( getDuration() + time );
		
		for ( AnimatedViewInfo view : keyFrames.keySet() )
		{
			KeyFrameSequenceHolder viewHolder = keyFrames.get( view );
			boolean changed = false;
			
			for ( int i = 0; i < viewHolder.sequences.length; i ++ )
			{
				KeyFrameSequence seq = viewHolder.sequences[i];

				if ( null != seq )
				{
					for ( int j = 0; j < seq.count; j ++ )
					{
						seq.frames[j].time += time;
						changed = true;
					}
				}
			}

			if ( changed && ! suppressNotifications )
			{
				NotificationCenter.getDefaultCenter().postNotification( 
						KEYFRAMES_CHANGED_NOTIFICATION, 
						this, 
						Collections.singletonMap( CHANGED_VIEW_KEY, view ) );
			}
		}
	}

	/**
	 * Returns the time of the first keyframe of the property after the given time, or
	 * positive infinity if there is none.
	 * @param view
	 * @param property
	 * @param time
	 * @return the time of the next keyframe
	 */
	public float getNextKeyFrame( AnimatedViewInfo view, Property property, float time )
	{
		KeyFrameSequenceHolder holder = keyFrames.get( view );
		float nextKeyFrame = Float.POSITIVE_INFINITY;

		if ( holder != null )
		{
			KeyFrameSequence seq = holder.sequences[ property.ordinal() ];

			if ( null != seq )
			{
				for ( int i = 0; i < seq.count; i ++ )
				{
					// Strictly after, so a keyframe exactly at the given time is skipped.
					if ( seq.frames[i].time > time )
					{
						nextKeyFrame = seq.frames[i].time;
						break;
					}
				}
			}
		}

		return nextKeyFrame;
	}
	
	/**
	 * Returns the number of keyframes this view has on a property.
	 * @param view
	 * @param property
	 * @return the count of keyframes
	 */
	public int getCountOfKeyFrames( AnimatedViewInfo view, Property property )
	{
		int count = 0;
		KeyFrameSequenceHolder holder = keyFrames.get( view );

		if ( holder != null )
		{
			KeyFrameSequence seq = holder.sequences[ property.ordinal() ];

			if ( null != seq )
			{
				count = seq.count;
			}
		}

		return count;
	}

	/**
	 * Adds a keyframe to a float property. A keyframe at the same time replaces the
	 * existing one. Sends out a keyframes changed notification.
	 */
	public void addKeyFrame( AnimatedViewInfo view, Property property, float time, KeyFrame keyFrame )
	{
		doAddKeyFrame( view, property, time, keyFrame );
	}

	/**
	 * Adds a keyframe to a string property.
	 */
	public void addKeyFrame( AnimatedViewInfo view, Property property, float time, CharSequence value )
	{
		doAddKeyFrame( view, property, time, value );
	}

	/**
	 * Adds a keyframe to an integer property.
	 * @param view
	 * @param property
	 * @param time
	 * @param value
	 */
	public void addKeyFrame( AnimatedViewInfo view, Property property, float time, int value )
	{
		doAddKeyFrame( view, property, time, value );
	}
	
	/**
	 * Adds a keyframe to an action property. See {@link AnimationSequenceAction}
	 * @param view
	 * @param property
	 * @param time
	 * @param value
	 */
	public void addKeyFrame( AnimatedViewInfo view, Property property, float time, AnimationSequenceAction value )
	{
		doAddKeyFrame( view, property, time, value );
	}

	
	/**
	 * Inserts or replaces a keyframe and keeps the sequence sorted by time. Does nothing if the
	 * view isn't in the sequence. The frame's runtime type must match the property's value type,
	 * or the cast below throws.
	 */
	private void doAddKeyFrame( AnimatedViewInfo view, Property property, float time, Object frame )
	{
		KeyFrameSequenceHolder holder = keyFrames.get( view );

		if ( holder == null )
		{
			return;
		}

		// A property's sequence is created on first use with its setter and value type.
		KeyFrameSequence potentialSequence = holder.sequences[ property.ordinal() ];
		if ( null == potentialSequence )
		{
			potentialSequence = holder.sequences[ property.ordinal() ] = new KeyFrameSequence();
			potentialSequence.blocks = PROPERTY_SETTERS[ property.ordinal() ];
			potentialSequence.count = 0;
			potentialSequence.valueType = property.getType();
		}
		KeyFrameSequence sequence = potentialSequence;

		// Keyframes are kept sorted by time; find where this one goes
		int spot = sequence.count;
		boolean exists = false;
		for ( int i = 0; i < sequence.count; i ++ )
		{
			if ( time == sequence.frames[i].time )
			{
				// A keyframe at this time already exists; replace it.
				exists = true;
				spot = i;
				break;
			}
			else if ( sequence.frames[i].time > time )
			{
				spot = i;
				break;
			}
		}

		// Grows by doubling, to at least 4 slots, because copied sequences are sized to their
		// count and may have length 0.
		if ( !exists && sequence.count >= sequence.frames.length )
		{
			InternalKeyFrame newSeq[] = new InternalKeyFrame[Math.max(sequence.frames.length * 2, 4)];
			System.arraycopy( sequence.frames, 0, newSeq, 0, sequence.frames.length );
			sequence.frames = newSeq;
		}

		if ( !exists )
		{
			// Shifts the later keyframes up one slot. Inserting time 1.5 into times 0, 1 and 2
			// puts it at index 2 and moves 2 to index 3.
			System.arraycopy( sequence.frames, spot, sequence.frames, spot + 1, sequence.count - spot );
			sequence.count ++;
		}
		// A replaced keyframe gets a fresh internal frame, which clears values of the other types.
		sequence.frames[spot] = new InternalKeyFrame();
		sequence.frames[spot].time = time;

		if ( sequence.valueType == PropertyType.FLOAT )
		{
			// The float keyframe is copied, so later changes to the caller's KeyFrame don't reach
			// the sequence.
			sequence.frames[spot].floatFrame = new KeyFrame( (KeyFrame) frame );
		}
		else if ( sequence.valueType == PropertyType.STRING )
		{
			sequence.frames[spot].stringFrame = (CharSequence) frame;
		}
		else if ( sequence.valueType == PropertyType.INT )
		{
			sequence.frames[spot].intFrame = (Integer) frame;
		}
		else
		{
			sequence.frames[spot].actionFrame = (AnimationSequenceAction) frame;
		}

		if ( ! suppressNotifications )
		{
			NotificationCenter.getDefaultCenter().postNotification(
					KEYFRAMES_CHANGED_NOTIFICATION, this, 
					Collections.singletonMap( CHANGED_VIEW_KEY, view ) );
		}
	}

	/**
	 * Removes the keyframe at the given time. If no keyframe exists at the given time then
	 * this does nothing. 
	 * 
	 * @see #addKeyFrame(AnimatedViewInfo, Property, float, KeyFrame) addKeyFrame
	 * @param view
	 * @param property
	 * @param time
	 * @return whether the keyframe was removed
	 */
	public boolean removeKeyFrame( AnimatedViewInfo view, Property property, float time )
	{
		// Times are matched exactly, as addKeyFrame does.
		KeyFrameSequenceHolder holder = keyFrames.get( view );

		if ( holder == null )
			return false;

		KeyFrameSequence sequence = holder.sequences[ property.ordinal() ];
		if ( null == sequence )
			return false;

		int spot = 0;
		for ( ; spot < sequence.count && sequence.frames[spot].time != time; spot ++ );

		if ( spot >= sequence.count )
			return false;

		sequence.frames[spot].floatFrame = null;
		sequence.frames[spot].stringFrame = null;

		// Shifts the later keyframes down over the removed one.
		sequence.count --;
		System.arraycopy( sequence.frames, spot + 1, sequence.frames, spot, sequence.count - spot );

		if ( ! suppressNotifications )
		{
			NotificationCenter.getDefaultCenter().postNotification(
					KEYFRAMES_CHANGED_NOTIFICATION, this, 
					Collections.singletonMap( CHANGED_VIEW_KEY, view ) );
		}

		return true;
	}

	/**
	 * Sets the value of an animated view's float property on the keyframe closest to
	 * the given time. Does nothing if the property has no keyframes.
	 * @param view
	 * @param property
	 * @param time
	 * @param value
	 */
	public void setProperty( AnimatedViewInfo view, Property property, float time, float value )
	{
		doSetProperty( view, property, time, value );
	}
	
	/**
	 * Sets the value of an animated view's string property.
	 * @param view
	 * @param property
	 * @param time
	 * @param value
	 */
	public void setProperty( AnimatedViewInfo view, Property property, float time, CharSequence value )
	{
		doSetProperty( view, property, time, value );
	}
	
	/**
	 * Sets the value of an animated view's integer property.
	 * @param view
	 * @param property
	 * @param time
	 * @param value
	 */
	public void setProperty( AnimatedViewInfo view, Property property, float time, int value )
	{
		doSetProperty( view, property, time, value );
	}

	/**
	 * Sets the value of an animated view's action property.
	 * @param view
	 * @param property
	 * @param time
	 * @param action
	 */
	public void setProperty( AnimatedViewInfo view, Property property, float time, AnimationSequenceAction action )
	{
		doSetProperty( view, property, time, action );
	}
	
	/**
	 * Changes the value of the keyframe nearest the time and never adds one. Float keyframes keep
	 * their type, map and handles.
	 */
	private void doSetProperty( AnimatedViewInfo view, Property property, float time, Object value )
	{
		KeyFrameSequenceHolder holder = keyFrames.get( view );

		if ( holder == null )
			return;

		KeyFrameSequence sequence = holder.sequences[ property.ordinal() ];
		if ( null == sequence || sequence.count == 0 )
			return;


		int closestSpot = 0;
		int spot = 0;

		// closestSpot: last keyframe before the time; spot: first keyframe at or after it
		for ( int i = 0; i < sequence.count; i ++ )
		{
			if ( !( sequence.frames[i].time < time ) )
			{
				spot = i;
				break;
			}
			closestSpot = i;
		}

		// With keyframes at 0, 1 and 2, time 1.4 picks 1, and time 1.5 ties and picks 2. Past the
		// last keyframe spot stays 0, and the last keyframe wins because it is closer.
		if ( Math.abs( sequence.frames[closestSpot].time - time ) < Math.abs( sequence.frames[spot].time - time ) )
		{
			spot = closestSpot;
		}

		if ( sequence.valueType == PropertyType.FLOAT )
		{
			sequence.frames[spot].floatFrame.value = ((Number) value).floatValue();
		}
		else if ( sequence.valueType == PropertyType.STRING )
		{
			sequence.frames[spot].stringFrame = (CharSequence) value;
		}
		else if ( sequence.valueType == PropertyType.INT )
		{
			sequence.frames[spot].intFrame = (Integer) value;
		}
		else
		{
			sequence.frames[spot].actionFrame = (AnimationSequenceAction) value;
		}

		if ( ! suppressNotifications )
		{
			NotificationCenter.getDefaultCenter().postNotification(
					KEYFRAMES_CHANGED_NOTIFICATION, this, 
					Collections.singletonMap( CHANGED_VIEW_KEY, view ) );
		}
	}

	/**
	 * Interpolates between two adjacent keyframes. Adding at an existing time replaces that
	 * keyframe, so times in one sequence are distinct and the interval between adjacent frames is
	 * never zero. The earlier keyframe's temporal map shapes t.
	 */
	private static float blendFloatFrames( InternalKeyFrame earlier, InternalKeyFrame later, float time )
	{
		float interval = later.time - earlier.time;
		float t = ( time - earlier.time ) / interval;
		t = earlier.floatFrame.map.map( t );

		// If either end is bezier, the segment is a cubic bezier, and a linear end uses its own
		// value as its handle. Take start 0, a linear earlier frame, and a bezier later frame with
		// value 10 and pre handle 10. At t = 0.5 this gives 0 + (0 + 0.125 * 10) * 3 + 0.125 * 10
		// = 5.
		if ( earlier.floatFrame.type == KeyFrame.Type.BEZIER || later.floatFrame.type == KeyFrame.Type.BEZIER )
		{
			// Cubic bezier; a linear keyframe uses its own value as its handle
			float start;
			float c1start;
			float c2end;
			float end;

			start = c1start = earlier.floatFrame.value;
			if ( earlier.floatFrame.type == KeyFrame.Type.BEZIER )
			{
				c1start = earlier.floatFrame.postHandle;
			}

			end = c2end = later.floatFrame.value;
			if ( later.floatFrame.type == KeyFrame.Type.BEZIER )
			{
				c2end = later.floatFrame.preHandle;
			}

			float ict = 1.0f - t;
			float t2 = t * t;
			float ict2 = ict * ict;
			return ict2 * ict * start + ( ict2 * t * c1start + ict * t2 * c2end ) * 3.0f + t2 * t * end;
		}
		else
		{
			return earlier.floatFrame.value * ( 1.0f - t ) + later.floatFrame.value * t;
		}
	}

	/**
	 * Returns the value of a float property at the given time, or the property's default
	 * if the view isn't in the sequence or the property has no keyframes.
	 * 
	 * @param view
	 * @param property
	 * @param time
	 * @return the property value
	 */
	public float getFloatProperty( AnimatedViewInfo view, Property property, float time )
	{
		KeyFrameSequenceHolder holder = keyFrames.get( view );
		float value;

		if ( holder == null )
		{
			value = DEFAULT_FLOAT_PROPERTIES[ property.ordinal() ];
			return value;
		}

		KeyFrameSequence sequence = holder.sequences[ property.ordinal() ];
		if ( null == sequence || sequence.count == 0 )
		{
			return DEFAULT_FLOAT_PROPERTIES[ property.ordinal() ];
		}

		return getFloatProperty( sequence, time );
	}

	/**
	 * Returns a copy of the keyframe of a float property at exactly the given time, filled
	 * into the given reference if it isn't null, or null if there is no such keyframe.
	 */
	public KeyFrame getKeyFrame( AnimatedViewInfo view, Property property, float time, KeyFrame reference )
	{
		if ( property.getType() != PropertyType.FLOAT )
		{
			throw new IllegalArgumentException( "Property \"" + property + "\" is not of type float" );
		}

		KeyFrameSequenceHolder holder = keyFrames.get( view );

		if ( holder == null )
			return null;

		KeyFrameSequence sequence = holder.sequences[ property.ordinal() ];
		if ( null == sequence )
			return null;

		for ( int i = 0; i < sequence.count; i ++ )
		{
			// Only an exact time match counts.
			if ( sequence.frames[ i ].time == time )
			{
				KeyFrame frame = sequence.frames[ i ].floatFrame;

				if ( reference == null )
				{
					reference = new KeyFrame( frame );
				}
				else
				{
					reference.set( frame );
				}

				return reference;
			}
		}

		return null;
	}

	/**
	 * Returns the last keyframe at or before the time, or the first keyframe if the time comes
	 * before all of them. Returns null when the view or its keyframes are missing. With keyframes
	 * at 1 and 3, any time before 3 gives the first one.
	 */
	private InternalKeyFrame getEffectiveInternalFrame( AnimatedViewInfo view, Property property, float time )
	{
		KeyFrameSequenceHolder holder = keyFrames.get( view );

		if ( holder == null )
		{
			return null;
		}

		KeyFrameSequence sequence = holder.sequences[ property.ordinal() ];
		if ( null == sequence || sequence.count == 0 )
		{
			return null;
		}

		int spot = 0;
		for ( int i = 0; i < sequence.count; i ++ )
		{
			if ( sequence.frames[i].time <= time )
			{
				spot = i;
			}
			else
			{
				break;
			}
		}

		return sequence.frames[ spot ];
	}

	/**
	 * Returns the value of a string property at the given time, or null if the view isn't
	 * in the sequence or the property has no keyframes.
	 * @param view
	 * @param property
	 * @param time
	 * @return the property value
	 */
	public CharSequence getStringProperty( AnimatedViewInfo view, Property property, float time )
	{
		InternalKeyFrame frame = getEffectiveInternalFrame( view, property, time );

		if ( frame == null )
		{
			return null;
		}

		return frame.stringFrame;
	}

	public int getIntProperty( AnimatedViewInfo view, Property property, float time )
	{
		InternalKeyFrame frame = getEffectiveInternalFrame( view, property, time );

		if ( frame == null )
		{
			return DEFAULT_INT_PROPERTIES[ property.ordinal() ];
		}

		return frame.intFrame;
	}
	
	public AnimationSequenceAction getActionProperty( AnimatedViewInfo view, Property property, float time )
	{
		InternalKeyFrame frame = getEffectiveInternalFrame( view, property, time );

		if ( frame == null )
		{
			return null;
		}

		return frame.actionFrame;
	}
	
	/**
	 * Returns the static configuration of the view in this sequence.
	 * @return the static configuration instance, or null
	 */
	public Dictionary getStaticConfig( AnimatedViewInfo view )
	{
		KeyFrameSequenceHolder holder = keyFrames.get( view );
		Dictionary staticConfig = null;

		if ( holder != null )
		{
			staticConfig = holder.staticConfigData;
		}

		return staticConfig;
	}

	/**
	 * Sets the static configuration of an animated view in the sequence. Does nothing if
	 * the view is not in the sequence. Sends out a static config changed notification.
	 * @param config
	 * @param view
	 */
	public void setStaticConfig( Dictionary config, AnimatedViewInfo view )
	{
		KeyFrameSequenceHolder holder = keyFrames.get( view );

		if ( holder != null )
		{
			holder.staticConfigData = config;

			if ( ! suppressNotifications )
			{
				NotificationCenter.getDefaultCenter().postNotification(
						STATIC_CONFIG_CHANGED_NOTIFICATION, this, 
						Collections.singletonMap( CHANGED_VIEW_KEY, view ) );
			}
		}
	}

	/**
	 * Returns the autoresizing mask of a view, a bitwise OR of AUTORESIZING_ flags.
	 * @param animatedView
	 * @return the autoresizing mask
	 */
	public int getAutoresizingMaskForView( AnimatedViewInfo animatedView )
	{
		KeyFrameSequenceHolder holder = keyFrames.get( animatedView );

		if ( holder != null )
		{
			return holder.autoresizingMask;
		}

		// Views not in the sequence get 0, the same as AUTORESIZING_NONE.
		return 0;
	}

	/**
	 * Sets the autoresizing mask of an animated view in the sequence. No notifications
	 * are sent out.
	 * @param inMask
	 * @param animatedView
	 */
	public void setAutoresizingMask( int inMask, AnimatedViewInfo animatedView )
	{
		KeyFrameSequenceHolder holder = keyFrames.get( animatedView );

		if ( holder != null )
		{
			holder.autoresizingMask = inMask;
		}
	}

	/**
	 * Copies the keyframes, static configuration and autoresizing mask of a view in this
	 * sequence onto another view, adding that view if needed.
	 * @param otherInfo
	 * @param newInfo
	 */
	public void copyView( AnimatedViewInfo otherInfo, AnimatedViewInfo newInfo )
	{
		copyView( otherInfo, this, newInfo );
	}

	/**
	 * Copies the keyframes, static configuration and autoresizing mask of a view in another
	 * sequence onto a view in this sequence, adding that view if needed.
	 * @param otherInfo
	 * @param otherSequence
	 * @param newInfo
	 */
	public void copyView( AnimatedViewInfo otherInfo, AnimationSequence otherSequence, AnimatedViewInfo newInfo )
	{
		// otherInfo must belong to otherSequence.
		if ( ! otherSequence.keyFrames.containsKey( otherInfo ) )
		{
			throw new IllegalArgumentException( "Original animated view info " + otherInfo + " does not " +
					"come from the sequence " + otherSequence );
		}

		if ( ! keyFrames.containsKey( newInfo ) )
		{
			addView( newInfo );
		}

		KeyFrameSequenceHolder myHolder = otherSequence.keyFrames.get( otherInfo );
		KeyFrameSequenceHolder holder = keyFrames.get( newInfo );

		// Slots empty in the source keep any keyframes newInfo already had.
		holder.set( myHolder );
		
		if ( ! suppressNotifications )
		{
			Map<String, Object> userInfo = Collections.singletonMap( CHANGED_VIEW_KEY, (Object) newInfo );
			// Static config changes are announced only when the copied config is non-null.
			if ( null != holder.staticConfigData )
			{
				NotificationCenter.getDefaultCenter().postNotification(
						STATIC_CONFIG_CHANGED_NOTIFICATION, this, userInfo );
			}
			NotificationCenter.getDefaultCenter().postNotification(
					KEYFRAMES_CHANGED_NOTIFICATION, this, userInfo );
		}
	}

	KeyFrameSequence copyKeyframes( AnimatedViewInfo view, Property property )
	{
		KeyFrameSequenceHolder holder = keyFrames.get( view );

		if ( holder == null )
			return null;

		KeyFrameSequence reference = holder.sequences[ property.ordinal() ];

		if ( null == reference || reference.count == 0 )
			return null;

		// Returns a deep copy, so changes to it leave this sequence alone. Returns null when there
		// are no keyframes.
		return new KeyFrameSequence( reference );
	}

	/**
	 * Samples a float keyframe sequence at a time. The sequence must hold at least one keyframe.
	 * Before the first keyframe the first value holds, and after the last keyframe the last value
	 * holds. Between a keyframe at 0 with value 10 and one at 2 with value 20, time 1 gives t =
	 * 0.5, which is 15 with a linear map. A time exactly on a later keyframe blends with t = 1.
	 */
	static float getFloatProperty( KeyFrameSequence sequence, float time )
	{
		int closestSpot = 0;
		int spot = 0;

		// closestSpot: last keyframe before the time; spot: first keyframe at or after it
		for ( int i = 0; i < sequence.count; i ++ )
		{
			if ( !( sequence.frames[i].time < time ) )
			{
				spot = i;
				break;
			}
			closestSpot = i;
		}

		// This branch is taken when the time is at or before the first keyframe (both indexes 0)
		// or after the last one (spot is left at 0).
		if ( closestSpot >= spot )
		{
			return sequence.frames[closestSpot].floatFrame.value;
		}

		return blendFloatFrames( sequence.frames[closestSpot], sequence.frames[spot], time );
	}

	void setSuppressNotifications( boolean shouldSuppress )
	{
		suppressNotifications = shouldSuppress;
	}
	
	/**
	 * Rescales a view's dimensional keyframes by factor. The view must be in this sequence,
	 * because the holder is used without a null check. Smart scaling keeps whole-pixel values
	 * whole.
	 */
	void scale( AnimatedViewInfo view, float factor, boolean smartScale )
	{
		if ( factor == 1.0f )
		{
			return;
		}
		
		KeyFrameSequenceHolder holder = keyFrames.get( view );
		KeyFrameSequence[] sequences = holder.sequences;
		
		if ( !smartScale )
		{
			// Plain scaling of all dimensional properties
			scaleAll( sequences[ Property.POSITION_X.ordinal() ], factor );
			scaleAll( sequences[ Property.POSITION_Y.ordinal() ], factor );
			scaleAll( sequences[ Property.SIZE_X.ordinal() ], factor );
			scaleAll( sequences[ Property.SIZE_Y.ordinal() ], factor );
			scaleAll( sequences[ Property.EDGE_INSETS_TOP.ordinal() ], factor );
			scaleAll( sequences[ Property.EDGE_INSETS_LEFT.ordinal() ], factor );
			scaleAll( sequences[ Property.EDGE_INSETS_BOTTOM.ordinal() ], factor );
			scaleAll( sequences[ Property.EDGE_INSETS_RIGHT.ordinal() ], factor );
			
			return;
		}
		
		// The order matters. Position reads the size and scale keyframes, and scale reads the size
		// keyframes, so each must run before the keyframes it reads are changed. scaleSmartScale
		// predicts the new size through getScaled.
		scaleSmartPosition( view, sequences, factor );
		scaleSmartScale( view, sequences, factor );
		scaleSmartSize( view, sequences, factor );
		scaleSmartEdges( view, sequences, factor );
	}
	
	private void scaleAll( KeyFrameSequence sequence, float factor )
	{
		if ( null != sequence )
		{
			for ( int i = 0; i < sequence.count; i ++ )
			{
				sequence.frames[i].floatFrame.value *= factor;
				sequence.frames[i].floatFrame.preHandle *= factor;
				sequence.frames[i].floatFrame.postHandle *= factor;
			}
		}
	}
	
	private void scaleSmartPosition( AnimatedViewInfo view, KeyFrameSequence sequences[], float factor )
	{
		DimensionInfoGetter widthGetter = getWidthGetter( view );
		DimensionInfoGetter heightGetter = getHeightGetter( view );
		int autoresizingMask = getAutoresizingMaskForView( view );
		
		// anchoredOnRight is true only when the left margin is flexible and the right one is not.
		// Top and bottom follow the same rule.
		scalePositionComponent( view, sequences[ Property.POSITION_X.ordinal() ], factor, widthGetter, GET_SCALE_X, GET_ANCHOR_X, ( autoresizingMask & 
				(AUTORESIZING_FLEXIBLE_LEFT_MARGIN | AUTORESIZING_FLEXIBLE_RIGHT_MARGIN) ) == AUTORESIZING_FLEXIBLE_LEFT_MARGIN );
		
		scalePositionComponent( view, sequences[ Property.POSITION_Y.ordinal() ], factor, heightGetter, GET_SCALE_Y, GET_ANCHOR_Y, ( autoresizingMask & 
				(AUTORESIZING_FLEXIBLE_TOP_MARGIN | AUTORESIZING_FLEXIBLE_BOTTOM_MARGIN) ) == AUTORESIZING_FLEXIBLE_TOP_MARGIN );
	}
	
	private DimensionInfoGetter getWidthGetter( AnimatedViewInfo info )
	{
		if ( info.getType() == AnimatedViewInfo.Type.SPRITE )
		{
			return GET_WIDTH_IMG;
		}
		else if ( info.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW )
		{
			return GET_WIDTH_SEQ;
		}
		else
		{
			return GET_WIDTH;
		}
	}
	
	private DimensionInfoGetter getHeightGetter( AnimatedViewInfo info )
	{
		if ( info.getType() == AnimatedViewInfo.Type.SPRITE )
		{
			return GET_HEIGHT_IMG;
		}
		else if ( info.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW )
		{
			return GET_HEIGHT_SEQ;
		}
		else
		{
			return GET_HEIGHT;
		}
	}
	
	/**
	 * Scales a position keyframe so that the view's edge lands on a whole pixel. This applies only
	 * when both the displayed size and that edge were whole before; otherwise the keyframe is
	 * scaled directly.
	 */
	private void scalePositionComponent( AnimatedViewInfo view, KeyFrameSequence sequence, 
			float factor, InfoGetter getLength, InfoGetter getScale, InfoGetter getAnchor, boolean anchoredOnRight )
	{
		if ( null == sequence )
		{
			return;
		}
		
		for ( int i = 0; i < sequence.count; i ++ )
		{
			InternalKeyFrame keyFrame = sequence.frames[i];
			float actualSize = getLength.get( this, view, keyFrame.time ) * getScale.get( this, view, keyFrame.time );
			
			if ( ! isIntegral( actualSize ) )
			{
				scaleDirect( keyFrame, factor );
				continue;
			}
			
			float position = keyFrame.floatFrame.value;
			float anchor = getAnchor.get( this, view, keyFrame.time );
			
			// This is the edge on the low side. With position 13, size 10 and anchor 0.5 it is 8.
			float leftOrTop = position - actualSize * anchor;
			
			if ( ! isIntegral( leftOrTop ) )
			{
				scaleDirect( keyFrame, factor );
				continue;
			}
			
			// At factor 1.25 the size 10 becomes round(12.5) = 13 and the edge becomes round(10) =
			// 10. The position is then 10 + 13 * 0.5 = 16.5.
			float scaledSize = Math.round( actualSize * factor );
			
			// When only the left or top margin is flexible, the right or bottom edge is the one
			// snapped to a whole pixel, and the position is measured back from it.
			if ( anchoredOnRight )
			{
				leftOrTop = Math.round( ( leftOrTop + actualSize ) * factor ) - scaledSize * ( 1.0f - anchor );
			}
			else
			{
				leftOrTop = Math.round( leftOrTop * factor ) + scaledSize * anchor;
			}
			
			// The handles move by the same offset as the value, so the curve's shape is kept. In
			// the example above the offset is 16.5 - 16.25 = 0.25.
			float scaleOffset = leftOrTop - position * factor;
			
			keyFrame.floatFrame.value = leftOrTop;
			keyFrame.floatFrame.preHandle = keyFrame.floatFrame.preHandle * factor + scaleOffset;
			keyFrame.floatFrame.postHandle = keyFrame.floatFrame.postHandle * factor + scaleOffset;
		}
	}
	
	private void scaleDirect( InternalKeyFrame frame, float factor )
	{
		frame.floatFrame.value *= factor;
		frame.floatFrame.preHandle *= factor;
		frame.floatFrame.postHandle *= factor;
	}
	
	private void scaleSmartScale( AnimatedViewInfo view, KeyFrameSequence sequences[], float factor )
	{
		scaleScaleComponent( view, sequences[ Property.SCALE_X.ordinal() ], factor, getWidthGetter( view ) );
		scaleScaleComponent( view, sequences[ Property.SCALE_Y.ordinal() ], factor, getHeightGetter( view ) );
	}
	
	/**
	 * Adjusts a scale keyframe so that the displayed size (scale times length) stays whole after
	 * the length is scaled. Keyframes whose displayed size is not whole are left unchanged. So are
	 * keyframes whose scaled length is 0, which would otherwise be a divisor.
	 */
	private void scaleScaleComponent( AnimatedViewInfo view, KeyFrameSequence sequence, 
			float factor, DimensionInfoGetter getLength )
	{
		if ( null == sequence )
		{
			return;
		}
		
		for ( int i = 0; i < sequence.count; i ++ )
		{
			InternalKeyFrame keyFrame = sequence.frames[i];
			float length = getLength.get( this, view, keyFrame.time );
			float scale = keyFrame.floatFrame.value;
			float actualSize = scale * length;
			
			if ( ! isIntegral( actualSize ) )
			{
				continue;
			}
			
			float scaledLength = getLength.getScaled( length, factor );
			
			if ( scaledLength == 0 || scale == 0 )
			{
				continue;
			}

			// A length of 10 and a scale of 1.5 give 15. At factor 1.25 that becomes round(18.75)
			// = 19, while the length scales to round(12.5) = 13. The new scale is therefore 19 /
			// 13, about 1.46.
			float newScale = Math.round( actualSize * factor ) / scaledLength;
			float scaleMod = newScale / ( scale * factor );
			
			keyFrame.floatFrame.value = newScale;
			// factor * scaleMod equals newScale / scale, so the handles scale by the same ratio as
			// the value.
			keyFrame.floatFrame.preHandle = keyFrame.floatFrame.preHandle * factor * scaleMod;
			keyFrame.floatFrame.postHandle = keyFrame.floatFrame.postHandle * factor * scaleMod;
		}
	}
	
	private void scaleSmartSize( AnimatedViewInfo view, KeyFrameSequence sequences[], float factor )
	{
		scaleOrdinaryProperty( view, sequences[ Property.SIZE_X.ordinal() ], factor );
		scaleOrdinaryProperty( view, sequences[ Property.SIZE_Y.ordinal() ], factor );
	}
	
	/**
	 * Scales a length keyframe and rounds whole values to whole results. For example, 15 at factor
	 * 1.25 becomes 19, and the 0.25 rounding difference is added to both handles.
	 */
	private void scaleOrdinaryProperty( AnimatedViewInfo view, KeyFrameSequence sequence, float factor )
	{
		if ( null == sequence )
		{
			return;
		}
		
		for ( int i = 0; i < sequence.count; i ++ )
		{
			InternalKeyFrame frame = sequence.frames[i];
			float length = frame.floatFrame.value;
			
			if ( ! isIntegral( length ) )
			{
				scaleDirect( frame, factor );
				continue;
			}
			
			float result = length * factor;
			result = Math.round( result );
			float diff = result - length * factor;
			
			frame.floatFrame.value = result;
			frame.floatFrame.preHandle = frame.floatFrame.preHandle * factor + diff;
			frame.floatFrame.postHandle = frame.floatFrame.postHandle * factor + diff;
		}
	}
	
	private void scaleSmartEdges( AnimatedViewInfo view, KeyFrameSequence sequences[], float factor )
	{
		scaleOrdinaryProperty( view, sequences[ Property.EDGE_INSETS_TOP.ordinal() ], factor );
		scaleOrdinaryProperty( view, sequences[ Property.EDGE_INSETS_LEFT.ordinal() ], factor );
		scaleOrdinaryProperty( view, sequences[ Property.EDGE_INSETS_BOTTOM.ordinal() ], factor );
		scaleOrdinaryProperty( view, sequences[ Property.EDGE_INSETS_RIGHT.ordinal() ], factor );
	}

	private static interface InfoGetter
	{
		float get( AnimationSequence seq, AnimatedViewInfo view, float time );
	}
	
	private static interface DimensionInfoGetter extends InfoGetter
	{
		float getScaled( float value, float factor );
	}
	
	private static class NormalPropertyGetter implements DimensionInfoGetter
	{
		private Property property;
		
		public NormalPropertyGetter( Property inProperty )
		{
			property = inProperty;
		}

		@Override
		public float get( AnimationSequence seq, AnimatedViewInfo view, float time ) 
		{
			return seq.getFloatProperty( view, property, time );
		}
		
		/**
		 * Whole lengths are rounded here in the same way scaleOrdinaryProperty rounds size
		 * keyframes. This lets scaleScaleComponent predict the size those keyframes will get.
		 */
		@Override
		public float getScaled( float value, float factor ) 
		{
			// Integral values are kept integral when scaled
			if ( AnimationSequence.isIntegral( value ) ) 
			{
				return Math.round( value * factor );
			}
			else 
			{
				return value * factor;
			}
		}
	}
	
	private static class SequenceSizeGetter implements DimensionInfoGetter
	{
		private boolean width;
		
		public SequenceSizeGetter( boolean inWidth )
		{
			width = inWidth;
		}
		
		@Override
		public float get( AnimationSequence view, AnimatedViewInfo info, float time ) 
		{
			String sequenceName = stringOrNull( view.getStringProperty( info, Property.SEQUENCE_NAME, time ) );
			// A missing sequence gives length 0. scaleScaleComponent then skips the keyframe, and
			// position scaling keeps the edge at the position itself.
			AnimationSequence sequence = view.animation.getSequence( sequenceName );
			
			if ( sequence != null )
			{
				return width ? sequence.width : sequence.height;
			}
			else
			{
				return 0;
			}
		}
		
		/**
		 * Nested sequence sizes are not rounded when scaled.
		 */
		@Override
		public float getScaled( float value, float factor ) 
		{
			return value * factor;
		}
	}
	
	private static class ImageSizeGetter implements DimensionInfoGetter
	{
		private Property property;
		private boolean width;
		
		public ImageSizeGetter( boolean inWidth )
		{
			width = inWidth;
			property = width ? Property.SIZE_X : Property.SIZE_Y;
		}
		
		@Override
		public float get( AnimationSequence view, AnimatedViewInfo info, float time ) 
		{
			// In crop mode the view has the image's size; otherwise its size property applies
			if ( view.getIntProperty( info, Property.IMAGE_DISPLAY_MODE, time ) ==
					ImageView.DrawMode.CROP.ordinal() )
			{
				String imageName = stringOrNull( view.getStringProperty( info, Property.IMAGE_NAME, time ) );
				Size size = view.animation.getImageSize( imageName );
				
				return width ? size.width : size.height;
			}
			else
			{
				return view.getFloatProperty( info, property, time );
			}
		}
		
		@Override
		public float getScaled( float value, float factor ) 
		{
			return value * factor;
		}
	}
	
	/**
	 * True when the value is within 0.01 of the nearest whole number: 2.995 and -3.004 qualify,
	 * but 2.98 does not. Taking the absolute value first makes the half-up rounding work for
	 * negative values.
	 */
	private static boolean isIntegral( float value )
	{
		value = Math.abs( value );
		return ( Math.abs( ( value - ( int ) ( value + 0.5f ) ) ) < 0.01f ); 
	}
	
	/**
	 * Maps the elapsed fraction of the time between two keyframes to the fraction
	 * used for interpolating between them.
	 */
	public interface TemporalMap
	{
		public float map( float t );
	}

	
	/**
	 * The identity temporal map.
	 */
	public static final TemporalMap LINEAR_MAP = new TemporalMap() 
	{
		@Override
		public float map(float t) 
		{
			return t;
		}
	};
	
	/**
	 * Holds the start value until the end of the interval.
	 */
	public static final TemporalMap INSTANTANEOUS_MAP = new TemporalMap()
	{
		@Override
		public float map( float t )
		{
			// Gives 0 until t reaches 1, so the blended value stays at the earlier keyframe's
			// value for the whole interval.
			if ( t >= 1.0f )
			{
				return 1.0f;
			}
				
			return 0;
		}
	};

	public static final TemporalMap EASE_IN = new BezierTemporalMap( 0.1f, 0.15f );
	public static final TemporalMap EASE_OUT = new BezierTemporalMap( 0.85f, 0.9f );
	public static final TemporalMap EASE_IN_EASE_OUT = new BezierTemporalMap( 0.1f, 0.9f );

	
	/**
	 * A temporal map given by a 2D cubic bezier curve. The time parameter of the curve is
	 * found from x with Newton steps, starting from the last solution or from a
	 * precomputed estimate.
	 */
	public static class BezierTemporalMap2D implements TemporalMap
	{
		float co1;
		float b;
		float c;
		float co2;
		float co3;
		
		float lastT;
		float lastX;
		float midT;
		
		private static final float MAX_2D_BEZIER_ERROR = 0.005f;
		
		/**
		 * Creates a 2D bezier temporal map.
		 * @param control1 first control value of the output curve
		 * @param control2 second control value of the output curve
		 * @param xDiv1 first control value of the x curve
		 * @param xDiv2 second control value of the x curve
		 */
		public BezierTemporalMap2D( float control1, float control2, float xDiv1, float xDiv2 )
		{
			// The x curve 3(1-t)²t·xDiv1 + 3(1-t)t²·xDiv2 + t³ is stored as co1·t³ + co2·t² +
			// co3·t. b and c are the control values of the output curve.
			this.b = control1;
			this.c = control2;
			
			// Precalculate fixed coefficients of the x polynomial
			co1 = ( xDiv1 * 3.0f ) - ( xDiv2 * 3.0f ) + 1.0f;
			
			co2 = ( 3.0f * xDiv2 ) - 2.0f * ( 3.0f * xDiv1 );
			co3 = 3.0f * xDiv1;
			
			// The parameter where x is 0.5 seeds the restart estimate in map.
			midT = findTForX( 0.5f, co1, co2, co3 );
		}
		
		// Bisection for the curve parameter whose x is the given value
		private static final float findTForX( float x, float cubicCoeff, float quadCoeff, float linearCoeff )
		{
			float lowT = 0.0f;
			float highT = 1.0f;
			float midT;
			float midX;

			do 
			{
				midT = ( lowT + highT ) * 0.5f;

				midX = ( ( cubicCoeff * midT + quadCoeff ) * midT + linearCoeff ) * midT;

				if ( midX < x ) 
				{
					lowT = midT;
				}
				else 
				{
					highT = midT;
				}
			} while ( Math.abs( midX - x ) > MAX_2D_BEZIER_ERROR );

			return midT;
		}
		
		private static final float cubicBezierValue( float controlPoint1, float controlPoint2, float x ) 
		{
			float oneMinusX = 1 - x;

			return x * ( 3 * oneMinusX * ( oneMinusX * controlPoint1 + controlPoint2 * x ) + x * x );
		}


		/**
		 * Takes one Newton step toward the parameter for the given x. lastT and lastX persist
		 * between calls, so a result depends on earlier calls, and calls from several threads
		 * would interfere.
		 */
		@Override
		public float map( float givenSlope ) 
		{
			float slope = givenSlope - lastX;
			float derivAtLastSolution = ( co1 * 3.0f * lastT + co2 * 2.0f ) * lastT + co3;
			float newT;

			// When the slope at the last solution is small relative to the distance still to go,
			// the step restarts in the middle of the half that holds the target. That is midT / 2
			// below 0.5 and (midT + 1) / 2 otherwise.
			if ( Math.abs( derivAtLastSolution ) <= Math.abs( slope ) * 4 ) 
			{
				// Too far from the last solution; restart from the precalculated midT.
				
				float estimatedX = ( ( givenSlope < 0.5f ) ? midT : ( midT + 1.0f ) ) * 0.5f;
				
				float localCubicCoeff = co1;
				float localQuadCoeff = co2;
				float localLinearCoeff = co3;

				lastT = estimatedX;

				derivAtLastSolution = ( localCubicCoeff * 3.0f * estimatedX + localQuadCoeff * 2.0f ) * estimatedX + localLinearCoeff;
				slope = givenSlope - ( ( localCubicCoeff * estimatedX + localQuadCoeff ) * estimatedX + localLinearCoeff ) * estimatedX;
			}

			newT = lastT + slope / derivAtLastSolution;

			lastT = newT;

			lastX = ( ( co1 * newT + co2 ) * newT + co3 ) * newT;

			// The output curve runs from 0 to 1 with control values b and c.
			return cubicBezierValue( b, c, newT );
		}
	}

	/**
	 * A temporal map given by a 1D cubic bezier curve from 0 to 1 with two control values.
	 */
	public static class BezierTemporalMap implements TemporalMap
	{
		private float control1;
		private float control2;
		
		public BezierTemporalMap( float control1, float control2 )
		{
			this.control1 = control1;
			this.control2 = control2;
		}
		
		/**
		 * Cubic bezier from 0 to 1: 3t(1-t)²·control1 + 3t²(1-t)·control2 + t³. EASE_IN_EASE_OUT
		 * at t = 0.5 gives 0.0375 + 0.3375 + 0.125 = 0.5.
		 */
		@Override
		public float map( float t )
		{
			float oneMinusX = 1 - t;

			return t * ( 3 * oneMinusX * ( oneMinusX * control1 + control2 * t ) + t * t );
		}
	}

	public interface AnimationSequenceAction
	{
		public void run( AnimationSequence animationSequence, AnimatedViewInfo info, View view );
	}
	
	/**
	 * The property setters, indexed by property ordinal.
	 */
	private static final PropertySetter[] PROPERTY_SETTERS;

	static 
	{
		{
			// Entries are looked up by Property ordinal, so they must stay in the enum's
			// declaration order.
			PROPERTY_SETTERS = new PropertySetter[]
					{
					
					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.positionX = value;
							animationViewContext.positionUpdated = true;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},
					
					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.positionY = value;
							animationViewContext.positionUpdated = true;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},
					
					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.scaleX = value;
							animationViewContext.scaleUpdated = true;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.scaleY = value;
							animationViewContext.scaleUpdated = true;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.csView.setRotation( value );
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.colorRed = value;
							animationViewContext.colorUpdated = true;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.colorGreen = value;
							animationViewContext.colorUpdated = true;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.colorBlue = value;
							animationViewContext.colorUpdated = true;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},
					
					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.colorAlpha = value;
							animationViewContext.colorUpdated = true;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.anchorX = value;
							animationViewContext.anchorUpdated = true;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.anchorY = value;
							animationViewContext.anchorUpdated = true;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value )
						{
							ImageView view = (ImageView) animationViewContext.csView;
							String imageName = stringOrNull( value );
							String packageName = animationViewContext.animationSequence.animation.getRemotePackageName();
							
							// Prefer the image from the animation's remote package if it exists there
							if ( packageName != null && imageName != null && 
									!RemotePackageManager.getSharedManager().isRemotePackage( imageName ) )
							{
								String remoteImageName = packageName + ":" + imageName;
								
								if ( ResourceLoader.getInstance().resourceExists( remoteImageName ) )
								{
									imageName = remoteImageName;
								}
							}
							
							view.setImageName( imageName );
							// The size lookup uses the name without the package prefix. The base
							// scale is the animation's size for the image over the loaded image's
							// size: a 200-wide image whose size is 100 gives 0.5.
							Size size = animationViewContext.animatedView.getAnimation().getImageSize( stringOrNull( value ) );
							
							Image image = view.getImage();
							if ( image != null )
							{
								animationViewContext.baseScaleX = size.width / image.getWidth();
								animationViewContext.baseScaleY = size.height / image.getHeight();
							}
							else
							{
								animationViewContext.baseScaleX = animationViewContext.baseScaleY = 1.0f;
							}
							
							// The base scale changed, so size is re-applied, but only for
							// explicitly sized views.
							animationViewContext.sizeUpdated = animationViewContext.explicitlySized;
							animationViewContext.scaleUpdated = true;
						}

						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value )
						{
							AnimationView view = (AnimationView) animationViewContext.csView;
							view.setSequence( animationViewContext.animatedView.getAnimation().getSequence( stringOrNull( value ) ) );
						}

						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					}
					,

					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.sizeX = value;

							animationViewContext.sizeUpdated = animationViewContext.explicitlySized;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.sizeY = value;

							animationViewContext.sizeUpdated = animationViewContext.explicitlySized;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value )
						{
							Label view = (Label) animationViewContext.csView;
							view.setFont( animationViewContext.animatedView.getAnimation().getFontNamed( stringOrNull( value ) ) );

							// The font's scale becomes the base scale on both axes.
							animationViewContext.baseScaleX = animationViewContext.baseScaleY = 
									animationViewContext.animatedView.getAnimation().getScaleForFont( stringOrNull( value ) );
							animationViewContext.scaleUpdated = true;
						}

						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							Label view = (Label) animationViewContext.csView;
							view.setTracking( value );
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setInt( AnimationViewContext animationViewContext, int value )
						{
							Label view = (Label) animationViewContext.csView;
							view.setAlignment( AnchorAlignment.getAlignment( value ) );
						}

						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value ) {}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setInt( AnimationViewContext animationViewContext, int value )
						{
							Label view = (Label) animationViewContext.csView;
							// Any nonzero value turns wrapping on.
							view.setWraps( value != 0 );
						}

						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value ) {}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value )
						{
							Label view = (Label) animationViewContext.csView;
							view.setText( value );
						}

						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setInt( AnimationViewContext animationViewContext, int value )
						{
							ImageView view = (ImageView) animationViewContext.csView;

							// value must be a valid DrawMode ordinal, or the array access throws.
							view.setDrawMode( ImageView.DrawMode.values()[ value ] );

							boolean explicitlySized = value != ImageView.DrawMode.CROP.ordinal();

							// Switching into crop mode sizes the view to its current image and
							// stops size keyframes from applying. Switching out of crop mode
							// re-applies them.
							if ( animationViewContext.explicitlySized != explicitlySized )
							{
								animationViewContext.explicitlySized = explicitlySized;

								if ( explicitlySized )
								{
									animationViewContext.sizeUpdated = true;
								}
								else
								{
									// Cropped images take the image's size.
									Size imageSize = animationViewContext.animatedView.getAnimation().getImageSize( 
											stringOrNull( animationViewContext.animationSequence.getStringProperty( 
													animationViewContext.animatedView, 
													Property.IMAGE_NAME, animationViewContext.time ) ) );
									view.setSize( imageSize );
									animationViewContext.sizeUpdated = false;
								}
							}

						}

						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value ) {}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setFloat(AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.insetsTop = value;
							animationViewContext.insetsUpdated = true;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.insetsLeft = value;
							animationViewContext.insetsUpdated = true;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.insetsBottom = value;
							animationViewContext.insetsUpdated = true;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value )
						{
							animationViewContext.insetsRight = value;
							animationViewContext.insetsUpdated = true;
						}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},

					new PropertySetter()
					{
						@Override
						public void setInt( AnimationViewContext animationViewContext, int value )
						{
							// Any nonzero value turns clipping on.
							animationViewContext.csView.setClippingEnabled( value != 0 );
						}

						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value ) {}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value ) {}
					},
					
					
					new PropertySetter()
					{
						@Override
						public void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value )
						{
							// Action keyframes must hold a non-null action.
							value.run( animationViewContext.animationSequence, animationViewContext.animatedView, animationViewContext.csView );
						}

						@Override
						public void setFloat( AnimationViewContext animationViewContext, float value ) {}

						@Override
						public void setString( AnimationViewContext animationViewContext, CharSequence value ) {}

						@Override
						public void setInt( AnimationViewContext animationViewContext, int value ) {}
					}
			};
		}
	}

	private interface PropertySetter
	{
		void setFloat( AnimationViewContext animationViewContext , float value  );
		void setString( AnimationViewContext animationViewContext, CharSequence value  );
		void setInt( AnimationViewContext animationViewContext, int value );
		void setAction( AnimationViewContext animationViewContext, AnimationSequenceAction value  );
	}

	static class AnimationViewContext
	{
		public int                     animatingPropertyCount;
		public float                   time;
		private boolean                   needReset;

		int                       currentFrames[];
		int                       animatingProperties[];
		private KeyFrameSequence  sequences[];

		public float               positionX;
		public float               positionY;
		public float               scaleX;
		public float               scaleY;
		public float               colorRed;
		public float               colorGreen;
		public float               colorBlue;
		public float               colorAlpha;
		public float               anchorX;
		public float               anchorY;

		public float sizeX;
		public float sizeY;

		public boolean explicitlySized;

		public float baseScaleX;
		public float baseScaleY;

		public float insetsTop;
		public float insetsLeft;
		public float insetsBottom;
		public float insetsRight;

		
		public boolean             positionUpdated;
		public boolean             scaleUpdated;
		public boolean             sizeUpdated;
		public boolean             colorUpdated;
		public boolean             anchorUpdated;
		public boolean             insetsUpdated;

		public View                csView;
		public AnimatedViewInfo  animatedView;
		public AnimationSequence animationSequence;

		/**
		 * The view must already be in the sequence, since the holder lookup has no null check. The
		 * sequences array is the holder's own, so keyframe edits are seen directly and
		 * keyframesChanged only has to request a reset.
		 */
		public AnimationViewContext( AnimatedViewInfo inAnimatedView, View inView, 
				AnimationSequence inAnimSequence, boolean avoidAlerts )
		{
			animatedView = inAnimatedView;
			csView = inView;
			animationSequence = inAnimSequence;

			sequences = animationSequence.keyFrames.get( inAnimatedView ).sequences;

			currentFrames = new int[ Property.values().length ];
			animatingProperties = new int[ Property.values().length ];

			needReset = true;

			scaleX = scaleY = 1.0f;
			baseScaleX = baseScaleY = 1.0f;

			positionX = positionY = 0;
			colorRed = colorGreen = colorBlue = colorAlpha = 1;

			anchorX = anchorY = 0.5f;

			// Sprites and nested animation views start sized by their content, so size keyframes
			// do not apply to them until the draw mode changes this.
			explicitlySized = true;
			if ( animatedView.getType() == AnimatedViewInfo.Type.SPRITE || 
					animatedView.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW )
			{
				explicitlySized = false;
			}

			anchorUpdated = true;
			// Unless alerts are avoided, the first update pushes position, color and scale.
			// Sprites are also put into crop mode at their image's size, or 0 by 0 without an
			// image.
			if ( ! avoidAlerts )
			{
				positionUpdated = true;
				colorUpdated = true;
				scaleUpdated = true;

				if ( animatedView.getType() == AnimatedViewInfo.Type.SPRITE )
				{
					insetsUpdated = true;
					ImageView view = (ImageView) inView;
					view.setDrawMode( ImageView.DrawMode.CROP );
					Image image = view.getImage();
					if ( image != null )
					{
						view.setSize( image.getWidth(), image.getHeight() );
					}
					else
					{
						view.setSize( 0.0f, 0.0f );
					}
				}
			}

			// The string must match the name of the keyframesChanged method below.
			NotificationCenter.getDefaultCenter().addObserver( this, 
					"keyframesChanged", KEYFRAMES_CHANGED_NOTIFICATION, inAnimSequence );
		}

		private void keyframesChanged( Notification n )
		{
			// Compares views by identity. A pending reset stays set until the next update.
			needReset = needReset || n.getUserInfo().get( CHANGED_VIEW_KEY ) == animatedView;
		}

		/**
		 * Advances by timeDelta and applies the properties whose keyframes were passed. newTime is
		 * computed before any reset. A reset caused by a keyframe change therefore reapplies the
		 * first keyframes but then walks forward to the same playhead.
		 */
		public void update( float timeDelta )
		{
			float newTime = time + timeDelta;

			if ( needReset )
			{
				reset();
			}

			float oldTime = time;
			time = newTime;

			// Properties that still have keyframes ahead are kept in the animating list
			int validAnimations = 0;

			for ( int i = 0; i < animatingPropertyCount; i ++ )
			{
				int property = animatingProperties[i];
				// Compacts the list in place. validAnimations never exceeds i, so no entry is
				// overwritten before it is read.
				animatingProperties[ validAnimations ] = property;
				KeyFrameSequence sequence = sequences[property];
				int currentFrame = currentFrames[ property ];

				InternalKeyFrame frames[] = sequence.frames;

				// The playhead has not yet passed the current keyframe, so nothing new applies.
				// Right after a reset, the first keyframe's value has already been set.
				if ( frames[currentFrame].time >= time )
				{
					validAnimations ++;
					continue;
				}

				int nextFrame = currentFrame;
				int numFrames = sequence.count;

				// Moves to the last keyframe at or before the new time. When one update passes
				// several keyframes, only the last one reached has its value set or its action
				// run.
				while ( ( nextFrame + 1 < numFrames ) && ( frames[nextFrame + 1].time <= time ) )
				{
					nextFrame ++;
				}

				if ( nextFrame + 1 >= numFrames )
				{
					// Past the last keyframe; apply its value and stop animating this property.

					if ( sequence.valueType == PropertyType.FLOAT )
					{
						sequence.blocks.setFloat( this, sequence.frames[ nextFrame ].floatFrame.value );
					}
					else if ( sequence.valueType == PropertyType.STRING )
					{
						sequence.blocks.setString( this, sequence.frames[ nextFrame ].stringFrame );
					}
					else if ( sequence.valueType == PropertyType.INT )
					{
						sequence.blocks.setInt( this, sequence.frames[ nextFrame ].intFrame );
					}
					else
					{
						sequence.blocks.setAction( this, sequence.frames[ nextFrame ].actionFrame );
					}
				}
				else
				{
					validAnimations ++;

					if ( sequence.valueType == PropertyType.FLOAT )
					{
						// Under the instantaneous map, blending within one segment keeps giving
						// the segment's start value. It is therefore applied only when a new
						// keyframe is reached.
						if ( sequence.frames[ nextFrame ].floatFrame.map != INSTANTANEOUS_MAP || nextFrame != currentFrame )
						{
							float value = AnimationSequence.blendFloatFrames( sequence.frames[nextFrame], sequence.frames[nextFrame + 1], time );
							sequence.blocks.setFloat( this, value );
						}
					}
					else if ( nextFrame != currentFrame || ( sequence.valueType == PropertyType.ACTION
							&& currentFrame == 0 && frames[0].time >= oldTime ) )
					{
						// Non-float values are only applied when a new keyframe is reached.
						 if ( sequence.valueType == PropertyType.STRING )
						{
							sequence.blocks.setString( this, sequence.frames[ nextFrame ].stringFrame );
						}
						else if ( sequence.valueType == PropertyType.INT )
						{
							sequence.blocks.setInt( this, sequence.frames[ nextFrame ].intFrame );
						}
						else
						{
							sequence.blocks.setAction( this, sequence.frames[ nextFrame ].actionFrame );
						}
					}
				}

				currentFrames[property] = nextFrame;
			}

			animatingPropertyCount = validAnimations;


			// Anchor is applied before position, and scale before size. Size is divided by the
			// base scale: with a base scale of 0.5, a size of 100 is set as 200 and shows as 100
			// once scaled.
			if ( anchorUpdated )
			{
				csView.setAnchorPoint( anchorX, anchorY );
				anchorUpdated = false;
			}
			if ( positionUpdated )
			{
				csView.setPosition( positionX, positionY );
				positionUpdated = false;
			}
			if ( scaleUpdated )
			{
				csView.setScale( scaleX * baseScaleX, scaleY * baseScaleY );
				scaleUpdated = false;
			}
			if ( sizeUpdated )
			{
				csView.setSize( sizeX / baseScaleX, sizeY / baseScaleY );
				sizeUpdated = false;
			}
			if ( colorUpdated )
			{
				csView.setColor( colorRed, colorGreen, colorBlue, colorAlpha );
				colorUpdated = false;
			}

			// Insets go through ImageView, so any view that gets edge inset keyframes has to be
			// one; others throw ClassCastException here.
			if ( insetsUpdated )
			{
				ImageView imageView = (ImageView) csView;
				imageView.setEdgeInsets( insetsTop / baseScaleY, insetsLeft / baseScaleX, 
						insetsBottom / baseScaleY, insetsRight / baseScaleX );
				insetsUpdated = false;
			}
		}

		/* Resets and advances to the given time. A nested animation view gets the time
			relative to its current sequence keyframe. */
		public void setTime( float newTime )
		{
			reset();
			update( newTime );

			if ( animatedView.getType() == AnimatedViewInfo.Type.ANIMATION_VIEW )
			{
				KeyFrameSequence sequenceSequence = sequences[ Property.SEQUENCE_NAME.ordinal() ];
				if ( sequenceSequence != null && sequenceSequence.count > 0 )
				{
					// The nested view's time is relative to the start of its current sequence
					// keyframe. A sequence keyframe at 2 and a time of 5 give 3.
					newTime -= sequenceSequence.frames[currentFrames[Property.SEQUENCE_NAME.ordinal()]].time;
				}

				AnimationView view = (AnimationView) csView;
				view.setCurrentTime( newTime );
			}
		}

		/* Update all properties to their values at time 0 */
		public void reset()
		{
			needReset = false;
			animatingPropertyCount = 0;
			time = 0;

			for ( int i = 0; i < sequences.length; i++ )
			{
				KeyFrameSequence seq = sequences[i];
				if ( null != seq )
				{
					// Properties with keyframes take their first keyframe's value and join the
					// animating list. Action keyframes are not run here.
					if ( seq.count > 0 )
					{
						animatingProperties[ animatingPropertyCount ] = i;
						animatingPropertyCount ++;

						if ( sequences[i].valueType == PropertyType.FLOAT )
						{
							sequences[i].blocks.setFloat( this, sequences[i].frames[0].floatFrame.value );
						}
						else if ( sequences[i].valueType == PropertyType.STRING )
						{
							sequences[i].blocks.setString( this, sequences[i].frames[0].stringFrame );
						}
						else if ( sequences[i].valueType == PropertyType.INT )
						{
							sequences[i].blocks.setInt( this, sequences[i].frames[0].intFrame );
						}
					}
					else
					{
						// A sequence emptied by removals falls back to the defaults.
						if ( sequences[i].valueType == PropertyType.FLOAT )
						{
							sequences[i].blocks.setFloat( this, DEFAULT_FLOAT_PROPERTIES[i] );
						}
						else if ( sequences[i].valueType == PropertyType.STRING )
						{
							sequences[i].blocks.setString( this, null );
						}
						else if ( sequences[i].valueType == PropertyType.INT )
						{
							sequences[i].blocks.setInt( this, DEFAULT_INT_PROPERTIES[i] );
						}
					}

				}

				currentFrames[i] = 0;
			}
		}
	}

	/**
	 * Indexed by Property ordinal, so entries must follow the declaration order. Scale and color
	 * default to 1 and anchors to 0.5. ACTIONS has no entry.
	 */
	static final float DEFAULT_FLOAT_PROPERTIES[] = {
		0,0, 1,1,0, 1,1,1,1, .5f,.5f,
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
	};

	/**
	 * Indexed by Property ordinal; reset reads only the entries for int properties.
	 * IMAGE_DISPLAY_MODE, at ordinal 20, defaults to 4.
	 */
	static final int DEFAULT_INT_PROPERTIES[] = {
		0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0,
		4, 0, 0, 0, 0, 0
	};

	private static final DimensionInfoGetter GET_WIDTH_IMG = new ImageSizeGetter( true );
	private static final DimensionInfoGetter GET_HEIGHT_IMG = new ImageSizeGetter( false );
	private static final DimensionInfoGetter GET_WIDTH = new NormalPropertyGetter( Property.SIZE_X );
	private static final DimensionInfoGetter GET_HEIGHT = new NormalPropertyGetter( Property.SIZE_Y );
	private static final DimensionInfoGetter GET_WIDTH_SEQ = new SequenceSizeGetter( true );
	private static final DimensionInfoGetter GET_HEIGHT_SEQ = new SequenceSizeGetter( false );
	private static final InfoGetter GET_SCALE_X = new NormalPropertyGetter( Property.SCALE_X );
	private static final InfoGetter GET_SCALE_Y = new NormalPropertyGetter( Property.SCALE_Y );
	private static final InfoGetter GET_ANCHOR_X = new NormalPropertyGetter( Property.ANCHOR_X );
	private static final InfoGetter GET_ANCHOR_Y = new NormalPropertyGetter( Property.ANCHOR_Y );
}
