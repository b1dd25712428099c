/*
 * Runs a press-and-hold scan screen. Pressing the scanner image starts a blinking animation, a
 * repeating vibration, a sound and a progress dialog. A background thread posts a message every 80
 * ms to a main-thread Handler, which advances the dialog one step and changes its text at set
 * steps. At 100 the thread sends a marker message, and the handler stops the effects, picks TRUTH
 * or LIE at random and shows a result dialog. Lifting the finger first cancels all of this. A
 * context menu holds vibration, share, privacy and rate items, and the vibration choice is kept in
 * SharedPreferences.
 */
package com.calronor.lie.detector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Random;

public class MainActivity extends Activity {

	// ui
	private ImageView burgerMenu;
	private ImageView yellowScannerImage;
	private ImageView circuitImage;
	private ImageView neutralScannerImage;
	private ProgressDialog progressDialog;
	/**
	 * Holds the one thread feeding progress messages; a press or release interrupts any running
	 * one before it goes on.
	 */
	private Thread progressThread;

	// boolean
	private boolean enableVibrator;
	/**
	 * True from press until the result arrives, so a release can tell an aborted scan from a
	 * finished one.
	 */
	private boolean scanInProgress = false;
	/**
	 * Set by the handler before showResultDialog runs, so the toast names the result just chosen.
	 */
	public String scanResultText = "LIE";

	// animations
	private AlphaAnimation neutralScannerAnimation;

	// media
	private MediaPlayer mp;
	private Vibrator vibrator;

	// sharedPreferences
	private SharedPreferences preferences;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);


		// retrieveReferences must run first, because setupDefaultValues reads the preferences it
		// loads.
		retrieveReferences();
		setupDefaultValues();
		createListeners();

		burgerMenu = findViewById(R.id.burgerMenu);
		// Registered here so that openMenu's showContextMenu call reaches onCreateContextMenu.
		registerForContextMenu(burgerMenu);

	}

	public void shareClick(View v) {
		try {
			showAds();
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			// The link is built from the running package name.
			String shareBody = "Hey, check out this cool app: https://market.android.com/details?id="
					+ getApplicationContext().getPackageName();
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
		} catch (Exception e) {
			showAds();
		}

	}

	private void retrieveReferences() {

		// ui
		circuitImage = findViewById(R.id.circuitImage);

		yellowScannerImage = findViewById(R.id.scannerImage);

		neutralScannerImage = findViewById(R.id.scannerImage2);

		// media
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);


		// sharedPreferences
		preferences = getSharedPreferences(getResources().getString(R.string.prefs_name), MODE_PRIVATE);
	}

	private void setupDefaultValues() {

		// media
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// boolean
		enableVibrator = preferences.getBoolean(getResources().getString(R.string.prefs_enable_vibrator), true);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void createListeners() {
		yellowScannerImage.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				// The progress dialog is started last, since its thread begins posting messages at
				// once.
				case MotionEvent.ACTION_DOWN: {
					try {
						neutralScannerImage.setImageResource(R.drawable.neutral_scanner);
						circuitImage.setImageResource(R.drawable.ready_circuit);
						scanInProgress = true;
						startScannerAnimation();
						startVibrator();
						play();
						displayEnableProgress();

					} catch (Exception e) {
						e.printStackTrace();
						// Returning false on ACTION_DOWN means this listener gets no more events
						// from that gesture.
						return false;
					}
					return true;
				}
				// Release before completion tears everything down; the interrupt throws the thread
				// out of its sleep and ends it.
				case MotionEvent.ACTION_UP: {
					try {
						stopVibrator();
						stopPlay();
						stopScannerAnimation();

						if(progressDialog != null){
							progressDialog.cancel();
						}

						if(progressThread != null && progressThread.isAlive()){
							progressThread.interrupt();
						}

						// After a finished scan the flag is already false, so the result images
						// stay; only an aborted scan goes back to the neutral images.
						if(scanInProgress){
							circuitImage.setImageResource(R.drawable.ready_circuit);
							neutralScannerImage.setImageResource(R.drawable.neutral_scanner);
						}
						scanInProgress = false;

					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}
				}
				return false;
			}
		});
	}

	private void displayEnableProgress() {
		// A new dialog is built on each press, so its progress always starts at 0.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Scanning....");
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.getWindow().setGravity(Gravity.TOP);
		progressDialog.show();

		// Stops an earlier feeding thread, so one thread at most sends ticks into the dialog.
		if (progressThread != null && progressThread.isAlive()) {
			progressThread.interrupt();
		}
		progressThread = null;

		progressThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// An interrupt from a release or a new press lands in the empty catch, which ends
				// the thread without a result.
				try {
					// One tick every 80 ms, one step per message: 100 steps take about 8 seconds.
					// Only the check below reads the progress, so a last tick applied just after
					// it is still seen on the next pass and the completion message is always sent.
					while (true) {
						Thread.sleep(80);
						// An obtained message has arg1 of 0, so it only advances the bar by one
						// step.
						handle.sendMessage(handle.obtainMessage());
						if (progressDialog.getProgress() == progressDialog.getMax()) {
							progressDialog.dismiss();
							Message m = Message.obtain();
							// 13 is the marker the handler checks to run the result step.
							m.arg1 = 13;
							handle.sendMessage(m);
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		});
		progressThread.start();
	}

	// Handler on progress dialog
	public Handler handle = new Handler() {
		// The Handler is created while the activity is built on the main thread, so its messages
		// run there and may touch views; each message, including the completion marker, adds one
		// step.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.incrementProgressBy(1);

			// The text changes only when the count lands exactly on 1, 20, 40, 60 or 80; for
			// example, the 20th tick swaps in the second message.
			if (progressDialog.getProgress() == 1) {
				progressDialog.setMessage("Scanning Epidermal Ridges with the Kelvin probe...");
			}
			if (progressDialog.getProgress() == 20) {
				progressDialog.setMessage("Amplifying Cyanoacrylate Sensory nerves nanoparticles...");
			}
			if (progressDialog.getProgress() == 40) {
				progressDialog.setMessage("Irradiating surface with Iridium 192...");
			}
			if (progressDialog.getProgress() == 60) {
				progressDialog.setMessage("Testing sweat from Eccrine Glands using Wavelet Scalar Quantization...");
			}
			if (progressDialog.getProgress() == 80) {
				progressDialog.setMessage("Computing result IK211 using a 500 KPI compression rate...");
			}

			if (msg.arg1 == 13) {
				stopVibrator();
				stopPlay();
				stopScannerAnimation();

				Random r = new Random();
				// The result comes from a fresh Random with even odds and does not depend on any
				// input.
				boolean isTruth = r.nextBoolean();
				if(isTruth){

					scanResultText = "TRUTH";
					neutralScannerImage.setImageResource(R.drawable.greentransition);
					// The cast holds only while the transition drawables are TransitionDrawable
					// resources; startTransition fades to their second layer over 500 ms.
					TransitionDrawable drawable = (TransitionDrawable) neutralScannerImage.getDrawable();
					drawable.startTransition(500);
					circuitImage.setImageResource(R.drawable.truth_circuit);
				}
				else{
					scanResultText = "LIE";
					neutralScannerImage.setImageResource(R.drawable.redtransition);
					TransitionDrawable drawable = (TransitionDrawable) neutralScannerImage.getDrawable();
					drawable.startTransition(500);
					circuitImage.setImageResource(R.drawable.lie_circuit);
				}

				// Clearing the flag before the finger lifts keeps the release handler from
				// resetting the result images.
				scanInProgress = false;
				showResultDialog(isTruth);
			}
		}

	};

	protected void showResultDialog(boolean isTruth) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.result_dialog);
		// 0.8 darkens the screen behind the dialog strongly.
		dialog.getWindow().setDimAmount(0.8f);

		Toast.makeText(this, "Scan result is: " + scanResultText, Toast.LENGTH_LONG).show();

		// build dialog
		ImageView image = dialog.findViewById(R.id.imageView1);
		// The image repeats the circuit picture already set on the main screen for this result.
		if(isTruth){
			image.setImageResource(R.drawable.truth_circuit);
		}
		else {
			image.setImageResource(R.drawable.lie_circuit);
		}

		dialog.show();


		ImageButton btn = dialog.findViewById(R.id.introMoreButton);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate();
				showAds();
				dialog.dismiss();
			}
		});

		btn = dialog.findViewById(R.id.introCloseButton);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate();
				dialog.dismiss();
			}
		});

	}

	protected void startScannerAnimation(){
		// Alpha runs 0 to 1 in 500 ms, then back in reverse without end, so the scanner blinks
		// once per second until stopScannerAnimation.
		neutralScannerAnimation = new AlphaAnimation(0f, 1.0f);
		neutralScannerAnimation.setDuration(500);
		neutralScannerAnimation.setInterpolator(new LinearInterpolator());
		neutralScannerAnimation.setRepeatCount(Animation.INFINITE);
		neutralScannerAnimation.setRepeatMode(Animation.REVERSE);
		neutralScannerImage.startAnimation(neutralScannerAnimation);
	}

	protected void stopScannerAnimation() {
		// Stop is reached both at completion and again on release; the null check turns the second
		// call into a no-op.
		if(neutralScannerAnimation != null){
			neutralScannerImage.clearAnimation();
			neutralScannerAnimation.reset();
			neutralScannerAnimation = null;
		}
	}

	protected void vibrate() {
		if(enableVibrator){
			// A single 50 ms pulse, used as tap feedback on menu items and buttons.
			vibrator.vibrate(50);
		}
	}

	protected void startVibrator() {
		if(enableVibrator){
			// The pattern waits 50 ms, vibrates 50 ms and waits 50 ms; repeat index 0 loops it
			// until cancel.
			long pattern[] = { 50, 50, 50};
			vibrator.vibrate(pattern, 0);
		}
	}

	protected void stopVibrator() {
		if(enableVibrator){
			vibrator.cancel();
		}
	}

	protected void play() {
		// A new player is made on each press and replaces the field, which stopPlay reads.
		mp = MediaPlayer.create(this, R.raw.scannersound);
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// When the sound ends on its own, this listener stops and releases the player itself.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.stop();
				mp.release();
			}
		});
		mp.setLooping(false);
		mp.start();
	}

	protected void stopPlay(){
		try {
			if (mp != null) {
				if (mp.isLooping()) {
					mp.setLooping(false);
					mp.stop();
				}
				mp.reset();
				mp.release();
				mp = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showAds() {
	}

	/**
	 * Shows the context menu registered on the view in onCreate.
	 */
	public void openMenu(View v) {
		v.showContextMenu();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_use_vibrations:
			vibrate();
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.vibrations_menu_item);
			dialog.setTitle("Vibrations");

			CheckBox useVibratonsCheckBox = dialog.findViewById(R.id.vibrationsCheckbox);
			// The checkbox shows the stored value, with the same default of true as
			// setupDefaultValues.
			useVibratonsCheckBox.setChecked(preferences.getBoolean(getResources().getString(R.string.prefs_enable_vibrator), true));
			useVibratonsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Editor editor = preferences.edit();
					editor.putBoolean(getResources().getString(R.string.prefs_enable_vibrator), isChecked);
					// commit writes at once; the field is updated too, so the next vibrate call
					// follows the new choice.
					editor.commit();
					enableVibrator = isChecked;
				}
			});

			dialog.show();

			return true;
		case R.id.item_share:
			vibrate();
			try {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
				String shareBody = "Hey, check out this cool app: " + getResources().getString(R.string.http_market_link);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;

		case R.id.item_privacy:
			Intent i = new Intent(this, PrivacyActivity.class);
			startActivity(i);
			return true;

		case R.id.item_rate:
			try {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse(getResources().getString(R.string.market_link)));
				// With no app able to open the market link, resolveActivity returns null and no
				// activity is started.
				if (marketIntent.resolveActivity(getPackageManager()) != null) {
					startActivity(marketIntent);
				} else {
					showAds();
				}
			} catch (Exception e) {
				showAds();
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

	}


	@Override
	protected void onDestroy() {

		// save preferences
		Editor editor = preferences.edit();
		// Stores the current field, which reflects any change made through the menu checkbox.
		editor.putBoolean(getResources().getString(R.string.prefs_enable_vibrator), enableVibrator);
		editor.commit();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and onBackPressed only vibrates, so the back key never closes this
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		vibrate();
	}

}
