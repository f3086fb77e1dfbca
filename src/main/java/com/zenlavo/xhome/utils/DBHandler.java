/*
 * Stores saved gateways (uid, name, user id and password) in one SQLite table. SQLiteOpenHelper
 * runs onCreate the first time the database is opened, then each method opens the database, reads
 * or writes rows keyed by the uid column, and closes it where it wrote.
 */
package com.zenlavo.xhome.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlavo.xhome.models.GatewayModel;

import java.util.ArrayList;

public class DBHandler extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "SmartHome";

    // Gateway table name
    private static final String TABLE_GATEWAY = "tbl_gateway";

    // Gateway table column names
    private static final String KEY_ID = "id";
    private static final String KEY_UID = "uid";
    private static final String KEY_NAME = "name";

    private static final String KEY_USERID = "userid";
    private static final String KEY_USERPASS = "userpass";

    /**
     * Opening is deferred: nothing touches disk until the first getWritableDatabase call, which
     * triggers onCreate on a new install.
     */
    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The column order here is id, uid, name, userid, userpass. getAll_gateway reads the
            // columns by position 1 to 4, so adding or reordering columns must keep the two in
            // step.
            String CREATE_GATEWAY_TABLE = "CREATE TABLE " + TABLE_GATEWAY + "("
                    + KEY_ID + " INTEGER PRIMARY KEY," + KEY_UID + " TEXT,"
                    + KEY_NAME + " TEXT,"
                    + KEY_USERID + " TEXT," + KEY_USERPASS + " TEXT)";
            db.execSQL(CREATE_GATEWAY_TABLE);
        }catch (SQLiteAbortException e){
            e.printStackTrace();
        }
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GATEWAY);

        // Create tables again
        onCreate(db);
    }

    /**
     * The uid column has no uniqueness rule, so inserting a uid that is already stored adds a
     * second row. update_gateway and delete_gateway then act on every row with that uid.
     */
    public void add_gateway(GatewayModel gateway) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_UID, gateway.gateway_uid);                   // Gateway uid
        values.put(KEY_NAME, gateway.gateway_name);             // Gateway name
        values.put(KEY_USERID, gateway.user_id);                   // Gateway userid
        values.put(KEY_USERPASS, gateway.user_password);            // Gateway userpass

        // Inserting Row
        db.insert(TABLE_GATEWAY, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Matches rows by uid and rewrites name, user id and password, but never the uid. If no row
     * matches, nothing changes and no error is raised.
     */
    public void update_gateway(GatewayModel gateway) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, gateway.gateway_name);             // Gateway name
        values.put(KEY_USERID, gateway.user_id);                   // Gateway userid
        values.put(KEY_USERPASS, gateway.user_password);            // Gateway userpass

        db.update(TABLE_GATEWAY, values, KEY_UID + " = ?", new String[]{gateway.gateway_uid});

        db.close(); // Closing database connection
    }


    /**
     * Builds one model per row in table order and returns an empty list when the table is empty.
     * The integer id column is not copied into the model.
     */
    public ArrayList<GatewayModel> getAll_gateway() {
        ArrayList<GatewayModel> gatewayList = new ArrayList<GatewayModel>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_GATEWAY;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                GatewayModel gateway = new GatewayModel();
                gateway.gateway_uid = cursor.getString(1);
                gateway.gateway_name = cursor.getString(2);
                gateway.user_id = cursor.getString(3);
                gateway.user_password = cursor.getString(4);
                // Adding gateway to list
                gatewayList.add(gateway);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return gatewayList;
    }

    public boolean check_gateway(String uid) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the id column is fetched, because the row count alone decides the answer.
        Cursor cursor = db.query(TABLE_GATEWAY, new String[]{KEY_ID }, KEY_UID + "=?", new String[] { uid },null, null, null, null);
        int iCount = cursor.getCount();
        cursor.close();
        // true if a gateway with this uid exists
        return iCount >= 1;
    }

    /**
     * Removes every row whose uid matches. An unknown uid deletes nothing.
     */
    public void delete_gateway(String uid) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_GATEWAY, KEY_UID + " = ?",
                new String[]{uid});
        db.close();
    }
}
