/*
 * liblepton_sdk: the native side of com.zentetor.sdk.lepton_i2c.LeptonSDK. Each command runs the
 * Lepton CCI (Camera Control Interface) exchange over the camera's I2C registers, reached through
 * the Java I2CInterface callbacks that init was given.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define REG_STATUS 0x0002
#define REG_COMMAND 0x0004
#define REG_DATA_LENGTH 0x0006
#define REG_DATA0 0x0008

#define TYPE_GET 0
#define TYPE_SET 1
#define TYPE_RUN 2

/* Busy polls before a command gives up with TIMEOUT_ERROR */
#define MAX_BUSY_POLLS 1000

/* LeptonResult codes */
#define LEP_OK 0
#define LEP_COMM_PORT_NOT_OPEN (-101)
#define LEP_TIMEOUT_ERROR (-109)
#define LEP_COMM_ERROR_WRITING_COMM (-110)
#define LEP_COMM_ERROR_READING_COMM (-111)

/* Command bases, module base included */
#define SYS_FLIR_SERIAL_NUMBER 0x0208
#define SYS_CAMERA_UPTIME 0x020C
#define SYS_TELEMETRY_ENABLE_STATE 0x0218
#define SYS_TELEMETRY_LOCATION 0x021C
#define SYS_FFC_SHUTTER_MODE_OBJ 0x023C
#define SYS_GAIN_MODE 0x0248
#define OEM_SOFTWARE_VERSION 0x4820
#define OEM_REBOOT 0x4840
#define OEM_FFC 0x4844
#define OEM_GPIO_MODE 0x4854
#define OEM_GPIO_VSYNC_PHASE_DELAY 0x4858
#define OEM_TEMPORAL_FILTER_CONTROL 0x4870
#define OEM_COLUMN_NOISE_ESTIMATE_CONTROL 0x4874
#define RAD_ENABLE_STATE 0x4E10
#define RAD_HOUSING_TCP 0x4E8C
#define RAD_SHUTTER_TCP 0x4E90
#define RAD_TLINEAR_ENABLE_STATE 0x4EC0
#define RAD_ARBITRARY_OFFSET_PARAMS 0x4EE0

typedef struct {
    jobject i2c;
    jmethodID write;
    jmethodID read;
} lepton_state;

/* The call in progress: the Java environment and the state of the LeptonSDK it runs on. */
typedef struct {
    JNIEnv *env;
    lepton_state *state;
} cci;

static jfieldID native_ptr_field(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativePtr", "J");
}

static cci open_cci(JNIEnv *env, jobject self) {
    cci c = {env, (lepton_state *) (intptr_t) (*env)->GetLongField(env, self, native_ptr_field(env, self))};
    return c;
}

/* Writes n words at reg, as byte pairs, low byte first. */
static int reg_write(cci *c, int reg, const uint16_t *words, int n) {
    JNIEnv *env = c->env;
    jbyte bytes[32];
    for (int i = 0; i < n; i++) {
        bytes[2 * i] = (jbyte) (words[i] & 0xFF);
        bytes[2 * i + 1] = (jbyte) (words[i] >> 8);
    }
    jbyteArray buf = (*env)->NewByteArray(env, 2 * n);
    (*env)->SetByteArrayRegion(env, buf, 0, 2 * n, bytes);
    jint rv = (*env)->CallIntMethod(env, c->state->i2c, c->state->write, (jshort) reg, buf);
    (*env)->DeleteLocalRef(env, buf);
    return (rv != 0 || (*env)->ExceptionCheck(env)) ? LEP_COMM_ERROR_WRITING_COMM : LEP_OK;
}

static int reg_write_word(cci *c, int reg, uint16_t word) {
    return reg_write(c, reg, &word, 1);
}

/* Reads n words from reg. */
static int reg_read(cci *c, int reg, uint16_t *words, int n) {
    JNIEnv *env = c->env;
    jbyteArray buf = (*env)->CallObjectMethod(env, c->state->i2c, c->state->read, (jshort) reg, (jshort) n);
    if ((*env)->ExceptionCheck(env) || buf == NULL || (*env)->GetArrayLength(env, buf) < 2 * n)
        return LEP_COMM_ERROR_READING_COMM;
    jbyte bytes[32];
    (*env)->GetByteArrayRegion(env, buf, 0, 2 * n, bytes);
    (*env)->DeleteLocalRef(env, buf);
    for (int i = 0; i < n; i++)
        words[i] = (uint16_t) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] & 0xFF) << 8);
    return LEP_OK;
}

/* Waits until STATUS is not busy, and leaves it in status. */
static int wait_idle(cci *c, uint16_t *status) {
    for (int poll = 0; poll < MAX_BUSY_POLLS; poll++) {
        int rv = reg_read(c, REG_STATUS, status, 1);
        if (rv != LEP_OK) return rv;
        if (!(*status & 1)) return LEP_OK;
    }
    return LEP_TIMEOUT_ERROR;
}

/* Checks that init's state is there and waits until the sensor is ready for a new command (a past
 * command's result does not count). */
static int begin(cci *c) {
    uint16_t status;
    return c->state == NULL ? LEP_COMM_PORT_NOT_OPEN : wait_idle(c, &status);
}

/* Writes the command word, waits, and gives the command's result from STATUS bits 15..8. */
static int command(cci *c, int cmd) {
    uint16_t status;
    int rv = reg_write_word(c, REG_COMMAND, (uint16_t) cmd);
    if (rv == LEP_OK) rv = wait_idle(c, &status);
    return rv != LEP_OK ? rv : (int8_t) (status >> 8);
}

static int cci_get(cci *c, int base, uint16_t *words, int n) {
    int rv;
    if ((rv = begin(c)) != LEP_OK) return rv;
    if ((rv = reg_write_word(c, REG_DATA_LENGTH, (uint16_t) n)) != LEP_OK) return rv;
    if ((rv = command(c, base + TYPE_GET)) != LEP_OK) return rv;
    return reg_read(c, REG_DATA0, words, n);
}

static int cci_set(cci *c, int base, const uint16_t *words, int n) {
    int rv;
    if ((rv = begin(c)) != LEP_OK) return rv;
    if ((rv = reg_write(c, REG_DATA0, words, n)) != LEP_OK) return rv;
    if ((rv = reg_write_word(c, REG_DATA_LENGTH, (uint16_t) n)) != LEP_OK) return rv;
    return command(c, base + TYPE_SET);
}

static int cci_run(cci *c, int base) {
    int rv;
    if ((rv = begin(c)) != LEP_OK) return rv;
    return command(c, base + TYPE_RUN);
}

/* Throws LeptonSDKException(rv) for a failed command, unless a Java exception is already pending. */
static void check(cci *c, int rv) {
    JNIEnv *env = c->env;
    if (rv == LEP_OK || (*env)->ExceptionCheck(env)) return;
    jclass cls = (*env)->FindClass(env, "com/zentetor/sdk/lepton_i2c/LeptonSDKException");
    if (cls == NULL) return;
    jobject e = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(I)V"), (jint) rv);
    if (e != NULL) (*env)->Throw(env, (jthrowable) e);
}

/* Sets a 32-bit enum or value, least significant word first. */
static void set_enum(JNIEnv *env, jobject self, int base, int32_t value) {
    cci c = open_cci(env, self);
    uint16_t words[2] = {(uint16_t) value, (uint16_t) ((uint32_t) value >> 16)};
    check(&c, cci_set(&c, base, words, 2));
}

/* Gets n 16-bit words, throwing on failure; returns whether they were read. */
static int get_words(JNIEnv *env, jobject self, int base, uint16_t *words, int n) {
    cci c = open_cci(env, self);
    int rv = cci_get(&c, base, words, n);
    check(&c, rv);
    return rv == LEP_OK;
}

static void set_words(JNIEnv *env, jobject self, int base, const uint16_t *words, int n) {
    cci c = open_cci(env, self);
    check(&c, cci_set(&c, base, words, n));
}

static void run(JNIEnv *env, jobject self, int base) {
    cci c = open_cci(env, self);
    check(&c, cci_run(&c, base));
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

#define JNI(name) JNICALL Java_com_zentetor_sdk_lepton_1i2c_LeptonSDK_##name

JNIEXPORT void JNI(init)(JNIEnv *env, jobject self, jobject i2c) {
    lepton_state *state = calloc(1, sizeof(lepton_state));
    jclass cls = (*env)->FindClass(env, "com/zentetor/sdk/lepton_i2c/I2CInterface");
    state->i2c = (*env)->NewGlobalRef(env, i2c);
    state->write = (*env)->GetMethodID(env, cls, "i2cWrite", "(S[B)I");
    state->read = (*env)->GetMethodID(env, cls, "i2cRead", "(SS)[B");
    (*env)->SetLongField(env, self, native_ptr_field(env, self), (jlong) (intptr_t) state);
}

JNIEXPORT void JNI(deinit)(JNIEnv *env, jobject self) {
    cci c = open_cci(env, self);
    if (c.state == NULL) return;
    (*env)->DeleteGlobalRef(env, c.state->i2c);
    free(c.state);
    (*env)->SetLongField(env, self, native_ptr_field(env, self), 0);
}

JNIEXPORT void JNI(nativeSetOemGpioVsyncPhaseDelay)(JNIEnv *env, jobject self, jint delay) {
    set_enum(env, self, OEM_GPIO_VSYNC_PHASE_DELAY, delay);
}

JNIEXPORT void JNI(nativeSetOemGpioMode)(JNIEnv *env, jobject self, jint mode) {
    set_enum(env, self, OEM_GPIO_MODE, mode);
}

/* Reads the FFC mode object, changes only its shutter mode (words 0-1: 0 manual, 1 auto), writes it back. */
JNIEXPORT void JNI(nativeSetAutoFfc)(JNIEnv *env, jobject self, jboolean enabled) {
    uint16_t ffc[16];
    if (!get_words(env, self, SYS_FFC_SHUTTER_MODE_OBJ, ffc, 16)) return;
    ffc[0] = enabled ? 1 : 0;
    ffc[1] = 0;
    set_words(env, self, SYS_FFC_SHUTTER_MODE_OBJ, ffc, 16);
}

JNIEXPORT void JNI(nativeSetRadEnableState)(JNIEnv *env, jobject self, jboolean enabled) {
    set_enum(env, self, RAD_ENABLE_STATE, enabled ? 1 : 0);
}

JNIEXPORT void JNI(nativeSetSysTelemetryEnableState)(JNIEnv *env, jobject self, jboolean enabled) {
    set_enum(env, self, SYS_TELEMETRY_ENABLE_STATE, enabled ? 1 : 0);
}

JNIEXPORT void JNI(nativeSetSysTelemetryLocation)(JNIEnv *env, jobject self, jint loc) {
    set_enum(env, self, SYS_TELEMETRY_LOCATION, loc);
}

JNIEXPORT void JNI(nativeSetOemTemporalFilterControl)(JNIEnv *env, jobject self, jboolean enabled) {
    set_enum(env, self, OEM_TEMPORAL_FILTER_CONTROL, enabled ? 1 : 0);
}

JNIEXPORT void JNI(nativeSetOemColumnNoiseEstimateControl)(JNIEnv *env, jobject self, jboolean enabled) {
    set_enum(env, self, OEM_COLUMN_NOISE_ESTIMATE_CONTROL, enabled ? 1 : 0);
}

JNIEXPORT void JNI(nativeSetRadTLinearEnableState)(JNIEnv *env, jobject self, jboolean enabled) {
    set_enum(env, self, RAD_TLINEAR_ENABLE_STATE, enabled ? 1 : 0);
}

JNIEXPORT jint JNI(nativeGetSysCameraUpTime)(JNIEnv *env, jobject self) {
    uint16_t w[2] = {0, 0};
    get_words(env, self, SYS_CAMERA_UPTIME, w, 2);
    return (jint) ((uint32_t) w[0] | (uint32_t) w[1] << 16);
}

JNIEXPORT void JNI(nativeSetSysGainMode)(JNIEnv *env, jobject self, jint mode) {
    set_enum(env, self, SYS_GAIN_MODE, mode);
}

JNIEXPORT void JNI(nativeRunOemFFC)(JNIEnv *env, jobject self) {
    run(env, self, OEM_FFC);
}

JNIEXPORT void JNI(nativeRunOemReboot)(JNIEnv *env, jobject self) {
    run(env, self, OEM_REBOOT);
}

JNIEXPORT jlong JNI(nativeGetSysFlirSerialNumber)(JNIEnv *env, jobject self) {
    uint16_t w[4] = {0, 0, 0, 0};
    get_words(env, self, SYS_FLIR_SERIAL_NUMBER, w, 4);
    return (jlong) ((uint64_t) w[0] | (uint64_t) w[1] << 16 | (uint64_t) w[2] << 32 | (uint64_t) w[3] << 48);
}

/* Temperature correction: int16 offset, gainAux, gainShutter, then a padding word. */
static void get_tcp(JNIEnv *env, jobject self, int base, jobject tcp) {
    uint16_t w[4];
    if (!get_words(env, self, base, w, 4)) return;
    (*env)->SetShortField(env, tcp, field(env, tcp, "offset", "S"), (jshort) w[0]);
    (*env)->SetShortField(env, tcp, field(env, tcp, "gainAux", "S"), (jshort) w[1]);
    (*env)->SetShortField(env, tcp, field(env, tcp, "gainShutter", "S"), (jshort) w[2]);
}

static void set_tcp(JNIEnv *env, jobject self, int base, jobject tcp) {
    uint16_t w[4] = {
        (uint16_t) (*env)->GetShortField(env, tcp, field(env, tcp, "offset", "S")),
        (uint16_t) (*env)->GetShortField(env, tcp, field(env, tcp, "gainAux", "S")),
        (uint16_t) (*env)->GetShortField(env, tcp, field(env, tcp, "gainShutter", "S")),
        0};
    set_words(env, self, base, w, 4);
}

JNIEXPORT void JNI(nativeGetRadHousingTcp)(JNIEnv *env, jobject self, jobject tcp) {
    get_tcp(env, self, RAD_HOUSING_TCP, tcp);
}

JNIEXPORT void JNI(nativeGetRadShutterTcp)(JNIEnv *env, jobject self, jobject tcp) {
    get_tcp(env, self, RAD_SHUTTER_TCP, tcp);
}

JNIEXPORT void JNI(nativeSetRadHousingTcp)(JNIEnv *env, jobject self, jobject tcp) {
    set_tcp(env, self, RAD_HOUSING_TCP, tcp);
}

JNIEXPORT void JNI(nativeSetRadShutterTcp)(JNIEnv *env, jobject self, jobject tcp) {
    set_tcp(env, self, RAD_SHUTTER_TCP, tcp);
}

/* Arbitrary offset: int16 amplitude, uint16 decay. */
JNIEXPORT void JNI(nativeSetRadArbitraryOffsetParams)(JNIEnv *env, jobject self, jobject params) {
    uint16_t w[2] = {
        (uint16_t) (*env)->GetShortField(env, params, field(env, params, "amplitude", "S")),
        (uint16_t) (*env)->GetShortField(env, params, field(env, params, "decay", "S"))};
    set_words(env, self, RAD_ARBITRARY_OFFSET_PARAMS, w, 2);
}

JNIEXPORT void JNI(nativeGetRadArbitraryOffsetParams)(JNIEnv *env, jobject self, jobject params) {
    uint16_t w[2];
    if (!get_words(env, self, RAD_ARBITRARY_OFFSET_PARAMS, w, 2)) return;
    (*env)->SetShortField(env, params, field(env, params, "amplitude", "S"), (jshort) w[0]);
    (*env)->SetShortField(env, params, field(env, params, "decay", "S"), (jshort) w[1]);
}

static void set_version(JNIEnv *env, jobject version, const uint8_t *bytes) {
    (*env)->SetByteField(env, version, field(env, version, "major", "B"), (jbyte) bytes[0]);
    (*env)->SetByteField(env, version, field(env, version, "minor", "B"), (jbyte) bytes[1]);
    (*env)->SetByteField(env, version, field(env, version, "build", "B"), (jbyte) bytes[2]);
}

/* Software version: gpp major, minor, build, dsp major, minor, build, 2 reserved, low byte first. */
JNIEXPORT void JNI(nativeGetOemSoftwareVersion)(JNIEnv *env, jobject self, jobject gpp, jobject dsp) {
    uint16_t w[4];
    if (!get_words(env, self, OEM_SOFTWARE_VERSION, w, 4)) return;
    uint8_t bytes[8];
    for (int i = 0; i < 4; i++) {
        bytes[2 * i] = (uint8_t) w[i];
        bytes[2 * i + 1] = (uint8_t) (w[i] >> 8);
    }
    set_version(env, gpp, bytes);
    set_version(env, dsp, bytes + 3);
}
