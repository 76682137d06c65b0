// Stand-in for the host's sampling technique plug-in contract: the sample points of a plan's random variables.
package com.elranex.sdk.designdriver.techniques;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;

import java.util.List;

import org.apache.commons.math3.distribution.RealDistribution;

public interface SamplingTechnique extends DesignTechnique {
    /** One row a sample, one column a random variable of those distributions. */
    double[][] generateSamples(List<RealDistribution> distributions) throws DesignDriverException;
}
