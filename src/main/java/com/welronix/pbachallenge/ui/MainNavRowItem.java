/*
 * Holds the state of one row in the main navigation menu: its texts, image, selection mode, lock
 * level and "new" and pulse flags. Setters such as setSubtitle, setEnabled and setLocked post
 * ITEM_CHANGED_NOTIFICATION with the item only when the value actually changes, so repeated calls
 * with the same value stay silent. updateButton writes the current state into an animation,
 * usually one from loadButtonAnimation. It then binds that animation to a new or reused
 * PBAAnimationButton that reports presses to the menu's view. press runs whichever action the
 * constructor was given.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.control.AbstractButton;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RunnableWith1Parameter;

public class MainNavRowItem {
	/**
	 * This can be used by something that has views of individual
	 * MainNavRowItems to update the label and view.
	 */
	public static final String ITEM_CHANGED_NOTIFICATION="PBMainNavRowItemChanged";
	
	/**
	 * Image name passed to AnimationUtils.addSubstituteImage when the animation has no size
	 * recorded for the item's own image.
	 */
	private static final String PLACEHOLDER_STAR_IMAGE = "star_gold_large.ctx";
	
	public int tag;
	private String title, subtitle, imageName;
	private boolean pulseNew;
	private RunnableWith1Parameter<MainNavRowItem> actionRunnableWithArg;
	private Runnable actionRunnable;
	private int groupIndex;
	private boolean enabled=true, pulsing;
	private boolean selectable;
	/**
	 * -1 means unlocked; any value of 0 or more marks the row locked and is shown as its level.
	 */
	private int unlockLevel=-1;
	private boolean isNew;
	
	/**
	 * Each constructor sets only one of the two actions, and the other stays null.
	 */
	public MainNavRowItem(String title, String subtitle, String imageName, RunnableWith1Parameter<MainNavRowItem> runnable){
		this.title=title;
		this.subtitle=subtitle;
		this.imageName=imageName;
		this.actionRunnableWithArg=runnable;
	}
	public MainNavRowItem(String title, String subtitle, String imageName, Runnable runnable){
		this.title=title;
		this.subtitle=subtitle;
		this.imageName=imageName;
		this.actionRunnable=runnable;
	}
	
	public boolean isSelectable(){
		return selectable;
	}
	public void setSelectable(boolean b){
		selectable=b;
	}
	public boolean isPulsing(){
		return pulsing;
	}
	public void setPulsing(boolean pulsing) {
		if(this.pulsing!=pulsing){
			this.pulsing=pulsing;
			NotificationCenter.getDefaultCenter().postNotification(ITEM_CHANGED_NOTIFICATION, this);
		}
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		if(possiblyNullStringsDiffer(this.subtitle, subtitle)){
			this.subtitle = subtitle;
			NotificationCenter.getDefaultCenter().postNotification(ITEM_CHANGED_NOTIFICATION, this);
		}
	}
	public String getImageName() {
		return imageName;
	}
	public void setImageName(String imageName) {
		if(possiblyNullStringsDiffer(this.imageName, imageName)){
			this.imageName = imageName;
			NotificationCenter.getDefaultCenter().postNotification(ITEM_CHANGED_NOTIFICATION, this);
		}
	}
	/**
	 * Null-aware inequality check: null and "a" differ, two nulls do not, and two equal strings
	 * that are separate objects do not.
	 */
	protected boolean possiblyNullStringsDiffer(String a, String b){
		if((a==null)!=(b==null))return true;
		if(a!=b && !a.equals(b))return true;
		return false;
	}
	public boolean canPress(){
		return unlockLevel==-1;
	}
	/**
	 * The no-argument action wins if both are set, and nothing happens if neither is; canPress is
	 * not consulted here.
	 */
	public void press(){
		if(actionRunnable!=null){
			actionRunnable.run();
		}else if(actionRunnableWithArg!=null){
			actionRunnableWithArg.run(this);
		}
	}
	public int getGroupIndex() {
		return groupIndex;
	}
	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}
	public boolean getEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		if(enabled!=this.enabled){
			this.enabled = enabled;
			NotificationCenter.getDefaultCenter().postNotification(ITEM_CHANGED_NOTIFICATION, this);
		}
	}
	public void setIsNew(boolean isNew){
		if(this.isNew!=isNew){
			this.isNew=isNew;
			NotificationCenter.getDefaultCenter().postNotification(ITEM_CHANGED_NOTIFICATION, this);
		}
	}
	/**
	 * A locked row never reports itself as new, which keeps the "new" badge at alpha 0 in
	 * updateButton.
	 */
	public boolean isNew(){
		if(unlockLevel>=0)return false;
		return isNew;
	}
	public void setPulseNew(boolean pulse){
		if(this.pulseNew!=pulse){
			this.pulseNew=pulse;
			NotificationCenter.getDefaultCenter().postNotification(ITEM_CHANGED_NOTIFICATION, this);
		}
	}
	public boolean getPulseNew(){
		return pulseNew;
	}
	/**
	 * The notification compares the old and new level, so calling setLocked(3) twice posts only
	 * once.
	 */
	public void setLocked(int level){
		boolean lockedChanged=this.unlockLevel!=level;
		this.unlockLevel=level;
		if(lockedChanged){
			NotificationCenter.getDefaultCenter().postNotification(ITEM_CHANGED_NOTIFICATION, this);
		}
	}
	public void setUnlocked(){
		setLocked(-1);
	}

	public Animation loadButtonAnimation(){
		return Animation.load("button_menuList.animation", true);
	}
	
	public PBAAnimationButton updateButton(PBAAnimationButton button, Animation animation, MainNavMenu menu, int index){
		String imageName=getImageName();
		if(imageName!=null){
			// When the animation has no recorded size for the image, it is registered through
			// addSubstituteImage against the placeholder star image.
			if(!animation.hasImageSize(imageName)){
				AnimationUtils.addSubstituteImage(animation, PLACEHOLDER_STAR_IMAGE, imageName);
			}
			AnimationUtils.setPropertyInAllSequences(animation, "starImage", Property.IMAGE_NAME, imageName);
		}else{
			AnimatedViewInfo newImageView=animation.getView("starImage");
			if(newImageView!=null)
				animation.removeView(newImageView);
		}
		
		String subtitle=getSubtitle();
		// A null subtitle picks the one-line title sequence; otherwise the two-line one is used
		// and its second line gets the subtitle.
		String buttonContentSequence=(subtitle==null ? "buttonTitle1Line" : "buttonTitle2Lines");
		AnimationUtils.setPropertyInAllSequences(animation, "buttonTitle2Lines", Property.SEQUENCE_NAME, buttonContentSequence);
		if(subtitle!=null)
			AnimationUtils.setProperty(animation, "buttonTitle2Lines", "buttonTitleLine2", Property.TEXT, subtitle);

		AnimationUtils.setPropertyInAllSequences(animation, "new", Property.COLOR_ALPHA, isNew() ? 1.0f : 0.0f);
		AnimationUtils.setPropertyInAllSequences(animation, "new", Property.SEQUENCE_NAME, pulseNew ? "new_pulse" : "new_static");
		
		if(button==null){
			button=new PBAAnimationButton();
		}
		button.setTitle(getTitle());
		button.setTarget(menu.view, "menuButtonPressed");
		button.setBehavior(isSelectable() ? AbstractButton.Behavior.RADIO : AbstractButton.Behavior.PUSH_BUTTON);
		// In non-exclusive menus an unselected index leaves the button's earlier selection
		// untouched; only exclusive menus clear it.
		if(menu.isItemSelected(index))
			button.setSelected(true);
		else if(menu.isExclusiveSelect())
			button.setSelected(false);
		// A mismatch shows up as equal values: enabled true with disabled true means the button
		// must be re-enabled.
		if(button.getDisabled()==getEnabled()){
			// ensure change to animation
			button.setAnimation(null);
			button.setDisabled(!getEnabled());
		}
		button.setAnimation(animation);

		// Pulsing switches the "up" sequence's child from normalUp to pulseUp.
		AnimationUtils.setProperty(animation, "up", "normalUp", AnimationSequence.Property.SEQUENCE_NAME, isPulsing() ? "pulseUp" : "normalUp");

		// With unlockLevel 5 the row gets grey images, a visible lockedInfo and the text "Level
		// 5".
		if(unlockLevel>=0){
			AnimationUtils.addSubstituteImage(animation, "button_menuList_down.ctx", "button_menuList_grey.ctx");
			AnimationUtils.setPropertyInAllSequences(animation, "upImage", AnimationSequence.Property.IMAGE_NAME, "button_menuList_grey.ctx");
			AnimationUtils.setPropertyInAllSequences(animation, "lockedInfo", Property.COLOR_ALPHA, 1.0f);
			AnimationUtils.setProperty(animation, "lockedInfo", "levelText", Property.TEXT, String.format("Level %d", unlockLevel));
		}else{
			// Resetting the images here restores normal art on an animation that was earlier set
			// up as locked.
			setDefaultBackgroundImages(animation);
			AnimationUtils.setPropertyInAllSequences(animation, "lockedInfo", Property.COLOR_ALPHA, 0.0f);
		}
		return button;
	}

	/**
	 * Assigns the upImage of each button state sequence its normal image, with disabled using the
	 * inactive image.
	 */
	private void setDefaultBackgroundImages(Animation animation) {
		AnimationUtils.setProperty(animation, "down", "upImage", AnimationSequence.Property.IMAGE_NAME, "button_menuList_down.ctx");
		AnimationUtils.setProperty(animation, "selected", "upImage", AnimationSequence.Property.IMAGE_NAME, "button_menuList_down.ctx");
		AnimationUtils.setProperty(animation, "disabled", "upImage", AnimationSequence.Property.IMAGE_NAME, "button_menuList_inactive.ctx");
		AnimationUtils.setProperty(animation, "pulseUp", "upImage", AnimationSequence.Property.IMAGE_NAME, "button_menuList.ctx");
		AnimationUtils.setProperty(animation, "normalUp", "upImage", AnimationSequence.Property.IMAGE_NAME, "button_menuList.ctx");
	}
}
