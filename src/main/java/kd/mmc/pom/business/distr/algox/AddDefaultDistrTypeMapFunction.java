/*
 * Fills a default delivery type id into every row whose distrtype value is null or converts to 0,
 * and passes all other rows through unchanged; the field index is looked up once in the
 * constructor and reused for each row.
 */
package kd.mmc.pom.business.distr.algox;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 没有配送方式（为空或0）的需求设置为默认配送方式。
 */
public class AddDefaultDistrTypeMapFunction extends MapFunction {
    private RowMeta rowMeta;
    private int distrtypeIndex;
    private long defaultId;

    public AddDefaultDistrTypeMapFunction(RowMeta rowMeta, long defaultId) {
        this.rowMeta = rowMeta;
        this.distrtypeIndex = rowMeta.getFieldIndex("distrtype");
        this.defaultId = defaultId;
    }

    @Override
    public RowX map(RowX rowX) {
        Object distrtype = DataType.convertValue(DataType.LongType, rowX.get(distrtypeIndex));
        // The value is converted to Long before the test, so a stored 0 counts as missing in the
        // same way as null.
        if (distrtype == null || (Long) distrtype == 0L) {
            rowX.set(distrtypeIndex, defaultId);
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
