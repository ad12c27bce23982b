/*
 * Untitled dialog that lists the cards passed in its arguments and reports the chosen one to a
 * Callback. onCreate reads the "WoodStyle" flag and the "cards" list. onCreateView builds the list
 * with one header row and one footer row. Tapping a card row passes that card's getCard value to
 * the callback and closes the dialog. setCallback has to be called before the tap for the
 * selection to be delivered.
 */
package com.pb.kopilka.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pb.kopilka.R;
import com.pb.kopilka.adapters.CardsAdapterDialog;
import com.pb.kopilka.data.CardInfo;

import java.util.ArrayList;

public class CardSelectDialog extends DialogFragment {
    private ArrayList<CardInfo> cards;
    private boolean woodStyle;
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog);
        // getArguments must be non-null here; if the WoodStyle key is missing, the flag is false.
        woodStyle = getArguments().getBoolean("WoodStyle", false);
        cards = getArguments().getParcelableArrayList("cards");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_card, container);

        if (woodStyle)
            view.findViewById(R.id.lay_main).setBackgroundResource(R.drawable.bg_card_list_wood);

        ListView listView = (ListView) view.findViewById(R.id.card_list);
        listView.addHeaderView(inflater.inflate(R.layout.dialog_select_card_header, null));
        listView.addFooterView(inflater.inflate(R.layout.dialog_select_card_footer, null));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header and position getCount()-1 is the footer. With three
                // cards the count is 5, so positions 1 to 3 map to card indexes 0 to 2. A tap with
                // no callback set does nothing and leaves the dialog open.
                if (position > 0 && position < (parent.getCount() - 1) && callback != null) {
                    callback.onSelectCard(cards.get(position - 1).getCard());
                    dismiss();
                }
            }
        });
        // If no list was passed, no adapter is set.
        if (cards != null) {
            listView.setAdapter(new CardsAdapterDialog(getActivity(), cards));
        }
        return view;
    }

    public interface Callback {
        void onSelectCard(String card);
    }
}
