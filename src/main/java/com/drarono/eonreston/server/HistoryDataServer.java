/*
 * Downloads the current member's sleep history from the server in pages and stores each record's
 * summary, detail and analysis through the local DAOs, reporting progress and errors to an Android
 * Handler. In downHistory, a first request reads the page and record counts. Each page is then
 * requested on the calling thread, and its reply is queued as a MyTask. The tasks wait until
 * poolStatus shows the last page arrived (2) or a request failed (3); then parseAndInsert stores
 * the records and bumps hasPages, which downHistory polls. Other paths re-fetch records by start
 * time, download page by page with counts, query the record count, fetch one record's detail, and
 * resend saved failed uploads.
 */
package com.drarono.eonreston.server;

import android.os.Handler;
import android.text.TextUtils;

import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.bean.HistoryDwon;
import com.drarono.eonreston.bean.HistoryDwon_Data_bean;
import com.drarono.eonreston.bean.HttpResult;
import com.drarono.eonreston.bean.UpHistorysErr;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.dao.AnalysisDao;
import com.drarono.eonreston.dao.DetailDao;
import com.drarono.eonreston.dao.SleepDataRemarkDao;
import com.drarono.eonreston.dao.SummaryDao;
import com.drarono.eonreston.dao.UpHistoryErrDao;
import com.drarono.eonreston.ui.SleepApplication;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.LogUtil;
import com.drarono.eonreston.utils.SleepLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回历史数据的操作
 */
public class HistoryDataServer {
    private static final String TAG = HistoryDataServer.class.getSimpleName();
    /**
     * Worker pool for the MyTask parse jobs of downHistory; downHistory replaces it when an
     * earlier run has shut it down.
     */
    public ThreadPoolExecutor executor;
    /**
     * 下载状态：1 等待下载，2 数据已下载，3 下载错误
     */
    int poolStatus = 1;
    /**
     * hasPages counts finished parseAndInsert calls, one per page, and hasLoadCount counts stored
     * records; pool threads write them while downHistory's polling loop reads them.
     */
    volatile int hasPages, hasLoadCount;
    /**
     * Same values as the literal Handler what codes sent below: 0 for progress or completion, 1
     * for an error.
     */
    public static final int DownImg = 0;
    public static final int DownErr = 1;
    /**
     * recordCount holds the server's record total from the latest page-count reply; totalPages
     * holds the page total of the current downHistory run and is read by downHistoryDataWithBegin.
     */
    int recordCount, totalPages;

    /**
     * Ten fixed threads over an unbounded queue, so execute only queues extra tasks and never
     * rejects them while the pool is running; the 200 ms keep-alive only covers threads above the
     * core size, and there are none.
     */
    public HistoryDataServer() {
        executor = new ThreadPoolExecutor(10 /* core pool size */, 10, 200,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
    }

    // 不创建线程池的构造方法
    public HistoryDataServer(int unused) {
    }

    // 上传上次历史数据
    public void uploadErrHistory(final int memberId) {

        // Runs on its own thread so the network posts don't block the caller; nothing reports back
        // when it ends.
        new Thread() {
            public void run() {
                super.run();
                UpHistoryErrDao errDao = new UpHistoryErrDao();
                // Rows saved for this member after an earlier upload failed, each holding the
                // history JSON to resend.
                List<UpHistorysErr> historys = errDao
                        .queryDataByMemeberId(memberId);
                if (null != historys) {
                    for (UpHistorysErr item : historys) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("historyList", item.getHistoryJson());
                        try {
                            // Each item is sent alone as the "historyList" form field, so one
                            // failure doesn't stop the rest.
                            String str = HttpUtil.sendPost(
                                    WebUrlConfig.URL_UPLOAD_HISTORY, params);
                            HttpResult ret = HttpResult.parse(str);
                            // Only a parsed reply with status 0 counts as success; any other reply
                            // leaves the row to be retried on the next call.
                            if (null != ret && 0 == ret.getStatus()) {
                                errDao.delete(item.getId());
                                SleepLog.e(getClass(), "上传上次失败的数据成功");
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }.start();

    }

    /**
     * 调用此方法完成历史数据下载服务，下载完成后返回总页数或者-1（表示下载出错） 并将结果通过Message返回给下载显示界面
     */
    public int downHistory(Handler historyDownHander) {

        // 此处需要时间可以考虑优化的
        long startTime = System.currentTimeMillis();

        LogCustom.e(TAG, "----downHistory----------start: " + startTime);

        SleepDataRemarkDao sleepDataRemarkDao = new SleepDataRemarkDao();
        // The start time is one second past the last download time returned by getSleepData
        // (parseAndInsert saves each stored record's start time), so the last stored record isn't
        // requested again: a saved 1000 gives stime 1001.
        int stime = sleepDataRemarkDao.getSleepData(SleepApplication
                .getScreenManager().getCurrentUserMemberID()) + 1; // 获取最后一次下载的时间

        Date date = new Date();
        // End of the window is now, in Unix seconds (milliseconds divided by 1000).
        int etime = (int) (date.getTime() / 1000);

        // 调用方法下载历史数据
        // 首次请求网络，获得影响的条目数，然后再遍历
        totalPages = 0;
        // hasPages must start at 0 for the completion check below, and poolStatus at 1 so new
        // tasks wait instead of acting on the previous run's state.
        hasPages = 0;
        int page = 1;
        poolStatus = 1;

        /*
         * 首次连接获取信息总条目数和总页数
         */
        totalPages = downHistoryDataWithBeginGetPageSize(stime, etime,
                1, page);
        // -1 covers a network exception, an empty reply, or a reply without a data object; each is
        // reported as what 1.
        if (totalPages == -1) {

            if (null != historyDownHander) {
                historyDownHander.sendEmptyMessage(1);
            }
            // 下载的页数为-1，也即下载出错
            return totalPages;
        } else {
            if (totalPages == 0) {
                // 没有区间段数据服务器没有返回值，此时就发一个消息针对下载中、下载完成等信息
                if (null != historyDownHander) {
                    // With nothing to fetch, the progress message is sent with arg1 hasPages (0)
                    // and arg2 0, and no task is queued.
                    historyDownHander.obtainMessage(0, hasPages, totalPages).sendToTarget();
                }
                return totalPages ;
            }
            // On a shut-down pool, execute would reject new tasks (a RejectedExecutionException
            // under the default handler), so a new pool is built first.
            if (executor.isShutdown()) {
                executor = new ThreadPoolExecutor(10 /* core pool size */, 10, 200,
                        TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
            }
            // Page 1 is requested again here because the count request above only reads the counts
            // and stores no records.
            for (; page <= totalPages; ++page) {

                LogCustom.w(TAG, "----downHistory----------page: " + page + "   totalPages: " + totalPages + "  poolStatus: " + poolStatus);

                // Each request blocks this thread; parsing only happens later, in the pool.
                downHistoryDataWithBegin(stime, etime, 1, page);

                // Once a request fails, poolStatus 3 makes every queued MyTask exit without
                // parsing, so no page of this run is stored. The method still returns totalPages,
                // not -1, so the error is reported only through what 1.
                if (poolStatus == 3) {
                    // 下载出错
                    executor.shutdown();
                    if (null != historyDownHander) {
                        historyDownHander.sendEmptyMessage(1);
                    }
                    return totalPages;
                }
            }

            // shutdown still runs the tasks already queued and only refuses new ones. That is why
            // a shut-down executor is replaced before the next downHistory call fetches pages.
            executor.shutdown();
            // 看是否吧个数都跑完了
            while (true) {
                LogCustom.w(TAG, "----downHistory----------hasLoadCount: " + hasLoadCount + "   recordCount: " + recordCount);
                LogCustom.w(TAG, "----downHistory----------hasPages: " + hasPages + "   totalPages: " + totalPages + "  poolStatus: " + poolStatus);

                if (null != historyDownHander) {
                    // 前面完成之后再发送消息给显示界面 表示下载完成 并传递下载的条目个数
                    if (poolStatus == 2) {
                        // Progress while the pool parses: arg1 is records stored so far and arg2
                        // the server's record total, e.g. (0, 12, 25).
                        historyDownHander.obtainMessage(0, hasLoadCount, recordCount).sendToTarget();
                    }
                }

                if (poolStatus == 3) {
                    // 下载出错
                    if (null != historyDownHander) {
                        historyDownHander.sendEmptyMessage(1);
                    }
                    return totalPages;
                }

                // hasPages reaches totalPages only after every queued task has run parseAndInsert;
                // empty pages still count. The finished message is what 0 with both args 0.
                if (hasPages == totalPages) {
                    // 下载成功
                    if (null != historyDownHander) {
                        historyDownHander.obtainMessage(0, 0, 0).sendToTarget();
                    }
                    LogCustom.e(TAG, "----downHistory----------break---end：" + System.currentTimeMillis());
                    LogCustom.e(TAG, "----downHistory----------break---用时time：" + (System.currentTimeMillis() - startTime));
                    break;
                }

                try {
                    // The loop polls every 100 ms with no time limit and leaves only on status 3
                    // or when all pages are counted.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return totalPages;
    }

    /**
     * Fetches again, on a new thread, the records whose start times SleepDataLost lists in mode 3.
     * This is the same DAO method that parseAndInsert calls with modes 1 and 2 before and after
     * storing each record.
     */
    public void downHistoryLost() {
        // 此处需要时间可以考虑优化的
        new Thread() {
            public void run() {

                long startTime = System.currentTimeMillis();

                SleepDataRemarkDao sleepDataRemarkDao = new SleepDataRemarkDao();
                String stringSet = sleepDataRemarkDao.SleepDataLost(
                        3, 0,
                        SleepApplication.getScreenManager()
                                .getCurrentUserMemberID()); // 获取丢失数据的起始时间集合

                LogCustom.e(TAG, "----downHistoryLost-----00-----stringSet: " + stringSet);

                // 把stirngSet拆分可以拆分成String[]数组
                String[] string_arr = stringSet.split("[+]");

                for (String string : string_arr) {

                    LogCustom.w(TAG, "----downHistoryLost-----11-----string: " + string);

                    // Skips empty pieces, such as the one a leading '+' produces.
                    if (!string.equals("")) {
                        // A piece that isn't an integer throws NumberFormatException, which isn't
                        // caught here, and that ends this thread.
                        int stime = Integer.parseInt(string);
                        // Equal start and end times narrow the query to records starting in that
                        // one second.
                        int etime = stime;
                        int page = 1;
                        // 首次连接获取信息总条目数和总页数
                        int totalPages = downHistoryDataWithBeginGetPageSize(
                                stime, etime, 1,
                                page);
                        LogCustom.e(TAG, "----downHistoryLost-----12-----page: " + page + "   totalPages: " + totalPages);

                        // -1 (failure) and 0 (no data) both skip this start time without a retry.
                        if (totalPages > 0) {
                            for (; page <= totalPages; ++page) {

                                LogCustom.e(TAG, "----downHistoryLost-----13-----page: " + page + "   totalPages: " + totalPages);

                                // Pages here are parsed synchronously on this thread, not through
                                // the pool; the count request above also resets hasLoadCount and
                                // sets recordCount, fields downHistory uses too.
                                downHistoryDataWithBeginLost(stime, etime,
                                        1, page);
                            }
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Runs getHistorySize off the caller's thread and posts the count as arg1 of a message with
     * the given what; handler is used without a null check.
     */
    public void getHistroySizeByThread(final Handler handler, final int what) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                int count = getHistorySize();
                SleepLog.e(HistoryDataServer.class, "----getHistroySizeByThread---count:" + count);
                handler.obtainMessage(what, count, 0).sendToTarget();
            }
        }.start();
    }

    /**
     * Asks the count endpoint how many records lie between the last stored start time plus one and
     * now; the window is built the same way as in downHistory.
     */
    public int getHistorySize() {
        int count = 0;
        SleepDataRemarkDao sleepDataRemarkDao = new SleepDataRemarkDao();
        int stime = sleepDataRemarkDao.getSleepData(SleepApplication.getScreenManager().getCurrentUserMemberID()) + 1; // 获取最后一次下载的时间

        LogCustom.e(TAG, "+++getHistorySize+++startTime: " + stime);

        Date date = new Date();
        int etime = (int) (date.getTime() / 1000);
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", String.valueOf(SleepApplication
                .getScreenManager().getCurrentUserMemberID()));

        params.put("startTime", String.valueOf(stime));// 默认时间
        params.put("endTime", String.valueOf(etime));

        try {
            String str = HttpUtil.sendPost(WebUrlConfig.DOWNLOAD_HISTORYCOUNT,
                    params);
            // An empty reply keeps count at 0, as do the caught exceptions, so 0 means both "none"
            // and "failed".
            if (!TextUtils.isEmpty(str)) {
                JSONObject jsonObject = new JSONObject(str);
                JSONObject dataObject = jsonObject.getJSONObject("data");
                // Reads data.count; a missing key throws JSONException, which is caught below.
                count = dataObject.getInt("count");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * 在子线程执行时不阻塞主界面，进度实时更新反馈
     */
    public void downHistoryWithThread(final Handler handler) {
        // downHistory blocks on network calls and 100 ms sleeps, so it runs on a new thread here;
        // its return value is dropped, and results reach the caller only through handler.
        new Thread() {
            public void run() {
                downHistory(handler);
            }
            ;
        }.start();
    }

    /**
     * 将历史数据服务改成多次请求，按页返回数据包的方式；返回总页数，出错时返回-1
     */
    public int downHistoryDataWithBeginGetPageSize(int stime, int etime,
                                                   int order, int page) {

        LogCustom.i(TAG, "****downHistoryDataWithBeginGetPageSize***1***" + System.currentTimeMillis());

        // Sends the same parameters as a normal page request, because the page reply also carries
        // recordCount and totalPages.
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", String.valueOf(SleepApplication
                .getScreenManager().getCurrentUserMemberID()));

        params.put("startTime", String.valueOf(stime));// 默认时间
        params.put("endTime", String.valueOf(etime));
        params.put("order", String.valueOf(order));
        params.put("page", String.valueOf(page));

        int count = -1;
        String str;
        // Resets the stored-record counter that parseAndInsert increments, so progress for this
        // run starts at 0.
        hasLoadCount = 0;

        try {
            str = HttpUtil
                    .sendPost(WebUrlConfig.URL_DOWN_HISTORY, params);
            LogCustom.e(TAG, "+++++++++++++downHistoryDataWithBeginGetPageSize+++++++result:  " + str);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Status 3 makes any waiting MyTask exit and lets downHistory's checks see the
            // failure.
            poolStatus = 3;
            return count;
        } catch (IOException e) {
            e.printStackTrace();
            poolStatus = 3;
            return count;
        }

        LogCustom.i(TAG, "****downHistoryDataWithBeginGetPageSize***2***" + System.currentTimeMillis());

        // An empty reply or missing data object leaves count at -1 without changing poolStatus.
        if (!TextUtils.isEmpty(str)) {
            HistoryDwon his = HistoryDwon.parse(str);
            // 开始处理
            if (his.getData() != null) {
                // recordCount is kept in the field and later becomes arg2 of downHistory's
                // progress messages.
                recordCount = his.getData().getRecordCount();
                count = his.getData().getTotalPages();
            }
        }

        LogCustom.i(TAG, "****downHistoryDataWithBeginGetPageSize***3***recordCount:  " + recordCount + "    totalPages:  " + count);

        LogCustom.e(TAG, "****downHistoryDataWithBeginGetPageSize***4***totalPages: " + count);

        return count;
    }

    /*
     * 历史数据下载中，由主线程向服务端发出请求，然后由线程池中的其他线程处理json数据
     */
    public int[] downHistoryDataWithBegin(int stime, int etime, int order,
                                          int page) {
        LogCustom.w(TAG, "****downHistoryDataWithBegin***0***page: " + page);

        LogCustom.w(TAG, "****downHistoryDataWithBegin***1***Thread.currentThread().getId(): " + Thread.currentThread().getId() + "    System.currentTimeMillis():  " + System.currentTimeMillis());

        Map<String, String> params = new HashMap<String, String>();
        int memId = SleepApplication.getScreenManager()
                .getCurrentUserMemberID();
        params.put("userId", String.valueOf(memId));

        params.put("startTime", String.valueOf(stime));// 默认时间
        params.put("endTime", String.valueOf(etime));
        params.put("order", String.valueOf(order));
        params.put("page", String.valueOf(page));

        String str;
        try {
            str = HttpUtil
                    .sendPost(WebUrlConfig.URL_DOWN_HISTORY, params);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            poolStatus = 3;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            poolStatus = 3;
            return null;
        }

        LogCustom.i(TAG, "historydata url:" + WebUrlConfig.URL_DOWN_HISTORY
                + "?userId=" + memId + "&startTime=" + stime + "&endTime="
                + etime + "&order=" + order + "&page=" + page);

        LogCustom.w(TAG, "****downHistoryDataWithBegin***2***Thread.currentThread().getId(): " + Thread.currentThread().getId() + "    System.currentTimeMillis():  " + System.currentTimeMillis());

        if (!TextUtils.isEmpty(str)) {
            // Compares with the totalPages field set by downHistory. Only a successful last page
            // sets status 2, which releases every queued task at once, so no page is parsed until
            // all pages have downloaded.
            if (page == totalPages) {
                poolStatus = 2;
            }
            // One task per page holds that page's raw reply; with more than ten pages the extra
            // tasks wait in the pool's queue.
            MyTask myTask = new MyTask(str);
            executor.execute(myTask);
        } else {
            // An empty reply counts as a failure, just like a network exception.
            poolStatus = 3;
        }

        LogCustom.w(TAG, "****downHistoryDataWithBegin***3***Thread.currentThread().getId(): " + Thread.currentThread().getId() + "    System.currentTimeMillis():  " + System.currentTimeMillis());

        // Always returns null; the outcome is carried by poolStatus and the queued task.
        return null;
    }

    /**
     * Same request as downHistoryDataWithBegin, but it never touches poolStatus, and on success it
     * parses at once on the calling thread.
     */
    public int[] downHistoryDataWithBeginLost(int stime, int etime, int order,
                                              int page) {

        LogCustom.w(TAG, "****downHistoryDataWithBeginLost***1***Thread.currentThread().getId(): " + Thread.currentThread().getId() + "    System.currentTimeMillis():  " + System.currentTimeMillis());

        Map<String, String> params = new HashMap<String, String>();
        int memId = SleepApplication.getScreenManager()
                .getCurrentUserMemberID();
        params.put("userId", String.valueOf(memId));

        params.put("startTime", String.valueOf(stime));// 默认时间
        params.put("endTime", String.valueOf(etime));
        params.put("order", String.valueOf(order));
        params.put("page", String.valueOf(page));

        String str;
        try {
            str = HttpUtil
                    .sendPost(WebUrlConfig.URL_DOWN_HISTORY, params);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        LogCustom.i(TAG, "historydata url:" + WebUrlConfig.URL_DOWN_HISTORY
                + "?userId=" + memId + "&startTime=" + stime + "&endTime="
                + etime + "&order=" + order + "&page=" + page);

        LogCustom.w(TAG, "****downHistoryDataWithBeginLost***2***Thread.currentThread().getId(): " + Thread.currentThread().getId() + "    System.currentTimeMillis():  " + System.currentTimeMillis());

        if (!TextUtils.isEmpty(str)) {
            parseAndInsert(str);
        }

        LogCustom.w(TAG, "****downHistoryDataWithBeginLost***3***Thread.currentThread().getId(): " + Thread.currentThread().getId() + "    System.currentTimeMillis():  " + System.currentTimeMillis());

        return null;
    }

    /**
     * Stores every usable record of one page reply and counts the page in hasPages. It runs on
     * pool threads for downHistory and on the calling thread for the lost-record path.
     */
    public void parseAndInsert(final String str) {

        LogCustom.e(TAG, "****parseAndInsert***1***Thread.currentThread().getId(): " + Thread.currentThread().getId() + "    System.currentTimeMillis():  " + System.currentTimeMillis());

        int memId = SleepApplication.getScreenManager()
                .getCurrentUserMemberID();
        if (!TextUtils.isEmpty(str)) {
            HistoryDwon his = HistoryDwon.parse(str);
            // 开始处理
            if (his.getData() != null) {
                SleepDataRemarkDao sleepDataRemarkDao = new SleepDataRemarkDao();
                List<HistoryDwon_Data_bean> list = his.getData().getRecordList();
                if (list != null) {
                    SummaryDao summDao = new SummaryDao();
                    DetailDao detailDao = new DetailDao();
                    AnalysisDao analyDao = new AnalysisDao();

                    LogCustom.i(TAG, "+++++++++++++parseAndInsert+++++++list.size():  " + list.size());
                    LogCustom.i(TAG,
                            "+++++++++++++parseAndInsert+++++++hasLoadCount:  "
                                    + hasLoadCount);

                    for (HistoryDwon_Data_bean data : list) {
                        Detail detail = data.getDetail();
                        // The server sends the timezone offset in seconds; dividing by 3600 gives
                        // hours, e.g. 28800 becomes 8.0.
                        data.getSummary().setTimezone(data.getSummary().getTimezone() / 3600f);
                        data.getSummary().setMemberId(memId);
                        // Records without detail, or with a summary record count below 10, are
                        // skipped; they add nothing to hasLoadCount.
                        if (null != detail && data.getSummary().getRecordCount() >= 10) {
                            detail.setMemberId(memId);
                            // Empty arrays take the place of missing sensor series so later
                            // serialisation and storage have no nulls to handle.
                            if (null == detail.geteCo2()) {
                                detail.seteCo2(new int[0]);
                            }
                            if (null == detail.geteHumidity()) {
                                detail.seteHumidity(new int[0]);
                            }
                            if (null == detail.geteLight()) {
                                detail.seteLight(new int[0]);
                            }
                            if (null == detail.geteNoise()) {
                                detail.seteNoise(new int[0]);
                            }
                            if (null == detail.geteTemp()) {
                                detail.seteTemp(new int[0]);
                            }
                            if (null == detail.getmHumidity()) {
                                detail.setmHumidity(new int[0]);
                            }
                            if (null == detail.getmTemp()) {
                                detail.setmTemp(new int[0]);
                            }
                            if (null == detail.getSleepState()) {
                                detail.setSleepState(new byte[0]);
                            }
                            String deatilJson = null;
                            // With a server analysis, its sleep states replace the detail's, and
                            // its scale becomes the summary score before anything is stored.
                            if (null != data.getAnalysis()) {
                                data.getDetail().setSleepState(
                                        data.getAnalysis().getSleepState());
                                try {
                                    data.getAnalysis().setMemberId(memId);
                                    data.getSummary().setScore(data.getAnalysis().getScale());
                                    deatilJson = data.getDetail().toJson(data.getDetail());
                                    // 存数据库
                                    // 将summary数据的标识转换为1
                                    sleepDataRemarkDao.SleepDataLost(
                                            1,
                                            data.getSummary().getStartTime(), memId);
                                    // All three inserts sit between the mark-1 and mark-2 calls;
                                    // an SQLException skips mark 2, the counter and saveSleepData
                                    // for that record.
                                    analyDao.create(data.getAnalysis(), data.getSummary().getTimezone());
                                    summDao.create(data.getSummary());
                                    // The detail is stored with its own JSON snapshot, made after
                                    // its sleep states were replaced.
                                    data.getDetail().setSaveInfo(deatilJson);
                                    detailDao.create(data.getDetail(), data.getSummary().getTimezone());
                                    hasLoadCount++;
                                    // 将summary数据的标识转换为正常
                                    sleepDataRemarkDao.SleepDataLost(
                                            2, data
                                                    .getSummary().getStartTime(), memId);
                                    // Saves this start time as the last download time, which is
                                    // where the next downHistory window starts.
                                    sleepDataRemarkDao.saveSleepData(data.getSummary()
                                            .getStartTime(), memId);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Without a server analysis, ClientAnalyzeData analyses the detail
                                // locally and stores it, wrapped in the same mark-1 and mark-2
                                // calls.
                                sleepDataRemarkDao.SleepDataLost(
                                        1,
                                        data.getSummary().getStartTime(), memId);

                                ClientAnalyzeData ca = new ClientAnalyzeData();
                                ca.analyzeDataAndSave2Server(data.getSummary().getStartTime(),
                                        data.getSummary().getTimezone(), SleepApplication.getScreenManager()
                                                .getCurrentUserSex(), (byte) data.getSummary()
                                                .getTimeStep(), data.getDetail(), data.getSummary());
                                // Counts the record even though no SQLException path exists here
                                // to report a failure.
                                hasLoadCount++;
                                sleepDataRemarkDao.SleepDataLost(
                                        2, data
                                                .getSummary().getStartTime(), memId);
                                sleepDataRemarkDao.saveSleepData(data.getSummary()
                                        .getStartTime(), memId);
                            }
                        }
                    }
                }
            }
        }

        // Runs on every call, including empty replies and replies without data, so each page adds
        // exactly one to hasPages; the lock keeps concurrent pool threads from losing increments.
        synchronized (this) {
            hasPages++;
        }

        LogCustom.e(TAG, "****parseAndInsert***2***Thread.currentThread().getId(): " + Thread.currentThread().getId() + "    System.currentTimeMillis():  " + System.currentTimeMillis());
    }

    /**
     * Holds one page reply until downHistory's run reaches a final state, then parses it or drops
     * it.
     */
    class MyTask implements Runnable {
        String str;

        public MyTask(String str) {
            this.str = str;
        }

        public void run() {
            boolean status = true;
            while (status) {
                switch (poolStatus) {
                    // Status 1 means pages are still downloading; sleeping 2 s per check means
                    // parsing can start up to 2 s after the last page arrives.
                    case 1:// 等待下载
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:// 数据已下载
                        // All pages are downloaded, so this page's records are stored and the task
                        // ends.
                        parseAndInsert(str);
                        status = false;
                        break;

                    case 3:// 下载错误
                        // A request failed, so the reply is dropped unparsed and the task ends.
                        status = false;
                        break;
                }
            }

        }
    }

    /**
     * 历史数据下载中，下载相应起始终结时间段内的环境参数，并返回环境参数
     */

    public Detail downHistoryEnvrionmentData(int stime, int etime, int order,
                                             int page) {

        // Stays null on a network error, an empty reply, a missing data object or an empty record
        // list.
        Detail detail = null;

        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", String.valueOf(SleepApplication
                .getScreenManager().getCurrentUserMemberID()));

        params.put("startTime", String.valueOf(stime));// 默认时间
        params.put("endTime", String.valueOf(etime));
        params.put("order", String.valueOf(order));
        params.put("page", String.valueOf(page));
        String str;
        try {
            str = HttpUtil
                    .sendPost(WebUrlConfig.URL_DOWN_HISTORY, params);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return detail;
        } catch (IOException e) {
            e.printStackTrace();
            return detail;
        }

        SleepLog.e(getClass(), "下载的环境参数:" + str);

        if (!TextUtils.isEmpty(str)) {
            HistoryDwon his = HistoryDwon.parse(str);
            if (his.getData() != null) {
                List<HistoryDwon_Data_bean> list = his.getData().getRecordList();
                if (list != null) {
                    for (HistoryDwon_Data_bean data : list) {
                        // Only the first record's detail is returned; nothing is stored.
                        detail = data.getDetail();
                        break;
                    }
                }
            }
        }
        return detail;
    }

    /**
     * Downloads and stores pages one by one on the calling thread until the stored count reaches
     * the server's total or a page stores nothing, sending progress after each page; it returns
     * the number stored.
     */
    public int downHistoryCount(Handler handler) {
        SleepDataRemarkDao sleepDataRemarkDao = new SleepDataRemarkDao();
        // Same window as downHistory: one second after the last saved start time, up to now.
        int stime = sleepDataRemarkDao.getSleepData(SleepApplication.getScreenManager().getCurrentUserMemberID()) + 1; // 获取最后一次下载的时间

        Date date = new Date();
        int etime = (int) (date.getTime() / 1000);
        int page = 1;
        int a[] = null;
        int count = 0, all = 0;

        while (true) {
            a = downHistoryDataWithBeginCount(stime, etime, 1, page);
            // null means a network error; error what 1 is sent and the count so far is returned.
            if (null == a) {
                if (null != handler) {
                    handler.sendEmptyMessage(1);
                }
                return count;
            }

            // The total is taken from the first page that reports a nonzero recordCount.
            if (all == 0) {
                all = a[1];
            }

            count += a[0];
            if (null != handler) {
                handler.obtainMessage(0, count, all).sendToTarget();
            }
            LogUtil.showMsg("downHistoryWithThread stime:" + stime
                    + ",etime:" + etime + ",a[0]:" + a[0] + ",a[1]:" + a[1]);
            // With a server total of 25 and pages of 10 records, count goes 10, 20, 25 and the
            // loop stops; a page where every record is skipped gives a[0] 0 and stops it early.
            if (count >= all || a[0] == 0) {
                break;
            }
            page++;
        }
        SleepLog.e("downHistoryWithThread", "下载的start:" + stime + ",endtime:"
                + etime + "," + "下载的个数：" + count);
        return count;
    }

    /**
     * Stores one page like parseAndInsert but without the record-count filter, the lost marks or
     * hasPages. It returns {stored records, server record total}, or null on a network error.
     */
    public int[] downHistoryDataWithBeginCount(int stime, int etime, int order,
                                               int page) {

        Map<String, String> params = new HashMap<String, String>();
        int memId = SleepApplication.getScreenManager()
                .getCurrentUserMemberID();
        params.put("userId", String.valueOf(memId));

        params.put("startTime", String.valueOf(stime));// 默认时间
        params.put("endTime", String.valueOf(etime));
        params.put("order", String.valueOf(order));
        params.put("page", String.valueOf(page));

        String str;
        try {
            str = HttpUtil
                    .sendPost(WebUrlConfig.URL_DOWN_HISTORY, params);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // An empty reply or missing data object yields {0, 0}, which ends downHistoryCount's loop.
        int count = 0, all = 0;
        if (!TextUtils.isEmpty(str)) {
            HistoryDwon his = HistoryDwon.parse(str);
            if (his.getData() != null) {
                all = his.getData().getRecordCount();
                SleepDataRemarkDao sleepDataRemarkDao = new SleepDataRemarkDao();
                List<HistoryDwon_Data_bean> list = his.getData().getRecordList();
                if (list != null) {
                    SummaryDao summDao = new SummaryDao();
                    DetailDao detailDao = new DetailDao();
                    AnalysisDao analyDao = new AnalysisDao();
                    for (HistoryDwon_Data_bean data : list) {
                        Detail detail = data.getDetail();
                        data.getSummary().setTimezone(data.getSummary().getTimezone() / 3600f);
                        data.getSummary().setMemberId(memId);
                        // Unlike parseAndInsert, any record with a detail is stored, whatever its
                        // summary record count.
                        if (null != detail) {
                            detail.setMemberId(memId);
                            if (null == detail.geteCo2()) {
                                detail.seteCo2(new int[0]);
                            }
                            if (null == detail.geteHumidity()) {
                                detail.seteHumidity(new int[0]);
                            }
                            if (null == detail.geteLight()) {
                                detail.seteLight(new int[0]);
                            }
                            if (null == detail.geteNoise()) {
                                detail.seteNoise(new int[0]);
                            }
                            if (null == detail.geteTemp()) {
                                detail.seteTemp(new int[0]);
                            }
                            if (null == detail.getmHumidity()) {
                                detail.setmHumidity(new int[0]);
                            }
                            if (null == detail.getmTemp()) {
                                detail.setmTemp(new int[0]);
                            }
                            if (null == detail.getSleepState()) {
                                detail.setSleepState(new byte[0]);
                            }
                            String deatilJson = null;
                            if (null != data.getAnalysis()) {
                                data.getDetail().setSleepState(
                                        data.getAnalysis().getSleepState());
                                try {
                                    data.getAnalysis().setMemberId(memId);
                                    data.getSummary().setScore(
                                            data.getAnalysis().getScale());
                                    deatilJson = data.getDetail().toJson(
                                            data.getDetail());
                                    // 存数据库
                                    analyDao.create(data.getAnalysis(), data.getSummary().getTimezone());
                                    summDao.create(data.getSummary());
                                    data.getDetail().setSaveInfo(deatilJson);
                                    detailDao.create(data.getDetail(), data.getSummary().getTimezone());
                                    sleepDataRemarkDao.saveSleepData(data.getSummary()
                                            .getStartTime(), memId);
                                    count++;
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                    // An insert failure returns the partial count at once, and the
                                    // page's remaining records are not processed.
                                    return new int[]{count, all};
                                }
                            } else {
                                // With no analysis, the record is analysed locally by
                                // ClientAnalyzeData and always counted as stored.
                                ClientAnalyzeData ca = new ClientAnalyzeData();
                                ca.analyzeDataAndSave2Server(data.getSummary().getStartTime(),
                                        data.getSummary().getTimezone(), SleepApplication.getScreenManager()
                                                .getCurrentUserSex(), (byte) data.getSummary()
                                                .getTimeStep(), data.getDetail(), data.getSummary());
                                sleepDataRemarkDao.saveSleepData(data.getSummary()
                                        .getStartTime(), memId);
                                count++;
                            }
                        }
                    }
                }
            }
        }
        // count is the number of records stored from this page; all is the server's record total
        // for the whole window.
        return new int[]{count, all};
    }
}
