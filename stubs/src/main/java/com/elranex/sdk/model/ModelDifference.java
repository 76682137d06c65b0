// Stand-in for the host's record of one difference between two models.
package com.elranex.sdk.model;

public class ModelDifference {
    private final DtElementPath yourPath;
    private final DtElementPath theirPath;
    private final Object theirValue;
    private final Object yourValue;
    private final int type;
    private final Exception error;

    public ModelDifference(DtElementPath yourPath, DtElementPath theirPath, Object theirValue, Object yourValue,
            int type, Exception error) {
        this.yourPath = yourPath;
        this.theirPath = theirPath;
        this.theirValue = theirValue;
        this.yourValue = yourValue;
        this.type = type;
        this.error = error;
    }

    public int getType() {
        return type;
    }

    public Object getTheirValue() {
        return theirValue;
    }

    public Object getYourValue() {
        return yourValue;
    }

    public Exception getError() {
        return error;
    }
}
