/*
 * Read-only poliza viewer. The constructors only store the services and the optional partidas.
 * loadPoliza builds the layout, fetches the movements, fills the header and totals, and blocks in
 * showDialog. createContent places the header fields, a tab holding the tables from
 * createTablesPanel, and the totals in a FormLayout grid. The movements table is refilled on every
 * load, while the partidas table is built and filled once from the list given at construction.
 * Each table gets a sum header label, which is also handed to that table's selection listener.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.l2fprod.common.swing.renderer.DefaultCellRenderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Read-only dialog showing a poliza's header, its movements and equal totals, plus a second table
 * of CFDI partidas when any are given.
 */
public class PolizaDetailPanel extends FormDialog {
	/**
	 * Reads the movement list in loadPoliza, and reads it again after a duplicate check fails.
	 */
	CatalogoDao polizaService;
	/**
	 * Used only when the movement list has repeated numbers.
	 */
	RecordService pagoService;
	JLabel tipoLabel;
	JTextField fechaField;
	JTextField numeroField;
	JTextField conceptoField;
	BigDecimalTextField totalCargoField;
	BigDecimalTextField totalAbonoField;
	JTabbedPane tabbedPane;
	PojoTable<PolizaMovimientoDto> movimientosTable;
	PojoTable<CfdiPartidaDto> partidasTable;
	/**
	 * Kept from construction. It decides in createTablesPanel whether the second table exists.
	 */
	List<? extends CfdiPartidaDto> partidas;

	/**
	 * Without partidas only the movements table is shown.
	 */
	public PolizaDetailPanel(Window owner
			,CatalogoDao polizaService
			,RecordService pagoService) {
		this(owner,polizaService, pagoService,null);
	}

	/**
	 * The partidas list may be null or empty; then the partidas table is never built and
	 * partidasTable stays null.
	 */
	public PolizaDetailPanel(Window owner
			,CatalogoDao polizaService
			,RecordService pagoService
			,List<? extends CfdiPartidaDto> partidas) {
		super(owner);
		this.polizaService = polizaService;
		this.pagoService = pagoService;
		this.partidas = partidas;
	}

	@Override
	protected JComponent createContent() {
		// Bold label sized 16. Its "Tipo" text is replaced by the poliza type in loadPoliza.
		this.tipoLabel = GuiUtils.createBoldSizedLabel("Tipo", 16);
		this.fechaField = GuiUtils.createTextField();
		this.numeroField = GuiUtils.createTextField();
		this.conceptoField = GuiUtils.createTextField();
		// Totals use six decimals, the same format as the cargo and abono columns.
		this.totalCargoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		this.totalAbonoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

		this.totalCargoField.setFont(new Font(null, Font.BOLD, 14));
		this.totalCargoField.setHorizontalAlignment(SwingConstants.RIGHT);
		this.totalAbonoField.setFont(new Font(null, Font.BOLD, 14));
		this.totalAbonoField.setHorizontalAlignment(SwingConstants.RIGHT);

		this.tabbedPane = new JTabbedPane();
		// A single tab. Both tables are built here, so they exist once createContent returns.
		this.tabbedPane.addTab("Movimientos", ResourceUtils.getImage("com/famfamfam/silk/chart_organisation.png")
				, createTablesPanel(), "Pestaña para crear los movimientos de la Póliza");

		// Components sit only in odd columns (1, 3, 5, 7, 9, 11), and even columns are 3dlu gaps.
		// Row 5 holds the tabs and takes the extra height.
		FormLayout layout = new FormLayout("40dlu, 3dlu, 55dlu, 3dlu, 40dlu, 3dlu, 360dlu:grow, 3dlu, 90dlu, 3dlu, 90dlu"
				, "p, 3dlu, p, 3dlu, 200dlu:grow, 3dlu, p, 5dlu, p");

		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();

		builder.setDefaultDialogBorder();

		builder.addLabel("Tipo", cc.xy(1, 1, "l, c"));
		builder.addLabel("Fecha", cc.xy(3, 1, "l, c"));
		builder.addLabel("Número", cc.xy(5, 1, "l, c"));
		// The Concepto caption spans columns 7 to 10, while its field below spans 7 to 11.
		builder.addLabel("Concepto", cc.xyw(7, 1, 4, "l, c"));

		builder.add(tipoLabel, cc.xy(1, 3));
		builder.add(GuiUtils.setReadOnly(fechaField), cc.xy(3, 3));
		builder.add(GuiUtils.setReadOnly(numeroField), cc.xy(5, 3));
		builder.add(GuiUtils.setReadOnly(conceptoField), cc.xyw(7, 3, 5, "f, f"));
		// The tabs span all 11 columns and fill both ways in the growing row 5.
		builder.add(tabbedPane, cc.xyw(1, 5, 11, "f, f"));
		// The label spans columns 1 to 7 and is right-aligned, so it ends just left of the two
		// totals in columns 9 and 11.
		builder.add(GuiUtils.createBoldLabel("Sumas Iguales:"), cc.xyw(1, 7, 7, "r, c"));
		builder.add(GuiUtils.setReadOnly(this.totalCargoField), cc.xy(9, 7));
		builder.add(GuiUtils.setReadOnly(this.totalAbonoField), cc.xy(11, 7));

		// Only a close button is offered, as nothing in this dialog can be edited.
		builder.add(createCloseOnlyPanel(), cc.xyw(1, 9, 11, "c, c"));

		return builder.getPanel();
	}

	private JComponent createTablesPanel() {
		this.movimientosTable = new PojoTable<PolizaMovimientoDto>(PolizaMovimientoDto.class
				, 
				new PojoColumn[]{
						new DefaultPojoColumn("numero", "No.", "Número de movimiento"),
						new DefaultPojoColumn("cuentaContable", "Cuenta", "Clave de la cuenta contable"),
						new DefaultPojoColumn("cuentaContableNombre", "Nombre", "Nombre de la cuenta contable"),
						new DefaultPojoColumn("cuentaContableNaturalezaLetra", "N", "Naturaleza de la cuenta"),
						new DefaultPojoColumn("cargo", "Cargo", "Monto del cargo", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
						new DefaultPojoColumn("abono", "Abono", "Monto del abono", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
						new DefaultPojoColumn("referencia", "Referencia", "Referencia del movimiento"),
						new DefaultPojoColumn("concepto", "Concepto", "Concepto del movimiento"),
				}
				, false, false);
		
		// Two fixed colours handed, together with this panel, to MovementRowColorer.
		Color c1 = new Color(0xCCFFCC);
		Color c2= new Color(0x9BCCFF);

		this.movimientosTable.setCellColorer(new MovementRowColorer(this, c1, c2));
		// The header label starts with zero sums. The selection listener below gets this same
		// label instance.
		LabelWithValueHeaderLabel labelww = new LabelWithValueHeaderLabel("Suma:", "Cargos=0.00, Abonos=0.00");

		this.movimientosTable.addHeaderLabel(labelww);
		this.movimientosTable.getSelectionModel().addListSelectionListener(new TotalesSelectionListener(this, labelww));

		// Wrap the table before calling getParent() below, because the viewport only becomes the
		// parent once the table is inside the scroll pane. Called earlier, it returns null.
		JScrollPane p = new JScrollPane(this.movimientosTable);
		// Rows stay in the order the movement list was loaded.
		this.movimientosTable.setSortingType(PojoTable.SORTING_DISABLED);
		this.movimientosTable.getParent().setBackground(Color.white);
		this.movimientosTable.setSize(200, 50);
		// A left-aligned renderer, used below so the numero column is left-aligned.
		DefaultCellRenderer renderer = new DefaultCellRenderer();
		renderer.setHorizontalAlignment(DefaultCellRenderer.LEFT);
		// Column indices follow the PojoColumn array order: 0 is numero, 7 is concepto. Reordering
		// that array means updating every index below.
		this.movimientosTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
		this.movimientosTable.getColumnModel().getColumn(0).setPreferredWidth(40);
		this.movimientosTable.getColumnModel().getColumn(1).setPreferredWidth(80);
		this.movimientosTable.getColumnModel().getColumn(2).setPreferredWidth(500);
		this.movimientosTable.getColumnModel().getColumn(3).setPreferredWidth(20);
		this.movimientosTable.getColumnModel().getColumn(4).setPreferredWidth(100);
		this.movimientosTable.getColumnModel().getColumn(5).setPreferredWidth(100);
		this.movimientosTable.getColumnModel().getColumn(6).setPreferredWidth(190);
		this.movimientosTable.getColumnModel().getColumn(7).setPreferredWidth(190);

		JScrollPane p2 = null;
		// The partidas table exists only for a non-empty list. Otherwise p2 stays null and the
		// panel has a single row.
		if(partidas != null && partidas.size() > 0) {
			this.partidasTable = new PojoTable<CfdiPartidaDto>(CfdiPartidaDto.class
					, 
					new PojoColumn[]{
							new DefaultPojoColumn("codigoSat", "Código SAT"),
							new DefaultPojoColumn("unidadSat", "Unidad SAT"),
							new DefaultPojoColumn("codigo", "Código", "Código interno"),
							new DefaultPojoColumn("unidad", "Unidad", "Unidad interna"),
							new DefaultPojoColumn("descripcion", "Descripción"),
							new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
							new DefaultPojoColumn("costoUnitario", "Precio", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
							new DefaultPojoColumn("descuento", "Descuento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
							new DefaultPojoColumn("importe", "Importe", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
					}
					, false, true);
			this.partidasTable.setSize(200, 50);
			// Indices follow the partidas column array: 0 is codigoSat, 4 is descripcion and 8 is
			// importe.
			this.partidasTable.getColumnModel().getColumn(0).setPreferredWidth(40);
			this.partidasTable.getColumnModel().getColumn(1).setPreferredWidth(40);
			this.partidasTable.getColumnModel().getColumn(2).setPreferredWidth(50);
			this.partidasTable.getColumnModel().getColumn(3).setPreferredWidth(50);
			this.partidasTable.getColumnModel().getColumn(4).setPreferredWidth(400);
			this.partidasTable.getColumnModel().getColumn(5).setPreferredWidth(50);
			this.partidasTable.getColumnModel().getColumn(6).setPreferredWidth(50);
			this.partidasTable.getColumnModel().getColumn(7).setPreferredWidth(50);
			this.partidasTable.getColumnModel().getColumn(8).setPreferredWidth(70);
			// As with the movements table, the scroll pane must exist before getParent() on the
			// next line.
			p2 = new JScrollPane(this.partidasTable);
			this.partidasTable.getParent().setBackground(Color.white);
			// Partidas are fixed at construction, so their data source is set once here. Movements
			// are set per poliza in loadPoliza.
			this.partidasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(partidas));
			// Starts at zero and, like the movements label, is given to the table's selection
			// listener.
			LabelWithValueHeaderLabel importeSumLabel = new LabelWithValueHeaderLabel("Suma:", "Importe=0");
			this.partidasTable.addHeaderLabel(importeSumLabel);
			this.partidasTable.getSelectionModel().addListSelectionListener(new ImporteSumListener(this, importeSumLabel));
		}

		// The second growing row, with a 15px gap, is added only when the partidas pane exists.
		// Both panes then share the height.
		JPanel p3 = new JPanel(new MigLayout("insets 5", "[fill,grow]"
				, "[fill,grow]"+(p2 != null ? "15[fill,grow]" : "")));
		p3.add(p, "grow, wrap");
		if(p2 != null) {
			p3.add(p2, "grow, wrap");
		}

		return p3;
	}

	/**
	 * Fills the dialog from one poliza and returns the result of showDialog.
	 */
	public boolean loadPoliza(PolizaDto polizaDto) {
		// Must run first, because the fields filled below are only assigned in createContent.
		buildLayout();

		// Fetched before the header is filled, so any reload below happens before anything is
		// shown.
		List<PolizaMovimientoDto> moves = polizaService.listMovimientosPoliza(polizaDto.getId());
		// The collected map is discarded; the stream only serves as a duplicate check. An empty
		// list passes.
		try {
			// toMap throws on duplicate movement numbers; the poliza is then reprocessed and reloaded
			moves.stream()
					.collect(Collectors.toMap(p -> Integer.toString(p.getNumero()), p -> p));
		}catch(IllegalStateException e) {
			// Called with the poliza id. The list is fetched again only after this call returns.
			pagoService.closeStatusEjercicio(polizaDto.getId());
			// The reloaded list is used as it comes back.
			moves = polizaService.listMovimientosPoliza(polizaDto.getId());
		}

		this.tipoLabel.setText(polizaDto.getTipoString());
		this.fechaField.setText(FormatUtils.SimpleDateFormat.format(polizaDto.getFecha()));
		this.numeroField.setText(Integer.toString(polizaDto.getNumero()));
		this.conceptoField.setText(polizaDto.getConcepto());
		// The header totals come from the poliza dto, not from summing the loaded movements.
		this.totalCargoField.setValue(polizaDto.getTotalCargo());
		this.totalAbonoField.setValue(polizaDto.getTotalAbono());

		// A new data source on every load replaces the previous poliza's rows.
		this.movimientosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(moves));

		return showDialog();
	}
}
