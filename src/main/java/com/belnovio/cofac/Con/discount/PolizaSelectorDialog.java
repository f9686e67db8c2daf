/*
 * Lets the user pick the accounting policy (póliza) to link with one bank movement and records
 * that link on confirmation. createContent queries policies whose type matches the movement's
 * direction, dated from the movement's day to the end of its month. It drops those already
 * referenced by a bank movement in that range and shows the rest in a single-selection table,
 * which a text field filters across all columns. Read-only labels and fields repeat the movement's
 * reference, concept, amount and balance for comparison. onConfirm requires exactly one selected
 * row, then passes the movement and policy ids to bancoService.setBancoEstatus.
 */
package com.belnovio.cofac.Con.discount;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.dto.empresa.bancos.BancoMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class PolizaSelectorDialog extends FormDialog
{
	CatalogoDao contabilidadService;
	RecordService bancoService;
	BancoMovimientoDto movimiento;
	JTextField filtroField;
	PojoTable<PolizaDto> polizaTable;
	EventList<PolizaDto> polizasList;

	public PolizaSelectorDialog(final Window actWindow, BancoMovimientoDto movimiento, CatalogoDao contabilidad, RecordService banco) {
		super( actWindow );
		this.movimiento = movimiento;
		this.contabilidadService = contabilidad;
		this.bancoService = banco;
		this.setTitle( "Selector de Póliza" );
		this.setFormTitle( "Cuenta: " + movimiento.getCuentaNombre() );
		this.setFormDescription( "Seleccione la póliza que se asocie al movimiento bancario" );
	}

	@Override
	protected JComponent createContent()
	{
		// A movement with a positive deposit searches policies of tipo 1; any other movement,
		// including one with neither a deposit nor a withdrawal, searches tipo 2.
		int v = 0;
		if (NumericUtils.gtZero( movimiento.getDeposito() )) {
			v = 1;
		} else {
			v = 2;
		}
		// The search window runs from midnight on the movement's day to 23:59:59 on the last day
		// of that month. A movement on the 10th therefore sees policies from the 10th onward, but
		// none from earlier in the month.
		LocalDateTime inicio = movimiento.getFecha().toLocalDate().atStartOfDay();
		LocalDateTime fin = YearMonth.from( movimiento.getFecha() ).atEndOfMonth().atTime( 23, 59, 59 );
		List<PolizaDto> polizaList = contabilidadService.findPolizas(CollectionUtils.toList( new Filter[]{ FilterFactory.bw( "e.fecha", inicio, fin ), FilterFactory.eq( "e.tipo", v) } ), CollectionUtils.toList( new Order[]{ Order.asc( "e.fecha" ), Order.asc( "e.numero" ) } ), -1, -1 );
		// Movements are read over the same window, so a policy linked only to a movement outside
		// it stays in the list.
		List<BancoMovimientoDto> movimientoList = contabilidadService.findMovimientosBancarios(CollectionUtils.toList( new Filter[]{ FilterFactory.bw( "e.fecha", inicio, fin ) } ), CollectionUtils.toList( new Order[]{ Order.asc( "e.fecha" ) } ), -1, -1 );
		// se excluyen las pólizas ya asociadas a algún movimiento bancario del periodo
		List<Integer> polizaIdList = new ArrayList<>( movimientoList.size() );
		for (BancoMovimientoDto m : movimientoList) {
			// A polizaId of 0 or less counts as no link.
			if (m.getPolizaId() > 0) {
				polizaIdList.add( m.getPolizaId() );
			}
		}
		List<PolizaDto> tempList = new ArrayList<>( polizaList.size() );
		for (PolizaDto poliza : polizaList) {
			if (!polizaIdList.contains( poliza.getId() )) {
				tempList.add( poliza );
			}
		}
		this.filtroField = GuiUtils.createTextField();
		// The table reads through filtroList, so typing in filtroField narrows what is shown
		// without changing this list.
		this.polizasList = GlazedLists.eventList( tempList );
		PojoColumn pojoColumns[] = { 	new DefaultPojoColumn( "fecha", "Fecha", "Fecha de la póliza", CellRendererFactory.of( LocalDateUtils.SimpleDateFormat ) ), 	new DefaultPojoColumn( "tipo", "Tipo", "Tipo de póliza" ), 	new DefaultPojoColumn( "numero", "Número", "Número de la póliza" ), 	new DefaultPojoColumn( "concepto", "Concepto", "Concepto de la póliza" ), 	new DefaultPojoColumn( "totalCargo", "Total Cargado", "Total cargado", CellRendererFactory.of( FormatUtils.MillionFormatSixDigits ) ), 	new DefaultPojoColumn("totalAbono", "Total Abonado", "Total abonado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)) };
		// Every column property is searchable, so the filter text is matched against date, type,
		// number, concept and both totals.
		String[] filtrables = new String[pojoColumns.length];
		for (int i = 0; i < pojoColumns.length; i++) {
			filtrables[i] = pojoColumns[i].getProperty();
		}
		FilterList<PolizaDto> filtroList = new FilterList<>(this.polizasList);
		filtroList.setMatcherEditor( new TextComponentMatcherEditor(filtroField, new BeanTextFilterator(PolizaDto.class, filtrables)) );
		polizaTable = new PojoTable<>( new DataSourceTableModel(PolizaDto.class, new EventListPojoDataSource<>(filtroList), pojoColumns), false, true );
		JScrollPane pane = new JScrollPane( this.polizaTable );
		polizaTable.setSortingType( PojoTable.SORTING_DISABLED );
		// getParent is the scroll pane's viewport only because the JScrollPane was built on the
		// line before; before that it would be null.
		polizaTable.getParent().setBackground( Color.white );
		polizaTable.setSize( 200, 50 );
		// With single selection, the row-count check in onConfirm can only fail when no row is
		// selected.
		polizaTable.setSelectionMode( javax.swing.ListSelectionModel.SINGLE_SELECTION );
		polizaTable.addPropertyChangeListener( PojoTable.DOUBLE_CLICK, new PropertyChangeRelay(this) );
		JLabel referenciaLabel = GuiUtils.createSimpleLabel( movimiento.getReferencia() );
		JLabel conceptoLabel = GuiUtils.createSimpleLabel( movimiento.getConcepto() );
		BigDecimalTextField totalField = GuiUtils.createBigDecimal( 10, 6, FormatUtils.MillionFormatSixDigits );
		BigDecimalTextField saldoField = GuiUtils.createBigDecimal( 10, 6, FormatUtils.MillionFormatSixDigits );
		JLabel totalLabel = null;
		// The heading reads 'Retiro' only when the withdrawal is positive and 'Depósito'
		// otherwise, while the amount field shows deposit plus withdrawal; for example, 0 + 150
		// shows 150 under 'Retiro'.
		if (NumericUtils.gtZero( movimiento.getRetiro() )) {
			totalLabel = GuiUtils.createBoldLabel( "Retiro" );
			totalLabel.setToolTipText( "Retiro" );
		} else {
			totalLabel = GuiUtils.createBoldLabel( "Depósito" );
			totalLabel.setToolTipText( "Depósito" );
		}
		referenciaLabel.setToolTipText( movimiento.getReferencia() );
		conceptoLabel.setToolTipText( movimiento.getConcepto() );
		totalField.setValue( NumericUtils.bgAdd(movimiento.getDeposito(), movimiento.getRetiro()) );
		saldoField.setValue( movimiento.getSaldo() );
		JPanel panelPrincipal = new JPanel( new MigLayout( "insets 10", "[300!]3[]2[]15[]2[100!][100,fill,grow]", "[][][400,fill,grow]15[]") );
		panelPrincipal.add(GuiUtils.createBoldLabel("Escribir para filtrar los resultados obtenidos"));
		panelPrincipal.add(GuiUtils.createBoldLabel("Referencia"), "al r");
		panelPrincipal.add(referenciaLabel);
		panelPrincipal.add(totalLabel, "al r");
		panelPrincipal.add(GuiUtils.setReadOnly( totalField ), "growx, wrap" );
		panelPrincipal.add(this.filtroField, "growx");
		panelPrincipal.add(GuiUtils.createBoldLabel("Concepto"), "al r");
		panelPrincipal.add(conceptoLabel);
		panelPrincipal.add(GuiUtils.createBoldLabel("Saldo"), "al r");
		panelPrincipal.add(GuiUtils.setReadOnly( saldoField ), "growx, wrap 10" );
		panelPrincipal.add( pane, "span, grow, wrap 15" );
		panelPrincipal.add(this.createAcceptCancelPanel(), "span, al c" );
		return panelPrincipal;
	}

	@Override
	protected void onConfirm()
	{
		// Throwing rejects the confirmation with this message, and the link below is written only
		// once exactly one row is selected.
		if (polizaTable.getSelectedRowCount() != 1) {
			throw new RuntimeException( "Debe seleccionar una sola póliza" );
		}
		PolizaDto poliza = polizaTable.getSelectedPojo();	// podemos asumir que no hay múltiples verificado previamente
		// Links the bank movement to the chosen policy by their ids.
		bancoService.setBancoEstatus( this.movimiento.getId(), poliza.getId() );
	}}
