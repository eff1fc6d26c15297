/*
 * Base for outgoing command frames. The constructor fills a header with a fixed magic value, the
 * next id from a shared counter, and the subclass's code and length, calling those abstract
 * methods before subclass fields are initialised.
 */
package app.cyterel;

abstract class PacketCommand {

    public FrameHeader header;

    public PacketCommand() {
        header = new FrameHeader();

        header.magic = 0x33CC;
        header.id = sequenceCounter++;
        header.commandCode = getCommandCode();
        header.length = getDataLength();
    }

    /**
     * Sums the bytes as unsigned values modulo 65536; for example, bytes FF and 02 give 0x0101.
     */
    static short checksum(byte[] data, int start, int bytes)  {
        int check = 0;
        int i = 0;
        while(i < bytes) {
            check = (check + (data[i + start] & 0xff)) & 0xffff;
            i++;
        }

        return (short)(check & 0xffff);
    }

    static byte sequenceCounter = 1;

    public abstract byte[] getPayload();
    public abstract byte getCommandCode();
    public abstract short getDataLength();

    static byte highByte(short value) {
        return (byte)((value & 0xFF00) >> 8);
    }

    static byte lowByte(short value) {
        return (byte)(value & 0xFF);
    }
}
