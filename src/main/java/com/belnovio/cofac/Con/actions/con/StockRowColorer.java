/*
 * Cell colorer for the stock table that paints each unselected cell by its row's stock: one
 * background above zero, another at zero and a third below zero. Text is black in all three cases.
 * Selected cells are left untouched, so the table's selection colors show.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.inventarios.ExistenciaProductoDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class StockRowColorer  implements PojoTableCellColorer {

	  final PojoTable table;
	  final Color zeroStockColor;
	  final Color negativeStockColor;
	  final     Color   inStockColor;
	  
	  final ProductStockReportPanel report;
	  
	  StockRowColorer(ProductStockReportPanel panel,PojoTable t,Color inStock,Color zeroStock,Color negativeStock) {
		report=panel;
		 table=t;
		 inStockColor=inStock;
		 zeroStockColor=zeroStock;
		 negativeStockColor=negativeStock;
	 }
	  public void colorIt(Component component, boolean isSelected, int rowIndex, int columnIndex) {
	        if (isSelected)
	          return;

	        // rowIndex is passed straight to the pojo model to fetch the row's DTO, whose
	        // existencia drives the choice.
	        ExistenciaProductoDto xdto= (ExistenciaProductoDto)table.getPojoModel().getPojo(rowIndex);
	        // Example: existencia 3 gets inStockColor, 0 gets zeroStockColor, and -2 gets
	        // negativeStockColor.
	        if(NumericUtils.gtZero(xdto.getExistencia()))
	        {
	          component.setForeground(Color.black);
	          component.setBackground(inStockColor);
	        } else if(NumericUtils.eqZero(xdto.getExistencia())) {
	          component.setForeground(Color.black);
	          component.setBackground(zeroStockColor);
	        } else {
	          component.setForeground(Color.black);
	          component.setBackground(negativeStockColor);
	        }
	      }
}
