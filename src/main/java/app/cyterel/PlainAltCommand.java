/*
 * Builds the minimal 8-byte frame and reports command code 10. The frame holds magic, command
 * byte, id and length, followed by a checksum over those first six bytes. It carries no data, so
 * the constructor takes no arguments.
 */
package app.cyterel;

class PlainAltCommand extends PacketCommand {

	@Override
	public byte getCommandCode() {
		return (byte)10;
	}

	@Override
	public short getDataLength() {
		return (short)(8);
	}

	@Override
	public byte [] getPayload() {
		short numBytes = (short)(8);

		byte payload[] = new byte[numBytes];

		int index = 0;
		payload[index++] = lowByte( header.magic );
		payload[index++] = highByte( header.magic );
		payload[index++] = header.commandCode;
		payload[index++] = header.id;
		payload[index++] = lowByte( (short)(8) );
		payload[index++] = highByte( (short)(8) );

		short sum = checksum( payload, 0, 6 );
		payload[index++] = lowByte( sum );
		payload[index++] = highByte( sum );

		return payload;
	}

	public PlainAltCommand () {
		super();

	}
}
