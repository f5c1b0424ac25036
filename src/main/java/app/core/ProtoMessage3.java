/*
 * Generated protobuf-lite message with two int fields and a string label, whose static block
 * registers its default instance.
 */
package app.core;

public final class ProtoMessage3 extends GeneratedMessageBase {

	private int version;

	private int mode;

	private String label = "";

	private final static ProtoMessage3 DEFAULT_INSTANCE;

	/**
	 * Dispatches on paramInt minus one: 1 returns byte 1, 3 the message info, 4 a new instance, 5
	 * a builder and 6 the default instance; any other value returns null.
	 */
	@Override
	public final Object dynamicMethod(int paramInt) {
		int i = paramInt - 1;
		if (i != 0) {
			if (i != 2) {
				if (i != 3) {
					if (i != 4) {
						if (i != 5) {
							return null;
						}
						return DEFAULT_INSTANCE;
					}
					return new MessageBuilder(DEFAULT_INSTANCE);
				}
				return new ProtoMessage3();
			}
			Object[] arrayOfObject = {"", "", EnumVerifiers.DEFAULT, ""};
			ProtoMessage3 instance = DEFAULT_INSTANCE;
			return new RawMessageInfo(instance, "", arrayOfObject);
		}
		byte b = 1;
		return Byte.valueOf(b);
	}

	static {
		ProtoMessage3 instance = new ProtoMessage3();
		DEFAULT_INSTANCE = instance;
		GeneratedMessageBase.registerDefaultInstance(ProtoMessage3.class, instance);
	}

}
