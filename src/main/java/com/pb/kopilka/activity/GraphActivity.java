/*
 * Shows two income bar charts for the account passed as "panKop". One is a month chart labelled
 * with date ranges and the other a half-year chart labelled with month names. Both are requested
 * in parallel as POST requests on this screen's own Volley queue. Each response or error handler
 * fills its graph, marks it loaded and, when the other is already loaded, calls showGraphs. That
 * method stops the spinner and reveals a button for each graph that succeeded. The loaded and
 * failed flags are the state shared between the two handlers, and the two buttons act as tabs that
 * show one graph and hide the other.
 */
package com.pb.kopilka.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pb.kopilka.R;
import com.pb.kopilka.data.Graph;
import com.pb.kopilka.data.GraphData;
import com.pb.kopilka.data.GraphItem;
import com.pb.kopilka.graph.BarGraphView;
import com.pb.kopilka.graph.GraphView;
import com.pb.kopilka.net.KopilkaRequestManager;
import com.pb.kopilka.util.KopilkaPref;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ua.renlalix.nkkwidgets.activity.BaseMinimizeActivity;
import ua.renlalix.nkkwidgets.model.Result;
import ua.renlalix.nkkwidgets.net.JacksonRequest;
import ua.renlalix.nkkwidgets.pbmsg.MsgParam;
import ua.renlalix.nkkwidgets.pbmsg.PrivatBankMsg;
import ua.renlalix.nkkwidgets.util.PrefManager;

/**
 * Активити для отображения графиков.
 * <p/>
 * Одна кнопка - график за месяц. Вторая кнопка - график за полгода, разбитый на месяца.
 */
public class GraphActivity extends BaseMinimizeActivity {
    /**
     * Кнопка выбора графика за месяц.
     */
    Button monthButton;
    /**
     * Кнопка выбора графика за полгодя.
     */
    Button halfYearButton;
    /**
     * График за месяц.
     */
    BarGraphView monthGraph;
    /**
     * График за полгода.
     */
    BarGraphView halfYearGraph;
    /**
     * Spinning indicator that showGraphs hides and stops.
     */
    ImageView loadImage;
    /**
     * Волей очередь запросов.
     */
    RequestQueue requestQueue;

    /**
     * Each becomes true once its request ends, by success, by an error result or by a network
     * error. The handler that finishes second triggers showGraphs.
     */
    boolean monthLoaded, halfYearLoaded;
    JacksonRequest<GraphData> monthRequest, halfYearRequest;

    /**
     * Номер счета клиента.
     */
    String panKop;

    /**
     * Period values sent in the request body. They are also passed to JacksonRequest and reported
     * as DATA_TYPE when the server returns an error.
     */
    private final String monthPeriod = "month";

    private final String halfYearPeriod = "half-year";

    /**
     * Indexed by Calendar.MONTH, which runs 0 to 11, to label the half-year bars.
     */
    String[] monthNames;

    /**
     * Set on error results, unreadable dates or network errors; showGraphs reads them to decide
     * which graphs to offer.
     */
    boolean monthFailed = false, halfYearFailed = false;

    /**
     * The first format parses server dates in year-month-day form; the second builds month chart
     * labels as day plus full month name.
     */
    SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        monthNames = getResources().getStringArray(R.array.months);
        monthGraph = (BarGraphView) findViewById(R.id.barMonth);
        halfYearGraph = (BarGraphView) findViewById(R.id.barYear);
        monthButton = (Button) findViewById(R.id.month);
        // Both tabs stay hidden until showGraphs knows which graph loaded.
        monthButton.setVisibility(View.GONE);
        halfYearButton = (Button) findViewById(R.id.year);
        halfYearButton.setVisibility(View.GONE);
        loadImage = (ImageView) findViewById(R.id.load);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
        // Repeats until showGraphs clears it.
        animation.setRepeatCount(Animation.INFINITE);
        loadImage.startAnimation(animation);

        requestQueue = Volley.newRequestQueue(this);
        //получаем пан счета
        panKop = getIntent().getStringExtra("panKop");

        monthLoaded = false;
        halfYearLoaded = false;

        // If the base activity's isOnline(true) returns false, no request is sent and showGraphs
        // is never called.
        if (isOnline(true)) {
            loadMonthGraph();
            loadHalfYearGraph();
        }

        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //нельзя одно и тоже выбрать два раз
                if (!monthButton.isSelected()) {
                    //Снимаем выбор с другой кнопки, устанавливаем на себе.
                    halfYearButton.setSelected(false);
                    monthButton.setSelected(true);
                    //воторой график убираем и показываем наш.
                    if (halfYearGraph.getVisibility() == View.VISIBLE) {
                        halfYearGraph.setVisibility(View.GONE);
                    }
                    if (monthGraph.getVisibility() != View.VISIBLE) {
                        monthGraph.setVisibility(View.VISIBLE);
                    }
                    // Redraws the graph now that it is the visible one.
                    monthGraph.invalidate();
                }
            }
        });
        halfYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!halfYearButton.isSelected()) {
                    //Снимаем выбор с другой кнопки, устанавливаем на себе.
                    monthButton.setSelected(false);
                    halfYearButton.setSelected(true);
                    //воторой график убираем и показываем наш.
                    if (monthGraph.getVisibility() == View.VISIBLE) {
                        monthGraph.setVisibility(View.GONE);
                    }
                    if (halfYearGraph.getVisibility() != View.VISIBLE) {
                        halfYearGraph.setVisibility(View.VISIBLE);
                    }
                    halfYearGraph.invalidate();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the queue so pending graph responses do not reach a destroyed activity.
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Builds the request body from session id, bank, account and month period, and posts it to
     * URL_GRAPH. The listener is declared with an untyped Result, so onResponse forwards to a
     * handleResult that reads it as Result<GraphData>.
     */
    private void loadMonthGraph() {
        Graph request = new Graph();
        request.setSid(PrefManager.getSID());
        request.setBank(KopilkaPref.getBank());
        request.setPanKop(panKop);
        request.setGrafPr(monthPeriod);

        monthRequest = new JacksonRequest(
                Request.Method.POST,
                KopilkaRequestManager.URL_GRAPH,
                request,
                GraphData.class, new Response.Listener<Result>() {
            @Override
            public void onResponse(Result result) {
                handleResult(result);
            }

            public void handleResult(Result<GraphData> result) {
                // An error result marks the month chart failed and reports the error with the
                // period and session id; the chart is left as it was.
                if (result.getError() != null) {
                    monthFailed = true;
                    PrivatBankMsg.getInstance().sendMsg("I6J2S8XW5F77M0", result.getError(),
                            new MsgParam("DATA_TYPE", monthPeriod), new MsgParam("SID", PrefManager.getSID()));
                } else {
                    GraphData data = result.getResult();
                    ArrayList<GraphView.GraphViewData> graphData = new ArrayList<>();
                    ArrayList<GraphItem> items = data.getTotalIncomes();

                    // Each item becomes one bar, with x from getIndex and y from getTotalAmnt.
                    // Every end date except the last is moved back one day, so an item ending on
                    // the 8th is labelled as ending on the 7th and does not overlap the next
                    // range.
                    for (int i = 0; i < items.size(); i++) {
                        Calendar start = Calendar.getInstance(Locale.getDefault());
                        Calendar end = Calendar.getInstance(Locale.getDefault());
                        try {
                            start.setTime(isoDateFormat.parse(items.get(i).getStDt()));
                            end.setTime(isoDateFormat.parse(items.get(i).getEndDt()));
                        } catch (Exception pe) {
                            // A date that cannot be read fails this graph, as an error result does.
                            pe.printStackTrace();
                            monthFailed = true;
                            // Bars already parsed are still added below, but the month chart
                            // counts as failed and its tab is not shown.
                            break;
                        }
                        if (i != items.size() - 1) {
                            end.add(Calendar.DAY_OF_MONTH, -1);
                        }
                        String xValueString = displayDateFormat.format(start.getTime()) + " - " + displayDateFormat.format(end.getTime());

                        graphData.add(new GraphView.GraphViewData(Double.parseDouble(items.get(i).getIndex()),
                                Double.parseDouble(items.get(i).getTotalAmnt()), xValueString));
                    }
                    // Clearing first makes a response replace the chart's data instead of adding a
                    // second series.
                    monthGraph.clearSeries();
                    monthGraph.addSeries(new GraphView.GraphViewSeries(graphData.toArray(new GraphView.GraphViewData[graphData.size()])));
                }
                // Set on both branches of handleResult, so the half-year handler sees this request
                // as finished either way.
                monthLoaded = true;
                if (halfYearLoaded) {
                    showGraphs();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                e.printStackTrace();
                // A network error counts as both finished and failed, so the second handler still
                // calls showGraphs.
                monthLoaded = true;
                monthFailed = true;
                if (halfYearLoaded) {
                    showGraphs();
                }
            }
        }
                , monthPeriod, this);

        //кэш на 12 часов
        monthRequest.setCacheParams(12 * 60 * 60 * 1000);
        monthRequest.setExceptionName(getString(R.string.request_graph_month));
        // A cache lifetime is set on the request before it is queued.
        requestQueue.add(monthRequest);
    }

    /**
     * Follows the same flow as loadMonthGraph with the half-year period. Bars are labelled with
     * the month of the adjusted end date. With the one-day shift, an item ending on the first of
     * the next month is labelled with the month it covers.
     */
    private void loadHalfYearGraph() {
        Graph request = new Graph();
        request.setSid(PrefManager.getSID());
        request.setBank(KopilkaPref.getBank());
        request.setPanKop(panKop);
        request.setGrafPr(halfYearPeriod);

        halfYearRequest = new JacksonRequest(
                Request.Method.POST,
                KopilkaRequestManager.URL_GRAPH,
                request,
                GraphData.class, new Response.Listener<Result>() {
            @Override
            public void onResponse(Result result) {
                handleResult(result);
            }

            public void handleResult(Result<GraphData> result) {
                if (result.getError() != null) {
                    // An error result marks the half-year chart failed and reports it with the
                    // period and session id, leaving the chart unchanged.
                    halfYearFailed = true;
                    PrivatBankMsg.getInstance().sendMsg("I6J2S8XW5F77M0", result.getError(),
                            new MsgParam("DATA_TYPE", halfYearPeriod), new MsgParam("SID", PrefManager.getSID()));
                } else {
                    GraphData data = result.getResult();
                    ArrayList<GraphView.GraphViewData> graphData = new ArrayList<>();
                    ArrayList<GraphItem> items = data.getTotalIncomes();

                    for (int i = 0; i < items.size(); i++) {
                        Calendar start = Calendar.getInstance();
                        Calendar end = Calendar.getInstance();
                        try {
                            start.setTime(isoDateFormat.parse(items.get(i).getStDt()));
                            end.setTime(isoDateFormat.parse(items.get(i).getEndDt()));
                        } catch (Exception pe) {
                            // A date that cannot be read fails this graph, as an error result does.
                            pe.printStackTrace();
                            halfYearFailed = true;
                            // Bars parsed before the unreadable date are still added, but the
                            // chart counts as failed and its tab is not shown.
                            break;
                        }
                        if (i != items.size() - 1) {
                            end.add(Calendar.DAY_OF_MONTH, -1);
                        }
                        String xValueString = monthNames[end.get(Calendar.MONTH)];

                        graphData.add(new GraphView.GraphViewData(Double.parseDouble(items.get(i).getIndex()),
                                Double.parseDouble(items.get(i).getTotalAmnt()), xValueString));
                    }
                    // Replaces any earlier series so a repeated response does not stack bars.
                    halfYearGraph.clearSeries();
                    halfYearGraph.addSeries(new GraphView.GraphViewSeries(graphData.toArray(new GraphView.GraphViewData[graphData.size()])));
                }
                // Set whether the response succeeded or not, so the month handler can tell this
                // request has ended.
                halfYearLoaded = true;
                if (monthLoaded) {
                    showGraphs();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                e.printStackTrace();
                // Marks the half-year chart as finished and failed, so showGraphs still runs once
                // the month request ends.
                halfYearLoaded = true;
                halfYearFailed = true;
                if (monthLoaded) {
                    showGraphs();
                }
            }
        }, halfYearPeriod, this);
        //кэш на 12 часов
        halfYearRequest.setCacheParams(12 * 60 * 60 * 1000);
        halfYearRequest.setExceptionName(getString(R.string.request_graph_half_year));
        requestQueue.add(halfYearRequest);
    }

    /**
     * Called once, from whichever handler finishes second. If both charts failed, the screen
     * closes. Otherwise each working tab is revealed, the month chart is selected if it loaded and
     * the half-year one if not, and a toast names each chart that failed.
     */
    private void showGraphs() {
        loadImage.setVisibility(View.GONE);
        loadImage.clearAnimation();

        if (monthFailed && halfYearFailed) {
            //Если не получилось и месячный и полугодовой график - сообщение и выходим
            Toast.makeText(this, R.string.toast_err_graph, Toast.LENGTH_LONG).show();
            finish();
        } else {
            if (!monthFailed) {
                if (monthButton.getVisibility() == View.GONE) {
                    monthButton.setVisibility(View.VISIBLE);
                }
                // performClick runs the tab listener, which selects this button, shows the month
                // chart and hides the other.
                monthButton.performClick();
            } else {
                Toast.makeText(this, R.string.toast_err_graph_month, Toast.LENGTH_LONG).show();
            }
            if (!halfYearFailed) {
                if (halfYearButton.getVisibility() == View.GONE) {
                    halfYearButton.setVisibility(View.VISIBLE);
                }
                if (monthFailed) {
                    //Если нет месяца, то показываем полгода (если был месяц, показывать его не нужно, оно уже включено и больше мы ничего не делаем).
                    halfYearButton.performClick();
                }
            } else {
                Toast.makeText(this, R.string.toast_err_graph_year, Toast.LENGTH_LONG).show();
            }
        }
    }
}
