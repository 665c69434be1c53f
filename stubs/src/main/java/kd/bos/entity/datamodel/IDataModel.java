// Stand-in for the Kingdee Cosmic platform (kd.bos): a form's data model, the bill being edited; the stand-in host's
// model is kd.bos.standin.HostModel.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
	MainEntityType getDataEntityType();

	Object getValue(String name);

	Object getValue(String name, int rowIndex);

	void setValue(String name, Object value);

	void setValue(String name, Object value, int rowIndex);

	/** Adds a row to the entry; gives its index. */
	int createNewEntryRow(String entryKey);

	DynamicObjectCollection getEntryEntity(String entryKey);
}
