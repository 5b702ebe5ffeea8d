/* Native helpers of com.game.tool.HMMath and com.game.tool.ShareCtrl (library "bfgame"). */
#include <jni.h>
#include <stdint.h>

#define FIRE_W 60
#define FIRE_H 80

static uint32_t seed = 12345u;

static int next_random(int n) {
	seed = seed * 1103515245u + 12345u;
	return (int) ((seed >> 16) % (uint32_t) n);
}

JNIEXPORT jint JNICALL Java_com_game_tool_HMMath_getFlipping(JNIEnv *env, jclass cls, jint n) {
	return -n;
}

JNIEXPORT jint JNICALL Java_com_game_tool_HMMath_getAbs(JNIEnv *env, jclass cls, jint n) {
	return n < 0 ? -n : n;
}

JNIEXPORT jboolean JNICALL Java_com_game_tool_HMMath_isEven(JNIEnv *env, jclass cls, jint n) {
	return (n & 1) == 0 ? JNI_TRUE : JNI_FALSE;
}

static int heat(const jint *px, int x, int y) {
	if (x < 0 || x >= FIRE_W || y >= FIRE_H) {
		return 0;
	}
	return (int) (((uint32_t) px[y * FIRE_W + x]) >> 24);
}

static jint colour(int h) {
	int r = h * 3 > 255 ? 255 : h * 3;
	int g = h < 85 ? 0 : ((h - 85) * 3 > 255 ? 255 : (h - 85) * 3);
	int b = h < 170 ? 0 : (h - 170) * 3;
	return (jint) (((uint32_t) h << 24) | ((uint32_t) r << 16) | ((uint32_t) g << 8) | (uint32_t) b);
}

/* Advances the 60x80 ARGB flame (alpha is the heat) one step, in place, and returns the same array. */
JNIEXPORT jintArray JNICALL Java_com_game_tool_ShareCtrl_fire(JNIEnv *env, jclass cls, jintArray pixels) {
	if (pixels == NULL || (*env)->GetArrayLength(env, pixels) < FIRE_W * FIRE_H) {
		return pixels;
	}
	jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
	if (px == NULL) {
		return pixels;
	}
	for (int x = 0; x < FIRE_W; x++) {
		int h = 0;
		if (x >= FIRE_W / 4 && x < FIRE_W * 3 / 4) {
			h = 160 + next_random(96);
		}
		px[(FIRE_H - 1) * FIRE_W + x] = colour(h);
	}
	for (int y = 0; y < FIRE_H - 1; y++) {
		for (int x = 0; x < FIRE_W; x++) {
			int h = (heat(px, x - 1, y + 1) + heat(px, x, y + 1) + heat(px, x + 1, y + 1) + heat(px, x, y + 2)) / 4
					- next_random(6);
			px[y * FIRE_W + x] = colour(h < 0 ? 0 : h);
		}
	}
	(*env)->ReleaseIntArrayElements(env, pixels, px, 0);
	return pixels;
}
