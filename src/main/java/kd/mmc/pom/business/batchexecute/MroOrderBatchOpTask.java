/*
 * Runs one named operation on a set of bills as a Callable for a worker thread, under the
 * RequestContext handed in by the submitter. Before it operates, it reads a shared error map and,
 * in total-error mode, skips the work once another task has flagged a failure. It returns a map
 * with status, msg and billIdList, plus sucessPkIds when the operation actually ran.
 */
package kd.mmc.pom.business.batchexecute;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pom.business.threadop.ThreadConsts;
import kd.mmc.pom.business.utils.OrderClearLockUtils;

public class MroOrderBatchOpTask implements Callable<Map<String, Object>> {
  private static final Log logger = LogFactory.getLog(MroOrderBatchOpTask.class);
  
  private List<Long> billIdList;
  
  private String operationType;
  
  private String entityNumber;
  
  private List<Long> billEntryIdList;
  
  /**
   * Shared by the tasks of one batch; read here under THREAD_ERROR_KEY to learn whether another
   * task has failed.
   */
  public Map<String, Boolean> rcErrorMap;
  
  private RequestContext rc;
  
  /**
   * When false, the shared error flag is ignored and this task always runs.
   */
  private boolean isTotalError;
  
  public MroOrderBatchOpTask(List<Long> billIdList, List<Long> billEntryIdList, String operationType, String entityNumber, Map<String, Boolean> rcErrorMap, RequestContext rc, boolean isTotalError) {
    this.billIdList = billIdList;
    this.billEntryIdList = billEntryIdList;
    this.operationType = operationType;
    this.entityNumber = entityNumber;
    this.rcErrorMap = rcErrorMap;
    this.rc = rc;
    this.isTotalError = isTotalError;
  }
  
  /**
   * Returns the shared flag only when total-error mode is on and a map was given; otherwise it
   * returns false.
   */
  private synchronized boolean isThreadError(boolean isTotalError) {
    if (!isTotalError)
      return false; 
    if (this.rcErrorMap != null)
      return this.rcErrorMap.get(ThreadConsts.THREAD_ERROR_KEY); 
    return false;
  }
  
  @Override
  public Map<String, Object> call() throws Exception {
    // Read before copyAndSet, so the logged user comes from the worker thread's existing context,
    // not from rc.
    Long currentUserID = RequestContext.get().getCurrUserId();
    logger.info("--------------MroOrderBatchOpTask  begin execute ,currentUserID=" + currentUserID + ",entityNumber=" + this.entityNumber + ",operationtype=" + this.operationType);
    // Installs a copy of the submitter's context on this thread, so the operation runs under that
    // context.
    RequestContext.copyAndSet(this.rc);
    Map<String, Object> returnMap = new ConcurrentHashMap<String, Object>(16);
    // A skipped task reports failure with the common thread-error text and its bill ids, but
    // without sucessPkIds.
    if (isThreadError(this.isTotalError)) {
      returnMap.put("status", false);
      returnMap.put("msg", ThreadConsts.THREAD_ERROR_INFO);
      returnMap.put("billIdList", this.billIdList);
      return returnMap;
    } 
    OperateOption operateOption = OrderClearLockUtils.getOperateOption();
    // For sfc_mromanuftech with entry ids, the operation gets the order and stock bill types and
    // the entry ids as a JSON array, such as [11,12], in the variable named operateOption.
    if ("sfc_mromanuftech".equalsIgnoreCase(this.entityNumber) && this.billEntryIdList != null && !this.billEntryIdList.isEmpty()) {
      operateOption.setVariableValue("orderBillType", "pom_mroorder");
      operateOption.setVariableValue("orderBillName", ResManager.loadKDString("检修工单", "MroOrderBatchOpTask_0", "mmc-pom-business", new Object[0]));
      operateOption.setVariableValue("stockBillType", "pom_mrostock");
      List<Object> entryIds = new ArrayList<Object>(this.billEntryIdList.size());
      for (Long entryID : this.billEntryIdList)
        entryIds.add(entryID); 
      operateOption.setVariableValue("operateOption", JSON.toJSONString(entryIds));
    } 
    // Runs on all bill ids in one call. Successful ids are collected even when the operation
    // fails, so the caller can see partial success.
    OperationResult opResult = OperationServiceHelper.executeOperate(this.operationType, this.entityNumber, this.billIdList.toArray(), operateOption);
    List<Object> sucessPkIds = opResult.getSuccessPkIds();
    if (!opResult.isSuccess()) {
      String errorString = "";
      if (opResult.getMessage() != null)
        errorString = opResult.getMessage(); 
      // The message is the result's own message (or empty) followed by the error detail, prefixed
      // with the operation and entity.
      errorString = errorString + OrderOpUtils.getErrDetail(opResult);
      errorString = "operationType:" + this.operationType + ",entityNumber:" + this.entityNumber + ",errorString:" + errorString;
      logger.info(String.format("MroOrderBatchOpTask 操作失败%s", errorString));
      returnMap.put("status", false);
      returnMap.put("msg", errorString);
      returnMap.put("billIdList", this.billIdList);
      returnMap.put("sucessPkIds", sucessPkIds);
      return returnMap;
    } 
    returnMap.put("status", true);
    returnMap.put("msg", "");
    returnMap.put("billIdList", this.billIdList);
    returnMap.put("sucessPkIds", sucessPkIds);
    return returnMap;
  }
}
