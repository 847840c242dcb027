package com.drasatia.shark4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphicsLiveWallpaper;
import com.badlogic.gdx.backends.android.AndroidInput;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaper;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService.AndroidWallpaperEngine;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {

	// the renderer's stand-in: every GL call does nothing and answers 0, false or ""
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getReturnType() == int.class ? (Object) 0
					: method.getReturnType() == boolean.class ? (Object) false
					: method.getReturnType() == String.class ? "" : null);

	WallpaperService service;
	AndroidWallpaperEngine engine;
	AndroidGraphicsLiveWallpaper graphics;
	RenderEngine renderer;

	// what AndroidWallpaperEngine.onSurfaceCreated does when Android gives the engine its surface
	void start() {
		service = Robolectric.setupService(WallpaperService.class);
		engine = (AndroidWallpaperEngine) service.onCreateEngine();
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
		ReflectionHelpers.callInstanceMethod(graphics, "setupGL", ClassParameter.from(GL10.class, GL));
		graphics.onSurfaceChanged(GL, 480, 800);
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(40));
			graphics.onDrawFrame(GL);
		}
	}

	boolean flat() {
		for (int x = 0; x <= RenderEngine.WIDTH; x++)
			for (int y = 0; y <= RenderEngine.HEIGHT; y++)
				if (renderer.curr[x][y] != 0 || renderer.last[x][y] != 0)
					return false;
		return true;
	}

	@Test
	public void startsWithTheSavedSettings() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ripple_size", "3").putString("fly_count", "4").putString("background_img", "2")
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
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("background_img", "2").commit();
		startDrawing();
		frames(5);
		assertNotNull(renderer.mesh);
		assertNotNull(renderer.mesh_object_1);
		assertEquals("i2.jpg", RenderEngine.background_path);
		assertEquals(256, renderer.texture.getWidth());
		assertEquals(0.5f, renderer.texture_rate, 0);
		assertTrue(RenderEngine.portrait);
		assertEquals(0.6f, renderer.screen_rate, 1e-6);
		// the mesh shows the middle 0.3 of the background's width
		assertEquals(0.25f, renderer.vertices[3], 1e-6);
		assertEquals(0.55f, renderer.vertices[RenderEngine.WIDTH * 5 + 3], 1e-6);
		assertTrue(flat());

		RenderEngine.setBackground(3);
		frames(1);
		assertFalse(RenderEngine.texture_update);
		assertEquals("i3.jpg", RenderEngine.background_path);
	}
}
