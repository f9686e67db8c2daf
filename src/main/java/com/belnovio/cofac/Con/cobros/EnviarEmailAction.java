/*
 * Send-by-email action for a CobroRealizadoEditor. init labels it, registers it as a panel
 * observer and adds a SelectionStateListener to the table's selection model, so both panel
 * notifications and row changes drive enablement. checkEnabled reads the panel context and the
 * table selection. Running the action delegates to panel.sendCfdiByEmail.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.ListSelectionModel;

/**
 * Emails the selected cobros' files to the client. Enablement is rechecked on panel notifications
 * and on table selection changes.
 */
final class EnviarEmailAction extends DefaultAction implements Observer {
  final CobroRealizadoEditor panel;

  EnviarEmailAction(final CobroRealizadoEditor panel) {
    super();
    this.panel = panel;
  }

  public void init() {
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue(Action.NAME, "Enviar");
    putValue(Action.SHORT_DESCRIPTION, "Enviar los archivos al correo electrónico del cliente");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
    // The listener goes straight onto the table's selection model, so enablement follows every row
    // change even without a panel notification.
    final ListSelectionModel selectionModel = panel.getTable().getSelectionModel();
    selectionModel.addListSelectionListener(new SelectionStateListener(this));
  }

  protected void doAction(final ActionEvent event) {
    panel.sendCfdiByEmail();
  }

  @Override
  protected boolean checkEnabled() {
    // Needs an active selection state and at least one selected row; past those checks any
    // selection enables it, whatever its document types.
    if (!panel.getContext().isAvailable()) {
      return false;
    }
    if (panel.getTable().getSelectedRowCount() <= 0) {
      return false;
    }
    final List<CobroRealizadoDto> selection = panel.getSelectedDtos();
    for (final CobroRealizadoDto dto : selection) {
      if ("CxC".equals(dto.getTipoDocumento())) {
        if (dto.getEmitidoId() == 0) {
        }
      }
    }
    return true;
  }

  /**
   * Any observer notification re-runs the same checks as the selection listener; the argument is
   * ignored.
   */
  @Override
  public void update(final Observable observable, final Object arg) {
    setEnabled(checkEnabled());
  }

}
