/*
 * Form dialog that creates or edits one IsrAnualDto: a year, lower and upper limits, a fixed fee
 * and an excess percentage. loadDto builds the layout, optionally prefills the fields and
 * remembers the DTO's id, then shows the dialog. onConfirm validates the values, builds a fresh
 * DTO and persists it through the injected DataAccess service. When the id is 0 it saves and keeps
 * the returned id; otherwise it updates. getId exposes that id after the dialog closes.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class IsrAnualDialog extends FormDialog {
  com.belnovio.cofac.report.DataAccess service;
  JTextField yearField;
  BigDecimalTextField lowerLimitField;
  BigDecimalTextField upperLimitField;
  BigDecimalTextField fixedFeeField;
  BigDecimalTextField excessRateField;
  /**
   * Zero means the record is not yet stored. Because it is replaced by saveIsrAnual's result, a
   * later confirm on the same dialog updates instead of inserting again.
   */
  int isrId;

  public IsrAnualDialog(Window owner, com.belnovio.cofac.report.DataAccess service) {
    super(owner);
    this.service = service;
    setTitle("ISR Anual");
    setFormDescription("Los campos con asterico (*) son obligatorios");
  }

  @Override
  protected JComponent createContent() {
    yearField = GuiUtils.createTextField();
    lowerLimitField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
    upperLimitField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
    fixedFeeField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
    excessRateField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);

    JPanel content = new JPanel(new MigLayout("insets 10", "[][150!]"));
    content.add(GuiUtils.createBoldLabel("Año (*)"), "r");
    content.add(yearField, "w 80!, wrap");
    content.add(GuiUtils.createBoldLabel("Límite Inferior (*)"), "r");
    content.add(lowerLimitField, "w 100!, wrap");
    content.add(GuiUtils.createBoldLabel("Límite Superior (*)"), "r");
    content.add(upperLimitField, "w 100!, wrap");
    content.add(GuiUtils.createBoldLabel("Cuota Fija (*)"), "r");
    content.add(fixedFeeField, "w 100!, wrap");
    content.add(GuiUtils.createBoldLabel("% Excedente (*)"), "r");
    content.add(excessRateField, "w 100!, wrap 15");
    content.add(createAcceptCancelPanel(), "span, c");

    bindEnterNavigation(yearField, lowerLimitField);
    bindEnterNavigation(lowerLimitField, upperLimitField);
    bindEnterNavigation(upperLimitField, fixedFeeField);
    bindEnterNavigation(fixedFeeField, excessRateField);
    bindEnterNavigation(excessRateField, getAcceptButton());

    yearField.addKeyListener(new SoloNumerosKeyListener());

    return content;
  }

  public boolean loadDto(IsrAnualDto dto) {
    buildLayout();
    if (dto != null) {
      isrId = dto.getId();
      // The year is edited as plain text and parsed back with FormUtils.parseIntField on confirm.
      yearField.setText(Integer.toString(dto.getAnio()));
      lowerLimitField.setValue(dto.getLimiteInferior());
      upperLimitField.setValue(dto.getLimiteSuperior());
      fixedFeeField.setValue(dto.getCuotaFija());
      excessRateField.setValue(dto.getPorcentajeExcedente());
    }
    yearField.requestFocus();
    return showDialog();
  }

  public int getId() {
    return isrId;
  }

  @Override
  protected void onConfirm() {
    int year = FormUtils.parseIntField(yearField);
    // The accepted years run from 2010 up to PayrollReport.currentYear plus 3, inclusive: with a
    // current year of N, N+3 passes and N+4 is rejected.
    if (year < 2010 || year > PayrollReport.currentYear + 3) {
      throw new RuntimeException("El año debe ser mayor o igual que el 2010");
    }
    // Rules: both limits must be strictly positive, and the lower limit may equal the upper one
    // because only gt is rejected. For example, 100 and 100 pass, while 200 and 100 fail. The
    // fixed fee may be zero but not negative, and the excess percentage must be strictly positive.
    BigDecimal lowerLimit = NumericUtils.safeBg(lowerLimitField.getValue());
    if (NumericUtils.lteZero(lowerLimit)) {
      throw new RuntimeException("El límite inferior debe ser mayor que cero");
    }
    BigDecimal upperLimit = NumericUtils.safeBg(upperLimitField.getValue());
    if (NumericUtils.lteZero(upperLimit)) {
      throw new RuntimeException("El límite superior debe ser mayor que cero");
    }
    if (NumericUtils.gt(lowerLimit, upperLimit)) {
      throw new RuntimeException("El límite inferior debe ser menor que el límite superior");
    }

    BigDecimal fixedFee = NumericUtils.safeBg(fixedFeeField.getValue());
    if (NumericUtils.ltZero(fixedFee)) {
      throw new RuntimeException("La cuota fija no debe ser negativa");
    }
    BigDecimal excessRate = NumericUtils.safeBg(excessRateField.getValue());
    if (NumericUtils.lteZero(excessRate)) {
      throw new RuntimeException("El % excedente debe ser mayor que cero");
    }

    // The saved DTO is built fresh from the validated values rather than reusing the one given to
    // loadDto.
    IsrAnualDto dto = new IsrAnualDto();
    dto.setId(isrId);
    dto.setAnio(year);
    dto.setLimiteInferior(lowerLimit);
    dto.setLimiteSuperior(upperLimit);
    dto.setCuotaFija(fixedFee);
    dto.setPorcentajeExcedente(excessRate);

    if (dto.getId() == 0) {
      isrId = service.saveIsrAnual(dto);
    } else {
      service.updateIsrAnual(dto);
    }
  }

}
