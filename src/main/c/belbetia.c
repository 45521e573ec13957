/*
 * NativeReceiver.validate: the payload check that Wire.read runs on every frame after its header
 * checks. JSON frames (1, 2, 3, 4, 5, 23) hold one UTF-8 JSON object and pts 0, as Wire.send
 * writes them; empty frames (12, 20, 21, 22) have no payload and pts 0; media frames (10 and 13
 * video, 11 audio) are not empty. Every other type is refused.
 */
#include <jni.h>

static int utf8(const unsigned char *s, jsize n) {
    for (jsize i = 0; i < n;) {
        unsigned char c = s[i];
        int more = c < 0x80 ? 0 : (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2 : (c & 0xF8) == 0xF0 ? 3 : -1;
        /* Overlong two-byte forms (0xC0, 0xC1) and lead bytes past U+10FFFF are not UTF-8. */
        if (more < 0 || c == 0xC0 || c == 0xC1 || c > 0xF4 || i + more >= n) return 0;
        for (int k = 1; k <= more; k++) if ((s[i + k] & 0xC0) != 0x80) return 0;
        i += more + 1;
    }
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_belbetia_receiver_NativeReceiver_validate(
        JNIEnv *env, jclass type_class, jint type, jbyteArray data, jlong pts) {
    jsize length = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    switch (type) {
        case 10: case 11: case 13:
            return length > 0;
        case 12: case 20: case 21: case 22:
            return length == 0 && pts == 0;
        case 1: case 2: case 3: case 4: case 5: case 23: {
            if (length < 2 || pts != 0) return JNI_FALSE;
            jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
            if (bytes == NULL) return JNI_FALSE;
            const unsigned char *s = (const unsigned char *) bytes;
            jboolean ok = s[0] == '{' && s[length - 1] == '}' && utf8(s, length);
            (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
            return ok;
        }
        default:
            return JNI_FALSE;
    }
}
