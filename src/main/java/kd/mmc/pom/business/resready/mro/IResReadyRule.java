/*
 * Contract for readiness rules: maps a demand value, the matched supply values and the readiness
 * level setting to a status map.
 */
package kd.mmc.pom.business.resready.mro;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资源就绪检查规则插件：由需求值和匹配到的供应值算出就绪状态
 * 返回 resReadyStatus（A未就绪 B预计就绪 C实际就绪 D未提出需求）和 resReadyDateTime（就绪日期，可空）；返回null时不更新状态
 */
public interface IResReadyRule {

	Map<String, Object> getResReadyStatus(Object srcValue, List<Object> destValues, DynamicObject readyLevel);
}
