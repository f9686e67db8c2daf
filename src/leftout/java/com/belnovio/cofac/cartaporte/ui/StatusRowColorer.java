/*
 * Colors the related-CFDI table rows of an IngresoEditorPanel by the destination status of each
 * row's CfdiRelacionadoDto. Pending, cancelled and invalid rows each get their own background;
 * other rows alternate between the even and odd colors, and every unselected cell gets black text.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class StatusRowColorer implements PojoTableCellColorer {

	StatusRowColorer(IngresoEditorPanel form_,Color pendingColor_,Color cancelledColor_,Color invalidColor_,Color evenRowColor_,Color oddRowColor_) {
		form=form_;
		pendingColor=pendingColor_;
		cancelledColor=cancelledColor_;
		invalidColor=invalidColor_;
		evenRowColor=evenRowColor_;
		oddRowColor=oddRowColor_;
	}
	final Color pendingColor;
	final Color cancelledColor;
	final Color invalidColor;
	final Color evenRowColor;
	final Color oddRowColor;
	final IngresoEditorPanel form;

	public void colorIt(Component cmp,boolean selected,int row,int column) {
		// Selected cells keep the table's own selection colors.
		if(selected)return;
		CfdiRelacionadoDto dto=(CfdiRelacionadoDto)form.relacionados.getPojoModel().getPojo(row);
		// Status matching is exact and case-sensitive; null or any other value falls through to
		// striping.
		if("Pendiente".equals(dto.getDestinoStatus())) {
			cmp.setForeground(Color.black);
			cmp.setBackground(pendingColor);
		}else if("Cancelado".equals(dto.getDestinoStatus())) {
			cmp.setForeground(Color.black);
			cmp.setBackground(cancelledColor);
		}else if("Invalido".equals(dto.getDestinoStatus())) {
			cmp.setForeground(Color.black);
			cmp.setBackground(invalidColor);
		}else {
			// Striping by row index: row 0 uses evenRowColor, row 1 oddRowColor, and so on.
			if(row%2==0) {
				cmp.setForeground(Color.black);
				cmp.setBackground(evenRowColor);
			}else {
				cmp.setForeground(Color.black);
				cmp.setBackground(oddRowColor);
			}
		}
	}

}
