/*
 * Stand-in for libAlgorithm_ACT.so, the phone's own sleep algorithm, reached through
 * com.renledex.jni.PhoneSleepJni.phoneSleep(Algorithm_IN_ACT) -> Algorithm_OUT_ACT.
 * LIBNAME: Algorithm_ACT
 *
 * The vendor library cannot be had. This file is written from the Java callers
 * (PhoneSleepJni, AppRealtimeServer, AppDeviceServerImpi, OnlyNoxServer, ClientAnalyzeData,
 * PhoneLocationFragment) and does plain actigraphy on the accelerometer samples it is fed.
 *
 * Call sequence (Algorithm_IN_ACT.Flag_Control), one night at a time, state kept in this library:
 *   0  free: drops the stored night (AppRealtimeServer.startSleep calls it first).
 *   1  start: drops the stored night and starts a new one.
 *   2  sample of a night: X/Y/Z_Data in g at a nominal 32 Hz; Alarm_Duration > 0 means the
 *      smart-alarm window (its length in seconds) is open. Stored for the night.
 *   5  sample of the placement test: only Flag_Placement_TestTip is worked out, nothing is stored.
 *   3  end of night: Calib_MonSec = wall-clock seconds of monitoring. Returns the whole night.
 *      Samples after 3 are ignored until the next 1.
 * Every call returns a new Algorithm_OUT_ACT. On 2 and 5 it carries the live flags:
 *   Flag_Sleep_Music        1 while awake, 0 once ONSET_RUN settled minutes in a row were seen
 *                           (asleep: the sleep-helper music may stop); back to 1 when the last three
 *                           minutes average WAKE_T counts or more.
 *   Flag_Alarm_Clock        1 (wake now) when the alarm window is open and the sleeper moves or is
 *                           awake, or the window has run its full length; else 0.
 *   Flag_Placement_TestTip  1 while movement was felt in the last half second, else 0.
 * On 3 it carries the night: Total_Monitor_Time minutes, Sleep_State[] and Motion_State[] (one per
 * minute), totals, percentages of the monitored time, Wake_Times, Sleep_Score and Deduct_Point01..07.
 *
 * The rule:
 *   movement of a sample = how far the acceleration is from a slow (1 s) gravity follower, less
 *   NOISE_G; activity counts of a minute = that movement summed over the minute in units of
 *   0.01 g*s (Motion_State, capped at 255). Minutes come from Calib_MonSec when the sample count
 *   over it gives a believable rate (8..128 Hz), else from the sample count at 32 Hz.
 *   Smoothed counts S (weights 1 2 4 2 1 over five minutes): S >= WAKE_T awake, S >= STILL_T light,
 *   below that still. Sleep starts at the first run of ONSET_RUN minutes with S < ONSET_T (never in
 *   minute 0); before it everything is awake. A still minute is deep (3) once the still run has
 *   lasted DEEP_Q minutes and no movement follows within DEEP_LEAD minutes; other still minutes are
 *   transition sleep (2). Sleep_State: 0 awake, 1 light, 2 transition (REM), 3 deep.
 *   Sleep_Efficient = sleep minutes / monitored minutes in %; the four percentages split the
 *   monitored minutes and add up to 100; Motion_Distribution -2..2 from movement bouts per hour of
 *   sleep; Sleep_Score = 100 less the deductions (Deduct_Point01 is negative for too little sleep,
 *   positive for too much, and counts by its size).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define HZ 32              /* nominal sample rate (AppRealtimeServer registers at 32 Hz) */
#define NOISE_G 0.01       /* deviation below this is sensor noise or breathing, in g */
#define COUNT_GS 0.01      /* one activity count is 0.01 g*s of movement */
#define TIP_G 0.02         /* placement test: movement felt above this deviation, in g */
#define TIP_HOLD (HZ / 2)  /* ... and reported for half a second */
#define STILL_T 3.0        /* smoothed counts below this: still */
#define ONSET_T 10.0       /* settled enough to fall asleep */
#define WAKE_T 30.0        /* smoothed counts at or above this: awake */
#define MOVE_T 5.0         /* a minute with this many counts is a body movement */
#define ONSET_RUN 10       /* settled minutes needed for sleep onset */
#define DEEP_Q 10          /* still minutes before deep sleep */
#define DEEP_LEAD 3        /* sleep lightens this many minutes before a movement */
#define MIN_RATE 8.0
#define MAX_RATE 128.0
#define MAX_MINUTES 32767

typedef struct {
	int started;       /* 1 between Flag_Control 1 and 3 */
	int have_g;
	double g[3];       /* gravity follower */
	float *blocks;     /* summed movement (g) per HZ samples, for the night */
	long nblocks, cap;
	long nsamples;
	double min_acc;    /* live: movement of the current nominal minute */
	long min_n;
	double last_counts;/* live: counts of the last whole minute */
	double recent[3];  /* live: counts of the last three whole minutes */
	int settled_run;
	int asleep;
	int tip_hold;
	long alarm_n;      /* samples since the alarm window opened */
	int alarm;
} night_t;

static night_t nt;

static void night_reset(void)
{
	free(nt.blocks);
	memset(&nt, 0, sizeof(nt));
}

static void feed(double x, double y, double z, int store, int alarm_duration)
{
	double a[3], d2 = 0, dev, act;
	int i;

	a[0] = x;
	a[1] = y;
	a[2] = z;
	if (!nt.have_g) {
		memcpy(nt.g, a, sizeof(a));
		nt.have_g = 1;
	}
	for (i = 0; i < 3; i++) {
		double d = a[i] - nt.g[i];
		d2 += d * d;
		nt.g[i] += d / HZ;
	}
	dev = sqrt(d2);
	act = dev > NOISE_G ? dev - NOISE_G : 0;

	if (dev > TIP_G)
		nt.tip_hold = TIP_HOLD;
	else if (nt.tip_hold > 0)
		nt.tip_hold--;

	if (!store)
		return;

	if (nt.nsamples / HZ >= nt.nblocks) {
		if (nt.nblocks == nt.cap) {
			long cap = nt.cap ? nt.cap * 2 : 4096;
			float *b = realloc(nt.blocks, cap * sizeof(float));
			if (!b)
				return;
			nt.blocks = b;
			nt.cap = cap;
		}
		nt.blocks[nt.nblocks++] = 0;
	}
	nt.blocks[nt.nblocks - 1] += (float)act;
	nt.nsamples++;

	/* live state on whole nominal minutes */
	nt.min_acc += act;
	if (++nt.min_n == HZ * 60) {
		nt.last_counts = nt.min_acc / HZ / COUNT_GS;
		nt.min_acc = 0;
		nt.min_n = 0;
		nt.recent[0] = nt.recent[1];
		nt.recent[1] = nt.recent[2];
		nt.recent[2] = nt.last_counts;
		if ((nt.recent[0] + nt.recent[1] + nt.recent[2]) / 3 >= WAKE_T) {
			nt.asleep = 0;
			nt.settled_run = 0;
		} else if (nt.last_counts < ONSET_T) {
			if (++nt.settled_run >= ONSET_RUN)
				nt.asleep = 1;
		} else {
			nt.settled_run = 0;
		}
	}

	if (alarm_duration > 0) {
		double partial = nt.min_acc / HZ / COUNT_GS;
		nt.alarm_n++;
		if (!nt.alarm && (!nt.asleep || nt.last_counts >= STILL_T || partial >= STILL_T
				|| nt.alarm_n >= (long)alarm_duration * HZ))
			nt.alarm = 1;
	} else {
		nt.alarm_n = 0;
		nt.alarm = 0;
	}
}

/* ---- JNI helpers ---- */

static int set_s(JNIEnv *env, jobject o, jclass c, const char *name, int v)
{
	jfieldID f = (*env)->GetFieldID(env, c, name, "S");
	if (!f)
		return 0;
	(*env)->SetShortField(env, o, f, (jshort)v);
	return 1;
}

static int set_arr(JNIEnv *env, jobject o, jclass c, const char *name, const jshort *v, int n)
{
	jfieldID f = (*env)->GetFieldID(env, c, name, "[S");
	jshortArray a;
	if (!f)
		return 0;
	a = (*env)->NewShortArray(env, n);
	if (!a)
		return 0;
	(*env)->SetShortArrayRegion(env, a, 0, n, v);
	(*env)->SetObjectField(env, o, f, a);
	(*env)->DeleteLocalRef(env, a);
	return 1;
}

static int clampi(int v, int lo, int hi)
{
	return v < lo ? lo : v > hi ? hi : v;
}

/* Splits n minutes per stage into whole percentages of total that add up to 100. */
static void percentages(const int *n, int total, int *pc)
{
	double rem[4];
	int i, sum = 0;
	for (i = 0; i < 4; i++) {
		double p = total > 0 ? 100.0 * n[i] / total : 0;
		pc[i] = (int)p;
		rem[i] = p - pc[i];
		sum += pc[i];
	}
	while (total > 0 && sum < 100) {
		int best = 0;
		for (i = 1; i < 4; i++)
			if (rem[i] > rem[best])
				best = i;
		pc[best]++;
		rem[best] = -1;
		sum++;
	}
}

/* Works out the stored night and writes it into out. Returns 0 on a pending Java exception. */
static int night_result(JNIEnv *env, jobject out, jclass oc, int calib_sec)
{
	double rate = HZ, spm;
	long T, m, b;
	double *A, *S;
	jshort *state, *motion;
	int onset = -1, last_sleep = -1, tst = 0, waso = 0, wake_times = 0, bouts = 0;
	int stage_n[4] = {0, 0, 0, 0}, pc[4], still_run = 0, longest_still = 0;
	int d[8], score, distribution = 0, ok = 1;
	double eff, moves_h = 0, deep_share;
	jfieldID fe;

	/* the wall clock gives the minutes when the samples over it make a believable rate */
	T = nt.nsamples / (HZ * 60);
	if (calib_sec > 0 && nt.nsamples > 0) {
		double r = (double)nt.nsamples / calib_sec;
		if (r >= MIN_RATE && r <= MAX_RATE) {
			rate = r;
			T = calib_sec / 60;
		}
	}
	if (T > MAX_MINUTES)
		T = MAX_MINUTES;
	spm = rate * 60;

	A = calloc(T + 1, sizeof(double));
	S = calloc(T + 1, sizeof(double));
	state = calloc(T + 1, sizeof(jshort));
	motion = calloc(T + 1, sizeof(jshort));
	if (!A || !S || !state || !motion) {
		free(A);
		free(S);
		free(state);
		free(motion);
		return 0;
	}

	/* activity counts per minute */
	for (b = 0; b < nt.nblocks; b++) {
		m = (long)((double)b * HZ / spm);
		if (m < T)
			A[m] += nt.blocks[b];
	}
	for (m = 0; m < T; m++) {
		A[m] = A[m] / rate / COUNT_GS;
		motion[m] = (jshort)clampi((int)(A[m] + 0.5), 0, 255);
	}
	/* smoothed counts */
	for (m = 0; m < T; m++) {
		static const int w[5] = {1, 2, 4, 2, 1};
		double s = 0, ws = 0;
		int k;
		for (k = -2; k <= 2; k++) {
			if (m + k >= 0 && m + k < T) {
				s += w[k + 2] * A[m + k];
				ws += w[k + 2];
			}
		}
		S[m] = s / ws;
	}
	/* sleep onset: first run of ONSET_RUN settled minutes, never minute 0 */
	for (m = 1; m + ONSET_RUN <= T && onset < 0; m++) {
		int k;
		for (k = 0; k < ONSET_RUN && S[m + k] < ONSET_T; k++)
			;
		if (k == ONSET_RUN)
			onset = (int)m;
	}
	/* stages */
	for (m = 0; m < T; m++) {
		if (onset < 0 || m < onset || S[m] >= WAKE_T) {
			state[m] = 0;
			still_run = 0;
		} else if (S[m] >= STILL_T) {
			state[m] = 1;
			still_run = 0;
		} else {
			long k;
			int moves_soon = 0;
			still_run++;
			for (k = m + 1; k <= m + DEEP_LEAD && k < T; k++)
				if (S[k] >= STILL_T)
					moves_soon = 1;
			state[m] = (still_run > DEEP_Q && !moves_soon) ? 3 : 2;
		}
		if (state[m] != 0)
			last_sleep = (int)m;
	}
	for (m = 0; m < T; m++)
		stage_n[state[m]]++;
	tst = (int)(T - stage_n[0]);
	/* wake bouts, wake after onset, movement bouts and the longest still stretch while asleep */
	still_run = 0;
	for (m = onset < 0 ? T : onset; m <= last_sleep; m++) {
		if (state[m] == 0) {
			waso++;
			if (state[m - 1] != 0)
				wake_times++;
		}
		if (A[m] >= MOVE_T) {
			if (m == onset || A[m - 1] < MOVE_T)
				bouts++;
			still_run = 0;
		} else if (++still_run > longest_still) {
			longest_still = still_run;
		}
	}
	percentages(stage_n, (int)T, pc);
	eff = T > 0 ? 100.0 * tst / T : 0;
	if (tst > 0) {
		moves_h = bouts * 60.0 / tst;
		distribution = moves_h < 1 ? -2 : moves_h < 3 ? -1 : moves_h < 6 ? 0 : moves_h < 10 ? 1 : 2;
	}
	deep_share = tst > 0 ? 100.0 * stage_n[3] / tst : 0;

	/* deductions: 01 sleep time (negative: too short, positive: too long), 02 slow to fall
	   asleep, 03 woken too often, 04 low efficiency, 05 little deep sleep, 06 restless,
	   07 lying too long in one posture */
	d[1] = tst < 420 ? -clampi((420 - tst + 11) / 12, 1, 30) : tst > 540 ? clampi((tst - 540) / 30 + 1, 1, 10) : 0;
	d[2] = onset > 30 ? clampi((onset - 30) / 6 + 1, 1, 10) : onset < 0 ? 10 : 0;
	d[3] = wake_times > 2 ? clampi(2 * (wake_times - 2), 1, 10) : 0;
	d[4] = eff < 85 ? clampi((int)((85 - eff) / 3) + 1, 1, 10) : 0;
	d[5] = deep_share < 15 ? clampi((int)((15 - deep_share) / 1.5) + 1, 1, 10) : 0;
	d[6] = moves_h > 6 ? clampi((int)(moves_h - 6) + 1, 1, 10) : 0;
	d[7] = longest_still > 150 ? clampi((longest_still - 150) / 30 + 1, 1, 5) : 0;
	score = 100 - abs(d[1]) - d[2] - d[3] - d[4] - d[5] - d[6] - d[7];
	score = clampi(score, 0, 100);

	ok = set_s(env, out, oc, "Total_Monitor_Time", (int)T)
		&& set_s(env, out, oc, "Total_Sleep_Time", tst)
		&& set_s(env, out, oc, "Sleep_Onset_Latency", onset < 0 ? (int)T : onset)
		&& set_s(env, out, oc, "Wake_After_Sleep_Onset", waso)
		&& set_arr(env, out, oc, "Sleep_State", state, (int)T)
		&& set_arr(env, out, oc, "Motion_State", motion, (int)T)
		&& set_s(env, out, oc, "Wake_Pecentage", pc[0])
		&& set_s(env, out, oc, "Light_Sleep_Pecentage", pc[1])
		&& set_s(env, out, oc, "Trans_Sleep_Pecentage", pc[2])
		&& set_s(env, out, oc, "Deep_Sleep_Pecentage", pc[3])
		&& set_s(env, out, oc, "Wake_Times", wake_times)
		&& set_s(env, out, oc, "Sleep_Score", score)
		&& set_s(env, out, oc, "Deduct_Point01", d[1])
		&& set_s(env, out, oc, "Deduct_Point02", d[2])
		&& set_s(env, out, oc, "Deduct_Point03", d[3])
		&& set_s(env, out, oc, "Deduct_Point04", d[4])
		&& set_s(env, out, oc, "Deduct_Point05", d[5])
		&& set_s(env, out, oc, "Deduct_Point06", d[6])
		&& set_s(env, out, oc, "Deduct_Point07", d[7])
		&& set_s(env, out, oc, "Motion_Distribution", distribution);
	if (ok) {
		fe = (*env)->GetFieldID(env, oc, "Sleep_Efficient", "D");
		if (fe)
			(*env)->SetDoubleField(env, out, fe, floor(eff * 10 + 0.5) / 10);
		else
			ok = 0;
	}
	free(A);
	free(S);
	free(state);
	free(motion);
	return ok;
}

JNIEXPORT jobject JNICALL
Java_com_renledex_jni_PhoneSleepJni_phoneSleep(JNIEnv *env, jobject thiz, jobject in)
{
	jclass ic, oc, lock;
	jobject out = NULL;
	jfieldID f;
	jmethodID ctor;
	int ctl, calib = 0, alarm_duration = 0, ok = 1;
	double x = 0, y = 0, z = 0;

	if (!in)
		return NULL;
	ic = (*env)->GetObjectClass(env, in);
	if (!(f = (*env)->GetFieldID(env, ic, "Flag_Control", "S")))
		return NULL;
	ctl = (*env)->GetShortField(env, in, f);
	if (!(f = (*env)->GetFieldID(env, ic, "X_Data", "D")))
		return NULL;
	x = (*env)->GetDoubleField(env, in, f);
	if (!(f = (*env)->GetFieldID(env, ic, "Y_Data", "D")))
		return NULL;
	y = (*env)->GetDoubleField(env, in, f);
	if (!(f = (*env)->GetFieldID(env, ic, "Z_Data", "D")))
		return NULL;
	z = (*env)->GetDoubleField(env, in, f);
	if (!(f = (*env)->GetFieldID(env, ic, "Calib_MonSec", "I")))
		return NULL;
	calib = (*env)->GetIntField(env, in, f);
	if (!(f = (*env)->GetFieldID(env, ic, "Alarm_Duration", "S")))
		return NULL;
	alarm_duration = (*env)->GetShortField(env, in, f);

	oc = (*env)->FindClass(env, "com/renledex/jni/Algorithm_OUT_ACT");
	if (!oc || !(ctor = (*env)->GetMethodID(env, oc, "<init>", "()V")))
		return NULL;
	out = (*env)->NewObject(env, oc, ctor);
	if (!out)
		return NULL;

	/* the sensor thread and the UI thread both call in: one at a time */
	lock = (*env)->GetObjectClass(env, thiz);
	if ((*env)->MonitorEnter(env, lock) != JNI_OK)
		return NULL;
	switch (ctl) {
	case 0:
		night_reset();
		break;
	case 1:
		night_reset();
		nt.started = 1;
		break;
	case 3:
		nt.started = 0;
		ok = night_result(env, out, oc, calib);
		break;
	case 2:
	case 5:
	default:
		feed(x, y, z, ctl == 2 && nt.started, ctl == 2 ? alarm_duration : 0);
		break;
	}
	if (ok)
		ok = set_s(env, out, oc, "Flag_Sleep_Music", nt.asleep ? 0 : 1)
			&& set_s(env, out, oc, "Flag_Alarm_Clock", nt.alarm)
			&& set_s(env, out, oc, "Flag_Placement_TestTip", nt.tip_hold > 0 ? 1 : 0);
	(*env)->MonitorExit(env, lock);
	return ok ? out : NULL;
}
