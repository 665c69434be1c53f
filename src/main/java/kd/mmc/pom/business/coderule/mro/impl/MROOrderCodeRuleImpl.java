/*
 * Issues document numbers for maintenance orders from a per-key table of serials, keeping a pool
 * of pre-generated numbers in a distributed cache and, when gap filling is on, in a table of
 * interrupted numbers. genCodeRuleNumbers draws candidates in three passes: first the cached pool,
 * then the interrupted-number table, then a fresh batch built from the per-character serial rows.
 * Each candidate is checked against the order table, and numbers already used there are dropped.
 * Pool entries are strings of the form number@@@char, so each step can tell which constant
 * character a number came from. Serial updates, interrupted-number inserts and deletes each run in
 * their own new transaction, and recycleCodeRuleNumbers puts released numbers back into the
 * interrupted table and rebuilds the pool from it.
 */
package kd.mmc.pom.business.coderule.mro.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pom.business.coderule.mro.IMROOrderCodeRule;

/**
 * Helpers that touch the cache or the tables are synchronized on the instance, so they are
 * serialized only within one JVM; the cache entries and table rows are shared beyond it.
 */
public class MROOrderCodeRuleImpl implements IMROOrderCodeRule {
	private static final Log logger = LogFactory.getLog(MROOrderCodeRuleImpl.class);

	// 每次从数据库预取的单据号数量：补断号时与不补断号时
	private static final int BATCH_COUNT_INTERRUPT = 100;
	/**
	 * Minimum count of numbers generated per database trip. A request for fewer still generates
	 * this many, and the surplus stays in the cache pool.
	 */
	private static final int BATCH_COUNT_NORMAL = 50;

	/**
	 * Expiry argument given with every cache put in this class.
	 */
	private static final int CACHE_TIMELONG = 3600;

	/**
	 * Every SQL statement here goes through this route: the serial table, the interrupted-number
	 * table and the order table.
	 */
	private static final DBRoute scmDBRoute = new DBRoute("scm");
	private static final String KEY_NUMBER_STRING = "number";
	private static final String KEY_STR_CHAR = "char";
	private static final String KEY_STR_SEQ = "seq";

	// 为了方便存储redis的参数
	private static final String KEY_STR_SPLITCHAR = "@@@";
	// 如果没有常量取的值
	private static final String KEY_STR_NULL = "####";
	private static final DistributeSessionlessCache codeCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("mmc-mroorder_coderule-cache");

	@Override
	public List<String> genCodeRuleNumbers(DynamicObject transCodeDynamicObj, DynamicObject project,
			String sourceBillNo, int count, boolean isImmediatelyUsed) {
		// With no code rule, callers get an empty list rather than an exception.
		if (transCodeDynamicObj == null) {
			return Collections.emptyList();
		}
		// 不能超过当前可以配置的最大值，如果配置为 2 位，那么最大值为 99 。如果批量获取的单据编号大于该最大值，则
		// 应该提示异常
		int maxSeq = getLshMaxSeq(transCodeDynamicObj);
		// maxSeq is the largest serial the configured length allows (length 4 gives 9999), so one
		// request can never exceed a single character's full range.
		if (count > maxSeq) {
			throw new KDBizException(
					String.format(ResManager.loadKDString(
							"单次获取单据号数量： %1$s 超过了系统限定的最大值  %2$s ，请调整批量。",
							"MROOrderCodeRuleImpl_0", "mmc-pom-business", new Object[0])
							, count, maxSeq));
		}

		Long startdate = System.currentTimeMillis();

		boolean isinterruptno = isInterruptno(transCodeDynamicObj);
		String contcharrangle = getContChartRangle(transCodeDynamicObj);
		String codetype = getCodeType(transCodeDynamicObj);
		
		// A rule whose name ends with _noredis neither reads nor writes the pool, so each call
		// starts from the interrupted table or the serial table.
		boolean isnoredis = isNoRedis(transCodeDynamicObj);
		
		String projectNumber = getProjectNumber(project);
		// 这里需要处理 type ,固定是否包含项目编码
		String projectKeys = getProjectKeys(codetype, projectNumber, sourceBillNo);
		List<String> charList = initContCharList(contcharrangle);
		// Stays empty when the cache is bypassed; otherwise it is replaced by the sorted pool read
		// for projectKeys.
		List<String> allList = new ArrayList<String>(getBatchCount(isinterruptno));

		// 判度有没有这个属性，没有默认使用，有就不用 redis 了
		if (isnoredis == false) {
			allList = getCodeRuleFromRedisCache(projectKeys);
		}

		// First pass takes up to count unused numbers from the pool alone. An empty pool yields an
		// empty map, so the three lists keep their empty defaults.
		Map<String, List<String>> valideMap = initValideCharNumberList(allList, charList, count);
		List<String> valideNumberList = new ArrayList<String>(16);
		List<String> valideCharNumberList = new ArrayList<String>(16);
		List<String> delCodeList = new ArrayList<String>(16);
		if ((valideMap != null) && (!valideMap.isEmpty())) {
			valideNumberList = valideMap.get("valideNumberList");
			valideCharNumberList = valideMap.get("valideCharNumberList");
			delCodeList = valideMap.get("delCodeList");
		}

		// The pool alone suffices. Consumed entries (returned ones plus those found already in the
		// order table) are removed before the pool is written back. Numbers taken at once, and
		// numbers found already used, are also purged from the interrupted table.
		if (valideNumberList.size() >= count) {
			removeCacheListData(allList, valideCharNumberList);
			if (isnoredis == false) {
				setCodeRuleFromRedisCache(projectKeys, allList);
			}
			
			if (isImmediatelyUsed) {
				delCodeList.addAll(valideNumberList);
			}
			if (isinterruptno && (!delCodeList.isEmpty())) {
				deleteInterruptDB("", new HashSet<String>(delCodeList));
			}
			if(valideNumberList.size() <2000) {
				logger.info("mmc-MroOrderCodeNumberImpl.getCodeNumbers8,from redis result="+valideNumberList.toString());
			}
			return valideNumberList;
		}
		// fetchCount is at least the batch size. A request for 3 numbers in normal mode generates
		// 50, returns 3 and leaves the other 47 in the pool.
		int fetchCount = count;
		// 批数
		int batchCount = getBatchCount(isinterruptno);
		// 循环的批次
		if (fetchCount < batchCount) {
			fetchCount = batchCount;
		}
		// 补断号时先从断号表中取
		if (isinterruptno) {
			// Rows of the interrupted table for this key are merged into the pool, skipping
			// duplicates, and the whole list is re-sorted before the second pass.
			initInterruptList(projectKeys, allList);
			logger.info("mmc-MroOrderCodeNumberImpl.getCodeNumbers2 from interrupt table: cost = "
					+ (System.currentTimeMillis() - startdate) + " ms , params: projectKeys = " + projectKeys
					+ ",cacheList =" + allList.size());
			valideMap = initValideCharNumberList(allList, charList, count);
			if ((valideMap != null) && (!valideMap.isEmpty())) {
				valideNumberList = valideMap.get("valideNumberList");
				valideCharNumberList = valideMap.get("valideCharNumberList");
				delCodeList = valideMap.get("delCodeList");
			}

			// Same finishing steps as the pool-only path above.
			if (valideNumberList.size() >= count) {
				removeCacheListData(allList, valideCharNumberList);
				if (isnoredis == false) {
					setCodeRuleFromRedisCache(projectKeys, allList);
				}
				
				if (isImmediatelyUsed) {
					delCodeList.addAll(valideNumberList);
				}
				if (isinterruptno && (!delCodeList.isEmpty())) {
					deleteInterruptDB("", new HashSet<String>(delCodeList));
				}
				if(valideNumberList.size() <2000) {
					logger.info("mmc-MroOrderCodeNumberImpl.getCodeNumbers8,from interruptno table result="+valideNumberList.toString());
				}
				return valideNumberList;
			}
			// Only the shortfall, measured against the enlarged fetchCount, is generated from the
			// serial table. For example, fetchCount 100 with 30 valid interrupted numbers leaves
			// 70 to generate.
			fetchCount -= valideNumberList.size();
		}

		// 初始化为负数，表示没有相关数据
		int nextSeq = -1;
		// 下次的常量，就是最大的那个
		String nextChar = "";
		List<String> dbList = new ArrayList<String>(16);
		int currentSeq = -1;
		String currentChar = "";
		Map<String, Integer> updateDBMap = null;

		// Reading the current rows may itself insert a starting row at serial 0, in its own
		// transaction, before any number is generated.
		if (fetchCount > 0) {
			Map<String, Object> currentMap = getCurrentSeqs(transCodeDynamicObj, projectKeys, charList);
			currentSeq = (int) currentMap.get("currentSeq");
			currentChar = (String) currentMap.get("currentChar");
			Map<String, Integer> charCurrentMap = (HashMap<String, Integer>) currentMap.get("charCurrentMap");
			logger.info("mmc-MroOrderCodeNumberImpl.getCodeNumbers4 from normal table : cost = "
					+ (System.currentTimeMillis() - startdate) + " ms , params: projectKeys = " + projectKeys
					+ ",currentSeq=" + currentSeq + ",currentChar =" + currentChar);
			// Generates numbers across consecutive characters starting at currentChar. updateDBMap
			// holds the new high serial per character and is not written until the final count
			// check below passes.
			Map<String, Object> nextMap = getNextSeqs(transCodeDynamicObj, projectKeys, codetype, currentChar, currentSeq,
					fetchCount, charList, charCurrentMap);

			nextSeq = (int) nextMap.get("nextSeq");
			nextChar = (String) nextMap.get("nextChar");
			dbList = (ArrayList<String>) nextMap.get("dbList");
			updateDBMap = (HashMap<String, Integer>) nextMap.get("updateDBMap");

			// New numbers join any leftover pool entries and the list is re-sorted as strings, so
			// the lowest strings are handed out first.
			if (!dbList.isEmpty()) {
				allList.addAll(dbList);
				if (allList.size() > 1) {
					sortList(allList);
				}
			}
		}
		// Third pass over the merged list; entries already present in the order table are skipped
		// and queued for deletion.
		valideMap = initValideCharNumberList(allList, charList, count);
		if ((valideMap != null) && (!valideMap.isEmpty())) {
			valideNumberList = valideMap.get("valideNumberList");
			valideCharNumberList = valideMap.get("valideCharNumberList");
			delCodeList = valideMap.get("delCodeList");
		}

		// Throwing here leaves the serial rows unchanged, because updateDBSeqs has not run yet;
		// only a starting row inserted by getCurrentSeqs may remain.
		if (valideNumberList.size() < count) {
			logger.info("mmc-MroOrderCodeNumberImpl.getCodeNumbers6 no projectKeys: cost = "
					+ (System.currentTimeMillis() - startdate) + " ms , params: projectNumber = " + projectNumber
					+ ",sourceBillNo=" + (sourceBillNo == null ? "" : sourceBillNo));

			throw new KDBizException(
					String.format(ResManager.loadKDString(
							"从数据库和断号表及redis缓存获取的数据无法满足需求数：需求数 %1$s ，实际取数 %2$s ,可能已经达到了单据号极限，请查证或手工输入。当前顺序号： %3$s ",
							"MROOrderCodeRuleImpl_2", "mmc-pom-business", new Object[0])
								, count, valideNumberList.size(), (currentChar + currentSeq)));
		}

		// 更新当前 Seq 的序号
		updateDBSeqs(projectKeys, dbList, isinterruptno, updateDBMap);

		// The serials are persisted above before the pool is trimmed. In gap-filling mode that
		// step also records every generated number in the interrupted table, and numbers marked as
		// used at once are then removed from it here.
		if (isImmediatelyUsed) {
			delCodeList.addAll(valideNumberList);
		}
		// 从断号表中删除已使用或已存在于业务表的单据号
		if (isinterruptno && (!delCodeList.isEmpty())) {
			deleteInterruptDB("", new HashSet<String>(delCodeList));
		}
		// 如果获取的值在缓存里删就行了
		removeCacheListData(allList, valideCharNumberList);
		if (isnoredis == false) {
			setCodeRuleFromRedisCache(projectKeys, allList);
		}
		
		logger.info("mmc-MroOrderCodeNumberImpl.getCodeNumbers7 update db end: cost = "
				+ (System.currentTimeMillis() - startdate) + " ms , params: projectKeys = " + projectKeys
				+ ",nextSeq=" + nextSeq + ",nextChar =" + nextChar + ",valideNumberList.size = "
				+ valideNumberList.size());
		if(valideNumberList.size() <2000) {
			logger.info("mmc-MroOrderCodeNumberImpl.getCodeNumbers8,from db result="+valideNumberList.toString());
		}
		return valideNumberList;
	}

	/**
	 * Splits a candidate list into three parts: numbers to return, the raw entries consumed (which
	 * the caller removes from the pool), and numbers already present in the order table. Entries
	 * that are empty, or whose character is no longer in charList, are ignored here and so stay in
	 * the pool untouched.
	 */
	public Map<String, List<String>> initValideCharNumberList(List<String> allList, List<String> charList, int count) {
		if ((allList == null) || (allList.isEmpty())) {
			return Collections.emptyMap();
		}

		int size = allList.size();
		// 需求数量
		List<String> valideNumberList = new ArrayList<String>(count);
		// 已取出（返回或业务表已使用）的有效格式
		List<String> valideCharNumberList = new ArrayList<String>(count);
		// 从数据中有在数据库里删除
		List<String> delCodeList = new ArrayList<String>(count);
		// 从数据库中验证的的单据号列表
		List<String> allNumberList = new ArrayList<String>(count);

		for (int i = 0; i < size; i++) {
			String allStr = allList.get(i);
			if (StringUtils.isEmpty(allStr)) {
				continue;
			}
			// Each entry must contain @@@; getNumber reads the parts before and after it.
			String number = getNumber(allStr, true);
			String chars = getNumber(allStr, false);
			// 如果缓存中有曾经修改过该参数，或其它原因导致不同的数据的，则需要删除这个数据再重新获得数据
		
			if (charList.contains(chars)) {
				valideCharNumberList.add(allStr);
				allNumberList.add(number);
			}
		}

		size = allNumberList.size();
		// One IN query checks all candidates against the order table instead of one query per
		// number.
		Set<String> existDBSet = validateNumberInBusinessDB(new HashSet<String>(allNumberList));
		for (int i = 0; i < size; i++) {
			String number = allNumberList.get(i);
			if (existDBSet.contains(number)) {
				logger.info("mmc-MroOrderCodeNumberImpl add the number is in db,continue: " + number);
				delCodeList.add(number);
				continue;
			}

			valideNumberList.add(number);

			if (valideNumberList.size() >= count) {
				// Once count numbers are collected, entries after position i are cut from the
				// consumed list so they stay in the pool. Entries up to i, including ones found in
				// the order table, are consumed. Example: count 2 and candidates a, b, c, d with b
				// taken gives return a, c and consumed a, b, c.
				valideCharNumberList.subList(i + 1, size).clear();
				break;
			}
		}

		Map<String, List<String>> valideMap = new HashMap<String, List<String>>(2);
		valideMap.put("valideNumberList", valideNumberList);
		valideMap.put("valideCharNumberList", valideCharNumberList);
		valideMap.put("delCodeList", delCodeList);
		return valideMap;
	}

	private List<String> sortList(List<String> aList) {
		Collections.sort(aList);
		return aList;
	}

	// 是否补断号
	private boolean isInterruptno(DynamicObject transCodeDynamicObj) {
		return (boolean) transCodeDynamicObj.get("isinterruptno");
	}

	private String getContChartRangle(DynamicObject transCodeDynamicObj) {
		return (String) transCodeDynamicObj.get("contcharrangle");
	}

	private String getCodeType(DynamicObject transCodeDynamicObj) {
		return (String) transCodeDynamicObj.get("codetype");
	}
	
	/**
	 * The rule's name doubles as a switch: a _noredis suffix turns off the pool, while a null name
	 * keeps it on.
	 */
	public boolean isNoRedis(DynamicObject transCodeDynamicObj) {
		Object name = transCodeDynamicObj.get("name");
		if(name != null && name.toString().endsWith("_noredis")) {
			return true;
		}
		return false;
	}

	public int getBatchCount(boolean isInterrupt) {
		if (isInterrupt) {
			return BATCH_COUNT_INTERRUPT;
		}
		return BATCH_COUNT_NORMAL;
	}

	// 从缓存列表中移除已取出的数据
	public synchronized void removeCacheListData(List<String> allList, List<String> valideCharNumberList) {
		for (int i = 0; i < valideCharNumberList.size(); i++) {
			allList.remove(valideCharNumberList.get(i));
		}
	}

	// 从redis缓存里取要要的 number
	public synchronized List<String> getCodeRuleFromRedisCache(String projectKeys) {
		List<String> cacheList = null;
		if ((codeCache != null) && (codeCache.contains(projectKeys))) {
			String codeJson = (String) codeCache.get(projectKeys);
			if (!StringUtils.isEmpty(codeJson)) {
				JSONArray codeArray = JSONArray.parseArray(codeJson);
				cacheList = codeArray.toJavaList(String.class);
			}
		}
		if (cacheList == null) {
			cacheList = new ArrayList<String>(16);
		}
		if (cacheList.size() > 1) {
			sortList(cacheList);
		}
		return cacheList;
	}

	/**
	 * isleft selects the number before @@@; otherwise the character after it is returned. An entry
	 * lacking the separator leaves no right part to index.
	 */
	private String getNumber(String str, boolean isleft) {
		String[] parts = str.split(KEY_STR_SPLITCHAR);
		return isleft ? parts[0] : parts[1];
	}

	// 将号码列表写入redis缓存
	public synchronized void setCodeRuleFromRedisCache(String projectKeys, List<String> cacheList) {
		// A blank projectKeys, which occurs for a non-A rule with no source bill number, is never
		// cached.
		if ((codeCache == null) || (StringUtils.isEmpty(projectKeys))) {
			// 不进行更新的 key
			return;
		}
		if ((cacheList == null) || (cacheList.isEmpty())) {
			// An empty pool is stored as an empty string, which getCodeRuleFromRedisCache reads
			// back as an empty list.
			codeCache.put(projectKeys, "", CACHE_TIMELONG);
		} else {
			codeCache.put(projectKeys, JSON.toJSONString(cacheList), CACHE_TIMELONG);
		}
	}

	// 清空redis缓存中的号码
	public synchronized void clearCodeRuleFromRedisCache(String projectKeys) {
		if (codeCache == null) {
			return;
		}
		// Overwrites the value rather than removing the key, so the key stays present with an
		// empty value.
		codeCache.put(projectKeys, "", CACHE_TIMELONG);
	}

	// 处理连续常量
	public List<String> initContCharList(String contcharrangle) {
		List<String> charList = new ArrayList<String>(16);
		if (StringUtils.isEmpty(contcharrangle)) {
			charList.add(KEY_STR_NULL);
		} else {
			String[] splits = contcharrangle.split(",");
			for (int i = 0; i < splits.length; i++) {
				String chars = splits[i];
				// 配置为空或 NULL 的常量以默认字符代替
				if (StringUtils.isEmpty(chars) || (chars.equalsIgnoreCase("NULL"))) {
					charList.add(KEY_STR_NULL);
					continue;
				}
				if (chars.equals(KEY_STR_NULL)) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("事务类型对应的编码规则配置中，常量使用了字符： %1$s ，不允许。", "MROOrderCodeRuleImpl_3",
									"mmc-pom-business", new Object[0])
							, KEY_STR_NULL));
				}
				charList.add(chars);
			}
		}
		return charList;
	}

	// 返回下一次从数据库将获取常量值
	private synchronized Map<String, Object> getNextSeqs(DynamicObject transCodeDynamicObj, String projectKeys, String codetype,
			String currentChar, int currentSeq, int count, List<String> charList, Map<String, Integer> charCurrentMap) {
		// The walk starts at currentChar's position in the configured order, so characters before
		// it are not drawn from in this call.
		int indexBegin = charList.indexOf(currentChar);
		if (indexBegin < 0) {
			String errorStr = String.format(ResManager.loadKDString(
					"定义的常量字符范围无法找到当前的常量字符，请查证。常量字符范围： %1$s  当前常量字符： %2$s ", "MROOrderCodeRuleImpl_4",
					"mmc-pom-business", new Object[0]), charList.toString(), currentChar);
			throw new KDBizException(errorStr);
		}
		// 剩余的数量
		int syCount = count;
		Map<String, Integer> updateDBMap = new HashMap<String, Integer>(charList.size());
		int nextSeq = currentSeq;
		String nextChar = currentChar;
		// 存放结果集
		List<String> allList = new ArrayList<String>(count);

		int maxSeq = getLshMaxSeq(transCodeDynamicObj);
		// Example with maxSeq 9999 and 50 needed, where A is stored at 9990 and B has no row. A
		// yields 9991 to 9999, leaving 41; B starts at 0 and yields 1 to 41. updateDBMap becomes
		// {A=9999, B=41}.
		for (int i = indexBegin; (i < charList.size()) && (syCount > 0); i++) {
			String chars = charList.get(i);
			int beginSeq = 0;
			if ((charCurrentMap != null) && (charCurrentMap.get(chars) != null)) {
				beginSeq = charCurrentMap.get(chars);
			}
			// 系统配置的最大流水号-已经取的流水号，如果小于等于0，则不用取了
			int sySeq = maxSeq - beginSeq;
			// A character already at maxSeq is skipped and gets no update entry.
			if (sySeq > 0) {
				int thisMaxSeq = 0;
				// 说明剩余的序号可以满足，结束，也就是当前批次需要就是最后一个批次了
				if (sySeq >= syCount) {
					thisMaxSeq = beginSeq + syCount;
					// 说明一个批次取完了
					syCount = 0;
				} else {
					thisMaxSeq = maxSeq;
					// 说明循环可能要来好几个来回
					syCount -= sySeq;
				}
				// 覆盖原来的值
				updateDBMap.put(chars, thisMaxSeq);
				// 下次从数据库取值从这里开始
				nextChar = chars;
				nextSeq = thisMaxSeq;
				List<String> seqList = getSeqList(transCodeDynamicObj, projectKeys, codetype, chars, beginSeq, nextSeq);
				allList.addAll(seqList);
			}
		}

		// An error is raised only when nothing at all could be generated. A partial batch is
		// returned, and the caller's final count check decides.
		if ((syCount > 0) && (allList.size() < 1)) {
			String errorStr = String.format(ResManager.loadKDString(
					"常量顺序字符 %1$s  递增 %2$s  个序列后的新常量字符不在界定范围内，可能是顺序号已用完，请查证。", "MROOrderCodeRuleImpl_5",
					"mmc-pom-business", new Object[0]), currentChar, count);
			throw new KDBizException(errorStr);
		}

		Map<String, Object> nextMap = new HashMap<String, Object>(16);
		nextMap.put("nextChar", nextChar);
		nextMap.put("nextSeq", nextSeq);
		nextMap.put("syCount", syCount);
		nextMap.put("dbList", allList);
		nextMap.put("updateDBMap", updateDBMap);
		return nextMap;
	}

	// 生成常量字符在 (beginSeq, endSeq] 区间内的单据号
	private List<String> getSeqList(DynamicObject transCodeDynamicObj, String projectKeys, String codetype, String chars,
			int beginSeq, int endSeq) {
		// Produces serials beginSeq+1 through endSeq inclusive, so (0, 3) yields 1, 2 and 3.
		List<String> seqList = new ArrayList<String>(endSeq - beginSeq);
		int thisSeq = 0;
		// 这个控制一下常量都为空的情况了
		String thisChar = chars;
		// #### only marks an empty constant. It is stripped from the printed number but kept after
		// @@@ so the entry still matches charList.
		if (KEY_STR_NULL.equalsIgnoreCase(thisChar)) {
			thisChar = "";
		}

		int lshLength = getLshLength(transCodeDynamicObj);

		// Zero-padded to the configured length: length 4 and serial 7 print as 0007.
		String formatMask = "%0" + lshLength + "d";
		for (int i = (beginSeq + 1); i <= endSeq; i++) {
			thisSeq = i;
			String lsh = thisChar + String.format(formatMask, thisSeq);
			// 编码类型为 A 时追加校验位
			String chkDigit = "";
			// Example for a non-A rule: key P01, char X, length 4 and serial 7 give P01X0007@@@X;
			// with key NULL or #### the prefix is dropped, giving X0007@@@X. For type A, the check
			// digit covers projectKeys as passed, even NULL, plus the char and serial.
			if ("A".equals(codetype)) {
				chkDigit = genChkDigit(projectKeys, lsh);
			}
			// 加上单据号键值前缀，并用分隔符附带常量字符
			seqList.add((KEY_STR_NULL.equalsIgnoreCase(projectKeys) || "NULL".equalsIgnoreCase(projectKeys) ? ""
					: projectKeys) + lsh + chkDigit + KEY_STR_SPLITCHAR + chars);
		}
		return seqList;
	}

	// 根据当前的常量，求得值。
	public String getNextChar(String currentChar, int charSize, List<String> charList) {
		int currentIndexOf = charList.indexOf(currentChar);
		currentIndexOf += charSize;
		if (charList.size() >= currentIndexOf + 1) {
			return charList.get(currentIndexOf);
		}
		throw new KDBizException(String.format(ResManager.loadKDString(
				"常量顺序字符 %1$s  递增 %2$s  个序列后的新常量字符不在界定范围内，可能是顺序号已用完，请查证。", "MROOrderCodeRuleImpl_5",
				"mmc-pom-business", new Object[0]), currentChar, charSize));
	}

	// 在独立事务中更新顺序号，补断号时同时写入断号表
	public synchronized void updateDBSeqs(String projectKeys, List<String> dbList, boolean isinterruptno,
			Map<String, Integer> updateDBMap) {
		StringBuilder bf = new StringBuilder();
		// Runs in a new transaction separate from the caller's, so the serials commit on their
		// own. On failure the pool for the key is emptied as well, so cached numbers are not
		// handed out against serials that were not saved.
		try (TXHandle txHandle = TX.requiresNew("mmc-updateCurrentSeqs")) {
			try {
				if (updateDBMap != null) {
					for (Map.Entry<String, Integer> entrys : updateDBMap.entrySet()) {
						String chars = entrys.getKey();
						Integer seqs = entrys.getValue();
						// Each character row is updated if it exists for this key and inserted
						// otherwise, all inside the same transaction.
						if (isExistsSeq(projectKeys, chars)) {
							updateCurrentSeqs(seqs, projectKeys, chars);
						} else {
							insertCurrentSeqs(projectKeys, chars, seqs, false);
						}
					}
				}
			} catch (Exception exc) {
				txHandle.markRollback();
				// 清除 Redis 缓存
				clearCodeRuleFromRedisCache(projectKeys);
				throw exc;
			}

			// Without gap filling, generated numbers live only in the pool. With it, they are also
			// inserted into the interrupted table in the same transaction as the serial update.
			if ((!isinterruptno) || (dbList == null) || (dbList.isEmpty())) {
				return;
			}

			int iSize = dbList.size();
			List<Object[]> paramList = new ArrayList<Object[]>(iSize);
			bf.setLength(0);
			bf.append(" insert into t_pom_mrointerruptno(fprojectkeys,fchar,fnumber) values(?,?,?) ");
			// 过滤断号表中已经存在的单据号
			Set<String> dbNumberSet = new HashSet<String>(iSize);
			for (String codeNumbers : dbList) {
				dbNumberSet.add(getNumber(codeNumbers, true));
			}
			// Existence is checked by number alone across all keys, so a number recorded under any
			// key is not inserted again.
			Set<String> existDBCodeSet = validateNumberInInterruptDB(dbNumberSet);
			for (String codeNumbers : dbList) {
				String codeNumber = getNumber(codeNumbers, true);
				String chars = getNumber(codeNumbers, false);
				if (existDBCodeSet.contains(codeNumber)) {
					continue;
				}
				Object[] objects = new Object[] { projectKeys, chars, codeNumber };
				paramList.add(objects);
			}
			if (paramList.isEmpty()) {
				return;
			}

			try {
				DB.executeBatch(scmDBRoute, bf.toString(), paramList);
			} catch (Exception exc) {
				txHandle.markRollback();
				// 清除 Redis 缓存
				clearCodeRuleFromRedisCache(projectKeys);
				throw exc;
			}
		}
	}

	/**
	 * Sets the stored serial for the key and character to the given high value, within whatever
	 * transaction is current, here the one opened by updateDBSeqs.
	 */
	private synchronized void updateCurrentSeqs(Integer seqs, String projectKeys, String chars) {
		StringBuilder bf = new StringBuilder();
		List<Object> paramList = new ArrayList<Object>(16);
		paramList.add(seqs);
		paramList.add(projectKeys);
		paramList.add(chars);

		bf.append(" update t_pom_mrocoderuleseq set fseq = ? where fprojectkeys = ? and fchar = ? ");
		DB.execute(scmDBRoute, bf.toString(), paramList.toArray());
	}

	// 插入当前顺序号
	public synchronized void insertCurrentSeqs(String projectKeys, String currentChar, int currentSeq, boolean needTX) {
		StringBuilder bf = new StringBuilder();
		List<Object> paramList = new ArrayList<Object>(16);
		paramList.add(projectKeys);
		paramList.add(currentChar);
		paramList.add(currentSeq);

		bf.append(" insert into t_pom_mrocoderuleseq( fprojectkeys,fchar,fseq) values(?,?,?) ");
		// needTX true wraps the insert in its own new transaction; false relies on the caller's,
		// as updateDBSeqs does.
		if (needTX) {
			try (TXHandle txHandle = TX.requiresNew("mmc-insertCurrentSeqs")) {
				try {
					DB.execute(scmDBRoute, bf.toString(), paramList.toArray());
				} catch (Exception exc) {
					txHandle.markRollback();
					throw exc;
				}
			}
		} else {
			DB.execute(scmDBRoute, bf.toString(), paramList.toArray());
		}
	}

	// 从断号表中删除指定单据号键值及单号
	public synchronized void deleteInterruptDB(String projectKeys, Set<String> codeSet) {
		StringBuilder bf = new StringBuilder();
		try (TXHandle txHandle = TX.requiresNew("mmc-deleteInterruptByBusiness")) {
			boolean codeIsEmpty = codeSet == null || codeSet.isEmpty();
			List<String> paramList = new ArrayList<String>(codeIsEmpty ? 1 : codeSet.size() + 1);
			// The alias a is referenced by the EXISTS subquery below.
			bf.append(" delete from t_pom_mrointerruptno a where 1 = 1  ");
			// Each caller in this class passes an empty key, so rows are matched by number across
			// all keys.
			if (!StringUtils.isEmpty(projectKeys)) {
				bf.append(" and fprojectkeys = ?  ");
				paramList.add(projectKeys);
			}
			// 未指定单号时，删除业务表中已使用的单号
			if (codeIsEmpty) {
				// With no numbers given, each interrupted row whose number already appears as a
				// bill number in the order table is deleted.
				bf.append(" and exists (Select 1 from t_pom_mroorder b where fbillno  = a.fnumber  ) ");
			} else {
				// One placeholder per number, separated by commas, so three numbers give ( ? , ? ,
				// ? ).
				bf.append(" and fnumber in ( ");
				int codeIndex = 0;
				for (String codeNumber : codeSet) {
					paramList.add(codeNumber);
					codeIndex++;
					bf.append(" ? ");
					if (codeIndex != codeSet.size()) {
						bf.append(" , ");
					}
				}
				bf.append(" ) ");
			}
			try {
				DB.execute(scmDBRoute, bf.toString(), paramList.toArray());
			} catch (Exception exc) {
				txHandle.markRollback();
				throw exc;
			}
		}
	}

	// 从断号表加载号码到列表
	private synchronized void initInterruptList(String projectKeys, List<String> allList) {
		// Appends number@@@char entries for the key, skipping ones already present, then sorts the
		// combined list.
		StringBuilder bf = new StringBuilder();
		bf.append(
				" Select fchar,fnumber  from t_pom_mrointerruptno where fprojectkeys = ? order by fchar, fnumber ");
		try (DataSet ds = DB.queryDataSet("mmc-coderule-getInterruptList", scmDBRoute, bf.toString(),
				new String[] { projectKeys })) {
			for (Row row : ds) {
				String fnumber = row.getString("fnumber");
				String fchar = row.getString("fchar");
				String numbers = fnumber + KEY_STR_SPLITCHAR + fchar;
				if (!allList.contains(numbers)) {
					allList.add(numbers);
				}
			}
		}
		if (allList.size() > 1) {
			sortList(allList);
		}
	}

	// 查询当前所有的成对的常量值，但如果常量为配置的值不必取出来。
	public synchronized Map<String, Object> getCurrentSeqs(DynamicObject transCodeDynamicObj, String projectKeys,
			List<String> charList) {
		// Returns the character to continue from, its serial, and a map of each configured
		// character's stored serial. Rows arrive ordered by fchar as strings, so the first
		// unfinished character is chosen in that order rather than in charList order.
		StringBuilder bf = new StringBuilder();
		// 得到开始的字符
		String currentChar = "";
		int currentSeq = -1;
		bf.append(" Select fchar,fseq from t_pom_mrocoderuleseq where fprojectkeys = ? ");
		bf.append(" order by fchar,fseq  ");

		Map<String, Integer> charCurrentMap = new HashMap<String, Integer>(charList.size());

		int maxSeq = getLshMaxSeq(transCodeDynamicObj);
		try (DataSet ds = DB.queryDataSet("mmc-coderule-queryCurrentSeqs", scmDBRoute, bf.toString(),
				new String[] { projectKeys })) {
			for (Row row : ds) {
				// Rows for characters no longer in the range are ignored entirely.
				if (charList.contains(row.getString("fchar"))) {
					charCurrentMap.put(row.getString("fchar"), row.getInteger("fseq"));
					// 取第一个顺序号未用完的常量字符
					if ((row.getInteger("fseq") < maxSeq) && (currentSeq == -1)) {
						currentChar = row.getString("fchar");
						currentSeq = row.getInteger("fseq");
					}
				}
			}
		}
		// No row at all for this key: start with the first configured character at 0 and persist
		// it at once in its own transaction.
		if (charCurrentMap.size() < 1) {
			currentChar = charList.get(0);
			currentSeq = 0;
			insertCurrentSeqs(projectKeys, currentChar, currentSeq, true);
		} else if (currentSeq == -1) {
			for (int i = 0; i < charList.size(); i++) {
				if (!charCurrentMap.containsKey(charList.get(i))) {
					currentChar = charList.get(i);
					currentSeq = 0;
					insertCurrentSeqs(projectKeys, currentChar, currentSeq, true);
					break;
				}
			}
		}

		// Reached only when every configured character has a row at maxSeq.
		if (currentSeq == -1) {
			String errorStr = String.format(ResManager.loadKDString(
					"没有找到满足满足条件的单据号顺序值，可能顺序值已用完，请查证! 单据号键值：%1$s , 常量字符： %2$s ,顺序号： %3$s",
					"MROOrderCodeRuleImpl_6", "mmc-pom-business", new Object[0]), projectKeys, charList.toString(),
					maxSeq);
			logger.info("mmc-MroOrderCodeNumberImpl.getCurrentSeqs " + errorStr);
			throw new KDBizException(errorStr);
		}

		// 常量字符为空时使用默认字符
		if (StringUtils.isEmpty(currentChar)) {
			currentChar = KEY_STR_NULL;
		}
		Map<String, Object> currentMap = new HashMap<String, Object>(16);
		currentMap.put("currentChar", currentChar);
		currentMap.put("currentSeq", currentSeq);
		currentMap.put("charCurrentMap", charCurrentMap);
		return currentMap;
	}

	// 是否已存在单据号键值和常量字符对应的顺序号
	private synchronized boolean isExistsSeq(String projectKeys, String chars) {
		StringBuilder bf = new StringBuilder();
		bf.append(" Select fprojectkeys from t_pom_mrocoderuleseq where fprojectkeys = ? and fchar = ? ");
		// True when at least one row exists for the key and character pair.
		boolean isfind = false;
		try (DataSet ds = DB.queryDataSet("mmc-coderule-queryCurrentSeqs_isExistsSeq", scmDBRoute, bf.toString(),
				new String[] { projectKeys, chars })) {
			for (Row row : ds) {
				isfind = true;
			}
		}
		return isfind;
	}

	/**
	 * Type A rules key on the project number, NULL when absent; other types key on the source bill
	 * number, empty when null.
	 */
	private String getProjectKeys(String codetype, String projectNumber, String sourceBillNo) {
		if ("A".equals(codetype)) {
			return (projectNumber == null ? "NULL" : projectNumber);
		}
		return sourceBillNo == null ? "" : sourceBillNo;
	}

	/**
	 * Reads number from the passed object, or loads it from the pmpd_project cache by primary key
	 * when the property is missing; NULL stands for no project or no number.
	 */
	public String getProjectNumber(DynamicObject project) {
		// 如果没选项目，则返回 NULL
		if (project == null) {
			return "NULL";
		}
		String pjNumber;

		// 对象中没有编码属性时，从缓存加载项目
		if (project.containsProperty(KEY_NUMBER_STRING)) {
			pjNumber = project.getString("number");
		} else {
			DynamicObject loadedProject = BusinessDataServiceHelper.loadSingleFromCache(project.getPkValue(), "pmpd_project",
					"number");
			pjNumber = loadedProject.getString("number");
		}
		return pjNumber == null ? "NULL" : pjNumber;
	}

	// 在业务的回删里回收号码
	@Override
	public void recycleCodeRuleNumbers(DynamicObject transCodeDynamicObj, String projectKeys, Set<String> codeSet) {
		// Acts only for gap-filling rules with a non-empty key. Released numbers not yet in the
		// interrupted table are inserted, then the pool for the key is rebuilt from that table's
		// full contents for the key, replacing what was cached.
		if (transCodeDynamicObj == null) {
			return;
		}
		Long startdate = System.currentTimeMillis();

		// 不补断号时无需回收
		boolean isinterruptno = isInterruptno(transCodeDynamicObj);
		if (!isinterruptno) {
			return;
		}
		if (StringUtils.isEmpty(projectKeys)) {
			return;
		}

		insertInterruptDB(transCodeDynamicObj, projectKeys, codeSet);

		logger.info("mmc-MroOrderCodeNumberImpl.recycleCodeRuleNumbers1 insert db end: cost = "
				+ (System.currentTimeMillis() - startdate) + " ms , params: projectKeys = " + projectKeys
				+ ",codeSet.size = " + codeSet.size());
		// Gap-filling mode also writes every generated number to the interrupted table, so
		// rebuilding from it keeps pooled, unissued numbers as well.
		List<String> cacheList = new ArrayList<String>(getBatchCount(true));
		// 回写时直接添加到缓存中
		initInterruptList(projectKeys, cacheList);
		// 把作废的单据号，从新载入到缓存中。
		setCodeRuleFromRedisCache(projectKeys, cacheList);
		logger.info("mmc-MroOrderCodeNumberImpl.recycleCodeRuleNumbers2 load to redis cache end: cost = "
				+ (System.currentTimeMillis() - startdate) + " ms , params: projectKeys = " + projectKeys
				+ ",cacheList.size = " + cacheList.size());
	}

	// 从单据号中截取常量字符：去掉单据号键值前缀及末尾的流水号和校验位
	private String getCharFromCode(DynamicObject transCodeDynamicObj, String codeType, String projectKeys,
			String codeNumber) {
		// 如果单据号为空，则说明为默认字符
		if (StringUtils.isEmpty(codeNumber)) {
			return KEY_STR_NULL;
		}
		// Example: key P01, serial length 4 and a non-A type turn P01X0007 into begin 3, end 4 and
		// char X; with type A, P01X00075 drops one more trailing digit. The prefix length is
		// skipped without checking that it matches. Codes too short for prefix and serial fall
		// back to ####.
		String chars = null;
		int beginIndex = 0;
		if ((!StringUtils.isEmpty(projectKeys)) && (!projectKeys.equals(KEY_STR_NULL)) && (!"NULL".equalsIgnoreCase(projectKeys))) {
			beginIndex = projectKeys.length();
		}
		// 编码类型为 A 时末位为校验位，其前为流水号
		int endIndex = (codeNumber.length() - ("A".equals(codeType) ? 1 : 0)) - getLshLength(transCodeDynamicObj);
		if (endIndex < beginIndex) {
			return KEY_STR_NULL;
		}
		chars = codeNumber.substring(beginIndex, endIndex);
		if (StringUtils.isEmpty(chars)) {
			return KEY_STR_NULL;
		}
		return chars;
	}

	// 返回实际插入断号表的单号
	private synchronized Set<String> insertInterruptDB(DynamicObject transCodeDynamicObj, String projectKeys,
			Set<String> codeSet) {
		// Returns the numbers actually inserted, or an empty set when all were already recorded;
		// each row's char is derived from its number.
		StringBuilder bf = new StringBuilder();
		try (TXHandle txHandle = TX.requiresNew("mmc-insertInterruptDB")) {
			int iSize = codeSet.size();
			List<Object[]> paramList = new ArrayList<Object[]>(iSize);
			bf.append(" insert into t_pom_mrointerruptno(fprojectkeys,fnumber,fchar) values(?,?,?) ");

			// Checked by number across all keys, so a number already present under another key is
			// skipped too.
			Set<String> existDBCodeSet = validateNumberInInterruptDB(codeSet);
			// 先校验一遍，如果里面存在这个单号，则不需要插入了
			String codeType = getCodeType(transCodeDynamicObj);
			Set<String> returnSet = new HashSet<String>(codeSet.size());
			for (String codeNumber : codeSet) {
				if (existDBCodeSet.contains(codeNumber)) {
					logger.info("mmc-MroOrderCodeNumberImpl recycle the number is in db,continue: " + codeNumber);
					continue;
				}
				returnSet.add(codeNumber);
				String chars = getCharFromCode(transCodeDynamicObj, codeType, projectKeys, codeNumber);
				Object[] objects = new Object[] { projectKeys, codeNumber, chars };
				paramList.add(objects);
			}
			if (paramList.isEmpty()) {
				return Collections.emptySet();
			}
			try {
				DB.executeBatch(scmDBRoute, bf.toString(), paramList);
			} catch (Exception exc) {
				txHandle.markRollback();
				throw exc;
			}

			return returnSet;
		}
	}

	@Override
	public String genChkDigit(String projects, String lsh) {
		// Null parts count as empty, and each part is trimmed. Each character contributes the
		// absolute difference of its code from the code of 0; values at even 1-based positions are
		// doubled, and value / 10 plus value % 10 is added to the sum. The digit is (10 - sum mod
		// 10) mod 10. Example: "12" gives 1 + 4 = 5, so the digit is 5.
		String jobNo = (projects == null ? "" : projects.trim()) + (lsh == null ? "" : lsh.trim());
		int intSum = 0;
		for (int i = 0; i < jobNo.length(); i++) {
			String firstChar = jobNo.substring(i, i + 1);
			int ascChar = stringToAsc(firstChar);
			int intMath = Math.abs(48 - ascChar);
			if ((i + 1) % 2 == 0) {
				intMath *= 2;
			}
			int intTenth = intMath / 10;
			int intUnit = intMath % 10;
			intSum += (intTenth + intUnit);
		}

		int intMode10 = intSum % 10;
		int intChkDig = intMode10;
		// 验证位 取 mod10
		if (intMode10 > 0) {
			intChkDig = 10 - intMode10;
		}
		return String.valueOf(intChkDig);
	}

	// 供检查位用
	private int stringToAsc(String ch) {
		// Returns the UTF-16 code of the first character, widened to int.
		return ch.charAt(0);
	}

	// 返回业务表中已存在的单号
	private Set<String> validateNumberInBusinessDB(Set<String> codeSet) {
		// Null or empty input returns an empty set without a query; otherwise one IN query returns
		// the subset already used as bill numbers in the order table.
		if ((codeSet == null) || (codeSet.isEmpty())) {
			return Collections.emptySet();
		}
		SqlBuilder bf = new SqlBuilder();
		int iSize = codeSet.size();
		Set<String> existsDBSet = new HashSet<String>(iSize);
		bf.append(" Select fbillno from t_pom_mroorder where ");

		bf.appendIn("fbillno", codeSet.toArray());
		try (DataSet ds = DB.queryDataSet("mmc-coderule-queryCurrentSeqs", scmDBRoute, bf)) {
			for (Row row : ds) {
				existsDBSet.add(row.getString("fbillno"));
			}
		}
		return existsDBSet;
	}

	@Override
	public boolean validateNumberInBusinessDB(String codeNumber) {
		Set<String> codeSet = new HashSet<String>(1);
		codeSet.add(codeNumber);
		Set<String> existsDBSet = validateNumberInBusinessDB(codeSet);
		return !existsDBSet.isEmpty();
	}

	// 校验中间表中是否存在性
	private Set<String> validateNumberInInterruptDB(Set<String> codeSet) {
		// Returns the subset of numbers present in the interrupted table under any key.
		SqlBuilder bf = new SqlBuilder();
		int iSize = codeSet.size();
		if (iSize <= 0) {
			return Collections.emptySet();
		}
		Set<String> existsDBSet = new HashSet<String>(iSize);
		bf.append(" Select fnumber from t_pom_mrointerruptno where  ");
		bf.appendIn("fnumber", codeSet.toArray());
		try (DataSet ds = DB.queryDataSet("mmc-coderule-queryCurrentSeqs", scmDBRoute, bf)) {
			for (Row row : ds) {
				existsDBSet.add(row.getString("fnumber"));
			}
		}
		return existsDBSet;
	}

	// 获取事务类型对应的编码规则：是否补断号、常量字符范围、编码类型及流水号长度
	@Override
	public DynamicObject getTransactionTypeCodeMode(Long transTypeID) {
		// 主要额返回是否补位，取单方式（连续或自由编码）
		if ((transTypeID == null) || (transTypeID == 0)) {
			return null;
		}
		QFilter qFilter = new QFilter("mrotranstype.id", "in", transTypeID);
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("status", "=", "C"));
		return BusinessDataServiceHelper.loadSingleFromCache("pom_mrotranstype_coderule",
				"mrotranstype,isinterruptno,contcharrangle,codetype,name,lshlength", new QFilter[] { qFilter });
	}

	// 这里返回的不是 project 的 id 而是 number
	@Override
	public String genProjectKeys(DynamicObject transCodeDynamicObj, DynamicObject project, String sourceBillNumber) {
		// Uses the same key derivation as genCodeRuleNumbers; recycleCodeRuleNumbers expects a key
		// in this form to strip the prefix from numbers.
		String codetype = transCodeDynamicObj.getString("codetype");
		String projectNumber = getProjectNumber(project);
		return getProjectKeys(codetype, projectNumber, sourceBillNumber);
	}

	@Override
	public void deleteInterruptNo(DynamicObject transCodeDynamicObj, Set<String> codeSet) {
		if (transCodeDynamicObj == null) {
			return;
		}
		boolean isinterruptno = isInterruptno(transCodeDynamicObj);
		// 如果没补断号或不补位表不会存在数据
		if (!isinterruptno) {
			return;
		}
		deleteInterruptDB("", codeSet);
	}

	private int getLshMaxSeq(DynamicObject transCodeDynamicObj) {
		// Capacity is a string of nines as long as the serial, so length 4 gives 9999. The length
		// must stay between 1 and 9 for the substring and int parse to succeed.
		int lshlength = getLshLength(transCodeDynamicObj);
		return Integer.parseInt("9999999999".substring(0, lshlength));
	}

	// 流水号长度取自编码规则，未配置时默认 4 位
	private int getLshLength(DynamicObject transCodeDynamicObj) {
		// A null rule, a null field or a stored 0 all give 4.
		int lshlength = 4;
		if (transCodeDynamicObj == null) {
			return lshlength;
		}
		Object lshlengthObj = transCodeDynamicObj.get("lshlength");
		if (lshlengthObj != null) {
			lshlength = transCodeDynamicObj.getInt("lshlength");
			if (lshlength == 0) {
				lshlength = 4;
			}
		}
		return lshlength;
	}

	// 单号是否已被其他单据使用
	@Override
	public boolean validateNumberInBusinessDBWithID(String codeNumber, Long billID) {
		// True only when a different bill (another fid) already uses the number, so a bill
		// re-saving its own number is not reported.
		StringBuilder bf = new StringBuilder();
		bf.append(" Select fid from t_pom_mroorder where ");
		bf.append(" fbillno = ? and fid <> ? ");
		boolean isExists = false;
		try (DataSet ds = DB.queryDataSet("mmc-coderule-queryCurrentSeqs", scmDBRoute, bf.toString(),
				new Object[] { codeNumber, billID })) {
			for (Row row : ds) {
				isExists = true;
			}
		}
		return isExists;
	}
}
