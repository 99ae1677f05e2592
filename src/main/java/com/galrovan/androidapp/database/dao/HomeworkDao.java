package com.galrovan.androidapp.database.dao;

import android.content.Context;

import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.database.Database;

public class HomeworkDao {
    private SQLiteTemplate mSqlTemplate;
    
    public HomeworkDao(Context context) {
        mSqlTemplate = new SQLiteTemplate(Database.getInstance(context, App.getDbName()).getSQLiteOpenHelper());
    }
}
