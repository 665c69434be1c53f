// Stand-in support (kd.bos.standin): entity metadata, the fields of an entity with their kinds. An entity is
// declared by a run's data ("metadata" in the host's file, or Metadata.declare in a test) or, for this project's
// own entities, by the resource metadata/<entity>.json. The form, per entity: {field: kind, entry: {field: kind,
// sub-entry: {...}}}, where a nested object is an entry and a kind is "basedata:<entity>",
// "mulbasedata:<entity>", "material:<entity>", "masterbasedata:<entity>" or any other text for a plain field
// ("text", "decimal", "date" ...). An entity that nothing declares stays schemaless: its properties are those
// that its objects are given.
package kd.bos.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Metadata {
	private static final Map<String, JSONObject> DECLARED = new HashMap<>();

	private Metadata() {
	}

	public static synchronized void reset() {
		DECLARED.clear();
	}

	/** Declares entities ({entity: fields}); types already made are made again. */
	public static synchronized void declare(JSONObject entities) {
		if (entities != null) {
			entities.forEach((entity, fields) -> DECLARED.put(entity, (JSONObject) fields));
			EntityMetadataCache.reset();
		}
	}

	/** The entity's type, with the fields its metadata declares. */
	public static MainEntityType type(String entity) {
		MainEntityType type = new MainEntityType(entity);
		JSONObject fields;
		synchronized (Metadata.class) {
			fields = DECLARED.containsKey(entity) ? DECLARED.get(entity) : resource(entity);
		}
		if (fields != null) {
			declare(type, fields);
		}
		return type;
	}

	/** The kind that the metadata declares for a plain field of the type (a bill or one of its entries), or null. */
	public static synchronized String kind(DynamicObjectType type, String field) {
		List<String> entries = new ArrayList<>();
		for (; type.getParent() != null; type = type.getParent()) {
			entries.add(0, type.getName());
		}
		JSONObject fields = DECLARED.containsKey(type.getName()) ? DECLARED.get(type.getName()) : resource(type.getName());
		for (String entry : entries) {
			fields = fields == null ? null : fields.getJSONObject(entry);
		}
		Object kind = fields == null ? null : fields.get(field);
		return kind instanceof String ? (String) kind : null;
	}

	private static JSONObject resource(String entity) {
		try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
				bytes.write(buf, 0, n);
			}
			return Host.parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void declare(DynamicObjectType type, JSONObject fields) {
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			String name = e.getKey();
			if (e.getValue() instanceof JSONObject) {
				declare(type.getEntryType(name), (JSONObject) e.getValue());
				continue;
			}
			String[] kind = String.valueOf(e.getValue()).split(":", 2);
			String base = kind.length > 1 ? kind[1] : null;
			DynamicProperty prop;
			switch (kind[0]) {
			case "basedata":
				prop = new BasedataProp(name, base);
				break;
			case "mulbasedata":
				prop = new MulBasedataProp(name, base);
				break;
			case "material":
				prop = new MaterielProp(name, base);
				break;
			case "masterbasedata":
				prop = new MasterBasedataProp(name, base);
				break;
			default:
				prop = new DynamicProperty(name);
			}
			type.addProperty(prop);
		}
	}
}
