/*
 * Cell colorer for the products table of SalesViewerDialog. Every cell gets textColor as its
 * foreground, and selected rows get selectedColor. Unselected cells in column 3 get
 * highlightColor, and all others get plainColor.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class ProductRowColorer implements PojoTableCellColorer{
	final Color textColor;
	final Color selectedColor;
	final Color highlightColor;
	final Color plainColor;
	final SalesViewerDialog owner;
	
	ProductRowColorer(SalesViewerDialog owner,Color textColor,final Color selectedColor,final Color highlightColor,final Color plainColor){
		this.owner=owner;
		this.textColor=textColor;
		this.selectedColor=selectedColor; 
		this.highlightColor=highlightColor;
		this.plainColor=plainColor;
	}
	
	public void colorIt(Component cell, boolean rowSelected, int row, int column) {
		if(rowSelected){
			cell.setForeground(textColor);
			cell.setBackground(selectedColor);
			return;
		}
		// In detailed mode column 3 is the Precio column. Without detailed mode the table has only
		// two columns, so this branch is never taken.
		if(column==3){
			cell.setForeground(textColor);
			cell.setBackground(highlightColor);
		}else{
			cell.setForeground(textColor);
			cell.setBackground(plainColor);
		}
	}
}
