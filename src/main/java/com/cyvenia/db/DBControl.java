/*
 * Base for table controllers: it keeps the executor and open helper that a subclass passes in,
 * runs write jobs on that executor, and closes the helper on close. The nested open helper is one
 * process-wide instance for the database file. It creates the banner table when the file is first
 * made and walks each version step on upgrade. The static context field is shared by every
 * instance and overwritten by each constructor.
 */
package com.cyvenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.Closeable;
import java.util.concurrent.Executor;

public abstract class DBControl implements Closeable
{
    protected static Context mContext;

    protected final Executor mExecutor;

    protected final SQLiteOpenHelper mOpenHelper;

    public static final String DB_NAME = "Gato.db";

    public static final int DB_VERSION = 1;

    private static final String TAG = "DBControl";
    private static final boolean DEBUG = true;

    protected DBControl(Context context, Executor executor, SQLiteOpenHelper openHelper)
    {
        mContext = context;
        mExecutor = executor;
        mOpenHelper = openHelper;
    }

    /**
     * Returns at once. The writable database is fetched on the executor thread just before the
     * transaction runs, so opening the database can happen there rather than on the caller's
     * thread.
     */
    protected void runTransactionAsync(final SQLiteTransaction transaction)
    {
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                transaction.run(mOpenHelper.getWritableDatabase());
            }
        });
    }

    /**
     * Closes the helper given at construction; with DbOpenHelper that is the same instance every
     * controller shares.
     */
    @Override
    public void close()
    {
        mOpenHelper.close();
    }

    public static final class DbOpenHelper extends SQLiteOpenHelper
    {
        private String mPath;
        private static DbOpenHelper mDbOpenHelper = null;

        private DbOpenHelper(Context context, String name, int version, Executor executor)
        {
            super(context, name, null, version);
        }

        /**
         * Not synchronized itself; BannerControl calls it from its synchronized getInstance. After
         * the first call, the context, name and version arguments are ignored and the cached
         * helper is returned.
         */
        public static DbOpenHelper getInstance(Context context, String name, int version, Executor executor)
        {
            if (mDbOpenHelper == null)
            {
                Log.d(TAG,"mDbOpenHelper");
                mDbOpenHelper = new DbOpenHelper(context,name, version,executor);
            }
            return mDbOpenHelper;
        }

        @Override
        public void onOpen(SQLiteDatabase db)
        {
            super.onOpen(db);
            mPath = db.getPath();
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.d(TAG, "onCreate");
            long start = System.currentTimeMillis();

            createBannerData(db);

            Log.v(TAG, "time cost:" + (System.currentTimeMillis() - start));
        }

        /**
         * Applies each step from oldVersion to newVersion minus one in order. Going from 1 to 2
         * runs case 1, which creates the banner table; steps with no case do nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.v(TAG, "update");
            for (int i = oldVersion; i < newVersion; i++)
            {
                switch (i)
                {
                    case 1:
                        Log.v(TAG, "upgrade database");
                        createBannerData(db);
                        break;
                }
            }
        }
    }

    private static void createBannerData(SQLiteDatabase db)
    {
        Log.v(TAG, "createBannerData table");
        String createStr = getBannerSql();
        db.execSQL(createStr);
    }

    /**
     * Yields CREATE TABLE banner(_id INTEGER PRIMARY KEY,bannerurl TEXT,imageurl TEXT,title TEXT),
     * in which SQLite fills _id when an insert leaves it out.
     */
    private static String getBannerSql()
    {
        String sql = "CREATE TABLE " + BannerControl.Banner.TABLE_NAME + "(_id INTEGER PRIMARY KEY,";
        sql += BannerControl.Banner.bannerurl.name() + " TEXT,";
        sql += BannerControl.Banner.imageurl.name() + " TEXT,";
        sql += BannerControl.Banner.title.name() + " TEXT";
        sql +=")";
        return sql;
    }
}
