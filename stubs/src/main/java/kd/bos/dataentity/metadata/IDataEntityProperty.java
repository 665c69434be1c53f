// Stand-in for the Kingdee Cosmic platform (kd.bos): a property of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();
}
