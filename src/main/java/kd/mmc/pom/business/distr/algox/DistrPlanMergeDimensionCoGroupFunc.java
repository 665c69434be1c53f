/*
 * Gives each demand row a group id (gourpid), so rows with the same date, material and the
 * merge-dimension fields configured on the delivery type share one id. The dimension list is read
 * from the right rows first and turned into left-row field indexes. Ids are generated for each
 * distinct key inside this co-group call only, so equal keys in different co-groups get different
 * ids.
 */
package kd.mmc.pom.business.distr.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;

/**
 * 合并维度：给每条需求设置分组号 gourpid，一个分组生成一张配送计划。
 * 同一配送方式下，需求日期（合并周期调整后）、物料及合并维度字段（逗号分隔的需求字段名）都相同的需求为一组；
 * 配送方式没有合并维度时，每条需求单独成组。
 */
public class DistrPlanMergeDimensionCoGroupFunc extends CoGroupFunction {
    private RowMeta leftRowMeta;
    private int gourpidIndex;
    private int billdateIndex;
    private int materialIndex;
    //合并维度字段
    private int mergedimensionIndex;

    public DistrPlanMergeDimensionCoGroupFunc(RowMeta leftRowMeta, RowMeta rightRowMeta) {
        this.leftRowMeta = leftRowMeta;
        this.gourpidIndex = leftRowMeta.getFieldIndex("gourpid");
        this.billdateIndex = leftRowMeta.getFieldIndex("billdate");
        this.materialIndex = leftRowMeta.getFieldIndex("material");
        this.mergedimensionIndex = rightRowMeta.getFieldIndex("mergedimension");
    }

    @Override
    public void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector) {
        String dimension = null;
        for (RowX rightX : right) {
            // The last right row's mergedimension is used. With no right row it stays null, which
            // means no merging.
            dimension = (String) DataType.convertValue(DataType.StringType, rightX.get(mergedimensionIndex));
        }
        //没有合并维度时每条需求单独成组
        List<Integer> keyIndexes = null;
        if (StringUtils.isNotBlank(dimension)) {
            keyIndexes = new ArrayList<>();
            keyIndexes.add(billdateIndex);
            keyIndexes.add(materialIndex);
            // Each comma-separated name is trimmed and looked up in the demand row meta. Date and
            // material always come first in the key.
            for (String field : dimension.split(",")) {
                keyIndexes.add(leftRowMeta.getFieldIndex(field.trim()));
            }
        }
        // Maps a key to its generated id. List equality compares element by element, so equal
        // value sequences map to one id.
        Map<List<Object>, String> groups = new HashMap<>(16);
        for (RowX leftX : left) {
            String gourpid;
            if (keyIndexes == null) {
                // Without dimensions every row gets a fresh id, so each demand becomes its own
                // plan.
                gourpid = ID.genStringId();
            } else {
                List<Object> key = new ArrayList<>();
                for (int index : keyIndexes) {
                    // Values are turned into strings so the same value held in different numeric
                    // types gives equal keys.
                    key.add(DataType.convertValue(DataType.StringType, leftX.get(index)));
                }
                // The first row with a key creates the id, and later rows with that key reuse it.
                gourpid = groups.computeIfAbsent(key, k -> ID.genStringId());
            }
            leftX.set(gourpidIndex, gourpid);
            collector.collect(leftX);
        }
    }

    /**
     * 返回结果RowMeta，与左侧需求的结构相同。
     */
    @Override
    public RowMeta getResultRowMeta() {
        return leftRowMeta;
    }
}
