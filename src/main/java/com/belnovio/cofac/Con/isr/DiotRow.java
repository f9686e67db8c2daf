/*
 * Holds one CalculoDiotDto together with bold labels that show its name, provider type and service
 * type. It also holds lists for factor ids, pagos and cobros and a map of tax amounts by id, all
 * starting empty. Rows sort by the calculation's name.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.payroll.ledger.taxes.TaxAmounts;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDiotDto;
import com.belnovio.common.util.GuiUtils;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

/**
 * A DIOT calculation row with its labels, ordered by name.
 *
 */
final class DiotRow implements Comparable {

    final DiotReportPanel owner;
    CalculoDiotDto calculo;
    List<Integer> factorIds;
    List<PagoRealizadoDto> pagos;
    List<CobroRealizadoDto> cobros;
    Map<Integer, TaxAmounts> detallesById;

    JLabel nombreLabel;
    JLabel tipoProveedorLabel;
    JLabel tipoServicioLabel;

    DiotRow(DiotReportPanel owner, CalculoDiotDto calculo) {
        this.owner = owner;
        this.calculo = calculo;
        factorIds = new ArrayList<>();
        pagos = new ArrayList<>();
        cobros = new ArrayList<>();
        detallesById = new HashMap<>();
        nombreLabel=GuiUtils.createBoldLabel(calculo.getNombre());
        // Each label's tooltip repeats its text, so the full value can still be read on hover if
        // the column cuts it off.
        nombreLabel.setToolTipText(nombreLabel.getText());
        tipoProveedorLabel=GuiUtils.createBoldLabel(calculo.getTipoProveedor());
        tipoProveedorLabel.setToolTipText(tipoProveedorLabel.getText());
        tipoServicioLabel=GuiUtils.createBoldLabel(calculo.getTipoServicio());
        tipoServicioLabel.setToolTipText(tipoServicioLabel.getText());
        // One click handler is shared by both type labels, which also get a hand cursor. The name
        // label gets neither, so only the two type labels react to clicks here.
        GridClickHandler handler = new GridClickHandler(owner, this);
        tipoProveedorLabel.addMouseListener(handler);
        tipoServicioLabel.addMouseListener(handler);
        tipoProveedorLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        tipoServicioLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Uses plain String.compareTo on the names, so ordering is case-sensitive: "Beto" sorts before
     * "ana" because uppercase code units are lower. A null name on either row throws.
     */
    public int compareByNombre(DiotRow n) {
        return(calculo.getNombre().compareTo(n.calculo.getNombre()));
    }

    @Override
    public int compareTo(Object o) {
        // The raw Comparable cast means that comparing against anything other than a DiotRow
        // throws ClassCastException.
        return compareByNombre((DiotRow)o);
    }
}
