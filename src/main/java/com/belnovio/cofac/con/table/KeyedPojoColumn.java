/*
 * A DefaultPojoColumn that also carries an array of string keys. Its constructors fill in defaults
 * and pass them to the DefaultPojoColumn constructor. The description defaults to the name and the
 * accessor to reflection on the property, and any Format is turned into a cell renderer by
 * CellRendererFactory. Editing is off except where the overload takes a pEditable flag. The keys
 * are only stored and returned here.
 */
package com.belnovio.cofac.con.table;

import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.ReflectionPojoAccesor;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.ColumnComparator;
import com.belnovio.swing.table.model.PojoAccesor;

import java.text.Format;

public class KeyedPojoColumn extends DefaultPojoColumn {

    /**
     * Null until setKeys is called.
     */
    String[] keys;

    public KeyedPojoColumn(String property, String name) {
        this(property, name, new String(name));
    }

    public KeyedPojoColumn(String property, String name, ColumnComparator comparator) {
        this(property, name, new String(name), comparator);
    }

    public KeyedPojoColumn(String property, String name, Format format) {
        this(property, name, new String(name), format);
    }

    /**
     * Property Column Bean constructor that takes a description
     */
    public KeyedPojoColumn(String property, String name, String description) {
        // The (Format) cast selects the Format overload over the ColumnComparator overload, which
        // a bare null would also match.
        this(property, name, description, new ReflectionPojoAccesor(property), (Format) null);
    }

    public KeyedPojoColumn(String property, String name, String description, ColumnComparator comparator) {
        this(property, name, description, new ReflectionPojoAccesor(property), comparator);
    }

    public KeyedPojoColumn(String property, String name, String description, Format format) {
        this(property, name, description, new ReflectionPojoAccesor(property), format);
    }

    public KeyedPojoColumn(boolean enabled, String property, String name, String description, Format format) {
        super(enabled, false, property, name, description, new ReflectionPojoAccesor(property), CellRendererFactory.of(format), null);
    }

    public KeyedPojoColumn(String property, String name, String description, PojoAccesor acessor, ColumnComparator comparator) {
        super(true, false, property, name, description, acessor, null, comparator);
    }

    public KeyedPojoColumn(String property, String name, String description, PojoAccesor acessor, Format format) {
        super(true, false, property, name, description, acessor, CellRendererFactory.of(format), null);
    }

    public KeyedPojoColumn(boolean pEnabled, String property, String name, String description) {
        this(pEnabled, false, property, name, description);
    }

    public KeyedPojoColumn(boolean pEnabled, boolean pEditable, String property, String name, String description) {
        super(pEnabled, pEditable, property, name, description, new ReflectionPojoAccesor(property), null, null);
    }

    public KeyedPojoColumn setKeys(String... keys) {
        // Stores the varargs array itself, so a caller that passes an existing array shares it
        // with the column. Returns this, so the call can be chained onto construction.
        this.keys = keys;
        return this;
    }

    public String[] getKeys() {
        return keys;
    }
}
