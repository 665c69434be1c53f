/*
 * Moves each demand's bill date back to the start of its merge-cycle window, counted in whole days
 * from the earliest demand date in the group, so demands in the same window share one date. The
 * cycle length comes from the right-side delivery type rows. Left rows are buffered first because
 * the earliest date must be known before any row is rewritten. Rows are emitted one for one.
 */
package kd.mmc.pom.business.distr.algox;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * 合并周期：按配送方式的合并周期（天数）调整需求日期。
 * 从该配送方式最早的需求日期起，每个周期内的需求日期都调整为周期的开始日期；周期为空或0时不调整。
 * 左侧为需求，右侧为配送方式（按配送方式关联），需求逐行输出，不汇总。
 */
public class DistrPlanMergeCycleCoGroupFunc extends CoGroupFunction {
    private RowMeta leftRowMeta;
    //需求日期字段
    private int billdateIndex;
    //合并周期字段
    private int mergecycleIndex;

    public DistrPlanMergeCycleCoGroupFunc(RowMeta leftRowMeta, RowMeta rightRowMeta) {
        this.leftRowMeta = leftRowMeta;
        this.billdateIndex = leftRowMeta.getFieldIndex("billdate");
        this.mergecycleIndex = rightRowMeta.getFieldIndex("mergecycle");
    }

    @Override
    public void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector) {
        // With several right rows the last one's cycle is used. With none, cycle stays 0 and no
        // date is changed.
        int cycle = 0;
        for (RowX rightX : right) {
            Object value = DataType.convertValue(DataType.IntegerType, rightX.get(mergecycleIndex));
            cycle = value == null ? 0 : (Integer) value;
        }
        //周期从最早的需求日期开始
        List<RowX> rows = new ArrayList<>();
        LocalDate first = null;
        for (RowX leftX : left) {
            rows.add(leftX);
            LocalDate date = toLocalDate(leftX.get(billdateIndex));
            // Rows without a date neither start the window nor get adjusted.
            if (date != null && (first == null || date.isBefore(first))) {
                first = date;
            }
        }
        for (RowX leftX : rows) {
            LocalDate date = toLocalDate(leftX.get(billdateIndex));
            if (cycle > 0 && date != null) {
                // Integer division rounds the day offset down to a multiple of the cycle. Example:
                // first is the 1st, cycle is 3 and the date is the 8th, so the offset is 7, 7 / 3
                // * 3 = 6, and the result is the 7th. first is non-null here because at least this
                // date was seen.
                LocalDate start = first.plusDays(ChronoUnit.DAYS.between(first, date) / cycle * cycle);
                // Written back as midnight in the system time zone, which drops any time of day.
                leftX.set(billdateIndex, Date.from(start.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            }
            collector.collect(leftX);
        }
    }

    private static LocalDate toLocalDate(Object value) {
        Date date = (Date) DataType.convertValue(DataType.DateType, value);
        // Uses the same system zone as the write-back, so day counts and stored dates agree.
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * 返回结果RowMeta，与左侧需求的结构相同。
     */
    @Override
    public RowMeta getResultRowMeta() {
        return leftRowMeta;
    }
}
