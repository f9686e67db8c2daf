/*
 * Builds table columns on top of DefaultPojoColumn. Each constructor either chains to a shorter
 * one or calls the superclass directly. Unless an argument says otherwise, a column is enabled and
 * not editable. Its value is read by a ReflectionPojoAccesor on the named property, and its
 * description is a copy of its name. The only state added here is an optional list of export field
 * names, set fluently after construction.
 */
package com.belnovio.cofac.partidas.table;

import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.ReflectionPojoAccesor;
import com.belnovio.swing.table.model.ColumnComparator;
import com.belnovio.swing.table.model.PojoAccesor;

import javax.swing.table.TableCellRenderer;

public class ColumnBuilder extends DefaultPojoColumn {

	/**
	 * Stays null until setExportFields is called, and getExportFields hands back the same array
	 * reference.
	 */
	String[] exportFields;

	/**
	 * The description becomes a new String with the same text as the name, so it equals the name.
	 */
	public ColumnBuilder(String property, String name) {
		this(property, name, new String(name));
	}

	public ColumnBuilder(String property, String name, ColumnComparator comparator) {
		this(property, name, new String(name), comparator);
	}

	public ColumnBuilder(String property, String name, TableCellRenderer renderer) {
		this(property, name, new String(name), renderer);
	}

	public ColumnBuilder(String property, String name, String description) {
		// Casting null to TableCellRenderer picks the renderer overload rather than the
		// ColumnComparator one, which would otherwise make the call ambiguous.
		this(property, name, description, new ReflectionPojoAccesor(property), (TableCellRenderer) null);
	}

	public ColumnBuilder(String property, String name, String description, ColumnComparator comparator) {
		this(property, name, description, new ReflectionPojoAccesor(property), comparator);
	}

	public ColumnBuilder(String property, String name, String description, TableCellRenderer renderer) {
		this(property, name, description, new ReflectionPojoAccesor(property), renderer);
	}

	/**
	 * This overload never makes the column editable and passes no comparator.
	 */
	public ColumnBuilder(boolean enabled, String property, String name, String description, TableCellRenderer renderer) {
		super(enabled, false, property, name, description, new ReflectionPojoAccesor(property), renderer, null);
	}

	/**
	 * The renderer is null here, so sorting uses the given comparator and rendering falls back to
	 * whatever the superclass does with a null renderer.
	 */
	public ColumnBuilder(String property, String name, String description, PojoAccesor accessor,
			ColumnComparator comparator) {
		super(true, false, property, name, description, accessor, null, comparator);
	}

	public ColumnBuilder(String property, String name, String description, PojoAccesor accessor,
			TableCellRenderer renderer) {
		super(true, false, property, name, description, accessor, renderer, null);
	}

	public ColumnBuilder(boolean enabled, String property, String name, String description) {
		this(enabled, false, property, name, description);
	}

	public ColumnBuilder(boolean enabled, boolean editable, String property, String name, String description) {
		super(enabled, editable, property, name, description, new ReflectionPojoAccesor(property), null, null);
	}

	public ColumnBuilder(boolean enabled, boolean editable, String property, String name, String description,
			PojoAccesor accessor, TableCellRenderer renderer, ColumnComparator comparator) {
		super(enabled, editable, property, name, description, accessor, renderer, comparator);
	}

	/**
	 * Returns this so the call can be chained onto the constructor, for example new
	 * ColumnBuilder("p", "Name").setExportFields("a", "b").
	 */
	public ColumnBuilder setExportFields(String... exportFields) {
		this.exportFields = exportFields;
		return this;
	}

	public String[] getExportFields() {
		return exportFields;
	}
}
