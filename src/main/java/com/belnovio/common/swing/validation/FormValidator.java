/*
 * Contract for combining element validators into one form validity flag with change listeners.
 */
package com.belnovio.common.swing.validation;

public interface FormValidator {
	void addElement (ElementValidator validator);
	void removeElement(ElementValidator validator);
	
	boolean isValid(); 
	
	void addFormValidatorListener(FormValidatorListener listener);
	void removeFormValidatorListener(FormValidatorListener listener);	
}
