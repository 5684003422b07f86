/*
 * A centred panel that lists the shared InboxManager's messages in a scroll view and shows one
 * message at a time. The constructor builds the frame, title and close button, puts a blurb,
 * contact button, push switch and its label into the scroll content, lays everything out from the
 * "marketing.InboxView" layout dictionary, then builds one InboxRowView per item. Notifications
 * from the manager rebuild the rows through recreateRows, which reuses existing rows where it can.
 * openMessage swaps the list for an InboxMessageView and a back button. back, close and the escape
 * key undo that swap, and close also removes the panel and posts a disappear notification.
 */
package com.welronix.sauron.inbox;

import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.control.BasicScrollBar;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.List;

class InboxView extends View
{
	/**
	 * Computed once when the class loads as the panel size minus contentMargin: 800x600 with
	 * margins of 20 all round gives 760x560, the same area that setupInboxView gives the scroll
	 * view.
	 */
	private static final Size contentSize = new Size();
    static {
        Dictionary params = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView", true);
        Size size = params.getSize("size");
        Insets insets = params.getInsets("contentMargin");
        contentSize.width = size.width - insets.left - insets.right;
        contentSize.height = size.height - insets.top - insets.bottom;
    }
	
    /**
     * Kept in the same order as the manager's items; recreateRows relies on the row at index i
     * belonging to item i.
     */
    private List<InboxRowView> listViewRows = new ArrayList<InboxRowView>();

    private ImageView frame = new ImageView();
    private Button closeButton;
    private Label titleLabel;
    private Label inboxBlurbText;
    private ImageView pushNotificationSettingLabel;
    private InboxSwitch pushNotificationSwitch;
    private ScrollView listView;
    private View listContentView;
    private InboxMessageView currentMessageView;
    private Button backButton;
    private Button contactButton;
    private Label noMessagesLabel;
	
    /**
     * The y of the first row in the scroll content, set below the header controls by
     * setupInboxView. recreateRows and the empty-list label both read it.
     */
    private int firstRowY;
    private int rowSpacing;
    private Insets contentPadding;
    
	InboxView()
	{
        frame.setDrawMode(ImageView.DrawMode.STRETCH);
		frame.setImage(Image.getImage("csmarketing_background.ctx"));
		
		closeButton = new Button("marketing.InboxView.closeButton");
		closeButton.addListener(new Button.Listener(){
			public void buttonClicked(Button button) {
				close(button);
			}
		});

		backButton = new Button("marketing.InboxView.backButton");
		backButton.addListener(new Button.Listener(){
			public void buttonClicked(Button button) {
                back(button);
            }
		});

		contactButton = new Button("marketing.InboxView.contactButton");
		contactButton.addListener(new Button.Listener() {
			public void buttonClicked(Button button) {
				contact(button);
			}
		});
		
		StringFetcher sf = Sauron.getStringFetcher();
        titleLabel = new Label("marketing.InboxView.title");
        titleLabel.setText(getString(sf, "CSMarketingInboxTitle"));
        titleLabel.setColor(Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.title", true).getColor("color"));
        titleLabel.setAlignment(AnchorAlignment.MIDDLE_CENTER);

        inboxBlurbText = new Label("marketing.InboxView.blurb");
        inboxBlurbText.setText(getString(sf, "CSMarketingInboxBlurb"));
        inboxBlurbText.setWraps(true);
        inboxBlurbText.setColor(Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.blurb", true).getColor("color"));

        pushNotificationSettingLabel = new ImageView("csmarketing_text_push.ctx");
        pushNotificationSwitch = new InboxSwitch();
        
        listView = new ScrollView();
		listView.setClippingEnabled(true);
        listView.addScrollBar(new BasicScrollBar("marketing.InboxView.ScrollBar", false));
        listContentView = listView.getContentView();

        addSubview(frame);
		addSubview(titleLabel);
		addSubview(closeButton);
		addSubview(listView);
		
		listContentView.addSubview(inboxBlurbText);
		listContentView.addSubview(contactButton);
		if(pushNotificationSwitch != null)
        {
		    listContentView.addSubview(pushNotificationSettingLabel);
		    listContentView.addSubview(pushNotificationSwitch);
        }

		// This layout runs before recreateRows because it sets contentPadding, rowSpacing and
		// firstRowY, which the rows need.
		setupInboxView();
		
    	InboxManager im = InboxManager.getSharedManager();
		// The handlers are named by strings matching inboxItemsChanged and unreadCountChanged
		// below, and both of them rebuild the rows.
		NotificationCenter.getDefaultCenter().addObserver(this, "inboxItemsChanged", "CSInboxManagerInboxItemsChangedNotification", im);
		NotificationCenter.getDefaultCenter().addObserver(this, "unreadCountChanged", "CSInboxManagerUnreadCountChangedNotification", im);
		
        recreateRows();
    	
        listView.resetScrollSize();
	}
    
    private void setupInboxView() {
        Dictionary params = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView", true);
        Size reference = params.getSize("size");
        Insets insets = params.getInsets("frameStaticEdgeInsets");
        frame.setEdgeInsets(insets);

        float screenWidth = Director.screenSize.width;
        float screenHeight = Director.screenSize.height;
        // w and h are the leftover screen space, and half of each centres the panel: a 1024x768
        // screen and an 800x600 panel give w 224, h 168 and an origin of (112, 84).
        float w = screenWidth - reference.width;
        float h = screenHeight - reference.height;
        Rect myRect = new Rect(w / 2, h / 2, reference.width, reference.height);
        setRect(myRect);
        // Padding by the full leftover width and height pushes the touch area out past every
        // screen edge around the panel.
        setTouchAreaPadding(h, h, w, w);

        Point cPoint = params.getPoint("closeButtonOffset");
        // The button is right-aligned to the panel and centred in the frame's top inset band: a
        // top inset of 60 and a 40-high button give offset + 10. The cast truncates before the
        // integer halving.
        closeButton.setPosition(cPoint.x + myRect.width - closeButton.getWidth(), cPoint.y + (int) (insets.top - closeButton.getHeight()) / 2);
        
        cPoint = params.getPoint("backButtonOffset");
        // The back button sits at its offset and is centred in the same band; it is added to the
        // view only while a message is open.
        backButton.setPosition(cPoint.x, cPoint.y + (int) (insets.top - backButton.getHeight()) / 2);

        Insets margin = params.getInsets("contentMargin");
    	Rect rootRect = new Rect(0, 0, myRect.width, myRect.height);
    	// rootRect is the scroll view's area in panel coordinates; its width is reused below to
    	// right-align the contact button inside the content.
    	rootRect.inset(margin);
        listView.setRect(rootRect);
    
        contentPadding = params.getInsets("contentPadding");

        rowSpacing = params.getInt("rowSpacing");

        frame.setSize(myRect.width, myRect.height);

        // the title occupies the top edge of the frame
        Insets labelInsets = params.getInsets("titleInsets");
        myRect.setPosition(0, 0);
    	myRect.height = insets.top;
    	myRect.inset(labelInsets);
    	titleLabel.setRect(myRect);

    	cPoint = params.getPoint("contactOffset");
    	contactButton.setPosition(cPoint.x + rootRect.width - contentPadding.right - contactButton.getWidth(), cPoint.y + contentPadding.top);

        int blurbPadding = params.getInt("blurbButtonPadding");
        // The blurb fills the space left of the contact button, less blurbButtonPadding and the
        // left padding; its width is fixed before sizeToFit runs.
        inboxBlurbText.setWidth(contactButton.getX() - blurbPadding - contentPadding.left);
        inboxBlurbText.sizeToFit();
        
        inboxBlurbText.setPosition(contentPadding.left, contentPadding.top);

        if(pushNotificationSwitch != null)
        {
            // The switch is centred under the contact button, directly below the blurb. Its label
            // ends at the contact button's left edge and is centred vertically on the switch.
            pushNotificationSwitch.setPosition(contactButton.getX()+(int)((contactButton.getWidth()-pushNotificationSwitch.getWidth())/2),
                    inboxBlurbText.getY()+inboxBlurbText.getHeight());
            pushNotificationSettingLabel.setPosition(
                    contactButton.getX() - pushNotificationSettingLabel.getWidth(),
                    pushNotificationSwitch.getY()+(int)((pushNotificationSwitch.getHeight()-pushNotificationSettingLabel.getHeight())*.5f));
            
            firstRowY = (int) (pushNotificationSwitch.getY() + pushNotificationSwitch.getHeight()+ contentPadding.top + params.getInt("headerRowPadding"));
        }
        else
        {
            firstRowY = (int) (inboxBlurbText.getY()+inboxBlurbText.getHeight() + contentPadding.top + params.getInt("headerRowPadding"));
        }
    }

    /**
     * Returns the single instance filled in by the static block.
     */
    public static Size getContentSize()
    {
        return contentSize;
    }
    
	void inboxItemsChanged(Notification notification) {
		recreateRows();
	}
	
	void unreadCountChanged(Notification notification) {
		recreateRows();
	}

	void close(Button sender) {
	    // The list state is restored first, so the panel is back on the list if it is shown again.
	    if(currentMessageView!= null)
        {
	        currentMessageView.close(null);
            currentMessageView = null;
            addSubview(listView);
            backButton.removeFromParent();
        }

	    // Key events to this view stop before it leaves its parent, and the disappear notification
	    // is posted after removal.
	    Director.getKeyWindow().setSendKeyEvents(this, false);
		removeFromParent();
		NotificationCenter.getDefaultCenter().postNotification("CSInboxManagerInboxViewDidDisappearNotification", this);
	}
	
	/**
	 * Call this only while a message is open, since currentMessageView is dereferenced.
	 * escapePressed checks for that, and the back button is in the view only in that state.
	 */
	void back(Button sender) {
	    currentMessageView.close(null);
	    currentMessageView = null;
	    addSubview(listView);
	    listView.flashScrollIndicators();
	    backButton.removeFromParent();
	}

	private void contact(Button sender)
	{
		ConcreteApplication.getConcreteApplication().gotoURL(InboxManager.getSharedManager().getFAMURL());
	}
	
	/**
	 * Reconciles listViewRows with the manager's items in one pass, comparing item objects by
	 * identity. At each index a matching row is reused. If instead the next row matches, the
	 * current row is treated as a removed item and dropped; otherwise a new row is inserted.
	 * Example: rows [A,B,C] with items [A,C] keep A, drop B and reuse C; items [A,X,B] insert X
	 * before B, and the leftover C is trimmed after the loop.
	 */
	private void recreateRows() {
		List<? extends InboxItem> items = InboxManager.getSharedManager().getInboxItems();
        int numItems = items.size();
        
        
        // Every row gets the scroll view's width less the left and right content padding.
        int width = (int) (listView.getWidth() - contentPadding.left - contentPadding.right);
        for (int i = 0; i < numItems; i++) {
            InboxItem item = items.get(i);
            
            InboxRowView row = null;
            if (i < listViewRows.size())
            {
                row = listViewRows.get(i);
            }
            
            boolean listViewRowsMatches = row != null && row.getItem() == item;
            
            boolean newRow = true;
            
            if (listViewRowsMatches) {
                newRow = false;
            } else {
                boolean listViewRowsBeyondMatches = false;
                
                if (i + 1 < listViewRows.size()) {
                    InboxRowView rowBeyond = listViewRows.get(i + 1);
                    listViewRowsBeyondMatches = rowBeyond != null && rowBeyond.getItem() == item;
                }

                if (!listViewRowsBeyondMatches) {
                    row = new InboxRowView(item, width);
                    listView.getContentView().addSubview(row);
                    // Inserting at i shifts the later rows down, so they stay in line as
                    // candidates for the later items.
                    listViewRows.add(i, row);
                } else {
                    // drop the stale row; the matching one moves into its slot
                    if (row != null) {
                        row.removeFromParent();
                        listViewRows.remove(i);
                        // After the removal, the matching row has moved into index i.
                        row = listViewRows.get(i);
                    }
                    newRow = false;
                }
            }
            // reused rows are refreshed in case the item changed
            if (!newRow) {
                row.update();
            }
            // Each row's own height is used, so the spacing is even only when all rows share one
            // height: heights of 80 and spacing of 10 put row 2 at 180 + firstRowY.
            row.setPosition(contentPadding.left, (row.getHeight() + rowSpacing) * i + firstRowY);
        }
        
        int extraRows = listViewRows.size() - numItems;
        
        if (extraRows > 0) {
            // Surplus rows are removed from the end backwards so the indexes still to be visited
            // stay valid.
            for (int i = extraRows - 1 + numItems; i >= numItems; i--) {
                listViewRows.get(i).removeFromParent();
                listViewRows.remove(i);
            }
        }
        
        
        
        // The placeholder label is built once, sized to the scroll area below firstRowY inside the
        // padding, and added again whenever the list becomes empty.
        if (listViewRows.isEmpty()) {
            if (noMessagesLabel == null)
            {
                StringFetcher sf = Sauron.getStringFetcher();
                noMessagesLabel = new Label("marketing.InboxView.noMessages");
                noMessagesLabel.setText(getString(sf, "CSMarketingInboxEmpty"));
                noMessagesLabel.setColor(Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.noMessages", true).getColor("color"));
                noMessagesLabel.setWraps(true);
                noMessagesLabel.setAlignment(AnchorAlignment.MIDDLE_CENTER);

                Rect rect = listView.getRect();
                rect.setPosition(contentPadding.left, firstRowY);
                rect.width -= contentPadding.left + contentPadding.right;
                rect.height -= firstRowY + contentPadding.bottom;
                noMessagesLabel.setRect(rect);
            }
            listContentView.addSubview(noMessagesLabel);

        } else if (noMessagesLabel != null) {
            noMessagesLabel.removeFromParent();
        }
        
        // The content is sized to its subviews plus the bottom padding before the scroll view
        // recomputes its scroll range.
        listContentView.sizeToFit();
        listContentView.setHeight(listContentView.getHeight() + contentPadding.bottom);
        listView.resetScrollSize();
	}
	
    /**
     * Returns the fetched string for the key, or the key itself if no string fetcher is set.
     * @param fetcherThatMightNotHaveBeenSetByUserOfLibrary the string fetcher, possibly null
     * @param stringKey the key of the string
     * @return the fetched string, or the key
     */
    private static String getString(StringFetcher fetcherThatMightNotHaveBeenSetByUserOfLibrary, String stringKey)
    {
        if(fetcherThatMightNotHaveBeenSetByUserOfLibrary == null)
            return stringKey;
        return fetcherThatMightNotHaveBeenSetByUserOfLibrary.getString(stringKey);
    }
    
    /**
     * Logs the tap, closes any message already open, marks the item read, then shows a message
     * view in the list view's rect in place of the list, with the back button.
     */
    public void openMessage(InboxItem selectedItem)
    {
        Analytics.logEvent("Inbox Message Tapped",
                selectedItem.getMessageID(), "messageID",
                selectedItem.getSubject(), "messageSubject");
        if(currentMessageView != null)
        {
            currentMessageView.close(null);
        }
        selectedItem.setRead(true);
        currentMessageView = new InboxMessageView(selectedItem, listView.getRect());
        listView.removeFromParent();
        addSubview(currentMessageView);
        addSubview(backButton);
    }
    
    /**
     * Escape first leaves an open message and closes the panel only from the list; true is
     * returned in both cases.
     */
    public boolean escapePressed(KeyEvent event)
    {
        if(currentMessageView != null)
        {
            back(null);
        }
        else
        {
            close(null);
        }
        return true;
    }
}
