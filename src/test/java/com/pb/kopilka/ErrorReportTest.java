/*
 * Checks the error reports the app posts to the server after failed calls. Each test records how
 * many reports the server already holds, triggers a failure, then uses report to poll the entries
 * added since that count for one carrying a given MsgId. The matching report is checked for XML
 * parameter fragments: the code and URL of an HTTP 500, the SID of an ended session, and the error
 * text and phone of a refused login.
 */
package com.pb.kopilka;

import android.app.Activity;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.ReplacementServer;
import ua.renlalix.nkkwidgets.util.PrefManager;

import static org.junit.Assert.assertTrue;

/** J13: failed calls post MSG reports built from MsgParam values; the server keeps them. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    static final String PHONE = "+380501234567";
    /**
     * Set once in startServer; static so the static report helper can reach it.
     */
    static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = AppRun.server();
    }

    /** The first report since the given count with this message id, once the server has it. */
    static String report(int since, String msgId) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a captured local.
        String[] found = new String[1];
        AppRun.await(() -> {
            List<String> reports = server.msgReports();
            // Looks only at reports added after since, so a match from an earlier step or test
            // cannot be picked up.
            for (String r : reports.subList(since, reports.size())) {
                if (r.contains("MsgId='" + msgId + "'")) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        // Still null if await gave up before a match arrived.
        return found[0];
    }

    @Test
    public void httpErrorAndEndedSessionAreReported() throws Exception {
        int since = server.msgReports().size();
        // The next request to this path fails; the report then carries CODE 500 and the full
        // getClientPANInfo URL.
        server.failNext("/getClientPANInfo");
        Activity main = AppRun.main(PHONE, "secret1");
        String report = report(since, "I6HT7K5A2836M0");
        assertTrue(report, report.contains("<i BusId='MONEYBOX' MsgId='I6HT7K5A2836M0'><p Name='CODE' Value='500'/><p Name='URL' Value='"
                + server.url() + "/dms/kopilka/getClientPANInfo'/></i>"));

        // The SID is read before the sessions are dropped, so the report can be tied to the
        // session that ended.
        String sid = PrefManager.getSID();
        since = server.msgReports().size();
        server.dropSessions();
        // Refreshing cards sends a request with the dropped session, which produces the second
        // report.
        main.findViewById(R.id.update_cards).performClick();
        report = report(since, "I74O8XAD1E16M0");
        assertTrue(report, report.contains("<p Name='SID' Value='" + sid + "'/></i>"));
    }

    @Test
    public void loginErrorIsReportedWithItsErrAndPhone() throws Exception {
        int since = server.msgReports().size();
        Activity login = AppRun.launch();
        ((EditText) login.findViewById(R.id.editViewPhone)).setText("+380999999999");
        login.findViewById(R.id.buttonEnter).performClick();
        String report = report(since, "I6HTI9KA2A88M0");
        assertTrue(report, report.contains("<p Name='ERR' Value='PHONE: Unknown phone number'/><p Name='PHONE' Value='+380999999999'/>"));
    }
}
