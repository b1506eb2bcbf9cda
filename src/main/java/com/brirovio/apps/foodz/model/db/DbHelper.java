/*
 * Adds queries on top of DatabaseHelper. getMaxLastUpdatedDate finds the newest UpdatedDate stored
 * for a model class and falls back to MinDate.
 */
package com.brirovio.apps.foodz.model.db;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

/**
 * Dbhelper class use to get some specific request on the database .
 */
public class DbHelper extends DatabaseHelper {

    public static final String MinDate = "2015-01-01T00:00:00";

    public DbHelper(Context context) {
        super(context);
    }

    /**
     * The class must have an UpdatedDate column. On an empty table MAX yields one row holding
     * NULL, which gives MinDate. Otherwise the space in the stored value is replaced by T, as in
     * MinDate.
     */
    public String getMaxLastUpdatedDate(Class entityClass) throws SQLException {

        QueryBuilder qb = getDao(entityClass).queryBuilder();
        qb.selectRaw("MAX(UpdatedDate)");
        GenericRawResults<String[]> rawResults = getDao(entityClass).queryRaw(qb.prepareStatementString());
        String maxUpdatedDate = rawResults.getResults().get(0)[0];

        return maxUpdatedDate != null ? maxUpdatedDate.replace(" ", "T") : MinDate;
    }

}
