/*
 * Shows one ad as a panel that slides in, and hides it on a click, on its close button or after an
 * optional timer. The constructor inflates the panel, starts it hidden, initializes the manager
 * and takes the manager's single listener slot. init then asks the manager for an ad after two
 * seconds. A delivered ad is stored and bound to the title, text and icon views, then shown with
 * the up animation, and its onload URL is reported. The current ad and what is left of the hide
 * delay are carried across instance-state save and restore.
 */
package com.renlalix.ua.advertisingview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class AdvertisingView extends RelativeLayout implements AdvertisingManager.AdvertisingListener {

    Advertising advertising;
    /**
     * Time of the last show, used to work out the remaining hide delay when state is saved.
     */
    long shownTime;
    /**
     * hideDelay is the delay for the next timer and may hold a restored remainder; autoHideDelay
     * keeps the value given to setHide.
     */
    long hideDelay = defaultHideDelay;
    long autoHideDelay = defaultHideDelay;
    boolean autoHide = false;
    Handler hideHandler = new Handler();
    TextView titleView;
    TextView textView;
    NetworkImageView iconView;

    public static final String LOG_TAG = "AdvertisingView";
    /**
     * Static switch for logging in this view and in AdvertisingManager, off by default.
     */
    public static boolean LOG = false;

    /**
     * 15000 ms is used until setHide is called. Static fields are set before any instance exists,
     * so the field initializers above already see this value.
     */
    private static int defaultHideDelay = 15000;

    public AdvertisingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflated without a parent, then added below with WRAP_CONTENT for both
        // sizes.
        View layout = LayoutInflater.from(context).inflate(R.layout.advertising_view, null);

        // A click on the panel outside the close button opens the ad's link and reports the click
        // through the onclick URL.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (advertising != null) {
                    try {
                        // A failure to start the activity, such as no app handling the link, is
                        // caught so that the feedback request and the hide still run.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(advertising.link));
                        getContext().startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AdvertisingManager.getInstance().feedbackFunction(advertising.onclick);
                    advertising = null;
                }
                // The view is GONE before the call below, so the call skips the hide branch:
                // hideDelay keeps its value.
                setVisibility(GONE);
                setAdvertisingShown(false);
            }
        });

        layout.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animated hide, which also clears the ad so a later save keeps nothing.
                setAdvertisingShown(false);
            }
        });

        titleView = (TextView) layout.findViewById(R.id.title);
        textView = (TextView) layout.findViewById(R.id.text);
        iconView = (NetworkImageView) layout.findViewById(R.id.icon);
        // Shown only while the bound ad has an icon.
        iconView.setVisibility(GONE);

        addView(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        setVisibility(GONE);
        // The manager is created only once, so several views share it, and the last view
        // constructed holds its listener slot.
        AdvertisingManager.init(context);
        AdvertisingManager.getInstance().addListener(this);
    }

    /**
     * The load runs two seconds later on the looper of the calling thread, which must have one.
     * The manager's two-minute throttle may still skip it.
     */
    public void init(final String id, final String channel, final String bankId, final String md5Bank) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdvertisingManager.getInstance().loadAdvertising(id, channel, bankId, md5Bank);
            }
        }, 2000);
    }

    /**
     * autoHide stays on for all later shows, each with this delay; hideDelay returns to it after
     * each animated hide.
     */
    public void setHide(long milliseconds) {
        autoHide = true;
        hideDelay = milliseconds;
        autoHideDelay = milliseconds;
    }

    private void setAdvertisingShown(boolean visible) {
        if (visible) {
            // A show while the view is already visible skips the animation and only restarts the
            // timer.
            if (getVisibility() == GONE) {
                setVisibility(VISIBLE);
                startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.item_up));
            }
            shownTime = System.currentTimeMillis();
            if (autoHide) {
                // Each show cancels the hide runnable of an earlier one, so an older timer cannot
                // hide a newer ad.
                hideHandler.removeCallbacksAndMessages(null);
                hideHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setAdvertisingShown(false);
                    }
                }, hideDelay);
            }
            if (LOG) Log.i(LOG_TAG, "show view");
        } else {
            // Only a visible view animates out; if it is already GONE, the call only logs.
            if (getVisibility() == VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.item_down);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility becomes GONE only when the down animation ends, so the view
                        // stays VISIBLE while it plays.
                        setVisibility(View.GONE);
                    }
                });
                startAnimation(animation);

                // The ad is cleared at once, while the animation is still running.
                advertising = null;
                // Restores the set delay after a restored remaining time was used for one show.
                hideDelay = autoHideDelay;
            }
            if (LOG) Log.i(LOG_TAG, "hide view");
        }
    }

    @Override
    public void onLoadAdvertising(Advertising advertising) {
        // Replaces any ad on screen; the new one is bound and shown even if the view is already
        // visible.
        this.advertising = advertising;
        bindAdvertising();
        AdvertisingManager.getInstance().feedbackFunction(advertising.onload);
    }

    private void bindAdvertising() {
        // Needs both an ad and a title. A parsed ad always has a title string, which may be empty,
        // while a restored null ad shows nothing.
        if (advertising != null && advertising.title != null) {
            titleView.setText(advertising.title);
            textView.setText(advertising.text);
            // An empty icon string, which the parser produces for a missing key, hides the icon
            // view.
            if (advertising.icon != null && !advertising.icon.isEmpty()) {
                iconView.setVisibility(VISIBLE);
                iconView.setImageUrl(advertising.icon, AdvertisingManager.getInstance().getImageLoader());
            } else {
                iconView.setVisibility(GONE);
            }
            setAdvertisingShown(true);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.advertising = advertising;
        // Example: hideDelay 15000 and a show 4000 ms ago save 11000. With no ad the value is
        // still computed but restore ignores it.
        ss.remainingTime = hideDelay - (System.currentTimeMillis() - shownTime);
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            advertising = ss.advertising;
            // A saved ad is shown again by bindAdvertising, with what was left of its delay. With
            // no ad saved, the delay stays as it is.
            if (advertising != null) hideDelay = ss.remainingTime;
            bindAdvertising();
        }
        else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Writes the view's base state, then the ad, then the remaining time; the Parcel constructor
     * reads them back in the same order.
     */
    static class SavedState extends BaseSavedState {
        Advertising advertising;
        long remainingTime;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // The class loader lets readParcelable find Advertising's CREATOR, and a null ad is
            // written and read back as null.
            advertising = in.readParcelable(Advertising.class.getClassLoader());
            remainingTime = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(advertising, flags);
            out.writeLong(remainingTime);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
