/*
 * libsmarttip: the app's native calibration, written from its Java caller
 * com.eldenia.smarttip.SmartTipCalibration.doSmartTipCalibration(inputFile, outputFile).
 *
 * Reads one "x\ty\tz" sample a line (dot decimals) and does a min/max calibration:
 * offset = middle of each axis's range, matrix = diagonal scale that brings each axis's
 * half-range to the mean half-range. Writes three offset lines, then three matrix rows of
 * three space-separated numbers (dot decimals whatever the C locale), and returns a status:
 *    1  success, output written
 *    0  input file missing or unreadable
 *   -1  too few samples (fewer than MIN_SAMPLES)
 *   -2  an axis has no spread (max <= min)
 *   -3  output file cannot be written
 * On any status but 1 nothing is written.
 */
#include <jni.h>
#include <locale.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Two extremes on each of three axes: below this a min/max fit means nothing. */
#define MIN_SAMPLES 6

/* Swaps the '.' of the file for the C library's decimal point, or back (to = '.'). */
static void swap_point(char *s, char from, char to)
{
    if (from == to)
        return;
    for (; *s; s++)
        if (*s == from)
            *s = to;
}

static int calibrate(const char *in_path, const char *out_path)
{
    char line[256], *p, *end;
    char point = localeconv()->decimal_point[0];
    double lo[3], hi[3], off[3], half[3], mean, v;
    long n = 0;
    int i, k;
    FILE *f = fopen(in_path, "r");

    if (!f)
        return 0;
    while (fgets(line, sizeof line, f)) {
        double s[3];
        swap_point(line, '.', point);
        for (p = line, k = 0; k < 3; k++, p = end) {
            s[k] = strtod(p, &end);
            if (end == p)
                break;
        }
        if (k < 3)
            continue; /* blank or partial line */
        for (i = 0; i < 3; i++) {
            if (n == 0 || s[i] < lo[i]) lo[i] = s[i];
            if (n == 0 || s[i] > hi[i]) hi[i] = s[i];
        }
        n++;
    }
    fclose(f);

    if (n < MIN_SAMPLES)
        return -1;
    for (i = 0; i < 3; i++) {
        if (!(hi[i] > lo[i]))
            return -2;
        off[i] = (hi[i] + lo[i]) / 2;
        half[i] = (hi[i] - lo[i]) / 2;
    }
    mean = (half[0] + half[1] + half[2]) / 3;

    f = fopen(out_path, "w");
    if (!f)
        return -3;
    for (i = 0; i < 3; i++) {
        snprintf(line, sizeof line, "%.6f\n", off[i]);
        swap_point(line, point, '.');
        fputs(line, f);
    }
    for (i = 0; i < 3; i++) {
        for (k = 0, p = line; k < 3; k++) {
            v = (k == i) ? mean / half[i] : 0.0;
            p += snprintf(p, sizeof line - (p - line), k < 2 ? "%.6f " : "%.6f\n", v);
        }
        swap_point(line, point, '.');
        fputs(line, f);
    }
    if (fclose(f) != 0) {
        remove(out_path);
        return -3;
    }
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_eldenia_smarttip_SmartTipCalibration_doSmartTipCalibration(JNIEnv *env, jobject self,
                                                                    jstring inputFile, jstring outputFile)
{
    const char *in, *out;
    int status;

    (void)self;
    in = (*env)->GetStringUTFChars(env, inputFile, NULL);
    out = (*env)->GetStringUTFChars(env, outputFile, NULL);
    status = (in && out) ? calibrate(in, out) : 0;
    if (in) (*env)->ReleaseStringUTFChars(env, inputFile, in);
    if (out) (*env)->ReleaseStringUTFChars(env, outputFile, out);
    return status;
}
