// Stand-in for the Kingdee Cosmic platform (kd.bos): a property of a data entity, held by its entity (or entry) type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();

	IDataEntityType getParent();
}
