/*
 * Builds the day-report charts and the list that shows them. getGraphBean turns one
 * DayServer.DataBean into a GraphItemBean for one chart kind (heart rate, breath rate, turnovers,
 * temperature, humidity, noise or light), holding the point series, the min and max points, a
 * range text and display flags. A caller passes a list of these beans to setDataAndNotify, and the
 * adapter renders one row per bean with its icon, label, unit and range text. Only the row whose
 * beanId equals graphIndex, or the first row while graphIndex is -1, gets a LineGraphView from
 * createOtherGraphView; tapping another row's header selects that row. The shown graph and an
 * optional mainGraph replay each other's touch events through onScroll.
 */
package com.drarono.eonreston.ui.help;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.server.DayServer;
import com.drarono.eonreston.utils.DensityUtil;
import com.drarono.eonreston.utils.LogCustom;
import com.drarono.eonreston.utils.SleepUtil;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;

import java.util.Arrays;
import java.util.List;

public class DayReportGraphs
{

    protected final String TAG = DayReportGraphs.class.getSimpleName();

    //心率曲线
    public final static byte Graph_HeartRate = 1;
    //呼吸率曲线
    public final static byte Graph_BreathRate = 2;
    //翻身曲线
    public final static byte Graph_TurnOver = 3;
    //温度曲线
    public final static byte Graph_RomTemp = 4;
    //湿度曲线
    public final static byte Graph_RomWet   = 5;
    //噪音曲线
    public final static byte Graph_Noise = 6;
    //光线度曲线
    public final static byte Graph_bright = 7;

    private ListView        listview;

    private Context         context;

    /**
     * Row source for the adapter; while it is null the list has zero rows.
     */
    private List<GraphItemBean> graphListData;

    private LineGraphView heartGraph;

    private LineGraphView breathGraph;

    private LineGraphView turnOverGraph;

    /**
     * beanId of the row whose graph is shown. -1 means no choice yet, so the first row shows its
     * graph. setDataAndNotify resets it, and a tap on a row header sets it.
     */
    private byte graphIndex = -1;

    /**
     * Graph outside the list that onScroll keeps in step with the list graph; it may stay null,
     * and then gestures on the list graph go nowhere else.
     */
    private LineGraphView mainGraph;

    /**
     * Most recent graph built by getView; its viewport is copied into the next graph built, and
     * onScroll forwards main-graph gestures to it.
     */
    private LineGraphView showGraphView;


    /**
     * Leaves context and listview unset, so no adapter is attached and getView and
     * createOtherGraphView have no Context to inflate or style with.
     */
    public DayReportGraphs(){

    }


    public DayReportGraphs(Context context, ListView listview) {
        this.context = context;
        this.listview = listview;
        // The adapter is attached at once and reports zero rows until setDataAndNotify supplies
        // data.
        this.listview.setAdapter(graphListAdapter);
    }

    public void setMainGraph(LineGraphView mainGraph) {
        this.mainGraph = mainGraph;
    }


    /**
     * Only stores the selection; it does not refresh the list, so the change appears on the next
     * redraw.
     */
    public void setGraphIndex(byte graphIndex)
    {
        this.graphIndex = graphIndex;
    }


    public void setDataAndNotify(List<GraphItemBean> graphListData)
    {
        this.graphListData = graphListData;
        // Resetting to -1 makes the first row of the new data show its graph, whatever was
        // selected before.
        graphIndex  = -1;
        graphListAdapter.notifyDataSetChanged();
    }


    public GraphView.OnGraphViewScrollListener onScroll  =  new GraphView.OnGraphViewScrollListener()
    {
        @Override
        public void onTouchEvent(MotionEvent event, GraphView view)
        {
            // A gesture on the main graph is replayed on the list graph. A gesture on any other
            // graph that carries this listener (getView sets it on each list graph) is replayed on
            // the main graph, if one is set.
            if (mainGraph ==  view)
            {
                showGraphView.onMyTouchEvent(event);
            }else if (mainGraph != null)
                mainGraph.onMyTouchEvent(event);
        }
    };
    private BaseAdapter graphListAdapter = new BaseAdapter()
    {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call and convertView is ignored, so each redraw
            // builds new views and, for the selected row, a new graph.
            View v = LayoutInflater.from(context).inflate(R.layout.item_graphview, null);
            final LinearLayout graphParent = (LinearLayout)v.findViewById(R.id.item_draw);
            ImageView img = (ImageView) v.findViewById(R.id.item_graph_img);
            TextView label = (TextView) v.findViewById(R.id.item_graph_label);
            TextView unit = (TextView) v.findViewById(R.id.item_graph_unit);
            TextView range = (TextView) v.findViewById(R.id.item_graph_range);
            View space = v.findViewById(R.id.item_graph_space);
            TextView avgLabel = (TextView) v.findViewById(R.id.item_graph_avgLabel);
            TextView avgValue = (TextView) v.findViewById(R.id.item_graph_avgValue);

            final GraphItemBean graphBean = graphListData.get(position);
            View top = v.findViewById(R.id.item_graph_top);
            top.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The tap acts only when this row's graph area is not visible; it moves the
                    // selection to this bean and redraws the list, which builds the graph for the
                    // new row.
                    if (graphParent.getVisibility() != View.VISIBLE) {
                        graphIndex = graphBean.beanId;
                        graphListAdapter.notifyDataSetChanged();
                    }
                }
            });

            img.setImageResource(graphBean.iconRes);
            label.setText(graphBean.nameRes);
            unit.setText(graphBean.unitRes);
            // avgValue decides the text: 0 shows nothing, -1 shows the prepared range string such
            // as "18~26", and any other value is shown as a number. getGraphBean passes the
            // average for heart and breath rate, 0 for turnovers and -1 for the environment kinds.
            if (graphBean.avgValue == 0)
            {
                range.setText("");
            }else if (graphBean.avgValue == -1)
            {
                range.setText(graphBean.rangeValue);
            }else
                range.setText(String.valueOf(graphBean.avgValue));
            // The turnover row shows no range text, whatever avgValue holds.
            if ((graphBean.iconRes) == (R.drawable.icon_chart_turnover))
                    range.setText("");
            // The average label, the average value and the spacer are hidden on every row.
            avgLabel.setVisibility(View.GONE);
            avgValue.setVisibility(View.GONE);
            space.setVisibility(View.GONE);

            // The row is drawn when its beanId matches the selection, or when nothing is selected
            // and this is the first position.
            if (graphIndex == graphBean.beanId || (graphIndex == -1 && position == 0))
            {
                LineGraphView graphView = createOtherGraphView(graphBean);
                if (graphView != null)
                {
                    // Copying the start and size from the previous graph keeps the same window
                    // when the user switches rows; for example, a window at start 120 with size 60
                    // stays at 120 to 180 on the new chart.
                    if (showGraphView != null)
                    {
                        // keep the viewport of the previously shown graph
                        double size = showGraphView.getViewportSize();
                        double start = showGraphView.getViewportStart();
                        graphView.setViewportStart(start);
                        graphView.setViewportSize(size);
                    }
                    showGraphView = graphView;
                    // Clears any graph already in this row's container before the new one is
                    // added.
                    graphParent.removeAllViews();
                    graphParent.addView(graphView);
                    graphParent.setVisibility(View.VISIBLE);

                    // With onScroll attached, gestures on this graph also reach mainGraph.
                    graphView.setOnGraphViewScrollListener(onScroll);
                }
            }
            return v;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public int getCount()
        {
            // A null list gives zero rows, so getView is never asked for a position before data
            // arrives.
            return graphListData == null ? 0 : graphListData.size();
        }
    };
    /**
     * Builds a styled, scrollable and scalable line graph for one bean. The switch picks the Y
     * maximum, the value pair passed to setRect and the number of vertical labels for the kind;
     * after that, every kind gets the same series, viewport and style set-up.
     */
    private LineGraphView createOtherGraphView(GraphItemBean itemBean)
    {
        int commYvalue1 = 0, commYvalue2 = 0;
        int maxYValue = 0;
        // These defaults stay in place for an id the switch does not list: Y maximum 0, setRect
        // pair 0 and 0, and four labels.
        byte numVertaicallLabels = 4;
        switch (itemBean.beanId)
        {
            // Heart rate uses a fixed Y axis from 0 to 150 with four labels, and passes 50 and 100
            // to setRect.
            case Graph_HeartRate:
                commYvalue1 = 50;
                commYvalue2 = 100;
                maxYValue = 150;
                numVertaicallLabels = 4;
                break;
            // Breath rate uses a fixed Y axis from 0 to 40 with five labels, and passes 12 and 20
            // to setRect.
            case Graph_BreathRate:
                commYvalue1 = 12;
                commYvalue2 = 20;
                maxYValue = 40;
                numVertaicallLabels = 5;
                break;
            // The Y maximum is derived by SleepUtil from the largest valid point. getGraphBean
            // always sets maxValue for this kind, with (0,0) as the fallback, so the dereference
            // has a value to read; the same holds for noise and light.
            case Graph_RomTemp:
                numVertaicallLabels = 5;
                maxYValue = SleepUtil.getGraphMaxValue(0, (int)itemBean.maxValue.valueY, 4);
                commYvalue1 = -1;
                commYvalue2 = -1;
                break;
            // Humidity uses a fixed Y axis from 0 to 100; its samples are not scanned here.
            case Graph_RomWet:
                numVertaicallLabels = 5;
                maxYValue = 100;
                commYvalue1 = -1;
                commYvalue2 = -1;
                break;
            case Graph_Noise:
                numVertaicallLabels = 5;
                maxYValue = SleepUtil.getGraphMaxValue(0, (int)itemBean.maxValue.valueY, 4);
                commYvalue1 = -1;
                commYvalue2 = -1;
                break;
            case Graph_bright:
                numVertaicallLabels = 5;
                maxYValue = SleepUtil.getGraphMaxValue(0, (int)itemBean.maxValue.valueY, 4);
                commYvalue1 = -1;
                commYvalue2 = -1;
                break;
            case Graph_TurnOver:
                numVertaicallLabels = 4;
                // Turnover beans can carry a null maxValue, so this is the only case that checks
                // it; without one, -1 is passed as the Y maximum.
                if (itemBean.maxValue != null) {
                    maxYValue = SleepUtil.getGraphMaxValueCanMax((int) itemBean.maxValue.valueY, 3);
                }else
                    maxYValue = -1;
                commYvalue1 = -1;
                commYvalue2 = -1;
                break;
        }

        LineGraphView graph = new LineGraphView(context,"");
        // Environment beans carry null data when their sensor array is missing or empty; an empty
        // array is put in its place so the series is still built.
        if (itemBean.graphDatas == null)
            itemBean.graphDatas = new GraphView.GraphViewData[0];
        GraphViewSeries series = new GraphViewSeries("", new GraphViewSeries.GraphViewSeriesStyle(Color.WHITE,2),
                itemBean.graphDatas
        );
        graph.addSeries(series);

        graph.setMinMaxY(0, maxYValue);
        // The viewport opens at the first point's x and spans as many x units as there are points
        // (0, 1, 2 and so on); with no points, it opens as 0 to 10.
        if (itemBean.graphDatas != null && itemBean.graphDatas.length > 0) {
            graph.setViewPort(itemBean.graphDatas[0].getX(), itemBean.graphDatas.length);
        }else
            graph.setViewPort(0, 10);
        graph.setScalable(true);
        graph.testVLabel = "wake";
        graph.isLearnMore = true;
        // setRect receives the value pair chosen in the switch and the white_15 color; kinds other
        // than heart and breath rate pass -1 for both values.
        graph.setRect(commYvalue1, commYvalue2,context.getResources().getColor(R.color.white_15));

        GraphViewStyle heart_gvs = graph.getGraphViewStyle();
        heart_gvs.setLegendBorder(DensityUtil.dip2px(context, 12));
        heart_gvs.setNumVerticalLabels(numVertaicallLabels);
        heart_gvs.setLegendWidth(DensityUtil.dip2px(context, 30));
        heart_gvs.setNumHorizontalLabels(7);
        heart_gvs.setTextSize(DensityUtil.sp2px(context, 12));
        // When vertical numbers are turned off, the labels are still laid out but drawn in a
        // transparent color, so the axis keeps its width.
        if (!itemBean.needVerticalNum)
        {
            heart_gvs.setVerticalLabelsColor(context.getResources().getColor(R.color.transparent));
        }else
            heart_gvs.setVerticalLabelsColor(context.getResources().getColor(R.color.white_50));
        heart_gvs.setVerticalLabelsAlign(Paint.Align.CENTER);
        heart_gvs.setVerticalLabelsWidth(DensityUtil.dip2px(context, 40));
        graph.setScrollable(true);
        graph.setShowLegend(false);
        graph.setDataPointsRadius(DensityUtil.dip2px(context, 2));
        // Border data is set only when the bean has a max point and shows vertical numbers;
        // turnover beans in the status-7 mode skip it.
        if (itemBean.maxValue != null && itemBean.needVerticalNum) {
            graph.setBorderData(itemBean.minValue, itemBean.maxValue);
        }
        // Passes the bean's invalid-value threshold: 327 (or its Fahrenheit form) for temperature,
        // 255 for humidity and noise, 65535 for light, and the default -100 for the other kinds.
        graph.setInvaid(itemBean.involid);
        return graph;
    }

    /**
     * Builds the GraphItemBean for one chart kind from one day's data. It returns null when the
     * heart or breath series starts with -1, and for an id not in the switch. Each branch fills
     * one point per record, x being the record index, and tracks the min and max points used for
     * the range text.
     */
    public DayReportGraphs.GraphItemBean getGraphBean(DayServer.DataBean bean, byte graphIndex)
    {
        GraphView.GraphViewData minData = null;
        GraphView.GraphViewData maxData = null;
        GraphItemBean retuGraph = null;
        // One point per record in the summary's record count; a sensor array shorter than that
        // count is padded per kind below.
        GraphView.GraphViewData data[] = new GraphView.GraphViewData[bean.getSumm().getRecordCount()];

        int avgReathRate = 0;
        int avgBreathRate = 0;
        // Without analysis data, both averages stay 0, and the adapter then shows an empty range
        // for heart and breath rate.
        if (bean.getAnaly() != null) {
            avgReathRate = bean.getAnaly().getAvgHeartRate();
            bean.getAnaly().getTurningOverCount();
            avgBreathRate = bean.getAnaly().getAvgBreathRate();
        }
        // set once the first valid environment value has been seen
        boolean hasInit = false;
        switch (graphIndex)
        {
            case DayReportGraphs.Graph_HeartRate:
                for (int i = 0; i < data.length; i++) {
                    // Records beyond the heart-rate array are padded with 255, and such padding
                    // can become the max point.
                    double ves = i >= bean.getDetail().getHeartRate().length ? 255 :
                            bean.getDetail().getHeartRate()[i];
                    data[i] = new GraphView.GraphViewData(i, ves);

                    if (i == 0)
                    {
                        // A first value of -1 means no heart-rate graph for this day, so null is
                        // returned.
                        if (ves == -1)
                        {
                            retuGraph = null;
                            return retuGraph;
                        }
                        // The min starts at 200 and only takes later nonzero values lower than it;
                        // the first sample seeds the max but is not compared for the min.
                        minData = new GraphView.GraphViewData(0, 200);
                        maxData = data[i];
                    }else
                    {
                        if (minData.valueY > data[i].valueY && data[i].valueY != 0)
                            minData = data[i];
                    }
                    maxData = maxData.valueY < data[i].valueY ? data[i] : maxData;
                }
                // If no later sample was nonzero and below 200, both ends are cleared and the
                // range reads "0~0". For example, values 72, 0, 64 and 80 give min 64 and max 80,
                // so the range is "64~80".
                if (minData.valueY == 200)
                {
                    minData = null;
                    maxData = null;
                }

                // The range text joins the integer min and max with "~", and the average heart
                // rate goes in as avgValue.
                retuGraph = new GraphItemBean(DayReportGraphs.Graph_HeartRate, R.drawable.heart_w2x,
                        R.string.label_heart_rate, R.string.unit_heart,
                   (minData == null ? 0 : (int)minData.getY()) + "~" + (maxData == null ? 0 : (int)maxData.getY()),
                        R.string.avg_heart,avgReathRate, minData, maxData);
                retuGraph.graphDatas = data;
                break;
            case DayReportGraphs.Graph_BreathRate:
                for (int i = 0; i < data.length; i++)
                {
                    // Same scan as heart rate: padding of 255, -1 at the first sample returns
                    // null, and the min sentinel is 100 instead of 200.
                    double ves = i >= bean.getDetail().getBreathRate().length ? 255 :
                            bean.getDetail().getBreathRate()[i];
                    data[i] = new GraphView.GraphViewData(i, ves);
                    if (i == 0)
                    {
                        if (ves == -1)
                        {
                            retuGraph = null;
                            return retuGraph;
                        }
                        minData = new GraphView.GraphViewData(0, 100);
                        maxData = data[i];
                    }else
                    {
                        if (minData.valueY > data[i].valueY && data[i].valueY != 0)
                            minData = data[i];

                    }
                    maxData = maxData.valueY < data[i].valueY ? data[i] : maxData;
                }
                if (minData.valueY == 100)
                {
                    minData = null;
                    maxData = null;
                }
                retuGraph = new GraphItemBean(DayReportGraphs.Graph_BreathRate, R.drawable.huxi_whitebg, R.string.label_breath_rate,R.string.unit1,
                         (minData == null ? 0 : (int)minData.getY()) + "~" + (maxData == null ? 0 : (int)maxData.getY()), R.string.avg_breath, avgBreathRate,minData, maxData);
                retuGraph.graphDatas = data;
                break;
            case DayReportGraphs.Graph_TurnOver:
                for (int i = 0; i < data.length; i++)
                {
                    // Turnover points keep a status value only where the status is 6; every other
                    // record plots 0.
                    double ves = (i < bean.getDetail().getStatusValue().length) ?
                            bean.getDetail().getStatusValue()[i] : 0;
                    if (bean.getDetail().getStatus()[i] == 6)
                    {
                        ves = bean.getDetail().getStatusValue()[i];
                        data[i] = new GraphView.GraphViewData(i, ves);
                    }else
                        data[i] = new GraphView.GraphViewData(i, 0);
                    if (i == 0)
                    {
                        // A first status of 7 sets min and max to a point with y -1 and ends the
                        // loop at once, leaving the other points unset until the second pass below
                        // refills them.
                        if (bean.getDetail().getStatus()[i] == 7){
                            minData = new GraphView.GraphViewData(i, -1);
                            maxData = minData;
                            break;
                        }
                        minData = maxData = data[i];
                    }else
                    {
                        if (minData.valueY > data[i].valueY)
                            minData = data[i];
                    }

                    maxData = maxData.valueY < data[i].valueY ? data[i] : maxData;
                }
                int unitResTur = (R.string.label_turnOver);
                int unitTiem = R.string.times;
                boolean needVertical = true;
                // The -1 marker switches to the status-7 form: other labels, no vertical numbers,
                // and points taken from records with status 7.
                if (maxData.valueY == -1)
                {
                    unitResTur = R.string.Label_TurnOver;
                    unitTiem = R.string.Label_empty;
                    for (int i = 0; i < data.length; i++)
                    {
                        double ves = 0;
                        if (bean.getDetail().getStatus()[i] == 7) {
                            // The value is masked to its low 8 bits, so a stored -1 plots as 255.
                            ves = ((int) bean.getDetail().getStatusValue()[i] & 0xff);
                            data[i] = new GraphView.GraphViewData(i, ves);
                        }else
                            data[i] = new GraphView.GraphViewData(i, 0);
                        if (i == 0)
                        {
                            minData = maxData = data[i];
                        }else
                        {
                            if (minData.valueY > data[i].valueY)
                                minData = data[i];
                        }
                        maxData = maxData.valueY < data[i].valueY ? data[i] : maxData;
                    }
                    needVertical = false;
                }
                // Turnover beans pass an empty range, avgValue 0 and a null min, so the adapter
                // shows no range and createOtherGraphView skips setBorderData.
                retuGraph = new GraphItemBean(DayReportGraphs.Graph_TurnOver, R.drawable.icon_chart_turnover, unitResTur,unitTiem,"",0,0,null, maxData);
                retuGraph.needVerticalNum = needVertical;
                retuGraph.graphDatas = data;
                break;
            case DayReportGraphs.Graph_RomTemp:
                int unitResRomTemp = R.string.Temp_unit_c;
                // Points at or above this threshold are skipped for the min and max; in Fahrenheit
                // mode the threshold is converted with the same SleepUtil call as the points.
                double involid = 327;
                if (bean.getDetail().geteTemp() != null && bean.getDetail().geteTemp().length > 0)
                {
                    byte od = SleepUtil.getTempUnit();
                    if (od == 2) {
                        involid = SleepUtil.eTempC2eTempF((int) involid);
                    }
                    for (int i = 0; i < data.length; i++)
                    {
                        // Missing records are padded with 32700. Raw values are divided by 100 and
                        // rounded: 2350 gives 23.5, which rounds to 24, and the padding gives 327,
                        // which reaches the threshold and is skipped. In unit mode 2, the rounded
                        // Celsius value is then converted.
                        double ves =  i >= bean.getDetail().geteTemp().length ? 32700 : bean.getDetail().geteTemp()[i];
                        if (od == 1)
                            data[i] = new GraphView.GraphViewData(i, Math.round(ves / 100));
                        else if (od == 2)
                        {
                            int tempF =(int) Math.round(ves / 100);
                            tempF = SleepUtil.eTempC2eTempF(tempF);
                            data[i] = new GraphView.GraphViewData(i, tempF);
                        }
                        // Logs every point under the tag "111".
                        LogCustom.i("111", "2:   " + data[i]);
                        // Invalid or padded points stay in the series but are left out of the min
                        // and max.
                        if (data[i].valueY >= involid) continue;
                        if (!hasInit)
                        {
                            hasInit = true;
                            minData = maxData = data[i];
                        }else
                        {
                            if (minData.valueY > data[i].valueY)
                                minData = data[i];
                        }
                        maxData = maxData.valueY < data[i].valueY ? data[i] : maxData;
                    }
                }else
                    data = null;
                // When every sample was invalid, the range falls back to "0~0" and both ends are
                // (0,0), so createOtherGraphView still has a max to read.
                if (maxData == null)
                {
                    minData = new GraphView.GraphViewData(0, 0);
                    maxData = new GraphView.GraphViewData(0, 0);
                }

                // The unit label follows the current temperature unit setting, read again here.
                if (SleepUtil.getTempUnit() == 2)
                    unitResRomTemp = R.string.Temp_unit_f;
                retuGraph = new GraphItemBean(DayReportGraphs.Graph_RomTemp, R.drawable.icon_chart_temperature, R.string.tempi_label,
                        unitResRomTemp, (int)minData.valueY + "~" + ((int)maxData.valueY), 0, -1,
                        minData, maxData);
                retuGraph.involid = involid;
                retuGraph.graphDatas = data;
                break;
            case DayReportGraphs.Graph_RomWet:
                // Humidity treats exactly 255 as invalid, and missing records are padded with the
                // same value.
                double involid01 = 0xff;
                if (bean.getDetail().geteHumidity() != null && bean.getDetail().geteHumidity().length > 0)
                {
                    for (int i = 0; i < data.length; i++)
                    {
                        double ves =  i >= bean.getDetail().geteHumidity().length ? involid01 : bean.getDetail().geteHumidity()[i];
                        data[i] = new GraphView.GraphViewData(i, ves);
                        // Only an exact match with 255 is skipped; any other value, including
                        // values above 100, counts toward the min and max.
                        if (data[i].valueY == involid01)
                            continue;
                        if (!hasInit)
                        {
                            hasInit = true;
                            minData = maxData = data[i];
                        }else
                        {
                            if (minData.valueY > data[i].valueY)
                                minData = data[i];

                        }
                        maxData = maxData.valueY < data[i].valueY ? data[i] : maxData;
                    }
                }else
                    data = null;
                // With no valid sample, or with data set to null, the range reads "0~0".
                if (maxData == null)
                {
                    minData = new GraphView.GraphViewData(0, 0);
                    maxData = new GraphView.GraphViewData(0, 0);
                }
                retuGraph = new GraphItemBean(DayReportGraphs.Graph_RomWet, R.drawable.icon_chart_humidity, R.string.humidity_label,
                        R.string.humidity_unit, (int)minData.valueY + "~" + ((int)maxData.valueY), 0, -1,
                        minData, maxData);
                retuGraph.involid = involid01;
                retuGraph.graphDatas = data;
                break;
            case DayReportGraphs.Graph_Noise:
                // Noise follows the humidity scan, with 255 as its invalid and padding value.
                double involid02 = 0xff;
                if (bean.getDetail().geteNoise() != null && bean.getDetail().geteNoise().length > 0)
                {
                    for (int i = 0; i < data.length; i++)
                    {
                        double ves =  i >= bean.getDetail().geteNoise().length ? involid02 : bean.getDetail().geteNoise()[i];
                        data[i] = new GraphView.GraphViewData(i, ves);
                        if (data[i].valueY == involid02)
                            continue;
                        if (!hasInit)
                        {
                            hasInit = true;
                            minData = maxData = data[i];
                        }else
                        {
                            if (minData.valueY > data[i].valueY)
                                minData = data[i];

                        }
                        maxData = maxData.valueY < data[i].valueY ? data[i] : maxData;
                    }
                }else
                    data = null;
                if (maxData == null)
                {
                    minData = new GraphView.GraphViewData(0, 0);
                    maxData = new GraphView.GraphViewData(0, 0);
                }
                retuGraph = new GraphItemBean(DayReportGraphs.Graph_Noise, R.drawable.icon_chart_noise, R.string.noise_label,
                        R.string.noise_unit, (int)minData.valueY + "~" + ((int)maxData.valueY), 0, -1,
                        minData, maxData);
                retuGraph.involid = involid02;
                retuGraph.graphDatas = data;
                break;
            case DayReportGraphs.Graph_bright:
                // Light follows the same scan, with 65535 as its invalid and padding value.
                double involid03 = 0xffff;
                if (bean.getDetail().geteLight() != null && bean.getDetail().geteLight().length > 0)
                {
                    for (int i = 0; i < data.length; i++)
                    {
                        double ves =  i >= bean.getDetail().geteLight().length ? involid03 : bean.getDetail().geteLight()[i];
                        data[i] = new GraphView.GraphViewData(i, ves);
                        if (data[i].valueY == involid03)
                            continue;
                        if (!hasInit)
                        {
                            hasInit = true;
                            minData = maxData = data[i];
                        }else
                        {
                            if (minData.valueY > data[i].valueY)
                                minData = data[i];

                        }
                        maxData = maxData.valueY < data[i].valueY ? data[i] : maxData;
                    }
                }else
                    data = null;
                if (maxData == null)
                {
                    minData = new GraphView.GraphViewData(0, 0);
                    maxData = new GraphView.GraphViewData(0, 0);
                }
                retuGraph = new GraphItemBean(DayReportGraphs.Graph_bright, R.drawable.icon_chart_brightness, R.string.light_label,
                        R.string.light_unit, (int)minData.valueY + "~" + ((int)maxData.valueY), 0, -1,
                        minData, maxData);
                retuGraph.involid = involid03;
                retuGraph.graphDatas = data;
                break;

        }
        // Null for a graphIndex the switch does not list.
        return retuGraph;
    }

    /**
     * Display data for one chart row, created by getGraphBean and read by the adapter and
     * createOtherGraphView; graphDatas, involid and needVerticalNum are set after construction.
     */
    public static class GraphItemBean
    {

        byte beanId;
        String rangeValue;

        /**
         * Invalid-value threshold handed to setInvaid; heart, breath and turnover beans keep -100.
         */
        public double involid = -100;
        /**
         * False only for turnover beans in the status-7 mode; it hides the vertical numbers and
         * skips the border data.
         */
        public boolean needVerticalNum = true;

        int iconRes;
        int nameRes;
        int unitRes;

        int avgName;
        /**
         * Chooses the adapter's range text: 0 shows nothing, -1 shows rangeValue, and any other
         * value is shown as the number.
         */
        int avgValue;

        GraphView.GraphViewData maxValue;
        GraphView.GraphViewData minValue;
        /**
         * Point series with x as the record index; it can be null for environment kinds until
         * createOtherGraphView replaces it with an empty array.
         */
        GraphView.GraphViewData[] graphDatas;


        GraphItemBean(byte beanId, int iconRes, int nameRes,
                int unitRes, String rang, int avg_name, int avgValue, GraphView.GraphViewData
                min, GraphView.GraphViewData max) {
            this.beanId = beanId;
            this.iconRes = iconRes;
            this.nameRes = nameRes;
            this.unitRes = unitRes;
            this.rangeValue = rang;
            this.avgName = avg_name;
            this.avgValue = avgValue;
            this.maxValue = max;
            this.minValue = min;
        }

        /**
         * Lists every field, with the point series expanded element by element.
         */
        @Override
        public String toString() {
            return "GraphItemBean [beanId=" + beanId + ",--- rangeValue=" + rangeValue +
                    ", involid=" + involid + ", needVerticalNum=" + needVerticalNum + ", iconRes=" +
                    iconRes + ", nameRes=" + nameRes + ", unitRes=" + unitRes + ", avgName=" + avgName + ", avgValue=" + avgValue + ", maxValue=" + maxValue + ", minValue=" + minValue + ", graphDatas=" + Arrays.toString(graphDatas) + "]";
        }
    }
}
