/*
 * Bean for one card entry, filled through its setters by a JSON mapper. CardInfo copies its card,
 * cardInfo and commission fields and parses its balance.
 */
package com.pb.kopilka.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Card {
    String card;
    String cardBal;
    Rule regular;
    /**
     * Jackson maps the JSON key comiss onto this field.
     */
    @JsonProperty("comiss")
    String commission;
    String cardInfo;

    public String getCard() {
        return card;
    }

    public void setCard(String pan) {
        this.card = pan;
    }

    public String getCardBal() {
        return cardBal;
    }

    /**
     * The balance is kept as raw text here, and CardInfo turns it into a number.
     */
    public void setCardBal(String card_bal) {
        this.cardBal = card_bal;
    }

    public Rule getRegular() {
        return regular;
    }

    public void setRegular(Rule regular) {
        this.regular = regular;
    }

    public String getCommission() {
        return commission;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(String cardInfo) {
        this.cardInfo = cardInfo;
    }
}
