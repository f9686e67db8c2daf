/*
 * Puts the ledger movements of one account beside its bank movements for one month, day by day, so
 * that differing balances stand out. createContent loads the bank balance before the month and the
 * month's bank movements, then the account's ledger movements for the same range. It indexes both
 * by date and pairs each bank movement with the ledger entry whose type-and-number key matches the
 * bank movement's policy. The rows are then laid out in two halves, ledger on the left and bank on
 * the right, and a paired row whose two balances differ is painted red.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.bancos.BancoMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.jasper.MovimientoAuxiliar;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class BankComparisonDialog extends FormDialog {
	CatalogoDao service;
	ReportService2 ledgerService;
	YearMonth month;
	CuentaContableTreeDto account;
	JComboBox periodCombo;
	JTextField filterField;

	/**
	 * The window gets no parent and is made modeless, so it can stay open while other windows are
	 * used; the description names the account and the month.
	 */
	public BankComparisonDialog(final Window parent, final CatalogoDao service, final ReportService2 ledgerService,
			final YearMonth month, final CuentaContableTreeDto account) {
		super(null);
		this.service = service;
		this.ledgerService = ledgerService;
		this.month = month;
		this.account = account;
		this.setTitle("Comparativo");
		this.setFormTitle("Comparativo de los Movimientos en la Balanza contra los Movimientos Bancarios");
		this.setFormDescription("Cuenta: " + account.getCuenta() + "-" + account.getNombre() + ", Periodo "
				+ CatalogConstants.monthNameByMonth(month.getMonth()) + "-" + month.getYear());
		this.setModalityType(Dialog.ModalityType.MODELESS);
	}

	@Override
	protected JComponent createContent() {
		// The bounds span the whole month, from midnight of day one to 23:59:59 of its last day.
		LocalDateTime fromTime = this.month.atDay(1).atStartOfDay(), toTime = this.month.atEndOfMonth().atTime(23, 59,
				59);
		// Bank movements before the month come newest first, so element 0 carries the opening bank
		// balance; if the list is empty, that balance shows as zero.
		List<BancoMovimientoDto> filteredList = this.service.findMovimientosBancarios(
				CollectionUtils.toList(FilterFactory.eq("e.cuenta_id", this.account.getId()),
						FilterFactory.lt("e.fecha", fromTime)),
				CollectionUtils.toList(Order.desc("e.fecha")), 1, -1);
		BancoMovimientoDto saldoAnterior = null;
		if (filteredList.size() > 0)
			saldoAnterior = filteredList.get(0);
		// The month's bank movements come in ascending date order, which sets both the order
		// inside each day and the running numbers given below.
		filteredList = this.service.findMovimientosBancarios(
				CollectionUtils.toList(FilterFactory.eq("e.cuenta_id", this.account.getId()),
						FilterFactory.bw("e.fecha", fromTime, toTime)),
				CollectionUtils.toList(Order.asc("e.fecha")), -1, -1);
		List<String> excluir = new ArrayList<String>();
		Map<String, List<BancoMovimientoDto>> movsNoEnBalanza = new HashMap<>();
		for (int i = 0; i < filteredList.size(); i++) {
			BancoMovimientoDto mov = filteredList.get(i);
			// A movement tied to a policy records its type name and number as a key, so that the
			// ledger entry with that key is held back from the ledger-only rows.
			if (mov.getPolizaId() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(FormUtils.movementTypeName(mov.getPolizaTipo()));
				sb.append("_").append(mov.getPolizaNumero());
				excluir.add(sb.toString());
			}
			String key = mov.getFecha().format(LocalDateUtils.SimpleDateFormat);
			List<BancoMovimientoDto> keyMov = movsNoEnBalanza.get(key);
			if (keyMov == null) {
				keyMov = new ArrayList<>();
				movsNoEnBalanza.put(key, keyMov);
			}
			keyMov.add(mov);
			// The id is overwritten with the 1-based position in date order and is shown in
			// parentheses beside the bank date.
			mov.setId(i + 1);
		}
		// The ledger query is limited to this one account for the same range; its "movs" entry
		// holds both the opening line and the detail movements.
		List<MovimientoAuxiliar> movs = (List<MovimientoAuxiliar>) ledgerService
				.getCuentasArbol(LocalDateUtils.fromLocalDateTime(fromTime), LocalDateUtils.fromLocalDateTime(toTime),
						2, CollectionUtils.toList(account))
				.get("movs");
		Map<String, MovimientoAuxiliar> movsBalanza = new HashMap<>();
		Map<String, List<MovimientoAuxiliar>> movsBalanzaPorFecha = new HashMap<>();
		MovimientoAuxiliar saldoAnteriorBalanza = null;
		int idx = 0;
		for (MovimientoAuxiliar mov : movs) {
			// A type 1 line with an account holds the opening ledger balance; when there are
			// several, the last one wins.
			if (mov.getTipo() == 1 && mov.getCuenta() != null) {
				saldoAnteriorBalanza = mov;
				continue;
			} else if (mov.getTipo() == 2) {
				StringBuilder sb = new StringBuilder();
				sb.append(mov.getTipoMovimiento());
				sb.append("_").append(mov.getNumero());
				// Every ledger movement is indexed by key so that a bank movement can pair with
				// it. A later entry with the same key is listed on its own date instead.
				boolean emparejable = movsBalanza.putIfAbsent(sb.toString(), mov) == null;
				if (!excluir.contains(sb.toString()) || !emparejable) {
					String key = FormatUtils.SimpleDateFormat.format(mov.getFecha());
					List<MovimientoAuxiliar> keyMov = movsBalanzaPorFecha.get(key);
					if (keyMov == null) {
						keyMov = new ArrayList<>();
						movsBalanzaPorFecha.put(key, keyMov);
					}
					keyMov.add(mov);
				}
				// The type is replaced by a running number of the detail movements, starting at 1,
				// which appears in parentheses after the ledger date.
				idx++;
				mov.setTipo(idx);
			}
		}
		// iterar fechas
		List<MovimientoRow> rows = new ArrayList<>();
		// Each step moves on one day from midnight, so every day of the month is visited once and
		// the loop stops after the last day.
		for (; fromTime.isBefore(toTime); fromTime = fromTime.plusDays(1)) {
			String fechaIndice = fromTime.format(LocalDateUtils.SimpleDateFormat);
			// The day's ledger-only entries are removed from the map, so each list is turned into
			// rows only once; they come before the day's bank rows.
			List<MovimientoAuxiliar> movsBalanzaDia = movsBalanzaPorFecha.remove(fechaIndice);
			List<BancoMovimientoDto> movsBDia = movsNoEnBalanza.get(fechaIndice);
			if (movsBalanzaDia != null) {
				for (MovimientoAuxiliar mov : movsBalanzaDia) {
					rows.add(new MovimientoRow(this, null, mov));
				}
			}
			if (movsBDia != null) {
				for (BancoMovimientoDto mov : movsBDia) {
					MovimientoAuxiliar auxForRow;
					{
						StringBuilder sb = new StringBuilder();
						sb.append(FormUtils.movementTypeName(mov.getPolizaTipo()));
						sb.append("_").append(mov.getPolizaNumero());
						// The matching ledger entry is removed so that it pairs with at most one
						// bank movement; when there is no match, the row shows the bank half
						// alone.
						auxForRow = movsBalanza.remove(sb.toString());
					}
					rows.add(new MovimientoRow(this, mov, auxForRow));
				}
			}
		}
		JPanel panel = new JPanel(new MigLayout("insets 10",
				"[250!]3[80!]3[80!]3[80!]3[80!] 20 [80!]3[80!]3[80!]3[90!]3[280!]",
				"[]2[]2[]5[fill,grow]10[]"));
		// Its columns line up with the header panel: five ledger columns, a 20 pixel gap, then the
		// bank balance, deposit, withdrawal, date and concept.
		JPanel detalleMov = new JPanel(
				new MigLayout("insets 0", "[250!]3[90!]3[80!]3[80!]3[80!] 20 [80!]3[80!]3[80!]3[90!]3[250!]"));
		// saldo inicial
		panel.add(GuiUtils.createBoldLabel("Movimientos en Balanza"), "span 5, al r");
		panel.add(GuiUtils.createBoldLabel("Movimientos Bancarios"), "span, al l, wrap");
		panel.add(GuiUtils.createBoldLabel("Saldo Inicial"), "span 4, al r");
		panel.add(createAmountField(saldoAnteriorBalanza != null ? saldoAnteriorBalanza.getSaldoActual() : NumericUtils.ZERO),
				"growx");
		panel.add(createAmountField(saldoAnterior != null ? saldoAnterior.getSaldo() : NumericUtils.ZERO), "growx");
		panel.add(GuiUtils.createBoldLabel("Saldo Inicial"), "span, al l, wrap");
		// titulos
		panel.add(GuiUtils.createBoldLabel("Fecha"), "skip 1, al c");
		panel.add(GuiUtils.createBoldLabel("Cargos"), "al c");
		panel.add(GuiUtils.createBoldLabel("Abonos"), "al c");
		panel.add(GuiUtils.createBoldLabel("Saldo"), "al c");
		panel.add(GuiUtils.createBoldLabel("Saldo"), "al c");
		panel.add(GuiUtils.createBoldLabel("Depósitos"), "al c");
		panel.add(GuiUtils.createBoldLabel("Retiros"), "al c");
		panel.add(GuiUtils.createBoldLabel("Fecha"), "al c, wrap");
		for (MovimientoRow row : rows) {
			BigDecimal saldoBalanza = null;
			BigDecimal saldoBanco = null;
			BigDecimalTextField saldoBalanzaTF = null;
			BigDecimalTextField saldoBancoTF = null;
			if (row.auxiliar != null) {
				final String concepto = row.auxiliar.getDescripcion1();
				final JLabel conceptoLbl = GuiUtils.createSimpleLabel(concepto);
				conceptoLbl.setToolTipText(concepto);
				detalleMov.add(conceptoLbl, "al r");
				detalleMov.add(GuiUtils.createSimpleLabel(FormatUtils.SimpleDateFormat.format(row.auxiliar.getFecha())
						+ " (" + row.auxiliar.getTipo() + ")"), "al c");
				detalleMov.add(createAmountField(row.auxiliar.getCargo()), "growx");
				detalleMov.add(createAmountField(row.auxiliar.getAbono()), "growx");
				saldoBalanzaTF = createAmountField(saldoBalanza = row.auxiliar.getSaldoActual());
				// A ledger-only row ends after its balance, while a paired row goes on into the
				// bank columns.
				detalleMov.add(saldoBalanzaTF, "growx" + (row.movimiento == null ? ", wrap" : ""));
			}
			if (row.movimiento != null) {
				final String concepto = row.movimiento.getReferencia() + " - " + row.movimiento.getConcepto();
				final JLabel conceptoLbl = GuiUtils.createSimpleLabel(concepto);
				conceptoLbl.setToolTipText(concepto);
				detalleMov.add(saldoBancoTF = createAmountField(saldoBanco = row.movimiento.getSaldo()),
						"growx" + (row.auxiliar == null ? ", skip 5" : ""));
				detalleMov.add(createAmountField(row.movimiento.getDeposito()), "growx");
				detalleMov.add(createAmountField(row.movimiento.getRetiro()), "growx");
				detalleMov.add(GuiUtils.createSimpleLabel("(" + row.movimiento.getId() + ") "
						+ row.movimiento.getFecha().format(LocalDateUtils.SimpleDateFormat)), "al c");
				detalleMov.add(conceptoLbl, "al l, wrap");
			}
			// Only paired rows can be flagged, because both text fields exist only when both
			// halves are present.
			if (saldoBalanza != null && saldoBanco != null && NumericUtils.ne(saldoBalanza, saldoBanco)) {
				saldoBalanzaTF.setForeground(Color.red);
				saldoBancoTF.setForeground(Color.red);
			}
		}
		JScrollPane scroll = GuiUtils.createNoBorderScroll(detalleMov);
		scroll.getVerticalScrollBar().setUnitIncrement(6);
		panel.add(scroll, "span, grow");
		panel.add(createCloseOnlyPanel(), "span, al c");
		return panel;
	}

	/**
	 * Each call builds a new read-only, right-aligned field with six decimals, so the same amount
	 * styling is used on every cell.
	 */
	private BigDecimalTextField createAmountField(final BigDecimal value) {
		final BigDecimalTextField amountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		amountField.setValue(value);
		GuiUtils.setReadOnly(amountField);
		amountField.setHorizontalAlignment(SwingConstants.RIGHT);
		return amountField;
	}
}
