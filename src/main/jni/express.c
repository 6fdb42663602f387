/*
 * The native library "express-library": the editor's effects, adjustments and the JPEG export.
 * Pixels are worked on as unpremultiplied ARGB ints; Bitmap, BitmapFactory and FileOutputStream are
 * reached back through JNI.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define MAX_JOBS 8

typedef struct {
	int effect, intensity, brightness, contrast, saturation, vibrance, exposure, temperature;
	int shadows, highlights, sharpen, grain, fade;
} Settings;

typedef struct {
	jint *pixels;
	int width, height;
} Image;

static Image jobs[MAX_JOBS];

/* The 13 effects, each a colour matrix: rows red, green, blue of r, g, b factors and an offset. */
static const float EFFECTS[13][12] = {
	{ .393f, .769f, .189f, 0, .349f, .686f, .168f, 0, .272f, .534f, .131f, 0 },    /* sepia */
	{ .299f, .587f, .114f, 0, .299f, .587f, .114f, 0, .299f, .587f, .114f, 0 },    /* black and white */
	{ -1, 0, 0, 255, 0, -1, 0, 255, 0, 0, -1, 255 },                               /* negative */
	{ .9f, 0, 0, 0, 0, 1, 0, 10, 0, 0, 1.2f, 25 },                                 /* cool */
	{ 1.2f, 0, 0, 15, 0, 1.05f, 0, 5, 0, 0, .85f, 0 },                             /* warm */
	{ .9f, .3f, .1f, 10, .2f, .8f, .1f, 10, .1f, .2f, .6f, 20 },                   /* vintage */
	{ 1.5f, 0, 0, -64, 0, 1.5f, 0, -64, 0, 0, 1.5f, -64 },                         /* punch */
	{ .7f, 0, 0, 60, 0, .7f, 0, 60, 0, 0, .7f, 60 },                               /* washed */
	{ .9f, 0, 0, 0, 0, 1.1f, 0, 20, 0, 0, .7f, 30 },                               /* cross process */
	{ .24f, .47f, .09f, 0, .27f, .53f, .1f, 0, .33f, .65f, .12f, 20 },             /* blue tone */
	{ 1.3f, -.15f, -.15f, 0, -.15f, 1.3f, -.15f, 0, -.15f, -.15f, 1.3f, 0 },       /* vivid */
	{ 1.438f, -.062f, -.062f, -8, -.122f, 1.378f, -.122f, 13, -.016f, -.016f, 1.483f, -5 }, /* instant */
	{ .6f, 0, 0, 0, 0, .6f, 0, 0, 0, 0, .8f, 10 },                                 /* night */
};

static float clampf(float v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

/* Noise in -1..1 that depends on the position alone, so the same input gives the same grain. */
static float noise(int x, int y) {
	unsigned int h = (unsigned int)x * 374761393u + (unsigned int)y * 668265263u;
	h = (h ^ (h >> 13)) * 1274126177u;
	h ^= h >> 16;
	return (h & 0xffff) / 32767.5f - 1;
}

static void adjust_pixel(const Settings *s, float c[3]) {
	int i;
	if (s->effect >= 0 && s->effect < 13) {
		const float *m = EFFECTS[s->effect];
		float k = s->intensity / 100.0f, o[3];
		for (i = 0; i < 3; i++)
			o[i] = clampf(m[i * 4] * c[0] + m[i * 4 + 1] * c[1] + m[i * 4 + 2] * c[2] + m[i * 4 + 3]);
		for (i = 0; i < 3; i++) c[i] += (o[i] - c[i]) * k;
	}
	/* saturation, contrast and brightness as the colour matrix that processBitmap builds */
	if (s->saturation || s->contrast || s->brightness) {
		float lum = .213f * c[0] + .715f * c[1] + .072f * c[2], sat = 1 + s->saturation / 100.0f;
		for (i = 0; i < 3; i++) c[i] = (lum + (c[i] - lum) * sat) * (1 + s->contrast / 100.0f) + s->brightness;
	}
	if (s->exposure) {
		float f = powf(2, s->exposure / 50.0f);
		for (i = 0; i < 3; i++) c[i] *= f;
	}
	if (s->temperature) {
		c[0] += s->temperature * .3f;
		c[2] -= s->temperature * .3f;
	}
	if (s->shadows || s->highlights) {
		float l = clampf(.299f * c[0] + .587f * c[1] + .114f * c[2]) / 255;
		float d = s->shadows * .6f * (1 - l) * (1 - l) + s->highlights * .6f * l * l;
		for (i = 0; i < 3; i++) c[i] += d;
	}
	if (s->vibrance) {
		float mx = fmaxf(c[0], fmaxf(c[1], c[2])), mn = fminf(c[0], fminf(c[1], c[2]));
		float lum = .299f * c[0] + .587f * c[1] + .114f * c[2];
		float amount = s->vibrance / 200.0f * (1 - clampf(mx - mn) / 255);
		for (i = 0; i < 3; i++) c[i] = lum + (c[i] - lum) * (1 + amount);
	}
	if (s->fade)
		for (i = 0; i < 3; i++) c[i] += (128 - c[i]) * s->fade / 400.0f;
}

static jint pack(jint alpha, const float c[3]) {
	return (alpha & 0xff000000) | ((jint)(clampf(c[0]) + .5f) << 16) | ((jint)(clampf(c[1]) + .5f) << 8) | (jint)(clampf(c[2]) + .5f);
}

static void unpack(jint p, float c[3]) {
	c[0] = (p >> 16) & 255; c[1] = (p >> 8) & 255; c[2] = p & 255;
}

/* The effect and the adjustments, then sharpen from the neighbours and grain. */
static void process(jint *px, int w, int h, const Settings *s) {
	int x, y, i, n = w * h;
	float c[3];
	for (i = 0; i < n; i++) {
		unpack(px[i], c);
		adjust_pixel(s, c);
		px[i] = pack(px[i], c);
	}
	if (s->sharpen && w > 2 && h > 2) {
		jint *src = malloc(sizeof(jint) * n);
		float k = s->sharpen / 33.0f;
		if (src) {
			memcpy(src, px, sizeof(jint) * n);
			for (y = 0; y < h; y++)
				for (x = 0; x < w; x++) {
					int xl = x > 0 ? x - 1 : x, xr = x < w - 1 ? x + 1 : x, yu = y > 0 ? y - 1 : y, yd = y < h - 1 ? y + 1 : y;
					jint p = src[y * w + x], q[4] = { src[y * w + xl], src[y * w + xr], src[yu * w + x], src[yd * w + x] };
					float nb[3], m[3] = { 0, 0, 0 };
					unpack(p, c);
					for (i = 0; i < 4; i++) {
						unpack(q[i], nb);
						m[0] += nb[0] / 4; m[1] += nb[1] / 4; m[2] += nb[2] / 4;
					}
					for (i = 0; i < 3; i++) c[i] += (c[i] - m[i]) * k;
					px[y * w + x] = pack(p, c);
				}
			free(src);
		}
	}
	if (s->grain)
		for (y = 0; y < h; y++)
			for (x = 0; x < w; x++) {
				float g = noise(x, y) * s->grain * .15f;
				unpack(px[y * w + x], c);
				for (i = 0; i < 3; i++) c[i] += g;
				px[y * w + x] = pack(px[y * w + x], c);
			}
}

/* ---- Bitmap access through JNI ---- */

static jint *get_pixels(JNIEnv *env, jobject bitmap, int *w, int *h) {
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jintArray array;
	jint *px;
	*w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	*h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0) return NULL;
	array = (*env)->NewIntArray(env, *w * *h);
	if (!array) return NULL;
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"), array, 0, *w, 0, 0, *w, *h);
	px = malloc(sizeof(jint) * *w * *h);
	if (!(*env)->ExceptionCheck(env) && px)
		(*env)->GetIntArrayRegion(env, array, 0, *w * *h, px);
	(*env)->DeleteLocalRef(env, array);
	if ((*env)->ExceptionCheck(env)) {
		free(px);
		return NULL;
	}
	return px;
}

static jobject new_bitmap(JNIEnv *env, int w, int h);

/* Whether ARGB_8888 keeps red in its first byte (RGBA, as on a device) or blue (BGRA, as desktop
 * graphics do): a pixel of known colour is copied out once to see. */
static int red_first(JNIEnv *env) {
	static int known = -1;
	unsigned char probe[4] = { 0, 0, 0, 0 };
	jobject bitmap, buffer;
	jclass cls;
	if (known >= 0) return known;
	bitmap = new_bitmap(env, 1, 1);
	buffer = (*env)->NewDirectByteBuffer(env, probe, 4);
	if (!bitmap || !buffer || (*env)->ExceptionCheck(env)) return 1;
	cls = (*env)->GetObjectClass(env, bitmap);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "eraseColor", "(I)V"), (jint)0xff102030);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"), buffer);
	if ((*env)->ExceptionCheck(env)) return 1;
	known = probe[0] == 0x10;
	return known;
}

/* Writes the pixels into the bitmap's own memory, premultiplied as an ARGB_8888 bitmap keeps them,
 * which works on immutable bitmaps too. */
static int put_pixels(JNIEnv *env, jobject bitmap, const jint *px, int n) {
	unsigned char *bytes = malloc((size_t)n * 4);
	int r = red_first(env) ? 0 : 2, i;
	jobject buffer;
	if (!bytes) return -1;
	for (i = 0; i < n; i++) {
		unsigned int p = (unsigned int)px[i], a = p >> 24;
		bytes[i * 4 + r] = ((p >> 16) & 255) * a / 255;
		bytes[i * 4 + 1] = ((p >> 8) & 255) * a / 255;
		bytes[i * 4 + 2 - r] = (p & 255) * a / 255;
		bytes[i * 4 + 3] = a;
	}
	buffer = (*env)->NewDirectByteBuffer(env, bytes, (jlong)n * 4);
	if (buffer)
		(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V"), buffer);
	free(bytes);
	if (!buffer || (*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	return 0;
}

static jobject new_bitmap(JNIEnv *env, int w, int h) {
	jclass bmp = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass config = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jobject argb = (*env)->GetStaticObjectField(env, config, (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	return (*env)->CallStaticObjectMethod(env, bmp, (*env)->GetStaticMethodID(env, bmp, "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), w, h, argb);
}

static jobject scaled_bitmap(JNIEnv *env, jobject bitmap, int w, int h) {
	jclass bmp = (*env)->FindClass(env, "android/graphics/Bitmap");
	return (*env)->CallStaticObjectMethod(env, bmp, (*env)->GetStaticMethodID(env, bmp, "createScaledBitmap", "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;"), bitmap, w, h, JNI_TRUE);
}

static void recycle(JNIEnv *env, jobject bitmap) {
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "recycle", "()V"));
}

/* Cuts x, y, cw, ch out of a w x h image; the rectangle is kept inside. */
static jint *crop(jint *px, int *w, int *h, int x, int y, int cw, int ch) {
	jint *out;
	int row;
	if (x < 0) x = 0;
	if (y < 0) y = 0;
	if (x >= *w || y >= *h) return px;
	if (cw > *w - x) cw = *w - x;
	if (ch > *h - y) ch = *h - y;
	if (cw <= 0 || ch <= 0 || !(out = malloc(sizeof(jint) * cw * ch))) return px;
	for (row = 0; row < ch; row++) memcpy(out + row * cw, px + (y + row) * *w + x, sizeof(jint) * cw);
	free(px);
	*w = cw;
	*h = ch;
	return out;
}

/* Turns the image clockwise by 90, 180 or 270 degrees, as Matrix.postRotate does on screen. */
static jint *rotate(jint *px, int *w, int *h, int degrees) {
	int x, y, ow = *w, oh = *h;
	jint *out;
	degrees = ((degrees % 360) + 360) % 360;
	if (degrees != 90 && degrees != 180 && degrees != 270) return px;
	if (!(out = malloc(sizeof(jint) * ow * oh))) return px;
	for (y = 0; y < oh; y++)
		for (x = 0; x < ow; x++) {
			jint p = px[y * ow + x];
			if (degrees == 90) out[x * oh + (oh - 1 - y)] = p;
			else if (degrees == 180) out[(oh - 1 - y) * ow + (ow - 1 - x)] = p;
			else out[(ow - 1 - x) * oh + y] = p;
		}
	free(px);
	if (degrees != 180) {
		*w = oh;
		*h = ow;
	}
	return out;
}

#define SETTINGS_ARGS jint effect, jint intensity, jint brightness, jint contrast, jint saturation, jint vibrance, \
	jint exposure, jint temperature, jint shadows, jint highlights, jint sharpen, jint grain, jint fade
#define SETTINGS { effect, intensity, brightness, contrast, saturation, vibrance, exposure, temperature, \
	shadows, highlights, sharpen, grain, fade }

JNIEXPORT jint JNICALL Java_com_pellevan_XnExpressBase_ViewActivity_invokeEffect(JNIEnv *env, jclass cls, jobject bitmap, SETTINGS_ARGS) {
	Settings s = SETTINGS;
	int w, h, result;
	jint *px = get_pixels(env, bitmap, &w, &h);
	if (!px) return -1;
	process(px, w, h, &s);
	result = put_pixels(env, bitmap, px, w * h);
	free(px);
	return result;
}

JNIEXPORT jobject JNICALL Java_com_pellevan_XnExpressBase_ViewActivity_invokeEffect2(JNIEnv *env, jclass cls, jobject bitmap, SETTINGS_ARGS,
		jint crop_x, jint crop_y, jint crop_width, jint crop_height) {
	Settings s = SETTINGS;
	int w, h;
	jobject result = NULL;
	jint *px = get_pixels(env, bitmap, &w, &h);
	if (!px) return NULL;
	if (crop_x || crop_y || crop_width || crop_height) px = crop(px, &w, &h, crop_x, crop_y, crop_width, crop_height);
	process(px, w, h, &s);
	result = new_bitmap(env, w, h);
	if (!result || (*env)->ExceptionCheck(env) || put_pixels(env, result, px, w * h)) {
		(*env)->ExceptionClear(env);
		result = NULL;
	}
	free(px);
	return result;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnExpressBase_ViewActivity_invokeStart(JNIEnv *env, jclass cls, jstring input, jint max_size, SETTINGS_ARGS,
		jfloat crop_x, jfloat crop_y, jfloat crop_width, jfloat crop_height, jint rotation) {
	Settings s = SETTINGS;
	jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
	jobject bitmap;
	int id, w, h;
	jint *px;
	for (id = 0; id < MAX_JOBS && jobs[id].pixels; id++);
	if (id == MAX_JOBS || !input) return -1;
	bitmap = (*env)->CallStaticObjectMethod(env, factory, (*env)->GetStaticMethodID(env, factory, "decodeFile", "(Ljava/lang/String;)Landroid/graphics/Bitmap;"), input);
	if ((*env)->ExceptionCheck(env) || !bitmap) {
		(*env)->ExceptionClear(env);
		return -2;
	}
	px = get_pixels(env, bitmap, &w, &h);
	if (px && max_size > 0 && (w > max_size || h > max_size)) {
		float scale = (float)max_size / (w > h ? w : h);
		jobject scaled = scaled_bitmap(env, bitmap, (int)(w * scale + .5f) ? (int)(w * scale + .5f) : 1, (int)(h * scale + .5f) ? (int)(h * scale + .5f) : 1);
		free(px);
		px = scaled ? get_pixels(env, scaled, &w, &h) : NULL;
		if (scaled) recycle(env, scaled);
	}
	recycle(env, bitmap);
	if (!px || (*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		free(px);
		return -3;
	}
	if (crop_x != 0 || crop_y != 0 || crop_width != 0 || crop_height != 0)
		px = crop(px, &w, &h, (int)(crop_x * w), (int)(crop_y * h), (int)(crop_width * w), (int)(crop_height * h));
	px = rotate(px, &w, &h, rotation);
	process(px, w, h, &s);
	jobs[id].pixels = px;
	jobs[id].width = w;
	jobs[id].height = h;
	return id;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnExpressBase_ViewActivity_invokeTexture(JNIEnv *env, jclass cls, jint id, jobject texture, jint alpha, jint maskid) {
	Image *job = id >= 0 && id < MAX_JOBS ? &jobs[id] : NULL;
	jobject scaled;
	jint *tx;
	int w, h, i, k;
	if (!job || !job->pixels || !texture) return -1;
	scaled = scaled_bitmap(env, texture, job->width, job->height);
	tx = scaled && !(*env)->ExceptionCheck(env) ? get_pixels(env, scaled, &w, &h) : NULL;
	if (scaled && !(*env)->IsSameObject(env, scaled, texture)) recycle(env, scaled);
	if (!tx) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	k = alpha * 255 / 100;
	for (i = 0; i < w * h; i++) {
		unsigned int t = (unsigned int)tx[i], d = (unsigned int)job->pixels[i];
		float a = (t >> 24) / 255.0f * k / 255.0f, c[3];
		c[0] = ((d >> 16) & 255) * (1 - a) + ((t >> 16) & 255) * a;
		c[1] = ((d >> 8) & 255) * (1 - a) + ((t >> 8) & 255) * a;
		c[2] = (d & 255) * (1 - a) + (t & 255) * a;
		job->pixels[i] = pack((jint)d, c);
	}
	free(tx);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnExpressBase_ViewActivity_invokeFinish(JNIEnv *env, jclass cls, jint id, jstring output, jint quality) {
	Image *job = id >= 0 && id < MAX_JOBS ? &jobs[id] : NULL;
	jclass stream_class = (*env)->FindClass(env, "java/io/FileOutputStream");
	jclass format_class = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
	jobject bitmap, stream, jpeg;
	jboolean written = JNI_FALSE;
	if (!job || !job->pixels) return -1;
	bitmap = new_bitmap(env, job->width, job->height);
	if (bitmap && !(*env)->ExceptionCheck(env) && !put_pixels(env, bitmap, job->pixels, job->width * job->height) && output) {
		stream = (*env)->NewObject(env, stream_class, (*env)->GetMethodID(env, stream_class, "<init>", "(Ljava/lang/String;)V"), output);
		if (stream && !(*env)->ExceptionCheck(env)) {
			jpeg = (*env)->GetStaticObjectField(env, format_class, (*env)->GetStaticFieldID(env, format_class, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
			written = (*env)->CallBooleanMethod(env, bitmap, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "compress",
					"(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), jpeg, quality, stream);
			(*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, stream_class, "close", "()V"));
		}
	}
	(*env)->ExceptionClear(env);
	if (bitmap) recycle(env, bitmap);
	free(job->pixels);
	job->pixels = NULL;
	return written ? 0 : -2;
}
