/*
 * Browse action shown as '...' with a tooltip; triggering it calls chooseFile on the owning
 * XmlFileSelectionDialog.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class SearchFileAction extends DefaultAction {

    final XmlFileSelectionDialog owner;

    protected SearchFileAction(XmlFileSelectionDialog owner) {
        // owner is set before the superclass constructor runs
        this.owner = owner;
        super();
    }

    protected void init() {
        this.putValue(Action.NAME, "...");
        this.putValue(Action.SHORT_DESCRIPTION, "Buscar archivo en el sistema");
    }

    protected void doAction(ActionEvent evt) {
        owner.chooseFile();
    }
}
