/*
 * Wraps one promotion record from the server as an inbox item. The constructor tags the record's
 * content dictionary with the promotion ID and the activate action type, so getContents carries
 * both. loadIcon looks for a texture under a key built from the icon URL, then for a locally
 * cached file. Failing both, it starts one background fetch, which builds the texture and posts a
 * change notification so the inbox can ask again. Read state is kept by the module singleton, and
 * activationComplete marks the promotion activated and opens a follow-up URL.
 */
package com.welronix.pbachallenge.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.welronix.inbox.InboxItem;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.URLCache;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class CrossPromotionConfig implements InboxItem {
    /**
     * Stored under the "type" key of the content dictionary by the constructor.
     */
    public static final String ActivateAction = "activatePromotion";

    private final String promotionID;
    private boolean activated;
    private final Dictionary promotionContent;

    public CrossPromotionConfig(Dictionary promotionData) {
        promotionID = (String) promotionData.get("promotionID");
        // The two puts modify the content dictionary that getContents later returns.
        promotionContent = promotionData.getDictionary("content");
        promotionContent.put("promotion", promotionID);
        promotionContent.put("type", ActivateAction);

        // Any non-null activatedDateTime counts as activated; its value is not read.
        activated = promotionData.get("activatedDateTime") != null;
    }

    @Override
    public Date getDate() {
        return null;
    }

    @Override
    public String getSubject() { return (String) promotionContent.get("subject"); }

    @Override
    public void loadContent() { }

    @Override
    public Date getExpiration() {
        return null;
    }

    @Override
    public Dictionary getContents() {
        return promotionContent;
    }

    @Override
    public String getMessageID() {
        return promotionID;
    }

    public String getPromotionID() {
        return promotionID;
    }

    /**
     * Guards against more than one background download per config: set under the instance lock in
     * loadIcon and cleared at the end of doFetchIcon.
     */
    private boolean fetchingIcon;
    @Override
    public Image loadIcon(final int size) {
        String iconURLString = (String) promotionContent.get("iconURL");
        if(iconURLString == null) return null;

        final URL iconURL;
        try {
            iconURL = new URL(iconURLString);
        } catch (MalformedURLException ex) {
            return null;
        }

        // doFetchIcon builds the same key, so the texture it creates is found here on the next
        // call.
        String textureKey = "promoicon:"+iconURL;
        Texture2D cached = Texture2D.getTextureForKey(textureKey);
        if(cached != null) {
            return new Image(cached);
        }
        
        URL[] key = { iconURL };
        // This lookup passes false, while doFetchIcon passes true; a null path falls through to
        // the background fetch.
        URL path = URLCache.getSharedCache().getFileURLForCachedDataForURL(key, false);
        if(path != null) {
            Bitmap bitmap;
            BitmapFactory.Options opts  = new BitmapFactory.Options();
            // Decodes at the file's own pixel size, without density scaling.
            opts.inScaled = false;
            bitmap = null;
            try (InputStream in = path.openStream()) {
				bitmap = BitmapFactory.decodeStream(in, null, opts);
			} catch (IOException e) {
				bitmap = null;
			}
            if(bitmap != null) {
            	Texture2D t = Texture2D.createTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(bitmap, BitmapTextureDataProvider.Format.AUTO), textureKey);
            	return new Image(t);
            } else {
            	Log.tagD("CrossPromotionConfig", "Incomprehensible icon: %s", iconURLString);
                // Drops the undecodable cached copy so the fetch below does not reuse it.
                URLCache.getSharedCache().removeURLFromCache(key[0]);
            }
        }

        boolean shouldFetchIcon;
        // Test-and-set under the lock, so concurrent callers start at most one fetch.
        synchronized(this) {
            shouldFetchIcon = ! fetchingIcon;
            if(! fetchingIcon) fetchingIcon = true;
        }

        if(shouldFetchIcon) Director.runOnBackgroundThread(() -> doFetchIcon(iconURL) );
        return null;
    }

    /**
     * Runs on a background thread. On a decodable file it registers the texture under the loadIcon
     * key and posts CSInboxItemIconDidChangeNotification with this item as sender.
     */
    private void doFetchIcon(URL iconURL) {
        URL[] key = { iconURL };
        URL path;
        Bitmap bitmap;
        
        if(iconURL != null 
        && (path = URLCache.getSharedCache().getFileURLForCachedDataForURL(key, true)) != null) {
            BitmapFactory.Options opts  = new BitmapFactory.Options();
            opts.inScaled = false;
            try (InputStream in = path.openStream()) {
				bitmap = BitmapFactory.decodeStream(in, null, opts);
			} catch (IOException e) {
				bitmap = null;
			}
            if(bitmap != null) {
        		String textureKey = "promoicon:"+iconURL;
                Texture2D t = Texture2D.createTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(bitmap, BitmapTextureDataProvider.Format.AUTO), textureKey);
                if(t != null) NotificationCenter.getDefaultCenter().postNotification("CSInboxItemIconDidChangeNotification", this);
            }
        }
        
        // Cleared whether or not the icon was obtained, so a later loadIcon call can try again.
        fetchingIcon = false;
    }

    public boolean isVisibleAtDate(Date now) {
        return true;
    }

    @Override
    public boolean getRead() {
        // Seen state lives in the module's ID list, so it carries over to new config objects after
        // a reload.
        return CrossPromotionConfigModule.getInstance().isPromotionSeen(this);
    }

    @Override
    public void setRead(boolean isRead) {
        CrossPromotionConfigModule.getInstance().setPromotionSeen(this, isRead);
    }

    @Override
    public String getSummary() {
        return null;
    }

    public void activationComplete() {
        activated = true;

        String packageName = (String) promotionContent.get("playStorePackage");
        String postActivateURL = null;
        if(packageName != null) {
            postActivateURL = "market://details?id=" + packageName;
        } else {
            postActivateURL = (String) promotionContent.get("postActivateURL");
        }
        if(postActivateURL != null && ! postActivateURL.isEmpty()) {
            ConcreteApplication.getConcreteApplication().startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(postActivateURL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) );
        }
    }

    public boolean isActivated() { return activated; }
}
