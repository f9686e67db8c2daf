/*
 * Turns JSON into query Filter and Order lists for subclasses. Filter input is an object whose
 * "filtros" array holds entries with propiedad, tipo, valor and optional operador and invertido.
 * Each entry is converted by parseFilter, which recurses for the "filter" type. Order input is an
 * object whose "orden" array holds propiedad and a numeric tipo. Each parse method has a String
 * form and a JSONObject form that give the same result.
 */
package com.belnovio.cofac.controller;

import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provee metodos para convertir filtros y ordenamientos de texto en formato JSON a objetos Filter y Order.
 */
public abstract class FilterOrderParser {

	/**
	 * Returns null, not an empty list, when the text is blank or has no "filtros" key; malformed
	 * JSON throws from the JSONObject constructor.
	 */
	protected List<Filter> parseFilters(String filters) {
		List<Filter> result = null;
		if (StringUtils.isNotBlank(filters)) {
			JSONObject oj = new JSONObject(filters);
			if (oj.has("filtros")) {
				result = new ArrayList<>();
				JSONArray fa = oj.getJSONArray("filtros");				
				for (int x = 0; x < (fa.length()); x++) {
					result.add(parseFilter(fa.getJSONObject(x)));
				}
			}
		}
		return result;
	}
	
	/**
	 * Same as the String form, but it takes parsed JSON; a null object also yields null.
	 */
	protected List<Filter> parseFilters(JSONObject oj) {
		List<Filter> result = null;
		if (oj != null && oj.has("filtros")) {
			result = new ArrayList<>();
			JSONArray fa = oj.getJSONArray("filtros");				
			for (int x = 0; x < (fa.length()); x++) {
				result.add(parseFilter(fa.getJSONObject(x)));
			}
		}
		return result;
	}
	
	protected Filter parseFilter(JSONObject oj) {
		String property = oj.getString("propiedad");
		// A missing operador defaults to 0 and a missing invertido to false, while propiedad and
		// tipo are required.
		int operator = oj.optInt("operador", 0);
		String propValueType = oj.getString("tipo");
		boolean negate = oj.optBoolean("invertido", false);
		Object value;
		// Type names are compared ignoring case, so "Decimal" and "decimal" match. Example:
		// {propiedad:"total", tipo:"decimal", valor:"10.5"} yields Filter("total", 0, false,
		// NumericUtils.newBg("10.5")).
		if ("string".equalsIgnoreCase(propValueType)) {
			value = oj.getString("valor");
		} else if ("integer".equalsIgnoreCase(propValueType)) {
			value = Integer.valueOf(oj.getString("valor")); 
		} else if ("decimal".equalsIgnoreCase(propValueType)) {
			value = NumericUtils.newBg(oj.getString("valor")); 
		} else if ("date".equalsIgnoreCase(propValueType)) {
			// The formatter's parse returns a TemporalAccessor, not a LocalDate, so the Filter
			// holds that raw parsed form.
			value = DateTimeFormatter.ISO_LOCAL_DATE.parse(oj.getString("valor"));
		} else if ("datetime".equalsIgnoreCase(propValueType)) {
			value = DateTimeFormatter.ISO_LOCAL_DATE_TIME.parse(oj.getString("valor"));
		} else if ("array".equalsIgnoreCase(propValueType)) {
			JSONArray fa = oj.getJSONArray("valor");
			String subtype = oj.getString("subtipo");
			// Each element is converted by subtipo into an Object array. An empty valor gives an
			// empty array without checking subtipo, because the check runs inside the loop.
			Object[] array = new Object[fa.length()];
			for (int x = 0; x < (fa.length()); x++) {
				if ("integer".equalsIgnoreCase(subtype)) {
					array[x] = Integer.valueOf(fa.getString(x));
				} else if ("decimal".equalsIgnoreCase(subtype)) {
					array[x] = NumericUtils.newBg(fa.getString(x));
				} else if ("date".equalsIgnoreCase(subtype)) {
					array[x] = DateTimeFormatter.ISO_LOCAL_DATE.parse(fa.getString(x));
				} else if ("datetime".equalsIgnoreCase(subtype)) {
					array[x] = DateTimeFormatter.ISO_LOCAL_DATE_TIME.parse(fa.getString(x));
				} else if ("string".equalsIgnoreCase(subtype)) {
					array[x] = fa.getString(x);
				} else {
					throw new RuntimeException("El valor para el subtipo en el filtro no es soportado: " + subtype);
				}
			}
			value = array;
		} else if ("list".equalsIgnoreCase(propValueType)) {
			JSONArray fa = oj.getJSONArray("valor");
			String subtype = oj.getString("subtipo");
			List<Object> list = new ArrayList<>();
			for (int x = 0; x < (fa.length()); x++) {
				if ("integer".equalsIgnoreCase(subtype)) {
					list.add(Integer.valueOf(fa.getString(x)));
				} else if ("decimal".equalsIgnoreCase(subtype)) {
					list.add(NumericUtils.newBg(fa.getString(x))); 
				} else if ("date".equalsIgnoreCase(subtype)) {
					list.add(DateTimeFormatter.ISO_LOCAL_DATE.parse(fa.getString(x)));
				} else if ("datetime".equalsIgnoreCase(subtype)) {
					list.add(DateTimeFormatter.ISO_LOCAL_DATE_TIME.parse(fa.getString(x)));
				} else if ("string".equalsIgnoreCase(subtype)) {
					list.add(fa.getString(x));
				} else {
					throw new RuntimeException("El subtipo en el filtro no es soportado: " + subtype);
				}
			}
			value = list;
		} else if ("filter".equalsIgnoreCase(propValueType)) { 
			JSONArray fa = oj.getJSONArray("valor");
			// Reads exactly the first two entries of valor as nested filters. Fewer than two
			// throws from getJSONObject, and any further entries are ignored.
			value = CollectionUtils.toList(parseFilter(fa.getJSONObject(0)), parseFilter(fa.getJSONObject(1)));
		} else {
			throw new RuntimeException("El tipo en el filtro no es soportado: " + propValueType);
		}
		return new Filter(property, operator, negate, value);
	}
	
	/**
	 * Returns null when the text is blank or lacks "orden".
	 */
	protected List<Order> parseOrders(String orders) {
		List<Order> result = null;
		if (StringUtils.isNotBlank(orders)) {
			JSONObject oj = new JSONObject(orders);
			if (oj.has("orden")) {
				result = new ArrayList<>();
				JSONArray fa = oj.getJSONArray("orden");				
				for (int x = 0; x < (fa.length()); x++) {
					JSONObject ooj = fa.getJSONObject(x);
					String property = ooj.getString("propiedad");
					// Only a tipo equal to Order.ASC sorts ascending; any other number sorts
					// descending.
					result.add(ooj.getInt("tipo") == Order.ASC ? Order.asc(property) : Order.desc(property));
				}
			}
		}
		return result;
	}
	
	protected List<Order> parseOrders(JSONObject oj) {
		List<Order> result = null;
		if (oj != null && oj.has("orden")) {
			result = new ArrayList<>();
			JSONArray fa = oj.getJSONArray("orden");				
			for (int x = 0; x < (fa.length()); x++) {
				JSONObject ooj = fa.getJSONObject(x);
				String property = ooj.getString("propiedad");
				result.add(ooj.getInt("tipo") == Order.ASC ? Order.asc(property) : Order.desc(property));
			}
		}
		return result;
	}
	
}
