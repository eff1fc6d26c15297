package app.cyterel;

public class Calibration  {

    /**
     * Only the first row of covariance is checked for NaN, and it must have at least three
     * entries.
     */
    public boolean isValid() {
        return (covariance != null) &&
                (transform != null) &&
                !Double.isNaN(covariance[0][0])  &&
                !Double.isNaN(covariance[0][1])  &&
                !Double.isNaN(covariance[0][2])  ;
    }

    public double[][] covariance;
    public double[][] transform;

    public double scale;
    public double slope;
    public double bias;

    public double gain;
    public double offset;
    public double factor;

}
