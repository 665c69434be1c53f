// Stand-in for the Kingdee Cosmic platform's host (kd.bos.standin): plays the platform's part for a run.
// Usage: Host <data.json>. The file holds, all optional:
//   "entities": {entity number: [bill, ...]}   a nested object {"$ref": "entity:id"} is a reference, a nested
//                                                list of objects is an entry's rows
//   "sql":      ["insert ...", ...]             statements run on the stand-in database
//   "billParameters": {entity number: {name: value}}  a value {"$ref": "entity:id"} is a stored object
//   "appParameters": {app id: {org id: {name: value}}}  an app's parameters for an org (as billParameters)
//   "calls":    [{"class", "method", "args": [...], "init": [...]}]
//                 a static method is called on the class, any other on a new instance (made with "init" as the
//                 constructor's arguments); {"$load": "entity:id"} passes a stored bill, {"$env": "log entity:id"}
//                 an MRP run (ExecutionEnv) whose run log is that stored bill, {"$view": true} a form view
//                 (HostView) whose shown forms are printed after the call, a list of {"$load"} a DynamicObject[],
//                 a text a StringBuilder that is printed after the call (a message the callee appends), other JSON
//                 is converted to the parameter's type
//               {"$model": "entity:id"} is a form model (HostModel) over that stored bill, the same one for the same bill
//                 in one call, whose bill is printed after the call; as a DynamicObject it is the model's bill, and
//                 {"$model": "entity:id", "newrow": entry} is a new row of that entry on it. These forms may also
//                 stand inside lists, sets and maps. "entity.entry:id" in $load or $ref names a row of a bill's entry.
//   "show":     {"entities": [entity number, ...], "sql": ["select ...", ...]}
//   "cachedDataSets": {cache id: {"fields": {name: type}, "rows": [[value, ...], ...]}}   DataSets kept in the
//                                                Algo cache under those ids (types: Long, String, BigDecimal, ...)
//   "caches":   {region: {key: {field: value}}}   values put in the sessionless cache (DistributeSessionlessCache)
//   "metadata": {entity number: {field: kind, entry: {...}}}   entity metadata (form in kd.bos.standin.Metadata)
//   "rules":    [rule, ...]                     conversion (BOTP) rules, in the form of the rule files
//                                                (botp/<id>.json; the form is described in kd.bos.standin.Rules)
// It prints each call's result as JSON (a DataSet as its rows, a date as yyyy-MM-dd HH:mm:ss), then what "show" lists.
package kd.bos.standin;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public final class Host {
	private static final List<HostView> VIEWS = new ArrayList<>();
	private static final Map<String, HostModel> MODELS = new LinkedHashMap<>();
	private static final List<StringBuilder> TEXTS = new ArrayList<>();
	private Host() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: Host <data.json>");
			System.exit(2);
		}
		JSONObject data = parse(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
		load(data);
		JSONArray calls = data.getJSONArray("calls");
		for (int i = 0; calls != null && i < calls.size(); i++) {
			JSONObject call = calls.getJSONObject(i);
			String name = call.getString("class") + "." + call.getString("method");
			try {
				System.out.println("call " + (i + 1) + " " + name + " -> " + print(call(call)));
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				System.out.println("call " + (i + 1) + " " + name + " threw " + t.getClass().getName() + ": " + t.getMessage());
			}
			for (HostView view : VIEWS) {
				for (FormShowParameter shown : view.getShown()) {
					System.out.println("  shown " + shown.getFormId() + " " + shown.getOpenStyle().getShowType() + " "
							+ print(shown.getCustomParams()));
				}
			}
			VIEWS.clear();
			MODELS.forEach((bill, model) -> System.out.println("  model " + bill + " " + print(model.getDataEntity())));
			MODELS.clear();
			for (StringBuilder text : TEXTS) {
				System.out.println("  text " + print(text.toString()));
			}
			TEXTS.clear();
		}
		show(data.getJSONObject("show"));
	}

	public static JSONObject parse(String json) {
		return JSON.parseObject(json, Feature.OrderedField);
	}

	/** Stores the data's entities and runs its SQL. */
	public static void load(JSONObject data) {
		Metadata.declare(data.getJSONObject("metadata"));
		JSONObject entities = data.getJSONObject("entities");
		if (entities != null) {
			for (String entity : entities.keySet()) {
				for (Object bill : entities.getJSONArray(entity)) {
					DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
					fill(obj, (JSONObject) bill);
					Store.put(obj);
				}
			}
		}
		JSONObject billParameters = data.getJSONObject("billParameters");
		if (billParameters != null) {
			for (String entity : billParameters.keySet()) {
				billParameters.getJSONObject(entity).forEach((name, v) -> Params.setBillParameter(entity, name, v instanceof Integer ? v : value(v)));
			}
		}
		JSONObject appParameters = data.getJSONObject("appParameters");
		if (appParameters != null) {
			appParameters.forEach((app, orgs) -> ((JSONObject) orgs).forEach((org, values) -> ((JSONObject) values)
					.forEach((name, v) -> Params.setAppParameter(app, Long.parseLong(org), name, value(v)))));
		}
		Rules.load(data.getJSONArray("rules"));
		JSONObject caches = data.getJSONObject("caches");
		if (caches != null) {
			caches.forEach((region, keys) -> ((JSONObject) keys).forEach((key, fields) -> ((JSONObject) fields).forEach((field, v) ->
					CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region).put(key, field, String.valueOf(v)))));
		}
		JSONObject cached = data.getJSONObject("cachedDataSets");
		if (cached != null) {
			for (String id : cached.keySet()) {
				JSONObject fields = cached.getJSONObject(id).getJSONObject("fields");
				List<Field> meta = new ArrayList<>();
				fields.forEach((name, type) -> meta.add(new Field(name, Expr.typeNamed((String) type))));
				DataSetBuilder builder = Algo.create("Host").createDataSetBuilder(new RowMeta(meta.toArray(new Field[0])));
				for (Object row : cached.getJSONObject(id).getJSONArray("rows")) {
					builder.append(((JSONArray) row).toArray());
				}
				Algo.cache(id, builder.build(), new CacheHint());
			}
		}
		JSONArray sql = data.getJSONArray("sql");
		for (int i = 0; sql != null && i < sql.size(); i++) {
			DB.execute(DBRoute.of("scm"), sql.getString(i));
		}
	}

	private static void fill(DynamicObject obj, JSONObject json) {
		for (Map.Entry<String, Object> e : json.entrySet()) {
			Object v = e.getValue();
			if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
				for (Object row : (JSONArray) v) {
					fill(rows.addNew(), (JSONObject) row);
				}
			} else {
				obj.set(e.getKey(), value(v));
			}
		}
	}

	private static Object value(Object v) {
		if (v instanceof JSONObject && ((JSONObject) v).containsKey("$ref")) {
			String[] ref = ((JSONObject) v).getString("$ref").split(":");
			return new Ref(ref[0], Store.key(ref[1]));
		}
		if (v instanceof Integer) {
			return ((Integer) v).longValue();
		}
		return v;
	}

	/** Makes one call of the data file and gives its result. */
	public static Object call(JSONObject call) throws Exception {
		Class<?> type = Class.forName(call.getString("class"));
		JSONArray args = call.getJSONArray("args");
		args = args == null ? new JSONArray() : args;
		for (Method m : type.getMethods()) {
			if (!m.getName().equals(call.getString("method")) || m.getParameterCount() != args.size()) {
				continue;
			}
			Object[] values = arguments(args, m.getGenericParameterTypes());
			if (values == null) {
				continue;
			}
			Object target = Modifier.isStatic(m.getModifiers()) ? null : instance(type, call.getJSONArray("init"));
			return m.invoke(target, values);
		}
		throw new NoSuchMethodException(call.getString("class") + "." + call.getString("method") + " with " + args.size() + " arguments");
	}

	private static Object instance(Class<?> type, JSONArray init) throws Exception {
		init = init == null ? new JSONArray() : init;
		for (Constructor<?> c : type.getConstructors()) {
			Object[] values = c.getParameterCount() == init.size() ? arguments(init, c.getGenericParameterTypes()) : null;
			if (values != null) {
				return c.newInstance(values);
			}
		}
		throw new NoSuchMethodException(type.getName() + " constructor with " + init.size() + " arguments");
	}

	/** The arguments converted to the parameter types, or null when they do not convert. */
	private static Object[] arguments(JSONArray args, Type[] types) {
		Object[] values = new Object[types.length];
		try {
			for (int i = 0; i < types.length; i++) {
				values[i] = argument(args.get(i), types[i]);
			}
		} catch (RuntimeException e) {
			return null;
		}
		return values;
	}

	private static Object argument(Object arg, Type type) {
		if (arg instanceof JSONObject && ((JSONObject) arg).containsKey("$load")) {
			String[] ref = ((JSONObject) arg).getString("$load").split(":");
			return Store.get(ref[0], Store.key(ref[1]));
		}
		if (arg instanceof JSONObject && ((JSONObject) arg).containsKey("$env")) {
			String[] env = ((JSONObject) arg).getString("$env").split(":");
			return new ExecutionEnv(Long.parseLong(env[1]), env[0]);
		}
		if (arg instanceof JSONObject && ((JSONObject) arg).containsKey("$view")) {
			HostView view = new HostView();
			VIEWS.add(view);
			return view;
		}
		if (arg instanceof JSONObject && ((JSONObject) arg).containsKey("$model")) {
			HostModel model = MODELS.computeIfAbsent(((JSONObject) arg).getString("$model"), bill -> {
				String[] ref = bill.split(":");
				return new HostModel(Store.get(ref[0], Store.key(ref[1])));
			});
			String entry = ((JSONObject) arg).getString("newrow");
			if (entry != null) {
				return model.getEntryEntity(entry).get(model.createNewEntryRow(entry));
			}
			return type == DynamicObject.class ? model.getDataEntity() : model;
		}
		if (type == DynamicObject[].class && arg instanceof JSONArray) {
			List<DynamicObject> loaded = new ArrayList<>();
			((JSONArray) arg).forEach(item -> loaded.add((DynamicObject) argument(item, DynamicObject.class)));
			return loaded.toArray(new DynamicObject[0]);
		}
		if (type == StringBuilder.class && arg instanceof String) {
			StringBuilder text = new StringBuilder((String) arg);
			TEXTS.add(text);
			return text;
		}
		if (arg == null) {
			return null;
		}
		if (type instanceof ParameterizedType && hostForms(arg)) {
			Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
			Type[] params = ((ParameterizedType) type).getActualTypeArguments();
			if (arg instanceof JSONArray && Collection.class.isAssignableFrom(raw)) {
				Collection<Object> values = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
				for (Object v : (JSONArray) arg) {
					values.add(argument(v, params[0]));
				}
				return values;
			}
			if (arg instanceof JSONObject && Map.class.isAssignableFrom(raw)) {
				Map<Object, Object> values = new LinkedHashMap<>();
				((JSONObject) arg).forEach((k, v) -> values.put(TypeUtils.cast(k, params[0], ParserConfig.getGlobalInstance()), argument(v, params[1])));
				return values;
			}
		}
		return JSON.parseObject(JSON.toJSONString(arg), type);
	}

	/** Whether the JSON holds one of the host's forms ({"$load": ...} and the like). */
	private static boolean hostForms(Object arg) {
		if (arg instanceof JSONObject) {
			for (Map.Entry<String, Object> e : ((JSONObject) arg).entrySet()) {
				if (e.getKey().startsWith("$") || hostForms(e.getValue())) {
					return true;
				}
			}
		}
		return arg instanceof JSONArray && ((JSONArray) arg).stream().anyMatch(Host::hostForms);
	}

	/** A result as JSON: objects as their values, references as "entity:id". */
	public static String print(Object v) {
		return JSON.toJSONString(printable(v), SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
	}

	private static Object printable(Object v) {
		if (v instanceof DynamicObject) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((DynamicObject) v).rawValues().entrySet()) {
				Object x = e.getValue();
				boolean ref = x instanceof DynamicObject;
				map.put(e.getKey(), ref ? Store.refName(((DynamicObject) x).getDataEntityType()) + ":" + ((DynamicObject) x).getPkValue() : printable(x));
			}
			return map;
		}
		if (v instanceof Ref) {
			return v.toString();
		}
		if (v instanceof Date) {
			return Values.toStr(v);
		}
		if (v instanceof DataSet) {
			List<Object> rows = new ArrayList<>();
			for (Row row : (DataSet) v) {
				rows.add(printable(row.getRowMeta().toMap(row)));
			}
			return rows;
		}
		if (v instanceof BigDecimal) {
			return new BigDecimal(((BigDecimal) v).stripTrailingZeros().toPlainString());
		}
		if (v instanceof Map) {
			Map<Object, Object> map = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				map.put(String.valueOf(e.getKey()), printable(e.getValue()));
			}
			return map;
		}
		if (v instanceof Collection || v instanceof Object[]) {
			List<Object> list = new ArrayList<>();
			for (Object x : v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)) {
				list.add(printable(x));
			}
			return list;
		}
		return v;
	}

	private static void show(JSONObject show) {
		if (show == null) {
			return;
		}
		JSONArray entities = show.getJSONArray("entities");
		for (int i = 0; entities != null && i < entities.size(); i++) {
			System.out.println("entity " + entities.getString(i) + ":");
			for (DynamicObject obj : Store.all(entities.getString(i))) {
				System.out.println("  " + print(obj));
			}
		}
		JSONArray sql = show.getJSONArray("sql");
		for (int i = 0; sql != null && i < sql.size(); i++) {
			System.out.println("sql " + sql.getString(i) + ":");
			try (DataSet ds = DB.queryDataSet("show", DBRoute.of("scm"), sql.getString(i))) {
				for (Row row : ds) {
					System.out.println("  " + print(row.getRowMeta().toMap(row)));
				}
			}
		}
	}
}
