package com.elranex.component.datamatching.utils;

import com.elranex.common.stats.Stats;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.resmgr.ResMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helper methods for statistics.
 *
 */
public final class DMStats {

    /**
     * Class used for message lookup.
     */
    private static final transient Class<DMStats> CLASS = DMStats.class;

    /**
     * Marker for "no index found".
     */
    private static final int NO_INDEX = -1;

    /**
     * Trend of a descending series.
     */
    private static final int TREND_DOWN = -1;

    /**
     * Trend of a flat series.
     */
    private static final int TREND_PLAIN = 0;

    /**
     * Trend of an ascending series.
     */
    private static final int TREND_UP = 1;

    /**
     * Hide constructor.
     */
    private DMStats() {
    }

    /**
     * Looks for peaks in the input series and returns those values
     * (i.e. values of those data points where the y data forms
     * peaks).
     *
     * @param data
     *            the input series
     * @return the found peaks
     */
    public static double[] valuesOfPeaks(double[] data) {
        // Values come back in the order of indexOfPeaks, so end points are never among them.
        return getSubset(data, indexOfPeaks(data));
    }

    /**
     * Looks for troughs in the input series and returns those values
     * (i.e. values of those data points where the y data forms
     * troughs).
     *
     * @param data
     *            the input series
     * @return the found troughs
     */
    public static double[] valuesOfTroughs(double[] data) {
        return getSubset(data, indexOfTroughs(data));
    }

    /**
     * Returns the values of the data series at the given indices.
     *
     * @param data
     *            the input series
     * @param indices
     *            the indices to pick
     * @return the picked values
     */
    public static double[] getSubset(double[] data, int[] indices) {
        double[] subset = new double[indices.length];
        for (int i = 0; i < indices.length; ++i) {
            // Indices are used as given and in the given order; each must lie within data.
            subset[i] = data[indices[i]];
        }
        return subset;
    }

    /**
     * Looks for indices of peaks in the given data series. The end
     * points of the series are not checked.
     *
     * @param data
     *            the input data series
     * @return the array of found indices
     */
    public static int[] indexOfPeaks(double[] data) {
        // Walks adjacent pairs with a three-state trend. A peak is an up step followed by a down
        // step, or an up step, a flat run, then a down step; a plateau reports its first index.
        // E.g. [1,3,2] gives [1], [1,3,3,2] gives [1], and [1,3,3,4] gives none. Index 0 and the
        // last index are never reported, and arrays shorter than 2 give an empty result.
        List<Integer> peaks = new ArrayList<Integer>();
        int peakIdx = -1;
        int trend = TREND_PLAIN;
        // Every comparison with NaN is false, so a pair containing NaN takes the down-step branch.
        for (int i = 0; i < data.length - 1; ++i) {
            /*
             * up slope?
             */
            if (data[i] < data[i + 1]) {
                switch (trend) {
                case TREND_DOWN:
                    trend = TREND_UP;
                    break;    
                case TREND_PLAIN:
                    // A flat run followed by a further rise is a step, not a peak, so its
                    // remembered start is dropped.
                    peakIdx = NO_INDEX;
                    trend = TREND_UP;
                default:
                    break;    
                }
                
            /*
             * plain?
             */
            } else if (data[i] == data[i + 1]) {
                switch (trend) {
                case TREND_DOWN:
                    // A flat run entered from a descent never yields a peak, so no candidate index
                    // is set.
                    trend = TREND_PLAIN;
                    break;    
                case TREND_UP:
                    trend = TREND_PLAIN;
                    // Remember where the flat run after a rise starts; it becomes a peak only if
                    // the next non-flat step goes down.
                    peakIdx = i;
                default:
                    break;    
                }
            
            /*
             * down slope
             */
            } else {
                switch (trend) {
                case TREND_PLAIN:
                    if (peakIdx != NO_INDEX) {
                        peaks.add(peakIdx);
                        peakIdx = NO_INDEX;
                    }
                    trend = TREND_DOWN;
                    break;
                case TREND_UP:
                    // i is the last point of the rise, the highest point between the two slopes.
                    peaks.add(i);
                    trend = TREND_DOWN;
                    break;
                default:
                    break;
                }
            }
        }
        int[] indices = new int[peaks.size()];
        for (int i = 0; i < indices.length; ++i) {
            indices[i] = peaks.get(i);
        }
        peaks.clear();
        peaks = null;
        return indices;
    }

    /**
     * Looks for indices of troughs in the given data series.
     *
     * @param data
     *            the input data series
     * @return the array of found indices
     */
    public static int[] indexOfTroughs(double[] data) {
        // Mirror of indexOfPeaks with the directions swapped: [3,1,2] gives [1], [3,1,1,2] gives
        // [1], and [3,1,1,0] gives none. End points are never reported, and pairs with NaN count
        // as down steps here too.
        ArrayList<Integer> troughs = new ArrayList<Integer>();
        int trougIdx = -1;
        int trend = TREND_PLAIN;
        for (int i = 0; i < data.length - 1; ++i) {
            /*
             * up slope?
             */
            if (data[i] < data[i + 1]) {
                switch (trend) {
                case TREND_DOWN:
                    troughs.add(i);
                    trend = TREND_UP;
                    break;
                case TREND_PLAIN:
                    if (trougIdx != NO_INDEX) {
                        troughs.add(trougIdx);
                        trougIdx = NO_INDEX;
                    }
                    trend = TREND_UP;
                default:
                    break;    
                }
                
            /*
             * plain?
             */
            } else if (data[i] == data[i + 1]) {
                switch (trend) {
                case TREND_DOWN:
                    trend = TREND_PLAIN;
                    // Remember the first index of a flat run after a descent; it is a trough only
                    // if the next non-flat step rises.
                    trougIdx = i;
                    break;    
                case TREND_UP:
                    trend = TREND_PLAIN;
                default:
                    break;    
                }
            
            /*
             * down slope
             */
            } else {
                switch (trend) {
                case TREND_PLAIN:
                    // A flat run followed by a further descent is not a trough, so its start is
                    // dropped.
                    trougIdx = NO_INDEX;
                    trend = TREND_DOWN;
                    break;
                case TREND_UP:
                    trend = TREND_DOWN;
                default:
                    break;
                }
            }
        }
        int[] indices = new int[troughs.size()];
        for (int i = 0; i < indices.length; ++i) {
            indices[i] = troughs.get(i);
        }
        troughs.clear();
        troughs = null;
        return indices;
    }

    /**
     * Looks for peaks in the input series.
     *
     * @param data
     *            the input series
     * @return the number of found peaks
     */
    public static int numberOfPeaks(double[] data) {
        return indexOfPeaks(data).length;
    }

    /**
     * Looks for troughs in the input series.
     *
     * @param data
     *            the input series
     * @return the number of found troughs
     */
    public static int numberOfTroughs(double[] data) {
        return indexOfTroughs(data).length;
    }

    /**
     * Looks for index of the maximum y values in the input
     * series (NaN values are ignored if possible).
     *
     * @param data
     *            the input series
     * @return index of max value or -1 if input data series is empty
     */
    public static int indexOfMax(double[] data) {
        if (data.length < 1) {
            return -1;
        }
        // A NaN candidate is replaced by the next element, and a NaN element never replaces a
        // number. The result points at NaN only when every element is NaN, and then it is the last
        // index. E.g. [NaN, 1, NaN] gives 1.
        int maxIdx = 0;
        for (int i = 1; i < data.length; ++i) {                        
            if (Double.isNaN(data[maxIdx])) {
                maxIdx = i;
            } else if (Double.isNaN(data[i])) {
                /*
                 * NOP: ignore NaN values
                 */
            } else {
                // Comparing the maximum with data[i] moves ties to the later index: [2,5,5] gives
                // 2.
                maxIdx = (Math.max(data[maxIdx], data[i]) == data[i]) ? i : maxIdx;
            }
        }
        return maxIdx;
    }

    /**
     * Looks for index of the minimum y values in the input
     * series (NaN values are ignored if possible).
     *
     * @param data
     *            the input series
     * @return index of min value or -1 if input data series is empty
     */
    public static int indexOfMin(double[] data) {
        if (data.length < 1) {
            return -1;
        }
        int minIdx = 0;
        for (int i = 1; i < data.length; ++i) {          
            if (Double.isNaN(data[minIdx])) {
                minIdx = i;
            } else if (Double.isNaN(data[i])) {
                /*
                 * NOP: ignore NaN values
                 */
            } else {
                // Same NaN rules as indexOfMax, and ties also go to the later index: [3,1,1] gives
                // 2.
                minIdx = (Math.min(data[minIdx], data[i]) == data[i]) ? i : minIdx;
            }
        }
        return minIdx;
    }

    /**
     * Returns the maximum absolute difference between given series.
     * The index of the pair with max abs diff can be then given by
     * maximumAbsoluteDifferenceIndex() method.
     *
     * @param a reference series
     * @param b calculated series
     * @return |a-b|max
     * @throws SDKException in case the series have different length
     */
    public static double maximumAbsoluteDifference(double[] a, double[] b)
    throws SDKException {
        // The index helper checks lengths and reads a[0], so both arrays must be non-empty.
        int pos = maximumAbsoluteDifferenceIndex(a, b);
        return Math.abs(a[pos] - b[pos]);
    }

    /**
     * Returns the minimum absolute difference between given series.
     * The index of the pair with min abs diff can be then given by
     * minimumAbsoluteDifferenceIndex() method.
     *
     * @param a reference series
     * @param b calculated series
     * @return |a-b|min
     * @throws SDKException in case the series have different length
     */    
    public static double minimumAbsoluteDifference(double[] a, double[] b)
    throws SDKException {
        int pos = minimumAbsoluteDifferenceIndex(a, b);
        return Math.abs(a[pos] - b[pos]);
    }    

    /**
     * Returns index of maximum absolute difference between given
     * series.
     *
     * @param a reference series
     * @param b calculated series
     * @return index of max(|a-b|)
     * @throws SDKException in case the series have different length
     */
    public static int maximumAbsoluteDifferenceIndex(double[] a, double[] b)
    throws SDKException {
        if (a.length != b.length) {
            String[] sLengths = new String[2];
            sLengths[0] = Integer.toString(a.length); 
            sLengths[1] = Integer.toString(b.length);

            throw new SDKException(
                ResMgr.getMessage(
                    CLASS, 60774,
                    "Arrays have different lengths: {0} != {1}", sLengths
                )
            );
        }

        // Seeded from index 0, so both arrays must be non-empty. The strict comparison keeps the
        // first of equal differences and never picks a NaN difference; if the first difference is
        // NaN, every comparison fails and 0 is returned.
        double diff = Math.abs(a[0] - b[0]);
        int maxPos = 0;
        for (int i = 0; i < a.length; ++i) {
            double t = Math.abs(a[i] - b[i]);
            if (diff < t) {
                diff = t;
                maxPos = i;
            }
        }
        return maxPos;
    }

    /**
     * Returns index of minimum absolute difference between given
     * series.
     *
     * @param a reference series
     * @param b calculated series
     * @return index of min(|a-b|)
     * @throws SDKException in case the series have different length
     */
    public static int minimumAbsoluteDifferenceIndex(double[] a, double[] b)
    throws SDKException {
        if (a.length != b.length) {
            String[] sLengths = new String[2];
            sLengths[0] = Integer.toString(a.length); 
            sLengths[1] = Integer.toString(b.length);

            throw new SDKException(
                ResMgr.getMessage(
                    CLASS, 60774,
                    "Arrays have different lengths: {0} != {1}", sLengths
                )
            );
        }

        // Same rules with the comparison reversed: the first of equal minima wins, and a NaN first
        // difference pins the result to 0.
        double diff = Math.abs(a[0] - b[0]);
        int minPos = 0;
        for (int i = 0; i < a.length; ++i) {
            double t = Math.abs(a[i] - b[i]);
            if (diff > t) {
                diff = t;
                minPos = i;
            }
        }
        return minPos;
    }

    /**
     * Returns the sum of differences (a-b).
     *
     * @param a     reference series
     * @param b     calculated series
     * @return
     *      sum of differences
     * @throws SDKException
     *      length of a and b is different
     */
    public static double sumOfDifference(double[] a, double[] b)
    throws SDKException
    {
        // Signed sum, so positive and negative differences cancel; empty arrays give 0.0. The
        // length error here carries no lengths.
        if (a.length == b.length) {
            double diff = 0.0;
            for (int i = 0; i < a.length; ++i) {
                diff += a[i] - b[i];
            }
            return diff;
        }
        throw new SDKException(ResMgr.getMessage(CLASS, 2677, ""));
    }    

    /**
     * Returns the sum of the positive differences (a-b).
     *
     * @param a     reference series
     * @param b     calculated series
     * @return
     *      sum of positive differences
     * @throws SDKException
     *      length of a and b is different
     */    
    public static double sumOfDifferenceOver(double[] a, double[] b)
    throws SDKException
    {
        if (a.length == b.length) {
            double diff = 0.0;
            for (int i = 0; i < a.length; ++i) {
                double t = a[i] - b[i];
                // A NaN difference fails t > 0.0 and adds nothing. E.g. a=[1,3], b=[2,1] gives
                // differences -1 and 2, so this returns 2.
                diff += t > 0.0 ? t : 0.0;
            }
            return diff;
        }
        throw new SDKException(ResMgr.getMessage(CLASS, 2677, ""));
    }

    /**
     * Returns the magnitude of the sum of the negative differences (a-b).
     *
     * @param a     reference series
     * @param b     calculated series
     * @return
     *      magnitude of the sum of negative differences
     * @throws SDKException
     *      length of a and b is different
     */
    public static double sumOfDifferenceUnder(double[] a, double[] b)
    throws SDKException
    {
        if (a.length == b.length) {
            double diff = 0.0;
            for (int i = 0; i < a.length; ++i) {
                double t = a[i] - b[i];
                diff += t < 0.0 ? t : 0.0;
            }
            // Negated so the result is non-negative; the same a=[1,3], b=[2,1] gives 1 here. NaN
            // differences add nothing.
            return -diff;
        }
        throw new SDKException(ResMgr.getMessage(CLASS, 2677, ""));
    }

    /**
     * Returns the area where the series lies above the bounds.
     *
     * @param coordinates  the coordinates of the reference data points
     * @param b     values in the reference data points
     * @param bounds calculated series
     * @return
     *      surface between the two series 
     * @throws SDKException
     *      length of b and bounds is different
     */
    public static double sumOfDifferenceOverArea(
        double[] coordinates,
        double[] b,
        double[] bounds)
    throws SDKException
    {
        if (b.length != bounds.length) {
            String[] sLengths = new String[2];
            sLengths[0] = Integer.toString(b.length); 
            sLengths[1] = Integer.toString(bounds.length);

            throw new SDKException(
                ResMgr.getMessage(
                    CLASS, 60774,
                    "Arrays have different lengths: {0} != {1}", sLengths
                )
            );
        }
        
        // Accumulate the area between the two series.
        double area = 0.0;

        // coordinates is indexed up to b.length - 1 without a length check, so it needs at least
        // as many elements as b.
        for (int i = 0; i < b.length - 1; ++i) {
            double t0 = b[i] - bounds[i];
            double t1 = b[i + 1] - bounds[i + 1];
            // Every contribution is multiplied by dx, so it takes the sign of the coordinate step.
            double dx = coordinates[i + 1] - coordinates[i];
           
            // Intervals entirely at or below zero add nothing, including t0 == 0 with t1 < 0. In
            // the crossing branches t0 and t1 have opposite signs, so the denominators are
            // non-zero. E.g. dx = 1, t0 = 2, t1 = -2: the crossing is at the midpoint and the
            // triangle adds 1 * 4 / 4 / 2 = 0.5.
            if (t0 >= 0.0 && t1 >= 0.0) {
                // Both values are above or on the abscissa.
                // The surface between them is trapezoid.
                area += dx * (t0 + t1) / 2.0;
            } else if (t0 > 0.0) {
                // Both data points are not above but the first one
                // is => triangle. 
                // Formula: 0.5 * base * height = 0.5 * (t0 * dx / (t0 - t1)) * t0
                area += dx * t0 * t0 / (t0 - t1) / 2.0;
            } else if (t1 > 0.0) {
                // The surface is a triangle with base in the [i,i+1 interval] and
                // height being same as the data value of the second point. The
                // base of the triangle starts and receding curve intersects
                // with the abscissa.
                // If the receding line connects points (x0;y0) and (x1;y1) then
                // the intersection of 0 is at (x2;0). We look for x2. The eq
                // of the line is then y - y0 = (y1 - y0) / (x1 - x0) * (x - x0).
                // Putting 0 and x2 in we get -y0 = (y1 - y0) / (x1 - x0) * (x2 - x0).
                // After some algebra we get x2 = x0 + (x1 - x0) * y0 / (y0 - y1).
                // Here x0 is i-th point, x1 is i+1-th, y0 is data[i] - bounds[i] and
                // y1 is data[i + 1] - bounds[i + 1].
                // The base of the triangle then can be obtained as x1 - x2.
                // And finally the area is 0.5 * (x1 - x2) * y1.
                area += (dx * t1 * t1 / (t1 - t0)) / 2.0;
            }
        }
        
        return area;
    }

    /**
     * Returns the area where the series lies below the bounds.
     *
     * @param coordinates  the coordinates of the reference data points
     * @param b     values in the reference data points
     * @param bounds calculated series
     * @return
     *      surface between the two series 
     * @throws SDKException
     *      length of b and bounds is different
     */
    public static double sumOfDifferenceUnderArea(
        double[] coordinates,
        double[] b,
        double[] bounds)
    throws SDKException
    {
        if (b.length != bounds.length) {
            String[] sLengths = new String[2];
            sLengths[0] = Integer.toString(b.length); 
            sLengths[1] = Integer.toString(bounds.length);

            throw new SDKException(
                ResMgr.getMessage(
                    CLASS, 60774,
                    "Arrays have different lengths: {0} != {1}", sLengths
                )
            );
        }
        
        // Accumulate the area between the two series.
        double area = 0.0;

        for (int i = 0; i < b.length - 1; ++i) {
            double t0 = b[i] - bounds[i];
            double t1 = b[i + 1] - bounds[i + 1];
            double dx = coordinates[i + 1] - coordinates[i];
           
            // Mirror of the area-above case for values below zero; the trapezoid term is negated
            // so it is positive for ascending coordinates. E.g. dx = 1, t0 = t1 = -1 adds 1.
            if (t0 <= 0.0 && t1 <= 0.0) {
                // Both values are under or on the abscissa.
                // The surface between them and abscissa is trapezoid.
                area += -dx * (t0 + t1) / 2.0;
            } else if (t0 < 0.0) {
                // Both data points are not under but the first one
                // is => triangle. 
                // Formula: 0.5 * base * height = 0.5 * (-t0 * dx / (t1 - t0)) * (-t0)
                area += dx * t0 * t0 / (t1 - t0) / 2.0;
            } else if (t1 < 0.0) {
                // The surface is a triangle with base in the [i,i+1 interval] and
                // height being same as the data value of the second point. The
                // base of the triangle starts and receding curve intersects
                // with the abscissa.
                // If the receding line connects points (x0;y0) and (x1;y1) then
                // the intersection of 0 is at (x2;0). We look for x2. The eq
                // of the line is then y - y0 = (y1 - y0) / (x1 - x0) * (x - x0).
                // Putting 0 and x2 in we get -y0 = (y1 - y0) / (x1 - x0) * (x2 - x0).
                // After some algebra we get x2 = x0 + (x1 - x0) * y0 / (y0 - y1).
                // Here x0 is i-th point, x1 is i+1-th, y0 is data[i] - bounds[i] and
                // y1 is data[i + 1] - bounds[i + 1].
                // The base of the triangle then can be obtained as x1 - x2.
                // And finally the area is 0.5 * (x1 - x2) * (-y1).
                area += (dx * t1 * t1 / (t0 - t1)) / 2.0;
            }
        }

        // Contributions carry the sign of dx, so descending coordinates make the sum negative; the
        // absolute value returns its magnitude.
        return area < 0.0 ? -area : area;
    }

    /**
     * Returns the sum of squared differences (a-b)^2. 
     * 
     * @param a reference series
     * @param b calculated series
     * @return sum((a-b)^2)
     * @throws SDKException in case the series have different length
     */
    public static double sumOfDifferenceSquared(double[] a, double[] b)
    throws SDKException {
        if (a.length != b.length) {
            String[] sLengths = new String[2];
            sLengths[0] = Integer.toString(a.length); 
            sLengths[1] = Integer.toString(b.length);

            throw new SDKException(
                ResMgr.getMessage(
                    CLASS, 60774,
                    "Arrays have different lengths: {0} != {1}", sLengths
                )
            );
        }

        double diff = 0.0;
        for (int i = 0; i < a.length; ++i) {
            // A NaN in either series makes the sum NaN; empty arrays give 0.0.
            diff += Math.pow((a[i] - b[i]), 2.0);
        }
        return diff;
    }

    /**
     * Returns covariance between two series of data (a and b). 
     * 
     * @param a     reference series
     * @param b     calculated series
     * @return
     *      covariance of a and b
     * @throws SDKException
     *      length of a and b is different
     */
    public static double covariance(double[] a, double[] b)
    throws SDKException
    {
        if (a.length != b.length) {
            String[] sLengths = new String[2];
            sLengths[0] = Integer.toString(a.length); 
            sLengths[1] = Integer.toString(b.length);

            throw new SDKException(
                ResMgr.getMessage(
                    CLASS, 60774,
                    "Arrays have different lengths: {0} != {1}", sLengths
                ));
        }
        
        double meanA = Stats.mean(a); 
        double meanB = Stats.mean(b);
        
        double cov = 0.0;
        for (int i = 0; i < a.length; ++i)
        {   
            cov += (a[i] - meanA) * (b[i] - meanB);
        }
        // Divides by n, the population form, not n - 1. E.g. a=[1,3], b=[2,6]: means 2 and 4,
        // products 2 and 2, covariance 4 / 2 = 2.
        cov /= a.length;
        return cov;
    }

    /**
     * Returns correlation coefficient between two series a and b. 
     * 
     * @param a     reference series
     * @param b     calculated series
     * @return
     *      correlation of a and b
     * @throws SDKException
     *      length of a and b is different
     */
    public static double correlation(double[] a, double[] b)
    throws SDKException
    {
        double cov = covariance(a, b);
        
        double stdDevA = Stats.stdDev(a);
        double stdDevB = Stats.stdDev(b);
        
        // Double division does not throw: a zero standard deviation gives NaN or an infinity.
        // Lengths were already checked in covariance.
        return cov / (stdDevA * stdDevB);
    }

    /**
     * Returns Russell magnitude of the input series.
     * 
     * @param a     reference series
     * @param b     calculated series
     * @return
     *      Russell magnitude of a and b
     * @throws SDKException
     *      length of a and b is different
     */
    public static double russellMagnitude(double[] a, double[] b)
    throws SDKException
    {
        if (a.length != b.length) {
            String[] sLengths = new String[2];
            sLengths[0] = Integer.toString(a.length); 
            sLengths[1] = Integer.toString(b.length);

            throw new SDKException(
                ResMgr.getMessage(
                    CLASS, 60774,
                    "Arrays have different lengths: {0} != {1}", sLengths
                ));
        }
        
        double den = 0.0;
        double z1Sqr = 0.0;
        double z2Sqr = 0.0;
        double a1a2 = 0.0;
        
        for (int i = 0; i < a.length; ++i)
        {
            z1Sqr += Math.pow(a[i], 2.0);
            z2Sqr += Math.pow(b[i], 2.0);
        }
        // Only the sums of squares are used. argCos is (|a|² - |b|²) / (|a| |b|) and the result is
        // ±log10(1 + |argCos|), negative when a has the larger or equal sum of squares. E.g.
        // a=[2], b=[1]: sums 4 and 1, den 2, argCos 1.5, result -log10(2.5) ≈ -0.398. An all-zero
        // series makes den zero, giving NaN or an infinity.
        den = Math.sqrt(z1Sqr * z2Sqr);
        double argCos = (z1Sqr - z2Sqr) / den;
        return (z1Sqr - z2Sqr) >= 0.0
            ? -Math.log(1.0 + Math.abs(argCos)) / Math.log(10.0)
            : Math.log(1.0 + Math.abs(argCos)) / Math.log(10.0);
    }

    /**
     * Returns Russell phase of the input series.
     * 
     * @param a     reference series
     * @param b     calculated series
     * @return
     *      phase difference
     * @throws SDKException
     *      length of a and b is different
     */
    public static double russellPhase(double[] a, double[] b)
    throws SDKException
    {
        if (a.length != b.length) {
            String[] sLengths = new String[2];
            sLengths[0] = Integer.toString(a.length); 
            sLengths[1] = Integer.toString(b.length);

            throw new SDKException(
                ResMgr.getMessage(
                    CLASS, 60774,
                    "Arrays have different lengths: {0} != {1}", sLengths
                ));
        }
        
        double den = 0.0;
        double z1Sqr = 0.0;
        double z2Sqr = 0.0;
        double a1a2 = 0.0;
        double argCos = 0.0;
        
        for (int i = 0; i < a.length; ++i) {
            z1Sqr += Math.pow(a[i], 2.0);
            z2Sqr += Math.pow(b[i], 2.0);
            a1a2 += a[i] * b[i];
        }
        den = Math.sqrt(z1Sqr * z2Sqr);
        // Cosine of the angle between a and b; acos / π maps it to [0, 1]: 0 for the same
        // direction, 0.5 for orthogonal, 1 for opposite. E.g. a=[1,0], b=[0,1] gives 0.5. An
        // all-zero series gives 0 / 0, which is NaN.
        argCos = a1a2 / den;
        
        return Math.acos(argCos) / Math.PI;
    }

    /**
     * Returns russellComprehensive of the input series.
     * 
     * @param a     reference series
     * @param b     calculated series
     * @return
     *      russellComprehensive
     * @throws SDKException
     *      length of a and b is different
     */
    public static double russellComprehensive(double[] a, double[] b)
    throws SDKException
    {
        // Each Russell call checks the lengths, so a mismatch throws from russellMagnitude first.
        // The result is sqrt(π/4 · (RM² + RP²)); e.g. RM = 0, RP = 0.5 gives sqrt(0.19635) ≈
        // 0.443.
        double sqr = Math.pow((russellMagnitude(a, b)), 2.0)
            + Math.pow((russellPhase(a, b)), 2.0);
        sqr *= Math.PI / 4.0;
        return Math.sqrt(sqr);
    }

    /**
     * Returns the ||(1-a/b)||^2 norm between two series of data (a and b).
     * 
     * @param a reference series
     * @param b calculated series
     * @return ||(1-a/b)||^2 norm of a and b
     * @throws SDKException in case the series have different length
     */
    public static double relativeErrorNorm(double[] a, double[] b)
    throws SDKException
    {
        if (a.length != b.length) {
            throw new SDKException(ResMgr.getMessage(CLASS, 2677, ""));
        }
        
        double f1 = 0.0;        
        // This is the plain sum of squared relative errors, with no square root: a=[2], b=[4]
        // gives (1 - 0.5)² = 0.25.
        for (int i = 0; i < a.length; ++i) {
            double expr = Math.pow((1.0 - a[i]/b[i]), 2.0);
            // Only NaN terms are skipped, such as a[i] = b[i] = 0; b[i] = 0 with a[i] ≠ 0 gives an
            // infinite term, which is kept.
            if (!Double.isNaN(expr)) {
                f1 += expr;
            }
        }
        return f1;
    }
}
