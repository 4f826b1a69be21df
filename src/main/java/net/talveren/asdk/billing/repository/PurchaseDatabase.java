/*
 * Stores purchase records in a local SQLite database with two tables: an order table keyed by
 * order id, and a table holding each receipt's JSON and signature under an auto-increment jsonId.
 * Writes go through insertJSON first, whose returned row id is then passed to insertOrder as the
 * link, and state updates match on order id. Readers resolve each order's receipt through
 * queryJSONRow and keep only orders that ReceiptChecker.isMyOrder accepts, rebuilding Purchase
 * objects from the stored JSON and signature. The public instance methods lock on the instance,
 * and the connection can be closed and reopened with openWritable or openReadable between uses.
 */
package net.talveren.asdk.billing.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.billing.api.ProductList;
import net.talveren.asdk.billing.model.PurchaseHistoryItem;
import net.talveren.asdk.billing.util.BillingChecker;
import net.talveren.asdk.billing.util.ReceiptChecker;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

import org.json.JSONException;

public class PurchaseDatabase {

    private static final String TAG = "PurchaseDatabase";

    /**
     * Current connection. Closing the helper closes it, and openWritable or openReadable replace
     * it when it is no longer open.
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper mDatabaseHelper;

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "purchase.db";
    private static final String PURCHASE_ORDER_HISTORY_TABLE_NAME = "orderHistory";
    private static final String PURCHASE_JSON_HISTORY_TABLE_NAME = "jsonHistory";
    /**
     * The array order matches the *_INDEX constants, and queries use these arrays as projections,
     * so cursor column positions equal those constants. The _id column holds the order id as text.
     */
    public static final String[] ORDER_HISTORY_COLUMNS = {"_id", "productId", "productName", "state", "purchaseTime", "jsonId"};
    public static final String[] JSON_HISTORY_COLUMNS = {"jsonId", "json", "signature"};

    public static final int ORDER_ID_INDEX = 0;
    public static final int PRODUCT_ID_INDEX = 1;
    public static final int PRODUCT_NAME_INDEX = 2;
    public static final int STATE_INDEX = 3;
    public static final int PURCHASE_TIME_INDEX = 4;
    public static final int ORDER_JSON_ID_INDEX = 5;
    public static final int JSON_ID_INDEX = 0;
    public static final int JSON_INDEX = 1;
    public static final int SIGNATURE_INDEX = 2;

    private ReceiptChecker mReceiptChecker;

    /**
     * Opens a writable connection at once, which creates both tables on first use through
     * DatabaseHelper.onCreate.
     */
    public PurchaseDatabase(Context context) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
        mReceiptChecker = new ReceiptChecker();
    }

    /**
     * Lets tests supply their own ReceiptChecker; otherwise the same as the public constructor.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    PurchaseDatabase(Context context, ReceiptChecker receiptChecker) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
        mReceiptChecker = receiptChecker;
    }

    public synchronized void close() {
        mDatabaseHelper.close();
    }

    public synchronized void openWritable() {
        // An existing open connection is reused as it is; a new one is opened only when there is
        // none or it was closed.
        if(mDb == null || !mDb.isOpen()) {
            mDb = mDatabaseHelper.getWritableDatabase();
        }
    }

    public synchronized void openReadable() {
        if(mDb == null || !mDb.isOpen()) {
            mDb = mDatabaseHelper.getReadableDatabase();
        }
    }

    public synchronized void insertOrder(String orderId, String productId, String productName, String state, long timeStamp, long jsonId) {
        ContentValues cValues = new ContentValues();
        cValues.put(ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX], orderId);
        cValues.put(ORDER_HISTORY_COLUMNS[PRODUCT_ID_INDEX], productId);
        cValues.put(ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX], productName);
        cValues.put(ORDER_HISTORY_COLUMNS[STATE_INDEX], state);
        cValues.put(ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX], timeStamp);
        cValues.put(ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX], jsonId);
        // replace inserts the row, or deletes and re-inserts it when an order with the same _id
        // exists, so storing an order twice keeps the latest values. A -1 result means failure and
        // is only logged.
        long result = mDb.replace(PURCHASE_ORDER_HISTORY_TABLE_NAME, null, cValues);
        if (result == -1) {
            GLog.w(TAG, "order insertion failed.");
        }
    }

    public synchronized long insertJSON(String json, String signature) {
        ContentValues cValues = new ContentValues();
        cValues.put(JSON_HISTORY_COLUMNS[JSON_INDEX], json);
        cValues.put(JSON_HISTORY_COLUMNS[SIGNATURE_INDEX], signature);
        // Returns the new jsonId produced by AUTOINCREMENT, or -1 if the write fails; callers pass
        // it to insertOrder as the link to this receipt.
        return mDb.replace(PURCHASE_JSON_HISTORY_TABLE_NAME, null, cValues);
    }

    public synchronized void updatePurchaseState(String orderId, String state) {
        ContentValues cValues = new ContentValues();
        cValues.put(ORDER_HISTORY_COLUMNS[STATE_INDEX], state);
        String[] whereArgs = {orderId};
        // Only the row whose order id matches is changed; an unknown order id changes nothing.
        mDb.update(PURCHASE_ORDER_HISTORY_TABLE_NAME, cValues, ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?", whereArgs);
    }

    public synchronized Cursor queryAllOrderHistoryItem() {
        return queryOrderHistoryItem(null, null, null, null, null);
    }

    /**
     * Adds one page of the caller's own orders to the given list, newest first, and returns
     * whether the cursor still holds another order row after the page. Orders without a receipt
     * row or rejected by isMyOrder are passed over and do not count toward offset or limit.
     */
    public boolean queryOrderHistoryItemOrderByTimeStamp(@NonNull ArrayList<PurchaseHistoryItem> purchaseHistoryItems, int offset, int limit, @Nullable String[] selectionArgs) {
        synchronized (this) {
            // A non-null selectionArgs excludes rows whose state equals either value, so it must
            // hold exactly two entries.
            String selection = selectionArgs != null ? "not " + ORDER_HISTORY_COLUMNS[STATE_INDEX] + " in (?, ?)" : null;
            Cursor c = queryOrderHistoryItem(selection, selectionArgs, null, null, ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX] + " Desc");
            if (c != null) {
                // Example: offset 2 and limit 3 give offsetCount 5. The first two own orders raise
                // myOrderCount to 1 and 2 but are skipped, since offset is not below it. The
                // third, fourth and fifth are added, raising offset to 5, which ends the loop.
                int offsetCount = offset + limit;
                int myOrderCount = 0;
                while (offset < offsetCount && c.moveToNext()) {
                    String orderId = c.getString(ORDER_ID_INDEX);

                    Cursor jsonRow = queryJSONRow(orderId);
                    if (jsonRow != null) {
                        jsonRow.moveToFirst();
                        try {
                            String receipt = jsonRow.getString(JSON_INDEX);
                            if (mReceiptChecker.setReceipt(receipt).isMyOrder(orderId)) {
                                myOrderCount++;
                                // skip own orders until the requested offset is reached
                                if (offset < myOrderCount) {
                                    offset++;
                                    purchaseHistoryItems.add(new PurchaseHistoryItem(c.getString(PurchaseDatabase.ORDER_ID_INDEX),
                                            c.getString(PurchaseDatabase.PRODUCT_ID_INDEX),
                                            c.getString(PurchaseDatabase.PRODUCT_NAME_INDEX),
                                            c.getString(PurchaseDatabase.STATE_INDEX),
                                            c.getLong(PurchaseDatabase.PURCHASE_TIME_INDEX)));
                                }
                            }
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                        }
                        // Closed after each row so that receipt cursors do not pile up while the
                        // outer cursor is read.
                        jsonRow.close();
                    }
                }

                // This counts any remaining row, whether or not it would pass the receipt check.
                boolean hasNext = c.moveToNext();
                c.close();
                return hasNext;
            }
        }
        return false;
    }

    /**
     * Returns null instead of throwing when SQLite fails, so every caller checks for null.
     */
    private Cursor queryOrderHistoryItem(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        Cursor cursor = null;
        try {
            cursor = mDb.query(PURCHASE_ORDER_HISTORY_TABLE_NAME, ORDER_HISTORY_COLUMNS, selection, selectionArgs, groupBy, having, orderBy);
        } catch (SQLiteException e) {
            GLog.printStackTrace(TAG, e);
        }
        return cursor;
    }

    /**
     * Joins the names with commas and drops the trailing one. Example: {"jsonId", "json",
     * "signature"} gives "jsonId,json,signature"; an empty array gives an empty string.
     */
    private String columnStringOf(String[] columns){
        String result = "";
        for(String column : columns){
            result += column + ",";
        }
        if(result.endsWith(",")){
            result = result.substring(0, result.length() -1 );
        }
        return result;
    }

    /**
     * Two-step lookup: first the order's jsonId, then the jsonHistory row. Returns null when the
     * order is unknown, its jsonId is null or has no jsonHistory row, or SQLite throws. The
     * caller owns the returned cursor, which has not been positioned yet. Its columns follow
     * JSON_HISTORY_COLUMNS.
     */
    public synchronized Cursor queryJSONRow(String orderId) {

        Cursor result = null;

        try {
            String sql = "SELECT " + ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX] + " FROM " + PURCHASE_ORDER_HISTORY_TABLE_NAME +
                    " WHERE " + ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?";
            Cursor c = mDb.rawQuery(sql, new String[] {String.valueOf(orderId)});
            c.moveToFirst();
            String jsonId = null;
            // With no matching order, jsonId stays null, so the second query is skipped and null
            // is returned.
            if(c.getCount() != 0) {
                jsonId = c.getString(0);
            }
            c.close();

            if(jsonId != null) {

                sql = "SELECT " + columnStringOf(JSON_HISTORY_COLUMNS) + " FROM " + PURCHASE_JSON_HISTORY_TABLE_NAME +
                        " WHERE " + JSON_HISTORY_COLUMNS[JSON_ID_INDEX] + "=?";


                result = mDb.rawQuery(sql, new String[] {jsonId});
                // An existing jsonId with no receipt row also yields null rather than an empty
                // cursor, so callers only have to check for null.
                if (result.getCount() == 0) {
                    result.close();
                    result = null;
                }
            }
        } catch (SQLiteException e) {
            GLog.printStackTrace(TAG, e);
        }
        return result;
    }

    @NonNull
    public synchronized List<Purchase> getUncompletedLocalPaymentPurchase() {
        // Leaves out orders whose product id BillingChecker flags as a coin product.
        return getUncompletedPurchase(false);
    }

    /**
     * Rebuilds a Purchase for each own order whose state isUncompletedOrder accepts. With
     * isGreeCoin false, orders whose product id BillingChecker.isGreeCoinProductId flags are left
     * out. Returns an empty list, never null, when nothing qualifies or the query fails.
     */
    @NonNull
    public synchronized List<Purchase> getUncompletedPurchase(boolean isGreeCoin) {
        List<Purchase> result = new ArrayList<>();
        Cursor cursor = queryAllOrderHistoryItem();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String orderId = cursor.getString(ORDER_ID_INDEX);

                    Cursor jsonRow = queryJSONRow(orderId);
                    if (jsonRow == null) continue;
                    try {
                        jsonRow.moveToFirst();
                        String receipt = jsonRow.getString(JSON_INDEX);
                        // A continue inside the try still runs the finally block, so the receipt
                        // cursor is closed on every path.
                        if (!mReceiptChecker.setReceipt(receipt).isMyOrder(orderId)) continue;

                        String state = cursor.getString(STATE_INDEX);
                        if (isUncompletedOrder(mContext, state)) {
                            if (isGreeCoin || !BillingChecker.isGreeCoinProductId(cursor.getString(PRODUCT_ID_INDEX))) {
                                String signature = jsonRow.getString(SIGNATURE_INDEX);

                                // Built from the stored original JSON and signature, so the
                                // Purchase carries the receipt as it was saved.
                                Purchase purchase = new Purchase(receipt, signature);
                                result.add(purchase);
                            }
                        }
                    } catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                    } finally {
                        jsonRow.close();
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * States are stored as localized resource text, so they are compared with the same resource
     * strings. Only the sending and connection-error texts count as uncompleted, and a null state
     * gives false.
     */
    public static boolean isUncompletedOrder(Context context, String state) {
        return state != null && (
                state.equals(context.getString(RR.string("gree_order_state_sending")))
                        || state.equals(context.getString(RR.string("gree_order_state_connection_error"))));
    }

    /**
     * Fills in names only for orders whose product name is null, looking them up with
     * ProductList.getName by product id.
     */
    public void updateProductNames() {
        synchronized(this) {
            Cursor cursor = queryAllOrderHistoryItem();
            if(cursor != null) {
                Map<String, String> nameMap = new HashMap<String, String>();
                while(cursor.moveToNext()) {
                    if(cursor.getString(PurchaseDatabase.PRODUCT_NAME_INDEX) == null) {
                        nameMap.put(cursor.getString(PurchaseDatabase.ORDER_ID_INDEX), ProductList.getName(cursor.getString(PurchaseDatabase.PRODUCT_ID_INDEX)));
                    }
                }
                // The updates run only after this cursor is closed, so the table is not written
                // while it is still being read.
                cursor.close();

                for(Map.Entry<String, String> entry : nameMap.entrySet()) {
                    updateProductName(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private synchronized void updateProductName(String orderId, String productName) {
        ContentValues cValues = new ContentValues();
        cValues.put(ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX], productName);
        String[] whereArgs = {orderId};
        mDb.update(PURCHASE_ORDER_HISTORY_TABLE_NAME, cValues, ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?", whereArgs);
    }

    @NonNull
    List<Purchase> getPurchasesWithStatusString(String statusString) {
        List<Purchase> result = new ArrayList<>();
        Cursor cursor = queryOrderHistoryItem(PurchaseDatabase.ORDER_HISTORY_COLUMNS[PurchaseDatabase.STATE_INDEX] + "=?",
                new String[] {statusString}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String orderId = cursor.getString(PurchaseDatabase.ORDER_ID_INDEX);

                    Cursor jsonRow = queryJSONRow(orderId);
                    if (jsonRow == null) continue;
                    try {
                        jsonRow.moveToFirst();
                        String receipt = jsonRow.getString(PurchaseDatabase.JSON_INDEX);
                        if (!mReceiptChecker.setReceipt(receipt).isMyOrder(orderId)) continue;

                        String signature = jsonRow.getString(PurchaseDatabase.SIGNATURE_INDEX);

                        Purchase purchase = new Purchase(receipt, signature);
                        result.add(purchase);
                    } catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                    } finally {
                        jsonRow.close();
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    @Nullable
    Purchase queryOrderHistoryItem(String orderId) {
        Purchase result = null;
        Cursor cursor = queryJSONRow(orderId);

        if (cursor != null) {
            try {
                cursor.moveToNext();
                String receipt = cursor.getString(JSON_INDEX);
                if (mReceiptChecker.setReceipt(receipt).isMyOrder(orderId)) {
                    String signature = cursor.getString(SIGNATURE_INDEX);
                    result = new Purchase(receipt, signature);
                }
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    @Nullable
    String queryStatusString(@NonNull String orderId) {
        Cursor cursor = queryOrderHistoryItem(
                ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?",
                new String[] {orderId}, null, null, null);

        if (cursor != null) {
            try {
                cursor.moveToNext();
                return cursor.getString(STATE_INDEX);
            } finally {
                cursor.close();
            }
        } else {
            return null;
        }
    }

    /**
     * Used only to resolve the localized state strings that getUncompletedPurchase compares
     * against.
     */
    private Context mContext;

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // DATABASE_VERSION is 1, so an upgrade to version 1 keeps the data. Any other target
            // version drops both tables and recreates them empty, discarding all stored orders and
            // receipts.
            if(newVersion == 1) {
                // no operation
            } else {
                GLog.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_ORDER_HISTORY_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_JSON_HISTORY_TABLE_NAME);
                createPurchaseTable(db);
            }
        }

        private void createPurchaseTable(SQLiteDatabase db) {
            // The order table's jsonId refers to the jsonHistory primary key. AUTOINCREMENT does
            // not reuse ids from deleted rows, so an old link never points to a newer receipt.
            String createPurchaseTableSql =
                    "CREATE TABLE " + PURCHASE_ORDER_HISTORY_TABLE_NAME + "(" +
                            ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + " TEXT PRIMARY KEY, " +
                            ORDER_HISTORY_COLUMNS[STATE_INDEX] + " TEXT, " +
                            ORDER_HISTORY_COLUMNS[PRODUCT_ID_INDEX] + " TEXT, " +
                            ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX] + " TEXT, " +
                            ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX] + " INTEGER," +
                            ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX] + " INTEGER" +
                            ")";
            db.execSQL(createPurchaseTableSql);
            String createPurchaseHistoryTableSql =
                    "CREATE TABLE " + PURCHASE_JSON_HISTORY_TABLE_NAME + "(" +
                            JSON_HISTORY_COLUMNS[JSON_ID_INDEX] + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            JSON_HISTORY_COLUMNS[JSON_INDEX] + " TEXT, " +
                            JSON_HISTORY_COLUMNS[SIGNATURE_INDEX] + " TEXT)";
            db.execSQL(createPurchaseHistoryTableSql);
        }

    }
}
