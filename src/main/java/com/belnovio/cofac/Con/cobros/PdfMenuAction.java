package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.ListSelectionModel;

/**
 * Drop-down that groups the download, print and delete PDF actions for the selected cobro.
 */
final class PdfMenuAction extends ShowDropDownMenuAction implements Observer {
  final CobroRealizadoEditor panel;

  public PdfMenuAction(final CobroRealizadoEditor panel) {
    super(
      new Action[] { new MostrarAction(panel), new ImprimirAction2(panel), null, new EliminarPdfAction(panel) });
    this.panel = panel;
  }

  public void init() {
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue(Action.NAME, "PDF");
    putValue(Action.SHORT_DESCRIPTION, "Acciones con los archivos PDF");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
    final ListSelectionModel selectionModel = panel.getTable().getSelectionModel();
    selectionModel.addListSelectionListener(new CobroSelectionEnabler(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Uses the same rule as ImprimirAction2: active state, exactly one row, and an emitted CFDI id
    // above 0.
    return panel.getContext().isAvailable() && panel.getTable().getSelectedRowCount() == 1
      && panel.getSelectedDto().getEmitidoId() > 0;
  }

  /**
   * This method is called whenever the observed object is changed. An application calls an
   * <tt>Observable</tt> object's <code>notifyObservers</code> method to have all the object's
   * observers notified of the change.
   *
   * @param observable the observable object.
   * @param arg        an argument passed to the <code>notifyObservers</code> method.
   */
  @Override
  public void update(final Observable observable, final Object arg) {
    setEnabled(checkEnabled());
  }

}
