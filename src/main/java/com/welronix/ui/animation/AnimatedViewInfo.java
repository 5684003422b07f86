/*
 * Records a view's identifier and type for one Animation. The constructor registers the record
 * with that Animation, and the public setters route every change through the Animation instead of
 * writing fields. The package-private primitive setters write the fields directly.
 */
package com.welronix.ui.animation;

public class AnimatedViewInfo {
	
	private String identifier;
	private Type type;
	private Animation animation;
	
	public static enum Type {SPRITE,ANIMATION_VIEW,LABEL,CUSTOM}
	
	public AnimatedViewInfo(Animation animation, String identifier, Type type) {
		this.animation = animation;
		this.identifier = identifier;
		
		// Registration comes before setType, since setType routes through the Animation. A false
		// result means the identifier is already taken.
		if (!animation.addView(this)) {
			throw new IllegalArgumentException("Duplicate identifier: "+identifier);
		}
		
		setType(type);
	}
	
	/**
	 * The copy registers itself in the target animation, so it throws if that animation already
	 * holds this identifier.
	 */
	AnimatedViewInfo copyForAnimation(Animation animation) {
		return new AnimatedViewInfo(animation,identifier,type);
	}
	
	void setPrimitiveIdentifier(String identifier) {
		this.identifier=identifier;
	}
	
	void setPrimitiveType(Type type) {
		this.type=type;
	}
	
	public Animation getAnimation() {
		return animation;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public void setIdentifier(String identifier) {
		animation.changeViewIdentifier(this,identifier);
	}
	
	public void setType(Type type) {
		animation.changeTypeOfView(this,type);
	}
	
	public Type getType() {
		return type;
	}
	
	public String toString() {
		return super.toString()+"\nCSAnimatedView: {identifier: "+identifier+", type: "+type+", " +
				"animation: "+animation.hashCode()+"}";
	}

}
