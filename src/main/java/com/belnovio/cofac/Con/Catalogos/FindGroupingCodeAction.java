/*
 * Action for AccountDialog whose tooltip offers to look up the grouping code through an account
 * tree; running it calls the owner's showGroupingTree.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class FindGroupingCodeAction extends DefaultAction {
    final AccountDialog owner;

    protected FindGroupingCodeAction(final AccountDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        // The keys are the literal strings that match Action.SHORT_DESCRIPTION and
        // Action.SMALL_ICON; no Name value is set.
        putValue("ShortDescription", "Buscar c\u00f3digo agrupador mediante un \u00e1rbol de cuentas");
        putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/arrow_divide.png"));
    }

    protected void doAction(final ActionEvent e) {
        owner.showGroupingTree();
    }
}
