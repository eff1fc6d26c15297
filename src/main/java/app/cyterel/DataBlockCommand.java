/*
 * Builds a fixed 2060-byte frame that carries one 2048-byte block of data tagged with an offset.
 * getPayload writes a 10-byte head (magic, command byte, id, length, offset, two zero bytes), then
 * the block, then a two-byte checksum over everything before it.
 */
package app.cyterel;

class DataBlockCommand extends PacketCommand {

	@Override
	public byte getCommandCode() {
		return (byte)7;
	}

	@Override
	public short getDataLength() {
		return (short)(2060);
	}

	@Override
	public byte [] getPayload() {
		short numBytes = (short)(2060);

		byte payload[] = new byte[numBytes];

		int index = 0;
		payload[index++] = lowByte( header.magic );
		payload[index++] = highByte( header.magic );
		payload[index++] = header.commandCode;
		payload[index++] = header.id;
		payload[index++] = lowByte( (short)(2060) );
		payload[index++] = highByte( (short)(2060) );
		// The offset is narrowed to 16 bits, so an offset of 70000 goes out as 4464.
		payload[index++] = lowByte( (short)(offset) );
		payload[index++] = highByte( (short)(offset) );
		payload[index++] = 0;
		payload[index++] = 0;
		// fixed 2048-byte block, zero-padded past the end of the data
		for ( int i = 0; i < (2048); i++ ) {
			// Null data gives an all-zero block, and any bytes past the first 2048 are dropped.
			if (data != null && i<data.length)
			{
				payload[index++] = data[i];
			}
			else
			{
				payload[index++] = 0;
			}
		}

		short sum = checksum( payload, 0, 2058 );
		payload[index++] = lowByte( sum );
		payload[index++] = highByte( sum );

		return payload;
	}

	byte[] data;
	int offset;

	public DataBlockCommand ( byte[] data, int offset ) {
		super();

		this.data = data;
		this.offset = offset;
	}
}
