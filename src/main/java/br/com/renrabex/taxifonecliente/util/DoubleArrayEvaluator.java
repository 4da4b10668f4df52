package br.com.renrabex.taxifonecliente.util;

import android.animation.TypeEvaluator;

/**
 * Interpolates two double arrays element by element (e.g. a {lat, lng} pair for a moving marker).
 */
public class DoubleArrayEvaluator implements TypeEvaluator<double[]> {

    @Override
    public double[] evaluate(float fraction, double[] startValue, double[] endValue) {
        double[] result = new double[startValue.length];
        for (int i = 0; i < startValue.length; i++) {
            result[i] = startValue[i] + fraction * (endValue[i] - startValue[i]);
        }
        return result;
    }
}
