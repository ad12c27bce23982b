/*
 * Shows one notification's title and text in a dialog without a title bar. When its close button
 * is pressed, the dialog reports the item back as a NotifyDataSetChanged result. The item travels
 * in the fragment arguments, so it survives recreation. The listener is set straight on the
 * instance by the static factory.
 */
package ua.renlalix.gcmclientlib.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ua.renlalix.gcmclientlib.Constants;
import ua.renlalix.gcmclientlib.R;
import ua.renlalix.gcmclientlib.activity.NotificationListActivity;
import ua.renlalix.gcmclientlib.data.NotificationItem;
import ua.renlalix.gcmclientlib.listener.ResultListener;

public class NotificationDialog extends DialogFragment {
	
	private NotificationItem item;
	private ResultListener listener;
	
	private Button closeButton;
	private TextView titleView;
	private TextView infoView;
	
	private String titleText;
	private String infoText;

	/**
	 * Builds the dialog and shows it under the tag Constants.DIALOG_NOTIFICATION. If the fragment
	 * manager refuses with IllegalStateException, the trace is printed and no dialog appears.
	 */
	public static void showNotificationDialog(FragmentActivity activity, NotificationItem item, ResultListener listener) {
		NotificationDialog dialog = new NotificationDialog();
		Bundle args = new Bundle();
		args.putParcelable(Constants.ARG_DIALOG_NOTIFICATION_ITEM, item);
		dialog.setArguments(args);
		dialog.listener = listener;
		FragmentManager manager = activity.getSupportFragmentManager();
		try {
		    dialog.show(manager, Constants.DIALOG_NOTIFICATION);
		} catch (IllegalStateException e) {
		    e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // onCreateDialog reads item without a null check, so the arguments must always carry
	    // Constants.ARG_DIALOG_NOTIFICATION_ITEM.
	    Bundle args = getArguments();
	    if (args != null)
	        item = (NotificationItem) args.getParcelable(Constants.ARG_DIALOG_NOTIFICATION_ITEM);
	}
	

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The views are looked up only after setContentView, because before that the dialog holds
        // no layout to search.
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_notification);
        
		titleView = (TextView) dialog.findViewById(R.id.title);
		infoView = (TextView) dialog.findViewById(R.id.info);
		closeButton = (Button) dialog.findViewById(R.id.close);
		
		// item comes from onCreate, which the fragment lifecycle runs before onCreateDialog.
		titleText = item.getTitle();
		infoText = item.getText();
		
		// A null title or text leaves whatever the layout already shows in that view.
		if(titleText != null)
			titleView.setText(titleText);
		if(infoText != null) {
			infoView.setText(infoText);
		}
        
        closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses first, then reports back to the caller's listener; a recreated dialog has
				// none and reports only to a NotificationListActivity host.
				NotificationDialog.this.dismiss();
				if (listener != null) {
					listener.onResult(item, Constants.RESULT_TYPE.NotifyDataSetChanged);
				} else if(NotificationDialog.this.getActivity() instanceof NotificationListActivity) {
					((NotificationListActivity) NotificationDialog.this.getActivity()).onResult(item, Constants.RESULT_TYPE.NotifyDataSetChanged);
				}
			}
		});

        return dialog;
    }

	@Override
	public void onDestroyView() {
	    // For a retained fragment, clearing the dismiss message stops the view teardown on a
	    // configuration change from dismissing the dialog.
	    if (getDialog() != null && getRetainInstance())
	        getDialog().setDismissMessage(null);
	    super.onDestroyView();
	}
}
