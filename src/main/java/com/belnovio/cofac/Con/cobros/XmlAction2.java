/*
 * Defines the "XML" action of the receipts editor, which shows the XML of an emitted CFDI through
 * showCfdiXml. It is enabled only when the model is licensed and exactly one selected row has an
 * emitidoId above 0. The check is rerun on editor notifications and on selection changes through
 * SelectionCheckListener.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para mostrar el archivo XML del CFDI emitido.
 * <p>
 * </p>
 *
 */
final class XmlAction2 extends DefaultAction implements Observer {
    final CobroRealizadoEditor owner;

    XmlAction2(CobroRealizadoEditor owner) {
        this.owner = owner;
        super();
    }


    public void init() {
        setEnabled(checkEnabled());
        owner.addObserver(this);
        putValue(Action.NAME, "XML");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar archivo XML");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));
        owner.getTable().getSelectionModel().addListSelectionListener(new SelectionCheckListener(this));
    }

    protected void doAction(ActionEvent actionevent) {
        // The Ctrl and Alt modifier bits of the triggering event are passed on as flags. For a
        // click with only Ctrl held, ctrlPressed is true and altPressed is false.
        boolean ctrlPressed = (actionevent.getModifiers() & KeyEvent.CTRL_MASK) == KeyEvent.CTRL_MASK;
        boolean altPressed = ((actionevent.getModifiers() & KeyEvent.ALT_MASK) == KeyEvent.ALT_MASK);
        owner.showCfdiXml(ctrlPressed, altPressed);
    }

    @Override
    protected boolean checkEnabled() {
        // The order of the && checks matters: getSelectedDto is called only after exactly one
        // selected row is confirmed.
        return owner.getCalculoModel().isLicensed() &&
                owner.getTable().getSelectedRowCount() == 1 &&
                owner.getSelectedDto().getEmitidoId() > 0;
    }

    public void update(Observable obs, Object obj) {
        setEnabled(checkEnabled());
    }
}
