// Stand-in for the Kingdee Cosmic platform (kd.bos): transactions on the stand-in database.
package kd.bos.db.tx;

public class TX {

	public static TXHandle requiresNew(String name) {
		return new TXHandle();
	}

	public static TXHandle required() {
		return new TXHandle();
	}
}
