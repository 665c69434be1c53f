// Stand-in for the Kingdee Cosmic platform (kd.bos): transactions on the stand-in database.
package kd.bos.db.tx;

import kd.bos.standin.Db;

public class TX {

	public static TXHandle requiresNew(String name) {
		return new TXHandle(null);
	}

	public static TXHandle requiresNew() {
		return new TXHandle(null);
	}

	public static TXHandle required(String name) {
		return new TXHandle(Db.transactions().peek());
	}

	public static TXHandle required() {
		return required(null);
	}
}
