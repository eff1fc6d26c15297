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

        result.sample1 = this.sample1;
        result.sample2 = this.sample2;
        result.sample3 = this.sample3;
        result.sample4 = this.sample4;
        result.sample5 = this.sample5;
        result.sample6 = this.sample6;
        result.sample7 = this.sample7;
        result.sample8 = this.sample8;
        result.sample9 = this.sample9;
        result.sample10 = this.sample10;

        result.timestamp = this.timestamp;
        return result;
    }
}
