/*
 * Tests PebbleImage's packet encoding on a synthetic 120x160 picture. The cases are full-tile
 * first frames, vector updates for a shifted picture, ignored wrong-sized bitmaps, the four dither
 * modes and one tile's bit packing. replay decodes the published packets on its own, so results
 * are checked as pixels and not only as bytes.
 */
package com.garralix;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PebbleImageTest {

	private static final int W = PebbleImage.WIDTH, H = PebbleImage.HEIGHT;

	/** A slanted white band on black, moved right by dx; edges run through whole tile rows. */
	private static boolean white(int x, int y, int dx) {
		// Example: at y = 72 the band covers x from 20 + dx to 59 + dx; rows 72 to 151 are tile
		// rows 9 to 18.
		return y >= 72 && y < 152 && x - dx - y / 2 >= -16 && x - dx - y / 2 < 24;
	}

	private static int[] picture(int dx) {
		int[] p = new int[W * H];
		for (int i = 0; i < p.length; i++)
			p[i] = white(i % W, i / W, dx) ? 0xFFFFFFFF : 0xFF000000;
		return p;
	}

	private static Bitmap bitmap(int[] p) {
		return Bitmap.createBitmap(p, W, H, Bitmap.Config.ARGB_8888);
	}

	private static void frame(PebbleImage img, int[] p, int dither, boolean first) {
		img.setCameraBitmap(bitmap(p), dither);
		if (first)
			img.resetPebbleImages();
		img.processFrame(PebbleImage.QUALITY_NORMAL, false, first);
		img.copyValues();
	}

	/**
	 * Replays the published packets over the watch picture the way the watchapp reads them:
	 * vectors copy 8x8 blocks of the picture as it was before the frame, tiles are drawn from
	 * their bits.
	 */
	private static boolean[] replay(PebbleImage img, boolean[] watch) {
		boolean[] prev = watch.clone();
		for (int r = 0; r < img.msgCountMotionFinal; r++) {
			byte[] p = img.txArrayFinal[r];
			// Byte 0's low nibble holds t full tiles and byte 1 holds d vectors. The ext bytes
			// carry each index's ninth bit. maps is where the 8-byte tile bitmaps start, and the
			// 2-bit vector extensions follow them.
			int t = p[0] & 0x0F, d = p[1] & 0xFF, ext = (t + d + 7) / 8, maps = 2 + 2 * d + t + ext;
			for (int j = 0; j < d + t; j++) {
				int tile = (p[2 + j] & 0xFF) | (p[2 + d + t + j / 8] >> (j % 8) & 1) << 8;
				// 15 tiles fill a 120-pixel row, so tile 16 starts at x 8, y 8.
				int org = tile % 15 * 8 + tile / 15 * 8 * W;
				int off = j < d ? (p[2 + d + t + ext + j] & 0xFF) | (p[maps + 8 * t + j / 4] >> (j % 4 * 2) & 3) << 8 : 0;
				// A 10-bit offset gives dx = off % 32 - 15 and dy = off / 32 - 15; a 3-pixel right
				// shift reads from x - 3, so off = 15 * 32 + 12 = 492.
				int src = org + off % 32 - 15 + (off / 32 - 15) * W;
				for (int y = 0; y < 8; y++)
					for (int x = 0; x < 8; x++)
						watch[org + y * W + x] = j < d ? prev[src + y * W + x] : (p[maps + (j - d) * 8 + y] >> x & 1) != 0;
			}
		}
		return watch;
	}

	@Test
	public void firstFrameGoesOutAsFullTiles() {
		PebbleImage img = new PebbleImage();
		frame(img, picture(0), PebbleImage.DITHER_GOOD, true);
		// 300 tiles at 12 per packet make 25 packets, and only the last one sets 0x80.
		assertEquals(25, img.msgCountMotionFinal);
		for (int r = 0; r < 25; r++) {
			byte[] p = img.txArrayFinal[r];
			assertEquals(r == 24 ? 0x8C : 0x0C, p[0] & 0xFF);
			assertEquals(0, p[1]);
			for (int j = 0; j < 12; j++) {
				int tile = r * 12 + j;
				assertEquals((byte) tile, p[2 + j]);
				// Tiles from 256 up need the ninth bit, first used in packet 21.
				assertEquals(tile >> 8, p[14 + j / 8] >> (j % 8) & 1);
				for (int y = 0; y < 8; y++) {
					int bits = 0;
					for (int x = 0; x < 8; x++)
						bits |= white(tile % 15 * 8 + x, tile / 15 * 8 + y, 0) ? 1 << x : 0;
					assertEquals("tile " + tile + " row " + y, (byte) bits, p[16 + j * 8 + y]);
				}
			}
		}
	}

	@Test
	public void movedPictureGoesOutAsVectorsThatRebuildItOnPhoneAndWatch() {
		PebbleImage img = new PebbleImage();
		frame(img, picture(0), PebbleImage.DITHER_GOOD, true);
		boolean[] watch = replay(img, new boolean[W * H]);
		int[] moved = picture(3);
		frame(img, moved, PebbleImage.DITHER_GOOD, false);
		assertTrue(img.txArrayFinal[0][1] > 0);
		// Every changed tile moved: one final packet of distance-16 vectors and no full tiles.
		assertEquals(0xC0, img.txArrayFinal[0][0] & 0xFF);
		// The phone-side copy now holds the moved picture.
		assertArrayEquals(moved, (int[]) ReflectionHelpers.getField(img, "phoneFrame"));
		replay(img, watch);
		for (int i = 0; i < W * H; i++)
			assertEquals("pixel " + i, white(i % W, i / W, 3), watch[i]);
	}

	@Test
	public void wrongSizedFrameIsIgnoredAndAnUnchangedFrameSendsOnePacket() {
		PebbleImage img = new PebbleImage();
		int[] p = picture(0);
		frame(img, p, PebbleImage.DITHER_GOOD, true);
		// Bitmaps 8 pixels too wide or too tall are ignored, so the stored picture stays p.
		img.setCameraBitmap(Bitmap.createBitmap(W + 8, H, Bitmap.Config.ARGB_8888), PebbleImage.DITHER_GOOD);
		img.setCameraBitmap(Bitmap.createBitmap(W, H + 8, Bitmap.Config.ARGB_8888), PebbleImage.DITHER_GOOD);
		byte[] sent = img.txArrayFinal[0].clone();
		img.processFrame(PebbleImage.QUALITY_NORMAL, false, false);
		// processFrame alone leaves the published packets untouched until copyValues.
		assertArrayEquals(sent, img.txArrayFinal[0]);
		img.copyValues();
		assertEquals(1, img.msgCountMotionFinal);
		// An unchanged picture still sends one final packet with no vectors.
		assertEquals(0x80, img.txArrayFinal[0][0] & 0x80);
		assertEquals(0, img.txArrayFinal[0][1]);
		assertArrayEquals(p, (int[]) ReflectionHelpers.getField(img, "phoneFrame"));
	}

	@Test
	public void ditherModesDifferOnAGreyGradient() {
		int[] grey = new int[W * H];
		for (int i = 0; i < grey.length; i++)
			grey[i] = 0xFF000000 | 0x010101 * (i % W * 255 / (W - 1));
		PebbleImage img = new PebbleImage();
		Set<String> packets = new HashSet<>();
		for (int mode = PebbleImage.DITHER_NONE; mode <= PebbleImage.DITHER_BEST; mode++) {
			frame(img, grey, mode, true);
			packets.add(Arrays.deepToString(img.txArrayFinal));
			boolean[] watch = replay(img, new boolean[W * H]);
			boolean darkWhite = false, lightBlack = false;
			for (int i = 0; i < W * H; i++) {
				if (mode == PebbleImage.DITHER_NONE)
					assertEquals(i % W * 255 / (W - 1) >= 128, watch[i]);
				darkWhite |= i % W < W / 4 && watch[i];
				lightBlack |= i % W >= W * 3 / 4 && !watch[i];
			}
			// Dithered modes put some white in the darkest quarter and some black in the lightest.
			assertEquals("mode " + mode, mode != PebbleImage.DITHER_NONE, darkWhite && lightBlack);
		}
		// Each mode yields different packets.
		assertEquals(4, packets.size());
	}

	@Test
	public void getArraySetsBitIOfByteJForPixelIJOfTheTile() {
		int[] px = new int[W * H];
		Arrays.fill(px, 1);
		for (int j = 0; j < 8; j++)
			for (int i = 0; i < 8; i++)
				px[968 + j * W + i] = i == j || i == 7 ? 0x00FFFFFF : i == 0 ? 0xFF000000 : 0;
		byte[] a = PebbleImage.getArray(px, 16);
		// Byte j gets bit j from the diagonal and bit 7 from column 7, so pixel i of row j sets
		// bit i of byte j.
		for (int j = 0; j < 8; j++)
			assertEquals((byte) (1 << j | 0x80), a[j]);
	}
}
