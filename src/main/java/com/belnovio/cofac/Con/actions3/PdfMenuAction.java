/*
 * PDF drop-down button on the retention/payment panel whose menu array holds ShowPdfAction,
 * ImprimirPdfAction, a null slot, and EliminarRetencionPdfAction. It is enabled only when the
 * session is active and one or more rows are selected in a non-null table. The panel's observer
 * notifications and its TABLE_ROW_SELECTION events, handled by XmlRefreshListener, keep that state
 * current.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PdfMenuAction extends ShowDropDownMenuAction implements Observer {

    final RetencionPagoEmitidasPanel owner;

    public PdfMenuAction(RetencionPagoEmitidasPanel pt) {
        this.owner = pt;
        super(
            new Action[] {
                new ShowPdfAction(pt),
                new ImprimirPdfAction(pt),
                null,
                new EliminarRetencionPdfAction(pt)
            });
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);

        putValue(NAME, "PDF");
        putValue(SHORT_DESCRIPTION, "Acciones con los archivos PDF");
        putValue(SMALL_ICON,  ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));

        owner.addListener("TABLE_ROW_SELECTION", new XmlRefreshListener(this));
    }

    protected boolean checkEnabled() {
        // Any selection size of one or more passes here, even though individual menu entries such
        // as ShowPdfAction apply their own exactly-one-row test.
        return owner.getSession().isActive()
            && owner.getTable() != null
            && owner.getTable().getSelectedRowCount() > 0;
    }

    @Override
    public void update(Observable o, Object obj) {
        setEnabled(checkEnabled());
    }
}
