package app.cyterel;

class FrameHeader {

	byte addressHi;
	byte addressLo;
	short sequence;
	short magic;

	public FrameHeader () {
		// The address bytes and sequence start at zero; only magic is preset.
		this.magic = (short)0xcc33;
	}

}
