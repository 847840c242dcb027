/*
 * Draws a rippling water surface textured with a background image, with up to MAX_COUNT small
 * textured objects drifting over it. create allocates the height grids and meshes and loads
 * textures. render then runs fixed TICK steps: each step lets touches, random drops and
 * accelerometer changes disturb the water or push the objects, runs the wave update and swaps the
 * height buffers. It then blends the last two states and rebuilds vertices whose texture
 * coordinates are shifted by the height slope. The static preference fields are set by
 * loadPreferences and by setBackground and setFlyingObject, which only raise texture_update;
 * render applies that flag later by calling composeTexture on the GL thread.
 */
package com.drasatia.shark4k;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.util.Random;

public class RenderEngine extends GdxTemplate implements InputProcessor {
	/**
	 * Scaled by ripple_size to give the touch radius in grid cells; with the default setting the
	 * radius is 2*2*1 = 4 cells.
	 */
	static final int RADIUS = 1;
	/**
	 * One simulation step in seconds, about 30 steps per second, however fast frames arrive.
	 */
	static final float TICK = 0.033f;
	/**
	 * The vertex grid is (WIDTH+1) x (HEIGHT+1) = 51 x 51 = 2601 vertices, small enough for the
	 * short index buffer.
	 */
	static final short WIDTH = 50;
	static final short HEIGHT = 50;
	static final int MAX_COUNT = 10;
	/**
	 * 1/50, so grid coordinates 0..50 map to texture coordinates 0..1.
	 */
	static final float INV_WIDTH = 0.02f;
	static final float INV_HEIGHT = 0.02f;
	/**
	 * Each step every height is multiplied by 0.9, so a ripple fades to about a third of its size
	 * in ten steps.
	 */
	static final float DAMPING = 0.9f;
	/**
	 * Depth added at the centre of a touch, and also the clamp bound: touched heights stay within
	 * [-10, 10].
	 */
	static final float DISPLACEMENT = -10f;
	/**
	 * The flying-object mesh is 3 x 3 cells, so 4 x 4 vertices.
	 */
	static final short FLY_WIDTH = 3;
	static final short FLY_HEIGHT = 3;

	static int debug_tmp = 0;

	PerspectiveCamera camera;
	SpriteBatch batch;

	float accum;
	/**
	 * last and curr swap roles every step; intp holds their blend, which is what gets drawn.
	 */
	float[][] last;
	float[][] curr;
	float[][] intp;
	/**
	 * Per-object height grids indexed [object][x][y], using the same two-buffer scheme as the
	 * water.
	 */
	float[][][] last_object_1;
	float[][][] curr_object_1;
	float[][][] intp_object_1;
	/**
	 * Interleaved vertex data, 5 floats per vertex: x, y, z, then u, v.
	 */
	float[] vertices;
	float[] fly_vertices;
	Mesh mesh;
	Mesh mesh_object_1;
	float accel = 0;
	/**
	 * Accelerometer readings from the previous step; render feeds tiltObjects the change since
	 * then, not the absolute tilt.
	 */
	float accel_x = 0;
	float accel_y = 0;
	float accel_z = 0;
	boolean initialized = false;
	/**
	 * Once true, updateVertices no longer rebuilds the shared flying-object mesh.
	 */
	boolean updated_object = false;
	boolean updated_back = false;
	Texture texture = null;
	/**
	 * The plane z = 0 spanned by the x and y axes is the water surface; touch rays are intersected
	 * with it to get grid coordinates.
	 */
	Plane plane = new Plane(new Vector3(), new Vector3(1, 0, 0), new Vector3(0, 1, 0));
	Vector3 point = new Vector3();
	Bitmap bmpBackground = null;
	Bitmap bmpFrame = null;
	Pixmap pxm = null;
	Pixmap pxm_rot = null;
	Rect rect1 = new Rect(85, 80, 85 + 187, 80 + 296);
	Rect rect2 = new Rect(49, 45, 49 + 365, 45 + 264);
	int prev_drop = 0;
	int prev_splash = 0;
	long prev_splash_time = 0;
	/**
	 * Minimum gap in milliseconds between two random drops.
	 */
	final long prev_splash_time_limit = 1500;
	public static boolean audio_enable = false;
	public static boolean acc_enable = true;
	public static boolean fly_enable = true;
	public static boolean water_enable = true;
	public static boolean random_drops_enable = true;
	public static boolean portrait = true;
	public static int ripple_size = 2;
	public static int background_img = 1;
	public static int fly_obj_img = 1;
	public static int fly_count = 5;
	public static String photo_path = "";
	public static String background_path = "";
	public static String frame_name = "";
	public static String frame_size = "";
	static TextureData backupdata = null;
	static Texture texture_object_1 = null;
	static Texture texture_object_2 = null;
	static Texture texture_object_3 = null;
	static String current_path = "";
	static boolean texture_update = true;
	/**
	 * touch_start_x and touch_start_y both zero mean no drag is in progress.
	 */
	long touch_motion_length = 0;
	int touch_start_x = 0;
	int touch_start_y = 0;
	long second = 0;
	/**
	 * Only preferences are read here; everything that needs GL is built later in create.
	 */
	public RenderEngine(Context context) {
		loadPreferences(context);
	}

	/**
	 * Integer settings are stored as strings and parsed with Integer.parseInt, so a non-numeric
	 * value throws NumberFormatException.
	 */
	private void loadPreferences(Context context) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		acc_enable = sharedPref.getBoolean("acc_enable", false);
		fly_enable = sharedPref.getBoolean("fly_enable", false);
		water_enable = sharedPref.getBoolean("water_enable", true);
		random_drops_enable = sharedPref.getBoolean("random_drops_enable",
				false);
		// The stored value is doubled, so "2" gives a radius of 4 cells.
		ripple_size = Integer.parseInt(sharedPref.getString("ripple_size", "2")) * 2;

		fly_count = Integer.parseInt(sharedPref.getString("fly_count", "6"));
		
	    // These calls only record the choice and raise texture_update; the images are loaded later
	    // in composeTexture.
	    setBackground(Integer.parseInt(sharedPref.getString("background_img", "1")));
		
		setFlyingObject(Integer.parseInt(sharedPref.getString("fly_obj_img", "1")));
	}

	@SuppressLint({ "DefaultLocale", "NewApi" })
	@Override
	public void create() {
		Log.e("cretae","create");
		// init object vars
		for (int i = 0; i < MAX_COUNT; i++) {
			pos_object_1[i] = new Vector3();
			acc_object_1[i] = new Vector3();
			speed_object[i] = new Vector3();
		}
		generate();
		Gdx.gl.glEnable(GL10.GL_ALPHA_TEST);
		prev_width = Gdx.graphics.getWidth();
		prev_height = Gdx.graphics.getHeight();
		// The viewport is square (width by width) with a 90 degree field of view; from z = 25, tan
		// 45 = 1 shows 25 units each way around (25, 25), which is exactly the 0..50 grid.
		camera = new PerspectiveCamera(90, Gdx.graphics.getWidth(),
				Gdx.graphics.getWidth());
		camera.position.set(25, 25, 25);
		camera.near = 0.1f;
		camera.far = 1000;

		last = new float[WIDTH + 1][HEIGHT + 1];
		curr = new float[WIDTH + 1][HEIGHT + 1];
		intp = new float[WIDTH + 1][HEIGHT + 1];
		last_object_1 = new float[MAX_COUNT][FLY_WIDTH + 1][FLY_HEIGHT + 1];
		curr_object_1 = new float[MAX_COUNT][FLY_WIDTH + 1][FLY_HEIGHT + 1];
		intp_object_1 = new float[MAX_COUNT][FLY_WIDTH + 1][FLY_HEIGHT + 1];

		vertices = new float[(WIDTH + 1) * (HEIGHT + 1) * 5];
		fly_vertices = new float[(FLY_WIDTH + 1) * (FLY_HEIGHT + 1) * 5];

		mesh = new Mesh(false, (WIDTH + 1) * (HEIGHT + 1), WIDTH * HEIGHT * 6,
				new VertexAttribute(Usage.Position, 3, "a_Position"),
				new VertexAttribute(Usage.TextureCoordinates, 2,
						"a_texCoords"));
	
		// Rotation 0 or 2 clears portrait. Rotation 1 or 3 sets portrait and screen_rate = width /
		// height, which is the share of the background's width that fits on screen.
		switch (WallpaperService.display.getRotation()) {
		case 0:
		case 2:
			portrait = false;
			break;
		case 1:
		case 3:
			portrait = true;
			screen_rate = (float) WallpaperService.display.getWidth()
					/ (float) WallpaperService.display.getHeight();
			// texture_offset starts at -1 to mark it as unset; the first time it is centred, e.g.
			// screen_rate 0.5 and texture_rate 1 show a span of 0.5 starting at 0.25.
			if (texture_offset< 0)
			texture_offset= (1-screen_rate*texture_rate)/2;
			break;

		}
		// Loads the background first, because texture_rate depends on its size.
		composeTexture();
		
		
		mesh_object_1 = new Mesh(
				false,
				(FLY_WIDTH + 1) * (FLY_HEIGHT + 1),
				FLY_WIDTH * FLY_HEIGHT * 6,
				new VertexAttribute(Usage.Position, 3, "a_Position"),
				new VertexAttribute(Usage.TextureCoordinates, 2,
						"a_texCoords"));

		// composeTexture normally loads this texture already; this load only runs if that call
		// failed before assigning it.
		if (texture_object_1 == null) {
			texture_object_1 = new Texture(Gdx.files.internal("o1.png"),
					Pixmap.Format.RGBA8888, false);
			texture_object_1.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		}
		// Must follow the creation of both meshes, because it sets the index buffers of each.
		createIndices();
		updateVertices(curr, 0);
		// Only the first call builds vertices, because it sets updated_object; the later
		// iterations change nothing.
		for (int i = 0; i < fly_count; i++) {
			updateVertices(intp_object_1[i], 4);
		}
		initialized = true;
		batch = new SpriteBatch();
		Gdx.input.setInputProcessor(this);

	}

	/**
	 * Returns a value in [min, max] inclusive; Random.nextInt throws if max < min.
	 */
	public static int randInt(int min, int max) {
		Random rand = new Random();
		return rand.nextInt(max - min + 1) + min;

	}

	/**
	 * Places every slot at a random cell. Speed x is 0.0002..0.0004 in steps of 0.00005, speed y
	 * is 0.0001..0.00022, size is 1..1.95, and spin is 0.2..1.1 degrees per frame.
	 */
	private void generate() {
		for (int i = 0; i < MAX_COUNT; i++) {
			
			pos_object_1[i].x = (WIDTH  * 0  )  + (Math.abs(rnd.nextInt())) % (WIDTH);
			pos_object_1[i].y = (HEIGHT * 0 ) + (Math.abs(rnd.nextInt() ))
					% HEIGHT;
			speed_object[i].x = 0.0002f + 0.00005f
					* (Math.abs(rnd.nextInt()) % 5);
			speed_object[i].y = 0.0001f + 0.00003f
					* (Math.abs(rnd.nextInt()) % 5);
			size[i] = 1 + 0.05f * (Math.abs(rnd.nextInt()) % 20);
			rotate[i] = 0.2f + 0.1f * (Math.abs(rnd.nextInt()) % 10);
		}
	}

	int prev_width = 0;
	int prev_height = 0;
	/**
	 * Sized MAX_COUNT, so fly_count from preferences must not exceed 10 or indexing goes out of
	 * range.
	 */
	Vector3[] pos_object_1 = new Vector3[MAX_COUNT];
	Vector3[] acc_object_1 = new Vector3[MAX_COUNT];
	Vector3[] speed_object = new Vector3[MAX_COUNT];
	float[] size = new float[MAX_COUNT];
	float[] rotate = new float[MAX_COUNT];

	Random rnd = new Random();
	float screen_rate=1;
	/**
	 * texture_rate is background height / width; together with screen_rate it sets the width of
	 * the visible texture window.
	 */
	float texture_rate =0.5f;
	float texture_offset=-1;
	@Override
	public void resize(int width, int height) {
		// Repositions the objects only when the size really changes, not on every resize callback.
		if (width != prev_width || height != prev_height) {
			prev_width = width;
			prev_height = height;
			generate();
		}
	}

	public static void setBackground(int value) {
		background_img = value;
		texture_update = true;
	}

	public static void setFlyingObject(int value) {
		fly_obj_img = value;
		texture_update = true;
	}

	/**
	 * Each grid cell becomes two triangles; for cell (0,0) these are vertices 0, 1, 51 and 1, 52,
	 * 51.
	 */
	private void createIndices() {
		short[] indices = new short[WIDTH * HEIGHT * 6];
		int idx = 0;
		for (int y = 0; y < HEIGHT; y++) {
			int idxOffset = (y * (WIDTH + 1));
			for (short x = 0; x < WIDTH; x++, idxOffset++) {
				indices[idx++] = (short) idxOffset;
				indices[idx++] = (short) (idxOffset + 1);
				indices[idx++] = (short) (idxOffset + WIDTH + 1);
				indices[idx++] = (short) (idxOffset + 1);
				indices[idx++] = (short) (idxOffset + WIDTH + 2);
				indices[idx++] = (short) (idxOffset + WIDTH + 1);
			}

		}
		mesh.setIndices(indices);

		idx = 0;
		short[] fly_indices = new short[FLY_WIDTH * FLY_HEIGHT * 6];

		for (int y = 0; y < FLY_HEIGHT; y++) {
			int idxOffset = (y * (FLY_WIDTH + 1));
			for (short x = 0; x < FLY_WIDTH; x++, idxOffset++) {
				fly_indices[idx++] = (short) idxOffset;
				fly_indices[idx++] = (short) (idxOffset + 1);
				fly_indices[idx++] = (short) (idxOffset + FLY_WIDTH + 1);
				fly_indices[idx++] = (short) (idxOffset + 1);
				fly_indices[idx++] = (short) (idxOffset + FLY_WIDTH + 2);
				fly_indices[idx++] = (short) (idxOffset + FLY_WIDTH + 1);
			}

		}
		mesh_object_1.setIndices(fly_indices);

	}

	/*
	 * face_no 0: background mesh, face_no 4: flying object mesh
	 */
	private void updateVertices(float[][] curr, int face_no) {
		// For the water, each vertex keeps its grid position, but its texture coordinate shifts by
		// the height difference of its left/right and lower/upper neighbours, which gives the
		// refraction look; edge vertices are never shifted. In portrait, u is squeezed into a
		// window of the background: with screen_rate 0.5, texture_rate 1 and offset 0.25, x = 0
		// maps to 0.25 and x = 50 maps to 0.75.
		int idx = 0;
		switch (face_no) {
		case 0:
			for (int y = 0; y <= HEIGHT; y++) {
				for (int x = 0; x <= WIDTH; x++) {
					float u = 0;
					float v = 0;
					if (x > 0 && x < WIDTH && y > 0 && y < HEIGHT) {
						u = (curr[x - 1][y] - curr[x + 1][y]);
						v = (curr[x][y - 1] - curr[x][y + 1]);
					}
					vertices[idx++] = x;
					vertices[idx++] = y;
					vertices[idx++] = 0;
					if (portrait==true)
					vertices[idx++] = (x + u) * INV_HEIGHT *screen_rate*texture_rate+texture_offset;
					else 	
					vertices[idx++] = (x + u) * INV_HEIGHT;
					vertices[idx++] = (y + v) * INV_HEIGHT;
				}
			}
			mesh.setVertices(vertices);
			updated_back = true;
			break;
		case 4:
			if (updated_object == false) {
				for (int y = 0; y <= FLY_HEIGHT; y++) {
					for (int x = 0; x <= FLY_WIDTH; x++) {
						float u = 0;
						float v = 0;
						if (x > 0 && x < FLY_WIDTH && y > 0 && y < FLY_HEIGHT) {
							u = (curr[x - 1][y] - curr[x + 1][y]);
							v = (curr[x][y - 1] - curr[x][y + 1]);
						}
						// Positions run from -1 to 2, so rotation turns the object about a point
						// near its centre cell.
						fly_vertices[idx++] = x - 1;
						fly_vertices[idx++] = y - 1;
						fly_vertices[idx++] = 0;
						// (x + u) * 0.02 * 50 / 3 = x / 3 with no slope, so texture coordinates
						// span 0..1 across the 3 cells.
						fly_vertices[idx++] = (x + u) * INV_HEIGHT
								* WIDTH / FLY_WIDTH;
						fly_vertices[idx++] = (y + v) * INV_HEIGHT
								* HEIGHT / FLY_HEIGHT;
					}
				}
				mesh_object_1.setVertices(fly_vertices);
				updated_object = true;

			}

			break;
		}

	}

	/**
	 * Two-buffer wave step: the new height is the mean of the four neighbours in last minus the
	 * value in curr, which still holds the height from two steps earlier. E.g. neighbours all 4
	 * and curr 2 give 4 - 2 = 2, then 1.8 after damping; edge cells are only damped.
	 */
	private void updateWater() {
	
		for (int y = 0; y < HEIGHT + 1; y++)
			for (int x = 0; x < WIDTH + 1; x++) {
				if ( (x > 0) && (x < WIDTH) && (y > 0) && (y < HEIGHT) ) {
					curr[x][y] = (last[x - 1][y]  + last[x + 1][y]
							+ last[x][y + 1] + last[x][y - 1])/4
							- curr[x][y];
				}
				curr[x][y] *= DAMPING;
				
			}

		for (int i = 0; i < fly_count; i++) {
			for (int y = 0; y < FLY_HEIGHT + 1; y++)
				for (int x = 0; x < FLY_WIDTH + 1; x++) {
					if ((x > 0 )&& (x < FLY_WIDTH) && (y > 0) && (y < FLY_HEIGHT)) {
						curr_object_1[i][x][y] = (last_object_1[i][x - 1][y]
								+ last_object_1[i][x + 1][y]
								+ last_object_1[i][x][y + 1] + last_object_1[i][x][y - 1])/4
								- curr_object_1[i][x][y];
					}
					curr_object_1[i][x][y] *= DAMPING;

				}
		}
	}

	/**
	 * Because render swaps before calling this, last holds the newest step; alpha = accum / TICK
	 * in [0, 1) weights it against the step before.
	 */
	private void interpolateWater(float alpha) {
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++) {
				intp[x][y] = last[x][y] * alpha + (1 - alpha) * curr[x][y];
			}

		for (int i = 0; i < fly_count; i++) {
			for (int y = 0; y < FLY_HEIGHT; y++)
				for (int x = 0; x < FLY_WIDTH; x++) {
					intp_object_1[i][x][y] = last_object_1[i][x][y] * alpha
							+ (1 - alpha) * curr_object_1[i][x][y];
				}
		}
	}

	/**
	 * Each object's velocity is nudged by 0.25 / (1 + offset to the touch) and clamped to +-0.05.
	 * E.g. pos.x 10 and pt.x 20 give 0.25 / -4 = -0.0625, clamped to -0.05; a zero denominator
	 * gives infinity, which the clamp turns into 0.05.
	 */
	private void touchWater(Vector3 pt, int rad) {
		for (int i = 0; i < fly_count; i++) {
			acc_object_1[i].z = (float) Math.random() * 0.5f;

			acc_object_1[i].x += 0.25f / (1 + (pos_object_1[i].x + 5 - pt.x));
			acc_object_1[i].y += 0.25f / (1 + (pos_object_1[i].y + 2 - pt.y));
			if (acc_object_1[i].x > 0.005 * 10)
				acc_object_1[i].x = 0.005f * 10;
			if (acc_object_1[i].y > 0.005 * 10)
				acc_object_1[i].y = 0.005f * 10;
			if (acc_object_1[i].x < -0.005 * 10)
				acc_object_1[i].x = -0.005f * 10;
			if (acc_object_1[i].y < -0.005 * 10)
				acc_object_1[i].y = -0.005f * 10;
		}
		// Depth falls off as a cosine of distance over rad and is zero from rad outward. With rad
		// 4, a cell 2 away gets 10 * cos(pi/4), about -7.07 added. The loop bounds stop before
		// index WIDTH and HEIGHT.
		if (water_enable) {
			int rad_y = rad;
			// stretch the ripple radius along the shorter screen axis
			if (portrait == true)
				rad_y = (int) (rad_y * screen_rate);
			else
				rad = (int) (rad * screen_rate);
			for (int y = Math.max(0, (int) pt.y - rad_y); y < Math.min(
					HEIGHT, (int) pt.y + rad_y); y++) {
				for (int x = Math.max(0, (int) pt.x - rad); x < Math
						.min(WIDTH, (int) pt.x	 + rad); x++) {
					float val = curr[x][y]
							+ DISPLACEMENT
							* Math.max(
									0,
									(float) Math.cos(Math.PI / 2 * Math.sqrt(pt.dst2(x, y,
											0)) / rad));
					if (val < DISPLACEMENT)
						val = DISPLACEMENT;
					if (val > -DISPLACEMENT)
						val = -DISPLACEMENT;
					curr[x][y] = val;
				}
			}
		}
	}

	/**
	 * Accelerometer changes below accel_epsilon (1) are ignored. Portrait maps x and y directly
	 * with small gains; landscape swaps the axes with gain 0.5. The result is clamped to +-0.1,
	 * e.g. a portrait x change of 2 takes 0.1 off acc.x.
	 */
	private void tiltObjects(float x, float y) {
		for (int i = 0; i < fly_count; i++) {
			acc_object_1[i].z = (float) Math.random() * 0.5f;
			if (portrait) {
				if (Math.abs(x) > accel_epsilon)
					acc_object_1[i].x -= 0.05f *  x;
				if (Math.abs(y) > accel_epsilon)
					acc_object_1[i].y -= 0.025f * y;
			} else
			{	
				if (Math.abs(y) > accel_epsilon)
					acc_object_1[i].x += 0.5f * y;
				if (Math.abs(x) > accel_epsilon)
					acc_object_1[i].y -= 0.5f * x;
			}
			if (acc_object_1[i].x > 0.05 * 2)
				acc_object_1[i].x = 0.05f * 2;
			if (acc_object_1[i].y > 0.05 * 2)
				acc_object_1[i].y = 0.05f * 2;
			if (acc_object_1[i].x < -0.05 * 2)
				acc_object_1[i].x = -0.05f * 2;
			if (acc_object_1[i].y < -0.05 * 2)
				acc_object_1[i].y = -0.05f * 2;

		}

	}
	int accel_count = 0;
	float accel_epsilon = 1;
	float touch_accel=0;
	long lastTick = TimeUtils.nanoTime();
	Random rand = new Random();
	int rot = 0;
	@SuppressLint("NewApi")
	@Override
	public void render() {
		// The projection is reloaded from camera.combined every frame, and the modelview is reset
		// before the water is drawn.
		GL10 gl = Gdx.graphics.getGL10();
		gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		camera.update();
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadMatrixf(camera.combined.val, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// Fixed-step accumulator: a 0.05 s frame runs one step and leaves 0.017 s, so alpha
		// becomes about 0.52.
		accum += Gdx.graphics.getDeltaTime();
		while (accum > TICK) {
			final int MAX_TOUCHPOINTS = 5;
			// Each held pointer drops a ripple on every step, so holding a finger keeps feeding
			// the same spot.
			for (int i = 0; i < MAX_TOUCHPOINTS; i++) {
				if (Gdx.input.isTouched(i)) {
					int tx = Gdx.input.getX(i);
					int ty = Gdx.input.getY(i);
					Ray ray = camera.getPickRay(tx, ty);
					Intersector.intersectRayPlane(ray, plane, point);
					touchWater(point, ripple_size * RADIUS);
				}
			}
			// horizontal drag pans the background texture
			if (Gdx.input.isTouched()) {
				// A drag pans the background: dx pixels move the offset by dx / width * span / 2.
				// E.g. width 1080, dx 108 and span 0.5 move it by 0.025. touch_accel keeps the
				// speed so panning can coast after release.
				if (touch_start_x==0&&touch_start_y==0)
				{
					touch_start_x = Gdx.input.getX(0);
					touch_start_y = Gdx.input.getY(0);					
				}
				else
				{
				
				touch_motion_length=(Gdx.input.getX(0)-touch_start_x)*(Gdx.input.getX(0)-touch_start_x)+(Gdx.input.getY(0)-touch_start_y)*(Gdx.input.getY(0)-touch_start_y);
				float dx = Gdx.input.getX(0)-touch_start_x;
				texture_offset-=dx/Gdx.graphics.getWidth()*screen_rate*texture_rate/2;
				touch_accel = dx/Gdx.graphics.getWidth()*screen_rate*texture_rate/8/Gdx.graphics.getDeltaTime();
				if (texture_offset<0)	texture_offset= 0;
				else	if (texture_offset> (1-screen_rate*texture_rate)) 
				{	
					texture_offset= (1-screen_rate*texture_rate);
				}
				touch_start_x = Gdx.input.getX(0);
				touch_start_y = Gdx.input.getY(0);
				}				
			}	else
			{
				// On release the coast speed halves each step and the offset stays clamped to [0,
				// 1 - span].
				touch_start_x=0;
				touch_start_y=0;
				touch_accel *=0.5;
				 texture_offset-=  touch_accel*Gdx.graphics.getDeltaTime() ;
				 if (texture_offset<0)	
					 texture_offset=0;
				 else	
					 if (texture_offset> (1-screen_rate*texture_rate))
					 texture_offset= (1-screen_rate*texture_rate);
				 
			
				
			}


			if (acc_enable) {
				float x = 0;
				float y = 0;
				float z = 0;

				// Differences from the previous step mean a phone held still at any angle exerts
				// no push.
				x = Gdx.input.getAccelerometerX() - accel_x;
				y = Gdx.input.getAccelerometerY() - accel_y;
				z = Gdx.input.getAccelerometerZ() - accel_z;
				tiltObjects(x, y);
				accel = x * x + y * y + z * z;
				accel_x = Gdx.input.getAccelerometerX();
				accel_y = Gdx.input.getAccelerometerY();
				accel_z = Gdx.input.getAccelerometerZ();
			}

			if (random_drops_enable)
		
			{
				int tx,ty;
				// At most one random drop per 1.5 s, at a random screen pixel projected onto the
				// water plane like a touch.
				long elapsed_millis = System.currentTimeMillis()-prev_splash_time;
				if (elapsed_millis>prev_splash_time_limit )
				{
				tx=(int)(Math.random()*Gdx.graphics.getWidth());
				ty=(int)(Math.random()*Gdx.graphics.getHeight());
					Ray ray = camera.getPickRay(tx, ty);
					Intersector.intersectRayPlane(ray, plane, point);
					touchWater(point, ripple_size * RADIUS);
					prev_splash_time = System.currentTimeMillis();
				}	
			}
				updateWater();
				// After the swap last holds the newest heights, and curr holds the older ones that
				// the next updateWater overwrites.
				float[][] tmp = curr;
				curr = last;
				last = tmp;
				for (int i = 0; i < fly_count; i++) {
					float[][] tmp_i = curr_object_1[i];
					curr_object_1[i] = last_object_1[i];
					last_object_1[i] = tmp_i;
				}
				accum -= TICK;
			

		}

		float alpha = accum / TICK;
		interpolateWater(alpha);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Orientation is taken from the surface size each frame; switching to portrait recomputes
		// screen_rate before the textures are reloaded.
		if (Gdx.graphics.getWidth() > Gdx.graphics.getHeight() )
			 {
				if (portrait)
			{portrait = false;composeTexture();}
			}
			else
			{
				if (!portrait)
				{
					portrait = true;		
					screen_rate = (float) Gdx.graphics.getWidth() / (float) Gdx.graphics.getHeight();
					if (texture_offset< 0)
					texture_offset= (1-screen_rate*texture_rate)/2;
					 composeTexture();
				}
			}
		
		updateVertices(intp, 0);
		// If this instance has no texture but the static backupdata from an earlier composeTexture
		// exists, the texture is rebuilt from that data.
		if (texture==null && backupdata!=null)
		{
			texture = new Texture(backupdata);
			texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		}	
		// A pending background or object change from the preference setters is applied here on the
		// GL thread.
		if (texture_update)
		{
			composeTexture();
		}	

		texture.bind();
		mesh.render(GL10.GL_TRIANGLES);
		
		if (fly_enable) {
			for (int i = 0; i < fly_count; i++) {

				// Motion is per frame, not per step: velocity decays 1% per frame and the drift
				// speed is added back, so it settles at speed / 0.01, e.g. 0.0002 gives 0.02 units
				// per frame.
				pos_object_1[i].z += rotate[i];
				pos_object_1[i].x += acc_object_1[i].x;
				pos_object_1[i].y += acc_object_1[i].y;

				acc_object_1[i].x *= 0.99f;
				acc_object_1[i].y *= 0.99f;
				acc_object_1[i].z *= 0.99f;

				acc_object_1[i].x += speed_object[i].x;
				acc_object_1[i].y += speed_object[i].y;
				// respawn objects that left the visible area
				if (pos_object_1[i].x - size[i] > WIDTH
						|| pos_object_1[i].y - size[i] > HEIGHT
						|| pos_object_1[i].y + size[i] < 0) {
					pos_object_1[i].x = -(Math.abs(rnd.nextInt()) % WIDTH)
							* (0.2f) ;
					pos_object_1[i].y = ( (HEIGHT ) * (0.1f)) + (Math.abs(rnd.nextInt()) % HEIGHT)
							* (0.8f) ;
					speed_object[i].x = 0.0002f + 0.00005f
							* (Math.abs(rnd.nextInt()) % 5);
					speed_object[i].y = 0.0001f + 0.00003f
							* (Math.abs(rnd.nextInt()) % 5);

					size[i] = 1 + 0.05f * (Math.abs(rnd.nextInt()) % 20);
					rotate[i] = 0.2f + 0.1f * (Math.abs(rnd.nextInt()) % 10);
				}

				updateVertices(intp_object_1[i], 4);
				// The identity reload drops the previous object's transform; with translate, then
				// scale, then rotate, each vertex is rotated first, then scaled, then moved.
				gl.glLoadIdentity();
				gl.glTranslatef(pos_object_1[i].x, pos_object_1[i].y, 0);
			
				
				// The camera uses aspect 1 over a non-square viewport, so the longer screen axis
				// stretches; the scale on the other axis by the screen ratio keeps objects in
				// proportion.
				if (Gdx.graphics.getWidth() > Gdx.graphics.getHeight()) {
					
					gl.glScalef(size[i],
							size[i] * Gdx.graphics.getWidth()
									/ Gdx.graphics.getHeight(), 1);
				} else {
					gl.glScalef(size[i] * Gdx.graphics.getHeight()
							/ Gdx.graphics.getWidth(), size[i], 1);
				}
				
				gl.glRotatef(pos_object_1[i].z, 0, 0, 1);
				// With choice 4, even indices use the first texture, odd multiples of 3 use the
				// second and the rest use the third: i = 0..5 gives 1, 3, 1, 2, 1, 3.
				if (fly_obj_img == 4) {
					if (i % 2 == 0)
						texture_object_1.bind();
					else if (i % 3 == 0)
						texture_object_2.bind();
					else
						texture_object_3.bind();
				} else
					texture_object_1.bind();
				mesh_object_1.render(GL10.GL_TRIANGLES);
				
			}
		}

		batch.begin();
		batch.end();
	}

	@Override
	public boolean needsGL20() {
		return false;
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public void resume() {
			
	}

	@Override
	public void pause() {
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int x, int y) {
		return false;
	}

	@Override
	public boolean scrolled(int amount) {
		return false;
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	/**
	 * Converts by encoding the bitmap as PNG (the quality argument has no effect for PNG) and
	 * decoding the bytes into a Pixmap; returns null if encoding fails.
	 */
	public static Pixmap bitmapToPixmap(Bitmap bitmap) {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		if (bitmap.compress(CompressFormat.PNG, 0, outStream)) {
			byte[] img = outStream.toByteArray();
			return new Pixmap(img, 0, img.length);
		}
		return null;
	}

	/**
	 * Only raises the flag; render reloads the textures on its next frame.
	 */
	public void updateTexture() {
		texture_update = true;
	}

	/**
	 * Loads the background asset chosen by background_img, releasing the old texture first, and
	 * derives texture_rate from its size. It then reloads one object texture, or three for choice
	 * 4. Any exception is printed and swallowed; if it happens before texture_update is cleared,
	 * render retries on every frame.
	 */
	private void composeTexture() {
		try {
			
			background_path="i"+background_img+".jpg";
			if (texture != null)
				texture.dispose();
			texture =	new Texture(Gdx.files.internal(background_path));
			texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			texture_rate = (float)texture.getHeight()/	(float)texture.getWidth();
			
	        if (texture_offset< 0)
	        	texture_offset= (1-screen_rate*texture_rate)/2;			
			// The previous static texture data's pixmap is released before the reference is
			// replaced.
			if (backupdata != null) {
				backupdata.disposePixmap();
			}
			backupdata = texture.getTextureData();
			texture_update = false;
			if (texture_object_1 != null)
				texture_object_1.dispose();
			if (fly_obj_img == 4) {
				texture_object_1 = new Texture(Gdx.files.internal("f1.png"),
						Pixmap.Format.RGBA8888, false);
				texture_object_1.setFilter(TextureFilter.Linear,
						TextureFilter.Linear);
				if (texture_object_2 != null)
					texture_object_2.dispose();
				texture_object_2 = new Texture(Gdx.files.internal("f2.png"),
						Pixmap.Format.RGBA8888, false);
				texture_object_2.setFilter(TextureFilter.Linear,
						TextureFilter.Linear);
				if (texture_object_3 != null)
					texture_object_3.dispose();
				texture_object_3 = new Texture(Gdx.files.internal("f3.png"),
						Pixmap.Format.RGBA8888, false);
				texture_object_3.setFilter(TextureFilter.Linear,
						TextureFilter.Linear);

			} else {

				String f_obj = "f" + fly_obj_img + ".png";
			
				texture_object_1 = new Texture(Gdx.files.internal(f_obj),
						Pixmap.Format.RGBA8888, false);
				texture_object_1.setFilter(TextureFilter.Linear,
						TextureFilter.Linear);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
