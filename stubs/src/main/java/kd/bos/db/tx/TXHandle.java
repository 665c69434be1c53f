// Stand-in for the Kingdee Cosmic platform (kd.bos): a transaction on the stand-in database. Closing commits it,
// or rolls it back when it was marked; a joined handle leaves that to the transaction it joined.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.standin.Db;

public class TXHandle implements AutoCloseable {
	private final TXHandle joined;
	private Connection connection;
	private boolean rollback;

	TXHandle(TXHandle joined) {
		this.joined = joined;
		if (joined == null) {
			try {
				connection = Db.open();
				connection.setAutoCommit(false);
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			Db.transactions().push(this);
		}
	}

	public Connection connection() {
		return joined == null ? connection : joined.connection();
	}

	public void markRollback() {
		if (joined != null) {
			joined.markRollback();
		}
		rollback = true;
	}

	@Override
	public void close() {
		if (joined != null || connection == null) {
			return;
		}
		Db.transactions().remove(this);
		try {
			if (rollback) {
				connection.rollback();
			} else {
				connection.commit();
			}
			connection.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			connection = null;
		}
	}
}
