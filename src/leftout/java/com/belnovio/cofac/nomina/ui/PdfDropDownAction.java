/*
 * Drop-down that groups the PDF actions of a SeveranceView: ShowPdfAction, RemoveAccountAction and
 * PrintAction2. It is enabled while the view is ready and at least one row is selected.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PdfDropDownAction extends ShowDropDownMenuAction implements Observer {
    final SeveranceView owner;
	
	public PdfDropDownAction(SeveranceView owner){
		super(new Action[]{new ShowPdfAction(owner),
				new RemoveAccountAction(owner),
				new PrintAction2(owner)
				});
		this.owner = owner;
	}

    public void init() {
        // The flag is refreshed both by view notifications through update and by
        // TABLE_ROW_SELECTION events passed to an ActionStateListener2.
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(Action.NAME, "PDF");
        this.putValue(Action.SHORT_DESCRIPTION, "Acciones con los archivos PDF");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
		this.owner.addListener("TABLE_ROW_SELECTION", new ActionStateListener2(this));
    }

	@Override
	protected boolean checkEnabled() {
		// ShowPdfAction needs exactly one row, but this accepts any positive selection count. So
		// the menu can open while its Mostrar entry stays disabled.
		return this.owner.getState().isReady() && this.owner.getTable()!=null && this.owner.getTable().getSelectedRowCount()>0;
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.checkEnabled());
	}
	
}
