/*
 * An immutable pro-shop request to view a screen, view an item or buy an item, tagged with the
 * source that asked and an optional string context. Tasks come from the factory methods, from
 * ProShopScreen.getCurrentTask, or from parsing a code shaped "type:data?key=value&key=value". The
 * parsed type decides whether data is a screen identifier, an item to look up, or a product code.
 * equals and hashCode both leave out source, so the same request from two sources compares equal.
 */
package com.welronix.pbachallenge.ui.proshop;

import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.ObjectUtil;
import com.welronix.util.ResultOrError;

public final class ProShopTask {
	private final TaskType type;
	private final PurchasableItem item;
	private final String screenIdentifier, source;
	private final Dictionary context;
	
	public static enum TaskType {
		/**
		 * These strings match the prefixes that createTaskFromTaskCode accepts.
		 */
		VIEW_SCREEN("viewscreen"),
		VIEW_ITEM("view"),
		BUY_ITEM("buy");
		
		private final String taskString;
		
		private TaskType(String taskString) {
			this.taskString = taskString;
		}
		
		public String taskString() {
			return taskString;
		}
	}
	
	public ProShopTask(TaskType task, PurchasableItem item, String screenIdentifier, String source, Dictionary context) {
		this.type = task;
		this.item = item;
		this.screenIdentifier = screenIdentifier;
		this.source = source;
		Assert.notNull(source, "source is null for %s", this);
		this.context = context;
	}
	
	public TaskType getTask() {
		return type;
	}
	
	public String getSource() {
		return source;
	}
	
	public PurchasableItem getItem() {
		return item;
	}
	
	public String getScreenIdentifier() {
		return screenIdentifier;
	}
	
	public Dictionary getContext() {
		return context;
	}
	
	public boolean equals(Object otherObj) {
		if (otherObj instanceof ProShopTask) {
			ProShopTask otherTask = (ProShopTask)otherObj;
			return type == otherTask.type && ObjectUtil.isEqual(item, otherTask.item) && ObjectUtil.isEqual(screenIdentifier, otherTask.screenIdentifier) && ObjectUtil.isEqual(context, otherTask.context);
		}
		return false;
	}
	
	public int hashCode() {
		// Null fields hash to fixed constants. Parts are combined with XOR, and source is left out
		// just as in equals.
		return type.hashCode() ^
			(item == null ? 123 : item.hashCode()) ^
			(screenIdentifier == null ? 456 : screenIdentifier.hashCode()) ^
			(context == null ? 789 : context.hashCode());
	}

	public String toString() {
		String prefix;
		switch(type) {
		case VIEW_ITEM:
			prefix = "{View Item: ";
			break;
		case VIEW_SCREEN:
			prefix = "{View Screen: ";
			break;
		case BUY_ITEM:
			prefix = "{Buy Item: ";
			break;
		default:
			prefix = "{?:";
			break;
		}
		StringBuilder builder = new StringBuilder(prefix);
		// Example: a screen task for "ball" from "menu" prints "{View Screen: screen=ball,
		// source=menu}". The item part is skipped because the item is null and the type is
		// VIEW_SCREEN.
		if (screenIdentifier != null || type == TaskType.VIEW_SCREEN) {
			builder.append("screen=");
			builder.append(screenIdentifier);
			builder.append(", ");
		}
		if (item != null || type != TaskType.VIEW_SCREEN) {
			builder.append("item=");
			builder.append(item);
			builder.append(", ");
		}
		builder.append("source=");
		builder.append(source);
		builder.append(", ");
		// Source is always appended with a trailing ", ", so the delete below always has two
		// characters to remove.
		if (context != null && context.size() > 0) {
			builder.append("context=");
			builder.append(context);
			builder.append(", ");
		}
		// drop the trailing separator
		builder.delete(builder.length() - 2, builder.length());
		return builder.append("}").toString();
	}
	
	public static class ProShopTaskResult extends ResultOrError<ProShopTask, String> {
		public ProShopTaskResult(ProShopTask result, String errorString) {
			super(result, errorString);
		}
	}
	
	public static ProShopTask createViewItemTask(PurchasableItem item, String source) {
		return new ProShopTask(TaskType.VIEW_ITEM, item, (String)null, source, null);
	}
	
	public static ProShopTask createBuyItemTask(PurchasableItem item, String source) {
		return new ProShopTask(TaskType.BUY_ITEM, item, (String)null, source, null);
	}
	
	public static ProShopTask createViewScreenTask(String screenIdentifier, String source) {
		return new ProShopTask(TaskType.VIEW_SCREEN, (PurchasableItem)null, screenIdentifier, source, null);
	}
	
	/**
	 * Example: "viewscreen:ball?from=menu&x" gives type VIEW_SCREEN, screen "ball" and context
	 * {from=menu}. "x" is logged and ignored because it has no '='.
	 */
	public static ProShopTaskResult createTaskFromTaskCode(SaveGame saveGame, String taskCode, String source) {
		ProShopTask result = null;
		String errorString = null;
		
		// Only the first colon splits, so later colons stay in the data.
		int firstColonIndex = taskCode.indexOf(':');
		if (firstColonIndex == -1) {
			Log.d("No task type in task code %s", taskCode);
			return new ProShopTaskResult(null, "The specified task definition is malformed");
		}

		TaskType type;
		String taskTypeString = taskCode.substring(0, firstColonIndex);
		if (taskTypeString.equals("viewscreen")) {
			type = TaskType.VIEW_SCREEN;
		} else if (taskTypeString.equals("view")) {
			type = TaskType.VIEW_ITEM;
		} else if (taskTypeString.equals("buy")) {
			type = TaskType.BUY_ITEM;
		} else {
			Log.d("Invalid task type \"%s\" in task code %s", taskTypeString, taskCode);
			return new ProShopTaskResult(null, "The specified task definition is invalid");
		}
		
		String providedDataString = taskCode.substring(firstColonIndex + 1);
		// Only the first '?' starts parameters. Each parameter splits at its first '=', so "a=b=c"
		// gives key "a" and value "b=c". Context stays null unless some parameter has '='.
		int queryParamIndex = providedDataString.indexOf('?');
		Dictionary context = null;
		if (queryParamIndex != -1) {
			String queryParamString = providedDataString.substring(queryParamIndex + 1);
			providedDataString = providedDataString.substring(0, queryParamIndex);
			String[] queryParams = queryParamString.split("&");
			for (String param : queryParams) {
				int equalsIndex = param.indexOf('=');
				if (equalsIndex == -1) {
					Log.d("Invalid parameter (ignoring): %s", param);
					continue;
				}
				if (context == null) {
					context = new Dictionary();
				}
				String key = param.substring(0, equalsIndex);
				String value = param.substring(equalsIndex + 1);
				context.put(key, value);
			}
		}
		PurchasableItem item = null;
		String screenIdentifier = null;
		switch (type) {
			case VIEW_ITEM: {
				// View and buy resolve the data differently: view uses the general item lookup,
				// while buy treats the data as a product code.
				PurchasableItem.PurchasableItemResult purchasableItemResult = PurchasableItem.createPurchasableItemWithResult(saveGame, providedDataString);
				item = purchasableItemResult.result;
				errorString = purchasableItemResult.error;				
				break;
			}
			case VIEW_SCREEN: {
				screenIdentifier = providedDataString;
				break;
			}
			case BUY_ITEM: {
				PurchasableItem.PurchasableItemResult purchasableItemResult = PurchasableItem.createPurchasableItemWithProductCode(saveGame, providedDataString);
				item = purchasableItemResult.result;
				errorString = purchasableItemResult.error;
				break;
			}
		}
		// A screen task always results, even from "viewscreen:" with an empty identifier. Item
		// tasks result only when the lookup returned an item, and the lookup's error string is
		// passed on either way.
		if (screenIdentifier != null || item != null) {
			result = new ProShopTask(type, item, screenIdentifier, source, context);
		}
		return new ProShopTaskResult(result, errorString);
	}
}
