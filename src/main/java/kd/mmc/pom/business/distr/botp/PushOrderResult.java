/*
 * Holds the outcome of pushing plan orders into target orders. It carries error messages by id,
 * the plan order ids, the generated target objects, the primary keys that succeeded, and a drop
 * log per id. It has no defaults, so unset fields stay null.
 */
package kd.mmc.pom.business.distr.botp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class PushOrderResult {

    private Map<Long, String> errorMap;

    private List<Long> planOrderIds;

    private List<DynamicObject> targetOrders;

    private List<Object> successPkIds;

    /**
     * This field has package access, unlike the others, so code in the same package can reach it
     * without the accessor.
     */
    Map<Long, Map<String, Object>> dropLogMap;

    public Map<Long, String> getErrorMap() {
        return errorMap;
    }

    public void setErrorMap(Map<Long, String> errorMap) {
        this.errorMap = errorMap;
    }

    public List<DynamicObject> getTargetOrders() {
        return targetOrders;
    }

    public void setTargetOrders(List<DynamicObject> targetOrders) {
        this.targetOrders = targetOrders;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public List<Long> getPlanOrderIds() {
        return planOrderIds;
    }

    public void setPlanOrderIds(List<Long> planOrderIds) {
        this.planOrderIds = planOrderIds;
    }

    public Map<Long, Map<String, Object>> getDropLogMap() {
        return dropLogMap;
    }

    public void setDropLogMap(Map<Long, Map<String, Object>> dropLogMap) {
        this.dropLogMap = dropLogMap;
    }
}
