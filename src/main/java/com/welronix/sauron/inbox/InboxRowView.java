/*
 * Draws one row of the inbox list: an icon, date, subject, wrapped summary and an arrow, laid out
 * from the "marketing.InboxView.InboxRowView" layout properties. update refreshes the texts, picks
 * a time or date string, relayouts and sets background and opacity from the item's read state.
 * Touch handlers track whether the finger is still inside the row, tint it while pressed, and open
 * the item through InboxManager when the touch ends inside. The icon is reloaded whenever the item
 * posts an icon-changed notification.
 */
package com.welronix.sauron.inbox;

import android.content.Context;
import android.text.format.DateFormat;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.Calendar;
import java.util.Date;

class InboxRowView extends View {

	private int width;
	private InboxItem item;

	private ImageView icon;
	private Label subject;
	private Label summary;
	private Label date;

	private ImageView arrow;

	private static final int inboxIconSize;

	private static final RGBAColor READ_BACKGROUND_COLOR;
	private static final RGBAColor UNREAD_BACKGROUND_COLOR;
	private static final RGBAColor CLICKED_BACKGROUND_COLOR;
	private static final Point tempPoint;

	static {
		// Class-wide values are computed once from the layout properties; the icon is a square
		// filling the row height minus vertical padding, e.g. height 80 with 10 top and 10 bottom
		// padding gives 60.
		Dictionary inboxProperties = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.InboxRowView", true);
		int height = inboxProperties.getInt("height");
		Insets padding = inboxProperties.getInsets("padding");
		inboxIconSize = (int)(height - (padding.top + padding.bottom));

		READ_BACKGROUND_COLOR = new RGBAColor(0.827451f, 0.827451f, 0.827451f, 1.0f);
		UNREAD_BACKGROUND_COLOR =  new RGBAColor(0.827451f, 0.827451f, 0.827451f, 1.0f);
		CLICKED_BACKGROUND_COLOR = new RGBAColor(0.5792157f, 0.5792157f, 0.5792157f, 1.0f);

		// One point reused by touchMoved for every row, so no object is allocated per move event.
		tempPoint = new Point();
	}

	public InboxRowView(InboxItem anItem, int rowWidth) {
		width = rowWidth;
		item = anItem;

		// Only icon changes for this row's item trigger refreshIcon.
		NotificationCenter.getDefaultCenter().addObserver(this, "refreshIcon", "CSInboxItemIconDidChangeNotification", item);

		icon = new ImageView();
		icon.setSize(inboxIconSize, inboxIconSize);
		// Called once directly so the row has an icon before any change notification arrives.
		refreshIcon(null);

		subject = new Label("marketing.InboxView.InboxRowView.subject");
		subject.setText(item.getSubject());
		Dictionary textProperties = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.InboxRowView.subject", true);
		subject.setColor(textProperties.getColor("color"));
		subject.setAlignment(AnchorAlignment.LEFT);

		summary = new Label("marketing.InboxView.InboxRowView.summary");
		summary.setText(item.getSummary());
		textProperties = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.InboxRowView.summary", true);
		summary.setColor(textProperties.getColor("color"));
		summary.setWraps(true);
		summary.setAlignment(AnchorAlignment.LEFT);

		arrow = new ImageView("csmarketing_arrow.ctx");

		// This date text is replaced by update() at the end of the constructor.
		String dateString = DateFormat.getDateFormat(ConcreteApplication.getConcreteApplication().getApplicationContext()).format(anItem.getDate());
		date = new Label("marketing.InboxView.InboxRowView.date");
		date.setText(dateString);
		textProperties= Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.InboxRowView.date", true);
		date.setColor(textProperties.getColor("color"));

		addSubview(icon);
		addSubview(date);
		addSubview(summary);
		addSubview(subject);
		addSubview(arrow);

		// Performs the first layout, background and opacity setup.
		update();
	}

	@SuppressWarnings("unused")
	private void refreshIcon(Notification notification) {
		icon.setImage(item.loadIcon(inboxIconSize));
	}

	public static int getInboxIconSize() {
		return inboxIconSize;
	}

	public InboxItem getItem() {
		return item;
	}

	public void update() {
		subject.setText(item.getSubject());
		summary.setText(item.getSummary());
		Date itemDate = item.getDate();
		Date now = new Date();
		String dateString = null;
		// Items newer than 24 hours (86400000 ms) that also fall on today's day of year show a
		// time; e.g. 23:00 yesterday seen at 08:00 is within 24 hours but on a different day, so
		// it falls through to the date format.
		if (itemDate.getTime() > now.getTime() - 86400000L) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(itemDate);
			int itemDay = calendar.get(Calendar.DAY_OF_YEAR);
			calendar.setTime(now);
			int todayDay = calendar.get(Calendar.DAY_OF_YEAR);
			if (itemDay == todayDay) {
				Context context = ConcreteApplication.getConcreteApplication().getApplicationContext();
				dateString = DateFormat.getTimeFormat(context).format(itemDate);
			}
		}
		if (dateString == null) {
			dateString = DateFormat.getDateFormat(ConcreteApplication.getConcreteApplication().getApplicationContext()).format(itemDate);
		}
		date.setText(dateString);

		setupInboxRow();

		updateBackgroundColor();

		// Read rows are drawn at half opacity.
		this.setOpacity(item.getRead() ? 0.5f : 1f);
	}

	private void setupInboxRow() {
		Dictionary InboxRowProperties = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.InboxRowView", true);

		Insets padding = InboxRowProperties.getInsets("padding");
		int inboxRowHeight = InboxRowProperties.getInt("height");
		this.setSize(width, inboxRowHeight);

		icon.setPosition(padding.left, padding.top);

		int iconContentPadding = InboxRowProperties.getInt("iconContentPadding");
		// Text column starts after the left padding, the icon and the icon-to-text gap.
		int contentLeft = (int)(padding.left + icon.getWidth() + iconContentPadding);

		int paragraphSpacing = InboxRowProperties.getInt("paragraphSpacing");

		date.setPosition(contentLeft, padding.top);
		date.sizeToFit();
		// Date, subject and summary stack downward, each separated by paragraphSpacing.
		subject.setPosition(contentLeft, padding.top + date.getHeight() + paragraphSpacing);
		subject.sizeToFit();
		// The summary takes the remaining height; e.g. height 80, top and bottom padding 8, date
		// 14, spacing 2, subject 16 gives subject y 24, summary y 42 and height 80-8-24-16-2 = 30.
		summary.setRect(contentLeft,
				subject.getY() + subject.getHeight() + paragraphSpacing,
				width - contentLeft - padding.right,
				inboxRowHeight - padding.bottom - subject.getY() - subject.getHeight() - paragraphSpacing);

		int arrowOffset = InboxRowProperties.getInt("arrowOffset");
		// The arrow sits arrowOffset in from the right edge and is vertically centered.
		arrow.setPosition(width - arrowOffset, (inboxRowHeight - (int)arrow.getHeight()) / 2);
	}

	public boolean touchBegan(Touch touch, TouchEvent theEvent) {
		clicked = true;
		updateBackgroundColor();
		return true;
	}

	public boolean touchCanceled(Touch touch, TouchEvent theEvent) {
		clicked = false;
		updateBackgroundColor();
		return true;
	}

	public boolean touchMoved(Touch touch, TouchEvent theEvent) {
		Point position = touch.getPositionInView(this, tempPoint);
		// Bounds are inclusive on all edges, in the row's own coordinates.
		boolean inRect = position.x >= 0 && position.y >= 0 && position.x <= getWidth() && position.y <= getHeight();

		// The background is only redrawn when the finger crosses the row boundary.
		if (clicked != inRect) {
			clicked = inRect;
			updateBackgroundColor();
		}

		return true;
	}

	public boolean touchEnded(Touch touch, TouchEvent theEvent) {
		if (clicked) {
			// The item opens only if the touch ends while still inside the row.
			click();
		}
		clicked = false;
		updateBackgroundColor();
		return true;
	}

	private void click() {
		InboxManager.getSharedManager().showInbox(item);
	}

	private boolean clicked;
	/**
	 * Pressed state takes precedence over read state when choosing the background.
	 */
	private void updateBackgroundColor() {
		RGBAColor backgroundColor;
		if (clicked) {
			backgroundColor = CLICKED_BACKGROUND_COLOR;
		} else if (item.getRead()) {
			backgroundColor = READ_BACKGROUND_COLOR;
		} else {
			backgroundColor = UNREAD_BACKGROUND_COLOR;
		}
		setBackgroundColor(backgroundColor);
	}

}
