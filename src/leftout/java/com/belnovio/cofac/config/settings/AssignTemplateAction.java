/*
 * Assigns a fixed template name through the owning TemplateManager, and stays enabled only while
 * the owner's permissions allow editing. It observes the manager and recomputes its enabled state
 * on each notification.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class AssignTemplateAction extends DefaultAction implements Observer {

	final TemplateManager owner;
	
	/**
	 * The name is passed as it is to assignTemplate on every click; the field is not final, so
	 * changing it changes what the next click assigns.
	 */
	String templateName;
	
	AssignTemplateAction(TemplateManager owner, String templateName) {
		this.owner = owner;
		this.templateName = templateName;
	}
	
	@Override
	public void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		// Only a tooltip and an icon are set; no NAME is put, so any button for this action shows
		// the icon alone.
		putValue(Action.SHORT_DESCRIPTION, "Asignar plantilla");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage(
			"com/famfamfam/silk/arrow_right.png"));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getPermissions().canEdit();
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.assignTemplate(templateName);
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}
