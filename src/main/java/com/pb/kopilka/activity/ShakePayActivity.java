/*
 * A shake picked up by the accelerometer spins a wheel to a random sum between the configured
 * minimum and maximum. Once the wheel stops, the sum pops in and the pay button appears. Pay
 * checks the card balance and the connection, then opens PutMoneyDialog. Its yes answer sends a
 * PutMoney request through the KopilkaRequestManager singleton, whose callbacks are passed back to
 * that dialog. The shake listener is registered in onResume and unregistered in onPause. The sound
 * player is built in onStart and released in onStop.
 */
package com.pb.kopilka.activity;

import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.pb.kopilka.R;
import com.pb.kopilka.app.KopilkaTracker;
import com.pb.kopilka.data.CardInfo;
import com.pb.kopilka.data.PutMoney;
import com.pb.kopilka.dialogs.DialogListener;
import com.pb.kopilka.dialogs.PutMoneyDialog;
import com.pb.kopilka.listeners.ShakeEventListener;
import com.pb.kopilka.net.KopilkaRequestManager;
import com.pb.kopilka.util.KopilkaPref;
import com.pb.kopilka.util.ShakeWheelView;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Random;

import ua.renlalix.nkkwidgets.activity.BaseMinimizeActivity;
import ua.renlalix.nkkwidgets.util.PrefManager;

public class ShakePayActivity extends BaseMinimizeActivity implements DialogListener, KopilkaRequestManager.PutMoneyRequests{

	private String panKop;
	private String refKop;
	private CardInfo cardInfo;
	
	SensorManager sensorManager;

	private ShakeWheelView shakeWheel;
	/**
	 * The eight slot sums are drawn again on every spin. position indexes the slot that was landed
	 * on.
	 */
	private float[] sums = new float[8];
	private int position = 0;
	private TextView addSumView;
	private TextSwitcher addSumTextSwitcher;

	private View payButton;
	private int minSum, maxSum;
	/**
	 * This is true from the start of a spin until the bounce animation ends, and it blocks new
	 * spins and pay taps.
	 */
	boolean rotating = false;

	private float selectedSum;
	ShakeEventListener shakeListener = new ShakeEventListener(new ShakeEventListener.OnShakeListener() {
        @Override public void onShake() {
            startSpin();
        }
    });
	private PutMoneyDialog putMoneyDialog;
    private MediaPlayer player;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shake_pay);
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // if we want regulate sound of this activity, we must use music stream
        
		// This registration is removed again in onDestroy.
		KopilkaRequestManager.getInstance().addPutMoneyListener(this);
		panKop = getIntent().getStringExtra("panKop");
		refKop = getIntent().getStringExtra("refKop");
		cardInfo = getIntent().getParcelableExtra("card");
		
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);		
		shakeWheel = (ShakeWheelView) findViewById(R.id.shake_wheel);
		shakeWheel.setRotateListener(new ShakeWheelView.OnRotateListener() {			
			@Override
			public void onRotateFinished() {
				// selectedSum was already chosen by pickRandomSlot before the wheel started
				// turning.
				addSumView.setText(KopilkaPref.showInDecimalFormat(selectedSum) + KopilkaPref.getCurrency());
				// The sum starts at zero scale and full opacity so it bounces into view.
				ViewHelper.setScaleX(addSumView, 0);
				ViewHelper.setScaleY(addSumView, 0);
				ViewHelper.setAlpha(addSumView, 1f);
				ViewPropertyAnimator.animate(addSumView).scaleY(1.f).scaleX(1.f).setInterpolator(new BounceInterpolator())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						rotating = false;
						payButton.setVisibility(View.VISIBLE);
						((TextView)ShakePayActivity.this.findViewById(R.id.shake_pay_hint)).setText(R.string.info_shake_pay_change_sum);
					}
				});
				
				// The caption array is indexed in reverse, so position 0 reads item 7. It needs at
				// least eight entries.
				addSumTextSwitcher.setText(getResources().getStringArray(R.array.stored_here)[7-position]);
			}
		});
		
		this.addSumView = (TextView) findViewById(R.id.add_sum);
		this.addSumTextSwitcher = (TextSwitcher) findViewById(R.id.add_sum_text);
		payButton = findViewById(R.id.pay);
		payButton.setVisibility(View.INVISIBLE);
		payButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (rotating) return;
				// The balance check comes first, so an unaffordable sum never opens the dialog.
				if (selectedSum > cardInfo.getCardBal()) {
  					showErrorMessage(R.string.err_no_money_for_put);
				} else if (isOnline(true)) {
					// The dialog is kept so that startSpin can suppress shakes while it is shown
					// and the request callbacks can reach it.
					putMoneyDialog = (PutMoneyDialog) showDialog(PutMoneyDialog.class);
				}
			}
		});
		
		minSum = KopilkaPref.getMinShakePaySum();
		maxSum = KopilkaPref.getMaxShakePaySum();
	}

	@Override
	protected void onStart() {
		super.onStart();
		preparePlayer();
	}
	
	@Override
	protected void onStop() {
		// The player is released each time the screen stops, and onStart builds a new one.
		player.stop();
		player.release();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		KopilkaRequestManager.getInstance().removePutMoneyListener();
		super.onDestroy();
	}
	
	private void preparePlayer() {
        AssetFileDescriptor d;
		try {
			d = getAssets().openFd("rechet.mp3");
			player = new MediaPlayer();
			player.setDataSource(d.getFileDescriptor(), d.getStartOffset(), d.getLength());
			// The descriptor is closed once the data source is set.
			d.close();
			applyVolume();
			player.prepareAsync(); // speed up start the piece 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	private void seekAndPlay(int offset) {
		if (player != null) {
			applyVolume();
			player.seekTo(offset);
			player.start();
		}
	}

	private void applyVolume() {
		// The volume follows the sound preference and is applied again before each play, so a
		// changed setting takes effect.
		if (KopilkaPref.hasSound())
        	player.setVolume(1, 1);
        else
        	player.setVolume(0, 0);
	}

	private void startSpin() {
		// No spin starts while the dialog is attached or the wheel is still turning.
		if ((putMoneyDialog == null || !putMoneyDialog.isAdded()) && !rotating) {
			rotating = true;
			int pos = pickRandomSlot();
			// The clip offset is in milliseconds and shrinks as the step count grows: 3 steps give
			// (8-3)*200+400 = 1400.
			seekAndPlay((8 - pos) * 200 + 400);
			shakeWheel.startRotate(pos);

			// The previous sum fades out while the wheel turns.
			ViewPropertyAnimator.animate(addSumView).alpha(0f).setDuration(600).setInterpolator(new AccelerateInterpolator()).setListener(null);
			addSumTextSwitcher.setText("");
		}
	}

	/**
	 * Moves position forward by a random 0..7 steps modulo 8 and returns that step count for the
	 * wheel. For example, position 6 plus 5 steps gives 3. Slot i gets a random value within
	 * [min+step*i, min+step*(i+1)). With min 1 and max 17, step is 2, so slot 3 at nextFloat 0.5
	 * gives 1+2*3.5 = 8.0.
	 */
	private int pickRandomSlot() {
		Random random = new Random();
		int addPos = random.nextInt(8);
		position += addPos;
		position %= 8;
		float step = (float)(maxSum - minSum) / 8;
		for (int i = 0; i < 8; i++) {
			sums[i] = round(minSum + step * (i + random.nextFloat()), 2);
		}
		selectedSum = sums[position];
		return addPos;
	}
	
	/**
	 * Rounds through the decimal text of the float, half up, so 2.345 becomes 2.35 before
	 * conversion back to float.
	 */
	public float round(float d, int decimalPlace) {
		BigDecimal bd = new BigDecimal(Float.toString(d));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}

	@Override
	protected void onResume() {
		super.onResume();
        sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}
	@Override
	protected void onPause() {
		super.onPause();
        sensorManager.unregisterListener(shakeListener);
	}

	@Override
	public void onDialogYesClick(DialogFragment dialog) {
		// The request carries the session, bank, savings reference, currency, the spun sum as text
		// and the donor card.
		PutMoney putMoney = new PutMoney();
		putMoney.setSid(PrefManager.getSID());
		putMoney.setBank(KopilkaPref.getBank());
		putMoney.setRefKop(refKop);
		putMoney.setCur(KopilkaPref.getCurrencyDecimal());
		putMoney.setAmnt(String.valueOf(selectedSum));
		putMoney.setPanDonor(cardInfo.getCard());
		KopilkaRequestManager.getInstance().putMoney(putMoney);
		KopilkaTracker.rechargeMoneyByShake();
	}

	@Override
	public void onDialogNoClick(DialogFragment dialog) {
		// No dismisses the dialog even if the state was already saved.
		dialog.dismissAllowingStateLoss();
	}

	@Override
	public void onDialogCloseClick(DialogFragment dialog) {
		// Close ends the screen with RESULT_OK.
		dialog.dismiss();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onPutMoney() {
		// putMoneyDialog is null when no dialog was ever opened, and the result is then dropped.
		if (putMoneyDialog != null) {
			putMoneyDialog.onDataLoad();
		}
	}

	@Override
	public void onPutMoneyErr(String s) {
		if (putMoneyDialog != null) {
			putMoneyDialog.onErrorLoad(s);
		}
	}

	@Override
	public void onHttpErr() {
		showErrorHttp();
	}
	
}
