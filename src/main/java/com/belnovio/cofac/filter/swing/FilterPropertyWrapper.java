/*
 * Forwards every FilterProperty call to a delegate while carrying a separate name of its own,
 * which only getName returns. getProperty gives the delegate's property rather than the string
 * passed here, so the two values can differ.
 */
package com.belnovio.cofac.filter.swing;

import com.belnovio.common.querier.Filter;
import com.belnovio.common.swing.filter.FilterProperty;

import javax.swing.JComponent;

public class FilterPropertyWrapper implements FilterProperty {

    String property;
    FilterProperty delegate;

    public FilterPropertyWrapper(String property, FilterProperty delegate) {
	this.property = property;
	this.delegate = delegate;
    }

    public String getName() {
	return property;
    }

    @Override
    public String getProperty() {
	return delegate.getProperty();
    }

    @Override
    public JComponent getComponent() {
	return delegate.getComponent();
    }

    @Override
    public Filter getFilter() {
	return delegate.getFilter();
    }

    @Override
    public void setEnabled(boolean enabled) {
	delegate.setEnabled(enabled);
    }

}
