/*
 * Accept action for PersonaSelectDialog that is enabled only while the persona list has a selected
 * index. init sets the initial state from checkEnabled and then registers a selection listener to
 * keep it current.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.AcceptAction;

class SelectionEnabledAction extends AcceptAction {

    final PersonaSelectDialog owner;

    SelectionEnabledAction(PersonaSelectDialog absConDialog) {
        super(absConDialog);
        this.owner = absConDialog;
    }

    @Override
    protected void init() {
        super.init();
        setEnabled(checkEnabled());
        owner.personaList.addListSelectionListener(new SelectionEnabledListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.personaList.getSelectedIndex() >= 0;
    }

}
