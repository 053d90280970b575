/*
 * Creates a DatabaseHelper when the provider starts, so each subclass reaches SQLite through
 * mOpenHelper.
 */
package ua.com.tv24.news.db.provider;

import android.content.ContentProvider;

public abstract class BaseProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    protected DatabaseHelper mOpenHelper;
}
