/*
 * Colors each unselected row of the sales table by the sale it shows, always with black text. A
 * cancelled sale gets cancelledColor, a return gets returnedColor, and any other sale gets
 * normalColor.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class SaleRowColorer implements PojoTableCellColorer{
	final Color cancelledColor; 
	final Color returnedColor;
	final Color normalColor;
	final SalesViewerDialog view;
	
	SaleRowColorer(SalesViewerDialog salesViewerDialog,Color cancelledColor,final Color returnedColor,final Color normalColor){
		this.view=salesViewerDialog;
		this.cancelledColor=cancelledColor; 
		this.returnedColor=returnedColor;
		this.normalColor=normalColor;
	}
	
	public void colorIt(Component cell, boolean rowSelected, int row, int column) {
		// Selected rows are left untouched, so the cell keeps whatever colors it already has.
		if(rowSelected)return;
		VentaDto ventaDto=(VentaDto)view.salesTable.getPojoModel().getPojo(row);
		// Status is checked before tipo, so a cancelled return still gets cancelledColor. Calling
		// equals on the constant also copes with a null status or tipo.
		if("Cancelada".equals(ventaDto.getStatus())){
			cell.setForeground(Color.black);
			cell.setBackground(cancelledColor);
		}else if("Devolución".equals(ventaDto.getTipo())){
			cell.setForeground(Color.black);
			cell.setBackground(returnedColor);
		}else{
			cell.setForeground(Color.black);
			cell.setBackground(normalColor);
		}
	}
}
