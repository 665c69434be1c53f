// Stand-in support (kd.bos.standin): the form model that the host passes to a call ({"$model": "entity:id"}), a
// form over a copy of a stored bill that is not saved; the host prints the bill after the call. A value with a row
// index is in the entry that holds the field (by the entity's metadata or by the fields its rows have), else in the
// entry of the last new row, else in the first entry that has the row. Fields that the metadata declares "date",
// "integer", "boolean" or "decimal" read as such.
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public class HostModel implements IDataModel {
	private final DynamicObject bill;
	private String lastEntry;

	public HostModel(DynamicObject bill) {
		this.bill = bill;
	}

	public DynamicObject getDataEntity() {
		return bill;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return (MainEntityType) bill.getDataEntityType();
	}

	@Override
	public Object getValue(String name) {
		return typed(bill, name);
	}

	@Override
	public Object getValue(String name, int rowIndex) {
		return typed(row(name, rowIndex), name);
	}

	@Override
	public void setValue(String name, Object value) {
		bill.set(name, value);
	}

	@Override
	public void setValue(String name, Object value, int rowIndex) {
		row(name, rowIndex).set(name, value);
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		lastEntry = entryKey;
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.addNew();
		return rows.size() - 1;
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return bill.getDynamicObjectCollection(entryKey);
	}

	private DynamicObject row(String name, int rowIndex) {
		String entry = null;
		for (EntityType type : getDataEntityType().getAllEntities().values()) {
			if (entry == null && type.getParent() == bill.getDataEntityType() && type.getProperty(name) != null) {
				entry = type.getName();
			}
		}
		entry = entry == null ? lastEntry : entry;
		for (Object v : bill.rawValues().values()) {
			if (entry == null && v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).size() > rowIndex) {
				entry = ((DynamicObjectCollection) v).get(rowIndex).getDataEntityType().getName();
			}
		}
		return getEntryEntity(entry).get(rowIndex);
	}

	private static Object typed(DynamicObject obj, String name) {
		Object v = obj.get(name);
		String kind = Metadata.kind(obj.getDataEntityType(), name);
		if ("boolean".equals(kind)) {
			return Values.toBool(v);
		}
		if (v == null || kind == null) {
			return v;
		}
		switch (kind) {
		case "date":
			return Values.toDate(v);
		case "integer":
			return Values.toLong(v).intValue();
		case "decimal":
			return Values.toDecimal(v);
		default:
			return v;
		}
	}
}
