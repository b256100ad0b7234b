/*
 * Converts between ScriptObj values and JSON text using Gson. Parsing reads a JSON object into a
 * Gson tree, then walks it recursively: objects become ScriptObj-wrapped HashMaps, arrays become
 * ObjVectors, and primitives become boolean, int, float, double or translated strings. Serialising
 * switches on the ScriptObj type code and recurses through maps and arrays, building the text in a
 * StringBuffer.
 */
package extend;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.internal.Primitives;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import common.ScriptObj;
import common.Toolkit;
import common.Translator;

import core.HashMap;
import core.ObjVector;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

public class Ext_Json {
	
	public static String objToString(ScriptObj obj) {
		// Type codes 2, 7 and 1 are written as number or boolean literals, 0 as null, 5 and 8
		// recursively; any other type is written as a JSON-quoted string of its value.
		switch(obj.type) {
		case 2:
			return String.valueOf(obj.getNum());
		case 8:
			return hashMapToJsonString((HashMap) obj.value);
		case 5:
			ObjVector ary = obj.getAry();
			StringBuffer sb = new StringBuffer();
			sb.append('[');
			for (int i = 0, len = ary.size(); i < len; ++i) {
				sb.append(objToString((ScriptObj) ary.get(i)));
				if (i < len - 1) {
					sb.append(',');
				}
			}
			return sb.append(']').toString();
		// Type 9 is delegated to Toolkit.toString rather than encoded here.
		case 9:
			return Toolkit.toString(obj, 0);
		case 7:
			return String.valueOf(obj.getDec());
		case 1:
            return obj.getBol() ? "true" : "false";
		case 0:
            return "null";
        }
        return new JsonPrimitive(obj.value.toString()).toString();
	}
	
	public static ScriptObj parse(String str) {
		try {
			Gson gson = new Gson();
			Class<JsonObject> type = JsonObject.class;
			Object result;
			// A null input leaves result null, so the conversion below fails and the catch returns
			// an empty ScriptObj.
			if (str == null) {
				result = null;
			} else {
				JsonReader reader = new JsonReader(new StringReader(str));
				result = gson.fromJson(reader, (java.lang.reflect.Type) JsonObject.class);
				// Rejects input with content after the first JSON value, such as "{}{}".
				if (result != null && reader.peek() != JsonToken.END_DOCUMENT)
					throw new JsonIOException("JSON document was not fully consumed.");
			}
			// use the wrapper type when the target is primitive before casting
			Class wrapped = Primitives.wrap(JsonObject.class);
			// JsonObject is not primitive, so wrap returns the same class and the cast is a plain
			// JsonObject cast.
			return jsonObjectToScriptObj((JsonObject) (wrapped != null ? wrapped : type).cast(result));
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// Any parse or conversion failure is logged and yields an empty ScriptObj instead of
			// throwing.
			return new ScriptObj();
		}
	}

	public static ScriptObj jsonObjectToScriptObj(JsonObject jsonObject) {
		Iterator<Map.Entry<String, JsonElement>> iterator = jsonObject.entrySet().iterator();
		HashMap map = new HashMap();
		while (iterator.hasNext()) {
			Map.Entry<String, JsonElement> entry = iterator.next();
			ScriptObj key = new ScriptObj(entry.getKey());
			JsonElement value = entry.getValue();
			// Each JsonElement kind maps to its own converter; JSON null becomes an empty
			// ScriptObj.
			if (value instanceof JsonObject)
				map.put(key, jsonObjectToScriptObj(value.getAsJsonObject()));
			if (value instanceof JsonArray)
				map.put(key, jsonArrayToScriptObj(value.getAsJsonArray()));
			if (value instanceof JsonNull)
				map.put(key, new ScriptObj());
			if (value instanceof JsonPrimitive)
				map.put(key, jsonPrimitiveToScriptObj(value.getAsJsonPrimitive()));
		}
		return new ScriptObj(map);
	}

	public static ScriptObj jsonArrayToScriptObj(JsonArray jsonArray) {
		ObjVector array = new ObjVector();
        for(int i=0;i<jsonArray.size();i++){
            JsonElement jsonElement = jsonArray.get(i);
            if(jsonElement instanceof JsonObject)
                array.append(jsonObjectToScriptObj(jsonElement.getAsJsonObject()));
            if(jsonElement instanceof JsonArray)
                array.append(jsonArrayToScriptObj(jsonElement.getAsJsonArray()));
            if(jsonElement instanceof JsonNull)
            	array.append(new ScriptObj());
            if(jsonElement instanceof JsonPrimitive)
                array.append(jsonPrimitiveToScriptObj(jsonElement.getAsJsonPrimitive()));
        }
        return new ScriptObj(array);
	}

	public static ScriptObj jsonPrimitiveToScriptObj(JsonPrimitive jsonPrimitive) {
		if (jsonPrimitive.isBoolean())
			return new ScriptObj(jsonPrimitive.getAsBoolean());
		else if (jsonPrimitive.isNumber()) {
			double num = jsonPrimitive.getAsNumber().doubleValue();
			// Non-integral numbers become float (2.5), integral values inside the int range become
			// int (3.0 gives 3), and values at or beyond either int bound become double
			// (3000000000 stays a double).
			if (Math.floor(num) != num)
				return new ScriptObj((float) num);
			else if (num >= Integer.MAX_VALUE || num <= Integer.MIN_VALUE)
				return new ScriptObj(num);
			else
				return new ScriptObj((int) num);
		} else if (jsonPrimitive.isString())
			return new ScriptObj(Translator.translate(jsonPrimitive.getAsString()));
		// Reached only for a primitive that is neither boolean, number nor string.
		return new ScriptObj();
	}
	
	public static String hashMapToJsonString(HashMap nameHolder) {
		StringBuffer jsonBuffer = new StringBuffer();
		jsonBuffer.append('{');
		HashMap.Iterator it = nameHolder.keys();
		for (; it.hasNext();) {
			ScriptObj key = (ScriptObj) it.next();
			ScriptObj tempValue = (ScriptObj) nameHolder.get(key);
			jsonBuffer.append(objToString(key)).append(":").append(objToString(tempValue));
			// hasNext is checked after the entry is written, so a comma goes between entries but
			// not after the last.
			if (it.hasNext()) {
				jsonBuffer.append(',');
			}
		}
		jsonBuffer.append('}');
		return jsonBuffer.toString();
	}
	
	public static String toJSONString(ScriptObj obj, String filters) {
		// Without filters the whole map is written; with filters only the named keys are written,
		// in filter order.
		if (filters == null) return hashMapToJsonString((HashMap) obj.value);
		
		StringBuffer sb = new StringBuffer("{");
		String[] filter = filters.split(",");
		HashMap hashMap = (HashMap) obj.value;
		// One ScriptObj is reused as the lookup key for every filter name.
		ScriptObj buffer = new ScriptObj();
		for (int i = 0; i < filter.length; i++) {
			String val = filter[i].trim();
			buffer.setStr(val);
			// Names are trimmed and quoted as JSON strings, so "a, b" produces keys "a" and "b".
			sb.append(new JsonPrimitive(val).toString()).append(":").append(objToString((ScriptObj) hashMap.get(buffer)));
			if (i < filter.length - 1)
				sb.append(",");
		}
		sb.append("}");
		return sb.toString();
	}

	public static ScriptObj parseJSONString(byte[] bytes, String encoding) {
		try {
			// Bytes are decoded with the named charset and must hold a JSON object.
			return jsonObjectToScriptObj(new Gson().fromJson(new InputStreamReader(new ByteArrayInputStream(bytes), encoding), JsonObject.class));
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// Unlike parse, failure here returns null rather than an empty ScriptObj.
			return null;
		}
	}
}
