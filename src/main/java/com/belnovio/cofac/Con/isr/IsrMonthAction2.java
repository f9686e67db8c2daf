/*
 * Holds one month's ISR and payroll figures as a row of numeric text fields, split into monthly
 * values and their accumulated counterparts, plus two status labels. The constructor first builds
 * every field, then binds Enter on taxPaid to this object. It then colours the labels through
 * refreshStatus and loads the values from the month's JSON through fillFields. Saving starts at
 * actionPerformed, which hands the row to owner.saveEffectivePaid, while toJson reads every field
 * back into a new JSONObject under the keys fillFields reads. refreshStatus reads the lock map at
 * each call, so it can be called again later to recolour both labels.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.time.Month;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.json.JSONObject;

/**
 * One month's ISR row in the payroll dialog. The row also acts as its own save action: pressing
 * Enter in taxPaid hands this row to owner.saveEffectivePaid.
 */
final class IsrMonthAction2 extends AbstractAction {
  /**
   * Key into lockByMonth for the lock check, and the month whose name is shown on
   * monthStatusLabel.
   */
  Month month;
  /**
   * Holds the very map object the caller passed, not a copy, so refreshStatus sees whatever that
   * map contains at the moment it runs.
   */
  Map<Month, Boolean> lockByMonth;

  /**
   * Last status passed to refreshStatus; the constructor sets it only through that call, and any
   * value above zero means calculated.
   */
  int calcState;
  /**
   * Both labels are recoloured together by refreshStatus, so they always show the same state for
   * this row.
   */
  JLabel monthStatusLabel;
  JLabel totalStatusLabel;
  boolean locked;
  /**
   * Monthly ISR figures, each loaded from and saved to one JSON key; only isrEmprActIncome merges
   * two keys on load.
   */
  BigDecimalTextField isrEmprActIncome;
  BigDecimalTextField isrServProfIncome;
  BigDecimalTextField isrAgapesIncome;
  BigDecimalTextField isrFixedAssetIncome;
  BigDecimalTextField isrTempUseIncome;
  BigDecimalTextField isrAdditionalIncome;
  BigDecimalTextField isrTotalIncome;
  BigDecimalTextField isrTaxableBase;
  BigDecimalTextField isrApplicableRate;
  BigDecimalTextField isrDetermined;
  BigDecimalTextField isrWithheld;
  BigDecimalTextField isrEmploymentSubsidy;
  BigDecimalTextField isrOtherCredits;
  BigDecimalTextField isrPayable;
  /**
   * Accumulated ISR counterparts, read and written under the monthly key name plus the Acum
   * suffix.
   */
  BigDecimalTextField isrEmprActIncomeCum;
  BigDecimalTextField isrServProfIncomeCum;
  BigDecimalTextField isrAgapesIncomeCum;
  BigDecimalTextField isrFixedAssetIncomeCum;
  BigDecimalTextField isrTempUseIncomeCum;
  BigDecimalTextField isrAdditionalIncomeCum;
  BigDecimalTextField isrTotalIncomeCum;
  BigDecimalTextField isrWithheldCum;
  BigDecimalTextField isrEmploymentSubsidyCum;
  BigDecimalTextField isrOtherCreditsCum;
  //Nomina
  BigDecimalTextField isrSalaries;
  BigDecimalTextField isrReinstated;
  BigDecimalTextField isrCompensated;
  BigDecimalTextField isrNetSalaries;
  BigDecimalTextField imssField;
  BigDecimalTextField infonavitField;
  BigDecimalTextField fonacotField;
  BigDecimalTextField exemptWorkerPer;
  BigDecimalTextField exemptWorkerPerDedArt47;
  BigDecimalTextField exemptWorkerPerDedArt53;
  BigDecimalTextField taxPaid;
  //Nomina acumulado
  BigDecimalTextField isrSalariesCum;
  BigDecimalTextField isrReinstatedCum;
  BigDecimalTextField isrCompensatedCum;
  BigDecimalTextField isrNetSalariesCum;
  BigDecimalTextField imssCum;
  BigDecimalTextField infonavitCum;
  BigDecimalTextField fonacotCum;
  BigDecimalTextField exemptWorkerPerCum;
  BigDecimalTextField exemptWorkerPerDedArt47Cum;
  BigDecimalTextField exemptWorkerPerDedArt53Cum;
  BigDecimalTextField taxPaidCum;
  /**
   * Stored but not used during construction; it is needed only when actionPerformed runs.
   */
  final SimplificadoPersonaFisicaTab owner;

  /**
   * The map must have an entry for month. refreshStatus unboxes that entry whenever calcState is
   * above zero, so a missing key throws a NullPointerException there.
   */
  public IsrMonthAction2(SimplificadoPersonaFisicaTab owner, Month month, Map lockByMonth, int calcState, JSONObject payrollIsrJson, boolean locked) {
    this.owner = owner;
    this.month = month;
    this.lockByMonth = lockByMonth;
    // The month label takes its text from monthNameByMonth, while the accumulated label always
    // reads Acumulado whatever the month.
    monthStatusLabel = GuiUtils.createSimpleLabel(CatalogConstants.monthNameByMonth(month));
    totalStatusLabel = GuiUtils.createSimpleLabel("Acumulado");
    this.locked = locked;
    this.isrEmprActIncome = createNumberField(false, false);
    this.isrServProfIncome = createNumberField(false, false);
    this.isrAgapesIncome = createNumberField(false, false);
    this.isrFixedAssetIncome = createNumberField(false, false);
    this.isrTempUseIncome = createNumberField(false, false);
    this.isrAdditionalIncome = createNumberField(false, false);
    // Passing true here only turns the text blue; createNumberField does not change whether the
    // field can be edited.
    this.isrTotalIncome = createNumberField(true, false);
    this.isrTaxableBase = createNumberField(false, false);
    // The rate is the only ISR field, monthly or accumulated, created with two decimals; the other
    // ISR amounts show whole numbers.
    this.isrApplicableRate = createNumberField(false, true);
    this.isrDetermined = createNumberField(true, false);
    this.isrWithheld = createNumberField(false, false);
    this.isrEmploymentSubsidy = createNumberField(false, false);
    this.isrOtherCredits = createNumberField(false, false);
    this.isrPayable = createNumberField(true, false);
    this.isrEmprActIncomeCum = createNumberField(false, false);
    this.isrServProfIncomeCum = createNumberField(false, false);
    this.isrAgapesIncomeCum = createNumberField(false, false);
    this.isrFixedAssetIncomeCum = createNumberField(false, false);
    this.isrTempUseIncomeCum = createNumberField(false, false);
    this.isrAdditionalIncomeCum = createNumberField(false, false);
    this.isrTotalIncomeCum = createNumberField(true, false);
    this.isrWithheldCum = createNumberField(false, false);
    this.isrEmploymentSubsidyCum = createNumberField(false, false);
    this.isrOtherCreditsCum = createNumberField(false, false);
    this.isrSalaries = createNumberField(false, true);
    this.isrReinstated = createNumberField(false, true);
    this.isrCompensated = createNumberField(false, true);
    this.isrNetSalaries = createNumberField(true, true);
    this.imssField = createNumberField(false, true);
    this.infonavitField = createNumberField(false, true);
    this.fonacotField = createNumberField(false, true);
    this.exemptWorkerPer = createNumberField(false, true);
    this.exemptWorkerPerDedArt47 = createNumberField(false, true);
    this.exemptWorkerPerDedArt53 = createNumberField(false, true);
    // taxPaid must be created before the Enter binding below, which calls methods on it.
    this.taxPaid = createNumberField(false, true);
    this.isrSalariesCum = createNumberField(false, true);
    this.isrReinstatedCum = createNumberField(false, true);
    this.isrCompensatedCum = createNumberField(false, true);
    this.isrNetSalariesCum = createNumberField(true, true);
    this.imssCum = createNumberField(false, true);
    this.infonavitCum = createNumberField(false, true);
    this.fonacotCum = createNumberField(false, true);
    this.exemptWorkerPerCum = createNumberField(false, true);
    this.exemptWorkerPerDedArt47Cum = createNumberField(false, true);
    this.exemptWorkerPerDedArt53Cum = createNumberField(false, true);
    this.taxPaidCum = createNumberField(false, true);
    // The binding uses WHEN_FOCUSED, so Enter saves only while taxPaid has focus. Enter in the
    // other fields is left to their own handling.
    KeyStroke enter = KeyStroke.getKeyStroke("pressed ENTER");
    // The action key enterGuardar links this input map entry to the action map entry below; both
    // puts must use the same string, or Enter is bound to nothing.
    taxPaid.getInputMap(JComponent.WHEN_FOCUSED).put(enter, "enterGuardar");
    // Registering this object as the action means the binding runs actionPerformed directly, with
    // no separate listener.
    taxPaid.getActionMap().put("enterGuardar", this);
    // This call stores calcState, so the constructor argument is kept only through it.
    refreshStatus(calcState);
    // Runs last, after every field above exists, because it sets a value on each of them.
    fillFields(payrollIsrJson);

  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Passes the whole row, so the owner can read its fields or call toJson; the ActionEvent
    // itself is not used.
    owner.saveEffectivePaid(this);
  }

  /**
   * With forPercent set, the field uses two decimals and MillionFormat; without it, zero decimals
   * and MillionNoDecimalsFormat. The payroll fields pass true only to get the two decimals. With
   * transparentEdit set, the text turns blue; the shown callers set it only on totals and results
   * such as isrTotalIncome, isrDetermined, isrPayable and isrNetSalaries.
   */
  private BigDecimalTextField createNumberField(boolean transparentEdit, boolean forPercent) {
    // Every field gets the same first argument, 10; only the decimal count and the format vary,
    // and both follow forPercent so they never disagree.
    BigDecimalTextField bdcf = GuiUtils.createBigDecimal(10, forPercent ? 2 : 0, forPercent ? FormatUtils.MillionFormat : FormatUtils.MillionNoDecimalsFormat);
    // Right alignment keeps the digits of amounts stacked in a column lined up.
    bdcf.setHorizontalAlignment(SwingConstants.RIGHT);
    if (transparentEdit) {
      bdcf.setForeground(Color.blue);
    }
    return bdcf;
  }

  /**
   * Any status above zero counts as calculated. Zero or negative shows red. When calculated, the
   * lock flag for this month picks green (locked) or yellow (not locked). Both labels always share
   * the same colour and tooltip.
   */
  public void refreshStatus(int status) {
    // Stored before the branch, so calcState holds the new value even if the lock lookup below
    // throws.
    this.calcState = status;
    // Example: status 1 with true stored for this month gives green, and with false gives yellow;
    // status 0 or -1 gives red without reading the map at all.
    if (calcState > 0) {
      // This unboxes the Boolean directly, so a null entry for month throws here. The check is
      // reached only when calcState is above zero.
      if (lockByMonth.get(month)) {
        Color color = new Color(0x08900a); //verde
        monthStatusLabel.setForeground(color);
        totalStatusLabel.setForeground(color);
        monthStatusLabel.setToolTipText("C\u00e1lculo realizado y bloqueado");
        totalStatusLabel.setToolTipText("C\u00e1lculo realizado y bloqueado");
      } else {
        Color color = new Color(0xe0b423);//amarrillo
        monthStatusLabel.setForeground(color);
        totalStatusLabel.setForeground(color);
        monthStatusLabel.setToolTipText("C\u00e1lculo realizado pero no bloqueado");
        totalStatusLabel.setToolTipText("C\u00e1lculo realizado pero no bloqueado");
      }
    } else {
      monthStatusLabel.setForeground(Color.RED);
      totalStatusLabel.setForeground(Color.RED);
      monthStatusLabel.setToolTipText("C\u00e1lculo no realizado");
      totalStatusLabel.setToolTipText("C\u00e1lculo no realizado");
    }
  }

  /**
   * Each field is set directly from its key, and no total is recomputed from the component
   * amounts.
   */
  private void fillFields(JSONObject data) {
    // This field shows two JSON amounts added together, for example isrIngresosActEmpr 1000 plus
    // isrIngresosCobrados 250 shows 1250. toJson writes that combined 1250 under
    // isrIngresosActEmpr and emits no isrIngresosCobrados key.
    isrEmprActIncome.setValue(CfdiReportUtils.sumAmounts(CfdiReportUtils.getJsonBigDecimal(data, "isrIngresosActEmpr"), new BigDecimal[]{CfdiReportUtils.getJsonBigDecimal(data, "isrIngresosCobrados")}));
    isrServProfIncome.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrIngresosServProf"));
    isrAgapesIncome.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrIngresosAgapes"));
    isrFixedAssetIncome.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrIngresosEnaActFijos"));
    isrTempUseIncome.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrIngresosUsoGoceTemp"));
    isrAdditionalIncome.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrIngresosAdicionales"));
    // Loaded as stored: the shown code never rebuilds this total from the six income fields above,
    // so editing one of them leaves this value unchanged.
    isrTotalIncome.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrTotalIngresos"));
    // The taxable base, rate, determined tax and payable amount are likewise taken as stored
    // rather than derived from one another.
    isrTaxableBase.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrBaseGravable"));
    isrApplicableRate.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrTasaAplicable"));
    isrDetermined.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrDeterminado"));
    isrWithheld.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrRetenido"));
    isrEmploymentSubsidy.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrSubsidioEmpleo"));
    isrOtherCredits.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrOtrosAcreditamientos"));
    isrPayable.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrPorPagar"));
    // The accumulated figure combines its two keys the same way. toJson writes the combined value
    // under isrIngresosActEmprAcum alone.
    isrEmprActIncomeCum.setValue(CfdiReportUtils.sumAmounts(CfdiReportUtils.getJsonBigDecimal(data, "isrIngresosActEmprAcum"), new BigDecimal[]{CfdiReportUtils.getJsonBigDecimal(data, "isrIngresosCobradosAcum")}));
    isrServProfIncomeCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrIngresosServProfAcum"));
    isrAgapesIncomeCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrIngresosAgapesAcum"));
    isrFixedAssetIncomeCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrIngresosEnaActFijosAcum"));
    isrTempUseIncomeCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrIngresosUsoGoceTempAcum"));
    isrAdditionalIncomeCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrIngresosAdicionalesAcum"));
    isrTotalIncomeCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrTotalIngresosAcum"));
    isrWithheldCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrRetenidoAcum"));
    isrEmploymentSubsidyCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrSubsidioEmpleoAcum"));
    isrOtherCreditsCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrOtrosAcreditamientosAcum"));
    // The payroll keys below have to keep the same spelling as in toJson. Otherwise a saved row
    // reloads with those fields taken from keys that were never written.
    isrSalaries.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrSueldos"));
    isrReinstated.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrReintegrado"));
    isrCompensated.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrCompensado"));
    isrNetSalaries.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrSueldosNeto"));
    imssField.setValue(CfdiReportUtils.getJsonBigDecimal(data, "imss"));
    infonavitField.setValue(CfdiReportUtils.getJsonBigDecimal(data, "infonavit"));
    fonacotField.setValue(CfdiReportUtils.getJsonBigDecimal(data, "fonacot"));
    exemptWorkerPer.setValue(CfdiReportUtils.getJsonBigDecimal(data, "perExentasTrabajador"));
    exemptWorkerPerDedArt47.setValue(CfdiReportUtils.getJsonBigDecimal(data, "perExentasTrabajadorDedAl47"));
    exemptWorkerPerDedArt53.setValue(CfdiReportUtils.getJsonBigDecimal(data, "perExentasTrabajadorDedAl53"));
    // impuestoPagado feeds taxPaid, the one field where pressing Enter triggers a save.
    taxPaid.setValue(CfdiReportUtils.getJsonBigDecimal(data, "impuestoPagado"));

    // Accumulated payroll values; each key is the monthly key plus Acum, matching the names toJson
    // writes.
    isrSalariesCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrSueldosAcum"));
    isrReinstatedCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrReintegradoAcum"));
    isrCompensatedCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrCompensadoAcum"));
    isrNetSalariesCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "isrSueldosNetoAcum"));
    imssCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "imssAcum"));
    infonavitCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "infonavitAcum"));
    fonacotCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "fonacotAcum"));
    exemptWorkerPerCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "perExentasTrabajadorAcum"));
    exemptWorkerPerDedArt47Cum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "perExentasTrabajadorDedAl47Acum"));
    exemptWorkerPerDedArt53Cum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "perExentasTrabajadorDedAl53Acum"));
    taxPaidCum.setValue(CfdiReportUtils.getJsonBigDecimal(data, "impuestoPagadoAcum"));
  }

  /**
   * Builds the JSON that is saved for this month. Every amount is stored as its BigDecimal string
   * rather than as a JSON number. Apart from the isrIngresosCobrados pair, the key set matches the
   * keys read by fillFields.
   */
  public JSONObject toJson() {
    // A new object is built on each call, so a JSON already returned does not change when the
    // fields are edited afterwards.
    JSONObject response = new JSONObject();
    // BigDecimal.toString keeps the value's scale, so 1250.00 is written as 1250.00, and a
    // negative scale gives exponent form, for example an unscaled 125 with scale -1 is written as
    // 1.25E+3.
    response.put("isrIngresosActEmpr", isrEmprActIncome.getValue().toString());
    response.put("isrIngresosServProf", isrServProfIncome.getValue().toString());
    response.put("isrIngresosAgapes", isrAgapesIncome.getValue().toString());
    response.put("isrIngresosEnaActFijos", isrFixedAssetIncome.getValue().toString());
    response.put("isrIngresosUsoGoceTemp", isrTempUseIncome.getValue().toString());
    response.put("isrIngresosAdicionales", isrAdditionalIncome.getValue().toString());
    response.put("isrTotalIngresos", isrTotalIncome.getValue().toString());
    response.put("isrBaseGravable", isrTaxableBase.getValue().toString());
    response.put("isrTasaAplicable", isrApplicableRate.getValue().toString());
    response.put("isrDeterminado", isrDetermined.getValue().toString());
    response.put("isrRetenido", isrWithheld.getValue().toString());
    response.put("isrSubsidioEmpleo", isrEmploymentSubsidy.getValue().toString());
    response.put("isrOtrosAcreditamientos", isrOtherCredits.getValue().toString());
    response.put("isrPorPagar", isrPayable.getValue().toString());
    response.put("isrIngresosActEmprAcum", isrEmprActIncomeCum.getValue().toString());
    response.put("isrIngresosServProfAcum", isrServProfIncomeCum.getValue().toString());
    response.put("isrIngresosAgapesAcum", isrAgapesIncomeCum.getValue().toString());
    response.put("isrIngresosEnaActFijosAcum", isrFixedAssetIncomeCum.getValue().toString());
    response.put("isrIngresosUsoGoceTempAcum", isrTempUseIncomeCum.getValue().toString());
    response.put("isrIngresosAdicionalesAcum", isrAdditionalIncomeCum.getValue().toString());
    response.put("isrTotalIngresosAcum", isrTotalIncomeCum.getValue().toString());
    response.put("isrRetenidoAcum", isrWithheldCum.getValue().toString());
    response.put("isrSubsidioEmpleoAcum", isrEmploymentSubsidyCum.getValue().toString());
    response.put("isrOtrosAcreditamientosAcum", isrOtherCreditsCum.getValue().toString());
    response.put("isrSueldos", isrSalaries.getValue().toString());
    response.put("isrReintegrado", isrReinstated.getValue().toString());
    response.put("isrCompensado", isrCompensated.getValue().toString());
    response.put("isrSueldosNeto", isrNetSalaries.getValue().toString());
    response.put("imss", imssField.getValue().toString());
    response.put("infonavit", infonavitField.getValue().toString());
    response.put("fonacot", fonacotField.getValue().toString());
    response.put("perExentasTrabajador", exemptWorkerPer.getValue().toString());
    response.put("perExentasTrabajadorDedAl47", exemptWorkerPerDedArt47.getValue().toString());
    response.put("perExentasTrabajadorDedAl53", exemptWorkerPerDedArt53.getValue().toString());
    // Written from the field that carries the Enter binding.
    response.put("impuestoPagado", taxPaid.getValue().toString());
    // From here on the keys mirror the accumulated payroll block of fillFields, one key per field.
    response.put("isrSueldosAcum", isrSalariesCum.getValue().toString());
    response.put("isrReintegradoAcum", isrReinstatedCum.getValue().toString());
    response.put("isrCompensadoAcum", isrCompensatedCum.getValue().toString());
    response.put("isrSueldosNetoAcum", isrNetSalariesCum.getValue().toString());
    response.put("imssAcum", imssCum.getValue().toString());
    response.put("infonavitAcum", infonavitCum.getValue().toString());
    response.put("fonacotAcum", fonacotCum.getValue().toString());
    response.put("perExentasTrabajadorAcum", exemptWorkerPerCum.getValue().toString());
    response.put("perExentasTrabajadorDedAl47Acum", exemptWorkerPerDedArt47Cum.getValue().toString());
    response.put("perExentasTrabajadorDedAl53Acum", exemptWorkerPerDedArt53Cum.getValue().toString());
    response.put("impuestoPagadoAcum", taxPaidCum.getValue().toString());

    return response;
  }

}
