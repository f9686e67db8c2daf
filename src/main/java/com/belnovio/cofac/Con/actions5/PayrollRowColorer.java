/*
 * Table cell colorer for the employee catalog. It paints the background of each unselected cell by
 * the status of the employee in that row and sets the cell's text to black.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class PayrollRowColorer implements PojoTableCellColorer {
	/**
	 * The colors are stored in argument order as in-process, active and other.
	 */
	PayrollRowColorer(EmployeeCatalog employeeCatalog, PojoTable table, Color color3, Color color2, Color color) {
		parent=employeeCatalog;
		this.table=table;
		inProcessColor=color3;
		activeColor=color2;
		otherColor=color;		
	}

	final EmployeeCatalog parent;
	final PojoTable table;
	final Color inProcessColor;
	final Color activeColor;
	final Color otherColor;
	
	@Override
	public void colorIt(Component comp, boolean selected, int row, int col) {
		// Selected cells are returned untouched so the selection highlight stays.
		if(selected)
			return;
		EmpleadoNominaDto dto=(EmpleadoNominaDto)table.getPojoModel().getPojo(row);
		comp.setForeground(Color.black);
		// Matching is exact and case-sensitive: "En Proceso" and "Alta" get their colors, and any
		// other value, including null or "alta", falls through to otherColor.
		if("En Proceso".equals(dto.getStatus())){
			comp.setBackground(inProcessColor);
			return;
		}
		if("Alta".equals(dto.getStatus())){
			comp.setBackground(activeColor);
			return;
		}
		comp.setBackground(otherColor);
	}
}
