/*
 * Contract for one filter editor: the property it targets, its Swing component, the Filter it
 * builds and an enable switch.
 */
package com.belnovio.common.swing.filter;

import com.belnovio.common.querier.Filter;

import javax.swing.JComponent;

public interface FilterProperty {

	public String getProperty();
	public JComponent getComponent();
	public Filter getFilter();
	public void setEnabled(boolean enabled);
	
}
