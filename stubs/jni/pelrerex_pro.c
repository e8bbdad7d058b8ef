/*
 * Stand-in for libPelrerexPro.so, the raw-waveform parser behind
 * com.pelrerex.pro.rawdata.ParseRawData (init(), float[] parse(int[]), end()).
 * LIBNAME: PelrerexPro
 *
 * The vendor library cannot be had. Written from its only caller, RawDataActivity: init() when the
 * raw view resumes, parse() for every frame of raw sensor samples (16-bit values, signed over the
 * socket, unsigned over BLE), end() when it pauses. parse() returns four floats per input sample:
 *   [0] breath curve  in -1..1: the samples band-passed to 0.1..0.7 Hz (breathing),
 *   [1] heart curve   in -1..1: the samples band-passed to 0.8..6 Hz (heartbeat, ballistocardiogram),
 *   [2] breath rate per minute, [3] heart rate per minute: from the autocorrelation of the last
 *       30 s (breath) or 8 s (heart) of the curve, renewed every second; 0 while unknown or while
 *       the curve is not periodic (noise, movement, nobody on the sensor).
 * The curves are scaled by a decaying peak envelope, so any offset and gain of the sensor give a
 * full-height waveform. The frame header's rate does not reach parse(); RAW_HZ is assumed.
 * Filter and rate state carry over between parse() calls and is reset by init() and end().
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define RAW_HZ 50.0
#define PI 3.14159265358979323846
#define ENV_FLOOR 2.0      /* in sample units: a flat or quantisation-only input stays flat */
#define RING 2048          /* longer than the longest rate window */
#define MIN_CORR 0.5       /* periodicity needed to report a rate */

typedef struct {
	double b0, b1, b2, a1, a2, z1, z2;
} biquad_t;

typedef struct {
	biquad_t hp[3], lp;
	int nhp;                         /* high-pass sections: 3 for the heart, to keep breathing out */
	double env, env_decay;
	float ring[RING];                /* filtered curve, for the rate */
	long n;                          /* samples seen */
	int win, step;                   /* rate window and its decimation, in samples */
	int min_lag, max_lag;            /* shortest and longest period, in samples */
	double rate;
} band_t;

typedef struct {
	int ready;
	double offset;                   /* first sample, taken off so the filters start quietly */
	band_t breath, heart;
} parser_t;

static parser_t ps;

/* Second-order Butterworth sections (RBJ cookbook, Q = 1/sqrt(2)). */
static void biquad_init(biquad_t *f, double fc, int highpass)
{
	double w = 2 * PI * fc / RAW_HZ, c = cos(w), al = sin(w) / (2 * sqrt(0.5)), a0 = 1 + al;
	if (highpass) {
		f->b0 = (1 + c) / 2 / a0;
		f->b1 = -(1 + c) / a0;
	} else {
		f->b0 = (1 - c) / 2 / a0;
		f->b1 = (1 - c) / a0;
	}
	f->b2 = f->b0;
	f->a1 = -2 * c / a0;
	f->a2 = (1 - al) / a0;
	f->z1 = f->z2 = 0;
}

static double biquad_run(biquad_t *f, double x)
{
	double y = f->b0 * x + f->z1;
	f->z1 = f->b1 * x - f->a1 * y + f->z2;
	f->z2 = f->b2 * x - f->a2 * y;
	return y;
}

static void band_init(band_t *b, double lo, int nhp, double hi, double env_sec,
		double win_sec, int step, double min_bpm, double max_bpm)
{
	int i;
	memset(b, 0, sizeof(*b));
	b->nhp = nhp;
	for (i = 0; i < nhp; i++)
		biquad_init(&b->hp[i], lo, 1);
	biquad_init(&b->lp, hi, 0);
	b->env_decay = exp(-1 / (env_sec * RAW_HZ));
	b->win = (int)(win_sec * RAW_HZ);
	b->step = step;
	b->min_lag = (int)(RAW_HZ * 60 / max_bpm);
	b->max_lag = (int)(RAW_HZ * 60 / min_bpm);
}

static void parser_init(void)
{
	memset(&ps, 0, sizeof(ps));
	band_init(&ps.breath, 0.1, 1, 0.7, 8, 30, 5, 5, 40);
	band_init(&ps.heart, 1.0, 3, 6, 2, 8, 1, 35, 180);
	ps.ready = 1;
}

/*
 * Rate from the last window of the curve: the shortest lag whose normalised autocorrelation is a
 * local peak within a fifth of the best one. A window that is not periodic enough (best below
 * MIN_CORR: noise, movement, nobody on the sensor) gives 0.
 */
static void band_rate(band_t *b)
{
	float x[RING];
	double r[RING], best = 0, mean = 0;
	int n = b->win / b->step, lo = b->min_lag / b->step, hi = b->max_lag / b->step, k, L, pick = 0;

	if (lo < 1)
		lo = 1;
	for (k = 0; k < n; k++) {
		x[k] = b->ring[(b->n - b->win + (long)k * b->step) % RING];
		mean += x[k];
	}
	mean /= n;
	for (k = 0; k < n; k++)
		x[k] -= (float)mean;
	for (L = lo - 1; L <= hi + 1 && L < n - 1; L++) {
		double ab = 0, aa = 0, bb = 0;
		for (k = 0; k + L < n; k++) {
			ab += x[k] * x[k + L];
			aa += x[k] * x[k];
			bb += x[k + L] * x[k + L];
		}
		r[L] = aa > 0 && bb > 0 ? ab / sqrt(aa * bb) : 0;
		if (L >= lo && L <= hi && r[L] > best)
			best = r[L];
	}
	if (best < MIN_CORR) {
		b->rate = 0;
		return;
	}
	for (L = lo; L <= hi && L < n - 2; L++) {
		if (r[L] >= 0.8 * best && r[L] >= r[L - 1] && r[L] >= r[L + 1]) {
			pick = L;
			break;
		}
	}
	if (pick > 0) {
		/* parabolic interpolation of the peak */
		double den = r[pick - 1] - 2 * r[pick] + r[pick + 1], lag = pick, rate;
		if (den < 0)
			lag += 0.5 * (r[pick - 1] - r[pick + 1]) / den;
		rate = 60 * RAW_HZ / (lag * b->step);
		b->rate = b->rate > 0 ? 0.6 * b->rate + 0.4 * rate : rate;
	}
}

/* Filters one sample and returns the -1..1 curve; the rate is renewed once a second. */
static double band_run(band_t *b, double x)
{
	double y, ay;
	int i;

	for (i = 0; i < b->nhp; i++)
		x = biquad_run(&b->hp[i], x);
	y = biquad_run(&b->lp, x);
	ay = fabs(y);

	b->env *= b->env_decay;
	if (ay > b->env)
		b->env = ay;
	b->ring[b->n % RING] = (float)y;
	b->n++;
	if (b->n >= b->win && b->n % (long)RAW_HZ == 0)
		band_rate(b);
	return y / ((b->env > ENV_FLOOR ? b->env : ENV_FLOOR) * 1.1);
}

JNIEXPORT void JNICALL
Java_com_pelrerex_pro_rawdata_ParseRawData_init(JNIEnv *env, jobject thiz)
{
	jclass lock = (*env)->GetObjectClass(env, thiz);
	if ((*env)->MonitorEnter(env, lock) != JNI_OK)
		return;
	parser_init();
	(*env)->MonitorExit(env, lock);
}

JNIEXPORT void JNICALL
Java_com_pelrerex_pro_rawdata_ParseRawData_end(JNIEnv *env, jobject thiz)
{
	jclass lock = (*env)->GetObjectClass(env, thiz);
	if ((*env)->MonitorEnter(env, lock) != JNI_OK)
		return;
	memset(&ps, 0, sizeof(ps));
	(*env)->MonitorExit(env, lock);
}

JNIEXPORT jfloatArray JNICALL
Java_com_pelrerex_pro_rawdata_ParseRawData_parse(JNIEnv *env, jobject thiz, jintArray data)
{
	jclass lock;
	jfloatArray result;
	jint *in;
	jfloat *out;
	jsize n, i;

	if (!data)
		return (*env)->NewFloatArray(env, 0);
	n = (*env)->GetArrayLength(env, data);
	result = (*env)->NewFloatArray(env, n * 4);
	if (!result || n == 0)
		return result;
	in = (*env)->GetIntArrayElements(env, data, NULL);
	out = (*env)->GetFloatArrayElements(env, result, NULL);
	if (!in || !out) {
		if (in)
			(*env)->ReleaseIntArrayElements(env, data, in, JNI_ABORT);
		return NULL;
	}
	lock = (*env)->GetObjectClass(env, thiz);
	if ((*env)->MonitorEnter(env, lock) == JNI_OK) {
		if (!ps.ready)
			parser_init();
		for (i = 0; i < n; i++) {
			double x;
			if (ps.ready == 1) {
				ps.offset = in[i];
				ps.ready = 2;
			}
			x = in[i] - ps.offset;
			out[i * 4 + 0] = (jfloat)band_run(&ps.breath, x);
			out[i * 4 + 1] = (jfloat)band_run(&ps.heart, x);
			out[i * 4 + 2] = (jfloat)floor(ps.breath.rate + 0.5);
			out[i * 4 + 3] = (jfloat)floor(ps.heart.rate + 0.5);
		}
		(*env)->MonitorExit(env, lock);
	}
	(*env)->ReleaseIntArrayElements(env, data, in, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, result, out, 0);
	return result;
}
