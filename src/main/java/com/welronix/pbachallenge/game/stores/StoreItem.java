/*
 * Pairs a purchasable item with its definition dictionary and reads the display and visibility
 * settings once, in the constructor. An item is hidden if its fixed "hidden" flag is set or if its
 * optional "hideCondition" expression, evaluated against the given save game on each isHidden
 * call, gives a nonzero result.
 */
package com.welronix.pbachallenge.game.stores;

import com.welronix.pbachallenge.game.ExpressionEvaluation;
import com.welronix.pbachallenge.gamedata.StoreResources;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;

import java.util.List;

public class StoreItem<T extends PurchasableItem> {
	private T purchasableItem;
	private Dictionary definition;
	private String animation;
	private List<Dictionary> animationConfiguration;
	private boolean hidden;
	private boolean onSale;
	private int sortOrder;
	private ExpressionEvaluation.Expression hideCondition;

	public StoreItem(T purchasableItem, Dictionary definition) {
		this.purchasableItem = purchasableItem;
		this.definition = definition;

		this.animation = StoreResources.getUniqueIdentifier(CollectionUtil.objectsOfType(definition.getList("animation"), String.class));

		this.animationConfiguration = CollectionUtil.objectsOfType(definition.getList("animationConfiguration"), Dictionary.class);

		this.hidden = definition.getBoolean("hidden");

		this.onSale = definition.getBoolean("onSale");
		
		// Store sorts its items by this value, highest first.
		this.sortOrder = definition.getInt("sortOrder");
		
		if (definition.containsKey("hideCondition")) {
			// Parsed only once here; without the key the item depends only on the hidden flag.
			hideCondition = ExpressionEvaluation.parseExpression(definition, "hideCondition");
		}
	}

	@Override
	public String toString() {
		// Assertion messages in QuickplayStoreItem format the item through this method.
		return getClass()+": "+purchasableItem;
	}

	public T getPurchasableItem() {
		return purchasableItem;
	}
	public String getAnimation() {
		return animation;
	}

	public List<Dictionary> getAnimationConfigurations() {
		return animationConfiguration;
	}

	public boolean isHidden(SaveGame saveGame) {
		if(hidden) return true;
		if (hideCondition != null) {
			ExpressionEvaluation.Context context = new ExpressionEvaluation.Context();
			context.saveGame = saveGame;
			// Any nonzero result hides the item for this save game.
			if (hideCondition.evaluate(context) != 0)
				return true;
		}
		return false;
	}

	public Dictionary getItemDefinition() {
		return definition;
	}

	public boolean getOnSale() {
		return onSale;
	}
	
	public int getSortOrder() {
		return sortOrder;
	}
}
