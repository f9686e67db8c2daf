/*
 * Renders list entries that wrap a company in a NamedObject, painting inactive companies red and
 * active ones black. Selected rows keep the default selection colors. Every non-null value must be
 * such a wrapper, or the casts fail.
 */
package com.belnovio.cofac.ui;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NamedObject;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class CompanyCellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList list, final Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if( value != null ) {
		    	EmpresaDto empresa = (EmpresaDto) ((NamedObject)value).getObject();
			if(! isSelected ) {
			    setForeground(empresa.isInactiva() ? Color.red : Color.black);
			}
		}
		return this;
	}
}
