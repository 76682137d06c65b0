// Stand-in for the host's results processor of a reliability plan: the summary of each response's reliability results.
package com.elranex.frameworks.designdriver.utils;

import com.elranex.frameworks.designdriver.plan.RandomPlanImpl;
import com.elranex.frameworks.designdriver.plan.ReliabilityPlanImpl;
import com.elranex.frameworks.designdriver.plan.ReliabilityPlanResults;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.plan.ResultsProcessor;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RBDResultsProcessor implements ResultsProcessor {
    private ReliabilityPlanImpl plan;

    public void initialize(DesignPlan plan) {
        this.plan = (ReliabilityPlanImpl) plan;
    }

    public String getResultsParameterTag() {
        return ReliabilityPlanImpl.RESULTS_PARAMETER;
    }

    /** A line a response: its reliability results as the technique set them. */
    public void execute() throws DesignDriverException {
        ReliabilityPlanResults r = (ReliabilityPlanResults) plan.getPlanResults();
        StringBuilder s = new StringBuilder(heading(plan, "Reliability analysis") + ": "
                + r.getNumberOfRuns() + " sub-flow run(s)");
        for (Map.Entry<String, Map<String, Double>> e : r.getReliabilityHash().entrySet()) {
            s.append('\n').append(line(e.getKey(), e.getValue()));
        }
        plan.writeResults(getResultsParameterTag(), s.toString());
    }

    /** What was run and by which technique (its display name). */
    static String heading(RandomPlanImpl plan, String what) {
        String name = plan.getTechnique().getName();
        try {
            name = MetaModelManager.instance().lookupMetaModel(name).getDisplayName();
        } catch (MetaModelException e) {
            // the plug-in's name stands
        }
        return what + " by " + name;
    }

    /** "name: statistic = value, ..." with four decimals. */
    static String line(String name, Map<String, Double> stats) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Double> e : stats.entrySet()) {
            parts.add(e.getKey() + " = " + String.format(Locale.ROOT, "%.4f", e.getValue()));
        }
        return name + ": " + String.join(", ", parts);
    }
}
