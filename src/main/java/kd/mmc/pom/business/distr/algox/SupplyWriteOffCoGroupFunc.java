/*
 * Nets supply against demand inside a co-group join. For each key, all supply rows from the right
 * side are summed first. Demand rows from the left side then draw on that total in iteration
 * order. Only demand rows that are still partly unmet are emitted, each carrying its remaining
 * quantity. The constructor resolves both field indexes once, and coGroup wraps doCoGroup so that
 * failures are logged before they propagate.
 */
package kd.mmc.pom.business.distr.algox;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 * 供应抵扣
 */
public class SupplyWriteOffCoGroupFunc extends CoGroupFunction {
    private static  Log logger = LogFactory.getLog(SupplyWriteOffCoGroupFunc.class);

    private RowMeta leftRowMeta;
    private RowMeta rightRowMeta;
    //需求数量的字段，孔组之后应该是数量减掉现有供应之后的需求数量
    private  int reqQtyFiledIndex;
    //供应数量字段
    private int supplyQtyFieldIndex;


    public SupplyWriteOffCoGroupFunc(RowMeta leftRowMeta,RowMeta rightRowMeta,String reqQtyFiled
            ,String supplyQtyField){
        this.leftRowMeta = leftRowMeta;
        this.rightRowMeta = rightRowMeta;
        this.reqQtyFiledIndex = leftRowMeta.getFieldIndex(reqQtyFiled);
        this.supplyQtyFieldIndex = rightRowMeta.getFieldIndex(supplyQtyField);
    }

    @Override
    public void coGroup(Iterable<RowX> left, Iterable<RowX> right,
                                      Collector collector) {
        try {
            doCoGroup(left,right,collector);
        }catch (Exception ex){
            String errorMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
            logger.error(errorMessage);
            // This compiles without a throws clause because doCoGroup declares no checked
            // exceptions. Rethrowing keeps the job failing after the stack trace is logged.
            throw ex;
        }
    }

    public void doCoGroup(Iterable<RowX> left, Iterable<RowX> right,
                                      Collector collector){
        //遍历右侧数据，计算现有供应总数量
        BigDecimal supplyQty = BigDecimal.ZERO;
        // Null or non-convertible supply values count as zero through getBigDecimal.
        for(RowX rightX : right){
            BigDecimal qty = getBigDecimal(rightX.get(supplyQtyFieldIndex));
            supplyQty = supplyQty.add(qty);
        }

        for(RowX leftX : left){
            BigDecimal reqQty = leftX.getBigDecimal(reqQtyFiledIndex);
            if(reqQty == null){continue;/*由于进行枚举联接以后，如有空值会枚举成单例集合，怎么都会枚举进来*/}
            // A demand row is emitted only when it exceeds the remaining supply. For example, with
            // supply 10 and demands 4, 8 and 3: 4 leaves 6, 8 is emitted as 2 and leaves 0, and 3
            // is emitted unchanged. A demand equal to the supply is fully covered and dropped.
            if(reqQty.compareTo(supplyQty) >0){
                reqQty = reqQty.subtract(supplyQty);
                leftX.set(reqQtyFiledIndex,reqQty);
                // The whole remaining supply went to this row, so every later row gets none.
                supplyQty = BigDecimal.ZERO;
                collector.collect(leftX);
            }else{
                supplyQty = supplyQty.subtract(reqQty);
            }
        }
    }

    /**
     * 将值转为BigDecimal
     */
    protected BigDecimal getBigDecimal(Object value) {
        // Anything that does not come out as a BigDecimal falls back to zero rather than null.
        value = DataType.convertValue(DataType.BigDecimalType, value);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 返回结果RowMeta，双数据集联接返回的结构是左侧输入的结构。
     */
    @Override
    public RowMeta getResultRowMeta() {
        // Emitted rows are the left input rows, updated in place.
        return leftRowMeta;
    }
}
