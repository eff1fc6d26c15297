/*
 * Holds one decoded extended frame: the base measurement fields plus three more signed 16-bit
 * samples. clone builds a new ExtendedMeasurement and copies every field, so the reader can hand
 * out independent snapshots.
 */
package app.cyterel;

public class ExtendedMeasurement extends Measurement {
    public short sample8;
    public short sample9;
    public short sample10;

    @Override
    public Measurement clone() {
        ExtendedMeasurement result = new ExtendedMeasurement();

        result.sequence = this.sequence;
        result.value = this.value;

        result.x1 = this.x1;
        result.y1 = this.y1;
        result.z1 = this.z1;
        result.x2 = this.x2;
        result.y2 = this.y2;
        result.z2 = this.z2;
        result.sample7 = this.sample7;
        result.sample8 = this.sample8;
        result.sample9 = this.sample9;
        result.sample10 = this.sample10;

        result.timestamp = this.timestamp;
        return result;
    }
}
