// Stand-in for the host's plan results: each parameter's values over the successful runs, the failed runs, the start.
package com.elranex.frameworks.designdriver.plan;

import com.elranex.common.utils.DoubleArrayList;
import com.elranex.common.utils.IntegerArrayList;
import com.elranex.sdk.designdriver.plan.PlanResults;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlanResultsImpl implements PlanResults {
    private final LinkedHashMap<String, DoubleArrayList> values = new LinkedHashMap<>();
    private IntegerArrayList failed = new IntegerArrayList();
    private int runs;
    private Date start;

    public HashMap<String, DoubleArrayList> getRunResults() {
        return values;
    }

    public DoubleArrayList getRunResults(String name) {
        return values.get(name);
    }

    public IntegerArrayList getFailedRuns() {
        return failed;
    }

    public int getNumberOfRuns() {
        return runs;
    }

    public Date getStartTime() {
        return start;
    }

    public void setStartTime(Date start) {
        this.start = start;
    }

    /** Forgets the runs of an earlier execution. */
    void clearRuns() {
        values.clear();
        failed = new IntegerArrayList();
        runs = 0;
    }

    /** A successful run with these parameter values. */
    void addRun(Map<String, Double> run) {
        runs++;
        for (Map.Entry<String, Double> e : run.entrySet()) {
            values.computeIfAbsent(e.getKey(), k -> new DoubleArrayList()).add(e.getValue());
        }
    }

    /** A failed run; it gets the next run number. */
    void addFailedRun() {
        failed.add(++runs);
    }

    private final LinkedHashMap<String, Map<String, Double>> resultHash = new LinkedHashMap<>();

    /** Each result parameter's statistics by name (e.g. a response's "Mean"), as a results processor set them. */
    public Map<String, Map<String, Double>> getResultParameterHash() {
        return resultHash;
    }
}
