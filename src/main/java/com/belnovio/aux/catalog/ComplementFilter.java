/*
 * Offers a single complement filter, ALL with code "-1", through a one-entry catalog; DEFAULT and
 * complement point to that same instance.
 */
package com.belnovio.aux.catalog;

import javax.swing.JComboBox;

import com.belnovio.common.util.NamedDescription;

/**
 * Complement filter of the searches on the tax authority's invoice portal (its ddlComplementos
 * field). "-1" searches every complement, which is also the portal's default.
 */
public class ComplementFilter {

	public static final NamedDescription ALL = new NamedDescription("-1", "Todos", false);

	public static final NamedDescription DEFAULT = ALL;

	public static final NamedDescription complement = DEFAULT;

	public static final DescriptionCatalog catalog = new DescriptionCatalog();

	static {
		catalog.add(ALL);
	}

	/**
	 * Fills the combo with the filters and selects the default one.
	 */
	public static void initializeComboBox(JComboBox comboBox) {
		catalog.fillComboBox(comboBox);
		comboBox.setSelectedItem(DEFAULT);
	}
}
