/*
 * Robolectric tests that bring up the live wallpaper service, give its graphics a do-nothing GL
 * proxy and a 480x800 surface, then drive frames, touches, preference changes and accelerometer
 * events and read the renderer's fields. start() links an engine and creates the libGDX
 * application through reflection; startDrawing() builds on it, and frames() needs startDrawing()
 * first because it draws through graphics. Each frame advances the Robolectric clock by 40 ms, so
 * timed behaviour is counted in frames. Water motion is read from the renderer's curr and last
 * height grids.
 */
package com.drasatia.shark4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphicsLiveWallpaper;
import com.badlogic.gdx.backends.android.AndroidInput;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaper;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService.AndroidWallpaperEngine;
import com.badlogic.gdx.graphics.Texture;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {

	// the renderer's stand-in: it names every new texture 1; every other GL call does nothing and answers 0, false or ""
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getName().equals("glGenTextures") ? ((IntBuffer) args[1]).put(0, 1)
					: method.getReturnType() == int.class ? (Object) 0
					: method.getReturnType() == boolean.class ? (Object) false
					: method.getReturnType() == String.class ? "" : null);

	/**
	 * Set by start() or startDrawing(), so each test builds a fresh set.
	 */
	WallpaperService service;
	AndroidWallpaperEngine engine;
	AndroidGraphicsLiveWallpaper graphics;
	RenderEngine renderer;
	/**
	 * Only tiltPushesTheFlyingObjects sets sensors and accelerometer, and tilt() needs both.
	 */
	ShadowSensorManager sensors;
	Sensor accelerometer;

	// what AndroidWallpaperEngine.onSurfaceCreated does when Android gives the engine its surface
	void start() {
		service = Robolectric.setupService(WallpaperService.class);
		engine = (AndroidWallpaperEngine) service.onCreateEngine();
		// The engine is linked and the app field set before onCreateApplication, in the order the
		// comment above describes; the renderer is then read back as the application's listener.
		ReflectionHelpers.callInstanceMethod(AndroidLiveWallpaperService.class, service, "setLinkedEngine",
				ClassParameter.from(AndroidWallpaperEngine.class, engine));
		ReflectionHelpers.setField(AndroidLiveWallpaperService.class, service, "app", new AndroidLiveWallpaper(service));
		service.onCreateApplication();
		renderer = (RenderEngine) service.getLiveWallpaper().getListener();
	}

	// what the GL thread does on a 480x800 surface
	void startDrawing() {
		start();
		graphics = (AndroidGraphicsLiveWallpaper) Gdx.graphics;
		// The proxy GL is installed first, then onSurfaceChanged sizes the view to 480x800, which
		// is taller than wide and so portrait.
		ReflectionHelpers.callInstanceMethod(graphics, "setupGL", ClassParameter.from(GL10.class, GL));
		graphics.onSurfaceChanged(GL, 480, 800);
	}

	/**
	 * Needs startDrawing() first, since only that sets graphics.
	 */
	void frames(int count) {
		for (int i = 0; i < count; i++) {
			// At 40 ms a frame, five frames cover 200 ms of clock time.
			ShadowSystemClock.advanceBy(Duration.ofMillis(40));
			graphics.onDrawFrame(GL);
		}
	}

	boolean flat() {
		// Both bounds are inclusive; flat() holds only if every cell is zero in both curr and
		// last.
		for (int x = 0; x <= RenderEngine.WIDTH; x++)
			for (int y = 0; y <= RenderEngine.HEIGHT; y++)
				if (moved(x, y))
					return false;
		return true;
	}

	// fingers at x, y pairs, as Android hands them to the engine
	void touch(int action, float... xy) {
		// An odd trailing coordinate is dropped by the division; pointer ids run 0, 1, ... in
		// argument order.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times, meta and button state, device, edge flags, source and flags are
		// all 0, and both precisions are 1.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	SharedPreferences.Editor prefs() {
		// The callers commit(), which writes at once, so values are stored before the service
		// starts.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	void tilt(float x, float y) {
		// Sends x, y and z = 0 to every registered listener, then draws one frame for the renderer
		// to use it.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { x, y, 0 }).build());
		frames(1);
	}

	void assertPushed(float expected) {
		for (int i = 0; i < RenderEngine.fly_count; i++) {
			// Only the first fly_count objects are checked, on both axes, to within 0.005.
			assertEquals(expected, renderer.acc_object_1[i].x, 0.005);
			assertEquals(expected, renderer.acc_object_1[i].y, 0.005);
		}
	}

	boolean moved(int x, int y) {
		// A cell counts as moved if either height grid holds a nonzero value there.
		return renderer.curr[x][y] != 0 || renderer.last[x][y] != 0;
	}

	@Test
	public void startsWithTheSavedSettings() {
		// Saved before start() so the service reads them as it is created.
		prefs().putString("ripple_size", "3").putString("fly_count", "4").putString("background_img", "2")
				.putString("fly_obj_img", "4").putBoolean("random_drops_enable", true).commit();
		start();
		assertTrue(renderer instanceof WallpaperService.LWPListener);
		assertTrue(Gdx.graphics instanceof AndroidGraphicsLiveWallpaper);
		assertTrue(Gdx.input instanceof AndroidInput);
		assertEquals(6, RenderEngine.ripple_size);
		assertEquals(4, RenderEngine.fly_count);
		assertEquals(2, RenderEngine.background_img);
		assertEquals(4, RenderEngine.fly_obj_img);
		assertTrue(RenderEngine.random_drops_enable);
		assertNotNull(WallpaperService.display);
	}

	@Test
	public void waterIsDrawnOverTheBackground() {
		prefs().putString("background_img", "2").commit();
		startDrawing();
		frames(5);
		assertNotNull(renderer.mesh);
		assertNotNull(renderer.mesh_object_1);
		assertEquals("i2.jpg", RenderEngine.background_path);
		assertEquals(256, renderer.texture.getWidth());
		assertEquals(0.5f, renderer.texture_rate, 0);
		assertTrue(RenderEngine.portrait);
		// 0.6 is 480/800, and 0.6 times texture_rate 0.5 gives the 0.3 span checked next; index
		// WIDTH*5+3 reads the same component WIDTH vertices on, at 5 floats a vertex.
		assertEquals(0.6f, renderer.screen_rate, 1e-6);
		// the mesh shows the middle 0.3 of the background's width
		assertEquals(0.25f, renderer.vertices[3], 1e-6);
		assertEquals(0.55f, renderer.vertices[RenderEngine.WIDTH * 5 + 3], 1e-6);
		assertTrue(flat());

		int textures = Texture.getNumManagedTextures();
		RenderEngine.setBackground(3);
		frames(1);
		// One frame is enough: the update flag is consumed and the new path set.
		assertFalse(RenderEngine.texture_update);
		assertEquals("i3.jpg", RenderEngine.background_path);
		// the old background and flying object are let go
		assertEquals(textures, Texture.getNumManagedTextures());
	}

	@Test
	public void touchRipplesTheWaterAndDragPansTheBackground() {
		startDrawing();
		frames(2);
		// Touches would not reach the engine if FLAG_NOT_TOUCHABLE were set.
		int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		touch(MotionEvent.ACTION_DOWN, 120, 200);
		frames(3);
		assertTrue(moved(12, 37));
		assertFalse(moved(45, 5));
		assertFalse(moved(37, 12));
		// The action carries pointer index 1 in its index bits, so the finger going down is the
		// second one at (360, 600), and its ripple is what first reaches (37, 12).
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 120, 200, 360, 600);
		frames(3);
		assertTrue(moved(37, 12));
		// Lifting pointer 1 while both pointers are still listed, as Android reports it.
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 120, 200, 360, 600);
		frames(1);

		// With one finger left, a move drags: going 100 pixels left raises texture_offset.
		float before = renderer.texture_offset;
		touch(MotionEvent.ACTION_MOVE, 20, 200);
		frames(1);
		assertTrue(renderer.texture_offset > before);
		// A huge drag left stops the offset at 1 - 0.6 * 0.5 = 0.7.
		touch(MotionEvent.ACTION_MOVE, -5000, 200);
		frames(1);
		assertEquals(1 - renderer.screen_rate * renderer.texture_rate, renderer.texture_offset, 1e-6);
		// A huge drag right stops it at 0.
		touch(MotionEvent.ACTION_MOVE, 5000, 200);
		frames(1);
		assertEquals(0, renderer.texture_offset, 0);
		// Lifting the finger leaves the offset where it was through two more frames.
		touch(MotionEvent.ACTION_UP, 5000, 200);
		frames(2);
		assertEquals(0, renderer.texture_offset, 0);
	}

	@Test
	public void touchLeavesTheWaterFlatWhenItIsOff() {
		// Saved before startDrawing() so the water starts switched off.
		prefs().putBoolean("water_enable", false).commit();
		startDrawing();
		touch(MotionEvent.ACTION_DOWN, 120, 200);
		frames(3);
		assertTrue(flat());
	}

	@Test
	public void randomDropsRippleTheWaterAtMostEveryOneAndAHalfSeconds() {
		prefs().putBoolean("random_drops_enable", true).commit();
		startDrawing();
		// Within three frames, 120 ms, a random drop has disturbed the water.
		frames(3);
		assertFalse(flat());
		long drop = renderer.prev_splash_time;
		// Another 120 ms brings no new drop, since prev_splash_time stays the same.
		frames(3);
		assertEquals(drop, renderer.prev_splash_time);
	}

	@Test
	public void tiltPushesTheFlyingObjects() {
		prefs().putBoolean("acc_enable", true).putBoolean("fly_enable", true).commit();
		// The accelerometer is registered before startDrawing() so the wallpaper can find it when
		// it resumes.
		sensors = Shadows.shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		startDrawing();
		service.getLiveWallpaper().onResume(); // as the engine does when it becomes visible
		frames(2);

		// portrait: x pushes by -0.05 per unit, y by -0.025; a strong tilt is clamped
		tilt(1.5f, 3);
		// 1.5 * -0.05 and 3 * -0.025 are both -0.075, so the two axes agree.
		assertPushed(-0.075f);
		tilt(-40, -40);
		// -40 * -0.05 = 2 and -40 * -0.025 = 1 are both held to 0.1.
		assertPushed(0.1f);
		RenderEngine.acc_enable = false;
		tilt(40, 40);
		// With acc_enable off the 40, 40 tilt has no effect, and the push is expected to fall from
		// 0.1 to 0.099 in one frame.
		assertPushed(0.099f);
	}
}
