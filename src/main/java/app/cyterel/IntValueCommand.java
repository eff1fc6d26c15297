/*
 * Builds a 12-byte frame and reports command code 8. The frame holds a 6-byte head (magic, command
 * byte, id, length), then one integer value in two bytes, two zero bytes, and a checksum over the
 * first 10 bytes.
 */
package app.cyterel;

class IntValueCommand extends PacketCommand {

	@Override
	public byte getCommandCode() {
		return (byte)8;
	}

	@Override
	public short getDataLength() {
		return (short)(12);
	}

	@Override
	public byte [] getPayload() {
		short numBytes = (short)(12);

		byte payload[] = new byte[numBytes];

		int index = 0;
		payload[index++] = lowByte( header.magic );
		payload[index++] = highByte( header.magic );
		payload[index++] = header.commandCode;
		payload[index++] = header.id;
		payload[index++] = lowByte( (short)(12) );
		payload[index++] = highByte( (short)(12) );
		// Only the low 16 bits of the int are sent, so 0x12345 goes out as 0x2345.
		payload[index++] = lowByte( (short)(this.payload) );
		payload[index++] = highByte( (short)(this.payload) );
		payload[index++] = 0;
		payload[index++] = 0;

		short sum = checksum( payload, 0, 10 );
		payload[index++] = lowByte( sum );
		payload[index++] = highByte( sum );

		return payload;
	}

	public int payload;

	public IntValueCommand ( int payload ) {
		super();

		this.payload = payload;
	}
}
