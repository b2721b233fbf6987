#include <jni.h>

/*
 * masks holds width*height floats, the person confidence c of each pixel. Each channel of a
 * foreground pixel becomes c * foreground + (1 - c) * background, written back into foreground.
 */
JNIEXPORT void JNICALL
Java_com_linecorp_planetkit_plugin_virtualbackground_internal_CameraVirtualBackgroundProcessor_nBlend(
        JNIEnv *env, jobject thiz, jintArray foreground, jintArray background, jbyteArray masks,
        jint width, jint height) {
    jint *fg = (*env)->GetPrimitiveArrayCritical(env, foreground, NULL);
    jint *bg = (*env)->GetPrimitiveArrayCritical(env, background, NULL);
    jbyte *mask = (*env)->GetPrimitiveArrayCritical(env, masks, NULL);
    const float *confidence = (const float *) mask;
    for (jint i = 0; i < width * height; i++) {
        float c = confidence[i];
        unsigned int f = (unsigned int) fg[i], b = (unsigned int) bg[i], out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            float mixed = c * ((f >> shift) & 0xff) + (1.0f - c) * ((b >> shift) & 0xff);
            out |= ((unsigned int) (mixed + 0.5f) & 0xff) << shift;
        }
        fg[i] = (jint) out;
    }
    (*env)->ReleasePrimitiveArrayCritical(env, masks, mask, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, background, bg, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, foreground, fg, 0);
}
