/*
 * Parcelable form of a Card that can pass between Android components, with the balance kept both
 * as a double and as text formatted for display. The Card constructor does the parsing. The Parcel
 * constructor and writeToParcel must keep the same field order, card, cardBalValue, cardBalStr,
 * cardInfo, commission and pressed, because a Parcel carries no field names. pressed starts at 0
 * from the Card constructor and travels through parcels with the rest.
 */
package com.pb.kopilka.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class CardInfo implements Parcelable {
    String card;
    String cardInfo;
    String cardBalStr;
    double cardBalValue;
    String commission;
    int pressed = 0;

    public CardInfo() {
    }

    public CardInfo(Parcel source) {
        card = source.readString();
        cardBalValue = source.readDouble();
        cardBalStr = source.readString();
        cardInfo = source.readString();
        commission = source.readString();
        pressed = source.readInt();
    }

    public String getCard() {
        return card;
    }

    public void setCard(String pan) {
        this.card = pan;
    }

    public String getCardBalStr() {
        return cardBalStr;
    }

    public String getCardInfo(){
        return cardInfo;
    }

    public String getCommission(){
        return commission;
    }

    public double getCardBal(){
        return cardBalValue;
    }

    public int getPressed() {
        return pressed;
    }

    public void setPressed(int pressed) {
        this.pressed = pressed;
    }

    public CardInfo(Card card) {
        this.card = card.getCard();
        this.cardInfo = card.getCardInfo();
        this.commission = card.getCommission();
        try {
            // Double.parseDouble accepts only a dot as the decimal point, so a value such as 12,50
            // goes to the catch branch; a null balance also throws there.
            this.cardBalValue = Double.parseDouble(card.getCardBal());
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            symbols.setGroupingSeparator(' ');
            // Example: a balance of 12345.6 parses to 12345.6 and is formatted as 12 345.60, with
            // a space between thousands and always two decimals; a balance of 0 gives 0.00.
            DecimalFormat formatter = new DecimalFormat("#,##0.00", symbols);
            formatter.setGroupingUsed(true);
            this.cardBalStr = formatter.format(this.cardBalValue);
        } catch (NumberFormatException | NullPointerException e) {
            // If the balance is absent or cannot be parsed, cardBalStr keeps the raw value and
            // cardBalValue stays 0.0.
            this.cardBalStr = card.getCardBal();
        }
        this.pressed = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(card);
        dest.writeDouble(cardBalValue);
        dest.writeString(cardBalStr);
        dest.writeString(cardInfo);
        dest.writeString(commission);
        dest.writeInt(pressed);
    }

    public static final Parcelable.Creator<CardInfo> CREATOR = new Parcelable.Creator<CardInfo>() {

        @Override
        public CardInfo createFromParcel(Parcel source) {
            return new CardInfo(source);
        }

        @Override
        public CardInfo[] newArray(int size) {
            return new CardInfo[size];
        }
    };
}
