/*
 * Builds a 12-byte frame that carries a pair of 16-bit values, a parameter id and its value. They
 * follow the 6-byte head of magic, command byte, id and length, and a checksum over the first 10
 * bytes closes the frame.
 */
package app.cyterel;

class ShortPairCommand extends PacketCommand {

	@Override
	public byte getCommandCode() {
		return (byte)2;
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
		payload[index++] = lowByte( paramId );
		payload[index++] = highByte( paramId );
		payload[index++] = lowByte( paramValue );
		payload[index++] = highByte( paramValue );

		// The checksum stops at byte 10, so it covers both parameters but not the two slots it is
		// written into.
		short sum = checksum( payload, 0, 10 );
		payload[index++] = lowByte( sum );
		payload[index++] = highByte( sum );

		return payload;
	}

	public short paramId;
	public short paramValue;

	public ShortPairCommand ( short paramId, short paramValue ) {
		super();
		// This command alone changes commandCode, which is then written as byte 2 of the payload.
		header.commandCode = (byte)0x02;

		this.paramId = paramId;
		this.paramValue = paramValue;
	}
}
