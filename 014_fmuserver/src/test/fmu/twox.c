/* A tiny FMI 2.0 model-exchange FMU for the driver's example and tests: y = 2x (x value reference 0, y 1000000). */
#include <stdlib.h>

typedef struct {
    void (*logger)(void *env, const char *instance, int status, const char *category, const char *message, ...);
    void *(*allocateMemory)(size_t count, size_t size);
    void (*freeMemory)(void *obj);
    void (*stepFinished)(void *env, int status);
    void *componentEnvironment;
} Callbacks;

typedef struct {
    double x;
    Callbacks callbacks;
} Model;

#define X_REF 0
#define Y_REF 1000000

void *fmi2Instantiate(const char *name, int type, const char *guid, const char *resources, const Callbacks *callbacks,
        int visible, int loggingOn)
{
    if (type != 0) { /* model exchange only */
        return NULL;
    }
    Model *m = calloc(1, sizeof(Model));
    m->callbacks = *callbacks;
    return m;
}

int fmi2SetupExperiment(void *c, int toleranceDefined, double tolerance, double start, int stopDefined, double stop)
{
    return 0;
}

int fmi2EnterInitializationMode(void *c)
{
    return 0;
}

int fmi2ExitInitializationMode(void *c)
{
    return 0;
}

int fmi2Terminate(void *c)
{
    return 0;
}

void fmi2FreeInstance(void *c)
{
    free(c);
}

static int unknown(Model *m, unsigned int vr)
{
    m->callbacks.logger(m->callbacks.componentEnvironment, "twox", 3, "logStatusError", "no such variable: %u", vr);
    return 3;
}

int fmi2SetReal(void *c, const unsigned int vr[], size_t n, const double value[])
{
    Model *m = c;
    for (size_t i = 0; i < n; i++) {
        if (vr[i] != X_REF) {
            return unknown(m, vr[i]);
        }
        m->x = value[i];
    }
    return 0;
}

int fmi2GetReal(void *c, const unsigned int vr[], size_t n, double value[])
{
    Model *m = c;
    for (size_t i = 0; i < n; i++) {
        if (vr[i] == X_REF) {
            value[i] = m->x;
        } else if (vr[i] == Y_REF) {
            value[i] = 2 * m->x;
        } else {
            return unknown(m, vr[i]);
        }
    }
    return 0;
}
