/*
 * Robolectric tests that drive MainActivity on a controlled main-looper clock and check its start
 * screen, strobe timing, speed label, the delayed store button and the no-camera path. start()
 * builds the activity and sets t0. checkToggle() moves t0 to the moment the strobe is switched on,
 * so that at() offsets count from there. flash() reads the LED state through the activity's
 * private camera. Each test calls at() with rising offsets, because the looper clock only moves
 * forward.
 */
package com.telbedex.strobelight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	// the time that at() counts from: the start, then the strobe's check
	private long t0;

	@Before
	public void start() {
		t0 = SystemClock.uptimeMillis();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	// runs the main looper until ms after t0 (views move the clock on as they redraw)
	private void at(long ms) {
		// The idle length is the target time minus the current time, so time already spent on
		// redraws is not counted twice: with t0=100 and the clock at 103, at(50) idles 47 ms and
		// lands on 150.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t0 + ms - SystemClock.uptimeMillis()));
	}

	private void checkToggle() {
		// t0 is reset before the check, so the first flip expected at 50 ms is counted from the
		// check and not from activity start.
		t0 = SystemClock.uptimeMillis();
		((ToggleButton) view(R.id.toggle)).setChecked(true);
	}

	// the flash mode last written to the Activity's own camera
	private String flash() {
		// This reads the private field "cam" by name, so renaming that field in MainActivity
		// breaks every flash() assertion.
		Camera cam = ReflectionHelpers.getField(activity, "cam");
		return cam.getParameters().getFlashMode();
	}

	private String label() {
		return ((TextView) view(R.id.speed_ms)).getText().toString();
	}

	@Test
	public void startShowsMainScreen() {
		SeekBar speed = view(R.id.speed);
		assertEquals(99, speed.getMax());
		// The label shows max minus progress: 99 - 49 gives "50ms", and 99 - 89 later gives
		// "10ms".
		assertEquals(49, speed.getProgress());
		assertEquals("50ms", label());
		assertTrue(view(R.id.toggle).isEnabled());
		assertEquals(View.VISIBLE, view(R.id.ad).getVisibility());
		assertNotEquals(View.VISIBLE, view(R.id.more).getVisibility());
	}

	@Test
	public void strobeFlipsLedOnceEveryDelayUntilUnchecked() {
		checkToggle();
		// The LED stays off at 49 ms, goes to torch at 50 and back off at 100, which is one flip
		// per 50 ms delay.
		at(49);
		assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, flash());
		at(50);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash());
		at(100);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
		((ToggleButton) view(R.id.toggle)).setChecked(false);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
		// a flip still running would turn the LED back on
		at(150);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
	}

	@Test
	public void speedSetsLabelAndDelayOfRunningStrobe() {
		checkToggle();
		at(50);
		((SeekBar) view(R.id.speed)).setProgress(89);
		assertEquals("10ms", label());
		// the flip already waiting keeps the old delay, the next one takes the new
		at(99);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash());
		at(100);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
		at(110);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash());
	}

	@Test
	public void moreShowsAfterTenSecondsAndOpensStoreSearch() {
		View more = view(R.id.more);
		// The button must still be hidden at 9999 ms and shown at exactly 10000.
		at(9999);
		assertNotEquals(View.VISIBLE, more.getVisibility());
		at(10000);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://search?q=pub:Example Publisher", intent.getDataString());
		assertNotEquals(View.VISIBLE, more.getVisibility());
	}

	/**
	 * Camera.open() is replaced with a throwing version, so the activity starts without a camera.
	 */
	@Implements(Camera.class)
	public static class ShadowFailingCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("no camera");
		}
	}

	@Test
	@Config(shadows = ShadowFailingCamera.class)
	public void noCameraWarnsAndDisablesToggle() {
		assertEquals("Error while accessing LED... We are sorry. Please restart app!", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertFalse(view(R.id.toggle).isEnabled());
		// leaving without a camera has no LED to switch off
		activity.onBackPressed();
		controller.pause().stop().destroy();
	}

	@Test
	public void backAndEndSwitchLedOffAndEndStopsStrobe() {
		checkToggle();
		at(50);
		activity.onBackPressed();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
		at(150);
		// The extra resume and pause go through the lifecycle once more before teardown, and the
		// LED must still be off afterwards.
		controller.pause().resume().pause().stop().destroy();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(activity, "cam")).isReleased());
		// two flips more would turn the LED back on
		at(250);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
	}
}
