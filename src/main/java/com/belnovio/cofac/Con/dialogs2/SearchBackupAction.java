/*
 * Icon-only action, with a tooltip, that asks CompanyDialog to choose a backup file. Its enabled
 * state follows the owner's backup check box: init registers an EnabledUpdateListener on that box,
 * and checkEnabled reads the box's selection.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class SearchBackupAction extends DefaultAction {

	final CompanyDialog owner;

	protected SearchBackupAction(CompanyDialog owner) {
		// owner must be set before the superclass constructor runs init()
		this.owner = owner;
		super();
	}

	protected void init() {
		// The empty name means a button built from this action shows only the icon.
		putValue(Action.NAME, "");
		putValue(Action.SHORT_DESCRIPTION, "Buscar archivo de respaldo");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/system-search.png"));
		// The initial enabled state is computed once here, and later changes come through the
		// listener added on the next line.
		setEnabled(checkEnabled());
		owner.backupCheckBox.addActionListener(new EnabledUpdateListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.backupCheckBox.isSelected();
	}

	protected void doAction(ActionEvent e) {
		owner.chooseBackupFile();
	}
}
