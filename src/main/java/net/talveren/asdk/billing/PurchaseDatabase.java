/*
 * Keeps a local SQLite record of in-app purchases in two tables: orderHistory, keyed by order id,
 * and jsonHistory, which holds the raw purchase JSON and its signature under a numeric jsonId.
 * queryJSONRow follows an order's stored jsonId to the jsonHistory row with that id, so a lookup
 * only succeeds when insertOrder was given an id that insertJSON returned. getUncompletedPurchase
 * walks every order, resolves its JSON and keeps only orders that belong to the local user, whose
 * state is one of two resource strings, and that pass the optional coin-product filter. The public
 * instance methods are synchronized and share one writable connection opened in the constructor.
 */
package net.talveren.asdk.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseDatabase {

    private static final String TAG = "PurchaseDatabase";

    /** database name */
    private static final String DATABASE_NAME = "purchase.db";

    /** Database version */
    private static final int DATABASE_VERSION = 1;

    /** table name (orderHistory) */
    private static final String PURCHASE_ORDER_HISTORY_TABLE_NAME = "orderHistory";

    /** table name (jsonHistory) */
    private static final String PURCHASE_JSON_HISTORY_TABLE_NAME = "jsonHistory";

    /** column names (orderHistory) */
    public static final String[] ORDER_HISTORY_COLUMNS = {
            "_id",
            "productId",
            "productName",
            "state",
            "purchaseTime",
            "jsonId"
    };
    
    /**
     * Positions within ORDER_HISTORY_COLUMNS; they also address cursor columns from
     * queryOrderHistoryItem, because it projects that array in this order, even though the CREATE
     * TABLE statement lists state before productId.
     */
    public static final int ORDER_ID_INDEX = 0;
    public static final int PRODUCT_ID_INDEX = 1;
    public static final int PRODUCT_NAME_INDEX = 2;
    public static final int STATE_INDEX = 3;
    public static final int PURCHASE_TIME_INDEX = 4;
    public static final int ORDER_JSON_ID_INDEX = 5;
    
    /** column names (jsonHistory) */
    public static final String[] JSON_HISTORY_COLUMNS = {
            "jsonId",
            "json",
            "signature"
    };
    
    /**
     * Positions within JSON_HISTORY_COLUMNS; they match the cursor from queryJSONRow because
     * columnStringOf keeps the array order.
     */
    public static final int JSON_ID_INDEX = 0;
    public static final int JSON_INDEX = 1;
    public static final int SIGNATURE_INDEX = 2;

    /**
     * Creates both tables the first time the database file is opened and handles version changes.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * 
         * @param context
         */
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // For target version 1 nothing is migrated; any other target version drops both tables
            // and recreates them empty, discarding every stored order and JSON row.
            switch (newVersion) {
            case 1:
                break;
                
            default:
                GLog.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_ORDER_HISTORY_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_JSON_HISTORY_TABLE_NAME);
                createPurchaseTable(db);
            }
        }

        /**
         * Create table as PURCHASE_ORDER_HISTORY_TABLE_NAME and PURCHASE_JSON_HISTORY_TABLE_NAME
         * @param db
         */
        private void createPurchaseTable(SQLiteDatabase db) {
            // _id is a TEXT primary key holding the order id, so a later replace with the same
            // order id overwrites that order's row.
            db.execSQL("CREATE TABLE " + PURCHASE_ORDER_HISTORY_TABLE_NAME + "(" 
                    + ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + " TEXT PRIMARY KEY, "  
                    + ORDER_HISTORY_COLUMNS[STATE_INDEX] + " TEXT, "
                    + ORDER_HISTORY_COLUMNS[PRODUCT_ID_INDEX] + " TEXT, "
                    + ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX] + " TEXT, "
                    + ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX] + " INTEGER,"
                    + ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX] + " INTEGER)");
    		
            
            // jsonId is AUTOINCREMENT and insertJSON never supplies it, so every insert gets a
            // fresh id.
            db.execSQL("CREATE TABLE " + PURCHASE_JSON_HISTORY_TABLE_NAME + "(" 
                    + JSON_HISTORY_COLUMNS[JSON_ID_INDEX] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + JSON_HISTORY_COLUMNS[JSON_INDEX] + " TEXT, " 
                    + JSON_HISTORY_COLUMNS[SIGNATURE_INDEX] + " TEXT)");
        }
    }
    

    /** database helper */
    private DatabaseHelper mDatabaseHelper;

    /** Database */
    private SQLiteDatabase mDb;

    private Context mContext;
    
    /**
     * 
     * @param context
     */
    public PurchaseDatabase(Context context) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(context);
        // Opening here may run onCreate; this handle serves every later call until close.
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public synchronized void close() {
        // mDb belongs to this helper, so it is closed too, and later calls on this instance would
        // use a closed handle.
        mDatabaseHelper.close();
    }

    /**
     * insert or replace an order history row.
     * @param orderId
     */
    public synchronized void insertOrder(String orderId, String productId, String productName, String state, long purchaseTime, long jsonId) {
        ContentValues values = new ContentValues();
        values.put(ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX], orderId);
        values.put(ORDER_HISTORY_COLUMNS[PRODUCT_ID_INDEX], productId);
        values.put(ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX], productName);
        values.put(ORDER_HISTORY_COLUMNS[STATE_INDEX], state);
        values.put(ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX], purchaseTime);
        values.put(ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX], jsonId);

        // replace deletes any existing row with the same order id and then inserts; a -1 failure
        // is only logged, and the caller gets no result.
        if(mDb.replace(PURCHASE_ORDER_HISTORY_TABLE_NAME, null, values) == -1){
        	GLog.w(TAG, "order insertion failed.");
        }
    }

    /**
     * insert or replace a purchase json row.
     * @param purchaseData
     * @param signature
     * @return row id, or -1 on failure.
     */
    public synchronized long insertJSON(String purchaseData, String signature) {
        ContentValues values = new ContentValues();
        values.put(JSON_HISTORY_COLUMNS[JSON_INDEX], purchaseData);
        values.put(JSON_HISTORY_COLUMNS[SIGNATURE_INDEX], signature);
        
        // Returns the new autoincremented jsonId (for example 7), which is the value an order row
        // must store to be found by queryJSONRow.
        return mDb.replace(PURCHASE_JSON_HISTORY_TABLE_NAME, null, values);
    }

    /**
     * update purchase state
     * @param orderId
     * @param purchaseState
     */
    public synchronized void updatePurchaseState(String orderId, String purchaseState) {
        ContentValues values = new ContentValues();
        values.put(ORDER_HISTORY_COLUMNS[STATE_INDEX], purchaseState);

        String where = ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?";
        String[] args = {orderId};

        // When no row has this order id, nothing changes and no error is raised; the affected-row
        // count is ignored.
        mDb.update(PURCHASE_ORDER_HISTORY_TABLE_NAME, values, where, args);
    }

    /**
     * query all order history items.
     * @return
     */
    public synchronized Cursor queryAllOrderHistoryItem() {
        // Returns a cursor over all orders in no defined order, or null on SQLiteException; the
        // caller must close it.
        return queryOrderHistoryItem(null, null, null, null, null);
    }

    /**
     * query all order history items order by timestamp desc.
     * @return
     */
    public synchronized Cursor queryAllOrderHistoryItemOrderByTimeStamp() {
        // Sorts by purchaseTime descending, so the newest purchase comes first.
        return queryOrderHistoryItem(null, null, null, null, ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX] + " Desc");
    }
    
    /** 
     * query order history
     * @param selection
     * @param selectionArgs
     * @param groupBy
     * @param having
     * @param orderBy
     * @return
     */
    private Cursor queryOrderHistoryItem(String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        Cursor cur = null;
        try {
            // Projects ORDER_HISTORY_COLUMNS so the *_INDEX constants address the cursor; on
            // SQLiteException the error is logged and null is returned.
            cur = mDb.query(PURCHASE_ORDER_HISTORY_TABLE_NAME, ORDER_HISTORY_COLUMNS,
                selection, selectionArgs, groupBy, having, orderBy);
        } catch (SQLiteException e) {
            GLog.printStackTrace(TAG, e);
        }
        return cur;
    }

    /**
     * Joins names with commas, e.g. {"jsonId","json","signature"} gives "jsonId,json,signature";
     * an empty array gives an empty string.
     */
    private String columnStringOf(String[] columns) {
        String columnStr = "";
        for (String column : columns) {
            columnStr += column + ",";
        }
        if (columnStr.endsWith(",")) {
            columnStr = columnStr.substring(0, columnStr.length() - 1);
        }
        return columnStr;
    }

    /**
     * query JSON Row. 
     * Search jsonId from orderHistroy using orderId.
     * Search json value from jsonHistory using jsonId.
     * @param orderId
     * @return Cursor which has only one row, or null.
     */
    public synchronized Cursor queryJSONRow(String orderId) {
        Cursor cur = null;
        try {
            // Step one: read the jsonId stored on the order row with this order id.
            Cursor orderCur = mDb.rawQuery("SELECT " + ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX] + 
                " FROM " + PURCHASE_ORDER_HISTORY_TABLE_NAME + 
                " WHERE " + ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?", new String[] {orderId});
            orderCur.moveToFirst();
            String jsonId = null;
            // With no matching order, jsonId stays null and the method returns null; otherwise the
            // INTEGER is read as text, e.g. 7 becomes "7", for use as a bind argument.
            if (orderCur.getCount() != 0) {
                jsonId = orderCur.getString(0);
            }
            orderCur.close();

            if (jsonId != null) {
                // Step two: the cursor is returned positioned before its first row. The caller
                // must close it. Null is returned when the JSON row is missing (insertJSON failed)
                // and on SQLiteException.
                cur = mDb.rawQuery("SELECT " + columnStringOf(JSON_HISTORY_COLUMNS) + 
                    " FROM " + PURCHASE_JSON_HISTORY_TABLE_NAME + 
                    " WHERE " + JSON_HISTORY_COLUMNS[JSON_ID_INDEX] + "=?", new String[] {jsonId});
                if (cur.getCount() == 0) {
                    cur.close();
                    cur = null;
                }
            }
        } catch (SQLiteException e) {
            GLog.printStackTrace(TAG, e);
        }
        return cur;
    }

    /**
     * determine whether uncompleted local payment order exists.
     * @return true if an uncompleted local payment order exists.
     */
    public synchronized boolean hasUncompletedLocalPaymentOrder() {
        // getUncompletedLocalPaymentPurchase returns null rather than an empty list when nothing
        // matches, so a null check is enough.
        return (getUncompletedLocalPaymentPurchase() != null);
    }
    
    /**
     * get purchases of uncompleted local payment order.
     * @return uncompleted local payment purchases.
     */
    public synchronized List<Purchase> getUncompletedLocalPaymentPurchase() {
    	return getUncompletedPurchase(false);
    }
    
    /**
     * get uncompleted purchases.
     * @return uncompleted purchases.
     */
    public synchronized List<Purchase> getUncompletedPurchase(boolean isIncludeGreeCoin) {
        // Stays null until the first match, so callers get null, never an empty list, when nothing
        // qualifies.
        List<Purchase> uncompletedPurchases = null;
        Cursor orderHistoryCursor = queryAllOrderHistoryItem();
        if (orderHistoryCursor != null) {
            try {
                while (orderHistoryCursor.moveToNext()) {
                    String orderId = orderHistoryCursor.getString(ORDER_ID_INDEX);
                    // Runs one nested query per order; it re-enters this object's monitor, which
                    // Java allows for synchronized methods.
                    Cursor jsonCursor = queryJSONRow(orderId);
                    if (jsonCursor != null) {
                        try {
                            jsonCursor.moveToFirst();
                            String json = jsonCursor.getString(JSON_INDEX);
                            if (isMyOrder(orderId, json)) {
                                String state = orderHistoryCursor.getString(STATE_INDEX);
                                if (isUncompletedOrder(mContext, state)) {
                                	// With isIncludeGreeCoin false, orders whose product id
                                	// BillingChecker classifies as a coin product are skipped.
                                	if(isIncludeGreeCoin || !BillingChecker.isGreeCoinProductId(orderHistoryCursor.getString(PRODUCT_ID_INDEX))){
	                                    if (uncompletedPurchases == null) {
	                                        uncompletedPurchases = new ArrayList<Purchase>();
	                                    }
	                                    // The Purchase constructor can throw JSONException; the
	                                    // catch below skips just that order and the loop
	                                    // continues.
	                                    Purchase purchase = new Purchase("inapp", json, jsonCursor.getString(SIGNATURE_INDEX));
	                                    uncompletedPurchases.add(purchase);
                                	}
                                }
                            }
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                        } finally {
                            // Closes the per-order cursor on success, skip or exception alike.
                            jsonCursor.close();
                        }
                    }
                }
            } finally {
            	orderHistoryCursor.close();
            }
        }
        return uncompletedPurchases;
    }
    
    public static boolean isUncompletedOrder(Context context, String state){
        // A null state is never uncompleted; otherwise the state must equal one of the two
        // resource strings as resolved through this context.
        return (state != null) && (state.equals(context.getString(RR.string("gree_order_state_sending"))) || state.equals(context.getString(RR.string("gree_order_state_connection_error"))));
    }
    
    /**
     * set product name of all purchases without a name from ProductList.
     */
    public synchronized void updateProductNames() {
        Cursor purchaseCursor = queryAllOrderHistoryItem();
        if (purchaseCursor != null) {
            // Names are gathered first and written only after the cursor is closed, so no update
            // runs while the order cursor is open.
            HashMap<String,String> nameMap = new HashMap<String,String>();
            while (purchaseCursor.moveToNext()) {
                // Only rows whose productName is NULL get a name from ProductList.
                if(purchaseCursor.getString(PRODUCT_NAME_INDEX) == null){
                    nameMap.put(purchaseCursor.getString(ORDER_ID_INDEX), ProductList.getName(purchaseCursor.getString(PRODUCT_ID_INDEX)));
                }
            }
            purchaseCursor.close();
            
            for (Map.Entry<String, String> entry : nameMap.entrySet()) {
                updateProductName(entry.getKey(), entry.getValue());
            }
        }
    }
    
    /**
     * Check whether my millionware order exists.
     * @return True, if my millionware order exists.
     */
    public static boolean isMyOrder(String orderId, String json) {
        boolean isFound = false;
        try {
            // A null order id or null JSON yields false without parsing.
            if ((orderId != null) && (json != null)) {
                JSONObject jsonObject = new JSONObject(json);
                // JSON without an "orders" key is treated as one order object; with it, each array
                // element is checked until one matches, e.g. orderId "B" in
                // {"orders":[{"orderId":"A"},{"orderId":"B"}]} matches the second element.
                if (!jsonObject.has("orders")) {
                    GLog.d("PurchaseDatabase", "new format order");
                    // new format order
                    isFound = isMyOrderImpl(orderId, jsonObject);
                } else {
                    // old format order
                    JSONArray jsonArray = jsonObject.getJSONArray("orders");
                    int total = jsonArray.length();
                    GLog.d("PurchaseDatabase", "old format order count : " + total);
                    for (int i=0; i<total; ++i) {
                        jsonObject = jsonArray.getJSONObject(i);
                        isFound = isMyOrderImpl(orderId, jsonObject);
                        if (isFound == true) {
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is logged and returns false.
            GLog.e("PurchaseDatabase", e.getMessage());
        }
        return isFound;
    }
    
    /**
     * Implements isMyOrder function.
     * @param orderId Check order id.
     * @param jsonObject Order json object.
     * @return True, if my millionware order exists.
     */
    private static boolean isMyOrderImpl(String orderId, JSONObject jsonObject) {
        boolean isFound = false;
        try{
            // A missing "orderId" makes getString throw, which is caught below and returns false.
            if (orderId.equals(jsonObject.getString("orderId"))){
                String payload = null;
                // A missing developerPayload counts as a match; a present payload must contain the
                // local user id as a substring, e.g. payload "uid=123;x" with user id "123"
                // matches.
                try{
                	payload = jsonObject.getString("developerPayload");
                }catch(Throwable t){
                	payload = null;
                }
                if(payload == null){
                	isFound = true;
                }else if(payload.contains(GreePlatform.getLocalUserId())){
                	isFound = true;
                }
            }
        } catch (JSONException e) {
            GLog.e("PurchaseDatabase", e.getMessage());
        }
        return isFound;
    }
    
    /**
     * Sets productName on the row with this order id; a missing row changes nothing.
     */
    private synchronized void updateProductName(String orderId, String productName) {
        ContentValues values = new ContentValues();
        values.put(ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX], productName);

        String where = ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?";
        String[] args = {orderId};

        mDb.update(PURCHASE_ORDER_HISTORY_TABLE_NAME, values, where, args);

    }
    
}
