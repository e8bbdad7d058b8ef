/*
 * Keeps UpHistorysErr rows, each a history JSON string tied to a member id, through an ORMLite Dao
 * from the application's database helper. create inserts a row, queryDataByMemeberId lists a
 * member's rows, and delete removes rows by id. SQLException is printed and swallowed, so a failed
 * create or delete leaves no trace for the caller.
 */
package com.drarono.eonreston.dao;

import com.drarono.eonreston.bean.UpHistorysErr;
import com.drarono.eonreston.ui.SleepApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

public class UpHistoryErrDao {
    private Dao<UpHistorysErr, String> dao;

    public UpHistoryErrDao() {
        try {
            this.dao = SleepApplication.getScreenManager().getDBHelper().getDao(UpHistorysErr.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void create(String value, int memberId) {
        UpHistorysErr h = new UpHistorysErr();
        h.setMemberId(memberId);
        h.setHistoryJson(value);
        try {
            this.dao.create(h);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void delete(int value) {
        try {
            DeleteBuilder<UpHistorysErr, String> b = this.dao.deleteBuilder();
            // Deletes every row whose id equals value; when no row matches, nothing is removed.
            b.where().eq("id", value);
            b.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<UpHistorysErr> queryDataByMemeberId(int memberId) {
        List<UpHistorysErr> result = null;
        try {
            // Returns null only when the query throws; a member with no rows gets the list ORMLite
            // returns for no matches.
            result = this.dao.queryForEq("memberId", memberId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
}
