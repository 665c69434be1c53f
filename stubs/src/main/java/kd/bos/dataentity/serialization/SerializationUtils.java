// Stand-in for the Kingdee Cosmic platform (kd.bos): objects from their JSON text (fastjson, by property names).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

	public static <T> T fromJsonString(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}
}
