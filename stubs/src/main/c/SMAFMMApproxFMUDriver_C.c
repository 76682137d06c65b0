// Stand-in for the host's native FMU driver library (SMAFMMApproxFMUDriver_C) behind ApproxFMUDriver: it runs an FMI 2.0 model-exchange shared library.
#include <jni.h>
#include <dlfcn.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

/* The FMI 2.0 C interface, as far as the driver calls it. */
typedef void *fmi2Component;
typedef int fmi2Status; /* 0 OK, 1 Warning, 2 Discard, 3 Error, 4 Fatal, 5 Pending */
typedef unsigned int fmi2ValueReference;
typedef struct {
    void (*logger)(void *env, const char *instance, fmi2Status status, const char *category, const char *message, ...);
    void *(*allocateMemory)(size_t count, size_t size);
    void (*freeMemory)(void *obj);
    void (*stepFinished)(void *env, fmi2Status status);
    void *componentEnvironment;
} fmi2CallbackFunctions;
typedef fmi2Component (*fmi2InstantiateTYPE)(const char *, int, const char *, const char *, const fmi2CallbackFunctions *, int, int);
typedef fmi2Status (*fmi2SetupExperimentTYPE)(fmi2Component, int, double, double, int, double);
typedef fmi2Status (*fmi2ModeTYPE)(fmi2Component);
typedef void (*fmi2FreeInstanceTYPE)(fmi2Component);
typedef fmi2Status (*fmi2SetRealTYPE)(fmi2Component, const fmi2ValueReference *, size_t, const double *);
typedef fmi2Status (*fmi2GetRealTYPE)(fmi2Component, const fmi2ValueReference *, size_t, double *);

#define MODEL_EXCHANGE 0
#define OK(status) ((status) <= 1)

/* Value references of the parameters of a configuration file: inputs from 0, outputs from 1000000. */
#define INPUT_BASE 0
#define OUTPUT_BASE 1000000

/* One driver record: the loaded library, its instance and the value references of the inputs and outputs. */
typedef struct {
    void *lib;
    fmi2Component instance;
    fmi2CallbackFunctions callbacks;
    fmi2ModeTYPE terminate;
    fmi2FreeInstanceTYPE freeInstance;
    fmi2SetRealTYPE setReal;
    fmi2GetRealTYPE getReal;
    fmi2ValueReference *refs; /* the inputs', then the outputs' */
    jsize inCount, outCount;
    JavaVM *vm;
    jobject driver; /* the Java driver whose Log gets the messages; NULL when killJava */
} Record;

/* A message to the driver's Log(level, text) (levels 2 info, 3 error, 4 warning), or to standard error. */
static void logTo(Record *r, int level, const char *text)
{
    JNIEnv *env;
    if (r->driver && (*r->vm)->GetEnv(r->vm, (void **) &env, JNI_VERSION_1_6) == JNI_OK) {
        jclass cls = (*env)->GetObjectClass(env, r->driver);
        jmethodID log = (*env)->GetMethodID(env, cls, "Log", "(ILjava/lang/String;)V");
        jstring s = (*env)->NewStringUTF(env, text);
        (*env)->CallVoidMethod(env, r->driver, log, level, s);
        (*env)->DeleteLocalRef(env, s);
        (*env)->DeleteLocalRef(env, cls);
    } else {
        fprintf(stderr, "FMU driver: %s\n", text);
    }
}

/* The FMU's logger callback. */
static void fmuLogger(void *env, const char *instance, fmi2Status status, const char *category, const char *message, ...)
{
    char text[1024];
    int n = snprintf(text, sizeof text, "%s: ", instance ? instance : "FMU");
    va_list args;
    va_start(args, message);
    vsnprintf(text + n, sizeof text - n, message, args);
    va_end(args);
    logTo((Record *) env, status == 0 ? 2 : status == 1 ? 4 : 3, text);
}

static void release(JNIEnv *env, Record *r)
{
    if (r->instance) {
        if (r->terminate) {
            r->terminate(r->instance);
        }
        r->freeInstance(r->instance);
    }
    if (r->lib) {
        dlclose(r->lib);
    }
    if (r->driver) {
        (*env)->DeleteGlobalRef(env, r->driver);
    }
    free(r->refs);
    free(r);
}

static jlong fail(JNIEnv *env, Record *r, const char *what, const char *detail)
{
    char text[1024];
    snprintf(text, sizeof text, "FMU driver: %s%s%s", what, detail ? ": " : "", detail ? detail : "");
    logTo(r, 3, text);
    r->instance = NULL; /* none, or freed already */
    release(env, r);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_elranex_component_fmuserver_ApproxFMUDriver_ConstructorImpl(JNIEnv *env, jobject self,
        jstring fmuName, jstring fmuGUID, jstring fmuSysLib, jstring fmuResDir, jintArray inRefs, jintArray outRefs,
        jboolean killJava)
{
    Record *r = calloc(1, sizeof(Record));
    (*env)->GetJavaVM(env, &r->vm);
    r->driver = killJava ? NULL : (*env)->NewGlobalRef(env, self);
    r->inCount = (*env)->GetArrayLength(env, inRefs);
    r->outCount = (*env)->GetArrayLength(env, outRefs);
    r->refs = malloc(sizeof(fmi2ValueReference) * (r->inCount + r->outCount + 1));
    (*env)->GetIntArrayRegion(env, inRefs, 0, r->inCount, (jint *) r->refs);
    (*env)->GetIntArrayRegion(env, outRefs, 0, r->outCount, (jint *) r->refs + r->inCount);

    const char *lib = (*env)->GetStringUTFChars(env, fmuSysLib, NULL);
    r->lib = dlopen(lib, RTLD_NOW | RTLD_LOCAL);
    (*env)->ReleaseStringUTFChars(env, fmuSysLib, lib);
    if (!r->lib) {
        return fail(env, r, "cannot load the FMU library", dlerror());
    }
    fmi2InstantiateTYPE instantiate = (fmi2InstantiateTYPE) dlsym(r->lib, "fmi2Instantiate");
    fmi2SetupExperimentTYPE setup = (fmi2SetupExperimentTYPE) dlsym(r->lib, "fmi2SetupExperiment");
    fmi2ModeTYPE enterInit = (fmi2ModeTYPE) dlsym(r->lib, "fmi2EnterInitializationMode");
    fmi2ModeTYPE exitInit = (fmi2ModeTYPE) dlsym(r->lib, "fmi2ExitInitializationMode");
    r->terminate = (fmi2ModeTYPE) dlsym(r->lib, "fmi2Terminate");
    r->freeInstance = (fmi2FreeInstanceTYPE) dlsym(r->lib, "fmi2FreeInstance");
    r->setReal = (fmi2SetRealTYPE) dlsym(r->lib, "fmi2SetReal");
    r->getReal = (fmi2GetRealTYPE) dlsym(r->lib, "fmi2GetReal");
    if (!instantiate || !setup || !enterInit || !exitInit || !r->terminate || !r->freeInstance || !r->setReal
            || !r->getReal) {
        return fail(env, r, "the library is not an FMI 2.0 model-exchange FMU", NULL);
    }

    r->callbacks.logger = fmuLogger;
    r->callbacks.allocateMemory = calloc;
    r->callbacks.freeMemory = free;
    r->callbacks.componentEnvironment = r;
    const char *name = (*env)->GetStringUTFChars(env, fmuName, NULL);
    const char *guid = (*env)->GetStringUTFChars(env, fmuGUID, NULL);
    const char *res = (*env)->GetStringUTFChars(env, fmuResDir, NULL);
    r->instance = instantiate(name, MODEL_EXCHANGE, guid, res, &r->callbacks, 0, r->driver != NULL);
    (*env)->ReleaseStringUTFChars(env, fmuName, name);
    (*env)->ReleaseStringUTFChars(env, fmuGUID, guid);
    (*env)->ReleaseStringUTFChars(env, fmuResDir, res);
    if (!r->instance) {
        return fail(env, r, "the FMU could not be instantiated", NULL);
    }
    if (!OK(setup(r->instance, 0, 0.0, 0.0, 0, 0.0)) || !OK(enterInit(r->instance)) || !OK(exitInit(r->instance))) {
        r->freeInstance(r->instance);
        return fail(env, r, "the FMU could not be initialised", NULL);
    }
    return (jlong) (intptr_t) r;
}

JNIEXPORT jboolean JNICALL Java_com_elranex_component_fmuserver_ApproxFMUDriver_EvaluateDesignImpl(JNIEnv *env,
        jobject self, jlong theImpl, jdoubleArray inVals, jdoubleArray outVals)
{
    Record *r = (Record *) (intptr_t) theImpl;
    jsize nIn = (*env)->GetArrayLength(env, inVals);
    jsize nOut = (*env)->GetArrayLength(env, outVals);
    if (nIn > r->inCount || nOut > r->outCount) {
        logTo(r, 3, "FMU driver: more values than the driver has inputs or outputs");
        return JNI_FALSE;
    }
    double *in = (*env)->GetDoubleArrayElements(env, inVals, NULL);
    fmi2Status status = r->setReal(r->instance, r->refs, nIn, in);
    (*env)->ReleaseDoubleArrayElements(env, inVals, in, JNI_ABORT);
    if (!OK(status)) {
        return JNI_FALSE;
    }
    double *out = (*env)->GetDoubleArrayElements(env, outVals, NULL);
    status = r->getReal(r->instance, r->refs + r->inCount, nOut, out);
    (*env)->ReleaseDoubleArrayElements(env, outVals, out, 0);
    return OK(status) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_elranex_component_fmuserver_ApproxFMUDriver_DiscardImpl(JNIEnv *env, jobject self,
        jlong theImpl)
{
    release(env, (Record *) (intptr_t) theImpl);
}

JNIEXPORT jint JNICALL Java_com_elranex_component_fmuserver_ApproxFMUDriver_GetGUIDBase(JNIEnv *env, jclass cls,
        jint vOut, jlong size)
{
    return vOut ? OUTPUT_BASE : INPUT_BASE;
}
