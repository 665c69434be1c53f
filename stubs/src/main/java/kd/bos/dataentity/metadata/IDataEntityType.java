// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a data entity, known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
}
