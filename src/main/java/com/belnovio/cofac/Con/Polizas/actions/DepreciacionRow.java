/*
 * Bundles the widgets of one depreciation month. The row object is itself the month's contable
 * amount field and owns the sibling fields that the dialog lays out. The constructor fills every
 * field from the ActivoFijoDepreciacionDto except the running egreso total. It also gives the
 * póliza label a RowClickListener built with the row and the dialog. onClick then sends the row to
 * createPoliza or editPoliza of that same dialog.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDepreciacionDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.MouseEvent;
import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

/**
 * One month of an asset's depreciation in ActivoFijoDepreciacionDialog. The row itself is the
 * field with the month's contable depreciation; the other fields are filled once from the record.
 * Changes of its póliza, egreso or actualización are announced as "poliza", "pago" and "factor".
 */
final class DepreciacionRow extends BigDecimalTextField {
  /**
   * The record the fields were filled from. onClick reads its póliza id at the moment of the
   * click.
   */
  ActivoFijoDepreciacionDto depreciacion;
  BigDecimalTextField acumuladoContable;
  BigDecimalTextField porDepreciar;
  JLabel polizaLabel;
  BigDecimalTextField fiscalDelMes;
  BigDecimalTextField fiscalAcumulado;
  JTextField umpmField;
  BigDecimalTextField inpcField;
  BigDecimalTextField factorField;
  BigDecimalTextField montoActualizacionField;
  BigDecimalTextField pagoField;
  BigDecimalTextField pagoAcumuladoField;

  final ActivoFijoDepreciacionDialog owner;

  /**
   * acumulado is the contable depreciation of every earlier record; this month's amount is added to
   * it for the accumulated field.
   */
  DepreciacionRow(ActivoFijoDepreciacionDialog owner, ActivoFijoDepreciacionDto depreciacion, BigDecimal acumulado) {
    // Uses the same size and format as the sibling amount fields, so the row's own field matches
    // them.
    super(10, 6, false, BigDecimal.class, FormatUtils.MillionFormat);
    this.owner = owner;
    this.depreciacion = depreciacion;
    this.acumuladoContable = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
    this.porDepreciar = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
    this.polizaLabel = GuiUtils.createSimpleLabel();
    this.fiscalDelMes = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
    this.fiscalAcumulado = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
    this.umpmField = GuiUtils.createTextField();
    // INPC and factor use the six-decimal format, while the money fields use MillionFormat.
    this.inpcField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    this.factorField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    this.montoActualizacionField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
    this.pagoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
    this.pagoAcumuladoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
    setValue(depreciacion.getDepreciacionContable());
    // Example: an acumulado of 300 and a month of 50 show 350 in the accumulated field.
    this.acumuladoContable.setValue(NumericUtils.bgAdd(acumulado, depreciacion.getDepreciacionContable()));
    this.porDepreciar.setValue(depreciacion.getDepreciacionContableSaldoTotal());
    this.fiscalDelMes.setValue(depreciacion.getDepreciacionFiscal());
    this.fiscalAcumulado.setValue(depreciacion.getDepreciacionFiscalAcumAnio());
    this.polizaLabel.setText(Integer.toString(depreciacion.getPolizaNumero()));
    // UMPM shows the first three characters of the month name, as calculateActualizacion does.
    this.umpmField.setText(StringUtils.substring(depreciacion.getUltimoMesPrimeraMitadStr(), 0, 3));
    this.inpcField.setValue(depreciacion.getInpcUltimoMesPrimeraMitad());
    this.factorField.setValue(depreciacion.getFactorActualizacion());
    this.montoActualizacionField.setValue(depreciacion.getMontoActualizacion());
    this.pagoField.setValue(depreciacion.getPagoMonto());
    // The running egreso total is filled by the dialog once the year's rows exist.
    this.pagoAcumuladoField.setValue(null);
    this.polizaLabel.addMouseListener(new RowClickListener(this, owner));
  }

  /**
   * A click on the póliza number creates the póliza when the month has none, else opens it.
   */
  void onClick(MouseEvent e) {
    // A póliza id of 0 means the month has no póliza yet. The choice is made on every click, so it
    // follows an id set after construction.
    if (depreciacion.getPolizaId() == 0) {
      owner.createPoliza(this);
    } else {
      owner.editPoliza(this);
    }
  }
}
