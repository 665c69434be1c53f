// Stand-in for the Kingdee Cosmic platform (kd.bos): the variables known when a formula is checked, by name.
package kd.bos.formula.excel;

import java.util.HashMap;

public class MapExecuteContext extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
