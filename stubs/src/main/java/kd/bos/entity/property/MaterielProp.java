// Stand-in for the Kingdee Cosmic platform (kd.bos): a base-data field of a material.
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
	public MaterielProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}
}
