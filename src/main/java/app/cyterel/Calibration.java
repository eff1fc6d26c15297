package app.cyterel;

public class Calibration  {

    /**
     * Only the first row of bias is checked for NaN, and it must have at least three
     * entries.
     */
    public boolean isValid() {
        return (bias != null) &&
                (matrix != null) &&
                !Double.isNaN(bias[0][0])  &&
                !Double.isNaN(bias[0][1])  &&
                !Double.isNaN(bias[0][2])  ;
    }

    public double[][] bias;
    public double[][] matrix;

    public double minY;
    public double maxY;
    public double minZ;

    public double minX;
    public double maxX;
    public double maxZ;

}
