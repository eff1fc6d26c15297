package app.cyterel;

class FrameHeader {

	byte commandCode;
	byte id;
	short length;
	short magic;

	public FrameHeader () {
		// The command code, id and length start at zero; only magic is preset.
		this.magic = (short)0xcc33;
	}

}
