package app.cyterel;

/**
 * Decoded measurement packet. timestamp is the local receive time in ms, set when the packet is
 * parsed.
 */
public class Measurement implements Cloneable  {
    public short sequence;
    public long timestamp;
    public int value;

    public short sample1;
    public short sample2;
    public short sample3;
    public short sample4;
    public short sample5;
    public short sample6;
    public short sample7;

    @Override
    public Measurement clone() {
        Measurement result = new Measurement();

        result.sequence = this.sequence;
        result.value = this.value;

        result.sample1 = this.sample1;
        result.sample2 = this.sample2;
        result.sample3 = this.sample3;
        result.sample4 = this.sample4;
        result.sample5 = this.sample5;
        result.sample6 = this.sample6;
        result.sample7 = this.sample7;

        result.timestamp = this.timestamp;
        return result;
    }

}
