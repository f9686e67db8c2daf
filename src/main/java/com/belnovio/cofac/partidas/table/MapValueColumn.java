/*
 * Shows one entry of a Map-valued bean property as a table column. The accessor fetches the map
 * from the bean, and key selects the entry both when reading and when writing. Constructors chain
 * down to the full ten-argument one. By default a column is enabled and not editable, reads the
 * property by reflection, and uses a copy of the name as its description. Sorting uses either the
 * comparator that was given or a ColumnValueComparator that is built once, on first request, and
 * compares the same map entry.
 */
package com.belnovio.cofac.partidas.table;

import com.belnovio.swing.table.ReflectionPojoAccesor;
import com.belnovio.swing.table.model.ColumnComparator;
import com.belnovio.swing.table.model.PojoAccesor;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.Map;

import javax.swing.table.TableCellRenderer;

public class MapValueColumn implements PojoColumn {

	boolean enabled;

	boolean editable;

	String property;

	Class propertyClass;

	String name;

	String description;

	/**
	 * This is an Object, so it matches whatever key type the map uses; lookups go through the
	 * map's own equals and hashCode.
	 */
	Object key;

	TableCellRenderer renderer;

	PojoAccesor accessor;

	ColumnComparator comparator;

	/**
	 * The description is a new String with the same text as the name.
	 */
	public MapValueColumn(String property, Class propertyClass, String name, Object key) {
		this(property, propertyClass, name, new String(name), key);
	}

	public MapValueColumn(String property, Class propertyClass, String name, ColumnComparator comparator, Object key) {
		this(property, propertyClass, name, new String(name), comparator, key);
	}

	public MapValueColumn(String property, Class propertyClass, String name, TableCellRenderer renderer, Object key) {
		this(property, propertyClass, name, new String(name), renderer, key);
	}

	public MapValueColumn(String property, Class propertyClass, String name, String description, Object key) {
		// Casting null to TableCellRenderer selects the renderer overload instead of the
		// ColumnComparator one with the same arity.
		this(property, propertyClass, name, description, new ReflectionPojoAccesor(property), (TableCellRenderer) null,
				key);
	}

	public MapValueColumn(boolean enabled, String property, Class propertyClass, String name, String description,
			TableCellRenderer renderer, Object key) {
		this(enabled, false, property, propertyClass, name, description, new ReflectionPojoAccesor(property), renderer,
				null, key);
	}

	public MapValueColumn(String property, Class propertyClass, String name, String description,
			ColumnComparator comparator, Object key) {
		this(property, propertyClass, name, description, new ReflectionPojoAccesor(property), comparator, key);
	}

	public MapValueColumn(String property, Class propertyClass, String name, String description,
			TableCellRenderer renderer, Object key) {
		this(property, propertyClass, name, description, new ReflectionPojoAccesor(property), renderer, key);
	}

	public MapValueColumn(String property, Class propertyClass, String name, String description, PojoAccesor accessor,
			ColumnComparator comparator, Object key) {
		this(true, false, property, propertyClass, name, description, accessor, null, comparator, key);
	}

	public MapValueColumn(String property, Class propertyClass, String name, String description, PojoAccesor accessor,
			TableCellRenderer renderer, Object key) {
		this(true, false, property, propertyClass, name, description, accessor, renderer, null, key);
	}

	/**
	 * Unlike the others, this overload takes propertyClass before property. Callers must pass the
	 * arguments in this order.
	 */
	public MapValueColumn(boolean enabled, boolean editable, Class propertyClass, String property, String name,
			String description, Object key) {
		this(enabled, editable, property, propertyClass, name, description, new ReflectionPojoAccesor(property), null,
				null, key);
	}

	/**
	 * Every other constructor ends here. The fields are stored exactly as given, with no null
	 * checks.
	 */
	public MapValueColumn(boolean enabled, boolean editable, String property, Class propertyClass, String name,
			String description, PojoAccesor accessor, TableCellRenderer renderer, ColumnComparator comparator,
			Object key) {
		super();
		this.enabled = enabled;
		this.editable = editable;
		this.property = property;
		this.propertyClass = propertyClass;
		this.name = name;
		this.description = description;
		this.accessor = accessor;
		this.renderer = renderer;
		this.comparator = comparator;
		this.key = key;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEditable(Object bean) {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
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

	public Object getKey() {
		return key;
	}

	/**
	 * Returns the class given at construction, whatever bean class is passed in.
	 */
	@Override
	public Class getPropertyClass(Class beanClass) {
		return propertyClass;
	}

	/**
	 * A null map yields null. Otherwise the result is map.get(key), which is also null when the
	 * key is missing.
	 */
	@Override
	public Object getValue(Object bean) {
		Map map = (Map) accessor.getPropertyValue(bean);
		if (map != null) {
			return map.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Requires the property to already hold a map, because a null map throws NullPointerException.
	 * The value is put into the map returned by the accessor, and no property setter is called.
	 */
	@Override
	public void setValue(Object bean, Object value) {
		Map map = (Map) accessor.getPropertyValue(bean);
		map.put(key, value);
	}

	public TableCellRenderer getRenderer() {
		return renderer;
	}

	/**
	 * If no comparator was given, the first call creates one bound to this column and its
	 * accessor, and caches it for later calls. A comparator passed to a constructor is returned
	 * unchanged.
	 */
	@Override
	public ColumnComparator getComparator() {
		if (comparator == null) {
			comparator = new ColumnValueComparator(this, accessor);
		}
		return comparator;
	}
}
