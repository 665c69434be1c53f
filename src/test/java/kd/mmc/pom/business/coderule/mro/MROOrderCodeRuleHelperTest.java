/*
 * Tests the MRO order number helper. A rule is built per transaction type, and numbers are handed
 * out either at once or from a cached block. Serial counters are kept per character in
 * t_pom_mrocoderuleseq, and skipped serials are kept as gap numbers in t_pom_mrointerruptno. The
 * tests also cover recycling, deleting gaps, checking whether a number is used, and refusing
 * counts above the serial maximum. Each test starts from reset state, and the tables are read back
 * with direct SQL.
 */
package kd.mmc.pom.business.coderule.mro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.StandIn;

public class MROOrderCodeRuleHelperTest {
	/**
	 * The route on which the tests read the counter and gap tables directly.
	 */
	private static final DBRoute SCM = DBRoute.of("scm");

	@Before
	public void setUp() {
		StandIn.reset();
	}

	/**
	 * Saves a transaction type and a rule for it, then returns the rule as the helper itself loads
	 * it. The tests therefore use exactly what getTransactionTypeCodeMode builds. In these tests
	 * codetype "A" prefixes the project number and "B" the source bill number.
	 */
	private static DynamicObject rule(long transTypeId, String codetype, String chars, int length, boolean interrupt) {
		DynamicObject transType = BusinessDataServiceHelper.newDynamicObject("pom_mrotranstype");
		transType.set("id", transTypeId);
		SaveServiceHelper.save(new DynamicObject[] { transType });
		DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("pom_mrotranstype_coderule");
		rule.set("mrotranstype", transType);
		rule.set("codetype", codetype);
		rule.set("contcharrangle", chars);
		rule.set("lshlength", length);
		rule.set("isinterruptno", interrupt);
		rule.set("name", "rule");
		rule.set("enable", "1");
		rule.set("status", "C");
		SaveServiceHelper.save(new DynamicObject[] { rule });
		return MROOrderCodeRuleHelper.getTransactionTypeCodeMode(transTypeId);
	}

	private static DynamicObject project(String number) {
		DynamicObject project = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
		project.set("number", number);
		SaveServiceHelper.save(new DynamicObject[] { project });
		return project;
	}

	/**
	 * Returns the first column of each row. The try-with-resources block closes the DataSet.
	 */
	private static List<Object> column(String sql) {
		try (DataSet ds = DB.queryDataSet("test", SCM, sql)) {
			List<Object> values = new ArrayList<>();
			ds.forEach(row -> values.add(row.get(0)));
			return values;
		}
	}

	@Test
	public void projectRuleFillsGapsRecyclesAndDeletesNumbers() {
		DynamicObject rule = rule(101L, "A", "A,B", 2, true);
		DynamicObject project = project("P01");
		// An existing order already holds P01A023 in status A, so generation must pass over that
		// number.
		DB.execute(SCM, "insert into t_pom_mroorder(fid, fbillno, fbillstatus) values (9, 'P01A023', 'A')");

		assertEquals("P01", MROOrderCodeRuleHelper.genProjectKeys(rule.getDynamicObject("mrotranstype"), project, "SO1"));
		// Each number is the key, the character and a two-digit serial, followed by one check
		// digit. Serial 02 would give P01A023, which is taken, so the serials used are 01, 03 and
		// 04.
		List<String> numbers = MROOrderCodeRuleHelper.genCodeRuleNumbersByImmediately(rule, project, "SO1", 3);
		// check digits; P01A023 is taken by an order and is skipped
		assertEquals(Arrays.asList("P01A015", "P01A031", "P01A049"), numbers);
		// Character A's counter stands at 99, the two-digit maximum, and B has started at 1.
		assertEquals(Arrays.asList("A99", "B1"), column("select concat(fchar, fseq) from t_pom_mrocoderuleseq order by fchar"));
		// Of A's 99 serials, the 3 handed out are not kept, and the other 96 stay as gap numbers.
		// That count includes the taken 02.
		assertEquals(Collections.singletonList(96L), column("select count(*) from t_pom_mrointerruptno"));

		// Recycling under key P01 makes P01A015 available again.
		MROOrderCodeRuleHelper.recycleCodeRuleNumbers(rule, "P01", new HashSet<>(Arrays.asList("P01A015")));
		// The recycled number comes first, then the next gap number, serial 05.
		assertEquals(Arrays.asList("P01A015", "P01A056"), MROOrderCodeRuleHelper.genCodeRuleNumbers(rule, project, "SO1", 2));

		MROOrderCodeRuleHelper.deleteInterruptNo(rule, new HashSet<>(Arrays.asList("P01A015", "P01A056")));
		// Deleting removes both numbers from the gap table.
		assertEquals(Collections.singletonList(0L), column("select count(*) from t_pom_mrointerruptno where fnumber in ('P01A015', 'P01A056')"));
		// The number is used by order 9, so it counts as used for any other id but not for order 9
		// itself.
		assertTrue(MROOrderCodeRuleHelper.isUsed("P01A023", 0L));
		assertFalse(MROOrderCodeRuleHelper.isUsed("P01A023", 9L));
	}

	@Test
	public void sourceBillRuleTakesFreshBlocksWithoutGapTable() {
		// A source bill rule with no characters, length 0 and no gap keeping.
		DynamicObject rule = rule(102L, "B", null, 0, false);

		// The source bill number SO1 is followed by serial 0001.
		assertEquals(Collections.singletonList("SO10001"), MROOrderCodeRuleHelper.genCodeRuleNumbers(rule, null, "SO1", 1));
		// the rest of the fetched block stays cached: no serials are skipped
		assertEquals(Collections.singletonList("SO10002"), MROOrderCodeRuleHelper.genCodeRuleNumbers(rule, null, "SO1", 1));
		// After two numbers the stored counter is already 50, because a whole block was fetched.
		// Rules without characters keep their counter under '####'.
		assertEquals(Collections.singletonList(50), column("select fseq from t_pom_mrocoderuleseq where fprojectkeys = 'SO1' and fchar = '####'"));
		// Without gap keeping, the unused part of the block is not written as gaps.
		assertEquals(Collections.singletonList(0L), column("select count(*) from t_pom_mrointerruptno"));
	}

	@Test
	public void recycledNumbersAreTakenAgainWithTheirConstant() {
		// source bill rule: no check digit after the serial
		DynamicObject rule = rule(104L, "B", "A", 4, true);
		// Serial length 4 after character A, with no check digit.
		List<String> numbers = MROOrderCodeRuleHelper.genCodeRuleNumbersByImmediately(rule, null, "SO9", 2);
		assertEquals(Arrays.asList("SO9A0001", "SO9A0002"), numbers);
		MROOrderCodeRuleHelper.recycleCodeRuleNumbers(rule, "SO9", new HashSet<>(numbers));
		// Both recycled numbers come back, in the same order, before any fresh serial.
		assertEquals(numbers, MROOrderCodeRuleHelper.genCodeRuleNumbersByImmediately(rule, null, "SO9", 2));

		// project rule without a project: the key NULL is no prefix of the number
		rule = rule(105L, "A", "A", 4, true);
		// Without a project, the number starts at the character, and a check digit follows each
		// serial.
		numbers = MROOrderCodeRuleHelper.genCodeRuleNumbersByImmediately(rule, null, "SO9", 2);
		assertEquals(Arrays.asList("A00016", "A00025"), numbers);
		// Recycling must use the key "NULL" that the helper stores for a missing project.
		MROOrderCodeRuleHelper.recycleCodeRuleNumbers(rule, "NULL", new HashSet<>(numbers));
		assertEquals(numbers, MROOrderCodeRuleHelper.genCodeRuleNumbersByImmediately(rule, null, "SO9", 2));
	}

	@Test
	public void changedRuleIsReadAgainAfterNumbersAreTaken() {
		// Serial length 2 gives S01.
		DynamicObject rule = rule(106L, "B", null, 2, false);
		assertEquals(Collections.singletonList("S01"), MROOrderCodeRuleHelper.genCodeRuleNumbers(rule, null, "S", 1));
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "pom_mrotranstype_coderule");
		// The stored rule is changed after numbers have been taken, so the helper holds a cached
		// block for the old rule.
		stored.set("lshlength", 3);
		SaveServiceHelper.save(new DynamicObject[] { stored });

		rule = MROOrderCodeRuleHelper.getTransactionTypeCodeMode(106L);
		// The reloaded rule uses the new length of 3 under the new key T.
		assertEquals(Collections.singletonList("T001"), MROOrderCodeRuleHelper.genCodeRuleNumbers(rule, null, "T", 1));
	}

	@Test
	public void countAboveTheSerialMaximumIsRefused() {
		// A serial of length 1 allows at most 9 numbers per call.
		DynamicObject rule = rule(103L, "B", "X", 1, false);
		try {
			MROOrderCodeRuleHelper.genCodeRuleNumbers(rule, null, "S", 10);
			fail();
		} catch (KDBizException e) {
			assertEquals("单次获取单据号数量： 10 超过了系统限定的最大值  9 ，请调整批量。", e.getMessage());
		}
		// No counter row exists, so the count check runs before any serial is taken.
		assertEquals(Collections.emptyList(), column("select fseq from t_pom_mrocoderuleseq"));
	}
}
