package app.cyterel;

/**
 * Pairs a byte block with a no-reply flag; the array is stored, not copied.
 */
class ReceivedChunk {
    byte[] data;
    boolean noReply;

    ReceivedChunk(byte[] _data, boolean _noReply) {
        data = _data;
        noReply = _noReply;
    }
}
