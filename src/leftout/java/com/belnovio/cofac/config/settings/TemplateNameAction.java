/*
 * A drop-down action whose menu holds a single TemplateEntry, and whose label shows that entry's
 * template name.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;

import javax.swing.Action;

final class TemplateNameAction extends ShowDropDownMenuAction {

	final TemplateManager owner;
	
	TemplateNameAction(TemplateManager owner, TemplateEntry entry) {
		super(new Action[] {entry});
		this.owner = owner;
	}
	
	@Override
	protected void init(Action... arg0) {
		// The first action must be a TemplateEntry; the cast fails for any other type.
		final TemplateEntry entry = (TemplateEntry) arg0[0];
		putValue(Action.NAME, entry.templateName);
		putValue(Action.SHORT_DESCRIPTION, "Nombre de la plantilla asignada");		
	}
	
	@Override
	protected void init() {
	}

}
