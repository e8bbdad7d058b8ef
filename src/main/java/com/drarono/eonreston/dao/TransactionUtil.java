/*
 * Saves one sleep session, consisting of its Summary, Detail and Analysis, by creating each
 * through its own DAO inside a savepoint. The detail and analysis are both created with the
 * summary's time zone. A SQLException is printed rather than rethrown, so callers get no signal
 * whether the save happened.
 */
package com.drarono.eonreston.dao;

import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.ui.SleepApplication;
import com.j256.ormlite.android.AndroidDatabaseConnection;

import java.sql.SQLException;
import java.sql.Savepoint;

public class TransactionUtil {

    public void transactionSave(Summary summ, Detail detail, Analysis analy) {
        SummaryDao summDao = new SummaryDao();
        DetailDao detailDao = new DetailDao();
        AnalysisDao analysisDao = new AnalysisDao();
        // The three creates below run in one transaction on the helper's writable database, so
        // either all of them are saved or none is.
        AndroidDatabaseConnection conn = new AndroidDatabaseConnection(SleepApplication.getScreenManager()
                .getDBHelper().getWritableDatabase(), true);
        Savepoint savePoint = null;
        boolean done = false;
        try {
            savePoint = conn.setSavePoint("transactionSave");
            summDao.create(summ);
            detailDao.create(detail, summ.getTimezone());
            analysisDao.create(analy, summ.getTimezone());
            // Any exception thrown before this line, whether SQLException or not, leaves done
            // false, so the finally block rolls back to the savepoint.
            done = true;
            conn.commit(savePoint);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // A null savePoint means setSavePoint itself failed, so there is nothing to roll back.
            if (!done && savePoint != null) {
                try {
                    conn.rollback(savePoint);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
