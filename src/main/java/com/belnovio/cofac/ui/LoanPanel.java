package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Button action of the AccountSelectorPanel that opens the account tree to create a new account.
 */
class LoanPanel extends DefaultAction {

    final AccountSelectorPanel owner;

    LoanPanel(AccountSelectorPanel owner) {
	this.owner = owner;
    }

    @Override
    protected void init() {
	putValue(Action.SHORT_DESCRIPTION, "Crear cuenta contable");
	putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/add.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
	owner.showAccountTreeDialog();
    }
}
