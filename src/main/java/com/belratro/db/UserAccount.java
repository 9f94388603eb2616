/*
 * Holds one user account's settings, built through Builder, and writes them to user_table or packs
 * them as a JSON string. Builder gets the SQLiteDBHelper from a Context, and each built instance
 * copies it into a static field shared by the whole class. As a result, the static delete and
 * select methods work only after some account has been built. insert and update write a row
 * through packData, which includes only fields that are set, and packAccountFile emits the same
 * fields under the same key names as JSON.
 */
package com.belratro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.custom.util.ParseJsonData;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class UserAccount {



    public static final String TABLE_USER="user_table";
    public static final String ID="id_account";
    public static final String USERNAME="username";
    public static final String DEVUCEID="deviceid";
    public static final String DEVICES="devs";//account对应的devices，通过json编码的格式获得的  类型string
    public static final String ACCOUNTNAME="accID";//账户名  类型 string
    public static final String GRAPHIC_PASSWORD="gpword";
    public static final String HASGRAPHICLOCK="switch_gclock";
    public static final String IFRECIEVENOTIFICATION="switch_notific";
    public static final String SOUNDSWITCH="switch_sound";
    public static final String VIBRATESWITCH="switch_vibrate";
    public static final String RECEIPT="receipt";


    /**
     * Static and overwritten by every construction; it stays null until the first build.
     */
    private static SQLiteDBHelper sqliteDBHelper;

    private final String accountname;
    private final String devices;
    private final String graphic_password;
    /**
     * The four switch fields use -1 to mean unset: packData and packAccountFile skip a switch
     * equal to -1.
     */
    private final int hasgraphiclock;
    private final int ifrecievenotification;
    private final int soundswitch;
    private final int vibrateswitch;

    private UserAccount(Builder builder) {
        accountname = builder.accountname;
        devices = builder.devices;
        graphic_password = builder.graphic_password;
        hasgraphiclock = builder.hasgraphiclock;
        ifrecievenotification = builder.ifrecievenotification;
        soundswitch = builder.soundswitch;
        vibrateswitch = builder.vibrateswitch;
        sqliteDBHelper = builder.sqliteDBHelper;
    }

    public String getAccountname() {
        return accountname;
    }

    public String getGraphicPassword(){
        return graphic_password;
    }

    public String getDevices() {
        return devices;
    }

    public String getGraphic_password() {
        return graphic_password;
    }

    public int getHasgraphiclock() {
        return hasgraphiclock;
    }

    public int getIfrecievenotification() {
        return ifrecievenotification;
    }

    public int getSoundswitch() {
        return soundswitch;
    }

    public int getVibrateswitch() {
        return vibrateswitch;
    }

    public static SQLiteDBHelper getSqliteDBHelper() {
        return sqliteDBHelper;
    }

    /**
     * Example: a Builder given only accountname yields accID plus all four switch columns at 0,
     * because Builder defaults switches to 0, not -1; only an explicit -1 leaves a switch out.
     */
    private ContentValues packData()
    {
        ContentValues cv = new ContentValues();
        if(accountname!=null)
            cv.put(ACCOUNTNAME, accountname);
        if(devices!=null)
            cv.put(DEVICES, devices);
        if(graphic_password!=null)
            cv.put(GRAPHIC_PASSWORD, graphic_password);
        if(hasgraphiclock!=-1)
            cv.put(HASGRAPHICLOCK, hasgraphiclock);
        if(ifrecievenotification!=-1)
            cv.put(IFRECIEVENOTIFICATION, ifrecievenotification);
        if(soundswitch!=-1)
            cv.put(SOUNDSWITCH, soundswitch);
        if(vibrateswitch!=-1)
            cv.put(VIBRATESWITCH, vibrateswitch);

        // 只输出字段名，不输出密码
        Log.e("ContentValues ",cv.keySet().toString());

        return cv;
    }

    public void insert()
    {
        Log.e("","insert");
        ContentValues cv=packData();
        sqliteDBHelper.getWritableDatabase().insert(TABLE_USER, null, cv);
    }

    /**
     * Only the columns packData includes are changed on matching rows; the others keep their
     * stored values.
     */
    public  void update(String where, String[] whereArgs)
    {

        ContentValues cv=packData();
        sqliteDBHelper.getWritableDatabase().update(TABLE_USER,cv,where,whereArgs);
    }

    /**
     * Uses the shared static helper, so a UserAccount must have been built before calling it.
     */
    public static  void delete(String where, String[] whereArgs)
    {
        sqliteDBHelper.getWritableDatabase().delete(TABLE_USER,where,whereArgs);
    }

    /**
     * The caller owns the returned cursor and must close it; the query runs on the writable
     * handle.
     */
    public static Cursor selectWithRawQuery(String sql,String[] selectionArgs)
    {
        return sqliteDBHelper.getWritableDatabase().rawQuery(sql,selectionArgs);
    }
    /**
     * Queries user_table with no grouping; null columns selects every column.
     */
    public static Cursor selectWithQuery(String[] columns,String selection, String[] selectionArgs,String orderBy)
    {
        return sqliteDBHelper.getWritableDatabase().query(TABLE_USER, columns, selection, selectionArgs, null,null, orderBy);
    }



    /**
     * 封装json数据
     */
    public String packAccountFile(){
        // LinkedHashMap keeps the keys in the order they are put.
        LinkedHashMap<String,Object> accountFields = new LinkedHashMap<String,Object>();
        JSONArray jsonArray = null;
        // A devices string that does not parse as a JSON array is logged and leaves jsonArray
        // null, so devs is left out rather than written as raw text.
        if(devices!=null){
            try {
                jsonArray = new JSONArray(devices);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.e("jsonArray",""+jsonArray);
        // The key strings equal the column constant values, so "accID" matches ACCOUNTNAME and
        // "devs" matches DEVICES.
        if(accountname!=null)
            accountFields.put("accID",accountname);
        if(jsonArray!=null)
            accountFields.put("devs",jsonArray);
        if(graphic_password!=null)
            accountFields.put("gpword", graphic_password);
        if(hasgraphiclock!=-1)
            accountFields.put("switch_gclock", hasgraphiclock);
        if(ifrecievenotification!=-1)
            accountFields.put("switch_notific", ifrecievenotification);
        if(soundswitch!=-1)
            accountFields.put("switch_sound", soundswitch);
        if(vibrateswitch!=-1)
            accountFields.put("switch_vibrate", vibrateswitch);

        // 只输出字段名，不输出密码
        Log.e("jsonArray",""+accountFields.keySet());
        return ParseJsonData.makeJsonString(accountFields);
    }

    /**
     * 建造者模式builder创建UserAccount对象
     */
    public static class Builder {
        private String accountname;
        private String devices;
        private String graphic_password;
        /**
         * Defaults of 0 mean every switch counts as set unless -1 is passed explicitly.
         */
        private int hasgraphiclock=0;
        private int ifrecievenotification=0;
        private int soundswitch=0;
        private int vibrateswitch=0;

        private SQLiteDBHelper sqliteDBHelper;

        /**
         * Fetches the helper once; build passes it to the new UserAccount, replacing the shared
         * static helper.
         */
        public Builder(Context context)
        {
            sqliteDBHelper = SQLiteDBHelper.getInstance(context);
        }

        public Builder accountname(String accountname) {
            this.accountname = accountname;
            return this;
        }

        public Builder devices(String devices) {
            this.devices = devices;
            return this;
        }

        public Builder graphic_password(String graphic_password) {
            this.graphic_password = graphic_password;
            return this;
        }

        public Builder hasgraphiclock(int hasgraphiclock) {
            this.hasgraphiclock = hasgraphiclock;
            return this;
        }

        public Builder ifrecievenotification(int ifrecievenotification) {
            this.ifrecievenotification = ifrecievenotification;
            return this;
        }

        public Builder soundswitch(int soundswitch) {
            this.soundswitch = soundswitch;
            return this;
        }

        public Builder vibrateswitch(int vibrateswitch) {
            this.vibrateswitch = vibrateswitch;
            return this;
        }

        public UserAccount build() {
            return new UserAccount(this);
        }
    }
}
