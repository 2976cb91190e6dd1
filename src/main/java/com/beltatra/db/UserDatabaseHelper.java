/*
 * Keeps one SQLite file per account and owner, holding a single "user" table keyed by a bigint
 * user ID and indexed on openID, phone, name and pinyin. New files get the full schema in
 * onCreate, while older files are brought forward one version at a time in onUpgrade. The
 * constructor opens the file once to switch on write-ahead logging before the helper hands out
 * connections. A read-write lock, exposed through paired lock and unlock methods, lets callers
 * coordinate access: each lock call needs a matching unlock on the same thread.
 */
package com.beltatra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltatra.utils.Md5;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class UserDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "users.sqlite";

    /**
     * Raising this number calls onUpgrade on existing files, so each raise needs a matching step
     * there and the same column in the create statement.
     */
    private static final int DATABASE_VERSION = 6;

    public static final String MESSAGE_TABLE = "user";

    public static final String MESSAGE_FIELD_USER_ID = "userID";
    public static final String MESSAGE_FIELD_OPEN_ID = "openID";
    public static final String MESSAGE_FIELD_USER_STATES = "userStates";
    public static final String MESSAGE_FIELD_USER_INFO = "userInfo";
    public static final String MESSAGE_FIELD_USER_NUMBER = "userNumber";
    public static final String MESSAGE_FIELD_USER_SEX = "userSex";
    public static final String MESSAGE_FIELD_USER_PHOTO = "userPhoto";
    public static final String MESSAGE_FIELD_USER_PHONE = "userPhone";

    public static final String MESSAGE_FIELD_USER_NAME = "userName";
    public static final String MESSAGE_FIELD_USER_PINYIN = "userPinyin";
    public static final String MESSAGE_FIELD_USER_SIGN = "userSign";
    public static final String MESSAGE_FIELD_USER_COMPANY_SIGN = "userCompanySign";

    public static final String MESSAGE_FIELD_USER_POSITION = "userPosition";

    /**
     * Declares every column the upgrade steps add, so a freshly created file already has the
     * latest layout and never runs onUpgrade.
     */
    private static final String CREATE_TABLE_SQL_VER_1 =
            "CREATE TABLE " + MESSAGE_TABLE + " ( " +
                    MESSAGE_FIELD_USER_ID + " bigint primary key, "
                    + MESSAGE_FIELD_OPEN_ID + " char(32), "
                    + MESSAGE_FIELD_USER_STATES + " nvarchar(200), "
                    + MESSAGE_FIELD_USER_INFO + " nvarchar(4000), "
                    + MESSAGE_FIELD_USER_NUMBER + " char(20),"
                    + MESSAGE_FIELD_USER_SEX + " int,"
                    + MESSAGE_FIELD_USER_PHOTO + " char(50),"
                    + MESSAGE_FIELD_USER_PHONE + " char(60),"
                    + MESSAGE_FIELD_USER_NAME + " nvarchar(50),"
                    + MESSAGE_FIELD_USER_PINYIN + " char(30),"
                    + MESSAGE_FIELD_USER_SIGN + " nvarchar(200),"
                    + MESSAGE_FIELD_USER_COMPANY_SIGN + " nvarchar(200),"
                    + MESSAGE_FIELD_USER_POSITION + " real "
                    + " );";


    /**
     * Index names join the table name and column with an underscore, for example "user_openID", so
     * each index name is unique per column.
     */
    private static final String CREATE_INDEX_OPEN_ID_SQL =
            "CREATE INDEX " + MESSAGE_TABLE + "_" + MESSAGE_FIELD_OPEN_ID + " ON "
                    + MESSAGE_TABLE + "(" + MESSAGE_FIELD_OPEN_ID + ");";

    private static final String CREATE_INDEX_PHONE_SQL_VER_1_TO_2 =
            "CREATE INDEX " + MESSAGE_TABLE + "_" + MESSAGE_FIELD_USER_PHONE + " ON "
                    + MESSAGE_TABLE + "(" + MESSAGE_FIELD_USER_PHONE + ");";

    private static final String CREATE_INDEX_NAME_SQL_VER_2_TO_3 =
            "CREATE INDEX " + MESSAGE_TABLE + "_" + MESSAGE_FIELD_USER_NAME + " ON "
                    + MESSAGE_TABLE + "(" + MESSAGE_FIELD_USER_NAME + ");";
    private static final String CREATE_INDEX_PINYIN_SQL_VER_2_TO_3 =
            "CREATE INDEX " + MESSAGE_TABLE + "_" + MESSAGE_FIELD_USER_PINYIN + " ON "
                    + MESSAGE_TABLE + "(" + MESSAGE_FIELD_USER_PINYIN + ");";

    private static final String UPDATE_TABLE_SQL_VER_1_TO_2 = "ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_USER_PHONE + " char(20)";

    private static final String UPDATE_TABLE_SQL_VER_2_TO_3_NAME = "ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_USER_NAME + " nvarchar(50)";
    private static final String UPDATE_TABLE_SQL_VER_2_TO_3_PINYIN = "ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_USER_PINYIN + " char(30)";

    private static final String UPDATE_TABLE_SQL_VER_3_TO_4_POSITION = "ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_USER_POSITION + " real";

    private static final String UPDATE_TABLE_SQL_VER_4_TO_5_POSITION = "ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_USER_SIGN + " nvarchar(200)";

    private static final String UPDATE_TABLE_SQL_VER_5_TO_6_POSITION = "ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_USER_COMPANY_SIGN + " nvarchar(200)";

    /**
     * Readers share the lock and a writer holds it alone; a thread may take the read lock while
     * holding the write lock, but a thread holding only the read lock that calls lockWrite waits
     * forever.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    String accountName;
    long ownerId;
    public UserDatabaseHelper(Context context, String accountName, long ownerId) {
        // The file name joins Md5.hash of the lower-cased account name, Md5.hash of the owner ID's
        // decimal text and "users.sqlite" with underscores, so account names differing only in
        // case share one file; a null account name throws here.
        super(context, Md5.hash(accountName.toLowerCase())+"_"+Md5.hash(String.valueOf(ownerId))+"_"+DATABASE_NAME, null, DATABASE_VERSION);
        // Open the database once beforehand to switch on write-ahead logging
        try {
            // Must build the same name as the super call so write-ahead logging lands on the file
            // the helper later opens; any failure is swallowed and the helper still builds.
            SQLiteDatabase db = context.openOrCreateDatabase(Md5.hash(accountName.toLowerCase())+"_"+Md5.hash(String.valueOf(ownerId))+"_"+DATABASE_NAME, Context.MODE_PRIVATE, null);
            db.enableWriteAheadLogging();
            db.close();
        }catch (Exception e) {};
        this.accountName = accountName;
        this.ownerId = ownerId;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Creates the table and then all four indexes, matching what a file upgraded step by step
        // ends up with.
        db.execSQL(CREATE_TABLE_SQL_VER_1);
        db.execSQL(CREATE_INDEX_OPEN_ID_SQL);
        db.execSQL(CREATE_INDEX_PHONE_SQL_VER_1_TO_2);
        db.execSQL(CREATE_INDEX_NAME_SQL_VER_2_TO_3);
        db.execSQL(CREATE_INDEX_PINYIN_SQL_VER_2_TO_3);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step moves oldVersion forward so one call runs every later step in order; from
        // version 3 it adds userPosition, then userSign, then userCompanySign. A version outside 1
        // to 5 matches no step and leaves the file unchanged.
        if (oldVersion == 1) {
            db.execSQL(UPDATE_TABLE_SQL_VER_1_TO_2);
            db.execSQL(CREATE_INDEX_PHONE_SQL_VER_1_TO_2);
            oldVersion = 2;
        }
        if (oldVersion == 2) {
            db.execSQL(UPDATE_TABLE_SQL_VER_2_TO_3_NAME);
            db.execSQL(CREATE_INDEX_NAME_SQL_VER_2_TO_3);
            db.execSQL(UPDATE_TABLE_SQL_VER_2_TO_3_PINYIN);
            db.execSQL(CREATE_INDEX_PINYIN_SQL_VER_2_TO_3);
            oldVersion = 3;
        }
        if (oldVersion == 3) {
            db.execSQL(UPDATE_TABLE_SQL_VER_3_TO_4_POSITION);
            oldVersion = 4;
        }
        if (oldVersion == 4) {
            db.execSQL(UPDATE_TABLE_SQL_VER_4_TO_5_POSITION);
            oldVersion = 5;
        }
        if (oldVersion == 5) {
            // This step leaves oldVersion at 5, so a later step must first set it to 6 here.
            db.execSQL(UPDATE_TABLE_SQL_VER_5_TO_6_POSITION);
        }
    }

    public final void lockRead(){
        // Blocks while another thread holds the write lock; a thread may take it again, and then
        // needs one unlockRead per lockRead.
        readLock.lock();
    }

    public final void unlockRead(){
        // Throws IllegalMonitorStateException if the calling thread does not hold the read lock.
        readLock.unlock();
    }


    public final void lockWrite(){
        // Waits until no other thread holds either lock, so a caller that also holds the read lock
        // must release it first.
        writeLock.lock();
    }

    public final void unlockWrite(){
        // Like unlockRead, this must run on the thread that locked, once per lockWrite.
        writeLock.unlock();
    }

}
