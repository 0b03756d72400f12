/*
 * Owns the SQLite cache database and the three DAOs that share its one writable connection, as a
 * process-wide helper that each open call replaces. The starting helper has no context and no
 * connection, so isOpened is false and the DAO getters return null until open succeeds. A version
 * upgrade drops and recreates all tables, so cached data is lost.
 */
package com.sendbird.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sendbird.android.db.GroupChannelDao;
import com.sendbird.android.db.MessageDao;
import com.sendbird.android.db.PollDao;
import com.sendbird.android.handlers.InitResultHandler;

final class DB extends SQLiteOpenHelper {
    static final String NAME = "chat_cache.db";
    static final int VERSION = 2;

    private static volatile DB instance = new DB(null, null);

    private final InitResultHandler handler;
    private SQLiteDatabase database;
    private GroupChannelDao channelDao;
    private MessageDao messageDao;
    private PollDao pollDao;

    private DB(Context context, InitResultHandler handler) {
        super(context, NAME, null, VERSION);
        this.handler = handler;
    }

    static DB getDB() {
        return instance;
    }

    /**
     * Closes the previous helper first; getWritableDatabase then creates or upgrades the schema
     * through onCreate or onUpgrade before the DAOs are built on it.
     */
    static synchronized void open(Context context, InitResultHandler handler) {
        instance.close();
        DB db = new DB(context, handler);
        SQLiteDatabase database = db.getWritableDatabase();
        db.channelDao = new GroupChannelDaoImpl(database, database);
        db.messageDao = new MessageDaoImpl(database, database);
        db.pollDao = new PollDaoImpl(database, database);
        db.database = database;
        // The helper is published last through the volatile field, so getDB returns either the old
        // helper or one whose DAOs are already set.
        instance = db;
    }

    boolean isOpened() {
        return database != null && database.isOpen();
    }

    GroupChannelDao getChannelDao() {
        return channelDao;
    }

    MessageDao getMessageDao() {
        return messageDao;
    }

    PollDao getPollDao() {
        return pollDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(GroupChannelDaoImpl.CHANNEL_TABLE_CREATE);
        db.execSQL(MessageDaoImpl.MESSAGE_TABLE_CREATE);
        db.execSQL(PollDaoImpl.POLL_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The migration callback is posted to the UI thread and may run while the tables are still
        // being rebuilt here.
        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                handler.onMigrationStarted();
            }
        });
        db.execSQL(GroupChannelDaoImplKt.CHANNEL_TABLE_DROP);
        db.execSQL(MessageDaoImpl.MESSAGE_TABLE_DROP);
        db.execSQL(PollDaoImpl.POLL_TABLE_DROP);
        onCreate(db);
    }
}
