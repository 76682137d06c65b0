// Stand-in for the host's results provider: the rows of a request's variables, taken from the contexts of finished runs.
package com.elranex.sdk.frapi;

import com.elranex.sdk.frapi.event.ResultEvent;
import com.elranex.sdk.frapi.event.ResultListener;
import com.elranex.sdk.frapi.event.ResultStatusEvent;
import com.elranex.sdk.frapi.exception.ResultException;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResultProvider {
    private final ResultRequest request;
    private final FiperResultSet resultSet = new FiperResultSet();
    private final List<ResultListener> listeners = new CopyOnWriteArrayList<>();

    public ResultProvider(ResultRequest request) {
        this.request = request;
    }

    public ResultRequest getResultRequest() {
        return request;
    }

    public FiperResultSet getResultSet() {
        return resultSet;
    }

    public void addResultListener(ResultListener l) {
        listeners.add(l);
    }

    public void removeResultListener(ResultListener l) {
        listeners.remove(l);
    }

    /** Adds a finished run: a row of copies of the requested scalars' values in its context; listeners hear of it. */
    public void addRun(Context context) throws ResultException {
        Map<VariableDescriptor, Object> row = new HashMap<>();
        for (VariableDescriptor d : request.getComponentDescriptor().getVariableDescriptorList()) {
            try {
                row.put(d, ((ScalarVariable) VariableUtil.findVariable(context, d.getPath())).getValueObj().copy());
            } catch (VariableException | ClassCastException e) {
                // a variable that the run does not have gives no value
            }
        }
        resultSet.add(row);
        for (ResultListener l : new ArrayList<>(listeners)) {
            l.resultEvent(new ResultEvent());
        }
    }

    /** Marks the results complete (the job ended); listeners hear of it. */
    public void setComplete() throws ResultException {
        resultSet.setComplete();
        for (ResultListener l : new ArrayList<>(listeners)) {
            l.resultStatusEvent(new ResultStatusEvent(ResultStatusEvent.COMPLETE));
        }
    }
}
