/*
 * Builds and stores the annual ISR determination of a persona física across the configured income
 * regimes. Choosing a year or reloading rebuilds contentPanel: configuration flags decide which
 * regime tabs exist, and the stored JSON record for that year, if one exists, fills their fields.
 * loadCalculoDirectoAnual fills the tabs from the service, and the recalculate methods rerun the
 * chain of one regime. Both end in computeTotals, which derives the Determinación tab, saves the
 * record built by buildJsonValues and sets calculoId. The flags, calculoId, the retention lists
 * and the amount fields are shared state, so the tabs must be built before any of those methods
 * reads or writes a field.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.payroll.ledger.taxes.TaxAmounts;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.RetencionTxtExporter;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.facade.reports.MonthlyTaxReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualRegimenDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualRetencionDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jdesktop.swingx.JXTitledSeparator;
import org.json.JSONObject;

import static com.belnovio.cofac.util2.CfdiReportUtils.sumAmounts;
import static com.belnovio.cofac.util2.SwingHelper.createScrollPane;
import static com.belnovio.cofac.util2.SwingHelper.setColumnWidth;
import static com.belnovio.common.util.FormatUtils.MillionFormatSixDigits;
import static com.belnovio.common.util.FormatUtils.MillionNoDecimalsFormat;
import static com.belnovio.common.util.FormatUtils.SimpleDateFormat;
import static com.belnovio.common.util.GuiUtils.createBigDecimal;
import static com.belnovio.common.util.GuiUtils.createBoldLabel;
import static com.belnovio.common.util.GuiUtils.createButton;
import static com.belnovio.common.util.GuiUtils.createSimpleLabel;
import static com.belnovio.common.util.GuiUtils.setReadOnly;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgAmountOfPercent;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.eq;
import static com.belnovio.common.util.NumericUtils.gt;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.gteZero;
import static com.belnovio.common.util.NumericUtils.newBg;
import static com.belnovio.common.util.NumericUtils.safeBg;
import static com.belnovio.swing.table.helper.CellRendererFactory.of;

/**
 * Annual income tax determination for a persona física. It shows one tab per configured regime
 * plus a Determinación tab. Computed values are saved as one JSON record per year, and the same
 * values can be exported to Excel or shown as a report.
 */
public class AnnualTaxPanel extends AbstractFormPanel {

	/**
	 * Filled with Integer years in createFormContent, which also gives it a selection. Every
	 * method that needs the year casts the selected item to Number and calls intValue, so the
	 * combo must keep a selection whenever tabs exist or a computation can run.
	 */
	JComboBox yearComboBox;
	/**
	 * Holds exactly one CENTER child: either the "nothing configured" message or the tabbed pane.
	 * Both the year listener and reloadData clear it and reset its layout before adding the new
	 * child, so no tab from a previous year or company stays on screen.
	 */
	JPanel contentPanel;
	/**
	 * These flags are set from configuration each time the tabs are built. They decide which tabs
	 * exist and which sections are totalled, saved and exported.
	 */
	boolean hasSueldos;
	boolean hasActividadEmpresarial;
	boolean hasServiciosProfesionales;
	boolean hasArrendamiento;
	boolean hasOtrosIngresos;
	boolean hasIncorporacionFiscal;
	/**
	 * Id of the stored calculation for the selected year. 0 means none exists yet: recalculations
	 * are ignored, and export and report refuse to run. computeTotals sets it when it creates the
	 * record.
	 */
	int calculoId;

	/**
	 * These lists are null until retentions are loaded from the service or from the saved JSON.
	 * Export and JSON writing skip null or empty lists.
	 */
	List<CalculoDirectoAnualRetencionDto> retencionesActividad;
	List<CalculoDirectoAnualRetencionDto> retencionesServicios;
	List<CalculoDirectoAnualRetencionDto> retencionesArrendamiento;
	List<CalculoDirectoAnualRetencionDto> retencionesRif;

	// 1. Datos Actividad Empre
	BigDecimalTextField ingresosPropActNac;
	BigDecimalTextField ingresosPropActExt;
	/**
	 * Otros ingresos and ingresos exentos are the editable ingresos rows. The service loader never
	 * assigns them, so typed values survive later Calcular runs until the year is rebuilt, and
	 * they still enter every total de ingresos.
	 */
	BigDecimalTextField otrosIngresos;
	BigDecimalTextField ingresosExentos;
	/**
	 * Derived value: propios nacionales plus extranjeros plus otros, minus exentos. It is written
	 * by recalculateActividad and by loadCalculoDirectoAnual, and the utilidad fiscal step reads
	 * it back from this field.
	 */
	BigDecimalTextField totalIngresos;

	/**
	 * Gastos rows. The loader fills each one with getEgreso, using its row label as the key, and
	 * each of them except montoPagosExentos is part of deducciones autorizadas.
	 */
	BigDecimalTextField descuentosNacionales;
	BigDecimalTextField descuentosExtranjeros;
	BigDecimalTextField comprasNacionales;
	BigDecimalTextField comprasExtranjeras;
	BigDecimalTextField perdidasIncobrables;
	BigDecimalTextField aportacionesSar;
	BigDecimalTextField cuotasImss;
	BigDecimalTextField sueldosAsimilables;
	BigDecimalTextField sueldosCapDif;
	BigDecimalTextField maniobrasFletes;
	BigDecimalTextField viaticos;
	BigDecimalTextField interesesDevengados;
	BigDecimalTextField honorarios;
	BigDecimalTextField regalias;
	BigDecimalTextField usoGoceBienes;
	BigDecimalTextField seguros;
	BigDecimalTextField fletes;
	BigDecimalTextField combustibles;
	/**
	 * Contribuciones and impuesto local are typed by the user. The service loader never assigns
	 * them, but both are part of every deducciones autorizadas sum.
	 */
	BigDecimalTextField contribuciones;
	BigDecimalTextField impuestoLocal;
	BigDecimalTextField pagosAutomoviles;
	/**
	 * Shown and saved, but left out of the deducciones autorizadas sums. Of the exempt-payment
	 * rows, only the 47% and 53% amounts below are counted.
	 */
	BigDecimalTextField montoPagosExentos;
	BigDecimalTextField deducible47;
	BigDecimalTextField deducible53;
	BigDecimalTextField consumoRestaurantes;
	BigDecimalTextField otrosGastos;
	BigDecimalTextField vehiculosElectricos;

	/**
	 * Deducción fiscal rows are editable, are never set by the service, and are added into
	 * deducciones autorizadas together with the gastos.
	 */
	BigDecimalTextField construccionesFiscal;
	BigDecimalTextField maquinariaFiscal;
	BigDecimalTextField mobiliarioFiscal;
	BigDecimalTextField equipoAutomovilesFiscal;
	BigDecimalTextField equipoOtrosFiscal;
	BigDecimalTextField otrasInversionesFiscal;
	BigDecimalTextField gastosDiferidos;
	BigDecimalTextField adaptacionFiscal;

	/**
	 * Deducción inmediata rows follow the same rules as the deducción fiscal rows: typed by the
	 * user, never loaded from the service, and summed into deducciones autorizadas.
	 */
	BigDecimalTextField construccionesInmediatas;
	BigDecimalTextField maquinariaInmediata;
	BigDecimalTextField mobiliarioInmediato;
	BigDecimalTextField equipoAutomovilesInmediato;
	BigDecimalTextField equipoOtrosInmediato;
	BigDecimalTextField otrasInversionesInmediatas;
	BigDecimalTextField adaptacionInmediata;
	BigDecimalTextField inmueblesHistoricos;

	/**
	 * Deducciones autorizadas and total deducciones are derived. Otras deducciones is editable,
	 * but every load from the service replaces it with the service's otros egresos.
	 */
	BigDecimalTextField deduccionesAutorizadas;
	BigDecimalTextField otrasDeducciones;
	BigDecimalTextField totalDeducciones;

	/**
	 * Resultado chain: utilidad fiscal is total ingresos minus total deducciones, and utilidad
	 * gravable is utilidad fiscal minus PTU minus pérdidas fiscales. Pérdidas fiscales is the only
	 * user input in this group, and PTU comes from the service.
	 */
	BigDecimalTextField utilidadFiscal;
	BigDecimalTextField ptu;
	BigDecimalTextField perdidasFiscales;
	BigDecimalTextField utilidadGravable;
	/**
	 * Pagos provisionales and ISR retenido are copied from the service. computeTotals adds them
	 * across regimes to get the amounts credited against the annual ISR.
	 */
	BigDecimalTextField pagosProvisionales;
	BigDecimalTextField isrRetenido;

	/**
	 * Auxiliary values that only the service or the saved record fill. computeTotals adds them
	 * across regimes to get the deducciones personales, subsidio and otros acreditamientos of the
	 * Determinación tab.
	 */
	BigDecimalTextField deduccionesPersonales;
	BigDecimalTextField subsidioEmpleo;
	BigDecimalTextField otrosAcreditamientos;

	// Datos Incorporación Fiscal
	BigDecimalTextField ingresosAcumulablesRif;
	BigDecimalTextField otrosIngresosRif;
	BigDecimalTextField ingresosExentosRif;
	BigDecimalTextField totalIngresosRif;

	/**
	 * Incorporación Fiscal mirrors the Actividad Empresarial rows one for one. It has a single
	 * ingresos acumulables row in place of the nacional and extranjero ones, and it is saved under
	 * the rif prefix.
	 */
	BigDecimalTextField descuentosNacionalesRif;
	BigDecimalTextField descuentosExtranjerosRif;
	BigDecimalTextField comprasNacionalesRif;
	BigDecimalTextField comprasExtranjerasRif;
	BigDecimalTextField perdidasIncobrablesRif;
	BigDecimalTextField aportacionesSarRif;
	BigDecimalTextField cuotasImssRif;
	BigDecimalTextField sueldosAsimiladosRif;
	BigDecimalTextField sueldosCapDifRif;
	BigDecimalTextField maniobrasFletesRif;
	BigDecimalTextField viaticosRif;
	BigDecimalTextField interesesRif;
	BigDecimalTextField honorariosRif;
	BigDecimalTextField regaliasRif;
	BigDecimalTextField usoGoceBienesRif;
	BigDecimalTextField segurosRif;
	BigDecimalTextField fletesRif;
	BigDecimalTextField combustiblesRif;
	BigDecimalTextField contribucionesRif;
	BigDecimalTextField impuestoLocalRif;
	BigDecimalTextField pagosAutomovilesRif;
	/**
	 * As on the Actividad tab, this row is left out of the Rif deducciones autorizadas sum.
	 */
	BigDecimalTextField montoPagosExentosRif;
	BigDecimalTextField deducible47Rif;
	BigDecimalTextField deducible53Rif;
	BigDecimalTextField consumoRestaurantesRif;
	BigDecimalTextField otrosGastosRif;
	BigDecimalTextField vehiculosElectricosRif;

	BigDecimalTextField construccionesFiscalRif;
	BigDecimalTextField maquinariaFiscalRif;
	BigDecimalTextField mobiliarioFiscalRif;
	BigDecimalTextField equipoAutomovilesFiscalRif;
	BigDecimalTextField equipoOtrosFiscalRif;
	BigDecimalTextField otrasInversionesFiscalRif;
	BigDecimalTextField gastosDiferidosRif;
	BigDecimalTextField adaptacionFiscalRif;

	BigDecimalTextField construccionesInmediatasRif;
	BigDecimalTextField maquinariaInmediataRif;
	BigDecimalTextField mobiliarioInmediatoRif;
	BigDecimalTextField equipoAutomovilesInmediatoRif;
	BigDecimalTextField equipoOtrosInmediatoRif;
	BigDecimalTextField otrasInversionesInmediatasRif;
	BigDecimalTextField adaptacionInmediataRif;
	BigDecimalTextField inmueblesHistoricosRif;

	BigDecimalTextField deduccionesAutorizadasRif;
	BigDecimalTextField otrasDeduccionesRif;
	BigDecimalTextField totalDeduccionesRif;

	BigDecimalTextField utilidadFiscalRif;
	BigDecimalTextField ptuRif;
	BigDecimalTextField perdidasFiscalesRif;
	BigDecimalTextField utilidadGravableRif;
	BigDecimalTextField pagosProvisionalesRif;
	BigDecimalTextField isrRetenidoRif;

	BigDecimalTextField deduccionesPersonalesRif;
	BigDecimalTextField subsidioRif;
	BigDecimalTextField otrosAcreditamientosRif;

	//2. Datos Servicios Profesionales
	BigDecimalTextField ingresosAcumulablesSp;
	BigDecimalTextField otrosIngresosSp;
	BigDecimalTextField ingresosExentosSp;
	BigDecimalTextField totalIngresosSp;

	/**
	 * Servicios Profesionales keeps a shorter gastos list. Contribuciones, impuesto local and
	 * desastres naturales are its only editable gastos, and it has no deducción fiscal or
	 * inmediata rows.
	 */
	BigDecimalTextField sueldosCapDifSp;
	BigDecimalTextField sueldosAsimilablesSp;
	BigDecimalTextField contribucionesSp;
	BigDecimalTextField segurosSp;
	BigDecimalTextField viaticosSp;
	BigDecimalTextField gasolinaSp;
	BigDecimalTextField aportacionesSarSp;
	BigDecimalTextField cuotasImssSp;
	BigDecimalTextField impuestoLocalSp;
	BigDecimalTextField desastresNaturalesSp;
	BigDecimalTextField pagosAutomovilesSp;
	/**
	 * Also left out of the Servicios deducciones autorizadas sum, like its Actividad counterpart.
	 */
	BigDecimalTextField montoPagosExentosSp;
	BigDecimalTextField deducible47Sp;
	BigDecimalTextField deducible53Sp;
	BigDecimalTextField consumoRestaurantesSp;
	BigDecimalTextField gastosGeneralesSp;

	BigDecimalTextField deduccionesAutorizadasSp;
	BigDecimalTextField otrasDeduccionesSp;
	BigDecimalTextField totalDeduccionesSp;

	BigDecimalTextField utilidadFiscalSp;
	BigDecimalTextField ptuSp;
	BigDecimalTextField perdidasFiscalesSp;
	BigDecimalTextField utilidadGravableSp;
	BigDecimalTextField pagosProvisionalesSp;
	BigDecimalTextField isrRetenidoSp;

	BigDecimalTextField deduccionesPersonalesSp;
	BigDecimalTextField subsidioSp;
	BigDecimalTextField otrosAcreditamientosSp;

	// Datos Arrendamiento
	BigDecimalTextField ingresosCobradosAr;
	/**
	 * The deducción ciega is computed only in loadCalculoDirectoAnual, as a catalogue percentage
	 * of ingresos cobrados. recalculateArrendamiento takes it as it stands, and a rebuild restores
	 * the stored amount.
	 */
	BigDecimalTextField deduccionCiegaAr;
	/**
	 * Predial is the only editable Arrendamiento field, so it is the only one whose ENTER triggers
	 * a recalculation.
	 */
	BigDecimalTextField predialAr;
	BigDecimalTextField totalDeduccionesAr;
	BigDecimalTextField ingresosAcumulablesAr;

	BigDecimalTextField pagosProvisionalesAr;
	BigDecimalTextField isrRetenidoAr;

	/**
	 * Determinación fields. computeTotals writes all of them, and buildDeterminacionPanel restores
	 * them from the saved record. None of them is editable and none triggers a recalculation.
	 */
	BigDecimalTextField ingresosAcumulablesDet;
	BigDecimalTextField deduccionesPersonalesDet;
	BigDecimalTextField baseGravable;
	BigDecimalTextField limiteInferior;
	BigDecimalTextField baseExcedente;
	BigDecimalTextField porcentajeExcedente;
	BigDecimalTextField excedente;
	BigDecimalTextField cuotaFija;
	BigDecimalTextField isrDeterminado;
	BigDecimalTextField pagosProvisionalesDet;
	BigDecimalTextField isrRetenidoDet;
	/**
	 * After computeTotals at most one of isrACargo and isrAFavor is non-zero, and both are zero
	 * when the balance is exactly zero.
	 */
	BigDecimalTextField isrACargo;
	BigDecimalTextField isrAFavor;
	BigDecimalTextField subsidioEmpleoDet;
	BigDecimalTextField otrosAcreditamientosDet;
	/**
	 * What remains of the ISR a cargo after subsidio and otros acreditamientos are applied. It is
	 * zero whenever the balance is a favor.
	 */
	BigDecimalTextField isrCantidadAPagar;

	@Override
	public String getTitle() {
		return "Impuestos » Determinación Anual";
	}

	@Override
	public String getDescription() {
		return "Realiza la determinación anual directo de los CFDI's";
	}

	/**
	 * Builds the year selector and the action buttons. Calculation results are shown in
	 * contentPanel below them.
	 */
	@Override
	protected JComponent createFormContent() {
		// The items added below are Integer objects. That is why every reader casts the selection
		// to Number instead of parsing text.
		yearComboBox = GuiUtils.createAutocompletionComboBox();
		// The clock is read once, when the form is built. A session that stays open into a new
		// year does not list that year until the form is created again.
		YearMonth now = YearMonth.now();
		final int currentYear = now.getYear();
		// IntStream.range excludes its upper bound, hence currentYear + 1. In year Y the list
		// holds 2014 through Y, and the reverse sort puts Y at the top.
		final int firstYear = 2014;
		// Years run from 2014 to the current year, newest first.
		IntStream.range(firstYear, currentYear + 1).boxed().sorted(Comparator.reverseOrder()).forEach(i -> {
			yearComboBox.addItem(i);
		});
		// Through June the previous year stays preselected, so a run in month 5 of year Y opens
		// Y-1. This selection happens before the listener is added, so it does not trigger a
		// rebuild.
		yearComboBox.setSelectedItem(now.getMonthValue() <= Month.JUNE.getValue() ? currentYear - 1 : currentYear);

		// Components
		JPanel actionsPanel = new JPanel(new MigLayout("insets 0", "[]15[]5[]5[][fill,grow]", "[]5[fill,grow]"));
		actionsPanel.add(yearComboBox);
		// Each action is given this panel. The buttons are created once and survive every year
		// rebuild, since only contentPanel is replaced.
		actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CalcularAction2(this))));
		actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarImpuestosAction(this))));
		// The wrap after the last button ends the first layout row, so contentPanel starts on the
		// second row.
		actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintAction4(this))), "wrap");
		// contentPanel has to exist before reloadData or the year listener run, because both clear
		// it and add to it without a null check.
		this.contentPanel = new JPanel(new BorderLayout());
		actionsPanel.add(contentPanel, "span, grow");

		// Listeners
		yearComboBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				try {
					// The content is removed first. If building throws, the panel stays empty and
					// the error is shown in a dialog.
					contentPanel.removeAll();
					contentPanel.setLayout(new BorderLayout());
					contentPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
					// updateUI refreshes the panel after its children were swapped, so the new
					// tabs are shown without resizing the window.
					contentPanel.updateUI();
				} catch (Exception ex) {
					// The stack trace goes to standard error, and the user sees the text that
					// CatalogConstants.errorMessage builds from the exception.
					ex.printStackTrace();
					JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		return actionsPanel;
	}

	/**
	 * Resets calculoId before rebuilding. The tabs then pick up the stored calculation of the
	 * selected year, if any. When annual processing is disabled, the year selector is locked and
	 * the content stays empty.
	 */
	@Override
	protected void reloadData() {
		// Without a selected company the selector is disabled and, further down, no content is
		// built, so the panel stays empty.
		yearComboBox.setEnabled(getSessionContext().hasCompanySelected());
		// Reset first so that an id from the previous company or year can never receive the next
		// save. buildTabbedPane sets it again when a record exists.
		this.calculoId = 0;
		// The layout is replaced along with the children, in the same way as in the year listener.
		contentPanel.removeAll();
		contentPanel.setLayout(new BorderLayout());
		if (getSessionContext().hasCompanySelected()) {
			contentPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
		}
		// Called on both branches, so clearing the content when no company is selected is also
		// shown at once.
		contentPanel.updateUI();
	}

	/**
	 * Each flag reads one configuration key. The "nothing configured" message appears only when
	 * the five regime flags checked below are all off.
	 */
	private JComponent buildContentOrMessage() {
		// The flags are read again on every rebuild, so a configuration change shows up on the
		// next reload or year change without creating the panel again. The other methods trust
		// these fields and never query the configuration themselves.
		this.hasSueldos = getCatalogoDao().existePorClave("__330__");
		this.hasActividadEmpresarial = getCatalogoDao().existePorClave("__331__");
		this.hasServiciosProfesionales = getCatalogoDao().existePorClave("__335__");
		this.hasArrendamiento = getCatalogoDao().existePorClave("__333__");
		this.hasOtrosIngresos = getCatalogoDao().existePorClave("__360__");
		this.hasIncorporacionFiscal = getCatalogoDao().existePorClave("__332__");

		// Example: when only the Arrendamiento key is present, this condition is false and the
		// tabs are Arrendamiento plus Determinación.
		if (!hasSueldos && !hasActividadEmpresarial && !hasServiciosProfesionales && !hasArrendamiento && !hasIncorporacionFiscal) {
			// On this path no fields are created and calculoId is not touched.
			final JPanel panel = new JPanel(new MigLayout());
			panel.add(GuiUtils.createBoldSizedLabel("No tiene configurado ningún ingreso", 20), "gapleft 50, gaptop 50");
			return panel;
		}
		return buildTabbedPane();
	}

	/**
	 * Loads the saved calculation for the selected year and builds the tabs from it. The
	 * Determinación tab is always present and always comes last.
	 */
	private JComponent buildTabbedPane() {
		// A new tabbed pane is built on every rebuild, so the first tab is selected again after
		// each year change.
		final JideTabbedPane tabbedPane = new JideTabbedPane();
		tabbedPane.setTabShape(JideTabbedPane.SHAPE_WINDOWS);
		// The year is read when the tabs are built. Every later computation reads the combo again,
		// and since a year change always rebuilds, the tabs and the combo stay on the same year.
		final int year = ((Number) yearComboBox.getSelectedItem()).intValue();

		// Only the first match is used, and its id becomes calculoId for later updates.
		final List<CalculoImpuestosDto> savedCalculos = getCatalogoDao().calcularImpuestos(CollectionUtils.toList(
				FilterFactory.eq("e.tipo", "A"),
				FilterFactory.eq("e.aplicapara", "Persona Física"),
				FilterFactory.eq("e.anio", year)));

		// With no saved calculation, savedJson stays null, and the builders leave every field
		// empty until Calcular is run.
		JSONObject savedJson = null;
		// The lists are cleared before the record is read. Retentions of the year shown before are
		// then never saved into this year's record.
		retencionesActividad = null;
		retencionesServicios = null;
		retencionesArrendamiento = null;
		retencionesRif = null;
		if (savedCalculos.size() > 0) {
			// With a record present savedJson is non-null, so each builder sets every one of its
			// fields from it. A key missing from the record yields whatever getJsonBigDecimal
			// returns for a missing key.
			savedJson = VentaJsonUtils.parseJsonOrEmpty(savedCalculos.get(0).getValores());
			this.calculoId = savedCalculos.get(0).getId();
		} else {
			this.calculoId = 0;
		}

		// Each builder assigns the fields of its own regime. A regime whose flag is false does not
		// get new fields, so they stay null or keep the objects of an earlier build. sumFields
		// skips null references, and computeTotals reads only flagged regimes.
		if (hasSueldos) {
			tabbedPane.addTab("Sueldos y Salarios", null, createScrollPane(buildSueldosPanel(savedJson)), "Resumen de ingresos por sueldos y salarios");
		}
		if (hasActividadEmpresarial) {
			tabbedPane.addTab("Actividad Empresarial", null, createScrollPane(buildActividadPanel(savedJson)), "Resumen de ingresos por actividad empresarial");
		}
		if (hasServiciosProfesionales) {
			tabbedPane.addTab("Servicios Profesionales", null, createScrollPane(buildServiciosPanel(savedJson)), "Resumen de ingresos por servicios profesionales");
		}
		if (hasArrendamiento) {
			tabbedPane.addTab("Arrendamiento", null, createScrollPane(buildArrendamientoPanel(savedJson)), "Resumen de ingresos por arrendamiento");
		}
		if (hasIncorporacionFiscal) {
			tabbedPane.addTab("Incorporación Fiscal", null, createScrollPane(buildRifPanel(savedJson)), "Resumen de ingresos por RIF");
		}
		// Built unconditionally, so the Determinación fields always exist when computeTotals
		// writes them.
		tabbedPane.addTab("Determinación", null, createScrollPane(buildDeterminacionPanel(savedJson)), "Cálculo del impuesto anual");

		return tabbedPane;
	}

	private JPanel buildSueldosPanel(JSONObject savedJson) {
		final JPanel panel = new JPanel();

		return panel;
	}

	/**
	 * The columns are a 400-pixel label, a 120-pixel amount (fixed by "!") and a free column for
	 * buttons. Separators span the first two columns.
	 */
	private JPanel buildActividadPanel(JSONObject savedJson) {
		final JPanel panel = new JPanel(new MigLayout("insets 10", "[400!]5[120!]5[]"));

		// One DelegatingAction instance is shared by every editable row of this tab and is bound
		// to their ENTER key in addFieldRow.
		final DelegatingAction listener = new DelegatingAction(this);

		// Each factory is called once per row with that row's label. Only the DetallesPagoAction
		// factory passes the label on; the others open the same view for every row of this regime.
		final Function<String, Action> labelActionWithActividad = (label
				-> new DetallesPagoAction(this, "Actividad Empresarial", label));
		final Function<String, Action> labelActionWithActividadCambios = (label-> new ConceptoDetailsAction(this, "Actividad Empresarial"));
		final Function<String, Action> labelActionWithActividadNomina = (label
				-> new DetallesNominaAction(this, "Actividad Empresarial"));
		final Function<String, Action> labelActionWithActividadNomina2 = (label
				-> new ConceptoDetailAction(this, "Actividad Empresarial"));
		final Function<String, Action> labelActionWithActividadRetenciones = (label
				-> new DetallesRetencionesAction(this, "Actividad Empresarial"));
		final Function<String, Action> labelActionWithActividadRetenciones2 = (label
				-> new TxtExportAction(this, "Actividad Empresarial"));

		// Ingresos
		panel.add(new JXTitledSeparator("Ingresos"), "span 2, growx, wrap");
		// Editable rows here (otros ingresos, exentos, contribuciones, impuesto local,
		// depreciation, otras deducciones, pérdidas) are the only user inputs. The rest are filled
		// by loading or by recalculation.
		ingresosPropActNac = addFieldRow(panel,"Ingresos Prop de la Act Nac", false, false, listener, null);
		ingresosPropActExt = addFieldRow(panel,"Ingresos Prop de la Act Ext", false, false, listener, null);
		// Editable, so ENTER here runs the shared listener. The typed value survives later loads
		// because the loader never assigns this field.
		otrosIngresos = addFieldRow(panel,"Otros Ingresos", false, true, listener, null);

		ingresosExentos = addFieldRow(panel,"Ingresos Exentos", false, true, listener, null);
		// Bold rows get blue text and mark derived totals; this one is never typed.
		totalIngresos = addFieldRow(panel,"Total de Ingresos", true, false, listener, null);

		// Deducciones
		panel.add(new JXTitledSeparator("Deducciones Autorizadas"), "span 2, growx, wrap");
		panel.add(createBoldLabel("Gastos"), "span 2, gapleft 30, growx, wrap");
		// The label is also the egresos key in loadCalculoDirectoAnual and is passed to
		// DetallesPagoAction. A change of label here has to be made in the loader too, or the row
		// is loaded as ZERO.
		descuentosNacionales = addFieldRow(panel,"Descuentos y Devoluciones S/Ventas Nacionales", false, false, listener, labelActionWithActividad);
		descuentosExtranjeros = addFieldRow(panel,"Descuentos y Devoluciones S/Ventas Extranjeras", false, false, listener, labelActionWithActividad);
		comprasNacionales = addFieldRow(panel,"Compras Nacionales", false, false, listener, labelActionWithActividad);
		comprasExtranjeras = addFieldRow(panel,"Compras Extranjeras", false, false, listener, labelActionWithActividad);
		perdidasIncobrables = addFieldRow(panel,"Pérdidas por Créditos Incobrables", false, false, listener, labelActionWithActividad);
		aportacionesSar = addFieldRow(panel,"Aportaciones SAR e Infonavit", false, false, listener, labelActionWithActividad);
		cuotasImss = addFieldRow(panel,"Cuotas al IMSS", false, false, listener, labelActionWithActividad);
		sueldosAsimilables = addFieldRow(panel,"Sueldos/Asimilables a Otros Trabajadores", false, false, listener, labelActionWithActividad);
		sueldosCapDif = addFieldRow(panel,"Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores", false, false, listener, labelActionWithActividad);
		maniobrasFletes = addFieldRow(panel,"Maniobras, Empaques y Fletes en el Campo", false, false, listener, labelActionWithActividad);
		viaticos = addFieldRow(panel,"Viáticos y Gastos de Viaje", false, false, listener, labelActionWithActividad);
		interesesDevengados = addFieldRow(panel,"Intereses Devengados a Cargo e Intereses Moratorios", false, false, listener, labelActionWithActividad);
		honorarios = addFieldRow(panel,"Honorarios", false, false, listener, labelActionWithActividad);
		regalias = addFieldRow(panel,"Regalías y asistencia técnica", false, false, listener, labelActionWithActividad);
		usoGoceBienes = addFieldRow(panel,"Uso o goce temporal de bienes", false, false, listener, labelActionWithActividad);
		seguros = addFieldRow(panel,"Seguros y Fianzas", false, false, listener, labelActionWithActividad);
		fletes = addFieldRow(panel,"Fletes y Acarreos", false, false, listener, labelActionWithActividad);
		combustibles = addFieldRow(panel,"Combustibles y Lubricantes", false, false, listener, labelActionWithActividad);
		// This row has no button because no factory is passed. Contribuciones is a user input that
		// the loader never fills.
		contribuciones = addFieldRow(panel,"Contribuciones Pagadas Excepto ISR, IETU, IMPAC, IVA e IEPS", false, true, listener, null);
		impuestoLocal = addFieldRow(panel,"Impuesto Local sobre Actividades Empresariales", false, true, listener, null);
		pagosAutomoviles = addFieldRow(panel,"Pagos por el Uso o Goce Temporal de Automóviles", false, false, listener, labelActionWithActividad);
		// Uses the ConceptoDetailsAction factory, which ignores the row label and only passes the
		// regime.
		montoPagosExentos = addFieldRow(panel,"Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador", false, false, listener, labelActionWithActividadCambios);
		// The 47% and 53% rows each have their own factory, and neither passes the row label on.
		deducible47 = addFieldRow(panel,"Monto Deducible al 47% (Ingresos Exentos para el Trabajador)", false, false, listener, labelActionWithActividadNomina);
		deducible53 = addFieldRow(panel,"Monto Deducible al 53% (Ingresos Exentos para el Trabajador)", false, false, listener, labelActionWithActividadNomina2);
		consumoRestaurantes = addFieldRow(panel,"Consumo en Restaurantes", false, false, listener, labelActionWithActividad);
		otrosGastos = addFieldRow(panel,"Otros Gastos", false, false, listener, labelActionWithActividad);
		vehiculosElectricos = addFieldRow(panel,"Uso o Goce de Vehículos Eléctricos, Híbridos o de Hidrógeno", false, false, listener, labelActionWithActividad);

		panel.add(createBoldLabel("Deducción Fiscal en el Ejercicio"), "span 2, gapleft 30, growx, wrap");
		// The depreciation and inversion rows are editable and have no button. The loader never
		// sets them, so their typed values feed every later deducciones autorizadas sum.
		construccionesFiscal = addFieldRow(panel,"Construcciones", false, true, listener, null);
		maquinariaFiscal = addFieldRow(panel,"Maquinaria y Equipo", false, true, listener, null);
		mobiliarioFiscal = addFieldRow(panel,"Mobiliario y Equipo de Oficina", false, true, listener, null);
		equipoAutomovilesFiscal = addFieldRow(panel,"Equipo de Transporte Automóviles", false, true, listener, null);
		equipoOtrosFiscal = addFieldRow(panel,"Equipo de Transporte Otros", false, true, listener, null);
		otrasInversionesFiscal = addFieldRow(panel,"Otras Inversiones en Activos Fijos", false, true, listener, null);
		gastosDiferidos = addFieldRow(panel,"Gastos, Cargos Diferidos y Erogaciones en Periodos Preoperativos", false, true, listener, null);
		adaptacionFiscal = addFieldRow(panel,"Adaptación e Instalaciones para Personas con Capacidades Diferentes", false, true, listener, null);

		panel.add(createBoldLabel("Deducción Inmediata en el Ejercicio"), "span 2, gapleft 30, growx, wrap");
		construccionesInmediatas = addFieldRow(panel,"Construcciones", false, true, listener, null);
		maquinariaInmediata = addFieldRow(panel,"Maquinaria y Equipo", false, true, listener, null);
		mobiliarioInmediato = addFieldRow(panel,"Mobiliario y Equipo de Oficina", false, true, listener, null);
		equipoAutomovilesInmediato = addFieldRow(panel,"Equipo de Transporte Automóviles", false, true, listener, null);
		equipoOtrosInmediato = addFieldRow(panel,"Equipo de Transporte Otros", false, true, listener, null);
		otrasInversionesInmediatas = addFieldRow(panel,"Otras Inversiones en Activos Fijos", false, true, listener, null);
		adaptacionInmediata = addFieldRow(panel,"Adaptación e Instalaciones para Personas con Capacidades Diferentes", false, true, listener, null);
		inmueblesHistoricos = addFieldRow(panel,"Inversiones en Inmuebles Considerados Históricos", false, true, listener, null);

		// Bold, read-only total of the gastos plus the deducción fiscal and inmediata rows.
		deduccionesAutorizadas = addFieldRow(panel,"Deducciones Autorizadas", true, false, listener, null);
		// Editable on screen, but loadCalculoDirectoAnual overwrites it with the service's otros
		// egresos.
		otrasDeducciones = addFieldRow(panel,"Otras Deducciones", false, true, listener, null);
		totalDeducciones = addFieldRow(panel,"Total de Deducciones", true, false, listener, null);

		// Resultados Fiscales
		panel.add(new JXTitledSeparator("Resultado Fiscal"), "span 2, growx, wrap");
		utilidadFiscal = addFieldRow(panel,"Utilidad Fiscal", true, false, listener, null);
		// Read-only. Only the loader sets PTU, from the service value, and restoring from the
		// record brings it back.
		ptu = addFieldRow(panel,"PTU Pagada en el Ejercicio", false, false, listener, null);
		// Editable and never loaded from the service, so pérdidas fiscales typed here carry into
		// every later recalculation and load.
		perdidasFiscales = addFieldRow(panel,"Pérdidas Fiscales Ejercicios Anteriores", false, true, listener, null);
		// Not bold even though it is derived. This is the value that computeTotals adds into the
		// combined annual base.
		utilidadGravable = addFieldRow(panel,"Utilidad Gravable", false, false, listener, null);

		panel.add(new JXTitledSeparator("Pagos Provisionales"), "span 2, growx, wrap");
		// Pagos provisionales are read-only and have no detail button.
		pagosProvisionales = addFieldRow(panel,"Pagos Provisionales en el Ejercicio", false, false, listener, null);
		panel.add(new JXTitledSeparator("Retenciones de ISR"), "span 2, growx, wrap");
		// The ISR retenido row gets two buttons, one from each retention factory.
		isrRetenido = addFieldRow(panel,"ISR Retenido Durante el Ejercicio", false, false, listener, labelActionWithActividadRetenciones, labelActionWithActividadRetenciones2);

		// The auxiliary rows take no action and are not editable. They are filled only by loading
		// or from the saved record, and they are only used in computeTotals.
		panel.add(new JXTitledSeparator("Auxiliares (no aparecen en la declaración)"), "span 2, growx, wrap");
		deduccionesPersonales = addFieldRow(panel,"Deducciones Personales", false, false, null, null);
		subsidioEmpleo = addFieldRow(panel,"Subsidio al Empleo", false, false, null, null);
		otrosAcreditamientos = addFieldRow(panel,"Otros Acreditamientos", false, false, null, null);

		if (savedJson != null) {
			// Both the current key and "actEmpIngresosAcumulables" feed this field. A record
			// written under either key still shows its ingresos nacionales.
			ingresosPropActNac.setValue(bgAdd(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpIngresosPropiosActividadNac"),
					CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpIngresosAcumulables")));
			// Each key below must match the key that buildJsonValues writes for the same field. A
			// mismatched key leaves the field with getJsonBigDecimal's value for a missing key.
			ingresosPropActExt.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpIngresosPropiosActividadExt"));
			otrosIngresos.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpOtrosIngresos"));
			ingresosExentos.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpIngresosExentos"));
			totalIngresos.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpTotalIngresos"));

			descuentosNacionales.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosDevolucionesNacional"));
			descuentosExtranjeros.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosDevolucionesExtranjero"));
			comprasNacionales.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosComprasNacional"));
			comprasExtranjeras.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosComprasExtranjero"));
			perdidasIncobrables.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosCreditosIncobrables"));
			aportacionesSar.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosAportacionesSar"));
			cuotasImss.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosCuotasImss"));
			sueldosAsimilables.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosSueldosAsimilables"));
			sueldosCapDif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosSueldosCapDif"));
			maniobrasFletes.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosManiobrasFletesCampo"));
			viaticos.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosGastosViajes"));
			interesesDevengados.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosInteresesMoratorios"));
			honorarios.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosHonorarios"));
			regalias.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosRegalias"));
			usoGoceBienes.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosUsoGoceBienes"));
			seguros.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosSegurosFianzas"));
			fletes.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosFletesAcarreos"));
			combustibles.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosCombustibles"));
			// The key is spelled with "Imac", as buildJsonValues writes it.
			contribuciones.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosContribucionesPagadasExceptoIsrIetuImacIvaIeps"));
			impuestoLocal.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosImpuestoLocalSobreAe"));
			pagosAutomoviles.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosUsoGoceTemporalAutomoviles"));
			montoPagosExentos.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosIngresosExentosTrabajadores"));
			deducible47.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosDeducible47SobreIngresosExentos"));
			deducible53.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosDeducible53SobreIngresosExentos"));
			consumoRestaurantes.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosConsumoRestaurantes"));
			otrosGastos.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosOtrosGastos"));

			// Like the other gastos, this value is restored exactly as saved and is not recomputed
			// during the build.
			vehiculosElectricos.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedGastosUsoGoceVehiculosElectricosHibridosHidrogeno"));

			construccionesFiscal.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedFisEjeConstrucciones"));
			maquinariaFiscal.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedFisEjeMaquinariaEquipo"));
			mobiliarioFiscal.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedFisEjeMobiliarioOficina"));
			equipoAutomovilesFiscal.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedFisEjeEquipoTransAutomoviles"));
			equipoOtrosFiscal.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedFisEjeEquipoTransOtros"));
			otrasInversionesFiscal.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedFisEjeOtrasInvActivosFijos"));
			gastosDiferidos.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedFisEjeGastosErogacionesPreOperativas"));
			adaptacionFiscal.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedFisEjeInstParaPersonasConCapDif"));

			construccionesInmediatas.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedInmEjeConstrucciones"));
			maquinariaInmediata.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedInmEjeMaquinariaEquipo"));
			mobiliarioInmediato.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedInmEjeMobiliarioOficina"));
			equipoAutomovilesInmediato.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedInmEjeEquipoTransAutomoviles"));
			equipoOtrosInmediato.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedInmEjeEquipoTransOtros"));
			otrasInversionesInmediatas.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedInmEjeOtrasInvActivosFijos"));
			adaptacionInmediata.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedInmEjeInstParaPersonasConCapDif"));
			inmueblesHistoricos.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDedInmEjeInvInmueblesHistoricos"));

			deduccionesAutorizadas.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDeduccionesAutorizadas"));
			otrasDeducciones.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpOtrasDeducciones"));
			totalDeducciones.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpTotalDeducciones"));

			utilidadFiscal.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpUtilidadFiscal"));
			ptu.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpPtu"));
			perdidasFiscales.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpPerdidasFiscalesEjeAnteriores"));
			// Utilidad gravable is restored as saved, not recomputed from the fields above, so it
			// shows the last saved result.
			utilidadGravable.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpUtilidadGravable"));
			pagosProvisionales.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpPagosProvisionales"));
			isrRetenido.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpIsrRetenido"));

			deduccionesPersonales.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpDeduccionesPersonales"));
			subsidioEmpleo.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpSubsidio"));
			otrosAcreditamientos.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "actEmpOtrosAcrditamientos"));

			//Actividad retenciones
			if (savedJson.has("actEmpRetList")) {
				retencionesActividad = new ArrayList<>();
				JSONObject retJson = savedJson.getJSONObject("actEmpRetList");
				// org.json does not guarantee key order, so the list is sorted by the DTO's
				// natural ordering once it is filled.
				for (String rfcKey : retJson.keySet()) {
					CalculoDirectoAnualRetencionDto ret = new CalculoDirectoAnualRetencionDto(
							retJson.getJSONObject(rfcKey).getString("c"), rfcKey);
					ret.setImporte(retJson.getJSONObject(rfcKey).getBigDecimal("i"));
					ret.setRetencion(retJson.getJSONObject(rfcKey).getBigDecimal("r"));
					retencionesActividad.add(ret);
				}
				Collections.sort(retencionesActividad);
			}
		}
		return panel;
	}


	/**
	 * Recomputes the Actividad Empresarial chain after an ENTER on an editable field, then saves
	 * through computeTotals. It does nothing while calculoId is 0, so edits only take effect once
	 * a calculation has been loaded or computed. Example: ingresos 500,000 minus exentos 20,000
	 * gives 480,000. Deducciones of 300,000 give a utilidad fiscal of 180,000. PTU of 10,000 and
	 * pérdidas of 30,000 then leave 140,000 gravable.
	 */
	final void recalculateActividad() {
		if (calculoId == 0) {return;}

		// bgDel subtracts the second sum from the first. Empty fields count as zero through
		// sumFields, so a tab that was never loaded gives a total of zero.
		totalIngresos.setValue(bgDel(
				sumFields(ingresosPropActNac, ingresosPropActExt, otrosIngresos),
				sumFields(ingresosExentos)));

		// The depreciation and inversion rows are user-entered and are part of deducciones
		// autorizadas. Otras deducciones are kept apart and added only in the total.
		deduccionesAutorizadas.setValue(sumFields(
				descuentosNacionales, descuentosExtranjeros, comprasNacionales, comprasExtranjeras,
				perdidasIncobrables, aportacionesSar, cuotasImss,sueldosAsimilables, sueldosCapDif,
				maniobrasFletes, viaticos, interesesDevengados, honorarios, regalias, usoGoceBienes,
				seguros, fletes, combustibles, contribuciones, impuestoLocal,
				pagosAutomoviles, deducible47, deducible53, consumoRestaurantes,
				otrosGastos, vehiculosElectricos, construccionesFiscal, maquinariaFiscal, mobiliarioFiscal,
				equipoAutomovilesFiscal, equipoOtrosFiscal, otrasInversionesFiscal, gastosDiferidos, adaptacionFiscal,
				construccionesInmediatas, maquinariaInmediata, mobiliarioInmediato, equipoAutomovilesInmediato, equipoOtrosInmediato,
				otrasInversionesInmediatas, adaptacionInmediata, inmueblesHistoricos));

		// montoPagosExentos is not in the sum above. Only deducible47 and deducible53 stand for
		// the exempt payments in deducciones autorizadas.
		totalDeducciones.setValue(sumFields(deduccionesAutorizadas, otrasDeducciones));

		// Each step reads the field written by the step before, so the order ingresos →
		// deducciones → utilidad fiscal → utilidad gravable must be kept.
		utilidadFiscal.setValue(bgDel(sumFields(totalIngresos), sumFields(totalDeducciones)));
		// Nothing clamps the result at zero. A loss shows as a negative utilidad gravable and then
		// lowers the combined base in computeTotals.
		utilidadGravable.setValue(bgDel(sumFields(utilidadFiscal), sumFields(ptu),sumFields(perdidasFiscales)));

		// computeTotals saves the record and shows a completion dialog, so every ENTER on an
		// editable field of this tab writes to storage.
		computeTotals();
	}

	/**
	 * Same layout as the Actividad tab, but with the Servicios Profesionales gastos and no
	 * Deducción Fiscal or Inmediata sections.
	 */
	private JPanel buildServiciosPanel(JSONObject savedJson) {
		final JPanel panel = new JPanel(new MigLayout("insets 10", "[400!]5[120!]5[]"));

		// All Servicios rows share a single ForwardActionB instance for ENTER.
		final ForwardActionB listener = new ForwardActionB(this);

		// These factories pass Servicios Profesionales as the regime. Only the DetallesPagoAction
		// factory uses the row label.
		final Function<String, Action> labelActionWithActividad = (label
				-> new DetallesPagoAction(this, "Servicios Profesionales", label));
		final Function<String, Action> labelActionWithActividadCambios = (label-> new ConceptoDetailsAction(this, "Servicios Profesionales"));
		final Function<String, Action> labelActionWithActividadNomina = (label
				-> new DetallesNominaAction(this, "Servicios Profesionales"));
		final Function<String, Action> labelActionWithActividadNomina2 = (label
				-> new ConceptoDetailAction(this, "Servicios Profesionales"));
		final Function<String, Action> labelActionWithActividadRetenciones = (label
				-> new DetallesRetencionesAction(this, "Servicios Profesionales"));
		final Function<String, Action> labelActionWithActividadRetenciones2 = (label
				-> new TxtExportAction(this, "Servicios Profesionales"));

		// Ingresos
		panel.add(new JXTitledSeparator("Ingresos"), "span 2, growx, wrap");
		// The service supplies only ingresos acumulables for this regime. Otros and exentos are
		// typed by the user.
		ingresosAcumulablesSp = addFieldRow(panel,"Ingresos Acumulables", false, false, listener, null);
		otrosIngresosSp = addFieldRow(panel,"Otros Ingresos", false, true, listener, null);
		ingresosExentosSp = addFieldRow(panel,"Ingresos Exentos", false, true, listener, null);
		totalIngresosSp = addFieldRow(panel,"Total de Ingresos", true, false, listener, null);

		panel.add(new JXTitledSeparator("Deducciones Autorizadas"), "span 2, growx, wrap");
		panel.add(createBoldLabel("Gastos"), "span 2, gapleft 30, growx, wrap");
		sueldosCapDifSp = addFieldRow(panel,"Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores", false, false, listener, labelActionWithActividad);
		sueldosAsimilablesSp = addFieldRow(panel,"Sueldos/Asimilables a Otros Trabajadores", false, false, listener, labelActionWithActividad);
		// Editable like the other user-entered gastos. The service loader never assigns
		// contribuciones, impuesto local or desastres naturales.
		contribucionesSp = addFieldRow(panel,"Contribuciones pagadas excepto ISR, IETU, IVA", false, true, listener, null);
		segurosSp = addFieldRow(panel,"Seguros y Fianzas", false, false, listener, labelActionWithActividad);
		viaticosSp = addFieldRow(panel,"Viáticos y Gastos de Viaje", false, false, listener, labelActionWithActividad);
		gasolinaSp = addFieldRow(panel,"Gasolina y Mantenimiento de Transporte", false, false, listener, labelActionWithActividad);
		aportacionesSarSp = addFieldRow(panel,"Aportaciones SAR e Infonavit", false, false, listener, labelActionWithActividad);
		cuotasImssSp = addFieldRow(panel,"Cuotas al IMSS", false, false, listener, labelActionWithActividad);
		impuestoLocalSp = addFieldRow(panel,"Impuesto Local sobre Servicios Profesionales", false, true, listener, null);
		desastresNaturalesSp = addFieldRow(panel,"Gastos por Consecuencia de Desastres Naturales", false, true, listener, null);
		pagosAutomovilesSp = addFieldRow(panel,"Pagos por el Uso o Goce Temporal de Automóviles", false, false, listener, labelActionWithActividad);
		// Shown and saved, but left out of the Servicios deducciones autorizadas sum.
		montoPagosExentosSp = addFieldRow(panel,"Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador", false, false, listener, labelActionWithActividadCambios);
		deducible47Sp = addFieldRow(panel,"Monto Deducible al 47% (Ingresos Exentos para el Trabajador)", false, false, listener, labelActionWithActividadNomina);
		deducible53Sp = addFieldRow(panel,"Monto Deducible al 53% (Ingresos Exentos para el Trabajador)", false, false, listener, labelActionWithActividadNomina2);
		consumoRestaurantesSp = addFieldRow(panel,"Consumo en Restaurantes", false, false, listener, labelActionWithActividad);
		gastosGeneralesSp = addFieldRow(panel,"Compras y Gastos Generales", false, false, listener, labelActionWithActividad);

		// Bold total. It has no depreciation part, because this tab has no deducción fiscal or
		// inmediata rows.
		deduccionesAutorizadasSp = addFieldRow(panel,"Deducciones Autorizadas", true, false, listener, null);
		otrasDeduccionesSp = addFieldRow(panel,"Otras Deducciones", false, true, listener, null);
		totalDeduccionesSp = addFieldRow(panel,"Total de Deducciones", true, false, listener, null);

		// Resultados Fiscales
		panel.add(new JXTitledSeparator("Resultado Fiscal"), "span 2, growx, wrap");
		utilidadFiscalSp = addFieldRow(panel,"Utilidad Fiscal", true, false, listener, null);
		// PTU is loaded from the service only and is read-only on screen.
		ptuSp = addFieldRow(panel,"PTU Pagada en el Ejercicio", false, false, listener, null);
		perdidasFiscalesSp = addFieldRow(panel,"Pérdidas Fiscales Ejercicios Anteriores", false, true, listener, null);
		utilidadGravableSp = addFieldRow(panel,"Utilidad Gravable", false, false, listener, null);

		panel.add(new JXTitledSeparator("Pagos Provisionales"), "span 2, growx, wrap");
		pagosProvisionalesSp = addFieldRow(panel,"Pagos Provisionales en el Ejercicio", false, false, listener, null);
		panel.add(new JXTitledSeparator("Retenciones de ISR"), "span 2, growx, wrap");
		// Two buttons, as on the Actividad tab: the retention detail and the TXT export.
		isrRetenidoSp = addFieldRow(panel,"ISR Retenido Durante el Ejercicio", false, false, listener, labelActionWithActividadRetenciones, labelActionWithActividadRetenciones2);

		panel.add(new JXTitledSeparator("Auxiliares (no aparecen en la declaración)"), "span 2, growx, wrap");
		deduccionesPersonalesSp = addFieldRow(panel,"Deducciones Personales", false, false, null, null);
		subsidioSp = addFieldRow(panel,"Subsidio al Empleo", false, false, null, null);
		otrosAcreditamientosSp = addFieldRow(panel,"Otros Acreditamientos", false, false, null, null);

		if (savedJson != null) {
			// Keys carry the servProf prefix and must match the keys buildJsonValues writes.
			ingresosAcumulablesSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfIngresosAcumulables"));
			otrosIngresosSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfOtrosIngresos"));
			ingresosExentosSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfIngresosExentos"));
			totalIngresosSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfTotalIngresos"));

			sueldosCapDifSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosSueldosCapDif"));
			sueldosAsimilablesSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosSueldosAsimilables"));
			// This key ends in "IsrIetuIva", unlike the Actividad and Rif keys, in line with the
			// shorter label of this row.
			contribucionesSp.setValue(
					CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosContribucionesPagadasExceptoIsrIetuIva"));
			segurosSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosSegurosFianzas"));
			viaticosSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosGastosViajes"));
			gasolinaSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosGasolinaMantoTransporte"));
			aportacionesSarSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosAportacionesSar"));
			cuotasImssSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosCuotasImss"));
			impuestoLocalSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosImpuestoLocalSobreSp"));
			desastresNaturalesSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosDesastresNaturales"));
			pagosAutomovilesSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosUsoGoceTemporalAutomoviles"));
			montoPagosExentosSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosIngresosExentosTrabajadores"));
			deducible47Sp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosDeducible47SobreIngresosExentos"));
			deducible53Sp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosDeducible53SobreIngresosExentos"));
			consumoRestaurantesSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosConsumoRestaurantes"));
			gastosGeneralesSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDedGastosGastosGenerales"));

			deduccionesAutorizadasSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDeduccionesAutorizadas"));
			otrasDeduccionesSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfOtrasDeducciones"));
			totalDeduccionesSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfTotalDeducciones"));

			utilidadFiscalSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfUtilidadFiscal"));
			ptuSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfPtu"));
			perdidasFiscalesSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfPerdidasFiscalesEjeAnteriores"));
			utilidadGravableSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfUtilidadGravable"));
			pagosProvisionalesSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfPagosProvisionales"));
			isrRetenidoSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfIsrRetenido"));

			deduccionesPersonalesSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfDeduccionesPersonales"));
			subsidioSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfSubsidio"));
			otrosAcreditamientosSp.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "servProfOtrosAcrditamientos"));

			//Retenciones
			if (savedJson.has("servProfRetList")) {
				retencionesServicios = new ArrayList<>();
				JSONObject retJson = savedJson.getJSONObject("servProfRetList");
				for (String rfcKey : retJson.keySet()) {
					CalculoDirectoAnualRetencionDto ret = new CalculoDirectoAnualRetencionDto(
							retJson.getJSONObject(rfcKey).getString("c"), rfcKey);
					ret.setImporte(retJson.getJSONObject(rfcKey).getBigDecimal("i"));
					ret.setRetencion(retJson.getJSONObject(rfcKey).getBigDecimal("r"));
					retencionesServicios.add(ret);
				}
				Collections.sort(retencionesServicios);
			}
		}
		return panel;
	}

	/**
	 * Same chain as recalculateActividad, using the smaller set of Servicios Profesionales gastos.
	 * There is no depreciation section, and it is a no-op while calculoId is 0.
	 */
	final void recalculateServicios() {
		if (calculoId == 0) {
			return;
		}

		// Example: acumulables 300,000 plus otros 10,000 minus exentos 5,000 gives a total of
		// 305,000.
		totalIngresosSp.setValue(bgDel(
				sumFields(ingresosAcumulablesSp, otrosIngresosSp),
				sumFields(ingresosExentosSp)));

		// Sums every Servicios gasto except montoPagosExentosSp. Otras deducciones is added only
		// in the next step.
		deduccionesAutorizadasSp.setValue(sumFields(
				sueldosCapDifSp, sueldosAsimilablesSp, contribucionesSp, segurosSp,
				viaticosSp, gasolinaSp, aportacionesSarSp, cuotasImssSp,
				impuestoLocalSp, desastresNaturalesSp, pagosAutomovilesSp,
				deducible47Sp, deducible53Sp,
				consumoRestaurantesSp, gastosGeneralesSp));

		// Example: autorizadas 120,000 plus otras 5,000 give total deducciones of 125,000. With
		// the total of 305,000 above, the utilidad fiscal is then 180,000.
		totalDeduccionesSp.setValue(sumFields(deduccionesAutorizadasSp, otrasDeduccionesSp));

		utilidadFiscalSp.setValue(bgDel(sumFields(totalIngresosSp), sumFields(totalDeduccionesSp)));
		// Three-way subtraction as in Actividad. A negative result is kept and lowers the combined
		// base.
		utilidadGravableSp.setValue(bgDel(sumFields(utilidadFiscalSp), sumFields(ptuSp),sumFields(perdidasFiscalesSp)));

		// Saves and shows the completion dialog, like every other recalculation.
		computeTotals();
	}

	/**
	 * Arrendamiento has only ingresos, ciega plus predial, the resulting acumulables, and pagos
	 * and retenido. Predial is its only editable input.
	 */
	private JPanel buildArrendamientoPanel(JSONObject savedJson) {
		final JPanel panel = new JPanel(new MigLayout("insets 10", "[400!]5[120!]5[]"));
		// ConsultarAction is bound to ENTER on the editable predial row of this tab.
		final ConsultarAction listener = new ConsultarAction(this);

		// This tab has only a retention detail button and no TXT export factory.
		final Function<String, Action> labelActionWithActividadRetenciones = (label
				-> new DetallesRetencionesAction(this, "Arrendamiento"));

		panel.add(new JXTitledSeparator("Ingresos"), "span 2, growx, wrap");
		// Filled from the service's ingresos acumulables for Arrendamiento. It is read-only.
		ingresosCobradosAr = addFieldRow(panel,"Ingresos Cobrados", false, false, listener, null);

		panel.add(new JXTitledSeparator("Deducciones Autorizadas"), "span 2, growx, wrap");
		// Read-only. Its value comes from the loader's percentage calculation or from the saved
		// record.
		deduccionCiegaAr = addFieldRow(panel,"Deducción Ciega", false, false, listener, null);
		predialAr = addFieldRow(panel,"Impuesto Predial", false, true, listener, null);
		totalDeduccionesAr = addFieldRow(panel,"Total de Deducciones", true, false, listener, null);

		// Resultados Fiscales
		panel.add(new JXTitledSeparator("Resultado"), "span 2, growx, wrap");
		// Bold total that computeTotals adds directly into the combined base. This regime has no
		// utilidad fiscal or PTU steps.
		ingresosAcumulablesAr = addFieldRow(panel,"Ingresos Acumulables", true, false, listener, null);

		panel.add(new JXTitledSeparator("Pagos Provisionales"), "span 2, growx, wrap");
		pagosProvisionalesAr = addFieldRow(panel,"Pagos Provisionales en el Ejercicio", false, false, listener, null);
		panel.add(new JXTitledSeparator("Retenciones de ISR"), "span 2, growx, wrap");
		// The retenido row has one button, built from the retention factory above.
		isrRetenidoAr = addFieldRow(panel,"ISR Retenido Durante el Ejercicio", false, false, listener, labelActionWithActividadRetenciones);

		if (savedJson != null) {
			// Keys use the arr prefix, except the retention list key.
			ingresosCobradosAr.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "arrIngresos"));
			deduccionCiegaAr.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "arrDeduccionCiega"));
			predialAr.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "arrDeduccionImpuestoPredial"));
			totalDeduccionesAr.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "arrTotalDeducciones"));
			ingresosAcumulablesAr.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "arrIngresosAcumulables"));
			pagosProvisionalesAr.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "arrPagosProvisionales"));
			isrRetenidoAr.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "arrIsrRetenido"));
			// The key is "arreRetList", not the "arr" prefix used above. buildJsonValues writes
			// the same spelling.
			if (savedJson.has("arreRetList")) {
				retencionesArrendamiento = new ArrayList<>();
				JSONObject retJson = savedJson.getJSONObject("arreRetList");
				for (String rfcKey : retJson.keySet()) {
					CalculoDirectoAnualRetencionDto ret = new CalculoDirectoAnualRetencionDto(
							retJson.getJSONObject(rfcKey).getString("c"), rfcKey);
					ret.setImporte(retJson.getJSONObject(rfcKey).getBigDecimal("i"));
					ret.setRetencion(retJson.getJSONObject(rfcKey).getBigDecimal("r"));
					retencionesArrendamiento.add(ret);
				}
				Collections.sort(retencionesArrendamiento);
			}
		}
		return panel;
	}

	/**
	 * Only predial is editable on this tab, so the ciega amount is taken as it stands. The loader
	 * recomputes it from ingresos; this method does not.
	 */
	final void recalculateArrendamiento() {
		if (calculoId == 0) {
			return;
		}

		// Example: ciega 35,000 and predial 5,000 give deducciones of 40,000. With cobrados of
		// 100,000 the acumulables become 60,000.
		totalDeduccionesAr.setValue(bgAdd(sumFields(deduccionCiegaAr), sumFields(predialAr)));
		// Must run after the line above, because it reads totalDeduccionesAr back from the field.
		ingresosAcumulablesAr.setValue(bgDel(sumFields(ingresosCobradosAr), sumFields(totalDeduccionesAr)));

		computeTotals();
	}

	/**
	 * Same structure and field set as the Actividad tab, stored under the "rif" prefix.
	 */
	private JPanel buildRifPanel(JSONObject savedJson) {
		final JPanel panel = new JPanel(new MigLayout("insets 10", "[400!]5[120!]5[]"));

		// A single ForwardAction instance is shared by every editable Rif row.
		final ForwardAction listener = new ForwardAction(this);

		final Function<String, Action> labelActionWithActividad = (label
				-> new DetallesPagoAction(this, "Incorporación Fiscal", label));
		final Function<String, Action> labelActionWithActividadCambios = (label-> new ConceptoDetailsAction(this, "Incorporación Fiscal"));
		final Function<String, Action> labelActionWithActividadNomina = (label
				-> new DetallesNominaAction(this, "Incorporación Fiscal"));
		final Function<String, Action> labelActionWithActividadNomina2 = (label
				-> new ConceptoDetailAction(this, "Incorporación Fiscal"));
		// Only the retention detail factory exists here, so the Rif retenido row has no TXT export
		// button.
		final Function<String, Action> labelActionWithActividadRetenciones = (label
				-> new DetallesRetencionesAction(this, "Incorporación Fiscal"));

		// Ingresos
		panel.add(new JXTitledSeparator("Ingresos"), "span 2, growx, wrap");
		// The service supplies only this ingresos row. Otros and exentos below are typed by the
		// user.
		ingresosAcumulablesRif = addFieldRow(panel,"Ingresos Acumulables", false, false, listener, null);
		otrosIngresosRif = addFieldRow(panel,"Otros Ingresos", false, true, listener, null);
		ingresosExentosRif = addFieldRow(panel,"Ingresos Exentos", false, true, listener, null);
		totalIngresosRif = addFieldRow(panel,"Total de Ingresos", true, false, listener, null);

		// Deducciones
		panel.add(new JXTitledSeparator("Deducciones Autorizadas"), "span 2, growx, wrap");
		panel.add(createBoldLabel("Gastos"), "span 2, gapleft 30, growx, wrap");
		descuentosNacionalesRif = addFieldRow(panel,"Descuentos y Devoluciones S/Ventas Nacionales", false, false, listener, labelActionWithActividad);
		descuentosExtranjerosRif = addFieldRow(panel,"Descuentos y Devoluciones S/Ventas Extranjeras", false, false, listener, labelActionWithActividad);
		comprasNacionalesRif = addFieldRow(panel,"Compras Nacionales", false, false, listener, labelActionWithActividad);
		comprasExtranjerasRif = addFieldRow(panel,"Compras Extranjeras", false, false, listener, labelActionWithActividad);
		perdidasIncobrablesRif = addFieldRow(panel,"Pérdidas por Créditos Incobrables", false, false, listener, labelActionWithActividad);
		aportacionesSarRif = addFieldRow(panel,"Aportaciones SAR e Infonavit", false, false, listener, labelActionWithActividad);
		cuotasImssRif = addFieldRow(panel,"Cuotas al IMSS", false, false, listener, labelActionWithActividad);
		// The field name says Asimilados while the JSON key says Asimilables. Keep the key as it
		// is written.
		sueldosAsimiladosRif = addFieldRow(panel,"Sueldos/Asimilables a Otros Trabajadores", false, false, listener, labelActionWithActividad);
		sueldosCapDifRif = addFieldRow(panel,"Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores", false, false, listener, labelActionWithActividad);
		maniobrasFletesRif = addFieldRow(panel,"Maniobras, Empaques y Fletes en el Campo", false, false, listener, labelActionWithActividad);
		viaticosRif = addFieldRow(panel,"Viáticos y Gastos de Viaje", false, false, listener, labelActionWithActividad);
		interesesRif = addFieldRow(panel,"Intereses Devengados a Cargo e Intereses Moratorios", false, false, listener, labelActionWithActividad);
		honorariosRif = addFieldRow(panel,"Honorarios", false, false, listener, labelActionWithActividad);
		regaliasRif = addFieldRow(panel,"Regalías y asistencia técnica", false, false, listener, labelActionWithActividad);
		usoGoceBienesRif = addFieldRow(panel,"Uso o goce temporal de bienes", false, false, listener, labelActionWithActividad);
		segurosRif = addFieldRow(panel,"Seguros y Fianzas", false, false, listener, labelActionWithActividad);
		fletesRif = addFieldRow(panel,"Fletes y Acarreos", false, false, listener, labelActionWithActividad);
		combustiblesRif = addFieldRow(panel,"Combustibles y Lubricantes", false, false, listener, labelActionWithActividad);
		contribucionesRif = addFieldRow(panel,"Contribuciones Pagadas Excepto ISR, IETU, IMPAC, IVA e IEPS", false, true, listener, null);
		impuestoLocalRif = addFieldRow(panel,"Impuesto Local sobre Actividades Empresariales", false, true, listener, null);
		pagosAutomovilesRif = addFieldRow(panel,"Pagos por el Uso o Goce Temporal de Automóviles", false, false, listener, labelActionWithActividad);
		montoPagosExentosRif = addFieldRow(panel,"Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador", false, false, listener, labelActionWithActividadCambios);
		deducible47Rif = addFieldRow(panel,"Monto Deducible al 47% (Ingresos Exentos para el Trabajador)", false, false, listener, labelActionWithActividadNomina);
		deducible53Rif = addFieldRow(panel,"Monto Deducible al 53% (Ingresos Exentos para el Trabajador)", false, false, listener, labelActionWithActividadNomina2);
		consumoRestaurantesRif = addFieldRow(panel,"Consumo en Restaurantes", false, false, listener, labelActionWithActividad);
		otrosGastosRif = addFieldRow(panel,"Otros Gastos", false, false, listener, labelActionWithActividad);
		vehiculosElectricosRif = addFieldRow(panel,"Uso o Goce de Vehículos Eléctricos, Híbridos o de Hidrógeno", false, false, listener, labelActionWithActividad);

		panel.add(createBoldLabel("Deducción Fiscal en el Ejercicio"), "span 2, gapleft 30, growx, wrap");
		construccionesFiscalRif = addFieldRow(panel,"Construcciones", false, true, listener, null);
		maquinariaFiscalRif = addFieldRow(panel,"Maquinaria y Equipo", false, true, listener, null);
		mobiliarioFiscalRif = addFieldRow(panel,"Mobiliario y Equipo de Oficina", false, true, listener, null);
		equipoAutomovilesFiscalRif = addFieldRow(panel,"Equipo de Transporte Automóviles", false, true, listener, null);
		equipoOtrosFiscalRif = addFieldRow(panel,"Equipo de Transporte Otros", false, true, listener, null);
		otrasInversionesFiscalRif = addFieldRow(panel,"Otras Inversiones en Activos Fijos", false, true, listener, null);
		gastosDiferidosRif = addFieldRow(panel,"Gastos, Cargos Diferidos y Erogaciones en Periodos Preoperativos", false, true, listener, null);
		adaptacionFiscalRif = addFieldRow(panel,"Adaptación e Instalaciones para Personas con Capacidades Diferentes", false, true, listener, null);

		panel.add(createBoldLabel("Deducción Inmediata en el Ejercicio"), "span 2, gapleft 30, growx, wrap");
		construccionesInmediatasRif = addFieldRow(panel,"Construcciones", false, true, listener, null);
		maquinariaInmediataRif = addFieldRow(panel,"Maquinaria y Equipo", false, true, listener, null);
		mobiliarioInmediatoRif = addFieldRow(panel,"Mobiliario y Equipo de Oficina", false, true, listener, null);
		equipoAutomovilesInmediatoRif = addFieldRow(panel,"Equipo de Transporte Automóviles", false, true, listener, null);
		equipoOtrosInmediatoRif = addFieldRow(panel,"Equipo de Transporte Otros", false, true, listener, null);
		otrasInversionesInmediatasRif = addFieldRow(panel,"Otras Inversiones en Activos Fijos", false, true, listener, null);
		adaptacionInmediataRif = addFieldRow(panel,"Adaptación e Instalaciones para Personas con Capacidades Diferentes", false, true, listener, null);
		inmueblesHistoricosRif = addFieldRow(panel,"Inversiones en Inmuebles Considerados Históricos", false, true, listener, null);

		deduccionesAutorizadasRif = addFieldRow(panel,"Deducciones Autorizadas", true, false, listener, null);
		otrasDeduccionesRif = addFieldRow(panel,"Otras Deducciones", false, true, listener, null);
		totalDeduccionesRif = addFieldRow(panel,"Total de Deducciones", true, false, listener, null);

		// Resultados Fiscales
		panel.add(new JXTitledSeparator("Resultado Fiscal"), "span 2, growx, wrap");
		utilidadFiscalRif = addFieldRow(panel,"Utilidad Fiscal", true, false, listener, null);
		ptuRif = addFieldRow(panel,"PTU Pagada en el Ejercicio", false, false, listener, null);
		perdidasFiscalesRif = addFieldRow(panel,"Pérdidas Fiscales Ejercicios Anteriores", false, true, listener, null);
		utilidadGravableRif = addFieldRow(panel,"Utilidad Gravable", false, false, listener, null);

		panel.add(new JXTitledSeparator("Pagos Provisionales"), "span 2, growx, wrap");
		pagosProvisionalesRif = addFieldRow(panel,"Pagos Provisionales en el Ejercicio", false, false, listener, null);
		panel.add(new JXTitledSeparator("Retenciones de ISR"), "span 2, growx, wrap");
		isrRetenidoRif = addFieldRow(panel,"ISR Retenido Durante el Ejercicio", false, false, listener, labelActionWithActividadRetenciones);

		panel.add(new JXTitledSeparator("Auxiliares (no aparecen en la declaración)"), "span 2, growx, wrap");
		deduccionesPersonalesRif = addFieldRow(panel,"Deducciones Personales", false, false, null, null);
		subsidioRif = addFieldRow(panel,"Subsidio al Empleo", false, false, null, null);
		otrosAcreditamientosRif = addFieldRow(panel,"Otros Acreditamientos", false, false, null, null);

		if (savedJson != null) {
			// Keys use the rif prefix and mirror the actEmp keys of the Actividad tab.
			ingresosAcumulablesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifIngresosAcumulables"));
			otrosIngresosRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifOtrosIngresos"));
			ingresosExentosRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifIngresosExentos"));
			totalIngresosRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifTotalIngresos"));

			descuentosNacionalesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosDevolucionesNacional"));
			descuentosExtranjerosRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosDevolucionesExtranjero"));
			comprasNacionalesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosComprasNacional"));
			comprasExtranjerasRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosComprasExtranjero"));
			perdidasIncobrablesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosCreditosIncobrables"));
			aportacionesSarRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosAportacionesSar"));
			cuotasImssRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosCuotasImss"));
			sueldosAsimiladosRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosSueldosAsimilables"));
			sueldosCapDifRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosSueldosCapDif"));
			maniobrasFletesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosManiobrasFletesCampo"));
			viaticosRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosGastosViajes"));
			interesesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosInteresesMoratorios"));
			honorariosRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosHonorarios"));
			regaliasRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosRegalias"));
			usoGoceBienesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosUsoGoceBienes"));
			segurosRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosSegurosFianzas"));
			fletesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosFletesAcarreos"));
			combustiblesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosCombustibles"));
			contribucionesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosContribucionesPagadasExceptoIsrIetuImacIvaIeps"));
			impuestoLocalRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosImpuestoLocalSobreAe"));
			pagosAutomovilesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosUsoGoceTemporalAutomoviles"));
			montoPagosExentosRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosIngresosExentosTrabajadores"));
			deducible47Rif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosDeducible47SobreIngresosExentos"));
			deducible53Rif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosDeducible53SobreIngresosExentos"));
			consumoRestaurantesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosConsumoRestaurantes"));
			otrosGastosRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosOtrosGastos"));

			vehiculosElectricosRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedGastosUsoGoceVehiculosElectricosHibridosHidrogeno"));

			construccionesFiscalRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedFisEjeConstrucciones"));
			maquinariaFiscalRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedFisEjeMaquinariaEquipo"));
			mobiliarioFiscalRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedFisEjeMobiliarioOficina"));
			equipoAutomovilesFiscalRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedFisEjeEquipoTransAutomoviles"));
			equipoOtrosFiscalRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedFisEjeEquipoTransOtros"));
			otrasInversionesFiscalRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedFisEjeOtrasInvActivosFijos"));
			gastosDiferidosRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedFisEjeGastosErogacionesPreOperativas"));
			adaptacionFiscalRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedFisEjeInstParaPersonasConCapDif"));

			construccionesInmediatasRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedInmEjeConstrucciones"));
			maquinariaInmediataRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedInmEjeMaquinariaEquipo"));
			mobiliarioInmediatoRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedInmEjeMobiliarioOficina"));
			equipoAutomovilesInmediatoRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedInmEjeEquipoTransAutomoviles"));
			equipoOtrosInmediatoRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedInmEjeEquipoTransOtros"));
			otrasInversionesInmediatasRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedInmEjeOtrasInvActivosFijos"));
			adaptacionInmediataRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedInmEjeInstParaPersonasConCapDif"));
			inmueblesHistoricosRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDedInmEjeInvInmueblesHistoricos"));

			deduccionesAutorizadasRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDeduccionesAutorizadas"));
			otrasDeduccionesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifOtrasDeducciones"));
			totalDeduccionesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifTotalDeducciones"));

			utilidadFiscalRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifUtilidadFiscal"));
			ptuRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifPtu"));
			perdidasFiscalesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifPerdidasFiscalesEjeAnteriores"));
			utilidadGravableRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifUtilidadGravable"));

			pagosProvisionalesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifPagosProvisionales"));
			isrRetenidoRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifIsrRetenido"));

			deduccionesPersonalesRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifDeduccionesPersonales"));
			subsidioRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifSubsidio"));
			otrosAcreditamientosRif.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "rifOtrosAcrditamientos"));

			//Retenciones
			if (savedJson.has("rifRetList")) {
				retencionesRif = new ArrayList<>();
				JSONObject retJson = savedJson.getJSONObject("rifRetList");
				for (String rfcKey : retJson.keySet()) {
					CalculoDirectoAnualRetencionDto ret = new CalculoDirectoAnualRetencionDto(
							retJson.getJSONObject(rfcKey).getString("c"), rfcKey);
					ret.setImporte(retJson.getJSONObject(rfcKey).getBigDecimal("i"));
					ret.setRetencion(retJson.getJSONObject(rfcKey).getBigDecimal("r"));
					retencionesRif.add(ret);
				}
				Collections.sort(retencionesRif);
			}
		}
		return panel;
	}

	/**
	 * Same chain as recalculateActividad, applied to the Incorporación Fiscal fields. It is a
	 * no-op while calculoId is 0.
	 */
	final void recalculateRif() {
		if (calculoId == 0) {
			return;
		}

		totalIngresosRif.setValue(bgDel(
				sumFields(ingresosAcumulablesRif, otrosIngresosRif),
				sumFields(ingresosExentosRif)));

		// Same makeup as Actividad: every gasto except montoPagosExentosRif, plus all depreciation
		// and inversion rows.
		deduccionesAutorizadasRif.setValue(sumFields(
				descuentosNacionalesRif, descuentosExtranjerosRif, comprasNacionalesRif, comprasExtranjerasRif,
				perdidasIncobrablesRif, aportacionesSarRif, cuotasImssRif,sueldosAsimiladosRif, sueldosCapDifRif,
				maniobrasFletesRif, viaticosRif, interesesRif, honorariosRif, regaliasRif, usoGoceBienesRif,
				segurosRif, fletesRif, combustiblesRif, contribucionesRif, impuestoLocalRif,
				pagosAutomovilesRif, deducible47Rif, deducible53Rif, consumoRestaurantesRif,
				otrosGastosRif, vehiculosElectricosRif, construccionesFiscalRif, maquinariaFiscalRif, mobiliarioFiscalRif,
				equipoAutomovilesFiscalRif, equipoOtrosFiscalRif, otrasInversionesFiscalRif, gastosDiferidosRif, adaptacionFiscalRif,
				construccionesInmediatasRif, maquinariaInmediataRif, mobiliarioInmediatoRif, equipoAutomovilesInmediatoRif, equipoOtrosInmediatoRif,
				otrasInversionesInmediatasRif, adaptacionInmediataRif, inmueblesHistoricosRif));

		totalDeduccionesRif.setValue(sumFields(deduccionesAutorizadasRif,otrasDeduccionesRif));

		utilidadFiscalRif.setValue(bgDel(sumFields(totalIngresosRif), sumFields(totalDeduccionesRif)));
		// Example: utilidad fiscal 90,000, PTU 0 and pérdidas 20,000 give a utilidad gravable of
		// 70,000.
		utilidadGravableRif.setValue(bgDel(sumFields(utilidadFiscalRif), sumFields(ptuRif),sumFields(perdidasFiscalesRif)));

		// Saves through computeTotals, which adds this regime's utilidad gravable into the
		// combined base.
		computeTotals();
	}

	/**
	 * Every field here is read-only and filled by computeTotals or from the saved record. Nothing
	 * on this tab triggers a recalculation.
	 */
	private JPanel buildDeterminacionPanel(JSONObject savedJson) {
		// Only two columns, because no Determinación row has buttons.
		final JPanel panel = new JPanel(new MigLayout("insets 10", "[400!]5[120!]"));

		// Every row passes editable false and a null action, so no ENTER binding exists on this
		// tab.
		ingresosAcumulablesDet = addFieldRow(panel, "Ingresos Acumulables", true, false, null, null);
		deduccionesPersonalesDet = addFieldRow(panel, "Deducciones Personales", false, false, null, null);
		baseGravable = addFieldRow(panel, "Base Gravable", true, false, null, null);
		limiteInferior = addFieldRow(panel, "Límite Inferior", false, false, null, null);
		baseExcedente = addFieldRow(panel, "Base Excedente", false, false, null, null);
		porcentajeExcedente = addFieldRow(panel, "Porcentaje Excedente", false, false, null, null);
		excedente = addFieldRow(panel, "Excedente", false, false, null, null);
		cuotaFija = addFieldRow(panel, "Cuota Fija", false, false, null, null);
		// Bold because it is the ISR taken from the annual table before any credits.
		isrDeterminado = addFieldRow(panel, "ISR Determinado", true, false, null, null);
		pagosProvisionalesDet = addFieldRow(panel, "Pagos Provisionales", false, false, null, null);
		isrRetenidoDet = addFieldRow(panel, "ISR Retenido", false, false, null, null);
		// ISR a cargo and a favor are both bold. At most one of them is non-zero.
		isrACargo = addFieldRow(panel, "ISR a Cargo", true, false, null, null);
		isrAFavor = addFieldRow(panel, "ISR a Favor", true, false, null, null);
		subsidioEmpleoDet = addFieldRow(panel, "Subsidio al Empleo", false, false, null, null);
		otrosAcreditamientosDet = addFieldRow(panel, "Otros Acreditamientos", false, false, null, null);
		isrCantidadAPagar = addFieldRow(panel, "ISR Cantidad a Pagar", true, false, null, null);

		if (savedJson != null) {
			// Determinación keys carry no regime prefix.
			ingresosAcumulablesDet.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "ingresosAcumulables"));
			deduccionesPersonalesDet.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "deduccionesPersonales"));
			baseGravable.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "baseGravable"));
			limiteInferior.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "isrLimiteInferior"));
			baseExcedente.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "isrBaseExcedente"));
			porcentajeExcedente.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "isrPorcentajeExcedente"));
			excedente.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "isrExcedente"));
			cuotaFija.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "isrCuotaFija"));
			isrDeterminado.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "isrDeterminado"));
			pagosProvisionalesDet.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "pagosProvisionales"));
			isrRetenidoDet.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "isrRetenido"));
			isrACargo.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "isrACargo"));
			isrAFavor.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "isrAFavor"));
			subsidioEmpleoDet.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "subsidioEmpleo"));
			otrosAcreditamientosDet.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "otrosAcreditamientos"));
			isrCantidadAPagar.setValue(CfdiReportUtils.getJsonBigDecimal(savedJson, "isrCantdidadAPagar"));
		}
		return panel;
	}

	/**
	 * Short form for rows with at most one detail button.
	 */
	private BigDecimalTextField addFieldRow(final JPanel panel, final String label, final boolean bold, final boolean editable, final Action action,
	       final Function<String, Action> labelAction) {
		// Passing null as the second factory gives at most one button.
		return addFieldRow(panel, label, bold, editable, action, labelAction, null);
	}

	/**
	 * Adds a label, a read-only amount field and up to two detail buttons to a three-column row.
	 * Bold rows use the blue style that marks computed totals. The label text is passed to the
	 * button factories, and only the DetallesPagoAction factories use it as their query key. A
	 * second button is only added when the first factory is present.
	 */
	private BigDecimalTextField addFieldRow(final JPanel panel, final String label, final boolean bold, final boolean editable,
	                                        final Action action, final Function<String, Action> labelAction,
	                                        final Function<String, Action> labelAction2) {
		BigDecimalTextField baseField;

		// bold changes only the label style and the field colour. The layout is the same either
		// way.
		if (!bold) {
			baseField = createValueField(false);
			panel.add(createSimpleLabel(label), "al r");
		} else {
			baseField = createValueField(true);
			panel.add(createBoldLabel(label), "al r");
		}
		// Rows without buttons wrap right after the field. Otherwise the wrap moves to the last
		// button so the next row starts on a new line.
		if (labelAction == null) {
			// "wrap" ends the MigLayout row right after the field.
			panel.add(baseField, "growx, wrap");
		} else {
			panel.add(baseField, "growx");
			if (labelAction2 == null) {
				// apply(label) runs the factory once per row, so each button owns its own Action
				// instance.
				panel.add(createButton(labelAction.apply(label)), "wrap");
			} else {
				panel.add(createButton(labelAction.apply(label)));
				panel.add(createButton(labelAction2.apply(label)), "wrap");
			}
		}

		// Editable fields recalculate on ENTER
		if (editable) {
			// createValueField makes every field read-only first, so editability has to be
			// switched back on here and only for editable rows.
			baseField.setEditable(editable);
			// "pressed ENTER" is the key-press stroke, so the action fires when ENTER goes down.
			KeyStroke calcularKs = KeyStroke.getKeyStroke("pressed ENTER");
			// Binding ENTER in the WHEN_FOCUSED map replaces the text field's default ENTER
			// handling for this field. Editable rows therefore need a non-null action, or ENTER
			// does nothing.
			baseField.getInputMap(JComponent.WHEN_FOCUSED).put(calcularKs, "enterCalcular");
			// The same action instance is put in the map of every editable row it was passed to,
			// so one object handles ENTER for the whole tab.
			baseField.getActionMap().put("enterCalcular", action);
		}

		return baseField;
	}

	/**
	 * All amount fields start empty (null) and read-only. Blue foreground marks computed totals.
	 */
	private BigDecimalTextField createValueField(final boolean bold) {
		// One formatter is applied to every field, including the percentage row on the
		// Determinación tab.
		final BigDecimalTextField valueField = createBigDecimal(19, 6, MillionNoDecimalsFormat);
		valueField.setHorizontalAlignment(SwingConstants.RIGHT);
		// Starting at null rather than zero keeps fields blank until a load, the saved record or a
		// recalculation fills them.
		valueField.setValue(null);
		setReadOnly(valueField);
		if (bold) {
			valueField.setForeground(Color.blue);
		}
		return valueField;
	}

	/**
	 * Every read goes through safeBg before arithmetic, because fields hold null until they are
	 * loaded or computed.
	 */
	private BigDecimal readValue(final BigDecimalTextField textField) {
		// Unlike sumFields, this dereferences the field itself, so it must only receive fields of
		// built tabs. That is why computeTotals and buildJsonValues guard each regime with its
		// flag.
		return safeBg(textField.getValue());
	}

	/**
	 * Skips null field references. Tabs that were never built leave their fields null, and a
	 * single sum can then include fields from several sections without checks.
	 */
	private BigDecimal sumFields(BigDecimalTextField... fields) {
		// Starting from ZERO means a call with no fields, or with only null ones, returns ZERO and
		// never null.
		BigDecimal suma = ZERO;
		for (BigDecimalTextField field : fields) {
			if (field == null) {continue;}
			// Example: fields holding 100, an empty value and a null reference add up to 100.
			suma = bgAdd(suma, safeBg(field.getValue()));
		}
		return suma;
	}

	/**
	 * Egresos are looked up by the exact row label, accents included. A label that differs by one
	 * character silently yields ZERO. The map values are cast to BigDecimal.
	 */
	private BigDecimal getEgreso(final CalculoDirectoAnualRegimenDto source, final String key) {
		// A key that is present with a null value returns null, and the caller then stores it as
		// an empty field.
		if (source.getEgresosMap().containsKey(key)) {
			return source.getEgresosMap().get(key);
		}
		return ZERO;
	}

	/**
	 * Fills every configured tab from the service's calculation for the selected year, then
	 * recomputes and saves through computeTotals. It throws when the year is closed, before
	 * anything is touched. Editable fields that the service does not supply (otros ingresos,
	 * exentos, contribuciones, impuesto local, depreciation, pérdidas fiscales) keep whatever the
	 * user typed, and that is included in the new totals.
	 */
	final void loadCalculoDirectoAnual() {
		// The year is read once, so the closed-year check and the service call use the same year.
		final int ano = ((Number) yearComboBox.getSelectedItem()).intValue();

		if (getCatalogoDao().validarPoliza(ano))
			throw new RuntimeException("El ejercicio ha sido cerrado");

		// The regime getters below are used without null checks, so the service must return a
		// section for every configured regime.
		final CalculoDirectoAnualDto calculo = getCatalogoDao().calcularDirectoAnual(ano);

		if (hasActividadEmpresarial) {
			CalculoDirectoAnualRegimenDto source = calculo.getActividadEmpresarial();
			// Only the two propios rows come from the service. Otros and exentos keep their typed
			// values and still enter the total below.
			ingresosPropActNac.setValue(source.getIngresosPropActNac());
			ingresosPropActExt.setValue(source.getIngresosPropActExt());
			// The total is computed right after the income fields are set, because sumFields reads
			// the fields themselves, not the source values.
			totalIngresos.setValue(bgDel(
					sumFields(ingresosPropActNac, ingresosPropActExt, otrosIngresos),
					sumFields(ingresosExentos)));

			// These keys repeat the row labels of buildActividadPanel character for character.
			// Change both together.
			descuentosNacionales.setValue(getEgreso(source, "Descuentos y Devoluciones S/Ventas Nacionales"));
			descuentosExtranjeros.setValue(getEgreso(source, "Descuentos y Devoluciones S/Ventas Extranjeras"));
			comprasNacionales.setValue(getEgreso(source, "Compras Nacionales"));
			comprasExtranjeras.setValue(getEgreso(source, "Compras Extranjeras"));
			perdidasIncobrables.setValue(getEgreso(source, "Pérdidas por Créditos Incobrables"));
			aportacionesSar.setValue(getEgreso(source, "Aportaciones SAR e Infonavit"));
			cuotasImss.setValue(getEgreso(source, "Cuotas al IMSS"));
			sueldosAsimilables.setValue(getEgreso(source, "Sueldos/Asimilables a Otros Trabajadores"));
			sueldosCapDif.setValue(getEgreso(source, "Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores"));
			maniobrasFletes.setValue(getEgreso(source, "Maniobras, Empaques y Fletes en el Campo"));
			viaticos.setValue(getEgreso(source, "Viáticos y Gastos de Viaje"));
			interesesDevengados.setValue(getEgreso(source, "Intereses Devengados a Cargo e Intereses Moratorios"));
			honorarios.setValue(getEgreso(source, "Honorarios"));
			regalias.setValue(getEgreso(source, "Regalías y asistencia técnica"));
			usoGoceBienes.setValue(getEgreso(source, "Uso o goce temporal de bienes"));
			seguros.setValue(getEgreso(source, "Seguros y Fianzas"));
			fletes.setValue(getEgreso(source, "Fletes y Acarreos"));
			combustibles.setValue(getEgreso(source, "Combustibles y Lubricantes"));
			// Contribuciones and impuesto local are not in this list and stay as typed.
			pagosAutomoviles.setValue(getEgreso(source, "Pagos por el Uso o Goce Temporal de Automóviles"));
			montoPagosExentos.setValue(getEgreso(source, "Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador"));
			deducible47.setValue(getEgreso(source, "Monto Deducible al 47% (Ingresos Exentos para el Trabajador)"));
			deducible53.setValue(getEgreso(source, "Monto Deducible al 53% (Ingresos Exentos para el Trabajador)"));
			consumoRestaurantes.setValue(getEgreso(source, "Consumo en Restaurantes"));
			otrosGastos.setValue(getEgreso(source, "Otros Gastos"));
			vehiculosElectricos.setValue(getEgreso(source, "Uso o Goce de Vehículos Eléctricos, Híbridos o de Hidrógeno"));

			// This sum must run after all the getEgreso assignments above. It reads the fields, so
			// an earlier call would total the previous values.
			deduccionesAutorizadas.setValue(sumFields(
					descuentosNacionales, descuentosExtranjeros, comprasNacionales, comprasExtranjeras,
					perdidasIncobrables, aportacionesSar, cuotasImss,sueldosAsimilables, sueldosCapDif,
					maniobrasFletes, viaticos, interesesDevengados, honorarios, regalias, usoGoceBienes,
					seguros, fletes, combustibles, contribuciones, impuestoLocal,
					pagosAutomoviles, deducible47, deducible53, consumoRestaurantes,
					otrosGastos, vehiculosElectricos, construccionesFiscal, maquinariaFiscal, mobiliarioFiscal,
					equipoAutomovilesFiscal, equipoOtrosFiscal, otrasInversionesFiscal, gastosDiferidos, adaptacionFiscal,
					construccionesInmediatas, maquinariaInmediata, mobiliarioInmediato, equipoAutomovilesInmediato, equipoOtrosInmediato,
					otrasInversionesInmediatas, adaptacionInmediata, inmueblesHistoricos));
			// Otras deducciones is editable on screen, but loading replaces it with the service's
			// otros egresos.
			otrasDeducciones.setValue(source.getOtrosEgresos());

			// Runs after otras deducciones was replaced by the service value, so the total uses
			// that value.
			totalDeducciones.setValue(sumFields(deduccionesAutorizadas, otrasDeducciones));

			// Example: total ingresos 500,000 and total deducciones 320,000 give a utilidad fiscal
			// of 180,000.
			utilidadFiscal.setValue(bgDel(sumFields(totalIngresos), sumFields(totalDeducciones)));
			// PTU is set before utilidad gravable is computed on the next line, since that
			// subtraction reads the ptu field.
			ptu.setValue(source.getPtu());
			utilidadGravable.setValue(bgDel(sumFields(utilidadFiscal), sumFields(ptu),sumFields(perdidasFiscales)));
			// Pagos provisionales and retenido are copied as received. No total on this tab
			// depends on them; they are summed only in computeTotals.
			pagosProvisionales.setValue(source.getPagoProvisional());
			isrRetenido.setValue(source.getIsrRetenido());

			// Deducciones personales arrive as an egreso under the key "Personales" in the same
			// map as the gastos.
			deduccionesPersonales.setValue(getEgreso(calculo.getActividadEmpresarial(), "Personales"));
			// Subsidio and otros acreditamientos are also copied as received. Their capping
			// happens only in computeTotals.
			subsidioEmpleo.setValue(source.getSubsidio());
			otrosAcreditamientos.setValue(source.getOtrosAcreditamientos());

			//Retenciones
			if (gtZero(source.getIsrRetenido())) {
				// When ISR retenido is not positive this block is skipped. The list then keeps
				// what buildTabbedPane read from the saved record, or stays null.
				retencionesActividad = CollectionUtils.mapValuesToList(source.getRetencionesMap());
				Collections.sort(retencionesActividad);
			}
		}

		if (hasServiciosProfesionales) {
			CalculoDirectoAnualRegimenDto source = calculo.getServiciosProfesionales();
			// Otros and exentos of Servicios are not supplied. Their typed values enter the total
			// on the next line.
			ingresosAcumulablesSp.setValue(source.getIngresosAcumulables());
			totalIngresosSp.setValue(bgDel(
					sumFields(ingresosAcumulablesSp, otrosIngresosSp),
					sumFields(ingresosExentosSp)));

			// Contribuciones, impuesto local and desastres naturales are missing here on purpose
			// of the field set: they remain user inputs and keep their typed values.
			sueldosCapDifSp.setValue(getEgreso(source, "Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores"));
			sueldosAsimilablesSp.setValue(getEgreso(source, "Sueldos/Asimilables a Otros Trabajadores"));
			segurosSp.setValue(getEgreso(source, "Seguros y Fianzas"));
			viaticosSp.setValue(getEgreso(source, "Viáticos y Gastos de Viaje"));
			gasolinaSp.setValue(getEgreso(source, "Gasolina y Mantenimiento de Transporte"));
			aportacionesSarSp.setValue(getEgreso(source, "Aportaciones SAR e Infonavit"));
			cuotasImssSp.setValue(getEgreso(source, "Cuotas al IMSS"));
			pagosAutomovilesSp.setValue(getEgreso(source, "Pagos por el Uso o Goce Temporal de Automóviles"));
			montoPagosExentosSp.setValue(getEgreso(source, "Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador"));
			deducible47Sp.setValue(getEgreso(source, "Monto Deducible al 47% (Ingresos Exentos para el Trabajador)"));
			deducible53Sp.setValue(getEgreso(source, "Monto Deducible al 53% (Ingresos Exentos para el Trabajador)"));
			consumoRestaurantesSp.setValue(getEgreso(source, "Consumo en Restaurantes"));
			gastosGeneralesSp.setValue(getEgreso(source, "Compras y Gastos Generales"));

			deduccionesAutorizadasSp.setValue(sumFields(
					sueldosCapDifSp, sueldosAsimilablesSp, contribucionesSp, segurosSp,
					viaticosSp, gasolinaSp, aportacionesSarSp, cuotasImssSp, impuestoLocalSp,
					desastresNaturalesSp, pagosAutomovilesSp, deducible47Sp, deducible53Sp,
					consumoRestaurantesSp, gastosGeneralesSp));
			// Replaces any typed otras deducciones with the service value, as on the Actividad
			// tab.
			otrasDeduccionesSp.setValue(source.getOtrosEgresos());

			totalDeduccionesSp.setValue(sumFields(deduccionesAutorizadasSp, otrasDeduccionesSp));

			utilidadFiscalSp.setValue(bgDel(sumFields(totalIngresosSp), sumFields(totalDeduccionesSp)));
			// PTU must be set before the utilidad gravable line reads it.
			ptuSp.setValue(source.getPtu());
			utilidadGravableSp.setValue(bgDel(sumFields(utilidadFiscalSp), sumFields(ptuSp),sumFields(perdidasFiscalesSp)));
			pagosProvisionalesSp.setValue(source.getPagoProvisional());
			isrRetenidoSp.setValue(source.getIsrRetenido());

			// Deducciones personales come from the Personales egreso of this regime, as for
			// Actividad.
			deduccionesPersonalesSp.setValue(getEgreso(calculo.getServiciosProfesionales(), "Personales"));
			subsidioSp.setValue(source.getSubsidio());
			otrosAcreditamientosSp.setValue(source.getOtrosAcreditamientos());

			//Retenciones
			if (gtZero(source.getIsrRetenido())) {
				// As for Actividad, the list is replaced only when ISR retenido is positive.
				retencionesServicios = CollectionUtils.mapValuesToList(source.getRetencionesMap());
				Collections.sort(retencionesServicios);
			}
		}

		if (hasArrendamiento) {
			CalculoDirectoAnualRegimenDto source = calculo.getArrendamiento();
			// Arrendamiento gets only ingresos, pagos provisionales and retenido from the service.
			// Predial keeps its typed value.
			ingresosCobradosAr.setValue(source.getIngresosAcumulables());

			// The deducción ciega is the catalogue percentage of ingresos cobrados. The predial
			// field is user-entered and is added on top. Example: cobrados 100,000, ciega 35,000
			// and predial 2,000 give deducciones of 37,000 and acumulables of 63,000.
			deduccionCiegaAr.setValue(bgAmountOfPercent(readValue(ingresosCobradosAr), CatalogConstants.PORCENTAJE_DEDUCCION_CIEGA));
			// readValue is used here because these fields were just assigned in this block. The
			// order ciega → total → acumulables must be kept.
			totalDeduccionesAr.setValue(bgAdd(readValue(deduccionCiegaAr), readValue(predialAr)));
			// Example: cobrados of 80,000 minus deducciones of 30,000 give acumulables of 50,000.
			ingresosAcumulablesAr.setValue(bgDel(readValue(ingresosCobradosAr), readValue(totalDeduccionesAr)));

			// Copied as received. computeTotals adds them with the other regimes.
			pagosProvisionalesAr.setValue(source.getPagoProvisional());
			isrRetenidoAr.setValue(source.getIsrRetenido());

			if (gtZero(source.getIsrRetenido())) {
				retencionesArrendamiento = CollectionUtils.mapValuesToList(source.getRetencionesMap());
				Collections.sort(retencionesArrendamiento);
			}
		}

		if (hasIncorporacionFiscal) {
			CalculoDirectoAnualRegimenDto source = calculo.getIncorporacionFiscal();
			// Same pattern as Servicios: only ingresos acumulables is supplied, and the total is
			// recomputed at once from the fields.
			ingresosAcumulablesRif.setValue(source.getIngresosAcumulables());
			totalIngresosRif.setValue(bgDel(
					sumFields(ingresosAcumulablesRif, otrosIngresosRif),
					sumFields(ingresosExentosRif)));

			// The Rif egresos use the same labels as the Actividad rows, so both tabs must keep
			// these labels identical.
			descuentosNacionalesRif.setValue(getEgreso(source, "Descuentos y Devoluciones S/Ventas Nacionales"));
			descuentosExtranjerosRif.setValue(getEgreso(source, "Descuentos y Devoluciones S/Ventas Extranjeras"));
			comprasNacionalesRif.setValue(getEgreso(source, "Compras Nacionales"));
			comprasExtranjerasRif.setValue(getEgreso(source, "Compras Extranjeras"));
			perdidasIncobrablesRif.setValue(getEgreso(source, "Pérdidas por Créditos Incobrables"));
			aportacionesSarRif.setValue(getEgreso(source, "Aportaciones SAR e Infonavit"));
			cuotasImssRif.setValue(getEgreso(source, "Cuotas al IMSS"));
			sueldosAsimiladosRif.setValue(getEgreso(source, "Sueldos/Asimilables a Otros Trabajadores"));
			sueldosCapDifRif.setValue(getEgreso(source, "Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores"));
			maniobrasFletesRif.setValue(getEgreso(source, "Maniobras, Empaques y Fletes en el Campo"));
			viaticosRif.setValue(getEgreso(source, "Viáticos y Gastos de Viaje"));
			interesesRif.setValue(getEgreso(source, "Intereses Devengados a Cargo e Intereses Moratorios"));
			honorariosRif.setValue(getEgreso(source, "Honorarios"));
			regaliasRif.setValue(getEgreso(source, "Regalías y asistencia técnica"));
			usoGoceBienesRif.setValue(getEgreso(source, "Uso o goce temporal de bienes"));
			segurosRif.setValue(getEgreso(source, "Seguros y Fianzas"));
			fletesRif.setValue(getEgreso(source, "Fletes y Acarreos"));
			combustiblesRif.setValue(getEgreso(source, "Combustibles y Lubricantes"));
			pagosAutomovilesRif.setValue(getEgreso(source, "Pagos por el Uso o Goce Temporal de Automóviles"));
			montoPagosExentosRif.setValue(getEgreso(source, "Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador"));
			deducible47Rif.setValue(getEgreso(source, "Monto Deducible al 47% (Ingresos Exentos para el Trabajador)"));
			deducible53Rif.setValue(getEgreso(source, "Monto Deducible al 53% (Ingresos Exentos para el Trabajador)"));
			consumoRestaurantesRif.setValue(getEgreso(source, "Consumo en Restaurantes"));
			otrosGastosRif.setValue(getEgreso(source, "Otros Gastos"));
			vehiculosElectricosRif.setValue(getEgreso(source, "Uso o Goce de Vehículos Eléctricos, Híbridos o de Hidrógeno"));

			deduccionesAutorizadasRif.setValue(sumFields(
					descuentosNacionalesRif, descuentosExtranjerosRif, comprasNacionalesRif, comprasExtranjerasRif,
					perdidasIncobrablesRif, aportacionesSarRif, cuotasImssRif,sueldosAsimiladosRif, sueldosCapDifRif,
					maniobrasFletesRif, viaticosRif, interesesRif, honorariosRif, regaliasRif, usoGoceBienesRif,
					segurosRif, fletesRif, combustiblesRif, contribucionesRif, impuestoLocalRif,
					pagosAutomovilesRif, deducible47Rif, deducible53Rif, consumoRestaurantesRif,
					otrosGastosRif, vehiculosElectricosRif, construccionesFiscalRif, maquinariaFiscalRif, mobiliarioFiscalRif,
					equipoAutomovilesFiscalRif, equipoOtrosFiscalRif, otrasInversionesFiscalRif, gastosDiferidosRif, adaptacionFiscalRif,
					construccionesInmediatasRif, maquinariaInmediataRif, mobiliarioInmediatoRif, equipoAutomovilesInmediatoRif, equipoOtrosInmediatoRif,
					otrasInversionesInmediatasRif, adaptacionInmediataRif, inmueblesHistoricosRif));
			// Replaces any typed Rif otras deducciones with the service value.
			otrasDeduccionesRif.setValue(source.getOtrosEgresos());

			totalDeduccionesRif.setValue(sumFields(deduccionesAutorizadasRif, otrasDeduccionesRif));

			utilidadFiscalRif.setValue(bgDel(sumFields(totalIngresosRif), sumFields(totalDeduccionesRif)));
			// PTU is set before the next line reads it.
			ptuRif.setValue(source.getPtu());
			utilidadGravableRif.setValue(bgDel(sumFields(utilidadFiscalRif), sumFields(ptuRif),sumFields(perdidasFiscalesRif)));

			pagosProvisionalesRif.setValue(source.getPagoProvisional());
			isrRetenidoRif.setValue(source.getIsrRetenido());

			// Deducciones personales come from the Personales egreso of the Rif section.
			deduccionesPersonalesRif.setValue(getEgreso(calculo.getIncorporacionFiscal(), "Personales"));
			subsidioRif.setValue(source.getSubsidio());
			otrosAcreditamientosRif.setValue(source.getOtrosAcreditamientos());

			//Retenciones
			if (gtZero(source.getIsrRetenido())) {
				// Replaced only when the Rif ISR retenido is positive.
				retencionesRif = CollectionUtils.mapValuesToList(source.getRetencionesMap());
				Collections.sort(retencionesRif);
			}
		}

		// Called once after all configured regimes are filled, so one save and one dialog cover
		// the whole load.
		computeTotals();
	}

	/**
	 * Combines the configured regimes into the annual determination, applies the credits, and then
	 * saves the result. Every recalculation and every load ends here, so each one writes the
	 * stored record and shows the completion message. Only regimes whose flag is set are read.
	 * This matters because the fields of tabs that were never built are still null.
	 */
	private void computeTotals() {
		// The year is read again here and is used for both the tax table and the saved record.
		final int year = ((Number) yearComboBox.getSelectedItem()).intValue();

		// Every accumulator starts at ZERO, so regimes that are not configured add nothing.
		BigDecimal baseGravableTotal = ZERO;
		BigDecimal deduccionesPersonalesTotal = ZERO;
		BigDecimal pagosProvisionalesTotal = ZERO;
		BigDecimal isrRetenidoTotal = ZERO;
		BigDecimal subsidioTotal = ZERO;
		BigDecimal otrosAcreditamientosTotal = ZERO;

		// Each regime's utilidad gravable is added as stored, so every regime feeds one single
		// base for the annual table.
		if (hasActividadEmpresarial) {
			// A regime's utilidad gravable can be negative, and a loss in one regime then reduces
			// the combined base.
			baseGravableTotal = bgAdd(baseGravableTotal, readValue(utilidadGravable));
			deduccionesPersonalesTotal = bgAdd(deduccionesPersonalesTotal, readValue(deduccionesPersonales));
			pagosProvisionalesTotal = bgAdd(pagosProvisionalesTotal,readValue(pagosProvisionales));
			isrRetenidoTotal = bgAdd(isrRetenidoTotal,readValue(isrRetenido));
			subsidioTotal = bgAdd(subsidioTotal, readValue(subsidioEmpleo));
			otrosAcreditamientosTotal = bgAdd(otrosAcreditamientosTotal, readValue(otrosAcreditamientos));
		}
		if (hasServiciosProfesionales) {
			baseGravableTotal = bgAdd(baseGravableTotal, readValue(utilidadGravableSp));
			deduccionesPersonalesTotal = bgAdd(deduccionesPersonalesTotal, readValue(deduccionesPersonalesSp));
			pagosProvisionalesTotal = bgAdd(pagosProvisionalesTotal,readValue(pagosProvisionalesSp));
			isrRetenidoTotal = bgAdd(isrRetenidoTotal,readValue(isrRetenidoSp));
			subsidioTotal = bgAdd(subsidioTotal, readValue(subsidioSp));
			otrosAcreditamientosTotal = bgAdd(otrosAcreditamientosTotal, readValue(otrosAcreditamientosSp));
		}
		// Arrendamiento adds only its net ingresos acumulables, pagos provisionales and retenido.
		// It has no deducciones personales, subsidio or otros acreditamientos fields to
		// contribute.
		if (hasArrendamiento) {
			// Arrendamiento adds its ingresos acumulables as its share of the base.
			baseGravableTotal = bgAdd(baseGravableTotal, readValue(ingresosAcumulablesAr));
			pagosProvisionalesTotal = bgAdd(pagosProvisionalesTotal,readValue(pagosProvisionalesAr));
			isrRetenidoTotal = bgAdd(isrRetenidoTotal,readValue(isrRetenidoAr));
		}
		if (hasIncorporacionFiscal) {
			baseGravableTotal = bgAdd(baseGravableTotal, readValue(utilidadGravableRif));
			deduccionesPersonalesTotal = bgAdd(deduccionesPersonalesTotal, readValue(deduccionesPersonalesRif));
			pagosProvisionalesTotal = bgAdd(pagosProvisionalesTotal,readValue(pagosProvisionalesRif));
			isrRetenidoTotal = bgAdd(isrRetenidoTotal,readValue(isrRetenidoRif));
			subsidioTotal = bgAdd(subsidioTotal, readValue(subsidioRif));
			otrosAcreditamientosTotal = bgAdd(otrosAcreditamientosTotal, readValue(otrosAcreditamientosRif));
		}

		// The combined base is shown as ingresos acumulables on the Determinación tab.
		final BigDecimal ingresosAcumulablesValue = baseGravableTotal;
		final BigDecimal deduccionesPersonalesValue = deduccionesPersonalesTotal;
		// Example: utilidad gravable 140,000 plus arrendamiento acumulables 63,000 gives ingresos
		// acumulables of 203,000. Subtracting deducciones personales of 23,000 gives a base
		// gravable of 180,000.
		BigDecimal baseGravableValue = bgDel(ingresosAcumulablesValue, deduccionesPersonalesValue);
		// The tax table is chosen by the selected year. Of the returned array, positions 1 to 5
		// fill the límite inferior, base excedente, porcentaje, excedente and cuota fija fields,
		// and position 6 is the ISR determinado. Any reordering of that array has to be mirrored
		// here.
		final BigDecimal[] annualTaxes = TaxUtils.computeIsrAnnual(getCompanyService(), year, baseGravableValue);

		// ISR Por Pagar/Por Favor = ISR Determinado - Pagos Provisionales - ISR Retenido
		final BigDecimal isrDeterminadoValue = annualTaxes[6];
		// These are the combined credits subtracted from the determined ISR below.
		final BigDecimal pagosProvisionalesValue = pagosProvisionalesTotal;
		final BigDecimal isrRetenidoValue = isrRetenidoTotal;
		// Example: ISR determinado 50,000, pagos provisionales 30,000 and ISR retenido 5,000 leave
		// 15,000 pending. If the provisional payments were 60,000 instead, the result would be
		// -15,000.
		final BigDecimal precioPendiente = bgDel(isrDeterminadoValue, pagosProvisionalesValue, isrRetenidoValue);
		// A zero or positive balance goes to "a cargo". A negative balance is flipped to a
		// positive "a favor" amount, so exactly one of the two fields is non-zero. For example,
		// -15,000 shows a cargo 0 and a favor 15,000.
		final BigDecimal importeISRACargo = gteZero(precioPendiente) ? precioPendiente : ZERO;
		final BigDecimal importeISRAFavor = gteZero(precioPendiente) ? ZERO : bgMuliply(precioPendiente, -1);

		// The Determinación fields show the combined totals, while the regime tabs keep their own
		// values.
		deduccionesPersonalesDet.setValue(deduccionesPersonalesTotal);
		ingresosAcumulablesDet.setValue(ingresosAcumulablesValue);
		baseGravable.setValue(baseGravableValue);
		// Positions 1 to 5 of the tax array are shown exactly as returned.
		limiteInferior.setValue(annualTaxes[1]);
		baseExcedente.setValue(annualTaxes[2]);
		porcentajeExcedente.setValue(annualTaxes[3]);
		excedente.setValue(annualTaxes[4]);
		cuotaFija.setValue(annualTaxes[5]);
		isrDeterminado.setValue(isrDeterminadoValue);
		pagosProvisionalesDet.setValue(pagosProvisionalesValue);
		isrRetenidoDet.setValue(isrRetenidoValue);
		// Both fields are written on every run, so a balance that moves from a cargo to a favor
		// clears the other field.
		isrACargo.setValue(importeISRACargo);
		isrAFavor.setValue(importeISRAFavor);

		//Subsidio
		BigDecimal pendingValue = importeISRACargo;
		// When nothing is a cargo (zero or a favor), this block is skipped and the subsidio total
		// is shown uncapped.
		if (gtZero(pendingValue)) {
			// Subsidio is capped at the amount a cargo. Example: a cargo 15,000 and subsidio 4,000
			// leave 11,000 pending. With a subsidio of 20,000, the subsidio shown becomes 15,000
			// and nothing stays pending.
			if (gt(subsidioTotal, pendingValue)) {
				subsidioTotal = pendingValue;
				pendingValue = ZERO;
			} else {
				pendingValue = bgDel(pendingValue, subsidioTotal);
			}
		}
		// Otros Acreditamientos
		if (gtZero(pendingValue)) {
			// Otros acreditamientos are applied to what remains. Continuing the example, 11,000
			// pending and 3,000 of acreditamientos leave 8,000 to pay. If subsidio already cleared
			// the balance, this block is skipped and the full acreditamientos are shown.
			if (gt(otrosAcreditamientosTotal, pendingValue)) {
				otrosAcreditamientosTotal = pendingValue;
				pendingValue = ZERO;
			} else {
				pendingValue = bgDel(pendingValue, otrosAcreditamientosTotal);
			}
		}

		// These fields show the capped amounts, while each regime's auxiliary rows keep the
		// uncapped values.
		subsidioEmpleoDet.setValue(subsidioTotal);
		otrosAcreditamientosDet.setValue(otrosAcreditamientosTotal);
		// This is the a cargo amount minus the credits applied. It is zero whenever the balance is
		// a favor.
		isrCantidadAPagar.setValue(pendingValue);
		// Built only after every Determinación field is set, because buildJsonValues reads the
		// fields, not these locals.
		final JSONObject parsedValues = buildJsonValues();

		// calculoId 0 means no stored record exists for this year. The first run creates the
		// record and keeps its id, so later runs update the same record instead of inserting a
		// second one. The tipo "A" and "Persona Física" values must match the filters used to find
		// saved calculations in buildTabbedPane. Otherwise the record would not be found again.
		if (calculoId == 0) {
			// The returned id is kept, so later saves update this record.
			calculoId = getRecordService().saveEjercicioCodigo("A", "Persona Física", year,
					"Anual", null, parsedValues.toString());
		} else {
			// Replaces the whole stored JSON with the current values.
			getRecordService().setEjercicioNota(calculoId, parsedValues.toString());
		}
		// Mostrar mensaje de terminación
		JOptionPane.showMessageDialog(getWindow(), "El cálculo ha terminado", "Información",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Writes one sheet per configured regime plus Determinación into a temporary workbook and
	 * opens it. It refuses to run before a calculation exists, so the fields hold computed values.
	 */
	final void exportToExcel() {
		// The check runs before any file is created.
		if (this.calculoId == 0) {
			throw new RuntimeException("No existe cálculo anual");
		}

		//Excel
		File file = null;
		try {
			// The temporary file is marked for deletion when the JVM exits, so it survives while
			// the spreadsheet is open in another program.
			file = File.createTempFile("cofac", ".xlsx");
			file.deleteOnExit();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		final int year = ((Number) yearComboBox.getSelectedItem()).intValue();

		// The workbook is created for the temporary file and written to it at the end.
		final Workbook wb = ExcelHelper.createWorkbookForFile(file);
		final Font headerFont = ExcelHelper.createFont(wb, null, 10, true, false);
		final Font font = ExcelHelper.createFont(wb, null, 10, false, false);
		// Blue fonts match the blue totals shown on screen.
		final Font headerFontBlue = ExcelHelper.createColoredFont(wb, null, 10, true, false, IndexedColors.BLUE.getIndex());
		final Font fontBlue = ExcelHelper.createColoredFont(wb, null, 10, false, false, IndexedColors.BLUE.getIndex());

		final CellStyle headerCellStyleBlue = ExcelHelper.createCellStyle(wb, headerFontBlue);
		final CellStyle headerCellStyle = ExcelHelper.createCellStyle(wb, headerFont);
		final CellStyle cellStyleValor = ExcelHelper.createCellStyle(wb, font);
		cellStyleValor.setAlignment(HorizontalAlignment.RIGHT);
		final CellStyle cellStyle = ExcelHelper.createCellStyle(wb, font);
		final CellStyle cellStyleHeaderValor = ExcelHelper.createCellStyle(wb, headerFont);
		cellStyleHeaderValor.setAlignment(HorizontalAlignment.RIGHT);

		final CellStyle cellHeader = ExcelHelper.createCellStyle(wb, headerFont);
		// Plain amount cells use cellStyleMoneda and bold totals use the blue variant.
		final CellStyle cellStyleMoneda = ExcelHelper.createCellStyleWithFormat(wb, font, (short) 4);
		final CellStyle cellStyleMonedaBlue = ExcelHelper.createCellStyleWithFormat(wb, fontBlue, (short) 4);

		// The company record is read once and reused in every sheet header.
		final EmpresaDto empresa = getCompanyService().findEmpresa(getSessionContext().getEmpresaId());

		// Every sheet gets the same header: company alias in row 0 and the year in row 1. Row 2 is
		// left blank, so content starts at row 3.
		final BiFunction<Workbook, String, Sheet> sheetAction = (w,name) -> {
			Sheet sheet = ExcelHelper.createSheet(wb, name);
			// POI column widths are in 1/256 of a character, so 20 * 256 means 20 characters.
			sheet.setColumnWidth(0, 20 * 256);
			sheet.setColumnWidth(1, 20 * 256);
			sheet.setColumnWidth(2, 20 * 256);
			sheet.setColumnWidth(3, 12 * 256);

			ExcelHelper.setCellString(ExcelHelper.getOrCreateRow(sheet, 0), 0, empresa.getAlias());
			Row headerRow = ExcelHelper.getOrCreateRow(sheet, 1);
			ExcelHelper.setCellString(headerRow, 0, "Año");
			ExcelHelper.setCellValue(headerRow, 1, year);

			return sheet;
		};

		if (hasSueldos) {
		}
		// Sheets are created in the same order as the tabs, and Determinación always comes last.
		if (hasActividadEmpresarial) {
			final Sheet sheet1 = sheetAction.apply(wb, "Actividad Empresarial");
			// Rows are numbered from 3 to leave the header rows from sheetAction untouched.
			int currentRow = 3;
			// currentRow++ passes the current row and then advances it, so each call writes one
			// row below the previous.
			writeLabelRow(sheet1, currentRow++, "Ingresos", headerCellStyleBlue);
			writeValueRow(sheet1, currentRow++, "Ingresos Prop de la Act Nac", ingresosPropActNac, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Ingresos Prop de la Act Ext", ingresosPropActExt, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Otros Ingresos", otrosIngresos, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Ingresos Exentos", ingresosExentos, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Total de Ingresos", totalIngresos, cellStyleHeaderValor, cellStyleMonedaBlue);

			writeLabelRow(sheet1, currentRow++, "Deducciones Autorizadas", headerCellStyleBlue);
			// Subsection titles are indented with leading spaces in column 0.
			writeIndentedRow(sheet1, currentRow++, "Gastos", headerCellStyle);
			writeValueRow(sheet1, currentRow++, "Descuentos y Devoluciones S/Ventas Nacionales", descuentosNacionales, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Descuentos y Devoluciones S/Ventas Extranjeras", descuentosExtranjeros, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Compras Nacionales", comprasNacionales, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Compras Extranjeras", comprasExtranjeras, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Pérdidas por Créditos Incobrables", perdidasIncobrables, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Aportaciones SAR e Infonavit", aportacionesSar, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Cuotas al IMSS", cuotasImss, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Sueldos/Asimilables a Otros Trabajadores", sueldosAsimilables, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores", sueldosCapDif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Maniobras, Empaques y Fletes en el Campo", maniobrasFletes, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Viáticos y Gastos de Viaje", viaticos, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Intereses Devengados a Cargo e Intereses Moratorios", interesesDevengados, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Honorarios", honorarios, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Regalías y asistencia técnica", regalias, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Uso o goce temporal de bienes", usoGoceBienes, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Seguros y Fianzas", seguros, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Fletes y Acarreos", fletes, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Combustibles y Lubricantes", combustibles, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Contribuciones Pagadas Excepto ISR, IETU, IMPAC, IVA e IEPS", contribuciones, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Impuesto Local sobre Actividades Empresariales", impuestoLocal, cellStyleValor, cellStyleMoneda);

			writeValueRow(sheet1, currentRow++, "Pagos por el Uso o Goce Temporal de Automóviles", pagosAutomoviles, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador", montoPagosExentos, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Monto Deducible al 47% (Ingresos Exentos para el Trabajador)", deducible47, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Monto Deducible al 53% (Ingresos Exentos para el Trabajador)", deducible53, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Consumo en Restaurantes", consumoRestaurantes, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Otros Gastos", otrosGastos, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Uso o Goce de Vehículos Eléctricos, Híbridos o de Hidrógeno", vehiculosElectricos, cellStyleValor, cellStyleMoneda);

			writeIndentedRow(sheet1, currentRow++, "Deducción Fiscal en el Ejercicio", headerCellStyle);
			writeValueRow(sheet1, currentRow++, "Construcciones", construccionesFiscal, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Maquinaria y Equipo", maquinariaFiscal, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Mobiliario y Equipo de Oficina", mobiliarioFiscal, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Equipo de Transporte Automóviles", equipoAutomovilesFiscal, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Equipo de Transporte Otros", equipoOtrosFiscal, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Otras Inversiones en Activos Fijos", otrasInversionesFiscal, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Gastos, Cargos Diferidos y Erogaciones en Periodos Preoperativos", gastosDiferidos, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Adaptación e Instalaciones para Personas con Capacidades Diferentes", adaptacionFiscal, cellStyleValor, cellStyleMoneda);

			writeIndentedRow(sheet1, currentRow++, "Deducción Inmediata en el Ejercicio", headerCellStyle);
			writeValueRow(sheet1, currentRow++, "Construcciones", construccionesInmediatas, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Maquinaria y Equipo", maquinariaInmediata, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Mobiliario y Equipo de Oficina", mobiliarioInmediato, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Equipo de Transporte Automóviles", equipoAutomovilesInmediato, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Equipo de Transporte Otros", equipoOtrosInmediato, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Otras Inversiones en Activos Fijos", otrasInversionesInmediatas, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Adaptación e Instalaciones para Personas con Capacidades Diferentes", adaptacionInmediata, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Inversiones en Inmuebles Considerados Históricos", inmueblesHistoricos, cellStyleValor, cellStyleMoneda);

			writeValueRow(sheet1, currentRow++, "Deducciones Autorizadas", deduccionesAutorizadas, cellStyleHeaderValor, cellStyleMonedaBlue);
			writeValueRow(sheet1, currentRow++, "Otras Deducciones", otrasDeducciones, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Total de Deducciones", totalDeducciones, cellStyleHeaderValor, cellStyleMonedaBlue);

			// The resultado block follows the same order as on screen.
			writeLabelRow(sheet1, currentRow++, "Resultado Fiscal", headerCellStyleBlue);
			writeValueRow(sheet1, currentRow++, "Utilidad Fiscal", utilidadFiscal, cellStyleHeaderValor, cellStyleMonedaBlue);
			writeValueRow(sheet1, currentRow++, "PTU Pagada en el Ejercicio", ptu, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Pérdidas Fiscales Ejercicios Anteriores", perdidasFiscales, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Utilidad Gravable", utilidadGravable, cellStyleValor, cellStyleMoneda);

			writeLabelRow(sheet1, currentRow++, "Pagos Provisionales", headerCellStyleBlue);
			writeValueRow(sheet1, currentRow++, "Pagos Provisionales en el Ejercicio", pagosProvisionales, cellStyleValor, cellStyleMoneda);
			writeLabelRow(sheet1, currentRow++, "Retenciones de ISR", headerCellStyleBlue);
			writeValueRow(sheet1, currentRow++, "ISR Retenido Durante el Ejercicio", isrRetenido, cellStyleValor, cellStyleMoneda);
			//Retenciones
			currentRow = writeRetenciones(sheet1, currentRow, retencionesActividad, cellStyle, cellStyleMoneda, cellHeader, cellStyleHeaderValor);

			// writeRetenciones returns the next free row, so the auxiliary rows follow the
			// retention table without overlap, even when no retentions exist.
			writeLabelRow(sheet1, currentRow++, "Auxiliares (no aparecen en la declaración)", headerCellStyleBlue);
			writeValueRow(sheet1, currentRow++, "Deducciones Personales", deduccionesPersonales, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Subsidio al Empleo", subsidioEmpleo, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet1, currentRow++, "Otros Acreditamientos", otrosAcreditamientos, cellStyleValor, cellStyleMoneda);
		}

		// The Servicios sheet follows the rows of the Servicios tab in order.
		if (hasServiciosProfesionales) {
			final Sheet sheet2 = sheetAction.apply(wb, "Servicios Profesionales");

			int currentRow = 3;
			writeLabelRow(sheet2, currentRow++, "Ingresos", headerCellStyleBlue);
			writeValueRow(sheet2, currentRow++, "Ingresos Acumulables", ingresosAcumulablesSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Otros Ingresos", otrosIngresosSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Ingresos Exentos", ingresosExentosSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Total de Ingresos", totalIngresosSp, cellStyleHeaderValor, cellStyleMonedaBlue);

			writeLabelRow(sheet2, currentRow++, "Deducciones Autorizadas", headerCellStyleBlue);
			writeIndentedRow(sheet2, currentRow++, "Gastos", headerCellStyle);
			writeValueRow(sheet2, currentRow++, "Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores", sueldosCapDifSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Sueldos/Asimilables a Otros Trabajadores", sueldosAsimilablesSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Contribuciones pagadas excepto ISR, IETU, IVA", contribucionesSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Seguros y Fianzas", segurosSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Viáticos y Gastos de Viaje", viaticosSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Gasolina y Mantenimiento de Transporte", gasolinaSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Aportaciones SAR e Infonavit", aportacionesSarSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Cuotas al IMSS", cuotasImssSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Impuesto Local sobre Servicios Profesionales", impuestoLocalSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Gastos por Consecuencia de Desastres Naturales", desastresNaturalesSp, cellStyleValor, cellStyleMoneda);

			writeValueRow(sheet2, currentRow++, "Pagos por el Uso o Goce Temporal de Automóviles", pagosAutomovilesSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador", montoPagosExentosSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Monto Deducible al 47% (Ingresos Exentos para el Trabajador)", deducible47Sp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Monto Deducible al 53% (Ingresos Exentos para el Trabajador)", deducible53Sp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Consumo en Restaurantes", consumoRestaurantesSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Compras y Gastos Generales", gastosGeneralesSp, cellStyleValor, cellStyleMoneda);

			writeValueRow(sheet2, currentRow++, "Deducciones Autorizadas", deduccionesAutorizadasSp, cellStyleHeaderValor, cellStyleMonedaBlue);
			writeValueRow(sheet2, currentRow++, "Otras Deducciones", otrasDeduccionesSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Total de Deducciones", totalDeduccionesSp, cellStyleHeaderValor, cellStyleMonedaBlue);

			writeLabelRow(sheet2, currentRow++, "Resultado Fiscal", headerCellStyleBlue);
			writeValueRow(sheet2, currentRow++, "Utilidad Fiscal", utilidadFiscalSp, cellStyleHeaderValor, cellStyleMonedaBlue);
			writeValueRow(sheet2, currentRow++, "PTU Pagada en el Ejercicio", ptuSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Pérdidas Fiscales Ejercicios Anteriores", perdidasFiscalesSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Utilidad Gravable", utilidadGravableSp, cellStyleValor, cellStyleMoneda);

			writeLabelRow(sheet2, currentRow++, "Pagos Provisionales", headerCellStyleBlue);
			writeValueRow(sheet2, currentRow++, "Pagos Provisionales en el Ejercicio", pagosProvisionalesSp, cellStyleValor, cellStyleMoneda);

			writeLabelRow(sheet2, currentRow++, "Retenciones de ISR", headerCellStyleBlue);
			writeValueRow(sheet2, currentRow++, "ISR Retenido Durante el Ejercicio", isrRetenidoSp, cellStyleValor, cellStyleMoneda);
			//Retenciones
			currentRow = writeRetenciones(sheet2, currentRow, retencionesServicios, cellStyle, cellStyleMoneda, cellHeader, cellStyleHeaderValor);

			writeLabelRow(sheet2, currentRow++, "Auxiliares (no aparecen en la declaración)", headerCellStyleBlue);
			writeValueRow(sheet2, currentRow++, "Deducciones Personales", deduccionesPersonalesSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Subsidio al Empleo", subsidioSp, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet2, currentRow++, "Otros Acreditamientos", otrosAcreditamientosSp, cellStyleValor, cellStyleMoneda);
		}

		// The Arrendamiento sheet has no auxiliary block, in line with its tab.
		if (hasArrendamiento) {
			final Sheet sheet3 = sheetAction.apply(wb, "Arrendamiento");
			int currentRow = 3;

			writeLabelRow(sheet3, currentRow++, "Ingresos", headerCellStyleBlue);
			writeValueRow(sheet3, currentRow++, "Ingresos Cobrados", ingresosCobradosAr, cellStyleValor, cellStyleMoneda);

			writeLabelRow(sheet3, currentRow++, "Deducciones Autorizadas", headerCellStyleBlue);
			writeValueRow(sheet3, currentRow++, "Deducción Ciega", deduccionCiegaAr, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet3, currentRow++, "Impuesto Predial", predialAr, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet3, currentRow++, "Total de Deducciones", totalDeduccionesAr, cellStyleHeaderValor, cellStyleMonedaBlue);

			writeLabelRow(sheet3, currentRow++, "Resultado", headerCellStyleBlue);
			writeValueRow(sheet3, currentRow++, "Ingresos Acumulables", ingresosAcumulablesAr, cellStyleHeaderValor, cellStyleMonedaBlue);

			writeLabelRow(sheet3, currentRow++, "Pagos Provisionales", headerCellStyleBlue);
			writeValueRow(sheet3, currentRow++, "Pagos Provisionales en el Ejercicio", pagosProvisionalesAr, cellStyleValor, cellStyleMoneda);
			writeLabelRow(sheet3, currentRow++, "Retenciones de ISR", headerCellStyleBlue);
			// Nothing follows the retention table on the Arrendamiento sheet, so its returned row
			// is not needed.
			writeValueRow(sheet3, currentRow++, "ISR Retenido Durante el Ejercicio", isrRetenidoAr, cellStyleValor, cellStyleMoneda);
			//Retenciones
			writeRetenciones(sheet3, currentRow, retencionesArrendamiento, cellStyle, cellStyleMoneda, cellHeader, cellStyleHeaderValor);
		}

		// The Rif sheet repeats the Actividad layout with the Rif fields.
		if (hasIncorporacionFiscal) {
			final Sheet sheet4 = sheetAction.apply(wb, "Incorporación Fiscal");
			int currentRow = 3;
			writeLabelRow(sheet4, currentRow++, "Ingresos", headerCellStyleBlue);
			writeValueRow(sheet4, currentRow++, "Ingresos Acumulables", ingresosAcumulablesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Otros Ingresos", otrosIngresosRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Ingresos Exentos", ingresosExentosRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Total de Ingresos", totalIngresosRif, cellStyleHeaderValor, cellStyleMonedaBlue);

			writeLabelRow(sheet4, currentRow++, "Deducciones Autorizadas", headerCellStyleBlue);
			writeIndentedRow(sheet4, currentRow++, "Gastos", headerCellStyle);
			writeValueRow(sheet4, currentRow++, "Descuentos y Devoluciones S/Ventas Nacionales", descuentosNacionalesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Descuentos y Devoluciones S/Ventas Extranjeras", descuentosExtranjerosRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Compras Nacionales", comprasNacionalesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Compras Extranjeras", comprasExtranjerasRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Pérdidas por Créditos Incobrables", perdidasIncobrablesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Aportaciones SAR e Infonavit", aportacionesSarRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Cuotas al IMSS", cuotasImssRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Sueldos/Asimilables a Otros Trabajadores", sueldosAsimiladosRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores", sueldosCapDifRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Maniobras, Empaques y Fletes en el Campo", maniobrasFletesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Viáticos y Gastos de Viaje", viaticosRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Intereses Devengados a Cargo e Intereses Moratorios", interesesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Honorarios", honorariosRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Regalías y asistencia técnica", regaliasRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Uso o goce temporal de bienes", usoGoceBienesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Seguros y Fianzas", segurosRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Fletes y Acarreos", fletesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Combustibles y Lubricantes", combustiblesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Contribuciones Pagadas Excepto ISR, IETU, IMPAC, IVA e IEPS", contribucionesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Impuesto Local sobre Actividades Empresariales", impuestoLocalRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Pagos por el Uso o Goce Temporal de Automóviles", pagosAutomovilesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador", montoPagosExentosRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Monto Deducible al 47% (Ingresos Exentos para el Trabajador)", deducible47Rif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Monto Deducible al 53% (Ingresos Exentos para el Trabajador)", deducible53Rif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Consumo en Restaurantes", consumoRestaurantesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Otros Gastos", otrosGastosRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Uso o Goce de Vehículos Eléctricos, Híbridos o de Hidrógeno", vehiculosElectricosRif, cellStyleValor, cellStyleMoneda);

			writeIndentedRow(sheet4, currentRow++, "Deducción Fiscal en el Ejercicio", headerCellStyle);
			writeValueRow(sheet4, currentRow++, "Construcciones", construccionesFiscalRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Maquinaria y Equipo", maquinariaFiscalRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Mobiliario y Equipo de Oficina", mobiliarioFiscalRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Equipo de Transporte Automóviles", equipoAutomovilesFiscalRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Equipo de Transporte Otros", equipoOtrosFiscalRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Otras Inversiones en Activos Fijos", otrasInversionesFiscalRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Gastos, Cargos Diferidos y Erogaciones en Periodos Preoperativos", gastosDiferidosRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Adaptación e Instalaciones para Personas con Capacidades Diferentes", adaptacionFiscalRif, cellStyleValor, cellStyleMoneda);

			writeIndentedRow(sheet4, currentRow++, "Deducción Inmediata en el Ejercicio", headerCellStyle);
			writeValueRow(sheet4, currentRow++, "Construcciones", construccionesInmediatasRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Maquinaria y Equipo", maquinariaInmediataRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Mobiliario y Equipo de Oficina", mobiliarioInmediatoRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Equipo de Transporte Automóviles", equipoAutomovilesInmediatoRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Equipo de Transporte Otros", equipoOtrosInmediatoRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Otras Inversiones en Activos Fijos", otrasInversionesInmediatasRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Adaptación e Instalaciones para Personas con Capacidades Diferentes", adaptacionInmediataRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Inversiones en Inmuebles Considerados Históricos", inmueblesHistoricosRif, cellStyleValor, cellStyleMoneda);

			writeValueRow(sheet4, currentRow++, "Deducciones Autorizadas", deduccionesAutorizadasRif, cellStyleHeaderValor, cellStyleMonedaBlue);
			writeValueRow(sheet4, currentRow++, "Otras Deducciones", otrasDeduccionesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Total de Deducciones", totalDeduccionesRif, cellStyleHeaderValor, cellStyleMonedaBlue);

			writeLabelRow(sheet4, currentRow++, "Resultado Fiscal", headerCellStyleBlue);
			writeValueRow(sheet4, currentRow++, "Utilidad Fiscal", utilidadFiscalRif, cellStyleHeaderValor, cellStyleMonedaBlue);
			writeValueRow(sheet4, currentRow++, "PTU Pagada en el Ejercicio", ptuRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Pérdidas Fiscales Ejercicios Anteriores", perdidasFiscalesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Utilidad Gravable", utilidadGravableRif, cellStyleValor, cellStyleMoneda);

			writeLabelRow(sheet4, currentRow++, "Pagos Provisionales", headerCellStyleBlue);
			writeValueRow(sheet4, currentRow++, "Pagos Provisionales en el Ejercicio", pagosProvisionalesRif, cellStyleValor, cellStyleMoneda);
			writeLabelRow(sheet4, currentRow++, "Retenciones de ISR", headerCellStyleBlue);
			writeValueRow(sheet4, currentRow++, "ISR Retenido Durante el Ejercicio", isrRetenidoRif, cellStyleValor, cellStyleMoneda);
			//Retenciones
			currentRow = writeRetenciones(sheet4, currentRow, retencionesRif, cellStyle, cellStyleMoneda, cellHeader, cellStyleHeaderValor);

			writeLabelRow(sheet4, currentRow++, "Auxiliares (no aparecen en la declaración)", headerCellStyleBlue);
			writeValueRow(sheet4, currentRow++, "Deducciones Personales", deduccionesPersonalesRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Subsidio al Empleo", subsidioRif, cellStyleValor, cellStyleMoneda);
			writeValueRow(sheet4, currentRow++, "Otros Acreditamientos", otrosAcreditamientosRif, cellStyleValor, cellStyleMoneda);
		}

		// Built unconditionally, since the Determinación fields always exist.
		final Sheet sheetDeterminacion = sheetAction.apply(wb, "Determinación");
		int currentRow = 3;

		// Determinación rows start at row 3 like the other sheets. This sheet has no section
		// titles.
		writeValueRow(sheetDeterminacion, currentRow++, "Ingresos Acumulables", ingresosAcumulablesDet, cellStyleHeaderValor, cellStyleMonedaBlue);
		writeValueRow(sheetDeterminacion, currentRow++, "Deducciones Personales", deduccionesPersonalesDet, cellStyleValor, cellStyleMoneda);
		writeValueRow(sheetDeterminacion, currentRow++, "Base Gravable", baseGravable, cellStyleHeaderValor, cellStyleMonedaBlue);
		writeValueRow(sheetDeterminacion, currentRow++, "Límite Inferior", limiteInferior, cellStyleValor, cellStyleMoneda);
		writeValueRow(sheetDeterminacion, currentRow++, "Base Excedente", baseExcedente, cellStyleValor, cellStyleMoneda);
		writeValueRow(sheetDeterminacion, currentRow++, "Porcentaje Excedente", porcentajeExcedente, cellStyleValor, cellStyleMoneda);
		writeValueRow(sheetDeterminacion, currentRow++, "Excedente", excedente, cellStyleValor, cellStyleMoneda);
		writeValueRow(sheetDeterminacion, currentRow++, "Cuota Fija", cuotaFija, cellStyleValor, cellStyleMoneda);
		writeValueRow(sheetDeterminacion, currentRow++, "ISR Determinado", isrDeterminado, cellStyleHeaderValor, cellStyleMonedaBlue);
		writeValueRow(sheetDeterminacion, currentRow++, "Pagos Provisionales", pagosProvisionalesDet, cellStyleValor, cellStyleMoneda);
		writeValueRow(sheetDeterminacion, currentRow++, "ISR Retenido", isrRetenidoDet, cellStyleValor, cellStyleMoneda);
		writeValueRow(sheetDeterminacion, currentRow++, "ISR a Cargo", isrACargo, cellStyleHeaderValor, cellStyleMonedaBlue);
		writeValueRow(sheetDeterminacion, currentRow++, "ISR a Favor", isrAFavor, cellStyleHeaderValor, cellStyleMonedaBlue);
		writeValueRow(sheetDeterminacion, currentRow++, "Subsidio al Empleo", subsidioEmpleoDet, cellStyleValor, cellStyleMoneda);
		writeValueRow(sheetDeterminacion, currentRow++, "Otros Acreditamientos", otrosAcreditamientosDet, cellStyleValor, cellStyleMoneda);
		writeValueRow(sheetDeterminacion, currentRow++, "ISR Cantidad a Pagar", isrCantidadAPagar, cellStyleHeaderValor, cellStyleMonedaBlue);

		FileOutputStream out = null;
		try {
			// The stream is closed in finally, so the file handle is released even when writing
			// fails. A failed close is ignored because the write already succeeded or already
			// threw.
			out = new FileOutputStream(file);
			// The whole workbook is written in one call.
			wb.write(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}

		// Opened only after the stream is closed, so the file on disk is complete.
		GuiUtils.openFile(file);
	}

	/**
	 * Section titles go in column 0, to the left of the label/amount columns.
	 */
	private void writeLabelRow(Sheet sheet, int currentRow, String label, CellStyle cellStyle) {
		// Titles go in column 0 while values use columns 2 and 3, so a title never overwrites a
		// value cell.
		Row row = ExcelHelper.getOrCreateRow(sheet, currentRow);
		ExcelHelper.setCellStringStyled(row, 0, label, cellStyle);
	}

	/**
	 * The five leading spaces indent subsection titles within column 0.
	 */
	private void writeIndentedRow(Sheet sheet, int currentRow, String label, CellStyle cellStyle) {
		Row row = ExcelHelper.getOrCreateRow(sheet, currentRow);
		// The spaces are part of the cell text itself.
		ExcelHelper.setCellStringStyled(row, 0, "     " + label, cellStyle);
	}

	/**
	 * Labels go in column 2 and amounts in column 3. This keeps columns 0 and 1 free for the RFC
	 * and client of the retention tables. An empty field is written through safeBg.
	 */
	private void writeValueRow(Sheet sheet, int currentRow, String label, BigDecimalTextField field, CellStyle cellStyle, CellStyle cellStyleMoneda) {
		Row row = ExcelHelper.getOrCreateRow(sheet, currentRow);
		ExcelHelper.setCellStringStyled(row, 2, label, cellStyle);
		// An empty field is written as safeBg's value rather than left as a blank cell.
		ExcelHelper.setCellDecimalStyled(row, 3, safeBg(field.getValue()), cellStyleMoneda);
	}

	/**
	 * Writes a header plus one row per retention, starting at currentRow, and returns the first
	 * unused row. A null or empty list writes nothing and returns currentRow unchanged.
	 */
	private int writeRetenciones(final Sheet sheet, int currentRow, final List<CalculoDirectoAnualRetencionDto> list,
	                             final CellStyle cellStyle, final CellStyle cellStyleMoneda, final CellStyle headerCellStyle,
	                             final CellStyle cellStyle2) {
		if (list == null || list.size() == 0) {
			return currentRow;
		}

		// The header uses all four columns: RFC and cliente in 0 and 1, importe and retención in
		// the label and amount columns 2 and 3.
		Row headerRow = ExcelHelper.getOrCreateRow(sheet, currentRow++);
		ExcelHelper.setCellStringStyled(headerRow, 0, "RFC", headerCellStyle);
		ExcelHelper.setCellStringStyled(headerRow, 1, "Cliente", headerCellStyle);
		ExcelHelper.setCellStringStyled(headerRow, 2, "Importe", cellStyle2);
		ExcelHelper.setCellStringStyled(headerRow, 3, "Retención", cellStyle2);

		// Rows follow the list order, which is sorted wherever the lists are filled.
		for (CalculoDirectoAnualRetencionDto isrDto : list) {
			Row row = ExcelHelper.getOrCreateRow(sheet, currentRow++);
			ExcelHelper.setCellStringStyled(row, 0, isrDto.getRfc(), cellStyle);
			ExcelHelper.setCellStringStyled(row, 1, isrDto.getCliente(), cellStyle);
			ExcelHelper.setCellDecimalStyled(row, 2, isrDto.getImporte(), cellStyleMoneda);
			ExcelHelper.setCellDecimalStyled(row, 3, isrDto.getRetencion(), cellStyleMoneda);
		}

		// Example: called with row 40 and three retentions, the header goes in row 40 and the
		// retentions in rows 41 to 43, and 44 is returned.
		return currentRow;
	}

	/**
	 * The report is built from the current field values, not reread from storage. It refuses to
	 * run before a calculation exists.
	 */
	final void openCalculoWindow() {
		if (this.calculoId == 0) {throw new RuntimeException("No existe cálculo anual");}

		// The JSON is rebuilt from the fields instead of read from storage. It uses the same keys
		// the save writes, so the report reads the stored layout.
		final JSONObject parsedValues = buildJsonValues();
		final int year = ((Number) yearComboBox.getSelectedItem()).intValue();

		Map<String, Object> params = new HashMap<>();
		// The report receives the year, this marker and the whole JSON under "valores".
		params.put("aplicaPara", "A");
		params.put("anio", year);
		params.put("valores", parsedValues);
		final JasperReportService reportService = getBean(JasperReportService.class);
		// Shown through the JasperReportService bean from the context.
		reportService.showAwt(MonthlyTaxReport.class, params);
	}

	/**
	 * Serialises every visible field into the stored JSON. The keys must stay identical to those
	 * read back in the build*Panel methods. That includes spellings such as "Acrditamientos",
	 * "isrCantdidadAPagar" and the "arreRetList" prefix. Renaming any of them stops existing
	 * records from loading into that field. Amounts are written as strings through readValue, so
	 * empty fields are stored with safeBg applied.
	 */
	private JSONObject buildJsonValues() {
		// A new object on every call, so no values carry over from an earlier save.
		final JSONObject parsedValues = new JSONObject();

		if (hasActividadEmpresarial) {
			// Only the …Nac key is written. The reader also adds the older
			// "actEmpIngresosAcumulables" key into the same field, so both kinds of record load
			// into this field.
			parsedValues.put("actEmpIngresosPropiosActividadNac", readValue(ingresosPropActNac).toString());
			// Amounts are stored as strings, while the retention amounts below are stored as
			// numbers.
			parsedValues.put("actEmpIngresosPropiosActividadExt", readValue(ingresosPropActExt).toString());
			parsedValues.put("actEmpOtrosIngresos", readValue(otrosIngresos).toString());
			parsedValues.put("actEmpIngresosExentos", readValue(ingresosExentos).toString());
			parsedValues.put("actEmpTotalIngresos", readValue(totalIngresos).toString());

			parsedValues.put("actEmpDedGastosDevolucionesNacional", readValue(descuentosNacionales).toString());
			parsedValues.put("actEmpDedGastosDevolucionesExtranjero", readValue(descuentosExtranjeros).toString());
			parsedValues.put("actEmpDedGastosComprasNacional", readValue(comprasNacionales).toString());
			parsedValues.put("actEmpDedGastosComprasExtranjero", readValue(comprasExtranjeras).toString());
			parsedValues.put("actEmpDedGastosCreditosIncobrables", readValue(perdidasIncobrables).toString());
			parsedValues.put("actEmpDedGastosAportacionesSar", readValue(aportacionesSar).toString());
			parsedValues.put("actEmpDedGastosCuotasImss", readValue(cuotasImss).toString());
			parsedValues.put("actEmpDedGastosSueldosAsimilables", readValue(sueldosAsimilables).toString());
			parsedValues.put("actEmpDedGastosSueldosCapDif", readValue(sueldosCapDif).toString());
			parsedValues.put("actEmpDedGastosManiobrasFletesCampo", readValue(maniobrasFletes).toString());
			parsedValues.put("actEmpDedGastosGastosViajes", readValue(viaticos).toString());
			parsedValues.put("actEmpDedGastosInteresesMoratorios", readValue(interesesDevengados).toString());
			parsedValues.put("actEmpDedGastosHonorarios", readValue(honorarios).toString());
			parsedValues.put("actEmpDedGastosRegalias", readValue(regalias).toString());
			parsedValues.put("actEmpDedGastosUsoGoceBienes", readValue(usoGoceBienes).toString());
			parsedValues.put("actEmpDedGastosSegurosFianzas", readValue(seguros).toString());
			parsedValues.put("actEmpDedGastosFletesAcarreos", readValue(fletes).toString());
			parsedValues.put("actEmpDedGastosCombustibles", readValue(combustibles).toString());
			parsedValues.put("actEmpDedGastosContribucionesPagadasExceptoIsrIetuImacIvaIeps", readValue(contribuciones).toString());
			parsedValues.put("actEmpDedGastosImpuestoLocalSobreAe", readValue(impuestoLocal).toString());

			parsedValues.put("actEmpDedGastosUsoGoceTemporalAutomoviles", readValue(pagosAutomoviles).toString());
			parsedValues.put("actEmpDedGastosIngresosExentosTrabajadores", readValue(montoPagosExentos).toString());
			parsedValues.put("actEmpDedGastosDeducible47SobreIngresosExentos", readValue(deducible47).toString());
			parsedValues.put("actEmpDedGastosDeducible53SobreIngresosExentos", readValue(deducible53).toString());

			parsedValues.put("actEmpDedGastosConsumoRestaurantes", readValue(consumoRestaurantes).toString());
			parsedValues.put("actEmpDedGastosOtrosGastos", readValue(otrosGastos).toString());
			parsedValues.put("actEmpDedGastosUsoGoceVehiculosElectricosHibridosHidrogeno", readValue(vehiculosElectricos).toString());

			parsedValues.put("actEmpDedFisEjeConstrucciones", readValue(construccionesFiscal).toString());
			parsedValues.put("actEmpDedFisEjeMaquinariaEquipo", readValue(maquinariaFiscal).toString());
			parsedValues.put("actEmpDedFisEjeMobiliarioOficina", readValue(mobiliarioFiscal).toString());
			parsedValues.put("actEmpDedFisEjeEquipoTransAutomoviles", readValue(equipoAutomovilesFiscal).toString());
			parsedValues.put("actEmpDedFisEjeEquipoTransOtros", readValue(equipoOtrosFiscal).toString());
			parsedValues.put("actEmpDedFisEjeOtrasInvActivosFijos", readValue(otrasInversionesFiscal).toString());
			parsedValues.put("actEmpDedFisEjeGastosErogacionesPreOperativas", readValue(gastosDiferidos).toString());
			parsedValues.put("actEmpDedFisEjeInstParaPersonasConCapDif", readValue(adaptacionFiscal).toString());

			parsedValues.put("actEmpDedInmEjeConstrucciones", readValue(construccionesInmediatas).toString());
			parsedValues.put("actEmpDedInmEjeMaquinariaEquipo", readValue(maquinariaInmediata).toString());
			parsedValues.put("actEmpDedInmEjeMobiliarioOficina", readValue(mobiliarioInmediato).toString());
			parsedValues.put("actEmpDedInmEjeEquipoTransAutomoviles", readValue(equipoAutomovilesInmediato).toString());
			parsedValues.put("actEmpDedInmEjeEquipoTransOtros", readValue(equipoOtrosInmediato).toString());
			parsedValues.put("actEmpDedInmEjeOtrasInvActivosFijos", readValue(otrasInversionesInmediatas).toString());
			parsedValues.put("actEmpDedInmEjeInstParaPersonasConCapDif", readValue(adaptacionInmediata).toString());
			parsedValues.put("actEmpDedInmEjeInvInmueblesHistoricos", readValue(inmueblesHistoricos).toString());

			parsedValues.put("actEmpDeduccionesAutorizadas", readValue(deduccionesAutorizadas).toString());
			parsedValues.put("actEmpOtrasDeducciones", readValue(otrasDeducciones).toString());
			parsedValues.put("actEmpTotalDeducciones", readValue(totalDeducciones).toString());

			parsedValues.put("actEmpUtilidadFiscal", readValue(utilidadFiscal).toString());
			parsedValues.put("actEmpPtu", readValue(ptu).toString());
			parsedValues.put("actEmpPerdidasFiscalesEjeAnteriores", readValue(perdidasFiscales).toString());
			parsedValues.put("actEmpUtilidadGravable", readValue(utilidadGravable).toString());
			parsedValues.put("actEmpPagosProvisionales", readValue(pagosProvisionales).toString());
			parsedValues.put("actEmpIsrRetenido", readValue(isrRetenido).toString());

			parsedValues.put("actEmpDeduccionesPersonales", readValue(deduccionesPersonales).toString());
			parsedValues.put("actEmpSubsidio", readValue(subsidioEmpleo).toString());
			parsedValues.put("actEmpOtrosAcrditamientos", readValue(otrosAcreditamientos).toString());

			//Retenciones
			if (retencionesActividad != null && retencionesActividad.size() > 0) {
				final JSONObject retenciones = new JSONObject();
				for (CalculoDirectoAnualRetencionDto ret : retencionesActividad) {
					// A put on an RFC that is already present replaces the earlier entry, so only
					// the last retention per RFC survives. Importe and retención go in as
					// BigDecimal values, not strings.
					retenciones.put(ret.getRfc(), new JSONObject().put("c", ret.getCliente()).put("i", ret.getImporte()).put("r", ret.getRetencion()));
				}
				parsedValues.put("actEmpRetList", retenciones);
			}
		}

		if (hasServiciosProfesionales) {
			// Servicios keys must match those read in buildServiciosPanel.
			parsedValues.put("servProfIngresosAcumulables", readValue(ingresosAcumulablesSp).toString());
			parsedValues.put("servProfOtrosIngresos", readValue(otrosIngresosSp).toString());
			parsedValues.put("servProfIngresosExentos", readValue(ingresosExentosSp).toString());
			parsedValues.put("servProfTotalIngresos", readValue(totalIngresosSp).toString());

			parsedValues.put("servProfDedGastosSueldosCapDif", readValue(sueldosCapDifSp).toString());
			parsedValues.put("servProfDedGastosSueldosAsimilables", readValue(sueldosAsimilablesSp).toString());
			parsedValues.put("servProfDedGastosContribucionesPagadasExceptoIsrIetuIva", readValue(contribucionesSp).toString());
			parsedValues.put("servProfDedGastosSegurosFianzas", readValue(segurosSp).toString());
			parsedValues.put("servProfDedGastosGastosViajes", readValue(viaticosSp).toString());
			parsedValues.put("servProfDedGastosGasolinaMantoTransporte", readValue(gasolinaSp).toString());
			parsedValues.put("servProfDedGastosAportacionesSar", readValue(aportacionesSarSp).toString());
			parsedValues.put("servProfDedGastosCuotasImss", readValue(cuotasImssSp).toString());
			parsedValues.put("servProfDedGastosImpuestoLocalSobreSp", readValue(impuestoLocalSp).toString());
			parsedValues.put("servProfDedGastosDesastresNaturales", readValue(desastresNaturalesSp).toString());

			parsedValues.put("servProfDedGastosUsoGoceTemporalAutomoviles", readValue(pagosAutomovilesSp).toString());
			parsedValues.put("servProfDedGastosIngresosExentosTrabajadores", readValue(montoPagosExentosSp).toString());
			parsedValues.put("servProfDedGastosDeducible47SobreIngresosExentos", readValue(deducible47Sp).toString());
			parsedValues.put("servProfDedGastosDeducible53SobreIngresosExentos", readValue(deducible53Sp).toString());

			parsedValues.put("servProfDedGastosConsumoRestaurantes", readValue(consumoRestaurantesSp).toString());
			parsedValues.put("servProfDedGastosGastosGenerales", readValue(gastosGeneralesSp).toString());

			parsedValues.put("servProfDeduccionesAutorizadas", readValue(deduccionesAutorizadasSp).toString());
			parsedValues.put("servProfOtrasDeducciones", readValue(otrasDeduccionesSp).toString());
			parsedValues.put("servProfTotalDeducciones", readValue(totalDeduccionesSp).toString());

			parsedValues.put("servProfUtilidadFiscal", readValue(utilidadFiscalSp).toString());
			parsedValues.put("servProfPtu", readValue(ptuSp).toString());
			parsedValues.put("servProfPerdidasFiscalesEjeAnteriores", readValue(perdidasFiscalesSp).toString());
			parsedValues.put("servProfUtilidadGravable", readValue(utilidadGravableSp).toString());
			parsedValues.put("servProfPagosProvisionales", readValue(pagosProvisionalesSp).toString());
			parsedValues.put("servProfIsrRetenido", readValue(isrRetenidoSp).toString());

			parsedValues.put("servProfDeduccionesPersonales", readValue(deduccionesPersonalesSp).toString());
			parsedValues.put("servProfSubsidio", readValue(subsidioSp).toString());
			parsedValues.put("servProfOtrosAcrditamientos", readValue(otrosAcreditamientosSp).toString());

			//Retenciones
			if (retencionesServicios != null && retencionesServicios.size() > 0) {
				final JSONObject retenciones = new JSONObject();
				for (CalculoDirectoAnualRetencionDto ret : retencionesServicios) {
					retenciones.put(ret.getRfc(), new JSONObject().put("c", ret.getCliente()).put("i", ret.getImporte()).put("r", ret.getRetencion()));
				}
				parsedValues.put("servProfRetList", retenciones);
			}
		}

		if (hasArrendamiento) {
			// Arrendamiento keys must match those read in buildArrendamientoPanel.
			parsedValues.put("arrIngresos", readValue(ingresosCobradosAr).toString());
			parsedValues.put("arrDeduccionCiega", readValue(deduccionCiegaAr).toString());
			parsedValues.put("arrDeduccionImpuestoPredial", readValue(predialAr).toString());
			parsedValues.put("arrTotalDeducciones", readValue(totalDeduccionesAr).toString());
			parsedValues.put("arrIngresosAcumulables", readValue(ingresosAcumulablesAr).toString());
			parsedValues.put("arrPagosProvisionales", readValue(pagosProvisionalesAr).toString());
			parsedValues.put("arrIsrRetenido", readValue(isrRetenidoAr).toString());

			//Retenciones
			if (retencionesArrendamiento != null && retencionesArrendamiento.size() > 0) {
				final JSONObject retenciones = new JSONObject();
				for (CalculoDirectoAnualRetencionDto ret : retencionesArrendamiento) {
					retenciones.put(ret.getRfc(), new JSONObject().put("c", ret.getCliente()).put("i", ret.getImporte()).put("r", ret.getRetencion()));
				}
				parsedValues.put("arreRetList", retenciones);
			}
		}

		if (hasIncorporacionFiscal) {
			// Rif keys must match those read in buildRifPanel.
			parsedValues.put("rifIngresosAcumulables", readValue(ingresosAcumulablesRif).toString());
			parsedValues.put("rifOtrosIngresos", readValue(otrosIngresosRif).toString());
			parsedValues.put("rifIngresosExentos", readValue(ingresosExentosRif).toString());
			parsedValues.put("rifTotalIngresos", readValue(totalIngresosRif).toString());

			parsedValues.put("rifDedGastosDevolucionesNacional", readValue(descuentosNacionalesRif).toString());
			parsedValues.put("rifDedGastosDevolucionesExtranjero", readValue(descuentosExtranjerosRif).toString());
			parsedValues.put("rifDedGastosComprasNacional", readValue(comprasNacionalesRif).toString());
			parsedValues.put("rifDedGastosComprasExtranjero", readValue(comprasExtranjerasRif).toString());
			parsedValues.put("rifDedGastosCreditosIncobrables", readValue(perdidasIncobrablesRif).toString());
			parsedValues.put("rifDedGastosAportacionesSar", readValue(aportacionesSarRif).toString());
			parsedValues.put("rifDedGastosCuotasImss", readValue(cuotasImssRif).toString());
			parsedValues.put("rifDedGastosSueldosAsimilables", readValue(sueldosAsimiladosRif).toString());
			parsedValues.put("rifDedGastosSueldosCapDif", readValue(sueldosCapDifRif).toString());
			parsedValues.put("rifDedGastosManiobrasFletesCampo", readValue(maniobrasFletesRif).toString());
			parsedValues.put("rifDedGastosGastosViajes", readValue(viaticosRif).toString());
			parsedValues.put("rifDedGastosInteresesMoratorios", readValue(interesesRif).toString());
			parsedValues.put("rifDedGastosHonorarios", readValue(honorariosRif).toString());
			parsedValues.put("rifDedGastosRegalias", readValue(regaliasRif).toString());
			parsedValues.put("rifDedGastosUsoGoceBienes", readValue(usoGoceBienesRif).toString());
			parsedValues.put("rifDedGastosSegurosFianzas", readValue(segurosRif).toString());
			parsedValues.put("rifDedGastosFletesAcarreos", readValue(fletesRif).toString());
			parsedValues.put("rifDedGastosCombustibles", readValue(combustiblesRif).toString());
			parsedValues.put("rifDedGastosContribucionesPagadasExceptoIsrIetuImacIvaIeps", readValue(contribucionesRif).toString());
			parsedValues.put("rifDedGastosImpuestoLocalSobreAe", readValue(impuestoLocalRif).toString());

			parsedValues.put("rifDedGastosUsoGoceTemporalAutomoviles", readValue(pagosAutomovilesRif).toString());
			parsedValues.put("rifDedGastosIngresosExentosTrabajadores", readValue(montoPagosExentosRif).toString());
			parsedValues.put("rifDedGastosDeducible47SobreIngresosExentos", readValue(deducible47Rif).toString());
			parsedValues.put("rifDedGastosDeducible53SobreIngresosExentos", readValue(deducible53Rif).toString());

			parsedValues.put("rifDedGastosConsumoRestaurantes", readValue(consumoRestaurantesRif).toString());
			parsedValues.put("rifDedGastosOtrosGastos", readValue(otrosGastosRif).toString());
			parsedValues.put("rifDedGastosUsoGoceVehiculosElectricosHibridosHidrogeno", readValue(vehiculosElectricosRif).toString());

			parsedValues.put("rifDedFisEjeConstrucciones", readValue(construccionesFiscalRif).toString());
			parsedValues.put("rifDedFisEjeMaquinariaEquipo", readValue(maquinariaFiscalRif).toString());
			parsedValues.put("rifDedFisEjeMobiliarioOficina", readValue(mobiliarioFiscalRif).toString());
			parsedValues.put("rifDedFisEjeEquipoTransAutomoviles", readValue(equipoAutomovilesFiscalRif).toString());
			parsedValues.put("rifDedFisEjeEquipoTransOtros", readValue(equipoOtrosFiscalRif).toString());
			parsedValues.put("rifDedFisEjeOtrasInvActivosFijos", readValue(otrasInversionesFiscalRif).toString());
			parsedValues.put("rifDedFisEjeGastosErogacionesPreOperativas", readValue(gastosDiferidosRif).toString());
			parsedValues.put("rifDedFisEjeInstParaPersonasConCapDif", readValue(adaptacionFiscalRif).toString());

			parsedValues.put("rifDedInmEjeConstrucciones", readValue(construccionesInmediatasRif).toString());
			parsedValues.put("rifDedInmEjeMaquinariaEquipo", readValue(maquinariaInmediataRif).toString());
			parsedValues.put("rifDedInmEjeMobiliarioOficina", readValue(mobiliarioInmediatoRif).toString());
			parsedValues.put("rifDedInmEjeEquipoTransAutomoviles", readValue(equipoAutomovilesInmediatoRif).toString());
			parsedValues.put("rifDedInmEjeEquipoTransOtros", readValue(equipoOtrosInmediatoRif).toString());
			parsedValues.put("rifDedInmEjeOtrasInvActivosFijos", readValue(otrasInversionesInmediatasRif).toString());
			parsedValues.put("rifDedInmEjeInstParaPersonasConCapDif", readValue(adaptacionInmediataRif).toString());
			parsedValues.put("rifDedInmEjeInvInmueblesHistoricos", readValue(inmueblesHistoricosRif).toString());

			parsedValues.put("rifDeduccionesAutorizadas", readValue(deduccionesAutorizadasRif).toString());
			parsedValues.put("rifOtrasDeducciones", readValue(otrasDeduccionesRif).toString());
			parsedValues.put("rifTotalDeducciones", readValue(totalDeduccionesRif).toString());

			parsedValues.put("rifUtilidadFiscal", readValue(utilidadFiscalRif).toString());
			parsedValues.put("rifPtu", readValue(ptuRif).toString());
			parsedValues.put("rifPerdidasFiscalesEjeAnteriores", readValue(perdidasFiscalesRif).toString());
			parsedValues.put("rifUtilidadGravable", readValue(utilidadGravableRif).toString());
			parsedValues.put("rifPagosProvisionales", readValue(pagosProvisionalesRif).toString());
			parsedValues.put("rifIsrRetenido", readValue(isrRetenidoRif).toString());

			parsedValues.put("rifDeduccionesPersonales", readValue(deduccionesPersonalesRif).toString());
			parsedValues.put("rifSubsidio", readValue(subsidioRif).toString());
			parsedValues.put("rifOtrosAcrditamientos", readValue(otrosAcreditamientosRif).toString());

			//Retenciones
			if (retencionesRif != null && retencionesRif.size() > 0) {
				final JSONObject retenciones = new JSONObject();
				for (CalculoDirectoAnualRetencionDto ret : retencionesRif) {
					retenciones.put(ret.getRfc(), new JSONObject().put("c", ret.getCliente()).put("i", ret.getImporte()).put("r", ret.getRetencion()));
				}
				parsedValues.put("rifRetList", retenciones);
			}
		}

		// These determination keys have no regime prefix. They must match the keys read in
		// buildDeterminacionPanel, including "isrCantdidadAPagar".
		parsedValues.put("ingresosAcumulables", readValue(ingresosAcumulablesDet).toString());
		// Written unconditionally. The Determinación fields always exist once the tabs are built.
		parsedValues.put("deduccionesPersonales", readValue(deduccionesPersonalesDet).toString());
		parsedValues.put("baseGravable", readValue(baseGravable).toString());
		parsedValues.put("isrLimiteInferior", readValue(limiteInferior).toString());
		parsedValues.put("isrBaseExcedente", readValue(baseExcedente).toString());
		parsedValues.put("isrPorcentajeExcedente", readValue(porcentajeExcedente).toString());
		parsedValues.put("isrExcedente", readValue(excedente).toString());
		parsedValues.put("isrCuotaFija", readValue(cuotaFija).toString());
		parsedValues.put("isrDeterminado", readValue(isrDeterminado).toString());
		parsedValues.put("pagosProvisionales", readValue(pagosProvisionalesDet).toString());
		parsedValues.put("isrRetenido", readValue(isrRetenidoDet).toString());
		parsedValues.put("isrACargo", readValue(isrACargo).toString());
		parsedValues.put("isrAFavor", readValue(isrAFavor).toString());

		parsedValues.put("subsidioEmpleo", readValue(subsidioEmpleoDet).toString());
		parsedValues.put("otrosAcreditamientos", readValue(otrosAcreditamientosDet).toString());
		parsedValues.put("isrCantdidadAPagar", readValue(isrCantidadAPagar).toString());

		//Retenciones
		if (retencionesActividad != null && retencionesActividad.size() > 0) {
			JSONObject retenciones = new JSONObject();
			for (CalculoDirectoAnualRetencionDto ret : retencionesActividad) {
				JSONObject retencion = new JSONObject();
				retencion.put("c", ret.getCliente());
				retencion.put("i", ret.getImporte());
				retencion.put("r", ret.getRetencion());
				retenciones.put(ret.getRfc(), retencion);
			}
			parsedValues.put("actEmpRetList", retenciones);
		}

		// Same rule for the Servicios list.
		if (retencionesServicios != null && retencionesServicios.size() > 0) {
			JSONObject retenciones = new JSONObject();
			for (CalculoDirectoAnualRetencionDto ret : retencionesServicios) {
				JSONObject retencion = new JSONObject();
				retencion.put("c", ret.getCliente());
				retencion.put("i", ret.getImporte());
				retencion.put("r", ret.getRetencion());
				retenciones.put(ret.getRfc(), retencion);
			}
			parsedValues.put("servProfRetList", retenciones);
		}

		// Same rule for the Arrendamiento list, under the arreRetList key.
		if (retencionesArrendamiento != null && retencionesArrendamiento.size() > 0) {
			JSONObject retenciones = new JSONObject();
			for (CalculoDirectoAnualRetencionDto ret : retencionesArrendamiento) {
				JSONObject retencion = new JSONObject();
				retencion.put("c", ret.getCliente());
				retencion.put("i", ret.getImporte());
				retencion.put("r", ret.getRetencion());
				retenciones.put(ret.getRfc(), retencion);
			}
			parsedValues.put("arreRetList", retenciones);
		}

		// Same rule for the Rif list.
		if (retencionesRif != null && retencionesRif.size() > 0) {
			JSONObject retenciones = new JSONObject();
			for (CalculoDirectoAnualRetencionDto ret : retencionesRif) {
				JSONObject retencion = new JSONObject();
				retencion.put("c", ret.getCliente());
				retencion.put("i", ret.getImporte());
				retencion.put("r", ret.getRetencion());
				retenciones.put(ret.getRfc(), retencion);
			}
			parsedValues.put("rifRetList", retenciones);
		}
		return parsedValues;
	}

	/**
	 * Lists the payments of the selected year for one regime and one deducible label, so the label
	 * must equal the stored deducible text.
	 */
	void showPagosDetail(final String regimen, final String label){
		// The year comes from the combo at the moment the button is pressed.
		final int year = ((Number) yearComboBox.getSelectedItem()).intValue();
		// The range covers the whole calendar year, from January 1 at 00:00 to December 31 at
		// 23:59.
		final LocalDateTime fromDateTime = LocalDateTime.of(year, Month.JANUARY, 1, 0, 0);
		final LocalDateTime toDateTime = LocalDateTime.of(year, Month.DECEMBER, 31, 23, 59);

		//Filters
		final List<Filter> filters = new ArrayList<>();
		// Payments are selected by payment date, regime and the deducible text, which is the row
		// label handed to this dialog.
		filters.add(FilterFactory.bw("e.fechapago", fromDateTime, toDateTime));
		filters.add(FilterFactory.eq("e.aplicapara", regimen));
		filters.add(FilterFactory.eq("e.deducible", label));
		// Sorted by payment date, ascending.
		final List<PagoRealizadoDto> pagos = getCatalogoDao().findPagosRealizados(filters, CollectionUtils.toList(Order.asc("e.fechapago")),
				-1,-1);

		// obtener map/agregar monto correcto
		final Map<String, String> dictionary = TaxUtils.mapTaxNamesByCode(getCompanyService().findJsonObjectByName("__229__"));

		// Each payment's monto is replaced with the amount that counts for the deduction. That is
		// the gravado gross when the gravado deduction applies, and the net tax amount otherwise.
		// The total below sums these replaced amounts.
		pagos.forEach(i -> {
			// TaxAmounts reads each payment's impuestos with the dictionary loaded above. The
			// DTO's monto is overwritten in place before the total is taken.
			TaxAmounts ta = new TaxAmounts(i.getImpuestosMxn(), dictionary);
			if (ta.usesGravadoDeduction) {
				i.setMonto(ta.taxableGross);
			} else {
				i.setMonto(ta.getNetTax());
			}
		});

		//Sumatoria
		BigDecimal total = pagos.stream().map(PagoRealizadoDto::getMonto).reduce(ZERO, CfdiReportUtils::sumAmounts);

		//PojoTable
		final PojoTable table = new PojoTable(PagoRealizadoDto.class, new PojoColumn[]{
				new DefaultPojoColumn("beneficiarioRfc", "RFC"),
				new DefaultPojoColumn("beneficiarioNombre", "Beneficiario"),
				new DefaultPojoColumn("concepto", "Concepto"),
				new DefaultPojoColumn("fechaPago", "Fecha", "Fecha de pago", of(SimpleDateFormat)),
				new DefaultPojoColumn("monto", "Monto", of(MillionFormatSixDigits))
		}, false, true);
		// Indexes 0, 3 and 4 are the RFC, Fecha and Monto columns defined above.
		setColumnWidth(table.getColumnModel().getColumn(0), 100);
		setColumnWidth(table.getColumnModel().getColumn(3), 75);
		setColumnWidth(table.getColumnModel().getColumn(4), 90);

		// The header label starts at 0. The PagoSelectionTotalizer registered next receives this
		// table and this label.
		final LabelWithValueHeaderLabel sumatoriaLabel = new LabelWithValueHeaderLabel("Sumatoria:", "0");
		table.addHeaderLabel(sumatoriaLabel);
		table.getSelectionModel().addListSelectionListener(new PagoSelectionTotalizer(this, table, sumatoriaLabel));

		//Dialog
		final SingleTableDialog dialog = new SingleTableDialog(getWindow(), table);
		dialog.setTitle("Visor de Detalles");
		dialog.setFormTitle(label);
		// The description shows the total of all listed payments, not of the selection.
		dialog.setFormDescription("Monto Total: " + FormatUtils.MillionFormat.format(total));
		dialog.buildLayout();
		dialog.setSize(800, 500);
		// The list holds the DTOs whose monto was replaced above.
		dialog.showWithItems(pagos);
	}

	/**
	 * Shows only payroll payments that carry an exempt amount. The gross exempt amount goes in the
	 * monto column and the net exempt amount in montoMxn, which are relabelled Deducible and No
	 * Deducible.
	 */
	void showSueldosDetail(final String regimen){
		// Same whole-year range as showPagosDetail.
		final int year = ((Number) yearComboBox.getSelectedItem()).intValue();
		final LocalDateTime fromDateTime = LocalDateTime.of(year, Month.JANUARY, 1, 0, 0);
		final LocalDateTime toDateTime = LocalDateTime.of(year, Month.DECEMBER, 31, 23, 59);

		//Filters
		final List<Filter> filters = new ArrayList<>();
		filters.add(FilterFactory.bw("e.fechapago", fromDateTime, toDateTime));
		filters.add(FilterFactory.eq("e.aplicapara", regimen));
		// Only payments tagged with one of the two sueldos labels are considered.
		filters.add(FilterFactory.in("e.deducible", CollectionUtils.toList("Sueldos/Asimilables a Otros Trabajadores", "Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores")));
		//Filter xml es exenta
		final Map<String, String> dictionary = TaxUtils.mapTaxNamesByCode(getCompanyService().findJsonObjectByName("__229__"));
		// Filtering happens in memory after the query, using TaxAmounts on each payment.
		final List<PagoRealizadoDto> pagos = getCatalogoDao().findPagosRealizados(filters, CollectionUtils.toList(Order.asc("e.fechapago")),
				-1, -1)
				.stream().filter(i-> {
					TaxAmounts ta = new TaxAmounts(i.getImpuestosMxn(), dictionary);
					// A payment is kept when its gross plus net exempt amount is positive.
					// Example: gross 0 and net 500 keep the row, with Deducible 0 and No Deducible
					// 500.
					BigDecimal totalExempt = sumAmounts(ta.exemptGross, ta.exemptNet);
					if (gtZero(totalExempt)) {
						i.setMonto(ta.exemptGross);
						i.setMontoMxn(ta.exemptNet);
						return true;
					}
					return false;
		}).collect(Collectors.toList());

		//sumatoria
		BigDecimal total = pagos.stream().map(a-> sumAmounts(a.getMonto(), a.getMontoMxn())).reduce(ZERO, CfdiReportUtils::sumAmounts);

		//PojoTable
		final PojoTable table = new PojoTable(PagoRealizadoDto.class, new PojoColumn[]{
				new DefaultPojoColumn("beneficiarioRfc", "RFC"),
				new DefaultPojoColumn("beneficiarioNombre", "Beneficiario"),
				new DefaultPojoColumn("concepto", "Concepto"),
				new DefaultPojoColumn("fechaPago", "Fecha", "Fecha de pago", of(SimpleDateFormat)),
				new DefaultPojoColumn("monto", "Deducible", of(MillionFormatSixDigits)),
				new DefaultPojoColumn("montoMxn", "No Deducible", of(MillionFormatSixDigits))
		}, false, true);
		// Column 5 is the No Deducible column that only this view adds.
		setColumnWidth(table.getColumnModel().getColumn(0), 100);
		setColumnWidth(table.getColumnModel().getColumn(3), 75);
		setColumnWidth(table.getColumnModel().getColumn(4), 90);
		setColumnWidth(table.getColumnModel().getColumn(5), 90);

		final LabelWithValueHeaderLabel sumatoriaLabel = new LabelWithValueHeaderLabel("Sumatoria:", "Deducible=0, No Deducble=0, Total=0");
		table.addHeaderLabel(sumatoriaLabel);
		// SelectionTotalsListener2 receives this table and the three-part header label.
		table.getSelectionModel().addListSelectionListener(new SelectionTotalsListener2(this, table, sumatoriaLabel));

		//Dialog
		final SingleTableDialog dialog = new SingleTableDialog(getWindow(), table);
		dialog.setTitle("Visor de Detalles");
		// The title is fixed, whatever regime is passed.
		dialog.setFormTitle("Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador");
		dialog.setFormDescription("Monto Total: " + FormatUtils.MillionFormat.format(total));
		dialog.buildLayout();
		dialog.setSize(800,500);
		dialog.showWithItems(pagos);
	}

	/**
	 * Shows payroll payments whose exempt deduction percentage is exactly 47 (or 53 when
	 * fortyseven is false) and that have a positive exempt gross. Any other percentage appears in
	 * neither list.
	 */
	void showDeducibleDetail(final String regimen, final boolean fortyseven){
		// Same whole-year range and sueldos filter as showSueldosDetail.
		final int year = ((Number) yearComboBox.getSelectedItem()).intValue();
		final LocalDateTime fromDateTime = LocalDateTime.of(year, Month.JANUARY, 1, 0, 0);
		final LocalDateTime toDateTime = LocalDateTime.of(year, Month.DECEMBER, 31, 23, 59);

		//Filters
		final List<Filter> filters = new ArrayList<>();
		filters.add(FilterFactory.bw("e.fechapago", fromDateTime, toDateTime));
		filters.add(FilterFactory.eq("e.aplicapara", regimen));
		filters.add(FilterFactory.in("e.deducible", CollectionUtils.toList("Sueldos/Asimilables a Otros Trabajadores", "Sueldos a Trabajadores con Cap. Dif. o Adultos Mayores")));
		//Filter xml es exenta
		final Map<String, String> dictionary = TaxUtils.mapTaxNamesByCode(getCompanyService().findJsonObjectByName("__229__"));
		// All sueldos payments of the year are fetched. The percentage filter below keeps a
		// subset.
		final List<PagoRealizadoDto> pagos = getCatalogoDao().findPagosRealizados(filters, CollectionUtils.toList(Order.asc("e.fechapago")),
				-1,-1);

		List<PagoRealizadoDto> filtered;
		if (fortyseven) {
			// The two branches differ only in the percentage compared.
			final BigDecimal ptg = newBg(47);
			filtered = pagos.stream().filter(i-> {
				TaxAmounts ta = new TaxAmounts(i.getImpuestosMxn(), dictionary);
				// The percentage must match exactly; a payment at any other rate is excluded from
				// both views.
				if (eq(ptg, ta.exemptDeductionPercent)
						&& gtZero(ta.exemptGross)) {
					// monto becomes the exempt gross, which the total and the Deducible column
					// then show.
					i.setMonto(ta.exemptGross);
					return true;
				}
				return false;
			}).collect(Collectors.toList());
		} else {
			final BigDecimal ptg = newBg(53);
			filtered = pagos.stream().filter(i-> {
				TaxAmounts ta = new TaxAmounts(i.getImpuestosMxn(), dictionary);
				if (eq(ptg, ta.exemptDeductionPercent)
						&& gtZero(ta.exemptGross)) {
					i.setMonto(ta.exemptGross);
					return true;
				}
				return false;
			}).collect(Collectors.toList());
		}

		//Sumatoria
		BigDecimal total = filtered.stream().map(PagoRealizadoDto::getMonto).reduce(ZERO, CfdiReportUtils::sumAmounts);

		//PojoTable
		final PojoTable table = new PojoTable(PagoRealizadoDto.class, new PojoColumn[]{
				new DefaultPojoColumn("beneficiarioRfc", "RFC"),
				new DefaultPojoColumn("beneficiarioNombre", "Beneficiario"),
				new DefaultPojoColumn("concepto", "Concepto"),
				new DefaultPojoColumn("fechaPago", "Fecha", "Fecha de pago", of(SimpleDateFormat)),
				new DefaultPojoColumn("monto", "Deducible", of(MillionFormatSixDigits))
		}, false, true);
		// Indexes 0, 3 and 4 are RFC, Fecha and Deducible.
		setColumnWidth(table.getColumnModel().getColumn(0), 100);
		setColumnWidth(table.getColumnModel().getColumn(3), 75);
		setColumnWidth(table.getColumnModel().getColumn(4), 90);

		final LabelWithValueHeaderLabel sumatoriaLabel = new LabelWithValueHeaderLabel("Sumatoria:", "0");
		table.addHeaderLabel(sumatoriaLabel);
		// NominaSelectionTotalizer receives this table and label, like the other detail dialogs.
		table.getSelectionModel().addListSelectionListener(new NominaSelectionTotalizer(this, table, sumatoriaLabel));

		//Dialog
		final SingleTableDialog dialog = new SingleTableDialog(getWindow(), table);
		dialog.setTitle("Visor de Detalles");
		// The title follows the flag.
		dialog.setFormTitle(
				fortyseven ? "Monto Deducible al 47% (Ingresos Exentos para el Trabajador)" : "Monto Deducible al 53% (Ingresos Exentos para el Trabajador)");
		dialog.setFormDescription("Monto Total: " + FormatUtils.MillionFormat.format(total));
		dialog.buildLayout();
		dialog.setSize(800, 500);
		// Only the filtered payments are listed.
		dialog.showWithItems(filtered);
	}

	/**
	 * Shows the retention list for a regime. Any regime string other than the three named ones
	 * falls through to the Incorporación Fiscal list.
	 */
	void showRetencionesTable(final String regimen) {
		List<CalculoDirectoAnualRetencionDto> retenciones;
		// regimen must be non-null, because the comparisons call equals on it.
		if (regimen.equals("Actividad Empresarial")) {
			retenciones = retencionesActividad;
		} else if (regimen.equals("Servicios Profesionales")) {
			retenciones = retencionesServicios;
		} else if (regimen.equals("Arrendamiento")) {
			retenciones = retencionesArrendamiento;
		} else {
			// Rif is the default branch, so any other text lists the Rif retentions.
			retenciones = retencionesRif;
		}

		//PojoTable
		final PojoTable table = new PojoTable(CalculoDirectoAnualRetencionDto.class, new PojoColumn[]{
				new DefaultPojoColumn("rfc", "RFC"),
				new DefaultPojoColumn("cliente", "Cliente"),
				new DefaultPojoColumn("importe", "Importe", of(MillionFormatSixDigits)),
				new DefaultPojoColumn("retencion", "Retención", of(MillionFormatSixDigits))
		}, false, true);

		//Dialog
		final SingleTableDialog dialog = new SingleTableDialog(getWindow(), table);
		dialog.setTitle("Detalles");
		dialog.setFormTitle("Visor de Detalles");
		dialog.setFormDescription("Clientes que realizaron retención de ISR");
		dialog.buildLayout();
		dialog.setSize(600, 500);
		// The list may be null when no retentions were loaded. It is passed on as it is.
		dialog.showWithItems(retenciones);
	}

	/**
	 * Only Actividad Empresarial and Servicios Profesionales have lists to export. Any other
	 * regime passes an empty list to the exporter.
	 */
	void showRetencionesDialog(final String regimen) {
		// Starts as an empty list, so regimes other than the two named ones export nothing.
		List<CalculoDirectoAnualRetencionDto> retenciones = Collections.emptyList();
		if (regimen.equals("Actividad Empresarial")) {
			retenciones = retencionesActividad;
		} else if (regimen.equals("Servicios Profesionales")) {
			retenciones = retencionesServicios;
		}
		// The Actividad or Servicios list can still be null here if nothing was loaded. It is
		// passed to the exporter as it is.
		RetencionTxtExporter.exportRetenciones(getWindow(), retenciones);
	}
}
