/*
 * Describes an item that can be bought: an identifier of the form "category:name", a quantity, a
 * currency and a price, plus an optional gift item. Factory methods build items from catalogue
 * data by category, or from a signed product code whose Base64 payload is unmasked, checked
 * against catalogue data and verified with a salted SHA-1 digest. Items priced in DOLLARS also
 * start a store lookup. Requested identifiers are batched on the main thread, sent to
 * Purchase.sharedInstance() once it exists, and the replies are kept in a shared cache. A static
 * load state, announced through NotificationCenter on each change, records whether that lookup is
 * idle, loading, loaded or failed.
 */
package com.welronix.pbachallenge.game.stores;

import android.util.Base64;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;
import com.welronix.util.ResultOrError;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PurchasableItem {

    /**
     * Pairs either a built item or an error message; the String error is one of the ERROR_
     * constants or a category-specific message set by the factory methods below.
     */
    public static class PurchasableItemResult extends ResultOrError<PurchasableItem, String> {
        public PurchasableItemResult(PurchasableItem result, String error) {
            super(result, error);
        }
    }

    public static final String ERROR_PRODUCT_CODE_MALFORMED = "The specified product code is malformed.";
    public static final String ERROR_PRODUCT_CODE_INVALID = "The specified product code is invalid.";
    public static final String ERROR_PRODUCT_DOES_NOT_EXIST = "The specified product could not be found.";
    public static final String ERROR_PRODUCT_INFORMATION_OUT_OF_DATE = "The specified product code does not match application data. The product code or the application data might be out of date.";
    /**
     * Posted whenever productLoadState changes to LOADING, LOADED or FAILED, so listeners can
     * reread getProductLoadState and getIAPProduct.
     */
    public static final String PRODUCTS_LOAD_STATE_CHANGED_NOTIFICATION = "PBAPurchasableItemProductLoadStateChanged";

    // Salts mixed into the SHA-1 digest that authenticates the payload of a product code,
    // so that the price and quantity inside a code cannot be altered.
    private static final byte[] presalt = new byte[] {0, 0, 0, 0, 0, 0, 0};
    private static final byte[] midsalt = new byte[] {0, 0, 0};
    private static final byte[] postsalt = new byte[] {0, 0, 0, 0, 0};

    /**
     * Payload layout is 8 bytes amount, 4 bytes quantity, 1 byte currency and 1 byte flag, giving
     * 14; the total adds the 20-byte SHA-1 digest, so 14 * 2 + 6 = 34 bytes.
     */
    private static final int PRODUCT_CODE_PAYLOAD_SIZE = 14;
    private static final int TOTAL_PRODUCT_CODE_DATA_SIZE = PRODUCT_CODE_PAYLOAD_SIZE * 2 + 6;

    private String identifier;
    private int quantity;
    private CurrencyType currencyType;
    private Integer encodedCurrencyAmount; // Stored relative to AMOUNT_OFFSET; see initialize and getCurrencyAmount.
    /**
     * Optional extra item granted with this one; null when there is none, and equals compares it
     * null-aware.
     */
    private PurchasableItem gift;

    /**
     * Shared by every item; moves from NOT_LOADING to LOADING when a lookup starts, then to LOADED
     * or FAILED when it ends. FAILED makes later price or product reads retry the lookup.
     */
    private static ProductLoadState productLoadState = ProductLoadState.NOT_LOADING;
    /**
     * Products waiting for the next store request; touched only inside main-thread runnables. It
     * is set back to null once a batch is sent or abandoned, so the next recorded product starts a
     * new batch.
     */
    private static ArrayList<String> productIDsToFetch = null;
    private static Object productCacheLock = new Object();
    /**
     * Store replies keyed by the store's product id, created lazily by getCachedStoreProduct and
     * guarded by productCacheLock for both reads and writes.
     */
    private static Map<String, Purchase.ProductInfo> productCache = null;

    public static enum ProductLoadState {
        NOT_LOADING(),
        LOADING(),
        LOADED(),
        FAILED(),
    }
    /**
     * Read without locking; the value can change on the main thread or in the store callback at
     * any time.
     */
    public static ProductLoadState getProductLoadState() {
        return productLoadState;
    }

    /* The currency amount is kept as its difference from this offset, so the real price is not
     * stored as-is. This is obfuscation only, not security.
     */
    private static final int AMOUNT_OFFSET = 3129;

    public int getQuantity(SaveGame save) {
        return quantity;
    }

    public PurchasableItem getGift() {
        return gift;
    }

    public CurrencyType getCurrencyType() {
        return currencyType;
    }

    /**
     * Undoes the offset from initialize: a price of 500 is stored as 3129 - 500 = 2629 and
     * returned as 3129 - 2629 = 500. A failed earlier store lookup is retried first as a side
     * effect.
     */
    public int getCurrencyAmount(SaveGame save) {

        reloadProductIfNecessary();

        return AMOUNT_OFFSET - encodedCurrencyAmount;
    }

    /**
     * Returns the text before the first colon, e.g. "ball:red" gives "ball"; an identifier with no
     * colon has no category and gives "".
     */
    public static String getItemCategoryIdentifier(String identifier) {
        int firstColon = identifier.indexOf(':');
        if (firstColon != -1) {
            return identifier.substring(0, firstColon);
        }
        return "";
    }

    /**
     * Returns the text between the first and second colons, or everything after the first colon if
     * there is no second; "ball:red:x" and "ball:red" both give "red", and "red" with no colon is
     * returned unchanged.
     */
    public static String getItemIdentifierInsideCategory(String identifier) {
        int firstColon = identifier.indexOf(':');
        if (firstColon != -1) {
            int secondColon = identifier.indexOf(':', firstColon + 1);
            if (secondColon != -1) {
                return identifier.substring(firstColon + 1, secondColon);
            } else {
                return identifier.substring(firstColon + 1);
            }
        }
        else {
            return identifier;
        }
    }

    /**
     * Leaves every field unset; callers must call initialize before using the item, as
     * createPurchasableItemWithProductCode does for the subclasses it builds.
     */
    PurchasableItem() {
    }

    public PurchasableItem(SaveGame save, String identifier, int quantity, CurrencyType currencyType, Integer currencyAmount, PurchasableItem gift) {
        initialize(save, identifier, quantity, currencyType, currencyAmount, gift);
    }

    /**
     * Protected so subclasses created with their no-argument constructors can be filled in the
     * same way. Only DOLLARS items start a store lookup here, keyed by the name inside the
     * category rather than the full identifier.
     */
    protected void initialize(SaveGame save, String identifier, int quantity, CurrencyType currencyType, Integer currencyAmount, PurchasableItem gift) {
        this.identifier = identifier;
        this.quantity = quantity;
        this.currencyType = currencyType;
        this.encodedCurrencyAmount = (AMOUNT_OFFSET - currencyAmount);
        this.gift = gift;

        if (this.currencyType == CurrencyType.DOLLARS) {
            cacheStoreProduct(getIdentifierInsideCategory());
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getItemCategoryIdentifier() {
        return getItemCategoryIdentifier(identifier);
    }

    public String getIdentifierInsideCategory() {
        return getItemIdentifierInsideCategory(identifier);
    }

    @Override
    public String toString() {
        // The price is deliberately left out; only the currency's display string is shown after
        // "?".
        return identifier + " x " + quantity + " @ ? " + currencyType.getDisplayString();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof PurchasableItem) {
            PurchasableItem item = (PurchasableItem)other;
            // Compares the encoded amount, which matches exactly when the real prices match
            // because the offset is the same for every item.
            return ObjectUtil.isEqual(gift, item.gift) && item.identifier.equals(identifier) && item.quantity == quantity && item.currencyType == currencyType && Objects.equals(item.encodedCurrencyAmount, encodedCurrencyAmount);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal items always hash the same; the
        // gift is left out, which only means items differing by gift may collide.
        return identifier.hashCode() + quantity * 7 + encodedCurrencyAmount + currencyType.ordinal() * 13;
    }

    /**
     * Returns null while the store has not replied for this item's name or the lookup failed; a
     * FAILED state starts a new lookup that a later call can pick up.
     */
    public Purchase.ProductInfo getIAPProduct() {
        reloadProductIfNecessary();
        return getCachedStoreProduct(getIdentifierInsideCategory());
    }

    /**
     * Only a FAILED lookup is restarted; cacheStoreProduct returns at once if this product is
     * already cached, and a lookup in progress is left to finish.
     */
    private void reloadProductIfNecessary() {
        if (productLoadState == ProductLoadState.FAILED) {
            cacheStoreProduct(getIdentifierInsideCategory());
        }
    }

    public static PurchasableItem createPurchasableItem(SaveGame save, String identifier) {
        // Drops the error text; callers that need to explain a failure should use
        // createPurchasableItemWithResult.
        return createPurchasableItemWithResult(save, identifier).result;
    }

    public static PurchasableItemResult createPurchasableItemWithResult(SaveGame save, String identifier) {
        // Defaults the requested currency to TICKETS, which for balls means tickets whenever the
        // ball allows them.
        return createPurchasableItemWithResult(save, identifier, CurrencyType.TICKETS);
    }

    public static PurchasableItem createPurchasableItem(SaveGame save, String identifier, CurrencyType currencyType) {
        return createPurchasableItemWithResult(save, identifier, currencyType).result;
    }

    /**
     * Chooses a builder by the category prefix: balls and circuits are priced from their own data,
     * tickets are built directly, and the other categories are delegated to their stores. An
     * unknown category gives ERROR_PRODUCT_CODE_INVALID, and a store returning null gives
     * ERROR_PRODUCT_DOES_NOT_EXIST.
     */
    public static PurchasableItemResult createPurchasableItemWithResult(SaveGame save, String identifier, CurrencyType currencyType) {
        String category = getItemCategoryIdentifier(identifier);
        String localIdentifier = getItemIdentifierInsideCategory(identifier);
        PurchasableItem item = null;

        if (category.equals("ball")) {
            BowlingBall ball = BowlingBall.getBowlingBall(localIdentifier);
            if (ball == null) {
                IssueManager.LogIssue(IssueManager.IssueType.IAP, "The ball is currently unavailable for item: " + identifier);
                return new PurchasableItemResult(null, "This ball is currently unavailable");
            }
            // Asking for PINS forces the pin price even for a ball that can be bought with
            // tickets; otherwise tickets are preferred when the save allows them.
            if (ball.purchasableWithTickets(save) && currencyType != CurrencyType.PINS) {
                item = new PurchasableItem(save, identifier, 1, CurrencyType.TICKETS, ball.getTicketPrice(), null);
            } else {
                item = new PurchasableItem(save, identifier, 1, CurrencyType.PINS, ball.getPinPrice(), null);
            }
        } else if (category.equals("energy") || category.equals("refill")) {
            item = EnergyStore.sharedEnergyStore().getPurchasableItem(save, localIdentifier);
        } else if (category.equals("pin")) {
            item = PinStore.sharedPinStore().getPurchasableItem(save, localIdentifier);
        } else if (category.equals("opponent")) {
            item = QuickplayItemsStore.getStore(Unlockables.Type.OPPONENT).getPurchasableItem(save, localIdentifier);
        } else if (category.equals("oil")) {
            item = QuickplayItemsStore.getStore(Unlockables.Type.OIL_PATTERN).getPurchasableItem(save, localIdentifier);
        } else if (category.equals("venue")) {
            item = QuickplayItemsStore.getStore(Unlockables.Type.LOCATION).getPurchasableItem(save, localIdentifier);
        } else if (category.equals("circuit")) {
            Circuit circuit = Circuit.getCircuitByName(localIdentifier);
            if (circuit == null) {
                return new PurchasableItemResult(null, "This circuit is currently unavailable.");
            }
            // The identifier is rebuilt from the name, so any text after a second colon in the
            // request is dropped.
            item = new PurchasableItem(save, "circuit:" + localIdentifier, 1, circuit.getUnlockIsPremium() ? CurrencyType.PINS : CurrencyType.TICKETS, circuit.getUnlockCost(), null);
        } else if (category.equals("bundle")) {
            item = BundlePurchasableItem.getBundlePurchasableItem(save, localIdentifier);
        } else if (category.equals("ticket")) {
            // A non-numeric count such as "ticket:abc" makes parseInt throw NumberFormatException,
            // which is not caught here. Counts of zero or below are rejected with a message.
            int numTickets = Integer.parseInt(localIdentifier);
            if (numTickets <= 0) {
                return new PurchasableItemResult(null, "Invalid ticket count: " + localIdentifier);
            }
            // Tickets are built with a price of 0 in whatever currency was requested; quantity
            // carries the count, e.g. "ticket:50" gives quantity 50.
            item = new PurchasableItem(save, "ticket:" + localIdentifier, numTickets, currencyType, 0, null);
        } else {
            Log.d("Unrecognized product category %s", category);
            return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_INVALID);
        }

        PurchasableItemResult result;
        if (item != null) {
            result = new PurchasableItemResult(item, null);
        } else {
            result = new PurchasableItemResult(null, ERROR_PRODUCT_DOES_NOT_EXIST);
        }
        return result;
    }

    /**
     * Steps run in order: split the code, decode and unmask the payload, check the currency byte,
     * rebuild the item and any gift from catalogue data, compare quantity and price unless the
     * flag is 1, verify the digest, then build the final item from the code's own values. The
     * first failure returns its error and no item.
     */
    public static PurchasableItemResult createPurchasableItemWithProductCode(SaveGame save, String productCode) {

        // A product code has the form "category:identifier[/giftCategory:giftIdentifier]:data", where data is a
        // Base64 payload carrying the price and quantity, authenticated by a salted SHA-1 digest.
        int firstColon = productCode.indexOf(':');
        if (firstColon == -1) {
            Log.d("product code missing \":\"");
            return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_MALFORMED);
        }

        // Without a gift, this colon ends the identifier: "ball:red:DATA" has colons at 4 and 8,
        // so the identifier is "ball:red".
        int payloadColon = productCode.indexOf(':', firstColon + 1);
        if (payloadColon == -1) {
            Log.d("product code missing second \":\"");
            return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_MALFORMED);
        }

        int dataColon = payloadColon;
        String productIdentifier;
        String giftIdentifier = null;

        // A slash before the second colon separates a gift identifier, which adds one more colon before the data.
        int slashColon = productCode.indexOf('/', firstColon);
        // For "bundle:x/ball:red:DATA" the first colon is at 6 and the next at 13, after the slash
        // at 8. The data then starts after the colon at 17, the product is "bundle:x" and the gift
        // is "ball:red".
        if (slashColon != -1 && slashColon < payloadColon) {
            dataColon = productCode.indexOf(':', payloadColon + 1); // should be the index at which the data starts.
            if (dataColon == -1) {
                Log.d("product code with a gift missing third \":\"");
                return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_MALFORMED);
            }

            productIdentifier = productCode.substring(0, slashColon);
            giftIdentifier = productCode.substring(slashColon + 1, dataColon);
        } else {
            productIdentifier = productCode.substring(0, dataColon);
        }

        String dataCode = productCode.substring(dataColon + 1);

        // The dataCode should be 46 Base64 characters decoding to 34 bytes:
        // 8 bytes  -- amount
        // 4 bytes  -- quantity
        // 1 byte   -- currency enum
        // 1 byte   -- override flag
        // 20 bytes -- SHA-1 digest of the salted identifier and the first 14 bytes

        if (dataCode.length() != 46) {
            Log.d("product code data wrong length(%d)", dataCode.length());
            return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_MALFORMED);
        }

        byte[] data = null;
        try {
            // Any decode exception is swallowed and leaves data null, so bad Base64 is reported by
            // the length check below as ERROR_PRODUCT_CODE_MALFORMED.
            data = Base64.decode(dataCode, 0);
        } catch (Exception ignore) {

        }

        if (data == null || data.length != TOTAL_PRODUCT_CODE_DATA_SIZE) {
            Log.d("product code data malformed");
            return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_MALFORMED);
        }

        // The payload bytes are masked with two bytes of the digest; unmask them.
        for (int i = 0; i < PRODUCT_CODE_PAYLOAD_SIZE; i++) {
            // Byte i is XORed with digest bytes i+14 and i+16, so byte 0 uses bytes 14 and 16 and
            // byte 13 uses bytes 27 and 29. The digest is later computed over these unmasked
            // bytes.
            data[i] = (byte)((data[i] ^ data[i+14] ^ data[i+16]) & 0xFF);
        }

        // These are big-endian values.
        long amount = ((long)(data[0] & 0xFF) << 56)
                + ((long)(data[1] & 0xFF) << 48)
                + ((long)(data[2] & 0xFF) << 40)
                + ((long)(data[3] & 0xFF) << 32)
                + ((long)(data[4] & 0xFF) << 24)
                + ((long)(data[5] & 0xFF) << 16)
                + ((long)(data[6] & 0xFF) << 8)
                + (long)(data[7] & 0xFF);
        // Read as a signed int, so a top byte of 0x80 or more gives a negative quantity, which can
        // only pass when it matches the catalogue or the flag is 1.
        int quantity =  ((data[8] & 0xFF) << 24)
                + ((data[9] & 0xFF) << 16)
                + ((data[10] & 0xFF) << 8)
                + (data[11] & 0xFF);
        byte currencyType = data[12];
        byte overrideUncheckedFlag = data[13];

        // Checked before values()[currencyType] is indexed, so a byte outside the enum cannot
        // throw ArrayIndexOutOfBoundsException.
        if (currencyType < 0 || currencyType >= CurrencyType.values().length) {
            Log.d("Invalid currency type %d", (int) currencyType);
            return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_INVALID);
        }

        // Verify that this item is something we should even have.
        PurchasableItem purchasableItem = createPurchasableItem(save, productIdentifier, CurrencyType.values()[currencyType]);
        if (purchasableItem == null) {
            Log.d("product identifier does not exist: %s", productIdentifier);
            return new PurchasableItemResult(null, ERROR_PRODUCT_DOES_NOT_EXIST);
        }

        PurchasableItem purchasableItemGift = null;
        if (giftIdentifier != null) {
            purchasableItemGift = createPurchasableItem(save, giftIdentifier);
            if (purchasableItemGift == null) {
                Log.d("gift product identifier does not exist: %s", giftIdentifier);
                return new PurchasableItemResult(null, ERROR_PRODUCT_DOES_NOT_EXIST);
            }
        }

        // When the override flag is set, the quantity and price in the code are accepted
        // without comparing them to the application's data.
        if (overrideUncheckedFlag != 1 && overrideUncheckedFlag != 0) {
            Log.d("override not valid: %d", (int) overrideUncheckedFlag);
            return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_INVALID);
        }

        // A flag of 0 requires the code's quantity to equal the current catalogue quantity; a code
        // generated before the catalogue changed fails as out of date.
        if (overrideUncheckedFlag == 0 && purchasableItem.quantity != quantity) {
            Log.d("quantity mismatch: %d vs. %d", purchasableItem.quantity, quantity);
            return new PurchasableItemResult(null, ERROR_PRODUCT_INFORMATION_OUT_OF_DATE);
        }
        // The long amount is compared against the int catalogue price widened to long, and the
        // currency must match by ordinal.
        if (overrideUncheckedFlag == 0 && (currencyType != purchasableItem.currencyType.ordinal() || amount != purchasableItem.getCurrencyAmount(save))) {
            Log.d("price mismatch: %d %d vs. %d %d", amount, (int) currencyType, purchasableItem.getCurrencyAmount(save), purchasableItem.currencyType.ordinal());
            return new PurchasableItemResult(null, ERROR_PRODUCT_INFORMATION_OUT_OF_DATE);
        }

        // Verify our digest
        byte[] productIdentifierBytes = productCode.substring(0, dataColon).getBytes(Charset.forName("UTF-8"));
        try {
            MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
            sha1Digest.update(presalt);
            sha1Digest.update(productIdentifierBytes);
            sha1Digest.update(midsalt);
            sha1Digest.update(data, 0, 14);
            sha1Digest.update(postsalt);
            byte[] digestData = sha1Digest.digest();

            boolean found = true;
            // Every byte is compared, and any single difference clears found; all 20 digest bytes
            // must match for the code to pass.
            for (int i = 0; i < digestData.length; i++) {
                if (data[i + PRODUCT_CODE_PAYLOAD_SIZE] != digestData[i]) {
                    found = false;
                }
            }
            if (found == false) {
                Log.d("digest mismatch");
                return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_INVALID);
            }

        } catch (NoSuchAlgorithmException e) {
            Log.e("Couldn't find SHA-1 hash algorithm", e);
            return new PurchasableItemResult(null, ERROR_PRODUCT_CODE_INVALID);
        }

        // The subclass is chosen by category so energy, refill and quickplay items keep their own
        // behaviour while still using the code's quantity and price.
        PurchasableItem realItem;
        String categoryIdentifier = PurchasableItem.getItemCategoryIdentifier(productIdentifier);
        if (categoryIdentifier.equals("energy")){
            realItem = new EnergyStore.EnergyPurchasableItem();
        }else if (categoryIdentifier.equals("refill")){
            realItem = new EnergyStore.EnergyRefillPurchasableItem();
        }else if (categoryIdentifier.equals("opponent") ||
                categoryIdentifier.equals("oil") ||
                categoryIdentifier.equals("venue")) {
            realItem = new QuickplayItemsStore.QuickplayPurchasableItem();
        }else
             realItem = new PurchasableItem();

        // The long amount is narrowed to int here, keeping only its low 32 bits; a flag of 0 has
        // already required it to equal an int catalogue price.
        realItem.initialize(save, productIdentifier, quantity, CurrencyType.values()[currencyType], (int)amount, purchasableItemGift);

        return new PurchasableItemResult(realItem, null);
    }

    /**
     * Calling getCachedStoreProduct first also creates productCache, so the map exists before the
     * success callback writes to it.
     */
    private static void cacheStoreProduct(final String productIdentifier) {

        if (getCachedStoreProduct(productIdentifier) != null) {
            // We've already loaded the product information.
            return;
        }

        // The state goes to LOADING and is announced before the product is queued, even if a batch
        // is already waiting.
        productLoadState = ProductLoadState.LOADING;
        NotificationCenter.getDefaultCenter().postNotificationOnMainThread(PRODUCTS_LOAD_STATE_CHANGED_NOTIFICATION, null);

        // Queue the product on the main thread; the first queued product starts a request.
        Director.runOnMainThread("cacheStoreProduct1", new Runnable() {
            @Override
            public void run() {

                if (productIDsToFetch == null) {
                    productIDsToFetch = new ArrayList<String>();
                }
                // Only the product that finds the queue empty schedules a request; products added
                // before that request runs join the same batch.
                if (recordProductToFetch(productIDsToFetch, productIdentifier)) {
                    Director.runOnMainThread("cacheStoreProduct2", requestQueuedStoreProducts(0));
                }
            }
        }, false);
    }

    enum ProductFetchDecision {
        REQUEST,
        RETRY,
        GIVE_UP,
    }

    static final int MAX_PRODUCT_FETCH_ATTEMPTS = 240;
    private static final float PRODUCT_FETCH_RETRY_SECONDS = 0.5f;

    // Returns true if the list was empty before this product was recorded.
    static boolean recordProductToFetch(ArrayList<String> pending, String productIdentifier) {
        boolean firstAdd = pending.isEmpty();
        if (!pending.contains(productIdentifier)) pending.add(productIdentifier);
        return firstAdd;
    }

    /**
     * Requests as soon as the purchase service exists, whatever the attempt count. Otherwise it
     * retries only in apps with IAP and while attempt is below 240, so attempt 239 retries and
     * attempt 240 gives up.
     */
    static ProductFetchDecision productFetchDecision(boolean purchaseSharedExists, boolean hasIAP, int attempt) {
        if (purchaseSharedExists) {
            return ProductFetchDecision.REQUEST;
        }
        if (hasIAP && attempt < MAX_PRODUCT_FETCH_ATTEMPTS) {
            return ProductFetchDecision.RETRY;
        }
        return ProductFetchDecision.GIVE_UP;
    }

    // Requests the queued products. While Purchase.sharedInstance() is not yet available and the app has IAP,
    // retries after a delay, up to MAX_PRODUCT_FETCH_ATTEMPTS times.
    private static Runnable requestQueuedStoreProducts(final int attempt) {
        return new Runnable() {
            public void run() {
                // A null queue means the batch was already sent or abandoned by an earlier
                // runnable, so there is nothing left to request.
                if (productIDsToFetch == null) {
                    return;
                }

                ProductFetchDecision decision = productFetchDecision(Purchase.sharedInstance() != null,
                        MainApplication.getMainApplication().hasIAP(), attempt);
                if (decision == ProductFetchDecision.RETRY) {
                    // With 0.5 between tries, the 240 retries wait about 120 in all before giving
                    // up; a new runnable carries the next attempt number.
                    Director.runOnMainThread("cacheStoreProduct2", requestQueuedStoreProducts(attempt + 1), PRODUCT_FETCH_RETRY_SECONDS);
                    return;
                }

                if (decision == ProductFetchDecision.GIVE_UP) {
                    productIDsToFetch = null;
                    productLoadState = ProductLoadState.FAILED;
                    NotificationCenter.getDefaultCenter().postNotificationOnMainThread(PRODUCTS_LOAD_STATE_CHANGED_NOTIFICATION, null);
                    return;
                }

                String[] productIdentifiers = new String[productIDsToFetch.size()];
                productIDsToFetch.toArray(productIdentifiers);
                // The queue is cleared before the request is sent, so products recorded while the
                // store replies start a new batch.
                productIDsToFetch = null;

                // Request that our store provide information about the requested products.
                Purchase.sharedInstance().requestProducts(productIdentifiers, new Purchase.RequestProductCallback() {
                    @Override
                    public void requestProductsSucceeded(Purchase.ProductInfo[] products) {
                        // Cache the response
                        synchronized (productCacheLock) {
                            for (Purchase.ProductInfo product : products) {
                                // Replies are stored by the store's own id, which
                                // getCachedStoreProduct is later asked for using each item's name
                                // inside its category.
                                productCache.put(product.id, product);
                            }
                        }
                        productLoadState = ProductLoadState.LOADED;
                        NotificationCenter.getDefaultCenter().postNotificationOnMainThread(PRODUCTS_LOAD_STATE_CHANGED_NOTIFICATION, null);
                    }

                    @Override
                    public void requestProductsFailed(String error) {
                        Log.w("Unable to fetch products: %s", error);
                        // Leaves the cache untouched; the FAILED state makes the next
                        // getCurrencyAmount or getIAPProduct call start a new lookup.
                        productLoadState = ProductLoadState.FAILED;
                        NotificationCenter.getDefaultCenter().postNotificationOnMainThread(PRODUCTS_LOAD_STATE_CHANGED_NOTIFICATION, null);
                    }
                });
            }
        };
    }

    /**
     * Returns null for an unknown product; creating the map under the same lock keeps it from
     * being made twice.
     */
    private static Purchase.ProductInfo getCachedStoreProduct(String productIdentifier) {
        synchronized (productCacheLock) {
            if (productCache == null) {
                productCache = new HashMap<String, Purchase.ProductInfo>();
            }
            return productCache.get(productIdentifier);
        }
    }
}
