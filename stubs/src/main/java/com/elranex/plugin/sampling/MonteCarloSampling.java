// Stand-in for the host's Monte Carlo sampling technique plug-in: seeded simple random samples of the random variables (Apache Commons Math).
package com.elranex.plugin.sampling;

import com.elranex.frameworks.designdriver.techniques.OptionImpl;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.techniques.AbstractDesignTechnique;
import com.elranex.sdk.designdriver.techniques.SamplingTechnique;
import com.elranex.sdk.vars.Value;

import java.util.List;

import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.random.MersenneTwister;

public class MonteCarloSampling extends AbstractDesignTechnique implements SamplingTechnique {
    static final String SAMPLES = "Number of Samples";
    static final String SEED = "Random Seed";

    public MonteCarloSampling() {
        addOption(new OptionImpl(SAMPLES, Value.INTEGER, "100"));
        addOption(new OptionImpl(SEED, Value.INTEGER, "1"));
    }

    /** Each value is the inverse distribution of a uniform draw; the same seed gives the same samples. */
    public double[][] generateSamples(List<RealDistribution> distributions) throws DesignDriverException {
        int n = getOption(SAMPLES).getAsInt();
        if (n < 1) {
            throw new DesignDriverException(SAMPLES + " must be at least 1");
        }
        MersenneTwister random = new MersenneTwister(getOption(SEED).getAsLong());
        double[][] samples = new double[n][distributions.size()];
        for (double[] sample : samples) {
            for (int i = 0; i < sample.length; i++) {
                double p;
                do {
                    p = random.nextDouble();
                } while (p == 0);
                sample[i] = distributions.get(i).inverseCumulativeProbability(p);
            }
        }
        return samples;
    }
}
