// Stand-in support (kd.bos.standin): the in-memory H2 database behind kd.bos.db. At first use it creates the tables
// of the schema files: this project's own (pom-schema.sql) and the other apps' (standin-schema.sql).
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TXHandle;

public final class Db {
	private static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1";
	private static final String[] SCHEMAS = { "pom-schema.sql", "standin-schema.sql" };
	private static final ThreadLocal<Deque<TXHandle>> TXS = ThreadLocal.withInitial(ArrayDeque::new);
	private static boolean ready;

	private Db() {
	}

	public static synchronized void reset() {
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
			st.execute("DROP ALL OBJECTS");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		ready = false;
	}

	public static synchronized Connection open() throws SQLException {
		Connection c = DriverManager.getConnection(URL);
		if (!ready) {
			ready = true;
			try (Statement st = c.createStatement()) {
				for (String schema : SCHEMAS) {
					if (Db.class.getClassLoader().getResource(schema) != null) {
						st.execute("RUNSCRIPT FROM 'classpath:/" + schema + "'");
					}
				}
			}
		}
		return c;
	}

	public static Deque<TXHandle> transactions() {
		return TXS.get();
	}

	interface Work<T> {
		T run(Connection c) throws SQLException;
	}

	private static <T> T withConnection(Work<T> work) {
		TXHandle tx = TXS.get().peek();
		try {
			if (tx != null) {
				return work.run(tx.connection());
			}
			try (Connection c = open()) {
				return work.run(c);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			Object p = params[i];
			if (p instanceof Date && !(p instanceof Timestamp)) {
				p = new Timestamp(((Date) p).getTime());
			}
			ps.setObject(i + 1, p);
		}
	}

	public static DataSet query(String sql, Object[] params) {
		return withConnection(c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData md = rs.getMetaData();
					Field[] fields = new Field[md.getColumnCount()];
					for (int i = 0; i < fields.length; i++) {
						fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), typeOf(md.getColumnType(i + 1)));
					}
					List<Object[]> rows = new ArrayList<>();
					while (rs.next()) {
						Object[] row = new Object[fields.length];
						for (int i = 0; i < fields.length; i++) {
							Object v = rs.getObject(i + 1);
							row[i] = v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v;
						}
						rows.add(row);
					}
					return new DataSet(new RowMeta(fields), rows);
				}
			}
		});
	}

	public static int execute(String sql, Object[] params) {
		return withConnection(c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				bind(ps, params);
				return ps.executeUpdate();
			}
		});
	}

	public static int[] executeBatch(String sql, List<Object[]> paramsList) {
		return withConnection(c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				for (Object[] params : paramsList) {
					bind(ps, params);
					ps.addBatch();
				}
				return ps.executeBatch();
			}
		});
	}

	private static DataType typeOf(int sqlType) {
		switch (sqlType) {
		case Types.BIGINT:
			return DataType.LongType;
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return DataType.IntegerType;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
			return DataType.BigDecimalType;
		case Types.BOOLEAN:
			return DataType.BooleanType;
		case Types.DATE:
		case Types.TIMESTAMP:
			return DataType.DateType;
		default:
			return DataType.StringType;
		}
	}

}
