/*
 * Runs one bill operation, such as submit or audit, over a list of bill IDs and reports the
 * outcome as a JSONObject with status, msg, billIDList and sucessPkIds. Five or fewer bills go
 * straight to executeOrdersOp in the calling thread. Larger lists are cut into batches and
 * submitted to a fixed thread pool as MroOrderBatchOpTask jobs. Each job receives the shared
 * rcErrorMap, and the results are then merged in submission order. A failure sets the error flag
 * in that map; with isTotalError the flag stops further submission, and with throwException it
 * becomes a KDBizException.
 */
package kd.mmc.pom.business.threadop;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.mmc.pom.business.batchexecute.MroOrderBatchOpTask;
import kd.mmc.pom.business.utils.OrderClearLockUtils;

public class MroOrderTheadOpBusiness {
	private static final Log logger = LogFactory.getLog(MroOrderTheadOpBusiness.class);
	// 每批最大单据数
	private static final int MAXBATCHSAVECOUNT = 100;
	/**
	 * Holds the THREAD_ERROR_KEY flag. initThreadError replaces it with a fresh map before the
	 * batch loop, and that reference is handed to each task when the task is submitted.
	 */
	public volatile Map<String, Boolean> rcErrorMap = null;

	/**
	 * Batch sizes come from getBatchCount and getTimes. For example, 250 bills with a thread count
	 * of 4 give batchCount 63 and times 4, so the batches hold 63, 63, 63 and 61 bills.
	 */
	public JSONObject batchExecuteOrdersOp(List<Long> billIDList, Map<Long, List<Long>> billentryMap,
			String operationType, String entityNumber, boolean throwException, boolean isTotalError) {
		int allSize = billIDList.size();
		// The direct path skips the pool and never resets or reads rcErrorMap.
		if (allSize <= 5) {
			return executeOrdersOp(billIDList, billentryMap, operationType, entityNumber, throwException, isTotalError);
		}
		int threadCount = getThreadCount();
		int batchCount = getBatchCount(allSize, threadCount);
		int times = getTimes(allSize, batchCount);
		Long startdate = System.currentTimeMillis();
		List<Long> subList = null;
		JSONObject returnJsonObject = new JSONObject();
		logger.info("batchExecuteOrdersOp begin execute datas:times = " + times + ",allSize=" + allSize
				+ ",operationType=" + operationType + ",entityNumber=" + entityNumber);
		//创建线程池
		ThreadPool pool = ThreadPools.newFixedThreadPool(
				"MroOrderTheadOpBusiness-batchExecuteOrdersOp-" + UUID.randomUUID(), threadCount);
		// 等待结果集
		List<Future<Map<String, Object>>> resultFuture = new ArrayList<Future<Map<String, Object>>>(times);
		String errorString = "";
		// 初始化多线程的中断异常信号
		initThreadError();
		// The loop index is 1-based, so batch i covers the indexes from batchCount*(i-1) up to
		// batchCount*i.
		for (int i = 1; i <= times; i++) {
			// 当前线程中断异常了
			if (isThreadError(isTotalError)) {
				returnJsonObject.put("status", false);
				returnJsonObject.put("msg", ThreadConsts.THREAD_ERROR_INFO);
				returnJsonObject.put("billIDList", billIDList);
				break;
			}
			// subList returns a view backed by billIDList, so billIDList must not be structurally
			// changed while the tasks still read their slices.
			if (i < times) {
				subList = billIDList.subList(batchCount * (i - 1), batchCount * i);
			} else {
				// The last batch takes the remainder up to allSize, which can be smaller than
				// batchCount.
				subList = billIDList.subList(batchCount * (i - 1), allSize);
			}
			logger.info("batchExecuteOrdersOp execute datas:current  step times = " + i + ",alltimes = " + times
					+ ",operationType=" + operationType + ",entityNumber=" + entityNumber);
			// The caller's RequestContext is given both to the task and to the submit call. Each
			// task gets only the entry IDs of its own bills.
			try {
				// 执行
				Future<Map<String, Object>> result = pool
						.submit(new MroOrderBatchOpTask(subList, getEntryIdList(subList, billentryMap),
								operationType, entityNumber, rcErrorMap, RequestContext.get(), isTotalError),
								RequestContext.get());
				resultFuture.add(result);
			} catch (Exception e) {
				// 中断执行
				pool.close();
				// 中断异常信号
				putThreadError();
				// The message is taken from the cause when one is present, otherwise from the
				// exception, and is never null.
				errorString = getErrorString(e);
				logger.info("batchExecuteOrdersOp  step times = " + i + ",alltimes = " + times + ",operationType="
						+ operationType + ",entityNumber=" + entityNumber + ",execute datas error : " + errorString);
				// The original exception is rethrown after the pool has been closed and the flag
				// has been set.
				if (throwException) {
					throw e;
				}
				returnJsonObject.put("status", false);
				returnJsonObject.put("msg", errorString);
				returnJsonObject.put("billIDList", billIDList);
				break;
			}
		}

		// The display names are resolved once and used only in the KDBizException texts below.
		String entityName = this.getEntityName(entityNumber);
		String operationName = this.getOpName(operationType);

		// 取出多线程执行的结果
		List<Object> allSucessPkIds = new ArrayList<>(allSize);
		// Futures are read in submission order, and each get() blocks until that batch finishes.
		for (int i = 0; i < resultFuture.size(); i++) {
			// This check records the failure but does not break, so the remaining futures are
			// still awaited and their successful IDs collected.
			if (isThreadError(isTotalError)) {
				// 线程执行时被任务中断
				returnJsonObject.put("status", false);
				returnJsonObject.put("msg", ThreadConsts.THREAD_ERROR_INFO);
				returnJsonObject.put("billIDList", billIDList);

			}
			try {
				Future<Map<String, Object>> futureTask = resultFuture.get(i);
				Map<String, Object> returnMap = futureTask.get();
				boolean status = (boolean) returnMap.get("status");
				Object pkids = returnMap.get("sucessPkIds");
				// A task may report its successful IDs either as a fastjson JSONArray or as a
				// plain list, and both forms are appended to allSucessPkIds.
				if (pkids instanceof JSONArray) {
					JSONArray pkjs = (JSONArray) pkids;
					if (pkjs.size() > 0) {
						allSucessPkIds.addAll(new ArrayList<Object>(pkjs));
					}
				} else if (pkids != null) {
					List<Object> pkjs = (ArrayList<Object>) pkids;
					if (pkjs.size() > 0) {
						allSucessPkIds.addAll(pkjs);
					}
				}
				String msg = returnMap.get("msg") == null ? "" : returnMap.get("msg").toString();
				if (status == false) {
					// 某一个线程返回了false
					// 中断异常信号
					putThreadError();
					// Only the first concrete task message is kept. An empty message or the
					// generic THREAD_ERROR_INFO text is replaced by the message from this task.
					if (errorString == null || "".equals(errorString)
							|| errorString.equals(ThreadConsts.THREAD_ERROR_INFO)) {
						errorString = msg;
					}
					// The pool is closed before throwing, so batches not yet started are stopped
					// along with the pool.
					if (throwException) {
						// 抛出异常
						pool.close();
						throw new KDBizException(String.format(ResManager.loadKDString("执行[%1$s]的[%2$s]操作时出现异常：%3$s","MroOrderTheadOpBusiness_0",
								"mmc-pom-business", new Object[0]), entityName,operationName,msg));
					}
					returnJsonObject.put("status", false);
					returnJsonObject.put("msg", errorString);
					returnJsonObject.put("billIDList", billIDList);
					returnJsonObject.put("sucessPkIds", allSucessPkIds);
				}
			} catch (InterruptedException | ExecutionException e) {
				// 中断执行
				pool.close();
				// 中断异常信号
				putThreadError();
				// For an ExecutionException, getErrorString yields the message of the exception
				// the task threw, because that exception is the cause.
				logger.info(" thread get InterruptedException or ExecutionException ", e);
				errorString = getErrorString(e);
				logger.info("batchExecuteOrdersOp execute datas InterruptedException or ExecutionException error : "
						+ errorString);
				if (throwException) {
					throw new KDBizException(String.format(ResManager.loadKDString("执行[%1$s]的[%2$s]操作时出现异常：%3$s","MroOrderTheadOpBusiness_0",
							"mmc-pom-business", new Object[0]), entityName,operationName,errorString));
				}
				returnJsonObject.put("status", false);
				returnJsonObject.put("msg", errorString);
				returnJsonObject.put("billIDList", billIDList);
				returnJsonObject.put("sucessPkIds", allSucessPkIds);
			} catch (Exception e) {
				// 异常信号
				putThreadError();
				// 中断执行
				pool.close();
				logger.info(" thread get Exception ", e);
				errorString = getErrorString(e);
				logger.info("batchExecuteOrdersOp execute datas error : " + errorString);
				if (throwException) {
					throw new KDBizException(String.format(ResManager.loadKDString("执行[%1$s]的[%2$s]操作时出现异常：%3$s","MroOrderTheadOpBusiness_0",
							"mmc-pom-business", new Object[0]), entityName,operationName,errorString));
				}
				returnJsonObject.put("status", false);
				returnJsonObject.put("msg", errorString);
				returnJsonObject.put("billIDList", billIDList);
				returnJsonObject.put("sucessPkIds", allSucessPkIds);
			}
		}
		// The pool is closed on every path that reaches here, including paths where a catch block
		// has already closed it.
		pool.close();
		Long costTime = System.currentTimeMillis() - startdate;
		logger.info("batchExecuteOrdersOp end ,cost:" + costTime + "ms" + ",operationType=" + operationType
				+ ",entityNumber=" + entityNumber);
		// 统一合并结果集
		if (isThreadError(true)) {
			// 线程出现异常
			returnJsonObject.put("status", false);
			// isThreadError(true) checks the flag whatever isTotalError was, so any flagged
			// failure ends here with status false. billIDList is left as it was put earlier, if it
			// was put at all.
			returnJsonObject.put("msg", errorString);
			returnJsonObject.put("sucessPkIds", allSucessPkIds);
			return returnJsonObject;
		}
		//所有数据执行都成功,返回成功
		returnJsonObject.put("status", true);
		// This point is reached only when no step set the error flag.
		returnJsonObject.put("msg", "");
		returnJsonObject.put("billIDList", billIDList);
		returnJsonObject.put("sucessPkIds", allSucessPkIds);
		return returnJsonObject;
	}

	/**
	 * Concatenates the entry IDs of the given bills in list order. Bills missing from the map or
	 * mapped to an empty list are skipped, and a null or empty map yields an empty list. For
	 * example, [1, 2] with {1: [10, 11]} gives [10, 11].
	 */
	public List<Long> getEntryIdList(List<Long> subList, Map<Long, List<Long>> billentryMap) {
		List<Long> entryIdAllList = new ArrayList<>(subList.size());
		if (billentryMap == null || billentryMap.isEmpty()) {
			return entryIdAllList;
		}
		for (int i = 0; i < subList.size(); i++) {
			List<Long> entryIdList = billentryMap.get(subList.get(i));
			if (entryIdList == null || entryIdList.isEmpty()) {
				continue;
			}
			entryIdAllList.addAll(entryIdList);
		}
		return entryIdAllList;
	}

	private boolean isSubmit(String operationType) {
		return "submit".equalsIgnoreCase(operationType);
	}

	/**
	 * The cause's message takes priority over the exception's own message, and an empty string is
	 * returned when neither exists.
	 */
	private String getErrorString(Exception e) {
		if (e.getCause() != null && e.getCause().getMessage() != null) {
			return e.getCause().getMessage();
		}
		return e.getMessage() == null ? "" : e.getMessage();
	}

	/**
	 * Reads createorderthreadcount from the pom_mroorder bill parameter. A value of 0 is raised to
	 * 1, so the pool always has at least one thread for that value.
	 */
	private int getThreadCount() {
		DynamicObject billParameter = ParameterReader.getBillParameter("pom_mroorder");
		int threadCount = billParameter.getInt("createorderthreadcount");
		if (threadCount == 0) {
			threadCount = 1;
		}
		logger.info("getThreadCount = " + threadCount);
		return threadCount;

	}

	/**
	 * Performs ceiling division, so 250 bills in batches of 63 need 4 steps.
	 */
	private int getTimes(int allCount, int batchCount) {
		int times = allCount / batchCount;
		if (allCount % batchCount > 0) {
			times++;
		}
		return times;
	}

	/**
	 * Gives each thread an equal share of the bills, capped at MAXBATCHSAVECOUNT. For example,
	 * 1000 bills with 4 threads give 250, which is capped to 100, so 10 batches wait for 4
	 * threads. With allCount at or below threadCount, each bill is its own batch.
	 */
	private int getBatchCount(int allCount, int threadCount) {
		if (allCount <= threadCount) {
			return 1;
		}
		// 按线程数平分后每批的单据数，至多 MAXBATCHSAVECOUNT
		int times = getTimes(allCount, threadCount);
		if (times >= MAXBATCHSAVECOUNT) {
			return MAXBATCHSAVECOUNT;
		}
		return times;

	}

	/**
	 * Maps three known entity numbers to localized display names and returns any other number
	 * unchanged.
	 */
	private String getEntityName(String entityNumber) {
		if ("pom_mroorder".equalsIgnoreCase(entityNumber)) {
			return ResManager.loadKDString("检修工单", "MroOrderTheadOpBusiness_3", "mmc-pom-business", new Object[0]);
		}
		if ("sfc_mromanuftech".equalsIgnoreCase(entityNumber)) {
			return ResManager.loadKDString("检修工序计划", "MroOrderTheadOpBusiness_4", "mmc-pom-business", new Object[0]);
		}
		if ("pom_mrostock".equalsIgnoreCase(entityNumber)) {
			return ResManager.loadKDString("检修组件清单", "MroOrderTheadOpBusiness_5", "mmc-pom-business", new Object[0]);
		}
		return entityNumber;
	}

	/**
	 * This method is synchronized so that concurrent error reports do not race on creating or
	 * writing the map.
	 */
	private synchronized void putThreadError() {
		if (rcErrorMap == null) {
			rcErrorMap = new HashMap<String, Boolean>(16);
		}
		rcErrorMap.put(ThreadConsts.THREAD_ERROR_KEY, true);
	}

	/**
	 * Replaces the map with a fresh one whose flag is false, so a flag left from a previous call
	 * on this instance does not stop the new run. It must run before any task is submitted.
	 */
	private void initThreadError() {
		rcErrorMap = new HashMap<String, Boolean>(16);
		rcErrorMap.put(ThreadConsts.THREAD_ERROR_KEY, false);
	}

	/**
	 * The stored Boolean is unboxed as it is returned. A false isTotalError short-circuits, so the
	 * map is not consulted at all.
	 */
	private synchronized boolean isThreadError(boolean isTotalError) {
		if (!isTotalError) {
			return false;
		}
		if (rcErrorMap != null) {
			return rcErrorMap.get(ThreadConsts.THREAD_ERROR_KEY);
		}
		return false;
	}

	/**
	 * Matches operation keys case-insensitively to localized names and falls back to the raw key.
	 */
	private String getOpName(String operationKey) {
		if ("submit".equalsIgnoreCase(operationKey)) {
			return ResManager.loadKDString("提交", "MroOrderTheadOpBusiness_6", "mmc-pom-business", new Object[0]);
		} else if ("audit".equalsIgnoreCase(operationKey)) {
			return ResManager.loadKDString("审核", "MroOrderTheadOpBusiness_7", "mmc-pom-business", new Object[0]);
		} else if ("unaudit".equalsIgnoreCase(operationKey)) {
			return ResManager.loadKDString("反审核", "MroOrderTheadOpBusiness_8", "mmc-pom-business", new Object[0]);
		} else if ("multransmit".equalsIgnoreCase(operationKey)) {
			return ResManager.loadKDString("重下达", "MroOrderTheadOpBusiness_9", "mmc-pom-business", new Object[0]);
		} else if ("beginwork".equalsIgnoreCase(operationKey)) {
			return ResManager.loadKDString("开工", "MroOrderTheadOpBusiness_10", "mmc-pom-business", new Object[0]);
		} else if ("endwork".equalsIgnoreCase(operationKey)) {
			return ResManager.loadKDString("完工", "MroOrderTheadOpBusiness_11", "mmc-pom-business", new Object[0]);
		} else if ("invalid".equalsIgnoreCase(operationKey)) {
			return ResManager.loadKDString("作废", "MroOrderTheadOpBusiness_12", "mmc-pom-business", new Object[0]);
		} else if ("cancel".equalsIgnoreCase(operationKey)) {
			return ResManager.loadKDString("取消", "MroOrderTheadOpBusiness_13", "mmc-pom-business", new Object[0]);
		} else if ("unsubmit".equalsIgnoreCase(operationKey)) {
			return ResManager.loadKDString("撤销", "MroOrderTheadOpBusiness_14", "mmc-pom-business", new Object[0]);
		} else if ("delete".equalsIgnoreCase(operationKey)) {
			return ResManager.loadKDString("删除", "MroOrderTheadOpBusiness_15", "mmc-pom-business", new Object[0]);
		} else if ("transmit".equalsIgnoreCase(operationKey)) {
			return ResManager.loadKDString("下达", "MroOrderTheadOpBusiness_16", "mmc-pom-business", new Object[0]);
		} else if ("untransmit".equalsIgnoreCase(operationKey)) {
			return ResManager.loadKDString("反下达", "MroOrderTheadOpBusiness_17", "mmc-pom-business", new Object[0]);
		} else if ("donothing_unplan".equalsIgnoreCase(operationKey)) {
			return ResManager.loadKDString("反执行至计划", "MroOrderTheadOpBusiness_18", "mmc-pom-business", new Object[0]);
		} else {
			return operationKey;
		}
	}

	/**
	 * Executes the operation in one call for all bills and builds the same JSON shape as the batch
	 * path. On failure, however, billIDList is not included.
	 */
	public JSONObject executeOrdersOp(List<Long> billIDList, Map<Long, List<Long>> billentryMap, String operationType,
			String entityNumber, boolean throwException, boolean isTotalError) {
		OperateOption operateOption = OrderClearLockUtils.getOperateOption();
		JSONObject returnJsonObject = new JSONObject();
		List<Long> billEntryIdList = this.getEntryIdList(billIDList, billentryMap);
		// For the process-plan entity with entry IDs, the order and stock bill types are passed as
		// option variables. The entry IDs are passed as a JSON array string, so the operation
		// applies only to those entries.
		if ("sfc_mromanuftech".equalsIgnoreCase(entityNumber) && billEntryIdList != null
				&& !billEntryIdList.isEmpty()) {
			operateOption.setVariableValue("orderBillType", "pom_mroorder");
			operateOption.setVariableValue("orderBillName",
					ResManager.loadKDString("检修工单", "MroOrderTheadOpBusiness_3", "mmc-pom-business", new Object[0]));
			operateOption.setVariableValue("stockBillType", "pom_mrostock");
			List<Object> entryIds = new ArrayList<>(billEntryIdList.size());
			// 多线程多线提交的情况下检修工序的提交赋值entryID，以条件提交
			for (Long entryID : billEntryIdList) {
				entryIds.add(entryID);
			}

			operateOption.setVariableValue("operateOption", JSON.toJSONString(entryIds));
		}
		// executeOperate receives all bill IDs as an Object array and uses the lock-clearing
		// option from OrderClearLockUtils.
		OperationResult opResult = OperationServiceHelper.executeOperate(operationType, entityNumber,
				billIDList.toArray(), operateOption);
		List<Object> sucessPkIds = opResult.getSuccessPkIds();
		// The error text prefers the detailed error from OrderOpUtils over the summary message and
		// is prefixed with the operation and the entity.
		if (!opResult.isSuccess()) {
			String errorString = "";
			// 处理错误
			if (opResult.getMessage() != null)
				errorString = opResult.getMessage();
			// 错误明细优先
			String errDetail = OrderOpUtils.getErrDetail(opResult);
			if (StringUtils.isNotEmpty(errDetail))
				errorString = errDetail;
			errorString = "operationType:" + operationType + ",entityNumber:" + entityNumber + ",errorString:"
					+ errorString;
			logger.info(String.format("executeOrdersOp 操作失败%s", errorString));
			returnJsonObject.put("status", false);
			returnJsonObject.put("msg", errorString);
			returnJsonObject.put("sucessPkIds", sucessPkIds);
			return returnJsonObject;
		}
		// On success, msg is an empty string and the successful IDs come straight from the
		// OperationResult.
		returnJsonObject.put("status", true);
		returnJsonObject.put("msg", "");
		returnJsonObject.put("billIDList", billIDList);
		returnJsonObject.put("sucessPkIds", sucessPkIds);
		return returnJsonObject;
	}
}
