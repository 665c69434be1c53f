/*
 * Matches demand rows (left) against supply rows (right) in the same co-group, taking supply
 * quantity in date order and emitting only demands that are still short. Supplies are buffered and
 * sorted once per group. Their remaining quantities live in a parallel array that each later
 * demand keeps drawing down, so the order of left rows decides which demand is served first. Any
 * error is logged with its stack trace and rethrown.
 */
package kd.mmc.pom.business.distr.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 * 供需匹配：同一匹配关系（关联字段相同）下，需求按传入的顺序（需求日期先后）取用供应数量，扣减需求数量。
 * 供应按单据日期先后使用，没有单据日期的供应先用且随时可用，单据日期晚于需求日期的供应不能满足该需求。
 * 完全满足的需求不再输出，其余需求以剩余数量输出；没有供应的需求原样输出。
 */
public class DemandSupplyMatchCoGroupFunc extends CoGroupFunction {
    private static Log logger = LogFactory.getLog(DemandSupplyMatchCoGroupFunc.class);

    private RowMeta leftRowMeta;
    //需求数量、需求日期字段
    private int reqQtyFieldIndex;
    private int reqDateFieldIndex;
    //供应数量、供应日期字段（供应可以没有日期）
    private int supplyQtyFieldIndex;
    private int supplyDateFieldIndex;

    /**
     * @param orgParams 需求组织对应的库存策略，supplyprioritymodel 供应优先级模型：由方案传入，匹配时不使用
     */
    public DemandSupplyMatchCoGroupFunc(RowMeta leftRowMeta, RowMeta rightRowMeta, Map<Long, Long> orgParams, Long supplyprioritymodel) {
        this.leftRowMeta = leftRowMeta;
        this.reqQtyFieldIndex = leftRowMeta.getFieldIndex("demandqty");
        this.reqDateFieldIndex = leftRowMeta.getFieldIndex("billdate");
        this.supplyQtyFieldIndex = rightRowMeta.getFieldIndex("qty");
        // The supply date is optional. supplyDate treats a negative index as "no date", so every
        // supply then sorts and matches as if undated.
        this.supplyDateFieldIndex = rightRowMeta.getFieldIndex("billdate", false);
    }

    @Override
    public void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector) {
        try {
            doCoGroup(left, right, collector);
        } catch (Exception ex) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            // Rethrown after logging, so the job still fails.
            throw ex;
        }
    }

    private void doCoGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector) {
        List<RowX> supplies = new ArrayList<>();
        for (RowX rightX : right) {
            supplies.add(rightX);
        }
        // nullsFirst puts undated supplies ahead of dated ones, so they are used first.
        supplies.sort(Comparator.comparing(this::supplyDate, Comparator.nullsFirst(Comparator.naturalOrder())));
        // Remaining quantity for each sorted supply, indexed like supplies. A null qty becomes
        // zero, which min turns into a zero take.
        BigDecimal[] supplyQtys = new BigDecimal[supplies.size()];
        for (int i = 0; i < supplyQtys.length; i++) {
            BigDecimal qty = supplies.get(i).getBigDecimal(supplyQtyFieldIndex);
            supplyQtys[i] = qty == null ? BigDecimal.ZERO : qty;
        }
        for (RowX leftX : left) {
            BigDecimal reqQty = leftX.getBigDecimal(reqQtyFieldIndex);
            // A demand with no quantity is neither matched nor emitted.
            if (reqQty == null) {
                continue;
            }
            Date reqDate = (Date) DataType.convertValue(DataType.DateType, leftX.get(reqDateFieldIndex));
            // The loop stops as soon as the demand is covered. Example: demand 10 dated day 5,
            // with supplies undated 4, day 3 6 and day 7 5. It takes 4 and then 6, and never
            // reaches day 7.
            for (int i = 0; i < supplyQtys.length && reqQty.signum() > 0; i++) {
                Date supplyDate = supplyDate(supplies.get(i));
                // A supply dated after this demand is skipped only for this demand and stays
                // available to later ones. A missing date on either side allows the match.
                if (supplyDate != null && reqDate != null && supplyDate.after(reqDate)) {
                    continue;
                }
                // Takes the smaller of what is still needed and what is left, so neither side goes
                // negative.
                BigDecimal used = reqQty.min(supplyQtys[i]);
                reqQty = reqQty.subtract(used);
                supplyQtys[i] = supplyQtys[i].subtract(used);
            }
            // Fully covered demands are dropped. Partly covered ones are emitted with the
            // remaining quantity written back into demandqty.
            if (reqQty.signum() > 0) {
                leftX.set(reqQtyFieldIndex, reqQty);
                collector.collect(leftX);
            }
        }
    }

    private Date supplyDate(RowX supply) {
        Object value = supplyDateFieldIndex < 0 ? null : supply.get(supplyDateFieldIndex);
        // An empty string is treated like null before date conversion.
        return value == null || "".equals(value) ? null : (Date) DataType.convertValue(DataType.DateType, value);
    }

    /**
     * 返回结果RowMeta，与左侧需求的结构相同。
     */
    @Override
    public RowMeta getResultRowMeta() {
        return leftRowMeta;
    }
}
