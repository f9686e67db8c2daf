package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action labeled "Banxico" for downloading INPC values. Clicking it calls downloadInpcs on
 * the owner page. It never checks a selection, so it stays enabled.
 */
final class BanxicoDownloadAction extends DefaultAction {
   /**
    * Almacena una referencia al panel que contiene la acción.
    */
   final InpcPage owner;

   /**
    * Constructor.
    *
    * @param owner panel al que pertenece la acción.
    */
   BanxicoDownloadAction(InpcPage owner) {
      this.owner = owner;
      super();
   }

   /**
    * {@inheritDoc}
    */
   public void init() {
      putValue(Action.NAME, "Banxico");
      putValue(Action.SHORT_DESCRIPTION, "Descargar los INPC's desde banxico");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
   }

   /**
    * {@inheritDoc}
    */
   protected void doAction(ActionEvent event) {
      owner.downloadInpcs();
   }
}
