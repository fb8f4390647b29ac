/* jni_garralix_image: tile change detection, motion search, dithering and NV21 decoding for com.garralix.Image. */
#include <jni.h>
#include <stdlib.h>

#define W 120
#define H 160
#define TW (W / 8)
#define TILES (TW * (H / 8))
#define WHITE 0x00FFFFFF

/* Largest absolute difference over the A, R, G and B bytes of two pixels (0..255). */
static int pdiff(jint a, jint b)
{
	int s, d, m = 0;

	for (s = 0; s < 32; s += 8) {
		d = (int)(((unsigned)a >> s) & 0xFF) - (int)(((unsigned)b >> s) & 0xFF);
		if (d < 0)
			d = -d;
		if (d > m)
			m = d;
	}
	return m;
}

/* Summed difference of the 8x8 blocks starting at p in prev and c in cur; stops once above lim. */
static int bdiff(const jint *prev, int p, const jint *cur, int c, int lim)
{
	int i, j, s = 0;

	for (j = 0; j < 8 && s <= lim; j++, p += W, c += W)
		for (i = 0; i < 8; i++)
			s += pdiff(prev[p + i], cur[c + i]);
	return s;
}

/* Index of the top-left pixel of tile t. */
static int tileorg(int t)
{
	return t % TW * 8 + t / TW * W * 8;
}

JNIEXPORT jint JNICALL Java_com_garralix_Image_NDKCBE(JNIEnv *env, jclass cls, jintArray prevA, jintArray curA,
	jintArray errA, jint freeError)
{
	jint *prev = (*env)->GetIntArrayElements(env, prevA, NULL);
	jint *cur = (*env)->GetIntArrayElements(env, curA, NULL);
	jint *err = (*env)->GetIntArrayElements(env, errA, NULL);
	int len = (*env)->GetArrayLength(env, errA), n = 0, t;

	for (t = 0; t < TILES && n < len; t++)
		if (bdiff(prev, tileorg(t), cur, tileorg(t), freeError) > freeError)
			err[n++] = t;
	for (t = n; t < len; t++)
		err[t] = -1;
	(*env)->ReleaseIntArrayElements(env, errA, err, 0);
	(*env)->ReleaseIntArrayElements(env, curA, cur, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, prevA, prev, JNI_ABORT);
	return n;
}

JNIEXPORT jint JNICALL Java_com_garralix_Image_NDKCBM(JNIEnv *env, jclass cls, jintArray prevA, jintArray curA,
	jintArray errA, jintArray movA, jint errorCount, jint offSet, jint freeError)
{
	jint *prev = (*env)->GetIntArrayElements(env, prevA, NULL);
	jint *cur = (*env)->GetIntArrayElements(env, curA, NULL);
	jint *err = (*env)->GetIntArrayElements(env, errA, NULL);
	jint *mov = (*env)->GetIntArrayElements(env, movA, NULL);
	int elen = (*env)->GetArrayLength(env, errA), mlen = (*env)->GetArrayLength(env, movA);
	int k, t, o, x0, y0, dx, dy, s, best, pack, n = 0;

	for (k = 0; k < errorCount && k < elen && 2 * n + 1 < mlen; k++) {
		if ((t = err[k]) < 0)
			continue;
		o = tileorg(t);
		x0 = t % TW * 8;
		y0 = t / TW * 8;
		best = freeError + 1;
		pack = -1;
		for (dy = 1 - offSet; dy <= offSet; dy++) {
			if (y0 + dy < 0 || y0 + dy + 8 > H)
				continue;
			for (dx = 1 - offSet; dx <= offSet; dx++) {
				if (x0 + dx < 0 || x0 + dx + 8 > W)
					continue;
				s = bdiff(prev, o + dx + dy * W, cur, o, best - 1);
				if (s < best) {
					best = s;
					pack = (dx + offSet - 1) + (dy + offSet - 1) * 2 * offSet;
				}
			}
		}
		if (pack >= 0) {
			mov[2 * n] = t;
			mov[2 * n + 1] = pack;
			n++;
		}
	}
	(*env)->ReleaseIntArrayElements(env, movA, mov, 0);
	(*env)->ReleaseIntArrayElements(env, errA, err, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, curA, cur, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, prevA, prev, JNI_ABORT);
	return n;
}

/* Error-diffusion kernels as (dx, dy, weight) triples. */
static const int fs[] = { 1, 0, 7, -1, 1, 3, 0, 1, 5, 1, 1, 1 };
static const int jjn[] = { 1, 0, 7, 2, 0, 5, -2, 1, 3, -1, 1, 5, 0, 1, 7, 1, 1, 5, 2, 1, 3,
	-2, 2, 1, -1, 2, 3, 0, 2, 5, 1, 2, 3, 2, 2, 1 };
static const int bayer[16] = { 0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5 };

/* Mode 0 threshold, 1 ordered 4x4 Bayer, 2 Floyd-Steinberg, 3 Jarvis-Judice-Ninke. */
static void dither(JNIEnv *env, jintArray inA, jintArray outA, int w, int h, int mode)
{
	jint *in = (*env)->GetIntArrayElements(env, inA, NULL);
	jint *out = (*env)->GetIntArrayElements(env, outA, NULL);
	int *g = malloc(sizeof(int) * w * h);
	const int *kern = mode == 2 ? fs : jjn;
	int n = mode == 2 ? 12 : 36, div = mode == 2 ? 16 : 48;
	int x, y, i, k, xx, yy, v, e;
	unsigned p;

	for (i = 0; i < w * h; i++) {
		p = (unsigned)in[i];
		g[i] = (((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 150 + (p & 0xFF) * 29) >> 8;
	}
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			i = y * w + x;
			v = g[i];
			out[i] = v >= (mode == 1 ? bayer[(y & 3) * 4 + (x & 3)] * 16 + 8 : 128) ? WHITE : 0;
			if (mode < 2)
				continue;
			e = v - (out[i] ? 255 : 0);
			for (k = 0; k < n; k += 3) {
				xx = x + kern[k];
				yy = y + kern[k + 1];
				if (xx >= 0 && xx < w && yy < h)
					g[yy * w + xx] += e * kern[k + 2] / div;
			}
		}
	free(g);
	(*env)->ReleaseIntArrayElements(env, outA, out, 0);
	(*env)->ReleaseIntArrayElements(env, inA, in, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_garralix_Image_NDKDNone(JNIEnv *env, jclass cls, jintArray in, jintArray out, jint w, jint h)
{
	dither(env, in, out, w, h, 0);
}

JNIEXPORT void JNICALL Java_com_garralix_Image_NDKDBasic(JNIEnv *env, jclass cls, jintArray in, jintArray out, jint w, jint h)
{
	dither(env, in, out, w, h, 1);
}

JNIEXPORT void JNICALL Java_com_garralix_Image_NDKDGood(JNIEnv *env, jclass cls, jintArray in, jintArray out, jint w, jint h)
{
	dither(env, in, out, w, h, 2);
}

JNIEXPORT void JNICALL Java_com_garralix_Image_NDKDBest(JNIEnv *env, jclass cls, jintArray in, jintArray out, jint w, jint h)
{
	dither(env, in, out, w, h, 3);
}

static int clamp(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* NV21 (or NV12 when swap) to opaque ARGB with BT.601 integer maths, turned clockwise by rot degrees. */
JNIEXPORT void JNICALL Java_com_garralix_Image_NDKDecodeYUV(JNIEnv *env, jclass cls, jbyteArray inA, jintArray outA,
	jint w, jint h, jint rot, jint swap)
{
	jbyte *in = (*env)->GetByteArrayElements(env, inA, NULL);
	jint *out = (*env)->GetIntArrayElements(env, outA, NULL);
	const unsigned char *yp = (const unsigned char *)in, *cp = yp + w * h;
	int x, y, c, u, v, l, o;

	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			c = (y >> 1) * w + (x & ~1);
			v = cp[c + (swap != 0)] - 128;
			u = cp[c + (swap == 0)] - 128;
			l = 298 * (yp[y * w + x] - 16) + 128;
			switch (rot) {
			case 90: o = x * h + h - 1 - y; break;
			case 180: o = (h - 1 - y) * w + w - 1 - x; break;
			case 270: o = (w - 1 - x) * h + y; break;
			default: o = y * w + x;
			}
			out[o] = (jint)(0xFF000000u | clamp((l + 409 * v) >> 8) << 16
				| clamp((l - 100 * u - 208 * v) >> 8) << 8 | clamp((l + 516 * u) >> 8));
		}
	(*env)->ReleaseIntArrayElements(env, outA, out, 0);
	(*env)->ReleaseByteArrayElements(env, inA, in, JNI_ABORT);
}
