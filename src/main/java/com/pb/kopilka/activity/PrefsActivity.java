/*
 * Base for screens that edit one rule. onCreate takes the reference, card, commission value and
 * rule from the launching intent; subclasses change the rule and call updateRule. updateRule posts
 * the changed rule to the update URL through Volley, spinning load_prefs and ignoring back presses
 * while the request runs. On success it returns the rule, reference and card to the caller with
 * RESULT_OK. A server error or network failure only shows a message and leaves the screen open.
 */
package com.pb.kopilka.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pb.kopilka.R;
import com.pb.kopilka.data.ChangeRule;
import com.pb.kopilka.data.Rule;
import com.pb.kopilka.net.KopilkaRequestManager;
import com.pb.kopilka.util.KopilkaPref;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import ua.renlalix.nkkwidgets.activity.BaseMinimizeActivity;
import ua.renlalix.nkkwidgets.model.Result;
import ua.renlalix.nkkwidgets.net.JacksonRequest;
import ua.renlalix.nkkwidgets.pbmsg.MsgParam;
import ua.renlalix.nkkwidgets.pbmsg.PrivatBankMsg;
import ua.renlalix.nkkwidgets.util.PrefManager;

public abstract class PrefsActivity extends BaseMinimizeActivity {
	/**
	 * Stays true for the duration of an update request; while it is true, back presses are
	 * ignored.
	 */
	protected boolean isLoading = false;
	/**
	 * It is not assigned here; a subclass must set it before calling updateRule, which shows and
	 * animates it.
	 */
	protected ImageView load_prefs;
	protected String mCurrency;
	Rule rule;
	String ref, card, commissionValue;

	private RequestQueue requestQueue;
	private JacksonRequest<ChangeRule> changeRuleRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestQueue = Volley.newRequestQueue(this);

		ref = getIntent().getStringExtra("ref");
		card = getIntent().getStringExtra("card");
		commissionValue = getIntent().getStringExtra("commission_value");

		// Without a rule extra, the screen starts from an empty Rule.
		if (getIntent().getParcelableExtra("rule") != null)
			rule = getIntent().getParcelableExtra("rule");
		else rule = new Rule();

		mCurrency = KopilkaPref.getCurrency();
	}

	@Override
	protected void onDestroy() {
		// The queue is created per screen in onCreate and stopped here.
		requestQueue.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (!isLoading)
			super.onBackPressed();
	}

	protected void updateRule() {
		if (isOnline(true)) {
			isLoading = true;
			Animation anim = AnimationUtils.loadAnimation(
					PrefsActivity.this, R.anim.clockwise_refresh);
			anim.setRepeatCount(Animation.INFINITE);
			load_prefs.setVisibility(View.VISIBLE);
			load_prefs.startAnimation(anim);

			// The request carries the session, bank, currency code and the action code ch. It also
			// copies the rule's type, amount, rounding scale and activation dates.
			ChangeRule changeRule = new ChangeRule();
			changeRule.setSid(PrefManager.getSID());
			changeRule.setBank(KopilkaPref.getBank());
			changeRule.setAction("ch");
			changeRule.setRefKop(ref);
			changeRule.setPan(card);
			changeRule.setCur(KopilkaPref.getCurrencyDecimal());
			changeRule.setRlType(rule.getRlType());
			changeRule.setRlAmnt(rule.getRlAmnt());
			changeRule.setRoundScl(rule.getRoundScl());
			changeRule.setDtActv(rule.getDtActv());
			changeRule.setDtDeactv(rule.getDtDeactv());

			changeRuleRequest = new JacksonRequest<ChangeRule>(
					Request.Method.POST,
					KopilkaRequestManager.URL_UPDATE,
					changeRule,
					ChangeRule.class,
					new Response.Listener<Result<ChangeRule>>() {
						@Override
						public void onResponse(Result<ChangeRule> result) {
							handleRuleResult(result);
						}

						public void handleRuleResult(
								Result<ChangeRule> result) {
							load_prefs.clearAnimation();
							load_prefs.setVisibility(View.GONE);

							// A reply carrying an error keeps the screen open and reports it with
							// the rule type and SID; only an error-free reply leaves through quit.
							if (result.getError() != null) {
								Toast.makeText(PrefsActivity.this,
										R.string.toast_err_update,
										Toast.LENGTH_LONG).show();

								PrivatBankMsg.getInstance().sendMsg("I6J34K9V64F0M0", result.getError(),
										new MsgParam("RULE", rule.getRlType()),
										new MsgParam("SID", PrefManager.getSID()));
							} else {
								Toast.makeText(PrefsActivity.this,
										R.string.toast_update_success,
										Toast.LENGTH_LONG).show();
								quit();
							}
							// Cleared after either branch so back presses work again.
							isLoading = false;
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
							load_prefs.clearAnimation();
							load_prefs.setVisibility(View.GONE);
							showErrorHttp();
							isLoading = false;
						}
					},
					null,
					PrefsActivity.this);
			changeRuleRequest.setExceptionName(getString(R.string.request_change_rule));

			requestQueue.add(changeRuleRequest);
			requestQueue.getCache().clear();
		}
	}

	protected void quit() {
		Intent intent = new Intent();
		// A null or empty activation date is passed back unchanged.
		if (rule.getDtActv() != null && !rule.getDtActv().equalsIgnoreCase("")) {
			// Converts the activation date from yyyy-MM-dd to dd.MM.yyyy for the caller. A value
			// not in yyyy-MM-dd form throws ParseException and keeps its old text.
			try {
				rule.setDtActv(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(
							new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(rule.getDtActv())));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		intent.putExtra("rule", rule);
		intent.putExtra("ref", ref);
		intent.putExtra("card", card);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Returns 0 for null, empty, non-numeric or out-of-range text. For example, 15 gives 15, while
	 * 1.5 or 3000000000 give 0.
	 */
	protected int getInt(String value) {
		int result = 0;
		try {
			result = Integer.parseInt(value);
		} catch (Exception e) {
		}
		return result;
	}

	protected String getCommissionValue() {
		return commissionValue;
	}
}
