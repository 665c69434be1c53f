// Stand-in for the Kingdee Cosmic platform (kd.bos): a conditional value, kept as JSON {"items": [item, ...]}; the
// first item whose condition holds gives the value (the form of an item is in CRValByCondition).
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CRValByConditions {
	private List<CRValByCondition> items = new ArrayList<>();

	public List<CRValByCondition> getItems() {
		return items;
	}

	public void setItems(List<CRValByCondition> items) {
		this.items = items;
	}
}
