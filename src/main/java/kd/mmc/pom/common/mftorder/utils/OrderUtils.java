/*
 * Rewrites the parent links of a bill's tree entries so that each pid names an entry of the same
 * bill instead of an entry of the source bill. A first pass maps each source entry id to the id of
 * the entry copied from it. A second pass swaps every pid through that map.
 */
package kd.mmc.pom.common.mftorder.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 生产工单工具
 */
public class OrderUtils {

	/**
	 * 下推生成的单据（如变更单）分录的上级分录id(pid)仍是源工单分录id，改为本单内对应源分录(srcbillentryid)的分录id；无上级时为0
	 */
	public static void updatePID(DynamicObject bill) {
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("treeentryentity");
		Map<Long, Long> entryIdBySrcEntryId = new HashMap<>(16);
		// Entries with srcbillentryid 0 are not mapped, so a top-level pid of 0 finds nothing and
		// stays 0. If two entries share a source id, the later one wins.
		for (DynamicObject entry : entrys) {
			if (entry.getLong("srcbillentryid") != 0L) {
				entryIdBySrcEntryId.put(entry.getLong("srcbillentryid"), entry.getLong("id"));
			}
		}
		// This is a separate pass because a child may come before its parent, so the map must be
		// complete before any pid is read.
		for (DynamicObject entry : entrys) {
			Long pid = entryIdBySrcEntryId.get(entry.getLong("pid"));
			// Example: an entry with srcbillentryid 5 and id 9 turns every pid 5 into 9. A pid
			// whose source entry was not copied onto this bill becomes 0.
			entry.set("pid", null == pid ? 0L : pid);
		}
	}
}
