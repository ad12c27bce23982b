/*
 * Tests the income graphs opened from the main screen. openGraph waits for the button and returns
 * the new GraphActivity; drawn renders a chart into a bitmap and reads back, in order, the texts
 * its onDraw wrote through Robolectric's ShadowCanvas. One test checks the week and month labels,
 * puts 40.00 through KopilkaRequestManager, reopens the screen and expects the last bar of each
 * chart to have grown by 40. Another makes both income calls fail and expects the screen to close
 * with a toast. A third draws charts built in code to check that the number of coins stays
 * bounded.
 */
package com.pb.kopilka;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.pb.kopilka.activity.GraphActivity;
import com.pb.kopilka.data.PutMoney;
import com.pb.kopilka.graph.BarGraphView;
import com.pb.kopilka.graph.GraphView;
import com.pb.kopilka.net.KopilkaRequestManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.nkkwidgets.util.PrefManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J10: income graphs from the main screen's right menu, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {

    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }

    static Activity openGraph(Activity main) throws Exception {
        // The graph button is enabled only after the main screen's data has come.
        assertTrue(AppRun.await(() -> main.findViewById(R.id.bt_graph).isEnabled()));
        main.findViewById(R.id.bt_graph).performClick();
        Activity graph = AppRun.next();
        assertTrue(graph instanceof GraphActivity);
        return graph;
    }

    /** Waits until the chart is laid out and returns the texts its onDraw writes: a label and a sum a bar. */
    static List<String> drawn(Activity graph, int id) throws InterruptedException {
        View chart = graph.findViewById(id);
        // Drawing before layout would use a zero-sized bitmap, so this waits for a real width.
        assertTrue(AppRun.await(() -> chart.isShown() && chart.getWidth() > 0));
        // The chart draws at its laid-out size, and ShadowCanvas keeps every drawText call.
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        ShadowCanvas shadow = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        // Texts come back in the order onDraw wrote them, so the last one is the last bar's sum.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    static double lastSum(List<String> texts) {
        // Strips the currency and turns the decimal comma into a point, so "120,50 UAH" gives
        // 120.5.
        return Double.parseDouble(texts.get(texts.size() - 1).replace(" UAH", "").replace(',', '.'));
    }

    @Test
    public void chartsShowIncomesPerPeriodAndAPut() throws Exception {
        Activity main = AppRun.main("+380501234567", "secret1");
        Activity graph = openGraph(main);
        List<String> weeks = drawn(graph, R.id.barMonth);
        // Ten texts, a label and a sum for each bar, so five weekly bars.
        assertEquals(10, weeks.size());
        // The first label is a week range: two-digit day and month word, a dash, then the same
        // again.
        assertTrue(weeks.get(0), weeks.get(0).matches("\\d\\d \\S+ - \\d\\d \\S+"));

        graph.findViewById(R.id.year).performClick();
        List<String> months = drawn(graph, R.id.barYear);
        // Switching to the year view hides the monthly chart.
        assertEquals(View.GONE, graph.findViewById(R.id.barMonth).getVisibility());
        // Twelve texts, so six monthly bars, each label a three-letter capitalized month.
        assertEquals(12, months.size());
        assertTrue(months.get(0), months.get(0).matches("[A-Z][a-z]{2}"));

        // A deposit of 40.00 sent directly with the current session.
        PutMoney money = new PutMoney();
        money.setSid(PrefManager.getSID());
        money.setRefKop("KOP-0001");
        money.setAmnt("40.00");
        money.setPanDonor("4000000000001111");
        boolean[] put = {false};
        // The listener only sets the flag on success; the test then waits for it.
        KopilkaRequestManager.getInstance().addPutMoneyListener(new KopilkaRequestManager.PutMoneyRequests() {
            public void onPutMoney() { put[0] = true; }
            public void onPutMoneyErr(String msg) { }
            public void onHttpErr() { }
        });
        KopilkaRequestManager.getInstance().putMoney(money);
        assertTrue(AppRun.await(() -> put[0]));
        // The graph is opened again so both charts are fetched afresh after the deposit.
        graph.finish();
        Activity again = openGraph(main);
        // The deposit falls in the latest period, so only the last sum grows by exactly 40.
        assertEquals(lastSum(weeks) + 40, lastSum(drawn(again, R.id.barMonth)), 0.001);
        again.findViewById(R.id.year).performClick();
        assertEquals(lastSum(months) + 40, lastSum(drawn(again, R.id.barYear)), 0.001);
    }

    @Test
    public void bothCallsFailingCloseTheScreen() throws Exception {
        Activity main = AppRun.main("+380501234567", "secret1");
        // Failing getIncomesData twice makes both chart requests fail.
        AppRun.server().failNext("getIncomesData");
        AppRun.server().failNext("getIncomesData");
        Activity graph = openGraph(main);
        assertTrue(AppRun.await(graph::isFinishing));
        assertEquals(graph.getString(R.string.toast_err_graph), ShadowToast.getTextOfLatestToast());
    }

    /** Charts made in code or with coins under 3 px draw their bars with a bounded number of coins. */
    @Test
    public void chartsMadeInCodeOrWithTinyCoinsDraw() {
        // A plain Activity serves only as the views' context; no layout is set.
        Activity graph = Robolectric.buildActivity(Activity.class).setup().get();
        BarGraphView[] charts = {new BarGraphView(graph),
                new BarGraphView(graph, Robolectric.buildAttributeSet().addAttribute(R.attr.coinSize, "2px").build())};
        for (BarGraphView chart : charts) {
            chart.addSeries(new GraphView.GraphViewSeries(new GraphView.GraphViewData[]{
                    new GraphView.GraphViewData(1, 50, "a"), new GraphView.GraphViewData(2, 100, "b")}));
            // An exact 400 by 300 measure and layout, so drawing does not depend on a parent.
            chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            chart.layout(0, 0, 400, 300);
            // Counts every bitmap drawn as a coin and fails if a chart draws a thousand of them.
            chart.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
                int coins;

                @Override
                public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                    assertTrue("coins drawn", ++coins < 1000);
                }
            });
        }
    }
}
