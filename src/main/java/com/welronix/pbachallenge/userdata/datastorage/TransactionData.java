/*
 * Records one store transaction: an identifier, an optional date, a USD price and item quantities.
 * Quantities are held as SecureValue entries in an Android SparseArray keyed by item id. The class
 * implements PLSavable by hand: saveState writes the contents as two parallel arrays, and
 * initWithStateLoader reads them back and rejects arrays of different lengths. addContents adds
 * quantities per item, and equals and hashCode cover the identifier, the contents in key order,
 * the date and the price.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import android.util.SparseArray;

import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.ObjectUtil;

import java.util.Date;

/**
 * Represents a single transaction that the user has performed, such as buying items in the store.
 */
public class TransactionData implements PLSavable {
	/**
	 * The item id to use in contents for premium currency.
	 */
	public static final int PREMIUM_CURRENCY_ITEM_ID = -1;
	/**
	 * The item id to use in contents for basic currency.
	 */
	public static final int BASIC_CURRENCY_ITEM_ID = -2;
	/**
	 * Required when loading, so a saved transaction must always include it.
	 */
	public String identifier;
	public Date transactionDate;
	/**
	 * Defaults to 0 when it is missing from loaded data.
	 */
	public float priceInUSD;
	public SparseArray<SecureValue> contents;
	
	public TransactionData(String identifier, Date transactionDate, float priceInUSD){
		this.identifier = identifier;
		this.transactionDate = transactionDate;
		this.priceInUSD = priceInUSD;
		contents = new SparseArray<SecureValue>();
	}
	
	/**
	 * Leaves every field unset, so contents stays null until initWithStateLoader fills it; no
	 * other method may be called before that.
	 */
	public TransactionData(PLStateLoader loader){
		
	}
	
	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		saver.putString("Identifier", identifier);
		// A null date is omitted, and loading then falls back to the null default.
		if (transactionDate != null) saver.putDate("TransactionDate",transactionDate);
		saver.putFloat("PriceInUSD", priceInUSD);
		// SparseArray keeps its keys in ascending order, so keys are written in ascending order.
		int count = contents.size();
		{
			// Contents are always written as two parallel arrays, so keys[i] pairs with values[i].
			Integer[] ids = new Integer[count];
			Object[] values = new Object[count];
			for(int i = 0; i < count; ++i){
				ids[i] = contents.keyAt(i);
				values[i] = contents.valueAt(i);
			}
			saver.putArray("keys", ids);
			saver.putArray("values", values);
		}
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		identifier = loader.getRequiredString("Identifier");
		transactionDate = loader.getDate("TransactionDate", null);
		priceInUSD = loader.getFloat("PriceInUSD", 0);

		Object[] keys = loader.getRequiredArray("keys");
		Object[] values = loader.getRequiredArray("values");
		// Arrays of unequal length would pair items with the wrong quantities: three keys with two
		// values throw instead of loading.
		if(keys == null || values == null || keys.length != values.length)
			throw new StateSaverException("Transaction has missing/malformed data");
		int count = keys.length;

		contents = new SparseArray<SecureValue>(count);
		for(int i = 0; i < count; ++i){
			// Each key must load as an Integer and each value as a SecureValue, or the cast
			// throws.
			contents.put((Integer)keys[i], (SecureValue)values[i]);
		}
	}

	/**
	 * A missing item counts as 0. With item -1 at 100, addContents(-1, 50) stores a new
	 * SecureValue of 150 in place of the old one.
	 */
	public void addContents(int itemId, int quantityReceived) {
		SecureValue val = contents.get(itemId);
		int prevQuantity = ((val == null) ? 0: val.get());
		contents.put(itemId, new SecureValue(prevQuantity + quantityReceived));
	}
	
	/**
	 * An item that is absent reads as 0 rather than null.
	 */
	public int get(int itemId){
		SecureValue val = contents.get(itemId);
		if(val == null)
			return 0;
		return val.get();
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof TransactionData))
			return false;
		TransactionData td = (TransactionData)o;

		if(!identifier.equals(td.identifier))
			return false;

		int count = contents.size();
		if(td.contents.size() != count)
			return false;
		// Comparing by index works because both SparseArrays hold their keys in ascending order,
		// so equal maps line up position by position.
		for(int i = 0; i < count; ++i){
			if(td.contents.keyAt(i) != contents.keyAt(i) || !ObjectUtil.isEqual(td.contents.valueAt(i), contents.valueAt(i)))
				return false;
		}

		if(!ObjectUtil.isEqual(transactionDate, td.transactionDate))
			return false;
		if(priceInUSD != td.priceInUSD)
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		// Folds each key and its raw quantity in key order with a factor of 31. For contents {-1:
		// 100}, the hash is (0*31 - 1)*31 + 100 = 69, which is then XORed with the identifier,
		// date and price hashes.
		int contentsHash = 0;
		for(int i = 0; i < contents.size(); ++i){
			SecureValue val = contents.valueAt(i);
			contentsHash = contentsHash * 31 + contents.keyAt(i);
			contentsHash = contentsHash * 31 + ((val == null) ? 0 : val.get());
		}
		int ret = identifier.hashCode() ^ contentsHash;
		ret ^= (transactionDate == null)? 0 : transactionDate.hashCode();
		ret ^= Float.floatToIntBits(priceInUSD);
		return ret;
	}
}
