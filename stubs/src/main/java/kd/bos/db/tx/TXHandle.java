// Stand-in for the Kingdee Cosmic platform (kd.bos): a transaction of its own on the stand-in database, on the
// thread's stack of transactions while it is open. Closing commits it, or rolls it back when it was marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.standin.Db;

public class TXHandle implements AutoCloseable {
	private Connection connection;
	private boolean rollback;

	TXHandle() {
		try {
			connection = Db.open();
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		Db.transactions().push(this);
	}

	public Connection connection() {
		return connection;
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		if (connection == null) {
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
