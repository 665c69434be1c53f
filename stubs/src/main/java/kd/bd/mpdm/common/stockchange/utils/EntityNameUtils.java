// Stand-in for the master-data app (kd.bd.mpdm): the entity names of the stock-change (assembly/disassembly) bills.
package kd.bd.mpdm.common.stockchange.utils;

import java.util.Arrays;
import java.util.List;

public class EntityNameUtils {

	public static List<String> getAllStockChangeName() {
		return Arrays.asList("pom_stockchange", "om_stockchange");
	}
}
