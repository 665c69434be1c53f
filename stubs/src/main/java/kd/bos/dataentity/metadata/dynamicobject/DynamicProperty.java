// Stand-in for the Kingdee Cosmic platform (kd.bos): a property of a type, declared by metadata or given to some
// object of the type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private IDataEntityType parent;

	public DynamicProperty(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	void setParent(IDataEntityType parent) {
		this.parent = parent;
	}
}
