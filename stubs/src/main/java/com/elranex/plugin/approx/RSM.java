// Stand-in for the host's response-surface technique plug-in: a least-squares polynomial of the order its PolynomialOrder option gives.
package com.elranex.plugin.approx;

import com.elranex.sdk.approximation.ApproximationPanel;
import com.elranex.sdk.approximation.SamplingApproximationTechnique;
import com.elranex.sdk.model.AssocList;
import com.elranex.sdk.vars.VariableCollection;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.List;

public class RSM extends SamplingApproximationTechnique {
    public static final String ORDER = "PolynomialOrder";

    public List<String> getOptionNames() {
        return List.of(ORDER);
    }

    /** Every monomial of total degree up to the order: (n + order)! / (n! order!), 6 for a quadratic in 2 inputs. */
    private static int terms(int n, int order) {
        long c = 1;
        for (int i = 1; i <= order; i++) {
            c = c * (n + i) / i;
        }
        return (int) c;
    }

    public int getMinimumNumberOfDesigns(AssocList inputs, VariableCollection properties) {
        try {
            return terms(inputs.expandArrays().size(), properties.getScalarByTag(ORDER).getValueObj().getAsInt());
        } catch (VariableException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    protected int getNumberOfTerms(int nInputs) {
        return terms(nInputs, getInt(ORDER));
    }

    /** 1, x1..xn, then the monomials of each higher degree (x1^2, x1 x2, ..., xn^2, ...). */
    protected double[] basis(double[] x) {
        List<Double> b = new ArrayList<>();
        for (int degree = 0; degree <= getInt(ORDER); degree++) {
            monomials(b, x, 0, degree, 1);
        }
        double[] d = new double[b.size()];
        for (int i = 0; i < d.length; i++) {
            d[i] = b.get(i);
        }
        return d;
    }

    private static void monomials(List<Double> b, double[] x, int from, int degree, double product) {
        if (degree == 0) {
            b.add(product);
            return;
        }
        for (int i = from; i < x.length; i++) {
            monomials(b, x, i, degree - 1, product * x[i]);
        }
    }

    @Override
    public ApproximationPanel getTechniqueOptionsPanel() {
        return new OptionsPanel(this).choice("Polynomial order:", ORDER, 1, "1 - Linear", "2 - Quadratic",
                "3 - Cubic", "4 - Quartic");
    }
}
