/*
 * Drop-down "PDF" menu holding show, print and delete actions for the owning view's records. It is
 * enabled only while the session is active and at least one table row is selected, and it rechecks
 * this on view notifications through update and on TABLE_ROW_SELECTION changes through
 * PdfMenuListener.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PdfMenuAction3 extends ShowDropDownMenuAction implements Observer {
  final RetencionPagoRecibidaView owner;

  public PdfMenuAction3(final RetencionPagoRecibidaView _owner) {
    super(new Action[]{new ShowPdfAction2(_owner), new PrintPdfAction2(_owner),
        null, new DeleteRetentionPdfAction(_owner)});
    owner = _owner;
  }

  @Override
  public void init() {
    setEnabled(checkEnabled());
    owner.registerObserver(this);
    putValue(Action.NAME, "PDF");
    putValue(Action.SHORT_DESCRIPTION, "Acciones con los archivos PDF");
    putValue(Action.SMALL_ICON,
        ResourceUtils.getImage(
            "com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
    owner.addListener("TABLE_ROW_SELECTION",
        new PdfMenuListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Short-circuit order matters here: the table is null-checked before its selection count is
    // read.
    return owner.getSession().isActive()
        && owner.getTable() != null
        && owner.getTable().getSelectedRowCount() > 0;
  }

  @Override
  public void update(final Observable observable, final Object arg) {
    setEnabled(checkEnabled());
  }
}
