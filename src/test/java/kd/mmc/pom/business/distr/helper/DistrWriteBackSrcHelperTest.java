/*
 * Tests DistrWriteBackSrcHelper, which marks the sources of a run's suggestions and links them
 * back to the run. When the suggestions carry no schedule id, the order entries are flagged and
 * linked in zhny_mulcaculate. When they do, the schedule rows are flagged instead. clearSrc undoes
 * both. The data is inline JSON plus SQL rows, loaded into reset state.
 */
package kd.mmc.pom.business.distr.helper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.Host;
import kd.bos.standin.StandIn;

public class DistrWriteBackSrcHelperTest {
	// run 500 suggests for order entries 7001 and 7002 (no schedule); run 600 for schedule row 8001.
	// The order's entry has the multi-select field zhny_mulcaculate.
	private static final String DATA = "{'entities': {"
			+ "'pom_mftorder': [{'id': 70, 'treeentryentity': [{'id': 7001, 'zhny_mulcaculate': []}, {'id': 7002}]}],"
			+ "'pom_distplansuggest': ["
			+ " {'id': 1, 'logid': 500, 'schedulesortid': '', 'sourcebillid': 70, 'sourcebillenrtyid': 7001},"
			+ " {'id': 2, 'logid': 500, 'schedulesortid': '', 'sourcebillid': 70, 'sourcebillenrtyid': 7002},"
			+ " {'id': 3, 'logid': 500, 'schedulesortid': '', 'sourcebillid': 70, 'sourcebillenrtyid': 7002},"
			+ " {'id': 4, 'logid': 600, 'schedulesortid': '8001', 'sourcebillid': 70, 'sourcebillenrtyid': 7001}]},"
			+ "'sql': ['insert into t_pom_mftorderentry_e values (7001, \\'0\\'), (7002, \\'0\\'), (7003, \\'0\\')',"
			+ " 'insert into t_mps_schedulesortdetail values (8001, \\'0\\'), (8002, \\'0\\')']}";

	@Before
	public void setUp() {
		StandIn.reset();
		Host.load(Host.parse(DATA));
	}

	/**
	 * Each row as its first two columns, "a:b".
	 */
	private static List<String> rows(String sql) {
		List<String> rows = new ArrayList<>();
		try (DataSet ds = DB.queryDataSet("test", DBRoute.of("scm"), sql)) {
			ds.forEach(row -> rows.add(row.getString(0) + ":" + row.getString(1)));
		}
		return rows;
	}

	@Test
	public void orderEntriesAreFlaggedAndLinkedToTheRunThenCleared() {
		new DistrWriteBackSrcHelper(500L).writeBackSrc();
		// Entries 7001 and 7002 are flagged. 7003 has no suggestion in run 500 and stays 0.
		assertEquals(Arrays.asList("7001:1", "7002:1", "7003:0"), rows("select * from t_pom_mftorderentry_e order by fentryid"));
		// Entry 7002 has two suggestions but gets one link to run 500.
		assertEquals(Arrays.asList("7001:500", "7002:500"), rows("select fentryid, fbasedataid from tk_zhny_mulcaculate order by fentryid"));
		// Run 500's suggestions have an empty schedule id, so no schedule row is touched.
		assertEquals(Arrays.asList("8001:0", "8002:0"), rows("select * from t_mps_schedulesortdetail order by fid"));

		new DistrWriteBackSrcHelper(500L).clearSrc();
		// Clearing resets the flags and removes the links.
		assertEquals(Arrays.asList("7001:0", "7002:0", "7003:0"), rows("select * from t_pom_mftorderentry_e order by fentryid"));
		assertEquals(Arrays.asList(), rows("select fentryid, fbasedataid from tk_zhny_mulcaculate"));
	}

	@Test
	public void scheduleRowsAreFlaggedInsteadWhenTheSuggestionsHaveThem() {
		new DistrWriteBackSrcHelper(600L).writeBackSrc();
		// Only schedule row 8001 named by run 600 is flagged, and the order entries stay at 0.
		assertEquals(Arrays.asList("8001:1", "8002:0"), rows("select * from t_mps_schedulesortdetail order by fid"));
		assertEquals(Arrays.asList("7001:0", "7002:0", "7003:0"), rows("select * from t_pom_mftorderentry_e order by fentryid"));

		new DistrWriteBackSrcHelper(600L).clearSrc();
		// Clearing resets the schedule flag.
		assertEquals(Arrays.asList("8001:0", "8002:0"), rows("select * from t_mps_schedulesortdetail order by fid"));
	}
}
