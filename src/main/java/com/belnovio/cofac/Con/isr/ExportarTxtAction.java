/*
 * "A Texto" action of the annual RESICO panel: triggering it calls the owner's printRetentions to
 * write the text export. Enablement depends only on the license, set in init and re-checked on
 * each Observer update.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Export the information in this form to a Txt file.
 *
 */
final class ExportarTxtAction extends DefaultAction implements Observer {

    final ResicoPfAnnualPanel owner;

    ExportarTxtAction(ResicoPfAnnualPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "A Texto");
        putValue(Action.SHORT_DESCRIPTION, "Exportar a txt para la importación en la declaración anual");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/text_align_left.png"));
    }

    protected void doAction(ActionEvent e) {
        // The action adds no checks of its own beyond the license before calling printRetentions.
        owner.printRetentions();
    }

    @Override
    protected boolean checkEnabled() {
        return(owner.getLicenseHolder().isLicensed());
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
