/*
 * Static helpers over the MRO order code-rule implementation. Number generation runs under both a
 * JVM monitor and a cluster-wide distributed lock, while recycling and interrupt-number deletion
 * run without a lock. Code rules looked up by transaction type are cached in a per-thread map. The
 * generate, recycle and delete methods each clear that cache first, so each request rereads the
 * rule. genProjectKeys resolves its rule through the cache before delegating.
 */
package kd.mmc.pom.business.coderule.mro;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.mmc.pom.business.coderule.mro.impl.MROOrderCodeRuleImpl;

public class MROOrderCodeRuleHelper {
	// 本次请求读取的编码规则，取号、回收、删除断号时清除
	private static final ThreadLocal<Map<Object, DynamicObject>> transTypeThreadLocal = new ThreadLocal<>();
	// 取号的分布式锁：synchronized 只在本机串行，而顺序号表与号码缓存为集群共用，读取至回写须在集群内一次完成
	private static final String CODE_RULE_LOCK = "mmc-mroorder_coderule-lock";


	/**
	 * Builds a new implementation instance on every call, and no helper method keeps a reference
	 * to it.
	 */
	public static IMROOrderCodeRule getImplClass() {
		return new MROOrderCodeRuleImpl();
	}

	public synchronized static List<String> genCodeRuleNumbers(DynamicObject transCodeDynamicObj, DynamicObject project,
			String sourceBillNo, int numbers) {
		transTypeThreadLocal.remove();

		// Both generation methods lock the same key, so a normal generation and an immediate
		// generation on different nodes cannot interleave. The finally block releases the lock
		// even when the implementation throws.
		DLock lock = DLock.create(CODE_RULE_LOCK, CODE_RULE_LOCK);
		lock.lock();
		try {
			return getImplClass().genCodeRuleNumbers(transCodeDynamicObj, project, sourceBillNo, numbers, false);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Behaves like genCodeRuleNumbers except that the last flag passed to the implementation is
	 * true.
	 */
	public synchronized static List<String> genCodeRuleNumbersByImmediately(DynamicObject transCodeDynamicObj,
			DynamicObject project, String sourceBillNo, int numbers) {
		transTypeThreadLocal.remove();

		DLock lock = DLock.create(CODE_RULE_LOCK, CODE_RULE_LOCK);
		lock.lock();
		try {
			return getImplClass().genCodeRuleNumbers(transCodeDynamicObj, project, sourceBillNo, numbers, true);
		} finally {
			lock.unlock();
		}
	}

	public static void recycleCodeRuleNumbers(DynamicObject transCodeDynamicObj, String projectKeys, Set<String> codeSet) {
		transTypeThreadLocal.remove();

		getImplClass().recycleCodeRuleNumbers(transCodeDynamicObj, projectKeys, codeSet);
	}

	public static void deleteInterruptNo(DynamicObject transCodeDynamicObj, Set<String> codeSet) {
		transTypeThreadLocal.remove();

		getImplClass().deleteInterruptNo(transCodeDynamicObj, codeSet);
	}

	/**
	 * The cache is keyed by the boxed transaction id. A null rule is stored, but because the
	 * lookup only returns non-null values, the implementation is called again on the next request
	 * for that id.
	 */
	public static DynamicObject getTransactionTypeCodeMode(Long transID) {
		Map<Object, DynamicObject> map = transTypeThreadLocal.get();
		if(map == null) {
			map	= new HashMap<>(16);
			transTypeThreadLocal.set(map);
		}
		DynamicObject codeRule = map.get(transID);
		if(codeRule != null) {
			return codeRule;
		}
		codeRule = getImplClass().getTransactionTypeCodeMode(transID);
		map.put(transID,codeRule);
		return codeRule;
	}

	/**
	 * Returns an empty string when no transaction type is given and null when the type has no code
	 * rule, so callers must handle both results.
	 */
	public static String genProjectKeys(DynamicObject transactionType, DynamicObject project, String sourceBillNumber) {

		if (transactionType == null) {
			return "";
		}
		DynamicObject codeRule = getTransactionTypeCodeMode(transactionType.getLong("id"));
		if (codeRule != null) {
			return getImplClass().genProjectKeys(codeRule, project, sourceBillNumber);
		} else {
			return null;
		}
	}

	/**
	 * Delegates the used-number check without clearing the per-thread rule cache.
	 */
	public static boolean isUsed(String billno,Long id) {
		return getImplClass().validateNumberInBusinessDBWithID(billno,id);
	}
}
