/*
 * Shows notification items as list rows, each with a title, a text and an icon chosen by template
 * key. The list the caller passes in is shared with the superclass and changed in place. Items are
 * found by case-insensitive id, and each data-change refresh is also reported to an optional
 * ResultListener with a null item.
 */
package ua.renlalix.gcmclientlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ua.renlalix.gcmclientlib.Constants;
import ua.renlalix.gcmclientlib.R;
import ua.renlalix.gcmclientlib.data.NotificationItem;
import ua.renlalix.gcmclientlib.listener.ResultListener;
import ua.renlalix.gcmclientlib.util.ViewHelper;

public class NotificationsAdapter extends ArrayAdapter<NotificationItem> {
	
	private Context context;
	private List<NotificationItem> items;
	private ResultListener listener;
	
	public NotificationsAdapter(Context context, int textViewResourceId, List<NotificationItem> objects, ResultListener listener) {
	    super(context, textViewResourceId, objects);
	    this.context = context;
	    this.items = objects;
	    this.listener = listener;
	}

	@Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NotificationItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Matches by id ignoring case rather than by equality, then asks the superclass for that
     * element's index. Returns -1 when no id matches, and every stored item needs a non-null id.
     */
    @Override
    public int getPosition(NotificationItem item) {
    	int index = -1;
    	for (NotificationItem i : items)
    	{
    		if (i.getId().equalsIgnoreCase(item.getId())) 
    		{
    			index = super.getPosition(i);
    			break;
    		}
    	}
        return index;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater li = LayoutInflater.from(context);
	    View vi = li.inflate(R.layout.listview_row_notification, null);
	    	
        TextView title = (TextView) vi.findViewById(R.id.title);
        TextView text = (TextView) vi.findViewById(R.id.text);
        ImageView image = (ImageView) vi.findViewById(R.id.image);
        
        title.setText(items.get(position).getTitle());
        text.setText(items.get(position).getText());
        
        // template key 4 uses the planet icon
        if(Integer.parseInt(items.get(position).getTKey()) == 4) {
        	// Reached only when getTKey parses to 4; a key that is not numeric makes parseInt
        	// throw NumberFormatException before either branch runs.
        	ViewHelper.setBackground(context, image, R.drawable.ic_notification_planet_light);
        } else {
        	ViewHelper.setBackground(context, image, R.drawable.ic_notification_dialog_light);
        }

        return vi;
	}
	
	@Override
	public void notifyDataSetChanged() {
	    // The superclass refresh runs first, then the listener hears of the change with no item
	    // attached.
	    super.notifyDataSetChanged();
	    if (listener != null)
	    listener.onResult(null, Constants.RESULT_TYPE.NotifyDataSetChanged);
	}
	
	public void removeItem(int position) {
    	// Removes the first element equal to the one at position from the shared list, without a
    	// refresh, so the view updates only on the next notifyDataSetChanged.
    	items.remove(getItem(position));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
