/*
 * Application entry point that runs once at process start, after the base class setup. It
 * initialises the login, PIN and app request managers with the application context, clears
 * BaseJsonRequest.LOGS, starts Crashlytics crash reporting and gives the shared message helper the
 * app's network and no-session error ids. getTrackerXML gives the base class the analytics tracker
 * configuration resource.
 */
package com.pb.kopilka.app;

import com.crashlytics.android.Crashlytics;
import com.pb.kopilka.R;
import com.pb.kopilka.net.KopilkaRequestManager;

import io.fabric.sdk.android.Fabric;

import ua.renlalix.nkkwidgets.activity.login.LoginRequestManager;
import ua.renlalix.nkkwidgets.activity.pin.PinRequestManager;
import ua.renlalix.nkkwidgets.application.BaseApplication;
import ua.renlalix.nkkwidgets.net.BaseJsonRequest;
import ua.renlalix.nkkwidgets.pbmsg.PrivatBankMsg;

public class KopilkaApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        LoginRequestManager.init(getApplicationContext());
        PinRequestManager.init(getApplicationContext());
        KopilkaRequestManager.init(getApplicationContext());
        BaseJsonRequest.LOGS = false;
        Fabric.with(getApplicationContext(), new Crashlytics());

        PrivatBankMsg privatbankMsg = PrivatBankMsg.initPrivatBankMsg(getApplicationContext(), "MONEYBOX");
        // Customization Message
        privatbankMsg.networkErrID = KopilkaRequestManager.ERR_NETWORK;
        privatbankMsg.noSessionErrID = KopilkaRequestManager.ERR_NO_SESSION;
    }

    @Override
    protected int getTrackerXML() {
        return R.xml.app_tracker;
    }
}
