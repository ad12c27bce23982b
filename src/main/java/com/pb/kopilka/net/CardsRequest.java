/*
 * Card-info request for DepInfo. On top of the base verification, it fails any response without an
 * error in which a card balance contains an asterisk. Contracts with no card list are skipped, and
 * error responses go straight to the base check.
 */
package com.pb.kopilka.net;

import android.content.Context;

import com.android.volley.Response;
import com.pb.kopilka.data.Card;
import com.pb.kopilka.data.Contract;
import com.pb.kopilka.data.DepInfo;

import ua.renlalix.nkkwidgets.model.Result;
import ua.renlalix.nkkwidgets.net.JacksonRequest;
import ua.renlalix.nkkwidgets.net.RetryPolicyJackson;

public class CardsRequest extends JacksonRequest<DepInfo> {

    public CardsRequest(int method, String url, Object entity, Class<DepInfo> responseCls, Response.Listener<Result<DepInfo>> listener, Response.ErrorListener errorListener, String exceptionPrefix, Context context) {
        super(method, url, entity, responseCls, listener, errorListener, exceptionPrefix, context);
        setRetryPolicy(new RetryPolicyJackson(30000, 2));
    }

    @Override
    protected boolean verificationResponse(Result<DepInfo> response) {
        if (response.getError() == null) {
            for (Contract contract : response.getResult().getContract()) {
                if (contract.getPan() == null) {
                    continue;
                }
                for (Card card : contract.getPan()) {
                    // Returning false here skips super.verificationResponse entirely; getCardBal
                    // must be non-null for every card of a contract that has cards.
                    if (card.getCardBal().contains("*")) {
                        return false;
                    }
                }
            }
        }
        return super.verificationResponse(response);
    }
}
