/*
 * Static helpers for workflow code: joining values, evaluating JUEL expressions against a variable
 * map, escaping strings into word characters, Jackson JSON conversion, copying bean properties
 * into maps, and building JSON views through the ItcMvcService that Global publishes.
 */
package com.valvotor.workflow.utils;

import com.valvotor.mvc.view.ModelAndViewAjax;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jodd.util.CharUtil;
import jodd.util.buffer.FastCharBuffer;

import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.javax.el.ValueExpression;
import org.activiti.engine.impl.juel.SimpleContext;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.web.servlet.ModelAndView;

public class Utils {
	private static Logger log = Logger.getLogger(Utils.class);

	/**
	 * Prints the escaped form of a sample string to the console.
	 */
	public static void main(String[] args) {

		System.out.println(encode("fsdf%34$_qqqq"));
	}

	/**
	 * The separator goes only between items, never at the ends. A null item is appended as "null",
	 * and no items give "".
	 */
	public static String joinWith(final String sep, Object... strs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strs.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(strs[i]);
		}
		return sb.toString();
	}

	/**
	 * Each non-null scope entry is bound as a variable typed by its runtime class. Null-valued
	 * keys are skipped, so the expression sees them as unbound.
	 */
	public static Object getValueFromEL(Map<String, Object> scope,
			String expression, Class<?> expectedType) throws Throwable {
		ExpressionFactory factory = ExpressionFactory.newInstance();
		SimpleContext context = new SimpleContext();
		log.info("start getValueFromEL >>>>>");
		for (Iterator<String> iterator = scope.keySet().iterator(); iterator
				.hasNext();) {
			String key = iterator.next();
			Object val = scope.get(key);
			log.info("key:" + key + "  ##  val:" + val);
			if (val != null) {
				context.setVariable(key, factory.createValueExpression(val, val
						.getClass()));
			}
		}
		ValueExpression e = factory.createValueExpression(context, expression,
				expectedType);
		try {
			// getValue is called once for this log line and again for the return value, so the
			// expression is evaluated twice.
			log.info("e.getValue(context): " + e.getValue(context));
			return e.getValue(context);

		} catch (Throwable e1) {
			throw e1;
		}
	}

	/**
	 * Word characters are copied unchanged, and any other character becomes "_" followed by its
	 * unpadded hex code. For example, "a%b" becomes "a_25b" because '%' is 0x25.
	 */
	public static String encode(String str) {
		FastCharBuffer cb = new FastCharBuffer();
		for (int i = 0, len = str.length(); i < len; ++i) {
			char c = str.charAt(i);
			if (CharUtil.isWordChar(c))
				cb.append(c);
			else {
				cb.append("_" + Integer.toHexString(c));
			}
		}
		return cb.toString();
	}

	public static String toJSONString(Object obj)
			throws JsonGenerationException, JsonMappingException, IOException {
		ObjectMapper om = new ObjectMapper();
		return om.writeValueAsString(obj);
	}

	/**
	 * Jackson decodes a JSON object into a Map, and the raw result is returned without checking
	 * key or value types.
	 */
	public static Map<String, Object> jsonStringToMap(String jsonString)
			throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper om = new ObjectMapper();
		return om.readValue(jsonString, Map.class);
	}

	/**
	 * BeanUtils.getProperty converts each value to a String, so every map value is a String even
	 * when the bean property is not. A missing property throws NoSuchMethodException.
	 */
	public static Map<String, Object> toMap(Object obj, String... property)
			throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (String name : property)
			m.put(name, BeanUtils.getProperty(obj, name));
		return m;
	}

	/**
	 * Builds one map per element with the same property names, preserving list order.
	 */
	public static List<Map<String, Object>> toMapList(List<?> xs,
			String... property) throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();
		for (Object x : xs)
			resList.add(toMap(x, property));
		return resList;
	}

	/**
	 * clazz.getMethods already returns only public methods, including inherited ones, so getClass
	 * contributes "class". Any public method that starts with "get" and has at least four
	 * characters counts, even one that takes parameters. "getName" yields "name", the set drops
	 * duplicates from overloads, and the array order is unspecified.
	 */
	public static String[] getPublicProperties(Class<?> clazz) {
		HashSet<String> xs = new HashSet<String>();
		for (Method m : clazz.getMethods()) {
			String name = m.getName();
			if (name.startsWith("get") && name.length() >= 4
					&& Modifier.isPublic(m.getModifiers())) {
				xs.add(name.substring(3, 4).toLowerCase() + name.substring(4));
			}
		}
		return xs.toArray(new String[0]);
	}

	/**
	 * Arguments are read as key, value pairs, and keys are turned into strings. newMap("a", 1,
	 * "b", 2) gives {a=1, b=2}. An odd number of arguments throws ArrayIndexOutOfBoundsException
	 * on the last key.
	 */
	public static Map<String, Object> newMap(Object... keyOrValue) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (int i = 0, len = keyOrValue.length; i < len; i += 2) {
			m.put("" + keyOrValue[i], keyOrValue[i + 1]);
		}
		return m;
	}

	/**
	 * 通过 Global.defaultItcMvcService 将对象转换为 JSON 视图
	 * 
	 * @param obj
	 * @return
	 * @throws Exception
	 */
	public static ModelAndView jsonOf(Object obj) throws Exception {
		// Throws NullPointerException if Global has not yet been initialised by Spring.
		return Global.defaultItcMvcService.jsons(obj);
	}

	/**
	 * 通过 Global.defaultItcMvcService 将对象转换为 JSON 视图
	 * 
	 * @param obj
	 * @return
	 * @throws Exception
	 */
	public static ModelAndViewAjax jsonOfAjax(Object obj) throws Exception {
		// Calls the same jsons method as jsonOf and differs only in the declared return type.
		return Global.defaultItcMvcService.jsons(obj);
	}

}
