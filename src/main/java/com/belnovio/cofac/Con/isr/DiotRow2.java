/*
 * Holds one DIOT provider line for DiotReportPanel2: the calculation DTO plus lists of periods,
 * payments and collections and a map of TaxAmounts keyed by integer, all of which start empty. The
 * constructor builds bold labels for name, provider type and service type. Only the service type
 * label gets a click listener and a hand cursor. Rows sort by name.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.payroll.ledger.taxes.TaxAmounts;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDiot2025Dto;
import com.belnovio.common.util.GuiUtils;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

final class DiotRow2 implements Comparable {
    CalculoDiot2025Dto dto;
    List<Integer> periodos;
    List<PagoRealizadoDto> pagos;
    List<CobroRealizadoDto> cobros;
    Map<Integer, TaxAmounts> resumenes;

    JLabel nombreLabel;
    JLabel tipoProveedorLabel;
    JLabel tipoServicioLabel;

    final DiotReportPanel2 parent;

    DiotRow2(DiotReportPanel2 parent, CalculoDiot2025Dto dto) {
        this.parent = parent;
        this.dto = dto;
        this.periodos = new ArrayList<>();
        this.pagos = new ArrayList<>();
        this.cobros = new ArrayList<>();
        this.resumenes = new HashMap<>();
        this.nombreLabel = GuiUtils.createBoldLabel(dto.getNombre());
        // Each tooltip repeats its label text, so a value cut off by a narrow column can still be
        // read in full.
        this.nombreLabel.setToolTipText(nombreLabel.getText());
        this.tipoProveedorLabel = GuiUtils.createBoldLabel(dto.getTipoProveedor());
        this.tipoProveedorLabel.setToolTipText(tipoProveedorLabel.getText());
        this.tipoServicioLabel = GuiUtils.createBoldLabel(dto.getTipoServicio());
        this.tipoServicioLabel.setToolTipText(tipoServicioLabel.getText());
        // The listener holds both the parent panel and this row, and the hand cursor marks the
        // label as clickable.
        this.tipoServicioLabel.addMouseListener(new LeftClickOpenListener(parent, this));
        this.tipoServicioLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Uses String.compareTo on the names, so the ordering is case-sensitive: "Zeta" sorts before
     * "alfa" because uppercase letters have lower code points.
     */
    public int compareByName(DiotRow2 arg) {
        return this.dto.getNombre().
            compareTo(arg.dto.getNombre());
    }

    @Override
    public int compareTo(Object o) {
        return this.compareByName((DiotRow2) o);
    }

}
