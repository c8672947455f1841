/*
 * Stores banner entries (link URL, image URL, title) in the banner table of the shared SQLite
 * database and reads them back. One lazily created instance holds a single-thread executor and one
 * open helper. Full replace and clear run as jobs queued on that executor, so they run one at a
 * time in the order queued. Single inserts, reads and deletes by id touch the database directly on
 * the caller's thread, so they are not ordered against queued jobs. Reads return two built-in
 * entries when the table is empty.
 */
package com.cyvenia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.cyvenia.data.BannerInfo;
import com.cyvenia.security.R;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BannerControl extends DBControl
{
    private static BannerControl sInstance;

    private static final String TAG = "BannerControl";
    private static final boolean DEBUG = true;

    /**
     * Each constant's name() is used as a column name here, and DBControl builds the table from
     * bannerurl, imageurl and title the same way; _id is written literally in the CREATE
     * statement, so renaming that constant would leave deleteOldBannersByIds naming a column that
     * does not exist.
     */
    public enum Banner
    {
        _id, bannerurl, imageurl, title;
        static final String TABLE_NAME = "banner";
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls ignore
     * their context and return the cached one.
     */
    public static synchronized BannerControl getInstance(Context context)
    {
        if (sInstance == null)
        {
            Log.d(TAG, "BannerControl getInstance is null");
            ThreadFactory threadFactory = Executors.defaultThreadFactory();
            Executor executor = Executors.newSingleThreadExecutor(threadFactory);
            // The application context is kept instead of the given one, so the static instance
            // does not hold on to a short-lived caller such as an activity.
            context = context.getApplicationContext();
            SQLiteOpenHelper openHelper = DbOpenHelper.getInstance(context,
                    DB_NAME, DB_VERSION, executor);
            sInstance = new BannerControl(context, executor, openHelper);
        }
        return sInstance;
    }

    protected BannerControl(Context context, Executor executor, SQLiteOpenHelper openHelper)
    {
        super(context, executor, openHelper);
    }


    /**
     * Queues a job that deletes every row and then inserts each entry, so the table ends up
     * mirroring the list; an empty list just clears it. The result only says whether a job was
     * queued: true for any non-null list, false for null. It comes back before any row is written,
     * so a getBannerData call made right after may still see the old rows.
     */
    public boolean insertData(ArrayList<BannerInfo> datas)
    {
        boolean success = false;
        if (null != datas)
        {
            runTransactionAsync(new SQLiteTransaction()
            {
                @Override
                protected boolean performTransaction(SQLiteDatabase db)
                {
                    db.delete(Banner.TABLE_NAME, null, null);
                    // One ContentValues is reused for every entry; each pass puts the same three
                    // keys again, overwriting the values from the previous entry.
                    ContentValues values = new ContentValues();
                    for (BannerInfo data : datas)
                    {
                        values.put(Banner.bannerurl.name(), data.getBannerUrl());
                        values.put(Banner.imageurl.name(), data.getImageUrl());
                        values.put(Banner.title.name(), data.getTitle());
                        Log.v(TAG, "insert data:" + data.toString());
                        db.insertOrThrow(Banner.TABLE_NAME, null, values);
                    }
                    return true;
                }
            });

            success = true;
        }

        return success;
    }


    /**
     * Appends one row on the caller's thread without clearing the table; _id is left out, so
     * SQLite assigns it. A failure while opening or inserting is logged and returned as false.
     */
    public boolean insertData(BannerInfo bi)
    {
        boolean success = false;
        if (null != bi)
        {
            ContentValues values = new ContentValues();
            values.put(Banner.bannerurl.name(), bi.getBannerUrl());
            values.put(Banner.title.name(), bi.getTitle());
            values.put(Banner.imageurl.name(), bi.getImageUrl());

            SQLiteDatabase db = null;
            Log.v(TAG, "insert banner item:" + bi.toString());
            try
            {
                db = mOpenHelper.getWritableDatabase();
                db.insertOrThrow(Banner.TABLE_NAME, null, values);
                success = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, "write bannerinfo failed! ->url=" + bi.getBannerUrl());
            }
        }
        return success;
    }

    /**
     * Reads every row on the caller's thread, in whatever order the query yields since no sort is
     * given. Because of the fallback below, the returned list is never null or empty.
     */
    public ArrayList<BannerInfo> getBannerData()
    {
        ArrayList<BannerInfo> datas = new ArrayList<>();
        SQLiteDatabase db = null;
        db = mOpenHelper.getReadableDatabase();
        long start = System.currentTimeMillis();
        Cursor c = db.query(Banner.TABLE_NAME, null, null, null, null, null, null);
        if (null != c)
        {
            if (c.moveToFirst())
            {

                do
                {
                    BannerInfo data = new BannerInfo();
                    data.setBannerUrl(c.getString(c.getColumnIndex(Banner.bannerurl.name())));
                    data.setImageUrl(c.getString(c.getColumnIndex(Banner.imageurl.name())));
                    data.setTitle(c.getString(c.getColumnIndex(Banner.title.name())));
                    datas.add(data);
                }
                while (c.moveToNext());
            }
            else
                Log.v(TAG, "read banner data null");
            c.close();
        }

        Log.e(TAG, "read db banner data cost " + (System.currentTimeMillis() - start) + "ms");

        // fall back to the bundled banners when the table is empty
        if (datas.size() == 0)
        {
            // Fallback entries carry a drawable id in place of an image URL and have no title.
            BannerInfo data = new BannerInfo();
            data.setBannerLocalId(R.drawable.banner_1);
            data.setBannerUrl("http://wap.vendor.example/NewsShow_58.html");
            datas.add(data);

            data = new BannerInfo();
            data.setBannerLocalId(R.drawable.banner_2);
            data.setBannerUrl("http://wap.vendor.example/zproducts_t30.html");
            datas.add(data);
        }
        return datas;
    }

    /**
     * Queues the full-table delete on the same executor, so it runs after any replace queued
     * earlier. The catch only covers queuing, because the delete itself runs later on the executor
     * thread.
     */
    public void delBannerData()
    {
        Log.v(TAG, "delete banner data");
        try
        {
            runTransactionAsync(new SQLiteTransaction()
            {
                @Override
                protected boolean performTransaction(SQLiteDatabase db)
                {
                    db.delete(Banner.TABLE_NAME, null, null);
                    return true;
                }
            });
        }
        catch (Exception e)
        {
            Log.v(TAG, e.toString());
        }

    }

    /**
     * Deletes, on the caller's thread, the rows whose _id appears in a comma-separated string,
     * binding each id as a ? argument. For example, "3, ,7," splits into "3", " " and "7"; the
     * blank piece is skipped, giving placeholders "?,?", args [3, 7] and the clause _id in (?,?).
     * Null or empty input deletes nothing.
     */
    public void deleteOldBannersByIds(String ids)
    {
        if (! TextUtils.isEmpty(ids))
        {
            ArrayList<String> args = new ArrayList<>();
            StringBuilder placeholders = new StringBuilder();
            for (String part : ids.split(","))
            {
                String id = part.trim();
                if (id.isEmpty())
                {
                    continue;
                }
                // A comma goes before every placeholder except the first, so the list never starts
                // or ends with one.
                if (placeholders.length() > 0)
                {
                    placeholders.append(',');
                }
                placeholders.append('?');
                args.add(id);
            }
            // Reached when every piece was blank; no delete is issued.
            if (args.isEmpty())
            {
                return;
            }

            String where = Banner._id.name() + " in (" + placeholders + ")";

            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.delete(Banner.TABLE_NAME, where, args.toArray(new String[0]));
        }
    }
}
