/*
 * Colors payroll periods in a list or combo box: green when calculated, red otherwise. The color
 * applies to unselected rows and to index -1, the index a combo box uses for its displayed value.
 * The closed combo therefore shows the status color even for the selected period.
 */
package com.belnovio.cofac.ui;

import com.belnovio.cofac.payroll.period.PayrollPeriod;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class StatusCellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList list, final Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if( value != null ) {
			PayrollPeriod periodo = (PayrollPeriod) value;
			if(! isSelected || ( isSelected && index==-1)) {
				if(periodo.isCalculated()) {
					setForeground(Color.green);
				}else {
					setForeground(Color.red);
				}
			}
		}
		return this;
	}
}
