/*
 * Adapter for the card list rows, with a press highlight kept on each CardInfo. setPressed marks
 * one row as pressed (2) and the row above it as 1, resets all other rows to 0, then invalidates
 * the list so getView redraws backgrounds and text colours. Each row shows "**" plus the last two
 * digits of the card number, the balance followed by the currency, and a name line that is hidden
 * when the card info is empty.
 */
package com.pb.kopilka.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pb.kopilka.R;
import com.pb.kopilka.data.CardInfo;
import com.pb.kopilka.util.KopilkaPref;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class CardsAdapter extends ArrayAdapter<CardInfo> {

    /**
     * This is a separate list holding the same CardInfo objects. getView, getItem and getCount
     * read only this list, so later changes to the caller's list are not seen here.
     */
    private final ArrayList<CardInfo> cards = new ArrayList<CardInfo>();
    private final Context context;

    public CardsAdapter(Context context, List<CardInfo> objects) {
        super(context, R.layout.card_info_item, objects);
        this.context = context;
        if (objects != null) {
            cards.addAll(objects);
        }
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        CardInfo card = cards.get(position);

        // A holder is built only for a newly inflated row; a recycled row already carries its
        // holder as its tag.
        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.card_info_item, null);
            CardsAdapterHolder holder = new CardsAdapterHolder();
            holder.balanceView = (TextView) convertView.findViewById(R.id.card_balance);
            holder.cardView = (TextView) convertView.findViewById(R.id.card);
            holder.nameView = (TextView) convertView.findViewById(R.id.card_name);

            convertView.setTag(holder);
        }

        CardsAdapterHolder holder = (CardsAdapterHolder) convertView.getTag();

        // 0 - not pressed, 1 - item above the pressed one, 2 - pressed
        switch (card.getPressed()) {
            // The last row uses the "last" backgrounds and every other row the "middle" ones. A
            // row marked 1 gets the top-press background, and the pressed row gets grey text. A
            // value outside 0 to 2 matches no case and keeps whatever colours the recycled view
            // had.
            case 0: {
                if (position == cards.size() - 1) {
                    convertView.setBackgroundResource(R.drawable.cards_list_last);
                } else {
                    convertView.setBackgroundResource(R.drawable.cards_list_middle);
                }
                holder.cardView.setTextColor(Color.parseColor("#ffffff"));
                holder.balanceView.setTextColor(Color.parseColor("#ffffff"));
                holder.nameView.setTextColor(Color.parseColor("#ffffff"));
                break;
            }
            case 1: {
                convertView.setBackgroundResource(R.drawable.cards_list_top_press);
                holder.cardView.setTextColor(Color.parseColor("#ffffff"));
                holder.balanceView.setTextColor(Color.parseColor("#ffffff"));
                holder.nameView.setTextColor(Color.parseColor("#ffffff"));
                break;
            }
            case 2: {
                if (position == cards.size() - 1) {
                    convertView.setBackgroundResource(R.drawable.cards_list_last_press);
                } else {
                    convertView.setBackgroundResource(R.drawable.cards_list_middle_press);
                }
                holder.cardView.setTextColor(Color.parseColor("#565656"));
                holder.balanceView.setTextColor(Color.parseColor("#565656"));
                holder.nameView.setTextColor(Color.parseColor("#565656"));
                break;
            }
        }


        // Shows only the last two digits after "**", so the card number needs at least two
        // characters.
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


    static class CardsAdapterHolder {
        TextView cardView;
        TextView balanceView;
        TextView nameView;
    }

    /**
     * The index must be within the list. For example, setPressed(3) marks row 3 as 2 and row 2 as
     * 1, and all others 0. Index 0 has no row above it, so only that row changes.
     */
    public void setPressed(int pressed) {
        for (CardInfo i : cards) {
            i.setPressed(0);
        }
        cards.get(pressed).setPressed(2);
        if (pressed > 0) {
            cards.get(pressed - 1).setPressed(1);
        }
        notifyDataSetInvalidated();
    }
}
