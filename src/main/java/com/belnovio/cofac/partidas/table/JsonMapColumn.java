/*
 * Presents a String bean property holding JSON text as a read-only Boolean column. getValue reads
 * the property through the accessor, parses it as a JSON object and reports whether it contains
 * jsonKey. The column always reports itself enabled and never editable. It returns null for both
 * renderer and comparator.
 */
package com.belnovio.cofac.partidas.table;

import com.belnovio.swing.table.ReflectionPojoAccesor;
import com.belnovio.swing.table.model.ColumnComparator;
import com.belnovio.swing.table.model.PojoAccesor;
import com.belnovio.swing.table.model.PojoColumn;

import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class JsonMapColumn implements PojoColumn {

	String property;

	String name;

	String description;

	/**
	 * The value reported is only whether this key is present; the value stored under it is never
	 * read.
	 */
	String jsonKey;

	PojoAccesor accessor;

	ColumnComparator comparator;

	public JsonMapColumn(String property, String name, String description, String jsonKey) {
		this(property, name, description, jsonKey, new ReflectionPojoAccesor(property));
	}

	public JsonMapColumn(String property, String name, String description, String jsonKey, PojoAccesor accessor) {
		this.property = property;
		this.name = name;
		this.description = description;
		this.jsonKey = jsonKey;
		this.accessor = accessor;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	public void setEnabled(boolean enabled) {

	}

	@Override
	public boolean isEditable(Object bean) {
		return false;
	}

	public void setEditable(boolean editable) {

	}

	@Override
	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;

	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;

	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;

	}

	@Override
	public String getSize() {
		throw new RuntimeException("Not implemented");
	}

	public String getJsonKey() {
		return jsonKey;
	}

	/**
	 * Boolean.class is returned for any bean class, to match what getValue produces.
	 */
	@Override
	public Class getPropertyClass(Class beanClass) {
		return Boolean.class;
	}

	/**
	 * Example: the JSON {"a":1} gives true for jsonKey "a" and false for "b". A null, empty or
	 * whitespace-only string gives null. Text that is not a JSON object makes the JSONObject
	 * constructor throw JSONException.
	 */
	@Override
	public Object getValue(Object bean) {
		String json = (String) accessor.getPropertyValue(bean);
		if (StringUtils.isNotBlank(json)) {
			JSONObject obj = new JSONObject(json);
			return obj.has(jsonKey);
		}
		return null;
	}

	@Override
	public void setValue(Object bean, Object value) {

	}

	public TableCellRenderer getRenderer() {
		return null;
	}

	@Override
	public ColumnComparator getComparator() {
		return null;
	}

}
