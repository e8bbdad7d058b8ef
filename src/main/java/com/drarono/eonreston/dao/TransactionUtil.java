package com.drarono.eonreston.dao;

import com.drarono.eonreston.bean.Analysis;
import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.Summary;
import com.drarono.eonreston.ui.SleepApplication;
import com.j256.ormlite.android.AndroidDatabaseConnection;

import java.sql.SQLException;

/**
 * Saves one sleep record's summary, detail and analysis in that order.
 */
public class TransactionUtil {

    public void transactionSave(Summary summ, Detail detail, Analysis analy) {
        SummaryDao summDao = new SummaryDao();
        DetailDao detailDao = new DetailDao();
        AnalysisDao analysisDao = new AnalysisDao();
        // The connection object is built and not kept, so the three creates below are not tied to
        // it.
        new AndroidDatabaseConnection(SleepApplication.getScreenManager()
                .getDBHelper().getWritableDatabase(), true);
        try {
            summDao.create(summ);
            // Detail and analysis take the summary's time zone, so summ must not be null.
            detailDao.create(detail, summ.getTimezone());
            analysisDao.create(analy, summ.getTimezone());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
