/*
 * Builds the trial-balance form, where the user picks a fiscal year, a period (a month range, the
 * year-end only, or the whole year), an account level and a movement filter. generateReport passes
 * these choices as a parameter map to JasperReportService with DelegatingReportData. The rendered
 * balance carries hyperlinks whose listener calls showAccountDetail, which opens a movements
 * report for the clicked account. That report's own links call showRecordDetail to print one
 * voucher. Account data is loaded into accountsByCode and rootAccounts on the first link and kept
 * until reloadData clears them, and createFormContent must run first because it creates every
 * control the other methods read.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.facade.reports.ComprobanteReportData;
import com.belnovio.cofac.facade.reports.DelegatingReportData;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JRPrintHyperlinkParameter;
import net.sf.jasperreports.view.JRHyperlinkListener;

public class BalanceReportPanel extends AbstractFormPanel {

  ButtonGroup rangeGroup;
  JRadioButton monthRangeRadio;
  JRadioButton yearEndRadio;
  JRadioButton fullYearRadio;
  JComboBox yearCombo;
  JComboBox fromMonthCombo;
  JComboBox toMonthCombo;
  JComboBox levelCombo;
  JComboBox movementCombo;

  /**
   * Cache from account code (cuenta) to tree node, filled on the first showAccountDetail call and
   * cleared by reloadData, so the chart of accounts is reread after each reload.
   */
  Map<String, CuentaContableTreeDto> accountsByCode;
  /**
   * Top-level account nodes; null means the cache has not been built, and it is the field
   * showAccountDetail tests before loading.
   */
  List<CuentaContableTreeDto> rootAccounts;
  /** Period of the balance whose account link is being followed, set only during the link call. */
  int[] linkPeriod;

  @Override
  public String getTitle() {
    return "Reportes » Balanza de Comprobación";
  }

  @Override
  public String getDescription() {
    return "Generar el reporte de la balanza de comprobación";
  }

  @Override
  protected JComponent createFormContent() {
    this.rangeGroup = new ButtonGroup();
    this.monthRangeRadio = GuiUtils.createRadioButton("Rango de Meses");
    this.yearEndRadio = GuiUtils.createRadioButton("Fin del Ejercicio");
    this.fullYearRadio = GuiUtils.createRadioButton("Del Ejercicio");
    this.yearCombo = GuiUtils.createAutocompletionComboBox();
    this.fromMonthCombo = GuiUtils.createAutocompletionComboBox();
    this.toMonthCombo = GuiUtils.createAutocompletionComboBox();
    this.levelCombo = GuiUtils.createComboBox();
    this.movementCombo = GuiUtils.createComboBox();

    // Llena los años
    Calendar c = DateUtils.getCalendar();
    c.setTime(new Date());
    // Offers every year from 2014 up to the current one; the item added last, the current year, is
    // then selected by default.
    for (int year = 2014; year <= c.get(Calendar.YEAR); year++) {
      this.yearCombo.addItem(year);
    }
    this.yearCombo.setSelectedIndex(this.yearCombo.getItemCount() - 1);
    CatalogConstants.fillMonthComboFixed(fromMonthCombo);
    // No listener is attached to this combo yet, so this selection does not fill the end-month
    // list; reloadMonthOptions is called explicitly at the end for that reason.
    this.fromMonthCombo.setSelectedIndex(0);

    this.levelCombo.addItem(new NamedObject(1, "Todas"));
    this.levelCombo.addItem(new NamedObject(2, "Cuentas de Mayor"));
    this.levelCombo.addItem(new NamedObject(3, "Cuentas de Mayor y sus Subcuentas de Primer Nivel"));
    this.levelCombo.addItem(new NamedObject(4, "Cuentas de Mayor y sus Subcuentas Afectables"));

    this.movementCombo.addItem(new NamedObject(1, "Todas"));
    this.movementCombo.addItem(new NamedObject(2, "Con movimientos"));
    this.movementCombo.addItem(new NamedObject(3, "Saldo actual no igual a cero"));
    this.movementCombo.addItem(new NamedObject(4, "Movimientos y saldo no cero"));
    this.movementCombo.addItem(new NamedObject(5, "Movimientos o saldo no cero"));
    // Index 4 preselects the fifth entry, id 5, movements or non-zero balance.
    this.movementCombo.setSelectedIndex(4);

    // Build the form
    JPanel rawPanel = new JPanel(new MigLayout("insets 10", "[][120!][120!][]"));
    rawPanel.add(DefaultComponentFactory.getInstance().createSeparator("Indique las opciones para la generación del reporte"), "span, width 100%, growx, wrap");
    rawPanel.add(GuiUtils.createSimpleLabel("Ejercicio"), "align right");
    rawPanel.add(this.yearCombo, "gapleft 10, growx, wrap");
    rawPanel.add(this.monthRangeRadio, "align right");
    rawPanel.add(this.fromMonthCombo, "gapleft 10, growx");
    rawPanel.add(this.toMonthCombo, "growx, wrap");
    rawPanel.add(GuiUtils.createSimpleLabel());
    rawPanel.add(this.yearEndRadio, "gapleft 10");
    rawPanel.add(this.fullYearRadio, "wrap");
    rawPanel.add(GuiUtils.createSimpleLabel("Nivel Hasta"), "align right");
    rawPanel.add(this.levelCombo, "gapleft 10, span 2, growx, wrap");
    rawPanel.add(GuiUtils.createSimpleLabel("Tipo de Movimiento"), "align right");
    rawPanel.add(this.movementCombo, "gapleft 10, span 2, growx, wrap 30px");
		rawPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerarReporteAction(this))), "span 3, align right");

    // Listener que actualiza las opciones
    FilterRefreshListener filterListener = new FilterRefreshListener(this);
    this.rangeGroup.add(this.monthRangeRadio);
    this.rangeGroup.add(this.yearEndRadio);
    this.rangeGroup.add(this.fullYearRadio);
    // setSelected fires no action event and the listeners are added only afterwards, so the
    // enabled state of the month combos is set by the explicit call below.
    this.monthRangeRadio.setSelected(true);
    this.monthRangeRadio.addActionListener(filterListener);
    this.yearEndRadio.addActionListener(filterListener);
    this.fullYearRadio.addActionListener(filterListener);
    // Each change of the start month rebuilds the end-month list, because RangeRadioListener calls
    // reloadMonthOptions.
    this.fromMonthCombo.addActionListener(new RangeRadioListener(this));

    // Asegurar estado habilitado/deshabilitado correcto de la interfaz
    updateMonthRangeEnabled();
    reloadMonthOptions();

    return rawPanel;
  }

  /**
   * Método de soporte para manejo de components dentro del panel
   */
  final void updateMonthRangeEnabled() {
    // The month combos are editable only while the month-range radio is selected; for the other
    // two choices generateReport leaves both months at 0.
    this.fromMonthCombo.setEnabled(this.monthRangeRadio.isSelected());
    this.toMonthCombo.setEnabled(this.monthRangeRadio.isSelected());
  }

  /**
   * Rebuilds the end-month list so that it never starts before the start month: entries run from
   * the start month's index to 11, each with that index as its id. For example, with index 3
   * chosen the list holds nine entries with ids 3 to 11, and the first one, equal to the start
   * month, is selected.
   */
  final void reloadMonthOptions() {
    this.toMonthCombo.removeAllItems();
    for (int i = this.fromMonthCombo.getSelectedIndex(); i <= 11; i++) {
      this.toMonthCombo.addItem(new NamedObject(i, CatalogConstants.monthNameByIndex(i)));
    }
    this.toMonthCombo.setSelectedIndex(0);
  }

  @Override
  protected void reloadData() {
    // Here the enabled state of every control depends only on the edit permission.
    this.yearCombo.setEnabled(getPermissions().isEditable());
    this.monthRangeRadio.setEnabled(this.getPermissions().isEditable());
    this.yearEndRadio.setEnabled(this.getPermissions().isEditable());
    this.fullYearRadio.setEnabled(this.getPermissions().isEditable());
    this.fromMonthCombo.setEnabled(this.getPermissions().isEditable());
    this.toMonthCombo.setEnabled(this.getPermissions().isEditable());
    this.levelCombo.setEnabled(this.getPermissions().isEditable());
    this.movementCombo.setEnabled(this.getPermissions().isEditable());

    // Dropping the cache makes the next account link reload the chart of accounts from the data
    // service.
    this.accountsByCode = null;
    this.rootAccounts = null;
  }

  void generateReport(ActionEvent actionEvent) {
    // Tipo de consulta
		/* Tipo de consulta de las polizas del periodo (Rango de fechas):
				•	1. La de un rango de meses
				•	2. La de solo el fin de ejercicio
				•	3. Polizas de todo el ejercicio
		* */
    int tipoConsultaPolizas;
    // The month ids are 0-based indices and are read only for a month range; the other choices
    // send 0 for both.
    int ejercicio = ((Number) this.yearCombo.getSelectedItem()).intValue();
    int mesDesde = 0;
    int mesHasta = 0;
    int mesFinalEjercicio = 0;
    if (this.monthRangeRadio.isSelected()) {
      tipoConsultaPolizas = 1;
      mesDesde = ((NamedObject) this.fromMonthCombo.getSelectedItem()).getId();
      mesHasta = ((NamedObject) this.toMonthCombo.getSelectedItem()).getId();
    } else if (this.yearEndRadio.isSelected()) {
      tipoConsultaPolizas = 2;
    } else {
      tipoConsultaPolizas = 3;
    }

		/* Tipo de movimiento:
				•  1	Todas
				•  2	Con Movimientos
				•  3	Saldo Actual No Igual a Cero
				•  4	Movimientos y Saldo No Cero
				•  5	Movimientos o Saldo No Cero
		*/
    int aNivel = ((NamedObject) this.levelCombo.getSelectedItem()).getId();
    int tipoMovimiento = ((NamedObject) this.movementCombo.getSelectedItem()).getId();

    // The period is frozen here when the report is generated, so a later link click in the same
    // viewer drills down over this balance's period even if the combos have changed since.
    final int[] periodo = {tipoConsultaPolizas, ejercicio, mesDesde, mesHasta};
    JRHyperlinkListener hLink = hyperlink -> {
      // linkPeriod is set only for this call and reset in finally even if showAccountDetail
      // throws, so a call that does not come from a link falls back to the combos.
      this.linkPeriod = periodo;
      try {
        showAccountDetail(hyperlink);
      } finally {
        this.linkPeriod = null;
      }
    };
    Map params = new HashMap();
    params.put("linkListener", hLink);
    params.put("reporte", "BalanzaComprobacion");
    params.put("ejercicio", ejercicio);
    params.put("mesDesde", mesDesde);
    params.put("mesHasta", mesHasta);
    params.put("tipoPol", tipoConsultaPolizas);
    params.put("aNivel", aNivel);
    params.put("tipoMov", tipoMovimiento);
    getBean(JasperReportService.class).showAwt(DelegatingReportData.class, params);
  }

  /**
   * Método de soporte que muestra el detalle de una cuenta
   */
  public void showAccountDetail(JRPrintHyperlink hyperlink) {
    // The chart of accounts is loaded once, sorted by account code, and reused until reloadData
    // resets these fields.
    if (this.rootAccounts == null) {
      this.rootAccounts = new ArrayList<>();
      this.accountsByCode = new HashMap<>();
      List<CuentaContableDto> allAccounts = getDataService().findCuentasContables(null, CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1);
      // First pass: one tree node per account, keyed by its code; if a code repeats, the node of
      // its last occurrence is kept.
      for (CuentaContableDto cuenta : allAccounts) {
        this.accountsByCode.put(cuenta.getCuenta(), CuentaContableTreeDto.toNormal(cuenta));
      }

      // Construir un árbol de cuentas contables:
      while (allAccounts.size() > 0) {
        // Second pass takes accounts from the front in code order and attaches each to its parent
        // by code: a parent id of 0 makes it a root, and an account whose parent code is not in
        // the map joins no tree but can still be found through accountsByCode.
        CuentaContableDto detail = allAccounts.remove(0);
        CuentaContableTreeDto treeNode = this.accountsByCode.get(detail.getCuenta());
        if (detail.getSubcuentaDeId() == 0) {
          this.rootAccounts.add(treeNode);
        } else if (this.accountsByCode.containsKey(detail.getSubcuentaDeCuenta())) {
          CuentaContableTreeDto parentNode = this.accountsByCode.get(detail.getSubcuentaDeCuenta());
          parentNode.agregarHijo(treeNode);
        }
      }
    }

    // The first hyperlink parameter is taken as the clicked account code; the detail report gets a
    // one-element list holding that account's cached node.
    String cuentaContable = (String) (hyperlink.getHyperlinkParameters().getParameters().get(0)).getValue();
    CuentaContableTreeDto cuentaSelected = this.accountsByCode.get(cuentaContable);
    List<CuentaContableTreeDto> cuentas = CollectionUtils.toList(cuentaSelected);

    // Tipo de consulta
		/* Tipo de consulta de las polizas del periodo (Rango de fechas):
				•	1. La de un rango de meses
				•	2. La de solo el fin de ejercicio
				•	3. Polizas de todo el ejercicio
		* */
    int tipoConsultaPolizas;
    // The period is taken from the balance whose link was clicked; the combos are read only
    // when no such period is set.
    int ejercicio = ((Number) this.yearCombo.getSelectedItem()).intValue();
    int mesDesde = 0;
    int mesHasta = 0;
    int mesFinalEjercicio = 0;
    if (this.monthRangeRadio.isSelected()) {
      tipoConsultaPolizas = 1;
      mesDesde = ((NamedObject) this.fromMonthCombo.getSelectedItem()).getId();
      mesHasta = ((NamedObject) this.toMonthCombo.getSelectedItem()).getId();
    } else if (this.yearEndRadio.isSelected()) {
      tipoConsultaPolizas = 2;
    } else {
      tipoConsultaPolizas = 3;
    }

    // Values captured by generateReport replace the combo readings, in the order query type, year,
    // start month, end month.
    if (this.linkPeriod != null) {
      tipoConsultaPolizas = this.linkPeriod[0];
      ejercicio = this.linkPeriod[1];
      mesDesde = this.linkPeriod[2];
      mesHasta = this.linkPeriod[3];
    }

    // Turns query type, year and months into the start and end dates, which the detail report
    // receives as desde and hasta.
    Date[] rango = FormUtils.monthRangeDates(tipoConsultaPolizas, ejercicio, mesDesde, mesHasta);

    // Links in the movements report open the voucher of the clicked entry through
    // showRecordDetail.
    JRHyperlinkListener hLink = link -> showRecordDetail(link);
    Map params = new HashMap();
    params.put("linkListener", hLink);
    params.put("reporte", "MovimientosAuxiliares");
    params.put("desde",rango[0]);
    params.put("hasta",rango[1]);
    // Unlike the period, the movement filter is read from the combo as it is now, not as it was
    // when the balance was generated.
    params.put("tipoMov", ((NamedObject) this.movementCombo.getSelectedItem()).getId());
    params.put("cuentas", cuentas);
    getBean(JasperReportService.class).showAwt(DelegatingReportData.class, params);
  }

  /**
   * Método de soporte que muestra el detalle de un asiento contable
   */
  public void showRecordDetail(JRPrintHyperlink hyperlink) {
    // The first link parameter is cast to Integer and sent as a one-item ids list with opcion 1 to
    // ComprobanteReportData.
    Object value = hyperlink.getHyperlinkParameters().getParameters().get(0).getValue();
    List<Integer> ids = CollectionUtils.toList((Integer) value);

    Map params = new HashMap();
    params.put("opcion", new Integer(1));
    params.put("ids",ids);
    getBean(JasperReportService.class).showAwt(ComprobanteReportData.class, params);
  }

}
