/*
 * Tests MroOrderTheadOpBusiness.batchExecuteOrdersOp, which runs one operation over a list of
 * saved MRO orders and returns a JSONObject with status, msg, sucessPkIds and, for pooled runs,
 * billIDList. Each test saves orders in chosen statuses, runs submit (A to B) or audit (B to C),
 * and checks both the result and the stored statuses. The two-order test expects the orders to run
 * in the calling thread; the seven-order tests go through the pool.
 */
package kd.mmc.pom.business.threadop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Params;
import kd.bos.standin.StandIn;

public class MroOrderTheadOpBusinessTest {

	@Before
	public void setUp() {
		StandIn.reset();
		// The bill parameter sets the pool's thread count to 2 for every test.
		Params.setBillParameter("pom_mroorder", "createorderthreadcount", 2);
	}

	/**
	 * Saves the orders one at a time so that the returned ids follow the order of the statuses.
	 */
	private static List<Long> orders(String... statuses) {
		List<Long> ids = new ArrayList<>();
		for (String status : statuses) {
			DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mroorder");
			order.set("billstatus", status);
			SaveServiceHelper.save(new DynamicObject[] { order });
			ids.add((Long) order.getPkValue());
		}
		return ids;
	}

	private static String status(Long id) {
		return BusinessDataServiceHelper.loadSingle(id, "pom_mroorder").getString("billstatus");
	}

	@Test
	public void sevenOrdersAreSubmittedInBatchesOnThePool() {
		List<Long> ids = orders("A", "A", "A", "A", "A", "A", "A");
		JSONObject result = new MroOrderTheadOpBusiness().batchExecuteOrdersOp(ids, null, "submit", "pom_mroorder", false, false);
		assertEquals(Boolean.TRUE, result.get("status"));
		// The successful ids come back in input order even though the pool runs them in batches.
		assertEquals(new ArrayList<Object>(ids), result.get("sucessPkIds"));
		for (Long id : ids) {
			assertEquals("B", status(id));
		}
	}

	@Test
	public void poolReportsTheFirstErrorAndKeepsTheOtherSuccesses() {
		List<Long> ids = orders("B", "B", "B", "B", "A", "B", "B");
		// The fifth order is still in A and cannot be audited. Only its error is reported, wrapped
		// with the operation and entity, while the other six succeed.
		JSONObject result = new MroOrderTheadOpBusiness().batchExecuteOrdersOp(ids, null, "audit", "pom_mroorder", false, false);
		assertEquals(Boolean.FALSE, result.get("status"));
		assertEquals("operationType:audit,entityNumber:pom_mroorder,errorString:Operation audit on pom_mroorder failed."
				+ "audit: pom_mroorder " + ids.get(4) + " is in status A, not B.", result.get("msg"));
		assertEquals(6, ((List<?>) result.get("sucessPkIds")).size());
		assertEquals(ids, result.get("billIDList"));
	}

	@Test
	public void poolThrowsTheErrorWhenAsked() {
		List<Long> ids = orders("B", "B", "B", "B", "B", "B", "A");
		try {
			// Passing true makes a pooled failure throw a KDBizException instead of returning a
			// result. The message keeps the order's own error at its end.
			new MroOrderTheadOpBusiness().batchExecuteOrdersOp(ids, null, "audit", "pom_mroorder", true, false);
			fail();
		} catch (KDBizException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("执行[检修工单]的[审核]操作时出现异常："));
			assertTrue(e.getMessage(), e.getMessage().endsWith("audit: pom_mroorder " + ids.get(6) + " is in status A, not B."));
		}
	}

	@Test
	public void fewOrdersRunInTheCallersThreadAndReportTheRefusal() {
		List<Long> ids = orders("A", "B");
		// With only two orders, the refusal is returned even though true was passed. The message
		// has no pool wrapper and billIDList is absent, while the second order is still audited to
		// C.
		JSONObject result = new MroOrderTheadOpBusiness().batchExecuteOrdersOp(ids, null, "audit", "pom_mroorder", true, false);
		assertEquals(Boolean.FALSE, result.get("status"));
		assertEquals("operationType:audit,entityNumber:pom_mroorder,errorString:audit: pom_mroorder " + ids.get(0)
				+ " is in status A, not B.", result.get("msg"));
		assertEquals(Arrays.asList(ids.get(1)), result.get("sucessPkIds"));
		assertNull(result.get("billIDList"));
		assertEquals("C", status(ids.get(1)));
	}
}
