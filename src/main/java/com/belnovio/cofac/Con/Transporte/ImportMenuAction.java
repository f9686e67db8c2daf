/*
 * Drop-down button that groups the Excel layout, Excel import and the two provider CFDI imports.
 * It is enabled only while the locations table has at least one row.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import javax.swing.Action;
import javax.swing.event.TableModelEvent;

final class ImportMenuAction extends ShowDropDownMenuAction {
	final CartaPorteMercanciasPanel owner;

	ImportMenuAction(CartaPorteMercanciasPanel owner) {
		// The entries keep this order in the menu, with a null slot after the layout generator and
		// before the three importers.
		super(new Action[]{new GenerateExcelLayoutAction(owner), null, new ImportExcelAction(owner),
				new ImportCfdiProveedorAction(owner), new ImportFromProviderCfdiAction(owner)
		});
		this.owner = owner;
	}

	@Override
	public void init() {
		this.putValue(NAME, "Importar");
		this.putValue(SHORT_DESCRIPTION, "Agregar bien o mercancía");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_down.png"));
		this.setEnabled(false);

		owner.ubicacionesTable.getModel().addTableModelListener((TableModelEvent e) -> {
			// Reacts to inserts, updates and deletes (-1 is TableModelEvent.DELETE), so removing
			// the last location disables the menu again.
			if (
					e.getType() == TableModelEvent.INSERT ||
							e.getType() == TableModelEvent.UPDATE ||
							e.getType() == -1
			) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected boolean checkEnabled() {
		// Any location, of any type, is enough to enable importing.
		return owner.ubicacionesTable.getRowCount() > 0;
	}

}
