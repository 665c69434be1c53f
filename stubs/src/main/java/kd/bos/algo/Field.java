// Stand-in for the Kingdee Cosmic platform (kd.bos): a named, typed field of a RowMeta.
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final DataType dataType;

	public Field(String name, DataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Field && ((Field) o).name.equalsIgnoreCase(name);
	}

	@Override
	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return name + ":" + dataType;
	}
}
