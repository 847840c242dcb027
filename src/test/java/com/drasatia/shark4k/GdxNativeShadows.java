// Test host: Robolectric shadows that stand in for libGDX 0.9.9's JNI natives (no Arm-Linux build exists).
package com.drasatia.shark4k;

import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxNativesLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class GdxNativeShadows {

	@Implements(GdxNativesLoader.class)
	public static class ShadowGdxNativesLoader {
		/**
		 * Doing nothing here means no native library is ever loaded.
		 */
		@Implementation
		protected static void load() {
		}
	}

	@Implements(BufferUtils.class)
	public static class ShadowBufferUtils {
		@Implementation
		protected static ByteBuffer newDisposableByteBuffer(int numBytes) {
			// Direct buffers in native order, which the float views written by copyJni expect;
			// freeMemory leaves them to the garbage collector.
			return ByteBuffer.allocateDirect(numBytes).order(ByteOrder.nativeOrder());
		}

		@Implementation
		protected static void freeMemory(ByteBuffer buffer) {
		}

		@Implementation
		protected static void copyJni(float[] src, Buffer dst, int numFloats, int offset) {
			// Clearing the duplicate makes the copy start at element 0 whatever the caller's
			// position and limit, and leaves the caller's own position untouched; a ByteBuffer is
			// viewed as floats in native order.
			FloatBuffer to = dst instanceof ByteBuffer
					? ((ByteBuffer) dst).duplicate().clear().order(ByteOrder.nativeOrder()).asFloatBuffer()
					: ((FloatBuffer) dst).duplicate().clear();
			// Copies numFloats values starting at src[offset]; a destination with too little room
			// throws BufferOverflowException.
			to.put(src, offset, numFloats);
		}
	}

	@Implements(Matrix4.class)
	public static class ShadowMatrix4 {
		@Implementation
		protected static void mul(float[] mata, float[] matb) {
			// Column-major 4x4 product mata times matb: element (row, col) lives at col*4+row, so
			// each entry sums mata[row][k] times matb[k][col]; with matb the identity the product
			// equals mata.
			float[] product = new float[16];
			for (int col = 0; col < 4; col++)
				for (int row = 0; row < 4; row++)
					for (int k = 0; k < 4; k++)
						product[col * 4 + row] += mata[k * 4 + row] * matb[col * 4 + k];
			// Written back only after all 16 sums, because the loops still read mata.
			System.arraycopy(product, 0, mata, 0, 16);
		}

		@Implementation
		protected static boolean inv(float[] values) {
			Matrix4 matrix = new Matrix4(values);
			// A RuntimeException from inv is read as "not invertible": the method returns false
			// and values is left as it was.
			try {
				matrix.inv();
			} catch (RuntimeException nonInvertible) {
				return false;
			}
			System.arraycopy(matrix.val, 0, values, 0, 16);
			return true;
		}
	}

	@Implements(Gdx2DPixmap.class)
	public static class ShadowGdx2DPixmap {
		@Implementation
		protected static ByteBuffer load(long[] nativeData, byte[] buffer, int offset, int len, int requestedFormat)
				throws IOException {
			// ImageIO.read returns null for bytes no installed reader understands; load then
			// returns null without touching nativeData.
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(buffer, offset, len));
			if (image == null)
				return null;
			boolean alpha = image.getColorModel().hasAlpha();
			// Rows are tightly packed at 3 bytes per pixel, or 4 with alpha; a 256x256 JPEG
			// without alpha gives 196608 bytes.
			ByteBuffer pixels = ByteBuffer.allocateDirect(image.getWidth() * image.getHeight() * (alpha ? 4 : 3));
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < image.getWidth(); x++) {
					int argb = image.getRGB(x, y);
					// getRGB packs ARGB, so the casts emit red, green, blue and then alpha:
					// 0x80FF0000 becomes FF 00 00 80, the RGBA8888 byte order.
					pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb);
					if (alpha)
						pixels.put((byte) (argb >>> 24));
				}
			// Limit becomes the bytes written and position zero, so the caller reads the pixels
			// from the start.
			pixels.flip();
			// nativeData carries handle, width, height and format; the handle is 0 because no
			// native pixmap is made, and free ignores it.
			nativeData[0] = 0;
			nativeData[1] = image.getWidth();
			nativeData[2] = image.getHeight();
			nativeData[3] = alpha ? Gdx2DPixmap.GDX2D_FORMAT_RGBA8888 : Gdx2DPixmap.GDX2D_FORMAT_RGB888;
			return pixels;
		}

		/**
		 * free, setBlend and setScale do nothing, since no native pixmap state exists to change.
		 */
		@Implementation
		protected static void free(long pixmap) {
		}

		@Implementation
		protected static void setBlend(int blend) {
		}

		@Implementation
		protected static void setScale(int scale) {
		}
	}
}
