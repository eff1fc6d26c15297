package app.cyterel;

/**
 * Pairs a byte block with a completion flag; the array is stored, not copied.
 */
class ReceivedChunk {
    byte[] data;
    boolean complete;

    ReceivedChunk(byte[] _data, boolean _complete) {
        data = _data;
        complete = _complete;
    }
}
