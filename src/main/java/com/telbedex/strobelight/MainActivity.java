/*
 * Runs a strobe on the camera flash LED: switching the toggle on starts a Handler loop that flips
 * the torch, with the delay between flips taken from a seek bar. The loop reads the shared running
 * flag and toggleSpeed on every pass. The camera is opened once during setup, and if that fails
 * the toggle is disabled. A banner ad follows the activity lifecycle, and a store-search button
 * appears after a delay. onDestroy stops the loop, switches the LED off and releases the camera.
 */
package com.telbedex.strobelight;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {

	private static final int DEF_SPEED = 50;
	private static final int MAX_SPEED = 99;
	/**
	 * Delay in milliseconds before the more button is shown: 10000 ms is 10 s.
	 */
	private static final int SHOW_MORE_DELAY = 10000;
	
	private ToggleButton toggle;
	private SeekBar speed;
	private TextView speedMs;
	private Button more;
	private AdView ad;
	
	private boolean running;
	private Handler handler;
	private Runnable toggleRunner, showMoreRunner;
	private int toggleSpeed = DEF_SPEED;
	
	private Camera cam;
	private Camera.Parameters camParams;
	/**
	 * hasCam becomes true only after the camera has opened and its preview has started.
	 */
	private boolean ledOn, hasCam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		init();
	}

	private void init() {
		//AD
		ad = findViewById(R.id.ad);
		ad.setVisibility(View.VISIBLE);
		AdRequest request = new AdRequest.Builder().build();
		ad.loadAd(request);
		
		//HANDLER & RUNNABLE
		handler = new Handler();
		// Each run flips the LED once and then reposts itself while running is true, so clearing
		// the flag or removing the callback ends the chain. toggleSpeed is read on every pass, so
		// a seek bar change applies from the next flip.
		toggleRunner = new Runnable() {

			@Override
			public void run() {
				toggleLED();
				if (running) {
					handler.postDelayed(this, toggleSpeed);
				}
			}
		};
		
		showMoreRunner = new Runnable() {

			@Override
			public void run() {
				more.setVisibility(View.VISIBLE);
			}
		};
		
		//MORE BUTTON
		more = findViewById(R.id.more);
		
		//SETUP VIEWS / LISTENERS
		toggle = findViewById(R.id.toggle);
		speed = findViewById(R.id.speed);
		speedMs = findViewById(R.id.speed_ms);

		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				running = isChecked;
				if (isChecked) {
					running = true;
					// The first flip comes after one full delay, not at once.
					handler.postDelayed(toggleRunner, toggleSpeed);
				} else {
					running = false;
					// ledOn keeps its last value, so the first flip after a restart may switch the
					// torch off instead of on.
					disableLED();
					handler.removeCallbacks(toggleRunner);
				}
			}
		});

		speed.setMax(MAX_SPEED);
		// Progress 49 maps to 99 - 49 = 50 ms, which matches toggleSpeed's starting value. The
		// listener is attached after this call, so toggleSpeed is not changed here.
		speed.setProgress(DEF_SPEED - 1);
		speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Inverts the bar: progress 0 gives 99 ms and progress 99 gives 0 ms, so dragging
				// right strobes faster.
				toggleSpeed = MAX_SPEED - progress;
				updateSpeedMs();
			}
		});
		updateSpeedMs();
		
		more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Publisher")).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				more.setVisibility(View.INVISIBLE);
			}
		});

		// CAMERA
		try {
			// On any Throwable hasCam stays false, and the toggle is then disabled, which keeps
			// the strobe loop from starting.
			cam = Camera.open();
			camParams = cam.getParameters();
			cam.startPreview();
			hasCam = true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (!hasCam) {
			Toast.makeText(
					MainActivity.this,
					"Error while accessing LED... We are sorry. Please restart app!",
					Toast.LENGTH_LONG).show();
			toggle.setEnabled(false);
		}
		
		handler.postDelayed(showMoreRunner, SHOW_MORE_DELAY);
	}

	private void updateSpeedMs() {
		speedMs.setText(toggleSpeed + "ms");
	}

	// LED CODES
	public void toggleLED() {
		ledOn = !ledOn;
		if (ledOn) {
			camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		} else {
			camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		// The new flash mode takes effect only when the parameters are applied back to the camera.
		cam.setParameters(camParams);
		cam.startPreview();
	}

	public void disableLED() {
		// camera could not be opened, nothing to switch off
		if (cam == null || camParams == null) {
			return;
		}
		camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		cam.setParameters(camParams);
		cam.startPreview();
	}
	
	//AD
	@Override
	public void onPause() {
		super.onPause();
		ad.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		ad.resume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ad.destroy();
		// stop the strobe so it cannot switch the LED back on
		running = false;
		handler.removeCallbacks(toggleRunner);
		disableLED();
		// cam stays null when opening failed.
		if (cam != null) {
			cam.release();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Only switches the LED off here; the loop itself is stopped in onDestroy.
		disableLED();
	}
}
