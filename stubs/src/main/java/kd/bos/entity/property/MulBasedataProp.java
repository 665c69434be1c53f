// Stand-in for the Kingdee Cosmic platform (kd.bos): a field that holds several base data items (rows with fbasedataid).
package kd.bos.entity.property;

public class MulBasedataProp extends BasedataProp {
	public MulBasedataProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}
}
