/*
 * Swing form dialog for entering or editing a fixed-asset record and computing its depreciation
 * figures as the user types. populate fills the controls from an ActivoFijoDto, or leaves them
 * blank for a new asset. For new or pending assets it then wires listeners so that date and amount
 * edits recompute the acquisition INPC, the depreciation end month and the accounting and fiscal
 * annual and monthly amounts; for any other asset it disables those inputs. update is the
 * UserInputListener entry point that routes edits to the recalculation methods, which all read and
 * write the same set of fields. onConfirm validates the form, builds a DTO from the controls,
 * including the computed values, and passes it to the record service.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.dto.global.fiscal.InpcDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.swing.action.UserInputListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

/**
 * Implements UserInputListener so the same instance can be registered on the MOI, percentage and
 * fiscal-cap fields and receive their edits in update.
 */
public class ActivoFijoDialog extends FormDialog implements UserInputListener {

  /**
   * Keeps the services and the account-name list for later use; no controls exist yet, and the
   * account list is only read when createContent builds the Aplica Para combo.
   */
  public ActivoFijoDialog(Window owner, DataAccess inpcService, CatalogoDao accountCatalog, RecordService fixedAssetService, List<String> accountNames) {
    super(owner);
    this.inpcService = inpcService;
    this.accountCatalog = accountCatalog;
    this.fixedAssetService = fixedAssetService;
    this.accountNames = accountNames;
    setTitle("Activo Fijo");
    setFormDescription("Los campos con asterisco (*) son obligatorios");
  }

  /**
   * Creates every input control and fills the two combos. Lays the controls out in a MigLayout of
   * two label-plus-120-pixel-field pairs per row, with the accounting figures on the left and the
   * fiscal figures on the right below the separators. Chains Enter-key focus through the fields.
   */
  @Override protected JComponent createContent() {
    folioField = GuiUtils.createTextField();
    aliasField = GuiUtils.createTextField();
    descriptionField = GuiUtils.createTextField();
    brandField = GuiUtils.createTextField();
    modelField = GuiUtils.createTextField();
    serialField = GuiUtils.createTextField();
    acquisitionDatePicker = GuiUtils.createDatePicker();
    inpcField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    depreciationStartPicker = GuiUtils.createDatePicker();
    assetTypeField = GuiUtils.createTextField();
    appliesToCombo = GuiUtils.createAutocompletionComboBox();
    deductibleCombo = GuiUtils.createAutocompletionComboBox();
    notesField = GuiUtils.createTextField();
    annualPercentField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    moiField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    depreciationEndPicker = GuiUtils.createDatePicker();
    annualAccountingField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    monthlyAccountingField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    fiscalCapCheck = GuiUtils.createCheckBox("Tope Fiscal");
    fiscalCapField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    immediateDeductionCheck = GuiUtils.createCheckBox("Deducción Inmediata (%)");
    immediateDeductionField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    annualFiscalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    monthlyFiscalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

    // A leading null item gives the combo an empty choice; the account names follow in list order.
    appliesToCombo.addItem(null);
    for (String name : accountNames) appliesToCombo.addItem(name);
    appliesToCombo.setSelectedIndex(0);

    // Fixed list of deduction categories, again after a null entry that stands for no choice.
    deductibleCombo.addItem(null);
    deductibleCombo.addItem("Construcciones");
    deductibleCombo.addItem("Maquinaria y Equipo");
    deductibleCombo.addItem("Mobiliario y Equipo de Oficina");
    deductibleCombo.addItem("Equipo de Transporte Automóviles");
    deductibleCombo.addItem("Equipo de Transporte Otros");
    deductibleCombo.addItem("Otras Inversiones en Activos Fijos");
    deductibleCombo.addItem("No Deducible");
    deductibleCombo.setSelectedIndex(0);

    // Make the panel:
    JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[120!] 20 []3[120!]"));
    panel.add(GuiUtils.createBoldLabel("Folio (*)"), "r");
    panel.add(folioField, "growx");
    panel.add(GuiUtils.createSimpleLabel("Alias"), "r");
    panel.add(aliasField, "growx, wrap");
    panel.add(GuiUtils.createBoldLabel("Descripción (*)"), "r");
    panel.add(descriptionField, "span, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Marca"), "r");
    panel.add(brandField, "growx");
    panel.add(GuiUtils.createSimpleLabel("Modelo"), "r");
    panel.add(modelField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Serie"), "r");
    panel.add(serialField, "growx");
    panel.add(GuiUtils.createBoldLabel("Fecha Adquisición (*)"), "r");
    panel.add(acquisitionDatePicker, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Inicio Depreciación"), "al r");
    panel.add(depreciationStartPicker, "growx");
    panel.add(GuiUtils.createSimpleLabel("INPC Adquisición"), "r");
    panel.add(GuiUtils.setReadOnly(inpcField), "growx, wrap");
    panel.add(GuiUtils.createBoldLabel("Tipo de Bien (*)"), "r");
    panel.add(assetTypeField, "span, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Aplica Para"), "r");
    panel.add(appliesToCombo, "span 2, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Deducible Por"), "r");
    panel.add(deductibleCombo, "span 2, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Observaciones"), "r");
    panel.add(notesField, "span, growx, wrap");
    panel.add(DefaultComponentFactory.getInstance().createSeparator("Depreciación Contable"), "span 2, growx");
    panel.add(DefaultComponentFactory.getInstance().createSeparator("Depreciación Fiscal"), "span 2, growx, wrap");
    panel.add(GuiUtils.createBoldLabel("MOI(*)"), "r");
    panel.add(moiField, "growx");
    panel.add(fiscalCapCheck, "al r");
    panel.add(GuiUtils.setReadOnly(fiscalCapField), "growx, wrap");
    panel.add(GuiUtils.createBoldLabel("% Depreciación Anual (*)"), "r");
    panel.add(annualPercentField, "growx");
    panel.add(immediateDeductionCheck, "al r");
    panel.add(GuiUtils.setReadOnly(immediateDeductionField), "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Fin Depreciación"), "r");
    panel.add(depreciationEndPicker, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Monto Anual"), "r");
    panel.add(GuiUtils.setReadOnly(annualAccountingField), "growx");
    panel.add(GuiUtils.createSimpleLabel("Monto Anual"), "r");
    panel.add(GuiUtils.setReadOnly(annualFiscalField), "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Monto Mensual"), "r");
    panel.add(GuiUtils.setReadOnly(monthlyAccountingField), "growx");
    panel.add(GuiUtils.createSimpleLabel("Monto Mensual"), "r");
    panel.add(GuiUtils.setReadOnly(monthlyFiscalField), "growx, wrap 15");

    panel.add(createAcceptCancelPanel(), "span, align center");

    // set enter navigation here:
    bindEnterNavigation(folioField, aliasField);
    bindEnterNavigation(aliasField, descriptionField);
    bindEnterNavigation(descriptionField, brandField);
    bindEnterNavigation(brandField, modelField);
    bindEnterNavigation(modelField, serialField);
    bindEnterNavigation(serialField, acquisitionDatePicker);
    bindEnterNavigation(acquisitionDatePicker.getEditor(), depreciationStartPicker);
    bindEnterNavigation(depreciationStartPicker.getEditor(), assetTypeField);
    bindEnterNavigation(assetTypeField, appliesToCombo);
    bindEnterNavigation((JComponent) appliesToCombo.getEditor().getEditorComponent(), deductibleCombo);
    bindEnterNavigation((JComponent) deductibleCombo.getEditor().getEditorComponent(), notesField);
    bindEnterNavigation(notesField, moiField);
    bindEnterNavigation(moiField, annualPercentField);
    bindEnterNavigation(annualPercentField, annualAccountingField);
    bindEnterNavigation(annualAccountingField, monthlyAccountingField);
    bindEnterNavigation(monthlyAccountingField, fiscalCapField);
    bindEnterNavigation(fiscalCapField, immediateDeductionCheck);
    bindEnterNavigation(immediateDeductionCheck, immediateDeductionField);
    bindEnterNavigation(immediateDeductionField, annualFiscalField);
    bindEnterNavigation(annualFiscalField, monthlyFiscalField);
    bindEnterNavigation(monthlyFiscalField, getAcceptButton());

    // The INPC field starts empty; only updateInpc or populate fill it.
    inpcField.setValue(null);

    // Index -1 clears the selection entirely, so a new asset starts with nothing chosen until
    // populate selects a stored value.
    appliesToCombo.setSelectedIndex(-1);
    deductibleCombo.setSelectedIndex(-1);

    // The end date is derived by updateDepreciationEnd, not typed.
    depreciationEndPicker.setEditable(false);

    // Both stay empty until their checkbox is ticked, which is when toggleFiscalCap or
    // toggleImmediateDeduction set them to zero.
    fiscalCapField.setValue(null);
    immediateDeductionField.setValue(null);

    return panel;
  }

  /**
   * Runs after an edit in any field this dialog listens to. A percentage change moves the end date
   * and the accounting amounts, while a MOI change moves only the accounting amounts. The fiscal
   * amounts are recomputed for every source, which also covers fiscalCapField, whose only effect
   * is on the fiscal base.
   */
  @Override public void update(JComponent userInputComponent) {
    if (userInputComponent == annualPercentField) {
      updateDepreciationEnd();
      updateAccountingDepreciation();
    } else if (userInputComponent == moiField) {
      updateAccountingDepreciation();
    }
    updateFiscalDepreciation();
  }

  /**
   * Looks up the index for the acquisition date. A date with no index on record yields zero rather
   * than null, while clearing the date empties the field.
   */
  private void updateInpc() {
    Date selected = acquisitionDatePicker.getDate();
    if (selected == null) {
      inpcField.setValue(null);
    } else {
      InpcDto fromSystem = inpcService.findInpcByDate(LocalDateUtils.toLocalDate(selected));
      inpcField.setValue(fromSystem == null ? NumericUtils.ZERO : fromSystem.getInpc());
    }
  }

  /**
   * The month count is 100 divided by the monthly rate (annual / 12). The start month counts as
   * the first month, and any remainder adds one more. For 9% a year the rate is 0.75, and 100 /
   * 0.75 gives 133 whole months with 0.25 left over, so a January 2020 start ends in February
   * 2031. At 12% the rate is 1, giving exactly 100 months, so the end is April 2028. The picker is
   * set to the first day of the end month.
   */
  private void updateDepreciationEnd() {
    Date startDate = depreciationStartPicker.getDate();
    BigDecimal annualPercent = NumericUtils.safeBg(annualPercentField.getValue());
    // Without a start date, or with a percentage outside 0 < percent <= 100, there is no end month
    // and the picker is cleared.
    if (startDate != null && NumericUtils.gtZero(annualPercent) && NumericUtils.lte(annualPercent, NumericUtils.ONE_HUNDRED)) {
      YearMonth startMonth = YearMonth.from(LocalDateUtils.toLocalDate(startDate));
      BigDecimal monthlyPercent = NumericUtils.bgDivide(annualPercent, NumericUtils.newBg(12));
      BigDecimal monthCount = NumericUtils.bgDivide(NumericUtils.ONE_HUNDRED, monthlyPercent);
      YearMonth endMonth = startMonth.minusMonths(1).plusMonths(monthCount.intValue());
      // A partial last month still needs its own month, so a nonzero remainder extends the end by
      // one.
      if (NumericUtils.gtZero(NumericUtils.bgMod(NumericUtils.ONE_HUNDRED, monthlyPercent))) {
        endMonth = endMonth.plusMonths(1);
      }
      depreciationEndPicker.setDate(LocalDateUtils.fromLocalDate(endMonth.atDay(1)));
    } else {
      depreciationEndPicker.setDate(null);
    }
  }

  /**
   * The annual amount comes from bgAmountOfPercent of MOI and percentage, rounded to two decimals.
   * The monthly amount is that rounded annual figure divided by 12 and rounded again, so 1000.00 a
   * year gives 83.33 a month. If either input is zero or below, both amounts are set to zero.
   */
  private void updateAccountingDepreciation() {
    BigDecimal annualPercent = NumericUtils.safeBg(annualPercentField.getValue());
    BigDecimal moi = NumericUtils.safeBg(moiField.getValue());
    BigDecimal annualDepreciation = NumericUtils.ZERO;
    BigDecimal monthlyDepreciation = NumericUtils.ZERO;

    if (NumericUtils.gtZero(annualPercent) && NumericUtils.gtZero(moi)) {
      annualDepreciation = NumericUtils.bgRound(NumericUtils.bgAmountOfPercent(moi, annualPercent), 2);
      monthlyDepreciation = NumericUtils.bgRound(NumericUtils.bgDivide(annualDepreciation, NumericUtils.newBg(12)), 2);
    }
    annualAccountingField.setValue(annualDepreciation);
    monthlyAccountingField.setValue(monthlyDepreciation);
  }

  /**
   * Uses the same calculation as the accounting amounts, but on the fiscal base: the cap value
   * when Tope Fiscal is ticked, otherwise the MOI. With immediate deduction ticked it returns at
   * once, leaving the fiscal amounts blank as toggleImmediateDeduction set them.
   */
  private void updateFiscalDepreciation() {
    if (immediateDeductionCheck.isSelected()) return;
    BigDecimal annualPercent = NumericUtils.safeBg(annualPercentField.getValue());
    BigDecimal moiFiscalOrContable = NumericUtils.safeBg(fiscalCapCheck.isSelected() ? fiscalCapField.getValue() : moiField.getValue());
    BigDecimal annualDepreciation = NumericUtils.ZERO;
    BigDecimal monthlyDepreciation = NumericUtils.ZERO;
    if (NumericUtils.gtZero(annualPercent) && NumericUtils.gtZero(moiFiscalOrContable)) {
      annualDepreciation = NumericUtils.bgRound(NumericUtils.bgAmountOfPercent(moiFiscalOrContable, annualPercent), 2);
      monthlyDepreciation = NumericUtils.bgRound(NumericUtils.bgDivide(annualDepreciation, NumericUtils.newBg(12)), 2);
    }
    annualFiscalField.setValue(annualDepreciation);
    monthlyFiscalField.setValue(monthlyDepreciation);
  }

  /**
   * Ticking the cap makes the field editable from zero and subscribes this dialog, so cap edits
   * reach update. Unticking empties the field and unsubscribes, so the fiscal base falls back to
   * the MOI on the next recalculation.
   */
  private void toggleFiscalCap() {
    if (fiscalCapCheck.isSelected()) {
      fiscalCapField.setValue(NumericUtils.ZERO);
      fiscalCapField.setEditable(true);
      fiscalCapField.addUserInputListener(this);
    } else {
      fiscalCapField.setValue(null);
      fiscalCapField.setEditable(false);
      fiscalCapField.removeUserInputListener(this);
    }
  }

  /**
   * Immediate deduction replaces the periodic fiscal figures. Ticking opens the percentage at zero
   * and blanks both fiscal amounts; unticking empties the percentage and recomputes the amounts at
   * once.
   */
  private void toggleImmediateDeduction() {
    if (immediateDeductionCheck.isSelected()) {
      immediateDeductionField.setValue(NumericUtils.ZERO);
      immediateDeductionField.setEditable(true);
      annualFiscalField.setValue(null);
      monthlyFiscalField.setValue(null);
    } else {
      immediateDeductionField.setValue(null);
      immediateDeductionField.setEditable(false);
      updateFiscalDepreciation();
    }
  }

  /**
   * Returns the result of showDialog. A null dto means a new asset: fixedAssetId keeps its default
   * zero, which onConfirm uses to tell a new record from a stored one.
   */
  public boolean populate(ActivoFijoDto dto) {
    // Every field used below is assigned only in createContent, so the layout must be built before
    // any of them is touched.
    buildLayout();
    if (dto != null) {
      this.fixedAssetId = dto.getId();
      folioField.setText(dto.getFolio());
      aliasField.setText(dto.getAlias());
      descriptionField.setText(dto.getDescripcion());
      brandField.setText(dto.getMarca());
      modelField.setText(dto.getModelo());
      serialField.setText(dto.getSerie());
      acquisitionDatePicker.setDate(dto.getFechaAdquisicion());
      inpcField.setValue(dto.getInpcAdquisicion());
      depreciationStartPicker.setDate(dto.getInicioDepreciacion());
      assetTypeField.setText(dto.getTipoBien());
      appliesToCombo.setSelectedItem(dto.getAplicaPara());
      deductibleCombo.setSelectedItem(dto.getDeducible());
      notesField.setText(dto.getObservaciones());
      moiField.setValue(dto.getMoi());
      annualPercentField.setValue(dto.getPorcentajeDepreciacion());
      depreciationEndPicker.setDate(dto.getFinDepreciacion());
      annualAccountingField.setValue(dto.getDepreciacionAnualContable());
      monthlyAccountingField.setValue(dto.getDepreciacionMensualContable());
      // A non-null stored cap or immediate-deduction value is what ticks its checkbox. The value
      // field is editable only when ticked, matching toggleFiscalCap and toggleImmediateDeduction.
      fiscalCapCheck.setSelected(dto.getTopeFiscal() != null);
      fiscalCapField.setValue(fiscalCapCheck.isSelected() ? dto.getTopeFiscal() : null);
      fiscalCapField.setEditable(fiscalCapCheck.isSelected());
      immediateDeductionCheck.setSelected(dto.getDeduccionInmediata() != null);
      immediateDeductionField.setValue(immediateDeductionCheck.isSelected() ? dto.getDeduccionInmediata() : null);
      immediateDeductionField.setEditable(immediateDeductionCheck.isSelected());
      // With immediate deduction the fiscal amounts stay blank, as toggleImmediateDeduction leaves
      // them.
      annualFiscalField.setValue(immediateDeductionCheck.isSelected() ? null : dto.getDepreciacionAnualFiscal());
      monthlyFiscalField.setValue(immediateDeductionCheck.isSelected() ? null : dto.getDepreciacionMensualFiscal());
    }

    // set logic settings:
    if (dto == null || "Pendiente".equals(dto.getStatus())) {
      // Listeners are attached only after the stored values are loaded, so loading does not
      // trigger recalculation and overwrite the saved INPC, end date or amounts. They are attached
      // only for a new asset or one with status Pendiente.
      acquisitionDatePicker.addPropertyChangeListener("date", (evt) -> updateInpc());
      depreciationStartPicker.addPropertyChangeListener("date", (evt) -> updateDepreciationEnd());
      annualPercentField.addUserInputListener(this);
      moiField.addUserInputListener(this);
      // Mirrors toggleFiscalCap for an asset that was loaded with a cap already set.
      if (fiscalCapCheck.isSelected()) fiscalCapField.addUserInputListener(this);
      fiscalCapCheck.addActionListener((event) -> toggleFiscalCap());
      immediateDeductionCheck.addActionListener((event) -> toggleImmediateDeduction());
    } else {
      // Any other status keeps the stored figures: the inputs that drive recalculation are
      // disabled and no listeners are added.
      acquisitionDatePicker.setEnabled(false);
      depreciationStartPicker.setEnabled(false);
      annualPercentField.setEnabled(false);
      moiField.setEnabled(false);
      fiscalCapCheck.setEnabled(false);
      fiscalCapField.setEnabled(false);
      fiscalCapCheck.setEnabled(false);
      immediateDeductionCheck.setEnabled(false);
    }

    // show dialog:
    folioField.requestFocus();
    return showDialog();
  }

  /**
   * Zero until a new asset is saved or an existing one is loaded; after a save it holds the id
   * returned by saveActivoFijo.
   */
  public int getFixedAssetId() {
    return fixedAssetId;
  }

  /**
   * Reads the form and checks the rules in a fixed order, throwing a RuntimeException with the
   * message of the first rule broken before anything is written. Required texts use trimToNull, so
   * blanks count as missing. Optional texts use trimToEmpty and are stored as empty strings.
   */
  @Override public void onConfirm() {
    String folio = StringUtils.trimToNull(folioField.getText());
    String alias = StringUtils.trimToEmpty(aliasField.getText());
    String descripcion = StringUtils.trimToNull(descriptionField.getText());
    String marca = StringUtils.trimToEmpty(brandField.getText());
    String modelo = StringUtils.trimToEmpty(modelField.getText());
    String serie = StringUtils.trimToEmpty(serialField.getText());
    Date fechaAdquisicion = acquisitionDatePicker.getDate();
    Date inicioDepreciacion = depreciationStartPicker.getDate();
    String tipoBien = StringUtils.trimToNull(assetTypeField.getText());
    String aplicaPara = (String) appliesToCombo.getSelectedItem();
    String deducible = (String) deductibleCombo.getSelectedItem();
    String observaciones = StringUtils.trimToEmpty(notesField.getText());
    BigDecimal porcentajeDepreciacion = NumericUtils.safeBg(annualPercentField.getValue());
    BigDecimal moi = NumericUtils.safeBg(moiField.getValue());
    // Cap and immediate deduction are null when their box is unticked, and the rules below skip
    // them in that case.
    BigDecimal topeFiscal = fiscalCapCheck.isSelected()
      ? NumericUtils.safeBg(fiscalCapField.getValue()) : null;
    BigDecimal deduccionInmediata = immediateDeductionCheck.isSelected()
      ? NumericUtils.safeBg(immediateDeductionField.getValue()) : null;

    // Validation order: folio, description, acquisition date and asset type; then a start date not
    // before acquisition (only when a start is given), a positive percentage and a positive MOI;
    // then a positive cap if ticked, and an immediate-deduction percentage above zero and at most
    // 100 if ticked.
    if (folio == null) {
      throw new RuntimeException("El folio es requerido");
    } else if (descripcion == null) {
      throw new RuntimeException("La descripción es requerida");
    } else if (fechaAdquisicion == null) {
      throw new RuntimeException("La fecha de adquisición es requerida");
    } else if (tipoBien == null) {
      throw new RuntimeException("El tipo de bien es requerido");
    } else if (inicioDepreciacion != null && DateUtils.lt(inicioDepreciacion, fechaAdquisicion)) {
      throw new RuntimeException("El inicio de la depreciación debe ser mayor o igual a la fecha de adquisición");
    } else if (NumericUtils.lteZero(porcentajeDepreciacion)) {
      throw new RuntimeException("El porcentaje de deducción anual contable debe ser mayor que cero");
    } else if (NumericUtils.lteZero(moi)) {
      throw new RuntimeException("El MOI (monto original de la inversión) debe ser mayor que cero");
    } else if (topeFiscal != null && NumericUtils.lteZero(topeFiscal)) {
      throw new RuntimeException("El tope fiscal debe ser mayor que cero");
    } else if (deduccionInmediata != null && (NumericUtils.lteZero(deduccionInmediata) || NumericUtils.gt(deduccionInmediata, NumericUtils.ONE_HUNDRED))) {
      throw new RuntimeException("El porcentaje de deducción inmediata debe estar entre 1 y 100");
    }
    // The computed fields are copied as displayed, not recalculated, so they reflect the last
    // listener run or the stored values of a non-pending asset.
    ActivoFijoDto dto = new ActivoFijoDto();
    dto.setId(fixedAssetId);
    dto.setFolio(folio);
    dto.setAlias(alias);
    dto.setDescripcion(descripcion);
    dto.setMarca(marca);
    dto.setModelo(modelo);
    dto.setSerie(serie);
    dto.setFechaAdquisicion(fechaAdquisicion);
    dto.setInpcAdquisicion(inpcField.getValue());
    dto.setInicioDepreciacion(inicioDepreciacion);
    dto.setTipoBien(tipoBien);
    dto.setAplicaPara(aplicaPara);
    dto.setDeducible(deducible);
    dto.setObservaciones(observaciones);
    dto.setFinDepreciacion(depreciationEndPicker.getDate());
    dto.setPorcentajeDepreciacion(porcentajeDepreciacion);
    dto.setMoi(moi);
    dto.setTopeFiscal(topeFiscal);
    dto.setDeduccionInmediata(deduccionInmediata);
    dto.setDepreciacionAnualContable(annualAccountingField.getValue());
    dto.setDepreciacionAnualFiscal(annualFiscalField.getValue());
    dto.setDepreciacionMensualContable(monthlyAccountingField.getValue());
    dto.setDepreciacionMensualFiscal(monthlyFiscalField.getValue());
    // A zero id marks a new asset; the id returned by saveActivoFijo is kept in fixedAssetId for
    // getFixedAssetId.
    if (dto.getId() == 0) {
      fixedAssetId = fixedAssetService.saveActivoFijo(dto);
    } else {
      fixedAssetService.deleteActivoFijo(dto);
    }
  }
  /**
   * Used by updateInpc to find the index for the acquisition date.
   */
  DataAccess inpcService;
  CatalogoDao accountCatalog;
  /**
   * Receives the DTO built in onConfirm.
   */
  RecordService fixedAssetService;
  /**
   * Items for appliesToCombo, read once in createContent.
   */
  List<String> accountNames;
  JTextField folioField, aliasField, descriptionField, brandField,
    modelField, serialField, assetTypeField;
  JComboBox appliesToCombo, deductibleCombo;
  JXDatePicker acquisitionDatePicker, depreciationStartPicker, depreciationEndPicker;
  JTextField notesField;
  JCheckBox fiscalCapCheck, immediateDeductionCheck;
  /**
   * inpcField and the four amount fields are read-only and filled by code; fiscalCapField and
   * immediateDeductionField become editable only while their checkbox is ticked.
   */
  BigDecimalTextField inpcField, annualPercentField, moiField, fiscalCapField, immediateDeductionField,
    annualAccountingField, monthlyAccountingField, annualFiscalField,
    monthlyFiscalField;
  /**
   * Zero means the dialog is creating a new asset.
   */
  int fixedAssetId;
}
