/*
 * Adapter that fills the dialog's card rows with "**" plus the last two digits of the card number,
 * the balance with the currency, and a name line hidden when the card info is empty. It has no
 * press highlighting.
 */
package com.pb.kopilka.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pb.kopilka.R;
import com.pb.kopilka.data.CardInfo;
import com.pb.kopilka.util.KopilkaPref;

import java.util.List;

@SuppressLint("UseSparseArrays")
public class CardsAdapterDialog extends ArrayAdapter<CardInfo> {

    private final List<CardInfo> cards;
    private final Context context;

    public CardsAdapterDialog(Context context, List<CardInfo> objects) {
        super(context, R.layout.card_item_dialog, objects);
        this.context = context;
        // Keeps a reference to the caller's list rather than copying it, so getView, getItem and
        // getCount follow changes to that list.
        cards = objects;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        CardInfo card = cards.get(position);

        // A holder is created only for a newly inflated row; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.card_item_dialog, null);
            CardsAdapterDialogHolder holder = new CardsAdapterDialogHolder();
            holder.balanceView = (TextView) convertView.findViewById(R.id.card_balance);
            holder.cardView = (TextView) convertView.findViewById(R.id.card);
            holder.nameView = (TextView) convertView.findViewById(R.id.card_name);

            convertView.setTag(holder);
        }

        CardsAdapterDialogHolder holder = (CardsAdapterDialogHolder) convertView.getTag();

        // The card number needs at least two characters for the two-digit suffix.
        holder.cardView.setText(new StringBuilder("**").append(card.getCard().substring(card.getCard().length() - 2, card.getCard().length()).toString()));

        holder.balanceView.setText(card.getCardBalStr() + KopilkaPref.getCurrency());
        if (card.getCardInfo() == null || card.getCardInfo().isEmpty()) {
            holder.nameView.setVisibility(View.GONE);
        } else {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(card.getCardInfo());
        }

        return convertView;
    }

    @Override
    public CardInfo getItem(int position) {
        return cards.get(position);
    }

    @Override
    public int getCount() {
        return cards.size();
    }


    static class CardsAdapterDialogHolder {
        TextView cardView;
        TextView balanceView;
        TextView nameView;
    }
}
