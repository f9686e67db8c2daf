/*
 * Modify button for ListSelectionDialog. It starts disabled and is enabled while the list has
 * exactly one selected row. When performed it calls editSelectedItem on the dialog.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.event.ListSelectionEvent;

class ModifyListAction extends DefaultAction {

  ModifyListAction(ListSelectionDialog owner) {
    // init() may run during super construction and needs the owner
    this.owner = owner;
    super();
  }

  final ListSelectionDialog owner;

  @Override
  protected void init() {
    putValue(javax.swing.Action.NAME, "Modificar");
    putValue(javax.swing.Action.SHORT_DESCRIPTION, "Modificar el registro seleccionado");
    putValue(javax.swing.Action.SMALL_ICON,
        ResourceUtils.getImage("com/famfamfam/silk/pencil.png"));
    this.setEnabled(false);
    // Needs owner.list to exist, so the action must be created after the JList, as
    // createContentPanel does; events with getValueIsAdjusting true are skipped so the state is
    // recomputed once per finished change.
    owner.list.addListSelectionListener((ListSelectionEvent evt) -> {
      if (!evt.getValueIsAdjusting()) {
        this.setEnabled(checkEnabled());
      }
    });
  }

  @Override
  protected boolean checkEnabled() {
    // Exactly one selected index is required; SINGLE_SELECTION on the list keeps it at zero or
    // one.
    return owner.list.getSelectedIndices().length == 1;
  }

  @Override
  protected void doAction(ActionEvent ae) {
    owner.editSelectedItem();
  }

}
