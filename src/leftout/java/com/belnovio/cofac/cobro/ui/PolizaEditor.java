/*
 * A modal editor for an accounting póliza (a journal entry made of cargo and abono movements) that
 * is filled by loadPoliza and persisted by save through CrudFacade. buildContent must run first,
 * since it creates the widgets that loadPoliza and every other method write to. Movements live in
 * movimientosTable, and each add, edit or remove recomputes the cargo/abono totals and their
 * difference. The póliza number (folio) is reserved through ConfigService under a generated UUID
 * key kept in folioAnterior, and the previous reservation is released before a new one is taken.
 * When CFDI line items are supplied, a second table shows their taxes, which are parsed from a
 * JSON string per item.
 */
package com.belnovio.cofac.cobro.ui;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.partidas.table.MapValueColumn;
import com.belnovio.cofac.dto.common.support.StringDtoSupport;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.assetdisposal.dialog.MovimientoDialog;
import com.belnovio.cofac.ui.dialogs.BaseDialog;
import com.belnovio.cofac.dialogs.ConceptoDialog;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

public class PolizaEditor extends BaseDialog {

	/**
	 * Values for modo: 1 when the loaded póliza has id 0 and will be created, 2 when it already
	 * exists and will be updated.
	 */
	private final int MODE_CREATION = 1;
	private final int MODE_UPDATE = 2;

	/* services */
	ConfigService auxService;
	DataService polizaService;
	
	/* daos */
	CrudFacade coordinator;
	AppContext dao;

	/* fields */
	String tipoFolio;
	JLabel tipoLabel;
	JXDatePicker fechaPicker;
	JTextField numeroField;
	EntityChooserPanel<StringDtoSupport> conceptoField;
	BigDecimalTextField totalCargo;
	BigDecimalTextField totalAbono;
	BigDecimalTextField diferencia;
	PojoTable movimientosTable;
	PojoTable impuestosTable;

	/* incoming data */
	List<String> conceptos;
	EventList<CuentaContableDto> cuentasContables;
	List<? extends CfdiPartidaDto> movimientos;


	/* transient data */
	PolizaOrigen tipo;
	/**
	 * Exercise ids passed unchanged to the CrudFacade create calls; Depreciacion uses only the
	 * first one.
	 */
	List<Integer> idsEjercicio;
	PolizaDto poliza;
	/**
	 * Source of the negative ids given to movements that are not yet stored, so they can be told
	 * apart from stored rows with positive ids.
	 */
	int tempIdCounter = 0;
	int modo;
	/**
	 * UUID key under which a folio is currently reserved through assignFolio; null when nothing is
	 * reserved. It is released before any new reservation is made.
	 */
	String folioAnterior;
	/**
	 * In update mode this holds the company id as a string while the póliza is not locked by
	 * another user. A null value makes updateNumero do nothing and skips reserveFolio.
	 */
	String folioBloqueo;
	/**
	 * Year and 1-based month of the folio now in use. In creation mode they follow each new
	 * reservation; in update mode they keep the loaded póliza's values, so a date change can be
	 * compared with the original period.
	 */
	int ejercicio;
	int periodo;
	/**
	 * Number the póliza had when loaded; in update mode it is restored when the date returns to
	 * the original period, and it is skipped by the duplicate check.
	 */
	int numeroOriginal;
	
	/* constructor */
	public PolizaEditor(Window parent, ConfigService auxService, DataService polizaService,
					CrudFacade dao, AppContext dao2, String tipoFolio,
					List<String> conceptos, List<CuentaContableDto> cuentasContables, List<? extends CfdiPartidaDto> cfdiPartidas) {
		super(parent);
		this.auxService = auxService;
		this.polizaService = polizaService;
		// The dao parameter becomes coordinator and dao2 becomes dao; the rest of the class uses
		// those field names.
		this.coordinator = dao;
		this.dao = dao2;
		this.tipoFolio = tipoFolio;
		this.conceptos = conceptos;
		// Wrapped as a Glazed Lists EventList because MovimientoDialog takes the accounts in that
		// form.
		this.cuentasContables = GlazedLists.eventList(cuentasContables);
		this.movimientos = cfdiPartidas;
	}

	/* ids temporales (negativos) para movimientos nuevos */
	protected int nextTempId() {
		// Pre-decrement, so starting from 0 the first id is -1. loadPoliza resets the counter to
		// -1, so there the first id is -2, then -3, and so on.
		return --tempIdCounter;
	}

	@Override
	protected JComponent buildContent() {

		// Each concepto string is wrapped in StringDtoSupport so the chooser can show it in its
		// single "valor" column.
		List<StringDtoSupport> all = new ArrayList(conceptos.size());
		for (String concepto : conceptos) {
			all.add(new StringDtoSupport(concepto));
		}
		PojoColumn columns[] = {
			new DefaultPojoColumn("valor", "Concepto").setSize("600")
		};

		tipoLabel = GuiUtils.createBoldSizedLabel("", 16);
		fechaPicker = GuiUtils.createDatePicker();
		numeroField = GuiUtils.createTextField();
		conceptoField = new EntityChooserPanel(StringDtoSupport.class, all, columns, new ConceptoTextProvider(this), true);
		totalCargo = new BigDecimalTextField(10, 6, true, BigDecimal.class, FormatUtils.MillionFormatSixDigits);
		totalAbono = new BigDecimalTextField(10, 6, true, BigDecimal.class, FormatUtils.MillionFormatSixDigits);
		diferencia = new BigDecimalTextField(10, 6, true, BigDecimal.class, FormatUtils.MillionFormatSixDigits);

		fechaPicker.setFormats(new DateFormat[]{FormatUtils.SimpleDateFormat});

		totalCargo.setFont(new Font(null, Font.BOLD, 14));
		totalCargo.setHorizontalAlignment(SwingConstants.RIGHT);
		
		totalAbono.setFont(new Font(null, Font.BOLD, 14));
		totalAbono.setHorizontalAlignment(SwingConstants.RIGHT);
		
		diferencia.setFont(new Font(null, Font.BOLD, 14));
		diferencia.setHorizontalAlignment(SwingConstants.RIGHT);
		
		PojoColumn movimientoCols[] = new PojoColumn[]{
			new DefaultPojoColumn("numero", "No.", "Número de movimiento"),
			new DefaultPojoColumn("cuentaContable", "Cuenta", "Clave de la cuenta contable"),
			new DefaultPojoColumn("cuentaContableNombre", "Nombre", "Nombre de la cuenta contable"),
			new DefaultPojoColumn("cuentaContableNaturalezaLetra", "N", "Naturaleza de la cuenta"),
			new DefaultPojoColumn("cargo", "Cargo", "Monto del cargo", FormatUtils.MillionFormatSixDigits),
			new DefaultPojoColumn("abono", "Abono", "Monto del abono", FormatUtils.MillionFormatSixDigits),
			new DefaultPojoColumn("referencia", "Referencia", "Referencia del movimiento"),
			new DefaultPojoColumn("concepto", "Concepto", "Concepto del movimiento"),};
		movimientosTable = new PojoTable(PolizaMovimientoDto.class, movimientoCols, false, false);
		movimientosTable.setSortingType(PojoTable.SORTING_DISABLED);
		movimientosTable.setSize(200, 50);
		// These widths are set by index, so they must follow the order of movimientoCols above.
		movimientosTable.getColumnModel().getColumn(0).setPreferredWidth(40);
		movimientosTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		movimientosTable.getColumnModel().getColumn(2).setPreferredWidth(500);
		movimientosTable.getColumnModel().getColumn(3).setPreferredWidth(20);
		movimientosTable.getColumnModel().getColumn(4).setPreferredWidth(100);
		movimientosTable.getColumnModel().getColumn(5).setPreferredWidth(100);
		movimientosTable.getColumnModel().getColumn(6).setPreferredWidth(200);
		movimientosTable.getColumnModel().getColumn(7).setPreferredWidth(200);
		JScrollPane movimientosPane = new JScrollPane(movimientosTable);
		// getParent() is the scroll pane's viewport, which exists only after the table has been
		// wrapped in the JScrollPane on the previous line.
		movimientosTable.getParent().setBackground(Color.white);
		final Color colorBase = new Color(0xCCFFCC);
		final Color colorAlt = new Color(0x9BCCFF);
		movimientosTable.setCellColorer(new MovementCellColorer(this, colorBase, colorAlt));
		
		JScrollPane impuestosPane = null;
		// The tax table is built only when CFDI line items were passed in and the list is not
		// empty; otherwise impuestosTable stays null and the layout leaves out its row.
		if (this.movimientos != null && this.movimientos.size() > 0) {
			final List<String> impuestoKeys = new ArrayList();
			final Map<Integer, JSONObject> impuestosById = new HashMap();
			for (CfdiPartidaDto partida : this.movimientos) {
				if (partida.getImpuestos() != null) {
					partida.setImpuestosMap(new HashMap());
					// getImpuestos() is a JSON object keyed by tax name. The "v" field of each
					// entry becomes the amount in impuestosMap, or zero when it is missing.
					JSONObject partidaImpuestos = new JSONObject(partida.getImpuestos());
					for (String key: partidaImpuestos.keySet()) {
						JSONObject json = partidaImpuestos.getJSONObject(key);
						partida.getImpuestosMap().put(key, json.optBigDecimal("v", NumericUtils.ZERO));
						// The second argument tells addImpuestoKey whether the key is new, so a
						// tax that appears on several line items gets one column.
						CurrencyUtils.addImpuestoKey(impuestoKeys, !impuestoKeys.contains(key), key);
					}
					// The parsed JSON for each line item is kept by item id so the selection
					// listener can add up taxes for the selected rows.
					impuestosById.put(partida.getId(), partidaImpuestos);
				}
			}
			List<PojoColumn> impuestosCols = new ArrayList();
			impuestosCols.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
			impuestosCols.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
			impuestosCols.add(new DefaultPojoColumn("codigo", "Código", "Código interno"));
			impuestosCols.add(new DefaultPojoColumn("unidad", "Unidad", "Unidad interna"));
			impuestosCols.add(new DefaultPojoColumn("descripcion", "Descripción"));
			impuestosCols.add(new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
			impuestosCols.add(new DefaultPojoColumn("costoUnitario", "Precio", FormatUtils.MillionFormatSixDigits));
			impuestosCols.add(new DefaultPojoColumn("importe", "Importe", FormatUtils.MillionFormatSixDigits));
			impuestosCols.add(new DefaultPojoColumn("descuento", "Descuento", FormatUtils.MillionFormatSixDigits));
			for (String key: impuestoKeys) {
				// One numeric column per collected tax key, added after the nine fixed columns.
				// Each reads its value from the row's impuestosMap under that key.
				impuestosCols.add(new MapValueColumn("impuestosMap", BigDecimal.class, key, key, FormatUtils.MillionFormatSixDigits, key));
			}
			impuestosTable = new PojoTable(CfdiPartidaDto.class, impuestosCols.toArray(new PojoColumn[impuestosCols.size()]), false, false);
			impuestosTable.setSize(200, 50);
			impuestosTable.getColumnModel().getColumn(0).setPreferredWidth(40);
			impuestosTable.getColumnModel().getColumn(1).setPreferredWidth(40);
			impuestosTable.getColumnModel().getColumn(2).setPreferredWidth(50);
			impuestosTable.getColumnModel().getColumn(3).setPreferredWidth(50);
			impuestosTable.getColumnModel().getColumn(4).setPreferredWidth(400);
			impuestosTable.getColumnModel().getColumn(5).setPreferredWidth(50);
			impuestosTable.getColumnModel().getColumn(6).setPreferredWidth(50);
			impuestosTable.getColumnModel().getColumn(7).setPreferredWidth(50);
			impuestosTable.getColumnModel().getColumn(8).setPreferredWidth(70);
			impuestosPane = new JScrollPane(impuestosTable);
			impuestosTable.getParent().setBackground(Color.white);
			impuestosTable.getPojoModel().setDataSource(new LocalListPojoDataSource((List) movimientos));
			
			// Initial header text with every sum at zero. For tax keys "A" and "B" it reads
			// "Subtotal=0, Descuento=0, Importe=0, A=0, B=0, Total=0".
			final StringBuilder builder = new StringBuilder();
			builder.append("Subtotal=").append(0).append(", ");
			builder.append("Descuento=").append(0).append(", ");
			builder.append("Importe=").append(0);
			for (String key: impuestoKeys) {
				builder.append(", ").append(key).append("=0");
			}
			builder.append(", Total=").append(0);
			LabelWithValueHeaderLabel headerLabel = new LabelWithValueHeaderLabel("Suma:", builder.toString());
			impuestosTable.addHeaderLabel(headerLabel);
			// The listener gets the parsed taxes, the key list and this header label, so it can
			// fill in the sums when the selection changes.
			impuestosTable.getSelectionModel().addListSelectionListener(new MovimientoSelectionListener(this, impuestosById, impuestoKeys, headerLabel));
		}

		JPanel actionsPanel = new JPanel(new MigLayout("insets 0"));
		final JButton nuevoButton = GuiUtils.reporteForm(GuiUtils.createButton(new NuevoMovimientoAction(this)));
		actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditarMovimientoAction(this))));
		actionsPanel.add(nuevoButton);
		actionsPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy, gapleft 3, gapright 3");
		actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EliminarMovimientosAction(this))));
		actionsPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy, gapleft 3, gapright 3");
		actionsPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyConceptAction(this))));


		// Seven fixed-width columns. The tax table's row and its 15-pixel gap are present only
		// when impuestosPane was built; otherwise there is a 5-pixel gap.
		JPanel content = new JPanel(new MigLayout("insets 10",
				"[70!][100!][60!] [380!][130!][130!][130!]",
				"[][][][fill,grow]"+(impuestosPane != null ? "15[fill,grow]" : "5")+"[][]"));
		content.add(GuiUtils.createSimpleLabel("Tipo"), "center");
		content.add(GuiUtils.createSimpleLabel("Fecha"), "center");
		content.add(GuiUtils.createSimpleLabel("Número"), "center");
		content.add(GuiUtils.createSimpleLabel("Concepto"), "span, left, wrap 0");
		content.add(tipoLabel, "left");
		content.add(fechaPicker, "growx");
		content.add(numeroField, "growx");
		content.add(conceptoField, "span, growx, wrap 10");
		
		content.add(actionsPanel, "span, left, wrap");
		content.add(movimientosPane, "span, growx, h 150, wrap");
		if (impuestosPane != null) {
			content.add(impuestosPane, "span, growx, h 150, wrap");
		}
		
		// "skip 3" places this label in the fourth (380-pixel) column, so the three totals line up
		// under the last three 130-pixel columns.
		content.add(GuiUtils.createBoldLabel("Sumas Iguales:"), "skip 3, right");
		content.add(GuiUtils.setReadOnly(totalCargo), "growx");
		content.add(GuiUtils.setReadOnly(totalAbono), "growx");
		content.add(GuiUtils.setReadOnly(diferencia), "growx, wrap 10");
		
		content.add(buildFooter(), "span, center");
		
		// The double-click listener is given the "new" button, which it can use to add a movement
		// from the table.
		movimientosTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new DoubleClickListener(this, nuevoButton));
		fechaPicker.addActionListener(new DatePickerCommitListener(this));
		numeroField.addFocusListener(new FolioFocusListener(this));
		// Chains focus from the number field to the concepto editor, and from there to the
		// dialog's next focus field.
		linkFocus(numeroField, conceptoField.getEditor());
		linkFocus(conceptoField.getEditor(), getNextFocusField());
		
		return content;
	}
	
	@Override
	protected Action getAccionGuardar() {
		return new GuardarAction(this);
	}
	
	public boolean loadPoliza(PolizaOrigen tipo, int idEjercicio, PolizaDto poliza, List<PolizaMovimientoDto> movimientos) {
		// Single-exercise overload: wraps the one id in a list and delegates.
		return loadPoliza(tipo, Arrays.asList(idEjercicio), poliza, movimientos);
	}
	
	public boolean loadPoliza(PolizaOrigen tipo, List<Integer> idsEjercicio, PolizaDto poliza, List<PolizaMovimientoDto> movimientos) {
		// Clears the form first so values from a previously loaded póliza do not remain.
		resetForm();
		this.tipo = tipo;
		this.idsEjercicio = idsEjercicio;
		this.poliza = poliza;
		this.modo = poliza.getId() == 0 ? MODE_CREATION : MODE_UPDATE;
		this.ejercicio = poliza.getEjercicio();
		this.periodo = poliza.getPeriodo();
		// The original period and number are captured before any folio logic runs, because
		// updateNumero compares the picked date and number with them.
		this.numeroOriginal = poliza.getNumero();

		tipoLabel.setText(poliza.getTipoString());
		fechaPicker.setDate(poliza.getFecha());
		numeroField.setText(poliza.getNumero() > 0 ? Integer.toString(poliza.getNumero()) : null);
		// An empty concepto leaves the chooser with no selection; getConcepto() must not be null
		// here, since length() is called on it.
		conceptoField.select(poliza.getConcepto().length() == 0 ? null : new StringDtoSupport(poliza.getConcepto()));

		totalCargo.setValue(poliza.getTotalCargo());
		totalAbono.setValue(poliza.getTotalAbono());

		// Only a póliza with id 0 or less has its movements renumbered with temporary ids (-2, -3,
		// …); stored movements keep their ids.
		tempIdCounter = -1;
		if (poliza.getId() <= 0) {
			for (PolizaMovimientoDto movimiento : movimientos) {
				movimiento.setId(nextTempId());
			}
		}
		movimientosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(movimientos));
		// Only cancellation pólizas allow the date to be changed, and they default to today when
		// no date is given. For other types the date is shown but cannot be edited.
		if (tipo == PolizaOrigen.CxC_Cancelacion || tipo == PolizaOrigen.CxP_Cancelacion) {
			fechaPicker.setEnabled(true);
			if (poliza.getFecha() == null) {
				fechaPicker.setDate(new Date());
			}
		} else {
			fechaPicker.setEnabled(false);
		}

		try {
			if (modo == MODE_CREATION) {
				// A new póliza gets a folio right away, derived from its date without checking a
				// typed number.
				updateNumero(false);
			} else {
				folioBloqueo = Integer.toString(dao.getCompanyId());
				// If another user holds the lock, folioBloqueo is cleared. That disables
				// renumbering and keeps the finally block from taking the lock.
				if (auxService.isFolioLocked(dao.getCompanyId(), poliza.getId())) {
					folioBloqueo = null;
					setMensaje("<html><font color=\"red\">LA P\u00d3LIZA ESTA SIENDO MODIFICADA POR OTRO USUARIO</font></html>");
				}
			}
			updateTotales();
			formValidatedChanged(isFormValid());
			conceptoField.getEditor().requestFocus();
			// The result tells the caller whether the loaded data passes the dialog's validation.
			return isValidForm();
		} finally {
			// These run even if validation above throws. In update mode any folio held under
			// folioAnterior is returned, and the póliza lock is taken only when folioBloqueo survived.
			if (modo == MODE_UPDATE && folioAnterior != null) {
				auxService.releaseFolio(dao.getCompanyId(), folioAnterior);
				folioAnterior = null;
			}
			if (folioBloqueo != null) {
				auxService.reserveFolio(dao.getCompanyId(), poliza.getId());
			}
		}
	}
	
	/**
	 * Keeps the number field consistent with the picked date and the folio scheme in tipoFolio
	 * ("Periodo" numbers per month, "Ejercicio" per year). With validarNumero true it checks and
	 * reserves the number the user typed; with false it reserves or restores a number for the
	 * date.
	 */
	private void updateNumero(boolean validarNumero) {
		if (modo == MODE_CREATION) {
			Date fecha = fechaPicker.getDate();
			// Nothing has been reserved and there is no date, so there is nothing to release or
			// assign.
			if (fecha == null && ejercicio == 0 && periodo == 0) {
				return;
			}
			if (fecha != null) {
				Date fecha2 = DateUtils.trimDate(fecha);
				Calendar c1 = DateUtils.getCalendar();
				c1.setTime(fecha2);
				int year = c1.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, so March yields 2 and is stored as 3 to match
				// periodo.
				int month = c1.get(Calendar.MONTH) + 1;
				if (validarNumero) {
					// Any earlier reservation is released before the typed number is checked, so
					// only one number is held at a time.
					if (folioAnterior != null) {
						auxService.releaseFolio(dao.getCompanyId(), folioAnterior);
						folioAnterior = null;
					}
					int folio = getNumero();
					if (folio > 0) {
						/* verificar primero si este folio pertenece a una póliza existente */
						List<Filter> filters = FilterFactory.toList(
								FilterFactory.eq("e.tipo", poliza.getTipo()),
								FilterFactory.eq("e.ejercicio", year),
								FilterFactory.eq("e.numero", folio));
						if ("Periodo".equals(tipoFolio)) {
							filters.add(FilterFactory.eq("e.periodo", month));
						}
						
						// A póliza of the same type, year and number (and month when numbering is
						// per period) means the typed number is already taken.
						PolizaDto p = polizaService.findFirstByFilters(filters);
						if (p != null) {
							setMensaje("<html><font color=\"red\">EL N\u00daMERO INDICADO PERTENECE A OTRA P\u00d3LIZA</font></html>");
						} else {
							folioAnterior = CofacUtils.generateUuid(dao);
							// A return of 0 means the number could not be reserved under the new
							// key, so the key is dropped and a warning is shown.
							if (auxService.assignFolio(dao.getCompanyId(), folioAnterior, fecha2, poliza.getTipo(), tipoFolio, folio) == 0) {
								folioAnterior = null;
								setMensaje("<html><font color=\"red\">EL N\u00daMERO FU\u00c9 APARTADO PARA LA CREACI\u00d3N DE OTRA P\u00d3LIZA</font></html>");
							} else {
								setMensaje("Capture la información de la póliza así como la relación de movimientos");
							}
						}
					} else {
						setMensaje("Capture la información de la póliza así como la relación de movimientos");
					}
				} else if (ejercicio == year
						&& periodo == month) {
					// The date is still in the period already numbered, so the folio is kept. This
					// early return also skips the NumeroChanged event.
					return;
				} else if (("Periodo".equals(tipoFolio) && (periodo != month || ejercicio != year)
						|| ("Ejercicio".equals(tipoFolio) && ejercicio != year))
						) {
					// Example: with "Periodo" numbering, moving from month 3 to month 4 of the
					// same year releases the old reservation and requests a fresh number. With
					// "Ejercicio" numbering the same move matches neither condition, so the number
					// and periodo stay as they were.
					if (folioAnterior != null) {
						auxService.releaseFolio(dao.getCompanyId(), folioAnterior);
					}
					folioAnterior = CofacUtils.generateUuid(dao);
					ejercicio = year;
					periodo = month;
					// Passing 0 as the requested number lets the service choose one, and the
					// chosen number is written to the field.
					int folio = auxService.assignFolio(dao.getCompanyId(), folioAnterior, fecha2, poliza.getTipo(), tipoFolio, 0);
					numeroField.setText(Integer.toString(folio));
					setMensaje("Capture la información de la póliza así como la relación de movimientos");
				}
			} else {
				// Clearing the date releases the reservation and resets the period to 0/0, which
				// matches the early-return test at the top of this method.
				if (folioAnterior != null) {
					auxService.releaseFolio(dao.getCompanyId(), folioAnterior);
					folioAnterior = null;
				}
				ejercicio = 0;
				periodo = 0;
				numeroField.setText(Integer.toString(0));
				setMensaje("Capture la información de la póliza así como la relación de movimientos");
			}
		} else {
			// The póliza is locked by another user, so its number is left untouched.
			if (folioBloqueo == null) {
				return;
			}
			// The reservation is released up front in update mode, so each branch below starts
			// with nothing held.
			if (folioAnterior != null) {
				auxService.releaseFolio(dao.getCompanyId(), folioAnterior);
				folioAnterior = null;
			}
			if (fechaPicker.getDate() != null) {
				/* determinar si el folio sigue dentro del mismo ejercicio y periodo */
				Date fecha2 = DateUtils.trimDate(fechaPicker.getDate());
				Calendar c1 = DateUtils.getCalendar();
				c1.setTime(fecha2);
				int year = c1.get(Calendar.YEAR);
				int month = c1.get(Calendar.MONTH) + 1;
				if (validarNumero) {
					int folio = getNumero();
					// The póliza's own original number would match its own record in the lookup,
					// so it is accepted without checking.
					if (folio > 0 && folio != numeroOriginal) {
						/* determinar primero si este folio ya ha sido utilizado */
						List<Filter> filters = FilterFactory.toList(
								FilterFactory.eq("e.tipo", poliza.getTipo()),
								FilterFactory.eq("e.ejercicio", year),
								FilterFactory.eq("e.numero", folio));
						if ("Periodo".equals(tipoFolio)) {
							filters.add(FilterFactory.eq("e.periodo", month));
						}
						PolizaDto p = polizaService.findFirstByFilters(filters);
						if (p != null) {
							setMensaje("<html><font color=\"red\">EL N\u00daMERO INDICADO PERTENECE A OTRA P\u00d3LIZA</font></html>");
						} else {
							folioAnterior = CofacUtils.generateUuid(dao);
							if (auxService.assignFolio(dao.getCompanyId(), folioAnterior, fecha2, poliza.getTipo(), tipoFolio, folio) == 0) {
								folioAnterior = null;
								setMensaje("<html><font color=\"red\">EL N\u00daMERO FU\u00c9 APARTADO PARA LA CREACI\u00d3N DE OTRA P\u00d3LIZA</font></html>");
							} else {
								setMensaje("Capture la información de la póliza así como la relación de movimientos");
							}
						}
					} else {
						setMensaje("Capture la información de la póliza así como la relación de movimientos");
					}
				} else if (ejercicio == year
						&& periodo == month) {
					/* restaurar el número original de la póliza */
					numeroField.setText(Integer.toString(numeroOriginal));
					// Returning to the original period restores the original number, because
					// ejercicio and periodo still hold the loaded póliza's values in update mode.
					setMensaje("Capture la información de la póliza así como la relación de movimientos");
				} else {
					/* el periodo o el ejercicio han cambiado, se debe asignar un nuevo folio */
					/* verificar si el tipo de folio es por periodo y el periodo ha cambiado o el tipo de folio es por ejercicio y el ejercicio ha cambiado */
					if (("Periodo".equals(tipoFolio) && (periodo != month || ejercicio != year)
							|| ("Ejercicio".equals(tipoFolio) && ejercicio != year))
							) {
						// Only a change that the numbering scheme cares about gets a new
						// service-assigned number. Under "Ejercicio" a month change within the
						// same year keeps the current number.
						folioAnterior = CofacUtils.generateUuid(dao);
						int folio = auxService.assignFolio(dao.getCompanyId(), folioAnterior, fecha2, poliza.getTipo(), tipoFolio, 0);
						numeroField.setText(Integer.toString(folio));
					}
					setMensaje("Capture la información de la póliza así como la relación de movimientos");
				}
			} else {
				// Without a date no period can be derived, so the number is shown as 0.
				numeroField.setText(Integer.toString(0));
				setMensaje("Capture la información de la póliza así como la relación de movimientos");
			}
		}
		// Old and new values differ, so the NumeroChanged event is always delivered to listeners
		// when this line is reached.
		firePropertyChange("NumeroChanged", false, true); // NOI18N
	}
    
	private Date getFecha() {
		return fechaPicker.getDate();
	}
	
	private int getNumero() {
		// A blank field counts as number 0, which the folio checks treat as "no number typed".
		if (numeroField.getText().trim().length() == 0) {
			return 0;
		}
		// Non-numeric text makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(numeroField.getText().trim());
	}

	private String getConcepto3() {
		// trimToEmpty turns a null chooser text into "", so the caller's length check catches both
		// empty and null.
		return StringUtils.trimToEmpty(conceptoField.getText());
	}
	
	public BigDecimal getTotalCargo() {
		return (BigDecimal) totalCargo.getValue();
	}
	
	public BigDecimal getTotalAbono() {
		return (BigDecimal) totalAbono.getValue();
	}
	
	@Override
	public void save() {

		// The checks run in order: date, number parsing, concepto, then each movement's account.
		// The first failure throws a RuntimeException carrying a user-facing message.
		Date fecha = getFecha();
		if (fecha == null) {
			throw new RuntimeException("Seleccione una fecha");
		}
		int numero = getNumero();
		if (getConcepto3().length() == 0) {
			throw new RuntimeException("Escriba un concepto para la p\u00f3liza");
		}

		List<PolizaMovimientoDto> movimientos = new ArrayList();
		
		// Rows are copied in table order; a movement with account id 0 stops the save and names
		// its movement number.
		for (int i = 0; i < movimientosTable.getRowCount(); i++) {
			PolizaMovimientoDto movimiento = (PolizaMovimientoDto) movimientosTable.getPojoModel().getPojo(i);
			if (movimiento.getCuentaContableId() == 0) {
				throw new RuntimeException("El movimiento n\u00famero "+movimiento.getNumero()+" no tiene asignada una cuenta contable");
			}
			movimientos.add(movimiento);
		}
		
		Calendar c1 = DateUtils.getCalendar();
		c1.setTime(fecha);
		int anyo = c1.get(Calendar.YEAR);
		// Ejercicio and periodo are always taken from the picked date, so they override whatever
		// the loaded póliza held.
		int mes = c1.get(Calendar.MONTH) + 1;

		// Only cancellation types copy the picked date into the póliza; for other types the picker
		// is disabled and the póliza's own date is kept.
		if (tipo == PolizaOrigen.CxC_Cancelacion || tipo == PolizaOrigen.CxP_Cancelacion) {
			poliza.setFecha(fechaPicker.getDate());
			if (poliza.getFecha() == null) {
				throw new RuntimeException("La fecha es requerida");
			}
		}
		poliza.setEjercicio(anyo);
		poliza.setPeriodo(mes);
		poliza.setNumero(numero);
		poliza.setConcepto(getConcepto3());
		poliza.setTotalCargo(this.getTotalCargo());
		poliza.setTotalAbono(this.getTotalAbono());
		// Id 0 selects the create call that matches the origin type; any other id updates the
		// existing póliza with the edited movements.
		if (poliza.getId() == 0) {
			switch (this.tipo) {
				case CxC:
					{
						this.coordinator.createPolizaCxC(idsEjercicio, this.poliza, movimientos);
						break;
					}
				case CxC_Cancelacion:
					{
						this.coordinator.createPolizaCxCCancelacion(idsEjercicio, this.poliza, movimientos);
						break;
					}
				case CxP:
					{
						this.coordinator.createPolizaCxP(idsEjercicio, this.poliza, movimientos);
						break;
					}
				case CxP_Cancelacion:
					{
						this.coordinator.createPolizaCxPCancelacion(idsEjercicio, this.poliza, movimientos);
						break;
					}
				case Cobro:
					{
						this.coordinator.createPolizaCobro(idsEjercicio, this.poliza, movimientos);
						break;
					}
				case Pago:
					{
						this.coordinator.createPolizaPago(idsEjercicio, this.poliza, movimientos);
						break;
					}
				case Depreciacion:
					{
						// Depreciacion is created against a single exercise, the first id in the
						// list.
						this.coordinator.createPolizaDepreciacion(idsEjercicio.get(0), this.poliza, movimientos);
						break;
					}
			}
		} else {
			coordinator.updatePoliza(poliza, movimientos);
		}
	}

	final void addMovimiento() {
		// The dialog receives the current cargo and abono totals together with the account list.
		MovimientoDialog dialog = new MovimientoDialog(this, auxService,
			polizaService, coordinator, cuentasContables, (BigDecimal) totalCargo.getValue(),
			(BigDecimal) totalAbono.getValue());
		dialog.setTitle("Movimiento");
		dialog.setHeaderText("Creación de Movimiento");
		dialog.setMensaje("Capture la información solicitada");
		if (dialog.showDialog((PolizaMovimientoDto) null)) {
			CuentaContableDto cuenta = dialog.getSelectedCuenta();
			PolizaMovimientoDto movimiento = new PolizaMovimientoDto();
			movimiento.setId(nextTempId());
			// New movements are appended, so the number is the current row count plus one; for
			// example, with 3 rows the new movement is number 4.
			movimiento.setNumero(movimientosTable.getRowCount() + 1);
			movimiento.setCuentaContableId(cuenta.getId());
			movimiento.setCuentaContable(cuenta.getCuenta());
			movimiento.setCuentaContableNombre(cuenta.getNombre());
			movimiento.setCuentaContableNaturaleza(cuenta.getNaturaleza());
			movimiento.setCargo(dialog.getCargo());
			movimiento.setAbono(dialog.getAbono());
			movimiento.setReferencia(dialog.getReferencia());
			movimiento.setConcepto(dialog.getConcepto());
			// A new movement starts with no contabilidad set.
			movimiento.setContabilidad(null);
			movimientosTable.getPojoModel().insertPojo(movimiento);
			updateTotales();
		}
	}
	
	final void editMovimiento() {
		// The selected row object is edited in place, and updatePojo then refreshes its row in the
		// table.
		PolizaMovimientoDto movimiento = (PolizaMovimientoDto) movimientosTable.getSelectedPojo();
		MovimientoDialog dialog = new MovimientoDialog(this, auxService,
			polizaService, coordinator, cuentasContables, (BigDecimal) totalCargo.getValue(),
			(BigDecimal) totalAbono.getValue());
		dialog.setTitle("Movimiento");
		dialog.setHeaderText("Edición de Movimiento");
		dialog.setMensaje("Capture la información solicitada");
		if (!dialog.showDialog(movimiento)) {
			return;
		}
		CuentaContableDto cuenta = dialog.getSelectedCuenta();
		movimiento.setCuentaContableId(cuenta.getId());
		movimiento.setCuentaContable(cuenta.getCuenta());
		movimiento.setCuentaContableNombre(cuenta.getNombre());
		movimiento.setCuentaContableNaturaleza(cuenta.getNaturaleza());
		movimiento.setCargo(dialog.getCargo());
		movimiento.setAbono(dialog.getAbono());
		movimiento.setReferencia(dialog.getReferencia());
		movimiento.setConcepto(dialog.getConcepto());
		movimientosTable.getPojoModel().updatePojo(movimiento);
		updateTotales();
	}
	
	final void removeMovimientos() {
		if (JOptionPane.showConfirmDialog(this, "\u00BFDesea quitar los movimientos seleccionados?",
			"Confirmaci\u00F3n", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		// Every selected row is deleted before renumbering.
		for (PolizaMovimientoDto movimiento : (List<PolizaMovimientoDto>) (List) movimientosTable.getSelectedPojos()) {
			movimientosTable.getPojoModel().deletePojo(movimiento);
		}
		// Movements are renumbered from 1 so the numbers stay consecutive; for example, removing
		// number 2 out of 1–4 leaves 1, 2, 3.
		int counter = 1;
		for (int i = 0; i < movimientosTable.getRowCount(); i++) {
			PolizaMovimientoDto movimiento = (PolizaMovimientoDto) movimientosTable.getPojoModel().getPojo(i);
			movimiento.setNumero(counter++);
			movimientosTable.getPojoModel().updatePojo(movimiento);
		}
		updateTotales();
	}
	
	final void editConcepto() {
		List<PolizaMovimientoDto> movimientos = (List<PolizaMovimientoDto>) (List) movimientosTable.getSelectedPojos();
		// At least one row must be selected. The first selected row's concepto is offered as the
		// starting value, and the new value is applied to every selected row.
		String concepto = movimientos.get(0).getConcepto();
		ConceptoDialog dialog = new ConceptoDialog(this, 0, 1024);
		dialog.setTitle("Concepto");
		dialog.setHeaderText("Modificar Concepto");
		dialog.setMensaje("Capture el nuevo valor");
		if (dialog.showDialog(concepto)) {
			String newConcepto = dialog.getValue();
			for (PolizaMovimientoDto movimiento : movimientos) {
				movimiento.setConcepto(newConcepto);
				movimientosTable.getPojoModel().updatePojo(movimiento);
			}
		}
	}
	
	private void updateTotales() {
		// Sums cargo and abono over every row of movimientosTable, starting from zero, so an empty
		// table gives 0 and 0.
		BigDecimal cargo = NumericUtils.ZERO;
		BigDecimal abono = NumericUtils.ZERO;
		for (int i = 0; i < movimientosTable.getRowCount(); i++) {
			PolizaMovimientoDto movimiento = (PolizaMovimientoDto) movimientosTable.getPojoModel().getPojo(i);
			cargo = NumericUtils.bgAdd(cargo, movimiento.getCargo());
			abono = NumericUtils.bgAdd(abono, movimiento.getAbono());
		}
		this.totalCargo.setValue(cargo);
		this.totalAbono.setValue(abono);
		// The difference is shown as an absolute value. For example, cargo 200 and abono 150 give
		// 50, and so do cargo 150 and abono 200.
		this.diferencia.setValue(NumericUtils.bgDel(cargo, abono).abs());
		// Totals are shown in red while cargo and abono differ and in green (0x008000) when they
		// match.
		Color color = NumericUtils.ne(cargo, abono) ? Color.RED : new Color(0x008000);
		this.totalCargo.setForeground(color);
		this.totalAbono.setForeground(color);
	}

}
