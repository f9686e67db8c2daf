/*
 * Drop-down "Validar" menu that groups the validate-selected and validate-all entries. The menu is
 * enabled only while the owning view's session is active: init sets that state and registers the
 * action with the view as an observer, and each update recomputes it. Row selection is not
 * consulted here, because the selected-only entry checks it itself.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ValidateMenuAction2 extends ShowDropDownMenuAction
    implements Observer {
  final RetencionPagoRecibidaView owner;

  ValidateMenuAction2(final RetencionPagoRecibidaView _owner) {
    super(new Action[]{new ValidateSelectedAction(_owner),
        new ValidateAllAction(_owner),});
    owner = _owner;
  }

  @Override
  public void init() {
    setEnabled(checkEnabled());
    owner.registerObserver(this);
    putValue(Action.NAME, "Validar");
    putValue(Action.SHORT_DESCRIPTION, "Validar el CFDI ante la página del SAT");
    putValue(Action.SMALL_ICON,
        ResourceUtils.getImage("com/famfamfam/silk/thumb_up.png"));
  }

  @Override
  protected boolean checkEnabled() {
    return owner.getSession().isActive();
  }

  @Override
  public void update(final Observable observable, final Object arg) {
    setEnabled(checkEnabled());
  }
}
