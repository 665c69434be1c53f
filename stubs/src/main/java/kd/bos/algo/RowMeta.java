// Stand-in for the Kingdee Cosmic platform (kd.bos): the fields of a DataSet; names are found ignoring case.
package kd.bos.algo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class RowMeta implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields;
	}

	public Field[] getFields() {
		return fields.clone();
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			names[i] = fields[i].getName();
		}
		return names;
	}

	public int getFieldCount() {
		return fields.length;
	}

	public Field getField(int index) {
		return fields[index];
	}

	public Field getField(String name) {
		return fields[getFieldIndex(name)];
	}

	public Field getField(String name, boolean throwOnMissing) {
		int i = getFieldIndex(name, throwOnMissing);
		return i < 0 ? null : fields[i];
	}

	public int getFieldIndex(String name) {
		return getFieldIndex(name, true);
	}

	public int getFieldIndex(String name, boolean throwOnMissing) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		if (throwOnMissing) {
			throw new IllegalArgumentException("field not found: " + name);
		}
		return -1;
	}

	public Map<String, Object> toMap(Row row) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < fields.length; i++) {
			map.put(fields[i].getName(), row.get(i));
		}
		return map;
	}
}
