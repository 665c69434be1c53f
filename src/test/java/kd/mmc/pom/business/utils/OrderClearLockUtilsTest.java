/*
 * Tests OrderClearLockUtils on three MRO orders, each with one tech bill and one stock bill in the
 * same status, plus lock rows in t_mutex_datalock. Each test calls one utility and checks which
 * bills are still loadable and how many lock rows remain.
 */
package kd.mmc.pom.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.StandIn;

public class OrderClearLockUtilsTest {
	// orders 21 (audited, with a released operation and a released order entry), 22 (submitted), 23 (saved);
	// each with a tech bill 3x and a stock bill 4x in the same status, and lock rows
	private static final String DATA = "{'entities': {"
			+ "'pom_mroorder': [{'id': 21, 'billstatus': 'C'}, {'id': 22, 'billstatus': 'B'}, {'id': 23, 'billstatus': 'A'}],"
			+ "'sfc_mromanuftech': [{'id': 31, 'billstatus': 'C', 'manufactureorderid': {'$ref': 'pom_mroorder:21'}},"
			+ " {'id': 32, 'billstatus': 'B', 'manufactureorderid': {'$ref': 'pom_mroorder:22'}},"
			+ " {'id': 33, 'billstatus': 'A', 'manufactureorderid': {'$ref': 'pom_mroorder:23'}}],"
			+ "'pom_mrostock': [{'id': 41, 'billstatus': 'C', 'orderid': {'$ref': 'pom_mroorder:21'}},"
			+ " {'id': 42, 'billstatus': 'B', 'orderid': {'$ref': 'pom_mroorder:22'}},"
			+ " {'id': 43, 'billstatus': 'A', 'orderid': {'$ref': 'pom_mroorder:23'}}]},"
			+ "'sql': ['insert into t_pom_mroorder values (21, \\'O21\\', \\'C\\'), (22, \\'O22\\', \\'B\\'), (23, \\'O23\\', \\'A\\')',"
			+ " 'insert into t_pom_mroorderentry values (2101, 21, \\'C\\')',"
			+ " 'insert into t_sfc_mromanuftech values (31, 21, \\'C\\'), (32, 22, \\'B\\'), (33, 23, \\'A\\')',"
			+ " 'insert into t_sfc_mromanftechentry values (3101, 31, \\'D\\')',"
			+ " 'insert into t_pom_mrostock values (41, 21, \\'C\\'), (42, 22, \\'B\\'), (43, 23, \\'A\\')',"
			+ " 'insert into t_mutex_datalock values (\\'21\\', \\'audit\\', \\'pom_mroorder\\'), (\\'22\\', \\'submit\\', \\'pom_mroorder\\'),"
			+ " (\\'31\\', \\'audit\\', \\'sfc_mromanuftech\\'), (\\'42\\', \\'submit\\', \\'pom_mrostock\\'), (\\'99\\', \\'audit\\', \\'pom_mroorder\\')']}";

	@Before
	public void setUp() {
		StandIn.reset();
		Host.load(Host.parse(DATA));
	}

	/**
	 * Counts all lock rows through a direct SQL query. The try-with-resources closes the data set.
	 */
	private static long locks() {
		try (DataSet ds = DB.queryDataSet("test", DBRoute.of("sys"), "select count(*) from t_mutex_datalock")) {
			return ds.next().getLong(0);
		}
	}

	private static void assertGone(String entity, long... ids) {
		for (long id : ids) {
			assertNull(entity + " " + id, BusinessDataServiceHelper.loadSingle(id, entity));
		}
	}

	@Test
	public void deleteOrdersUnauditsUnsubmitsAndDeletesOrdersWithTheirBills() {
		// An empty return means no failure. All three orders and their bills are gone whatever
		// their status, and only lock 99 is left.
		assertEquals("", OrderClearLockUtils.deleteOrders(new HashSet<>(Arrays.asList(21L, 22L, 23L))));
		assertGone("pom_mroorder", 21, 22, 23);
		assertGone("sfc_mromanuftech", 31, 32, 33);
		assertGone("pom_mrostock", 41, 42, 43);
		assertEquals(1, locks());
	}

	@Test
	public void clearMroOrderLockDataReleasesTheLocksOfOrdersAndTheirBills() {
		// Removes the locks of orders 21 and 22 and of their bills 31 and 42, leaving 99. The
		// order's status stays C.
		OrderClearLockUtils.clearMroOrderLockData(Arrays.asList(21L, 22L));
		assertEquals(1, locks());
		assertEquals("C", BusinessDataServiceHelper.loadSingle(21L, "pom_mroorder").getString("billstatus"));
	}

	@Test
	public void deleteOrdersByDBDeletesWhateverTheStatus() {
		// Orders 21 and 22 go even though they are audited and submitted, while 23 is kept. All
		// five lock rows remain, because this path does not touch locks.
		assertEquals("", OrderClearLockUtils.deleteOrdersByDB(new HashSet<>(Arrays.asList(21L, 22L))));
		assertGone("pom_mroorder", 21, 22);
		assertGone("sfc_mromanuftech", 31, 32);
		assertGone("pom_mrostock", 41, 42);
		assertNotNull(BusinessDataServiceHelper.loadSingle(23L, "pom_mroorder"));
		assertEquals(5, locks());
	}
}
