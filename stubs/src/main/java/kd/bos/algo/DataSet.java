// Stand-in for the Kingdee Cosmic platform (kd.bos): a DataSet, a RowMeta and rows held in memory, read once.
// Each operation reads the rows not yet read and gives a new DataSet; expressions are those of kd.bos.standin.Expr.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.standin.Expr;
import kd.bos.standin.Values;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
	protected final RowMeta meta;
	protected final List<Object[]> rows;
	private int next;

	public DataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	/** The rows not yet read. */
	public List<Object[]> remaining() {
		return new ArrayList<>(rows.subList(next, rows.size()));
	}

	@Override
	public boolean hasNext() {
		return next < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new Row(meta, rows.get(next++));
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	public DataSet copy() {
		return new DataSet(meta, remaining());
	}

	private static final Pattern ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([\\w.]+)\\s*$");

	/** A row's values by field name, for expressions. */
	private Function<String, Object> vars(Object[] row) {
		return name -> row[meta.getFieldIndex(name)];
	}

	public DataSet filter(String expression) {
		return filter(expression, Collections.emptyMap());
	}

	public DataSet select(String[] expressions) {
		Field[] fields = new Field[expressions.length];
		Expr[] exprs = new Expr[expressions.length];
		for (int i = 0; i < expressions.length; i++) {
			String text = expressions[i].trim().replaceFirst("(?i)^null\\s+([\\w.]+)$", "null as $1");
			Matcher m = ALIAS.matcher(text);
			String name = m.matches() ? m.group(2) : text;
			text = m.matches() ? m.group(1).trim() : text;
			exprs[i] = Expr.parse(text);
			int source = meta.getFieldIndex(text, false);
			Matcher cast = Pattern.compile("(?is)^cast\\s*\\(.*\\s+as\\s+(\\w+)\\s*\\)$").matcher(text);
			DataType type = source >= 0 ? meta.getField(source).getDataType()
					: cast.matches() ? Expr.typeNamed(cast.group(1)) : null;
			fields[i] = new Field(name, type);
		}
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : remaining()) {
			Object[] values = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				values[i] = exprs[i].eval(vars(row));
			}
			out.add(values);
		}
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getDataType() == null) {
				DataType type = DataType.StringType;
				for (Object[] values : out) {
					if (values[i] != null) {
						type = DataType.of(values[i]);
						break;
					}
				}
				fields[i] = new Field(fields[i].getName(), type);
			}
		}
		return new DataSet(new RowMeta(fields), out);
	}

	public DataSet updateField(String field, String expression) {
		Expr e = Expr.parse(expression);
		int at = meta.getFieldIndex(field);
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : remaining()) {
			Object[] values = row.clone();
			values[at] = DataType.convertValue(meta.getField(at).getDataType(), e.eval(vars(row)));
			out.add(values);
		}
		return new DataSet(meta, out);
	}

	public DataSet where(String expression) {
		return filter(expression);
	}

	public DataSet addField(String expression, String alias) {
		return addFields(new String[] { expression }, new String[] { alias });
	}

	/** Adds a column per expression, named by its alias; the types are those select gives. */
	public DataSet addFields(String[] expressions, String[] aliases) {
		String[] items = new String[expressions.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = expressions[i] + " as " + aliases[i];
		}
		List<Object[]> mine = remaining();
		return beside(new DataSet(meta, mine), new DataSet(meta, mine).select(items));
	}

	/** The columns of both, row by row (the two have as many rows). */
	static DataSet beside(DataSet a, DataSet b) {
		int n = a.meta.getFieldCount();
		Field[] fields = new Field[n + b.meta.getFieldCount()];
		System.arraycopy(a.meta.getFields(), 0, fields, 0, n);
		System.arraycopy(b.meta.getFields(), 0, fields, n, fields.length - n);
		List<Object[]> out = new ArrayList<>();
		for (int r = 0; r < a.rows.size(); r++) {
			Object[] values = new Object[fields.length];
			System.arraycopy(a.rows.get(r), 0, values, 0, n);
			System.arraycopy(b.rows.get(r), 0, values, n, fields.length - n);
			out.add(values);
		}
		return new DataSet(new RowMeta(fields), out);
	}

	/** Adds empty columns (of no fixed type: a union takes the other side's). */
	public DataSet addNullField(String... names) {
		String[] nulls = new String[names.length];
		Arrays.fill(nulls, "null");
		DataSet out = addFields(nulls, names);
		Field[] fields = out.getRowMeta().getFields();
		for (int i = meta.getFieldCount(); i < fields.length; i++) {
			fields[i] = new Field(fields[i].getName(), DataType.AnyType);
		}
		return new DataSet(new RowMeta(fields), out.rows);
	}

	public DataSet removeFields(String... names) {
		List<String> kept = new ArrayList<>();
		for (String name : meta.getFieldNames()) {
			boolean removed = false;
			for (String n : names) {
				removed |= n.trim().equalsIgnoreCase(name);
			}
			if (!removed) {
				kept.add(name);
			}
		}
		return select(kept.toArray(new String[0]));
	}

	/** The rows of both, by column position, under this DataSet's fields (an untyped field takes the other's type). */
	public DataSet union(DataSet other) {
		Field[] fields = meta.getFields();
		for (int i = 0; i < fields.length && i < other.meta.getFieldCount(); i++) {
			if (fields[i].getDataType() == DataType.AnyType) {
				fields[i] = new Field(fields[i].getName(), other.meta.getField(i).getDataType());
			}
		}
		List<Object[]> out = remaining();
		out.addAll(other.remaining());
		other.close();
		return new DataSet(new RowMeta(fields), out);
	}

	/** The rows sorted by the fields, each "name" or "name desc"; nulls first. */
	public DataSet orderBy(String[] fields) {
		List<Object[]> out = remaining();
		out.sort((a, b) -> {
			for (String f : fields) {
				String[] parts = f.trim().split("\\s+");
				int at = meta.getFieldIndex(parts[0]);
				int c = Values.compare(a[at], b[at]);
				if (c != 0) {
					return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
				}
			}
			return 0;
		});
		return new DataSet(meta, out);
	}

	/** Each row mapped by the function, under the function's fields. */
	public DataSet map(MapFunction function) {
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : remaining()) {
			out.add(function.map(new Row(meta, row)));
		}
		return new DataSet(function.getResultRowMeta(), out);
	}

	public GroupbyDataSet groupBy(String[] fields) {
		return new GroupbyDataSet(this, fields);
	}

	public CachedDataSet cache(CacheHint hint) {
		return Algo.cache(this, hint);
	}

	/** The rows for which the expression holds; a name that is one of the parameters reads the parameter. */
	public DataSet filter(String expression, Map<String, Object> params) {
		Expr e = Expr.parse(expression);
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : remaining()) {
			Function<String, Object> vars = vars(row);
			if (Values.toBool(e.eval(name -> params.containsKey(name) ? params.get(name) : vars.apply(name)))) {
				out.add(row);
			}
		}
		return new DataSet(meta, out);
	}

	public DataSet filter(FilterFunction function) {
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : remaining()) {
			if (function.test(new Row(meta, row))) {
				out.add(row);
			}
		}
		return new DataSet(meta, out);
	}

	public JoinDataSet join(DataSet other) {
		return new JoinDataSet(this, other, false);
	}

	public JoinDataSet leftJoin(DataSet other) {
		return new JoinDataSet(this, other, true);
	}

	@Override
	public void close() {
		next = rows.size();
	}
}
