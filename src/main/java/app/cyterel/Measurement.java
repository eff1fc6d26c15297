/*
 * Holds one decoded frame: a 16-bit sequence, a 32-bit value, seven signed 16-bit samples and the
 * local receive time in ms. clone copies the fields into a new object without calling
 * Object.clone.
 */
package app.cyterel;

public class Measurement implements Cloneable  {
    public short sequence;
    public long timestamp;
    public int value;

    public short x1;
    public short y1;
    public short z1;
    public short x2;
    public short y2;
    public short z2;
    public short sample7;

    @Override
    public Measurement clone() {
        Measurement result = new Measurement();

        result.sequence = this.sequence;
        result.value = this.value;

        result.x1 = this.x1;
        result.y1 = this.y1;
        result.z1 = this.z1;
        result.x2 = this.x2;
        result.y2 = this.y2;
        result.z2 = this.z2;
        result.sample7 = this.sample7;

        result.timestamp = this.timestamp;
        return result;
    }

}
