/*
 * Declares the contract for issuing, recycling and checking order numbers under a transaction
 * type's code rule, where numbers are grouped by project keys derived from a model, project and
 * source bill.
 */
package kd.mmc.pom.business.coderule.mro;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生成工单编号
 */
public interface IMROOrderCodeRule {

	public List<String> genCodeRuleNumbers(DynamicObject transCodeDynamicObj, DynamicObject project, String sourceBillNo,
			int numbers, boolean isGenImmediately);

	public void recycleCodeRuleNumbers(DynamicObject transCodeDynamicObj, String projectKeys, Set<String> codeSet);

	public void deleteInterruptNo(DynamicObject transCodeDynamicObj, Set<String> codeSet);

	public String genChkDigit(String projectKeys, String codeValue);

	public DynamicObject getTransactionTypeCodeMode(Long transID);

	/**
	 * Builds the key string that the other methods take as their projectKeys argument.
	 */
	public String genProjectKeys(DynamicObject model, DynamicObject project, String sourceBillNo);

	boolean validateNumberInBusinessDB(String newNumber);

	/**
	 * Same check as above, but also receives a record id alongside the number.
	 */
	boolean validateNumberInBusinessDBWithID(String newNumber,Long id);
}
