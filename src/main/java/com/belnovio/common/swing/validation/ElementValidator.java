/*
 * Contract for a validator bound to one Swing component: a validated flag with change listeners,
 * value access, and optional focus retention.
 */
package com.belnovio.common.swing.validation;

import javax.swing.JComponent;

public interface ElementValidator<T extends JComponent> {
	public void addValidationListener(ElementValidationListener l);
	public void removeValidationListener(ElementValidationListener l);
	
	public boolean isValidated();
	
	public T getComponent();
	
	public void setObject(Object object);
	
	public Object getObject();
	
	public void setKeepFocusOnNotValidated(boolean focus);
}
