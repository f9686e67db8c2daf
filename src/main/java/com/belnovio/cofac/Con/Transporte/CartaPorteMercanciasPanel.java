/*
 * Implements a Swing panel for the goods section of a carta porte: an ordered table of origin and
 * destination locations, a table of goods, a reverse-logistics yes/no combo and read-only totals
 * for gross weight and goods count. A caller loads a CartaPorte31Extra through populate, lets the
 * user edit it, checks it with validateCartaPorte and copies the tables back with writeTo. Goods
 * enter through a product search, a manual form, an Excel layout or the concepts of a CFDI XML
 * file, and every path runs the catalogs from CatalogCache. Changes in the hazardous-material
 * state and in the summed destination distance are announced as property change events, and
 * changes to the goods list are also reported through optional callbacks. The international and
 * inbound flags are read from transportSupplier each time they are needed, so they are never
 * cached.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.catalog.CargoConditions;
import com.belnovio.catalog.CargoNatures;
import com.belnovio.catalog.PackagingTypeCatalog;
import com.belnovio.catalog.PharmaceuticalForms;
import com.belnovio.catalog.SubstanceClass;
import com.belnovio.aux.auX.AUx.taxbase.TaxBaseNode;
import com.belnovio.cfdi.wrapper.CfdiWrapper;
import com.belnovio.cfdi.wrapper.Invoice;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.Con.Catalogos.CartaPorteLocationDialog;
import com.belnovio.cofac.dialogs.CartaPorteQuantitiesDialog;
import com.belnovio.cofac.dialogs.CustomsDocumentsDialog;
import com.belnovio.cofac.dialogs.EditLocationDialog;
import com.belnovio.cofac.dialogs.MercanciaCartaPorteDialog;
import com.belnovio.cofac.ui.PlaceholderTextField;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.empresa.DomicilioCartaPorteDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30MercanciaExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte31.CartaPorte31Extra;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

import static com.belnovio.catalog.CustomsDocumentTypes.Pedimento;
import static com.belnovio.certs.ConstantsHolder.DESTINO;
import static com.belnovio.certs.ConstantsHolder.NO;
import static com.belnovio.certs.ConstantsHolder.ORIGEN;
import static com.belnovio.certs.ConstantsHolder.SI;
import static com.belnovio.cofac.util2.CfdiReportUtils.pojoTableRows;
import static com.belnovio.cofac.util2.CfdiReportUtils.sumAmounts;
import static com.belnovio.cofac.util2.ExcelHelper.closeWorkbook;
import static com.belnovio.cofac.util2.ExcelHelper.createFont;
import static com.belnovio.cofac.util2.ExcelHelper.createSheet;
import static com.belnovio.cofac.util2.ExcelHelper.createWorkbookForFile;
import static com.belnovio.cofac.util2.ExcelHelper.getCellBoolean;
import static com.belnovio.cofac.util2.ExcelHelper.getCellDate;
import static com.belnovio.cofac.util2.ExcelHelper.getCellDecimal;
import static com.belnovio.cofac.util2.ExcelHelper.getCellDisplayText;
import static com.belnovio.cofac.util2.ExcelHelper.getCellText;
import static com.belnovio.cofac.util2.ExcelHelper.getOrCreateRow;
import static com.belnovio.cofac.util2.ExcelHelper.openWorkbookFile;
import static com.belnovio.cofac.util2.ExcelHelper.setCellDate;
import static com.belnovio.cofac.util2.ExcelHelper.setCellDecimal;
import static com.belnovio.cofac.util2.ExcelHelper.setCellString;
import static com.belnovio.cofac.util2.ExcelHelper.toCellAddress;
import static com.belnovio.cofac.util2.ExcelHelper.writeWorkbookToFile;
import static com.belnovio.common.querier.FilterFactory.con;
import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.querier.Order.asc;
import static com.belnovio.common.util.CollectionUtils.toList;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgDivide;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgRound;
import static com.belnovio.common.util.NumericUtils.eqZero;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.lteZero;
import static com.belnovio.common.util.NumericUtils.ne;
import static com.belnovio.common.util.NumericUtils.newBg;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;
import static org.apache.commons.lang3.StringUtils.trimToNull;

public class CartaPorteMercanciasPanel extends JPanel {

	/**
	 * Owner window for every dialog this panel opens.
	 */
	Window parentWindow;
	/**
	 * Shared catalog source for SAT product keys, units, currencies, hazardous materials, tariff
	 * fractions, saved addresses, products and the services used to query them; createDomicilio
	 * and modifyDomicilio also change its address list in place.
	 */
	CatalogCache catalogs;
	/**
	 * Yields the transport kind on demand: the left value is read as "international" and the right
	 * value as "inbound" by validation, import and the customs documents dialog.
	 */
	Supplier<Pair<Boolean, Boolean>> transportSupplier;
	/**
	 * Optional listener called once for each goods row added, whether from the dialog, Excel or
	 * CFDI import; null means nobody is told.
	 */
	Consumer<CartaPorte30MercanciaExtra> onMercanciaAdded;
	/**
	 * Optional listener called with the table row index and the edited goods after a confirmed
	 * edit.
	 */
	BiConsumer<Integer,CartaPorte30MercanciaExtra> onMercanciaEdited;
	/**
	 * Optional listener given the row indexes that were selected when a delete ran, taken before
	 * the rows were removed.
	 */
	Consumer<int[]> onMercanciasRemoved;

	PojoTable ubicacionesTable;
	PlaceholderTextField mercanciaSearchField;
	/**
	 * Goods rows; the objects held here are the same ones later written to the carta by writeTo,
	 * so edits change them in place.
	 */
	PojoTable<CartaPorte30MercanciaExtra> mercanciasTable;
	JComboBox<String> logisticaCombo;
	JTextField totalMercanciasField;
	/**
	 * Read-only gross weight in kilograms with three decimals; kept equal to the sum of goods
	 * weights by updateTotals and read back by writeTo.
	 */
	BigDecimalTextField pesoTotalField;
	/**
	 * Multi-result product picker, built on first need in searchProducto and reused on later
	 * searches.
	 */
	FilterableTableDialog<ProductoDto> productoSelector;

	/**
	 * Builds both tables, the action bars and the totals row, then binds ENTER in the search field
	 * to an action held in its action map; transport details come in later through
	 * transportSupplier, and the callbacks are set separately through setCallbacks.
	 */
	public CartaPorteMercanciasPanel(
			Window parentWindow,
			CatalogCache catalogs,
			Supplier<Pair<Boolean, Boolean>> transportSupplier,
			BiConsumer<JComponent, JComponent> moduleShortcutsInstaller) {
		this.parentWindow = parentWindow;
		this.catalogs = catalogs;
		this.transportSupplier = transportSupplier;
		// Location columns map to CartaPorte20UbicacionExtra properties by name; the trailing
		// false, false flags are passed to PojoTable as given.
		ubicacionesTable = new PojoTable(CartaPorte20UbicacionExtra.class, new PojoColumn[] {
				new DefaultPojoColumn("tipo", "Tipo"
						, "Indica es origen o destino de los bienes o mercancías"),
				new DefaultPojoColumn("identificador", "Id"
						, "Identificador de ubicación"),
				new DefaultPojoColumn("rfc", "RFC"
						, "RFC del remitente o destinatario"),
				new DefaultPojoColumn("persona", "Rem/Dest"
						, "Nombre del remitente o destinatario"),
				new DefaultPojoColumn("identificacionFiscal", "Id Fiscal"
						, "Número de identificación fiscal en caso de ser extranjero"),
				new DefaultPojoColumn("residenciaFiscal", "P. Resi"
						, "País de residencia en caso de ser extranjero"),
				new DefaultPojoColumn("fecha", "Hora"
						, "Fecha y hora estimada en que el transporte pasará por esta ubicación"),
				new DefaultPojoColumn("distancia", "Distancia"
						, "Distancia recorrida entre un punto de origen y este destino en kilómetros"
						, CellRendererFactory.of(FormatUtils.MillionFormat)),
				new DefaultPojoColumn("calle", "Calle"),
				new DefaultPojoColumn("exterior", "No. Ext."),
				new DefaultPojoColumn("colonia", "Colonia"),
				new DefaultPojoColumn("localidad", "Localidad"),
				new DefaultPojoColumn("municipio", "Municipio"),
				new DefaultPojoColumn("estado", "Estado"),
				new DefaultPojoColumn("pais", "País"),
				new DefaultPojoColumn("codigoPostal", "C.P."
						, "Código postal")
			}, false, false);

		mercanciaSearchField = new PlaceholderTextField("Escribir código o descripción y presionar enter");

		// Goods columns bind to CartaPorte30MercanciaExtra properties; Docs. and Cant. show the
		// conDocumentos and conCantidades flags that editDocumentos and editCantidades keep up to
		// date.
		mercanciasTable = new PojoTable(CartaPorte30MercanciaExtra.class, new PojoColumn[] {
				new DefaultPojoColumn("codigoSat", "Producto SAT"
						, "Clave de producto del catálogo de productos para carta porte del SAT"),
				new DefaultPojoColumn("unidadSat", "Unidad SAT"
						, "Clave de unidad del catálogo de unidades para CFDI del SAT"),
				new DefaultPojoColumn("unidad", "Unidad"
						, "Unidad de medida de uso del propietario del bien o mercancía"),
				new DefaultPojoColumn("descripcion", "Mercancía"
						, "Descripción del bien o mercancía"),
				new DefaultPojoColumn("cantidad", "Cantidad"
						, CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
				new DefaultPojoColumn("dimensiones", "Dimensiones"
						, "Dimensiones en Longitud/Anchura/Altura"),
				new DefaultPojoColumn("peso", "Peso"
						, "Peso en kilogramos"
						, CellRendererFactory.of(new DecimalFormat("###,###,##0.000"))),
				new DefaultPojoColumn("valor", "Valor"
						, "Monto del valor estimado del bien o mercancía"
						, CellRendererFactory.of(FormatUtils.MillionFormat)),
				new DefaultPojoColumn("moneda", "Moneda"
						, "Tipo de moneda en que está especificado el valor del bien o mercancía"),
				new DefaultPojoColumn("materialPeligroso", "Peligroso"
						, "Indica si está considerado como peligroso"),
				new DefaultPojoColumn("materialPeligrosoSat", "Peligroso SAT"
						, "Indica la clave de material peligroso del catálogo del SAT en caso de que lo sea"),
				new DefaultPojoColumn("embalajeSat", "Embalaje"),
				new DefaultPojoColumn("sectorCofepris", "COFEPRIS", "Sector COFEPRIS"),
				new DefaultPojoColumn("fraccionArancelariaSat", "Fracc. Aran."
						, "Fracción arancelaria en caso de que sea un producto de importación"),
				new DefaultPojoColumn("tipoMateriaSat", "Tipo Maeria"
						, "Tipo de materia"),
				new DefaultPojoColumn("conDocumentos", "Docs."
						, "Indica que se han definido documentos aduaneros"),
				new DefaultPojoColumn("conCantidades", "Cant."
						, "Indica que se definieron cantidades entre diferentes puntos de entrega")
			}, false, false);

		// The combo offers only the SI and NO constants, and populate selects the carta value
		// directly, so a stored value outside these two is not matched by any item.
		logisticaCombo = GuiUtils.createComboBox(CollectionUtils.toList(new String[] {
				ConstantsHolder.SI, ConstantsHolder.NO
			}));

		totalMercanciasField = GuiUtils.createTextField();
		// Ten digits with three decimals, formatted like the Peso column so the total reads in the
		// same units as the rows.
		pesoTotalField = GuiUtils.createBigDecimal(10, 3, new DecimalFormat("###,###,##0.000"));

		JScrollPane ubicacionesScroll = new JScrollPane(ubicacionesTable);
		// Multiple selection is allowed, but the edit, move and delete helpers for locations use
		// getSelectedRow, that is the first selected row.
		ubicacionesTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// getParent is the scroll pane viewport once the table is wrapped, so the empty area below
		// the rows paints white instead of the default panel colour.
		ubicacionesTable.getParent().setBackground(Color.white);

		JPanel ubicacionesActions = new JPanel(new MigLayout("insets 0", "[]4[]4[]4[]4[]4[]4[]"));
		ubicacionesActions.add(GuiUtils.createButton(new AddOriginAction(this)));
		ubicacionesActions.add(GuiUtils.createButton(new AddDestinationAction(this)));
		ubicacionesActions.add(GuiUtils.createButton(new EditLocationAction(this)));
		ubicacionesActions.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		ubicacionesActions.add(GuiUtils.createButton(new MoveUpAction(this)));
		ubicacionesActions.add(GuiUtils.createButton(new MoveDownAction(this)));
		ubicacionesActions.add(GuiUtils.createButton(new RemoveLocationAction(this)));

		// Column spec leaves a 20 pixel gap before the label and a growing last cell so the search
		// field takes the remaining width.
		JPanel mercanciasActions = new JPanel(new MigLayout("insets 0", "[]4[]4[]4[]4[]4[]20[]2[grow]"));
		mercanciasActions.add(GuiUtils.createButton(new AddGoodsAction(this)));
		mercanciasActions.add(GuiUtils.createButton(new ImportMenuAction(this)));
		mercanciasActions.add(GuiUtils.createButton(new EditGoodsAction(this)));
		mercanciasActions.add(GuiUtils.createButton(new RemoveGoodsAction(this)));
		mercanciasActions.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		mercanciasActions.add(GuiUtils.createButton(new CustomsDocsAction(this)));
		mercanciasActions.add(GuiUtils.createButton(new EditQuantitiesAction(this)));
		mercanciasActions.add(GuiUtils.createSimpleLabel("Agregar mercancías:"));

		mercanciasActions.add(mercanciaSearchField, "growx");

		JPanel totalsPanel = new JPanel(new MigLayout("insets 0", "push [] 20 [] 20 []"));
		totalsPanel.add(GuiUtils.createBoldLabel("¿Corresponde a una operación de logística inversa, recolección o devolución?"));
		totalsPanel.add(GuiUtils.createBoldLabel("Peso Bruto Total"));
		totalsPanel.add(GuiUtils.createBoldLabel("Total de Mercancías"), "wrap");
		totalsPanel.add(logisticaCombo, "w 80, al r");
		totalsPanel.add(GuiUtils.setReadOnly(pesoTotalField), "w 80, al r");
		totalsPanel.add(GuiUtils.setReadOnly(totalMercanciasField), "w 60!, al r");

		JScrollPane mercanciasScroll = new JScrollPane(mercanciasTable);
		// Multiple selection matters for goods: deleteMercancia removes all selected rows, while
		// edit actions use only the first one.
		mercanciasTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mercanciasTable.getParent().setBackground(Color.white);

		// Row constraints fix the locations table at 100 pixels and give the goods table at least
		// 200 pixels plus all extra height.
		this.setLayout(new MigLayout("insets 5", "[fill,grow]", "[]5[100!]10[]5[200,grow]5[]"));

		this.add(ubicacionesActions, "al l, wrap");
		this.add(ubicacionesScroll, "grow, wrap 10");
		this.add(mercanciasActions, "al l, wrap 5");
		this.add(mercanciasScroll, "grow, wrap");
		this.add(totalsPanel, "growx 0, al r");

		// The ENTER binding uses WHEN_FOCUSED, so it only fires while the search field has the
		// keyboard focus.
		DelegatingAction delegating = new DelegatingAction(this);
		KeyStroke enterKey = KeyStroke.getKeyStroke("pressed ENTER");
		mercanciaSearchField.getInputMap(WHEN_FOCUSED).put(enterKey, "agregarMercancia");
		mercanciaSearchField.getActionMap().put("agregarMercancia", delegating);
	}

	/**
	 * Can be called at any time; each callback is null-checked where used, so passing null
	 * disables that notification.
	 */
	public void setCallbacks(
			Consumer<CartaPorte30MercanciaExtra> onMercanciaAdded,
			BiConsumer<Integer,CartaPorte30MercanciaExtra> onMercanciaEdited,
			Consumer<int[]> onMercanciasRemoved) {
		this.onMercanciaAdded = onMercanciaAdded;
		this.onMercanciaEdited = onMercanciaEdited;
		this.onMercanciasRemoved = onMercanciasRemoved;
	}

	/**
	 * Wraps the carta's own lists as the table data sources, so row edits change the carta's
	 * objects; the totals shown come from the carta, not from summing the rows here.
	 */
	public void populate(CartaPorte31Extra carta) {
		ubicacionesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(carta.getUbicaciones()));
		mercanciasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(carta.getMercancias()));
		logisticaCombo.setSelectedItem(carta.getEsLogisticaInversaRecoleccionDevolucion());
		totalMercanciasField.setText(Integer.toString(carta.getMercancias().size()));
		pesoTotalField.setValue(carta.getTotalPeso());
		// Fires only the false to true transition, so listeners that reveal hazardous-material
		// inputs are switched on when a loaded carta already has such goods.
		if (hasMaterialPeligroso()) {
			firePropertyChange("material_peligroso", false, true);
		}
	}

	/**
	 * Enforces the rules needed before the carta is produced and reports the first broken one as a
	 * RuntimeException with a user-facing Spanish message; it changes nothing. Location checks run
	 * first, then each goods row in table order through weight, hazardous-material consistency,
	 * customs documents and quantity breakdown.
	 */
	public void validateCartaPorte() {
		if (ubicacionesTable.getRowCount() < 2)
			throw new RuntimeException("Al menos dos ubicaciones son requeridas");

		List<CartaPorte20UbicacionExtra> ubicaciones = pojoTableRows(ubicacionesTable);

		if (ubicaciones.stream()
				.filter(u -> ORIGEN.equals(u.getTipo()))
				.count() == 0)
			throw new RuntimeException("Al menos una ubicación de tipo 'Origen' es requerida");

		if (ubicaciones.stream()
				.filter(u -> DESTINO.equals(u.getTipo()))
				.count() == 0)
			throw new RuntimeException("Al menos una ubicación de tipo 'Destino' es requerida");

		List<CartaPorte30MercanciaExtra> mercancias = pojoTableRows(mercanciasTable);

		if (mercancias.size() == 0)
			throw new RuntimeException("Al menos una mercancía es requerida");

		// Read once so all rows are checked against the same transport kind; left is
		// international, right is inbound.
		Pair<Boolean,Boolean> transporte = this.transportSupplier.get();

		boolean internacional = transporte.getLeft();
		boolean entrada = transporte.getRight();

		for(CartaPorte30MercanciaExtra m: mercancias) {
			if (lteZero(m.getPeso())) {
				throw new RuntimeException(
						"La mercancía '" + m.getDescripcion() +
						"' tiene un peso en kilogramos igual o menor que cero, debe ser mayor");
			}

			// The SAT carta porte catalog entry for the goods code decides which
			// hazardous-material rule applies.
			ProductoServicioCartaPorteSatDto producto = catalogs.getProductosServicioCartaPorte()
					.stream()
					.filter(d -> d.getClave().equals(m.getCodigoSat()))
					.findFirst()
					.get();

			boolean m2 = SI.equals(m.getMaterialPeligroso());

			// Catalog flag "0" means the product is never hazardous: the row must not be marked SI
			// and must carry neither a hazardous-material key nor a packaging key.
			if (producto.getPeligroso().equals("0")) {
				if (m2)
					throw new RuntimeException(
							"La mercancía '" + m.getDescripcion() +
							"' indica que NO es material peligroso pero esta marcado como tal");
				if (m.getMaterialPeligrosoSat() != null)
					throw new RuntimeException(
							"La mercancía '" + m.getDescripcion() +
							"' indica que NO es material peligroso pero se indicó el código de material peligroso");

				if (m.getEmbalajeSat() != null)
					throw new RuntimeException(
							"La mercancía '" + m.getDescripcion() +
							"' indica que NO es material peligroso pero se indicó el código de embalaje");

			}
			else if (producto.getPeligroso().equals("1")) {
				if (!m2)
					throw new RuntimeException(
							"La mercancía '" + m.getDescripcion() +
							"' indica que SI es material peligroso pero no esta marcado como tal");

				if (m.getMaterialPeligrosoSat() == null)
					throw new RuntimeException(
							"La mercancía '" + m.getDescripcion() +
							"' indica que SI es material peligroso pero no se indicó el código de material peligroso");

				if (m.getEmbalajeSat() == null)
					throw new RuntimeException(
							"La mercancía '" + m.getDescripcion() +
							"' indica que SI es material peligroso pero no se indicó el código de embalaje");
			}
			else {
				if (m2) {
					if (m.getMaterialPeligrosoSat() == null)
						throw new RuntimeException(
								"Para la mercancía '" + m.getDescripcion() +
								"' debe proporcionar el código de material peligroso cuando esta considerado como tal");

					if (m.getEmbalajeSat() == null)
						throw new RuntimeException(
								"Para la mercancía '" + m.getDescripcion() +
								"' debe proporcionar el código de embalaje cuando esta considerado como material peligroso");
				}
				else {
					if (m.getMaterialPeligrosoSat() != null)
						throw new RuntimeException(
								"Para la mercancía '" + m.getDescripcion() +
								"' no debe indicar el código de material peligroso por que no esta considerado como tal");

					if (m.getEmbalajeSat() != null)
						throw new RuntimeException(
								"Para la mercancía '" + m.getDescripcion() +
								"' no debe indicar el código de embalaje por que no esta considerado como material peligroso");
				}

			}

			// International inbound transport requires at least one customs document on each row;
			// a null list and an empty list are treated alike.
			if (internacional && entrada && (m.getDocuementosAduaneros() == null  || m.getDocuementosAduaneros().size() == 0)) {
				throw new RuntimeException("Existen mercancías sin documentos aduaneros y el transporte es internacional de entrada");
			}

			// International outbound transport accepts customs documents but none of them may be
			// of the Pedimento type.
			if (internacional && !entrada) {
				if (m.getDocuementosAduaneros() != null  && m.getDocuementosAduaneros().size() > 0) {
					if (m.getDocuementosAduaneros().stream()
						.filter(d ->
							Pedimento.getName().equals(d.getTipoDocumento()))
						.count() > 0)
						throw new RuntimeException("Cuando el transporte internacional es salida, ningún documento aduanero debe tener la clave 01");
				}
			}

			// With more than two locations each row needs a per-location quantity breakdown; with
			// exactly two, one origin and one destination, the breakdown is optional.
			if (ubicaciones.size() > 2
					&& (m.getCantidades() == null || m.getCantidades().size() == 0)) {
				throw new RuntimeException("La mercancía '" + m.getDescripcion() +
						"' no tiene definidas su cantidades, se requieren por haber al menos dos origenes o dos destinos");
			}

			// When a breakdown exists its quantities must add up to the row quantity; for example
			// a quantity of 10 split as 4 and 6 passes, while 4 and 5 fails.
			if (m.getCantidades() != null
					&& m.getCantidades().size() > 0) {
				BigDecimal total = m.getCantidades().stream()
					.map(c -> c.getCantidad())
					.reduce(NumericUtils.ZERO,
							(d1, d2) -> sumAmounts(d1, d2));
				if (ne(m.getCantidad(), total)) {
					throw new RuntimeException("La mercancía '" + m.getDescripcion() +
							"' no es igual su cantidad con la suma de desglose de sus cantidades");
				}
			}
		}
	}

	/**
	 * Copies the current table rows, the combo selection and the weight field into the carta; the
	 * goods count is taken from the list just written so it always matches it, and the weight unit
	 * is always KGM.
	 */
	public void writeTo(CartaPorte31Extra carta) {
		carta.setUbicaciones(pojoTableRows(ubicacionesTable));
		carta.setMercancias(pojoTableRows(mercanciasTable));
		carta.setTotalMercancias(carta.getMercancias().size());
		carta.setEsLogisticaInversaRecoleccionDevolucion((String) logisticaCombo.getSelectedItem());
		carta.setTotalPeso(pesoTotalField.getValue());
		carta.setTotalPesoUnidad("KGM");
	}

	/**
	 * Sums the distance of destination rows only; origins carry a null distance from
	 * createUbicacion and are filtered out. Destinations at 120 and 80.5 kilometres give 200.5.
	 */
	public BigDecimal totalDistancia() {
		return com.belnovio.cofac.util2.CfdiReportUtils.<CartaPorte20UbicacionExtra>pojoTableRows(ubicacionesTable).stream()
			.filter(u -> DESTINO.equals(u.getTipo()))
			.map(u -> u.getDistancia())
			.reduce(NumericUtils.ZERO,
					(d1, d2) -> sumAmounts(d1, d2));
	}

	/**
	 * True as soon as one goods row is marked SI; rows left null or NO do not count.
	 */
	public boolean hasMaterialPeligroso() {
		return com.belnovio.cofac.util2.CfdiReportUtils.<CartaPorte30MercanciaExtra>pojoTableRows(mercanciasTable).stream()
				.filter(m -> SI.equals(m.getMaterialPeligroso()))
				.count() > 0;
	}

	/**
	 * Builds the one-line label the selector dialogs show for a saved address: RFC, person, street
	 * with optional number and interior, then colonia, locality, postal code, municipality, state
	 * and country. Blank street, exterior and interior parts are skipped; the other parts are
	 * appended as they are.
	 */
	private String formatDomicilio(DomicilioCartaPorteDto d) {
		StringBuilder builder = new StringBuilder();
		builder.append(d.getRfc());
		builder.append(" - ");
		builder.append(d.getPersona());
		builder.append(",");
		if (StringUtils.isNotBlank(d.getCalle())) {
			builder.append(d.getCalle());
		}
		if (StringUtils.isNotBlank(d.getExterior())) {
			builder.append(" No. ");
			builder.append(d.getExterior());
		}
		if (StringUtils.isNotBlank(d.getInterior())) {
			builder.append(" Int. ");
			builder.append(d.getInterior());
		}
		builder.append(" Col. ");
		builder.append(d.getColonia());
		builder.append(" Loc. ");
		builder.append(d.getLocalidad());
		builder.append(", C.P. ");
		builder.append(d.getCodigoPostal());
		builder.append(" ");
		builder.append(d.getMunicipio());
		builder.append(" ");
		builder.append(d.getEstado());
		builder.append(", ");
		builder.append(d.getPais());
		return builder.toString();
	}

	/**
	 * Turns a saved address into a new location row of the given type, stamped with the current
	 * time cut to whole seconds; the user adjusts the time and, for destinations, the distance in
	 * editUbicacion.
	 */
	private CartaPorte20UbicacionExtra createUbicacion(String tipo, DomicilioCartaPorteDto d) {
		CartaPorte20UbicacionExtra u = new CartaPorte20UbicacionExtra();
		u.setId(d.getId());
		u.setPersonaId(d.getPersonaId());
		u.setTipo(tipo);
		// The identifier is the type prefix plus the address number padded to six digits, so an
		// origin with number 42 becomes OR000042 and a destination with the same number DE000042.
		u.setIdentificador((ORIGEN.equals(tipo) ? "OR" : "DE") + StringUtils.leftPad(Integer.toString(d.getNumero()), 6, '0'));
		u.setRfc(d.getRfc());
		u.setPersona(d.getPersona());
		u.setIdentificacionFiscal(d.getIdentificacionFiscal());
		u.setResidenciaFiscal(d.getPaisResidencia());
		u.setFecha(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
		// Origins get a null distance and destinations start at zero, which keeps totalDistancia
		// limited to destinations.
		u.setDistancia(ORIGEN.equals(tipo) ? null : NumericUtils.ZERO);
		u.setCalle(d.getCalle());
		u.setExterior(d.getExterior());
		u.setInterior(d.getInterior());
		u.setColonia(d.getColonia());
		u.setLocalidad(d.getLocalidad());
		u.setReferencia(d.getReferencia());
		u.setMunicipio(d.getMunicipio());
		u.setEstado(d.getEstado());
		u.setPais(d.getPais());
		u.setCodigoPostal(d.getCodigoPostal());
		return u;
	}

	/**
	 * Lets the user pick, create or modify a saved address, appends it as an origin and opens
	 * editUbicacion on it at once so the time can be set. A cancelled selector adds nothing.
	 */
	final void addOrigen() {
		// The raw ListSelectorDialog constructor gets casts on each lambda so the untyped call
		// still resolves to the expected functional types.
		ListSelectorDialog<DomicilioCartaPorteDto> dialog = new ListSelectorDialog(
				this.parentWindow,
				catalogs.getDomicilios(),
				(Function<DomicilioCartaPorteDto,String>) d -> formatDomicilio(d),
				(Supplier<DomicilioCartaPorteDto>) () -> createDomicilio(),
				(Function<DomicilioCartaPorteDto,DomicilioCartaPorteDto>) d -> modifyDomicilio(d),
				750,
				300);
		dialog.setTitle("Selector de Ubicación");
		dialog.setFormTitle("Selector de Ubicación Origen");
		dialog.setFormDescription("Seleccione un solo registro");
		if (dialog.showDialog()) {
			DomicilioCartaPorteDto d = dialog.getSelected();
			ubicacionesTable.getPojoModel().insertPojo(createUbicacion(ORIGEN, d));
			// Selecting the last row is what makes editUbicacion, which reads the selected row,
			// open the location just inserted.
			ubicacionesTable.setRowSelectionInterval(ubicacionesTable.getRowCount() - 1, ubicacionesTable.getRowCount() - 1);
			editUbicacion();
		}
	}

	/**
	 * Opens the location form empty and, on confirmation, reloads the saved address by the id the
	 * form reports, so the returned object comes from the config service and not from the form. It
	 * is also appended to the shared address list so later selectors show it; on cancel it returns
	 * null.
	 */
	private DomicilioCartaPorteDto createDomicilio() {
		CartaPorteLocationDialog ubicationDialog = new CartaPorteLocationDialog(
				parentWindow, // parent
				catalogs.getCatalogService(),
				catalogs.getConfigService(),
				catalogs.getLookupService(),
				catalogs.getPersonas()
			);

		ubicationDialog.setFormTitle("Agregar Ubicación");
		if (ubicationDialog.populateFrom(null)) {
			DomicilioCartaPorteDto d = catalogs.getConfigService()
					.findDomicilioCartaPorte(
							toList(
									eq("e.id", ubicationDialog.getDomicilioId())));
			catalogs.getDomicilios().add(d);
			return d;
		}

		return null;
	}

	/**
	 * Edits a saved address in the location form and, on confirmation, reloads it by id and puts
	 * the fresh copy in the shared address list at the same index as the old one, so list order is
	 * kept. Returns the reloaded address, or null on cancel.
	 */
	private DomicilioCartaPorteDto modifyDomicilio(DomicilioCartaPorteDto d) {
		CartaPorteLocationDialog ubicationDialog = new CartaPorteLocationDialog(
				parentWindow, // parent
				catalogs.getCatalogService(),
				catalogs.getConfigService(),
				catalogs.getLookupService(),
				catalogs.getPersonas()
			);

		ubicationDialog.setFormTitle("Modificar Ubicación");
		if (ubicationDialog.populateFrom(d)) {
			DomicilioCartaPorteDto d2 = catalogs.getConfigService()
					.findDomicilioCartaPorte(
							toList(
									eq("e.id", d.getId())));

			int index = catalogs.getDomicilios().indexOf(d);
			catalogs.getDomicilios().remove(index);
			catalogs.getDomicilios().add(index, d2);
			return d2;
		}
		return null;
	}

	/**
	 * Same selection flow as addOrigen but adds a destination. The distance total is taken before
	 * the selector opens so a change made while editing the new row can be reported as
	 * distancia_recorrida.
	 */
	final void addDestino() {
		ListSelectorDialog<DomicilioCartaPorteDto> dialog = new ListSelectorDialog(
				this.parentWindow,
				catalogs.getDomicilios(),
				(Function<DomicilioCartaPorteDto,String>) d -> formatDomicilio(d),
				(Supplier<DomicilioCartaPorteDto>) () -> createDomicilio(),
				(Function<DomicilioCartaPorteDto,DomicilioCartaPorteDto>) d -> modifyDomicilio(d),
				750,
				300);
		dialog.setTitle("Selector de Ubicación");
		dialog.setFormTitle("Selector de Ubicación Destino");
		dialog.setFormDescription("Seleccione un solo registro");
		// Taken before insertion; the new destination starts at zero, so only a distance entered
		// in editUbicacion changes the total.
		BigDecimal total1 = totalDistancia();
		if (dialog.showDialog()) {
			DomicilioCartaPorteDto d = dialog.getSelected();
			ubicacionesTable.getPojoModel().insertPojo(createUbicacion(DESTINO, d));
			ubicacionesTable.setRowSelectionInterval(ubicacionesTable.getRowCount() - 1, ubicacionesTable.getRowCount() - 1);
			editUbicacion();
			BigDecimal total2 = totalDistancia();
			if (ne(total1, total2))
				firePropertyChange("distancia_recorrida", total1, total2);

		}
	}

	/**
	 * Edits the selected location's time and, for destinations only, its distance; the row is
	 * changed in place and then passed to replacePojo so the table shows the new values. A
	 * cancelled dialog leaves the row untouched and fires nothing.
	 */
	final void editUbicacion() {
		int selectedRow = ubicacionesTable.getSelectedRow();
		CartaPorte20UbicacionExtra u = ((CartaPorte20UbicacionExtra) ubicacionesTable.getPojoModel().getPojo(selectedRow));

		BigDecimal total1 = totalDistancia();
		EditLocationDialog ubicationDialog = new EditLocationDialog(parentWindow, u);
		// Returning here skips both the update and the distance event, so cancelling never changes
		// the total.
		if (!ubicationDialog.showDialog()) {
			return;
		}

		u.setFecha(ubicationDialog.getDateTime());
		// Origins keep their null distance whatever the dialog returns, so they never add to the
		// total.
		if (DESTINO.equals(u.getTipo())) {
			u.setDistancia(ubicationDialog.getDistance());
		}

		ubicacionesTable.getPojoModel().replacePojo(u, selectedRow);
		BigDecimal total2 = totalDistancia();
		// Only destination edits can move the total, and the event fires only when old and new
		// totals differ.
		if (DESTINO.equals(u.getTipo()) &&
				ne(total1, total2))
			firePropertyChange("distancia_recorrida", total1, total2);
	}

	final void moveUbicacionUp() {
		SwingHelper.moveRowUp(ubicacionesTable);
	}

	final void moveUbicacionDown() {
		SwingHelper.moveRowDown(ubicacionesTable);
	}

	/**
	 * Removes the first selected location; the row object is read before deletion because its type
	 * decides whether a distance change is possible afterwards.
	 */
	final void deleteUbicacion() {
		int selectedRow = ubicacionesTable.getSelectedRow();
		CartaPorte20UbicacionExtra u = ((CartaPorte20UbicacionExtra) ubicacionesTable.getPojoModel().getPojo(selectedRow));
		// Totals before and after the delete are compared; removing a destination with distance 0
		// changes nothing and fires no event.
		BigDecimal total1 = totalDistancia();
		ubicacionesTable.getPojoModel().deletePojo(selectedRow);
		BigDecimal total2 = totalDistancia();
		if (DESTINO.equals(u.getTipo()) &&
				ne(total1, total2))
			firePropertyChange("distancia_recorrida", total1, total2);
	}

	/**
	 * Starts from an empty product so the goods form opens with only the defaults set in
	 * addMercanciaFromProducto.
	 */
	final void addMercanciaManual() {
		addMercanciaFromProducto(new ProductoDto());
	}

	/**
	 * Looks up a product from the search field text and, when one is chosen, prefills a goods row
	 * from it and opens the goods form. Queries of two characters or fewer are ignored and the
	 * text is selected for retyping; for example "ab" does nothing.
	 */
	final void searchProducto() {
		String q = this.mercanciaSearchField.getText().trim();
		if (q.length() <= 2) {
			this.mercanciaSearchField.selectAll();
			this.mercanciaSearchField.requestFocus();
			return;
		}

		// First pass matches the product code exactly among enabled products, ordered by code; the
		// -1, -1 arguments are passed as given to findProductos.
		List<ProductoDto> productos = catalogs.getConfigService()
				.findProductos(
						toList(
								eq("e.codigo", q),
								eq("e.deshabilitado", false)),
						toList(
								asc("e.codigo")),
						-1, -1);

		ProductoDto producto = null;

		// Only when no code matches does a second pass run, matching the description with con
		// among enabled products, ordered by description.
		if (productos.size() == 0) {
			productos = catalogs.getConfigService()
					.findProductos(
							toList(
									con("e.descripcion", q),
									eq("e.deshabilitado", false)),
							toList(
									asc("e.descripcion")),
							-1, -1);
			if (productos.size() == 1)
				producto = productos.get(0);
		} else if (productos.size() == 1) {
			producto = productos.get(0);
		}

		// Several matches from either pass open the shared picker; no match at all is reported as
		// an error instead of silently doing nothing.
		if (producto == null && productos.size() > 1) {
			if (productoSelector == null) {
				PojoColumn[] columns = new PojoColumn[] {
					new DefaultPojoColumn("codigoSat", "Código SAT"),
					new DefaultPojoColumn("unidadSat", "Unidad SAT"),
					new DefaultPojoColumn("unidad", "Unidad Interna"),
					new DefaultPojoColumn("descripcion", "Descripción")
				};

				productoSelector = new FilterableTableDialog<>(parentWindow, null,
						ProductoDto.class,
						columns);

				productoSelector.setTitle("Seleccionar");
				productoSelector.setFormTitle("La búsqueda arrojó varios resultados");
				productoSelector.setFormDescription("Seleccione un resultado");
				productoSelector.initDialog();
				productoSelector.setSize(600, 400);
			}
			// A cancelled picker leaves producto null, which the next block handles by reselecting
			// the search text.
			if (productoSelector.showWithItems(productos)) {
				producto = productoSelector.getSelectedPojo();
			}
		}
		else if (producto == null) {
			throw new RuntimeException("No se encontró ningun producto");
		}

		if (producto == null) {
			this.mercanciaSearchField.selectAll();
			this.mercanciaSearchField.requestFocus();
			return;
		}

		// The field is cleared and refocused before the goods form opens so the next search can
		// start right after it closes.
		this.mercanciaSearchField.setText(null);
		this.mercanciaSearchField.requestFocus();
		addMercanciaFromProducto(producto);
	}

	/**
	 * Builds a goods row prefilled from a product: SAT code, units and description, a quantity of
	 * 1, zero weight and value in MXN, then whatever the product's extra JSON adds, and hands it
	 * to addMercancia for the form. Nothing is added to the table until the form is confirmed.
	 */
	private void addMercanciaFromProducto(ProductoDto p) {
		CartaPorte30MercanciaExtra m = new CartaPorte30MercanciaExtra();
		m.setCodigoSat(p.getCodigoSat());
		m.setUnidadSat(p.getUnidadSat());
		m.setUnidad(p.getUnidad());
		m.setDescripcion(p.getDescripcion());

		m.setCantidad(NumericUtils.ONE);
		m.setDimensiones(null);
		m.setPeso(NumericUtils.ZERO);
		m.setValor(NumericUtils.ZERO);
		m.setMoneda("MXN");
		m.setMaterialPeligroso(null);
		m.setMaterialPeligrosoSat(null);
		m.setEmbalajeSat(null);
		m.setTipoMateriaSat(null);
		m.setSectorCofepris(ConstantsHolder.NO);
		m.setFraccionArancelariaSat(null);
		m.setUuidComercioExterior(null);
		m.setDocuementosAduaneros(null);
		m.setCantidades(null);
		m.setConCantidades(false);
		// The Docs. and Cant. flags start false because a new row has no customs documents and no
		// quantity breakdown.
		m.setConCantidades(false);

		// A code missing from the carta porte catalog leaves the hazardous mark unset;
		// orElse(null) avoids the exception that get would throw.
		ProductoServicioCartaPorteSatDto requested = catalogs.getProductosServicioCartaPorte().stream()
				.filter(d -> d.getClave().equals(p.getCodigoSat()))
				.findFirst()
				.orElse(null);

		if (requested != null) {
			// A catalog flag of "1" marks the row SI; a flag of "0" leaves the mark null; flags
			// that neither string contains mark it NO so the user decides in the form.
			if ("1".contains(requested.getPeligroso())) {
				m.setMaterialPeligroso(ConstantsHolder.SI);
			}
			else if (!"0".contains(requested.getPeligroso())){
				m.setMaterialPeligroso(ConstantsHolder.NO);
			}
		}

		// The product's extra data is JSON, parsed to an empty object when it is missing or
		// unreadable, so the has checks below then all fail and the defaults stay.
		JSONObject json = VentaJsonUtils.parseJsonOrEmpty(p.getExtra());
		if (json.has("dimen")) {
			JSONObject dimen = json.getJSONObject("dimen");
			// All three sizes and the unit must be present for the dimensions string to be built;
			// any missing one leaves dimensiones null.
			BigDecimal largo = dimen.optBigDecimal("an", null);
			BigDecimal alto = dimen.optBigDecimal("al", null);
			BigDecimal ancho = dimen.optBigDecimal("fo", null);
			String unidadMedida = dimen.optString("um", null);
			if (largo != null && alto != null && ancho != null && unidadMedida != null) {
				// Metres become centimetres, multiplying by 100: 1.2 by 0.5 by 0.8 metres gives
				// 120, 50 and 80 centimetres.
				if ("Metros".equals(unidadMedida)) {
					largo = bgMuliply(largo, NumericUtils.ONE_HUNDRED);
					alto = bgMuliply(alto, NumericUtils.ONE_HUNDRED);
					ancho = bgMuliply(ancho, NumericUtils.ONE_HUNDRED);
					unidadMedida = "Centímetros";
				}
				else if ("Pies".equals(unidadMedida)) {
					BigDecimal feetTo = newBg(12);
					largo = bgMuliply(largo, feetTo);
					alto = bgMuliply(alto, feetTo);
					ancho = bgMuliply(ancho, feetTo);
					unidadMedida = "Pulgadas";
				}

				// Built as ancho/alto/largo with intValue, so fractions are cut off rather than
				// rounded: 12.9 centimetres is written as 12.
				StringBuilder sb = new StringBuilder();
				sb.append(ancho.intValue()); sb.append("/");
				sb.append(alto.intValue()); sb.append("/");
				sb.append(largo.intValue());
				sb.append("Centímetros".equals(unidadMedida) ? ConstantsHolder.CM : ConstantsHolder.PLG);
				m.setDimensiones(sb.toString());
			}
			// Weight is converted to kilograms when both value and unit are present; without
			// either, the zero weight set above stays.
			BigDecimal peso = dimen.optBigDecimal("pe" /* weight */, null);
			String unidadPeso = dimen.optString("up" /* weight unit */, null);
			if (peso != null && unidadPeso != null) {
				// Convert to Kg
				if ("Gramos".equals(unidadPeso)) {
					// 1500 grams gives 1.5 kilograms.
					peso = bgDivide(peso, newBg(1_000));
				}
				else if ("Libras".equals(unidadPeso)) {
					// Pounds are divided by 2.2046, so 10 pounds gives 4.536 kilograms after
					// rounding.
					peso = bgDivide(peso, newBg(2.2046));
				}
				else if ("Onzas".equals(unidadPeso)) {
					// Ounces are divided by 35.274, so 100 ounces gives 2.835 kilograms; any unit
					// not listed, kilograms included, is kept as given.
					peso = bgDivide(peso, newBg(35.274));
				}
				// Rounded to three decimals to match the weight column and the total field format.
				m.setPeso(bgRound(peso, 3));
			}
		}

		// Saved carta porte defaults for the product: hazardous-material and packaging keys only
		// when present, value and currency always.
		if (json.has("cartaporte")) {
			JSONObject cartaPorte = json.getJSONObject("cartaporte");
			if (cartaPorte.has("matpel")) { // material peligroso sat
				m.setMaterialPeligrosoSat(cartaPorte.getString("matpel"));
			}
			if (cartaPorte.has("emba")) { // embalaje sat
				m.setEmbalajeSat(cartaPorte.getString("emba"));
			}
			// When the "cartaporte" object exists, a missing value resets to zero and a missing
			// currency to MXN.
			m.setValor(cartaPorte.optBigDecimal("val", ZERO));
			m.setMoneda(cartaPorte.optString("mon", "MXN"));
		}
		// Foreign-trade extra data supplies the tariff fraction when it is present.
		if (json.has("comext")) {
			JSONObject cartaPorte = json.getJSONObject("comext");
			if (cartaPorte.has("fra_ara")) { // Fraccion Arancelaria
				m.setFraccionArancelariaSat(cartaPorte.getString("fra_ara"));
			}
		}

		addMercancia(m);
	}

	/**
	 * Opens the goods form on a prefilled row and, only on confirmation, copies every form value
	 * back onto that row before appending it to the table. The form receives the current transport
	 * kind and the 3.1 version. After insertion the totals are refreshed, a false to true
	 * hazardous-material change is announced and onMercanciaAdded is told.
	 */
	protected void addMercancia(CartaPorte30MercanciaExtra p) {
		MercanciaCartaPorteDialog m2 = new MercanciaCartaPorteDialog(
				parentWindow,
				catalogs,
				transportSupplier.get(),
				3.1);
		m2.setFormTitle("Agregar Mercancia");

		// Captured before the form opens so the event below fires only when this row is the first
		// hazardous one.
		boolean originalMaterialPeligroso = hasMaterialPeligroso();
		if (m2.loadMercancia(p)) {
			p.setCodigoSat(m2.getClaveProductoSat());
			p.setUnidadSat(m2.getClaveUnidadSat());
			p.setUnidad(m2.getUnidadInterna());
			p.setDescripcion(m2.getDescripcion());

			p.setCantidad(m2.getCantidad());
			p.setDimensiones(m2.getDimensiones());
			p.setPeso(m2.getPeso());
			p.setValor(m2.getValor());
			p.setMoneda(m2.getMoneda());
			p.setMaterialPeligroso(m2.getMaterialPeligroso());
			p.setMaterialPeligrosoSat(m2.getMaterialPeligrosoSat());
			p.setEmbalajeSat(m2.getEmbalajeSat());
			// Catalog-backed choices come back as objects and are stored by their name; an unset
			// choice is stored as null.
			p.setSectorCofepris(m2.getSectorCofepris() != null ? m2.getSectorCofepris().getName() : null);
			p.setPermisoImportacion(m2.getPermisoImportacion());
			p.setFolioImportacionVucem(m2.getFolioImportacionVucem());
			p.setRazonSocialEmpImp(m2.getEmpresaImportadora());
			p.setFraccionArancelariaSat(m2.getFraccionArancelaria());
			p.setUuidComercioExterior(m2.getUuidComercioExterior());
			p.setTipoMateriaSat(m2.getTipoMateria() != null ? m2.getTipoMateria().getName() : null);
			p.setDescripcionMateria(m2.getDescripcionMateria());
			p.setNombreIngredienteActivo(m2.getNombreIngrediente());
			p.setNombreQuimico(m2.getNombreQuimico());
			p.setDenominacionGenericaProd(m2.getDenominacionGenerica());
			p.setDenominacionDistintivaProd(m2.getDenominacionDistintiva());
			p.setFabricante(m2.getFabricante());
			p.setFechaCaducidad(m2.getFechaCaducidad());
			p.setLoteMedicamento(m2.getLote());
			p.setFormaFarmaceutica(m2.getFormaFarmaceutica());
			p.setCondicionesEspTransp(m2.getCondicionEspecial());
			p.setRegistroSanitarioFolioAutorizacion(m2.getRegistroSanitario());
			p.setNumeroCas(m2.getNumeroCas());
			p.setNumRegistroSanitarioPlagCofepris(m2.getRegistroSanitarioPlaguicidas());
			p.setDatosFabricante(m2.getDatosFabricante());
			p.setDatosFormulador(m2.getDatosFormulador());
			p.setDatosMaquilador(m2.getDatosMaquilador());
			p.setUsoAutorizado(m2.getUsoAutorizado());

			mercanciasTable.getPojoModel().insertPojo(p);
			// Must follow the insertion because updateTotals reads the rows from the table.
			updateTotals();

			if (!originalMaterialPeligroso &&
					SI.equals(p.getMaterialPeligroso())) {
				firePropertyChange("material_peligroso", originalMaterialPeligroso, true);
			}

			if (onMercanciaAdded != null) {
				onMercanciaAdded.accept(p);
			}
		}

	}

	/**
	 * Recomputes the count and gross weight from the current goods rows; two rows weighing 2.5 and
	 * 1.25 show 2 and 3.750. It must run after every add, edit or delete of goods so writeTo
	 * copies matching totals.
	 */
	private void updateTotals() {
		List<CartaPorte30MercanciaExtra> mercancias = pojoTableRows(this.mercanciasTable);
		totalMercanciasField.setText(Integer.toString(mercancias.size()));
		pesoTotalField.setValue(mercancias.stream()
			.map(m -> m.getPeso())
			.reduce(NumericUtils.ZERO,
					(d1, d2) -> sumAmounts(d1, d2)));
	}

	/**
	 * Writes the current goods rows to a temporary xlsx file in the layout importExcel reads, one
	 * header row and then one row per goods, and opens it. The file is deleted when the JVM exits,
	 * and any failure is rethrown as a RuntimeException.
	 */
	final void exportExcel() {
		try {
			File file = File.createTempFile("cofac_layout_mercancias",  ".xlsx");
			file.deleteOnExit();

			Workbook wb = createWorkbookForFile(file);
			Sheet sheet = createSheet(wb, "Hoja 1");
			Font font = createFont(wb, null, 10, true, false);
			CellStyle headerStyle = wb.createCellStyle();
			headerStyle.setFont(font);

			// r is the next sheet row and c the next column; every column, filled or not, must
			// advance c so later values stay under their headers.
			int r = 0;
			int c = 0;

			// Header order is the import contract: importExcel reads cells in exactly this order,
			// starting from the second row.
			Row headerRow = getOrCreateRow(sheet, r++);
			setCellString(headerRow, c++, "Código SAT").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Unidad SAT").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Unidad Interna (opcional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Descripción").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Cantidad").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "CM|PLG (opcional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Largo (opcional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Alto (opcional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Ancho (opcional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Peso en Kg").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Valor (opcional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Moneda (opcional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "[Si|No] Material Peligroso (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Código Material Peligroso (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Código Embalaje (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Sector COFEPRIS (opcional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Folio del Permiso de Importación (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Folio de Importación VUCEM (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Empresa Importadora(condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Fracción Arancelaria (opcional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "UUID Comercio Exterior (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Tipo Materia (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Descripción Tipo Materia (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Nombre del Ingrediente Activo (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Nombre Químico (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Denominación Genérica (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Denominación Distintiva (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Nombre del Fabricante (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Fecha de Caducidad (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Lote (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Forma Farmaceútica (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Condición Especial (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Registro Sanitario (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Número CAS (Chemical Abstracts Service) (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Registro Sanitario para Plaguicidas (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "País y Nombre del Fabricante (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "País y Nombre del Formulador (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "País y Nombre del Maquilador (condicional)").setCellStyle(headerStyle);
			setCellString(headerRow, c++, "Uso Autorizado del Plaguicida (condicional)").setCellStyle(headerStyle);
			for (int i = 0; i < mercanciasTable.getRowCount(); i++) {
				CartaPorte30MercanciaExtra m = mercanciasTable.getPojoModel().getPojo(i);
				c = 0;
				Row row = getOrCreateRow(sheet, r++);
				setCellString(row, c++, m.getCodigoSat());
				setCellString(row, c++, m.getUnidadSat());
				setCellString(row, c++, trimToEmpty(m.getUnidad()));
				setCellString(row, c++, m.getDescripcion());
				setCellDecimal(row, c++, m.getCantidad());
				// A dimensions string fills four cells: the unit suffix, then its three numbers in
				// stored order under Largo, Alto and Ancho.
				if (m.getDimensiones() != null) {
					String dimen = m.getDimensiones();
					String dimen2;
					// The suffix is cut off by length, two characters for the CM case and three
					// otherwise, before splitting the numbers on slashes.
					if (dimen.endsWith(ConstantsHolder.CM)) {
						setCellString(row, c++, ConstantsHolder.CM);
						dimen2 = StringUtils.substring(dimen, 0, dimen.length() - 2);
					}
					else {
						setCellString(row, c++, ConstantsHolder.PLG);
						dimen2 = StringUtils.substring(dimen, 0, dimen.length() - 3);
					}
					String[] dims = StringUtils.split(dimen2, "/");
					setCellDecimal(row, c++, newBg(dims[0]));
					setCellDecimal(row, c++, newBg(dims[1]));
					setCellDecimal(row, c++, newBg(dims[2]));
				}
				else {
					// No dimensions leaves the four cells empty, which importExcel reads as the
					// no-dimension case.
					c += 4;
				}
				setCellDecimal(row, c++, m.getPeso());
				setCellDecimal(row, c++, m.getValor());
				setCellString(row, c++, m.getMoneda());
				setCellString(row, c++, m.getMaterialPeligroso());
				setCellString(row, c++, m.getMaterialPeligrosoSat());
				setCellString(row, c++, m.getEmbalajeSat());
				setCellString(row, c++, m.getSectorCofepris());
				setCellString(row, c++, m.getPermisoImportacion());
				setCellString(row, c++, m.getFolioImportacionVucem());
				setCellString(row, c++, m.getRazonSocialEmpImp());
				setCellString(row, c++, m.getFraccionArancelariaSat());
				setCellString(row, c++, m.getUuidComercioExterior());
				setCellString(row, c++, m.getTipoMateriaSat());
				setCellString(row, c++, m.getDescripcionMateria());
				setCellString(row, c++, m.getNombreIngredienteActivo());
				setCellString(row, c++, m.getNombreQuimico());
				setCellString(row, c++, m.getDenominacionGenericaProd());
				setCellString(row, c++, m.getDenominacionDistintivaProd());
				setCellString(row, c++, m.getFabricante());
				// The date is written only when present, but the column index always advances so
				// the following cells stay aligned.
				if (m.getFechaCaducidad() != null)
					setCellDate(row, c, LocalDateUtils.fromLocalDate(m.getFechaCaducidad()));
				c++;
				setCellString(row, c++, m.getLoteMedicamento());
				setCellString(row, c++, m.getFormaFarmaceutica());
				setCellString(row, c++, m.getCondicionesEspTransp());
				setCellString(row, c++, m.getRegistroSanitarioFolioAutorizacion());
				setCellString(row, c++, m.getNumeroCas());
				setCellString(row, c++, m.getNumRegistroSanitarioPlagCofepris());
				setCellString(row, c++, m.getDatosFabricante());
				setCellString(row, c++, m.getDatosFormulador());
				setCellString(row, c++, m.getDatosMaquilador());
				setCellString(row, c++, m.getUsoAutorizado());
			}
			GuiUtils.openFile(writeWorkbookToFile(wb, file));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads goods rows from the first sheet of a chosen Excel file in the export layout, checks
	 * every row against the SAT catalogs and the transport kind, and only after all rows pass
	 * inserts them. A failure on any row therefore adds nothing, and the error names the cell
	 * being read when it happened. Cancelling the file chooser returns without changes.
	 */
	final void importExcel() {
		File file = FileChooserHelper.chooseExcel(parentWindow);
		if (file == null)
			return;

		Workbook wb = openWorkbookFile(file);
		// Declared outside the try so the catch can report the row and column reached when an
		// error was thrown.
		int r = 0;
		int c = 0;

		// Read once so every row is checked against the same transport kind; left is
		// international, right is inbound.
		Pair<Boolean,Boolean> t = this.transportSupplier.get();

		boolean internacional = t.getLeft();
		boolean entrada = t.getRight();
		// Captured before import so a hazardous-material change can be announced once at the end.
		boolean originalMaterialPeligroso = hasMaterialPeligroso();

		try {
			Sheet sheet = ExcelHelper.getSheetByIndex(wb, 0);

			int lastRow = sheet.getLastRowNum();
			// The first row holds headers, so a sheet needs at least a second row to have data.
			if (lastRow < 1) {
				throw new RuntimeException("El archivo está vacío");
			}

			getOrCreateRow(sheet, 0);

			List<CartaPorte30MercanciaExtra> mercancias = new ArrayList<>();

			// Data rows run from 1 to the last row number inclusive; rows missing from the sheet
			// are created empty by getOrCreateRow, so they fail the code check instead of being
			// skipped.
			for(r = 1; r <= lastRow; ++r) {
				Row row = getOrCreateRow(sheet, r);
				c = 0;
				// Display text is used for the code so a numeric cell is read as the text shown in
				// the sheet.
				String codigoSat = trimToEmpty(getCellDisplayText(row, c++));
				ProductoServicioCartaPorteSatDto producto = catalogs.getProductosServicioCartaPorte()
						.stream()
						.filter(d -> d.getClave().equals(codigoSat))
						.findFirst()
						.orElse(null);
				if (producto == null) {
					throw new RuntimeException("El código del SAT '" + codigoSat + "' es invalido para mercancia de Carta Porte");
				}
				String unidadSat = trimToEmpty(getCellText(row, c++));
				if (unidadSat == null || !catalogs.getUnidadesMedidaByClave().containsKey(unidadSat))
					throw new RuntimeException("La unidad del SAT '" + unidadSat + "' es invalida");
				String unidadInterna = trimToEmpty(getCellText(row, c++));
				String descripcion = trimToNull(getCellText(row, c++));
				if (descripcion == null)
					throw new RuntimeException("La descripción es invalida");
				// Quantity is rounded to six decimals, matching the six-digit Cantidad column
				// format, and must be positive.
				BigDecimal cantidad = bgRound(getCellDecimal(row, c++), 6);
				if (lteZero(cantidad)) {
					throw new RuntimeException("La cantidad es cero o negativa");
				}
				String nomenclatura = trimToNull(getCellText(row, c++));
				BigDecimal largo = getCellDecimal(row, c++);
				BigDecimal alto = getCellDecimal(row, c++);
				BigDecimal ancho = getCellDecimal(row, c++);
				// The unit cell and the three sizes must agree: no unit means all three sizes must
				// be zero or empty, and a unit means all three must be positive.
				if ((nomenclatura == null && (!eqZero(largo) || !eqZero(alto) || !eqZero(ancho))) ||
						(nomenclatura != null && (!gtZero(largo) || !gtZero(alto) || !gtZero(ancho)))) {
					throw new RuntimeException("Los cuatro campos de la dimensión deben existir todos o no  existir ninguno");
				}
				if (nomenclatura != null && !ConstantsHolder.CM.equalsIgnoreCase(nomenclatura) && !ConstantsHolder.PLG.equalsIgnoreCase(nomenclatura)) {
					throw new RuntimeException("La unidad de medida de la dimensión debe ser CM o PLG");
				}
				String dimensiones = null;
				// The stored string is largo/alto/ancho in column order with the unit lowercased,
				// and each size cut to its integer part.
				if (nomenclatura != null) {
					StringBuilder sb = new StringBuilder();
					sb.append(largo.intValue());
					sb.append("/");
					sb.append(alto.intValue());
					sb.append("/");
					sb.append(ancho.intValue());
					sb.append(nomenclatura.toLowerCase());
					dimensiones = sb.toString();
				}
				// Weight is rounded with round2 and must stay positive, so a weight that rounds to
				// zero is rejected.
				BigDecimal peso = CfdiReportUtils.round2(getCellDecimal(row, c++));
				if (lteZero(peso)) {
					throw new RuntimeException("El peso en kilogramos debe ser mayor que cero");
				}
				BigDecimal valor = CfdiReportUtils.round2(getCellDecimal(row, c++));
				String moneda = trimToNull(getCellText(row, c++));
				// A zero value with no currency defaults to MXN; a positive value must name its
				// currency.
				if (eqZero(valor) && moneda == null) {
					moneda = "MXN";
				}
				if (gtZero(valor) && moneda == null) {
					throw new RuntimeException("Debe especificar una moneda cuando el valor sea mayor que cero");
				}
				// Copied into an effectively final local so the lambda below can use it.
				String moneda2 = moneda;
				if (!catalogs.getMonedasValidas().stream().filter(d -> d.getCodigo().equals(moneda2)).findFirst().isPresent()) {
					throw new RuntimeException("La moneda proporcionada no es soportada: " + moneda2);
				}
				// Read as a Boolean for the Si/No column and turned back into SI or NO when the
				// row is built.
				Boolean materialPeligroso = getCellBoolean(row, c++);

				String materialPeligrosoSat = trimToNull(getCellDisplayText(row, c++));
				String embalajeSat = trimToNull(getCellText(row, c++));

				// The same three hazardous-material rules as validateCartaPorte apply, keyed on
				// the product's catalog flag "0", "1" or anything else.
				if (producto.getPeligroso().equals("0")) {
					if (materialPeligroso)
						throw new RuntimeException(
								"El código de producto indica que NO es material peligroso pero esta marcado como tal");
					if (materialPeligrosoSat != null)
						throw new RuntimeException(
								"El código de producto indica que NO es material peligroso pero se indicó el código de material peligroso");
					if (embalajeSat != null)
						throw new RuntimeException(
								"El código de producto indica que NO es material peligroso pero se indicó el código de embalaje");

					// For never-hazardous products the mark is stored as null, not NO.
					materialPeligroso = null;
				}
				else if (producto.getPeligroso().equals("1")) {
					if (!materialPeligroso)
						throw new RuntimeException(
								"El código de producto indica que SI es material peligroso pero no esta marcado como tal");

					if (materialPeligrosoSat == null)
						throw new RuntimeException(
								"El código de producto indica que SI es material peligroso pero no se indicó el código de material peligroso");

					if (embalajeSat == null)
						throw new RuntimeException(
								"El código de producto indica que SI es material peligroso pero no se indicó el código de embalaje");
				}
				else {
					if (materialPeligroso) {
						if (materialPeligrosoSat == null)
							throw new RuntimeException(
									"Debe proporcionar el código de material peligroso cuando esta considerado como tal");

						if (embalajeSat == null)
							throw new RuntimeException(
									"Debe proporcionar el código de embalaje cuando esta considerado como material peligroso");
					}
					else {
						if (materialPeligrosoSat != null)
							throw new RuntimeException(
									"No debe indicar el código de material peligroso por que no esta considerado como tal");

						if (embalajeSat != null)
							throw new RuntimeException(
									"No debe indicar el código de embalaje por que no esta considerado como material peligroso");
					}
				}
				// Keys that pass the consistency rules must also exist in the hazardous-material
				// catalog and the packaging catalog.
				if (materialPeligrosoSat != null && !catalogs.getMaterialesPeligrosos().stream().filter(d -> d.getClave().equals(materialPeligrosoSat)).findFirst().isPresent())
					throw new RuntimeException("La clave de material peligroso '" + materialPeligrosoSat + "' no existe o no esta vigente");

				if (embalajeSat != null &&
						PackagingTypeCatalog.packagingCodesSecondary
						.find(embalajeSat) == null)
					throw new RuntimeException("La clave de embalaje '" + embalajeSat + "' no existe o no esta vigente");

				// An empty COFEPRIS sector skips every sector-specific check further down.
				String sectorCofepris = trimToNull(getCellText(row, c++));
				if (sectorCofepris != null &&
						SubstanceClass.registryB.find(sectorCofepris) == null) {
					throw new RuntimeException("La clave del sector COFEPRIS '" + sectorCofepris + "' no existe no es válida");
				}
				String permisoImportacion = trimToNull(getCellText(row, c++));
				String folioImportacionVucem = trimToNull(getCellText(row, c++));
				String razonSocialEmpImp = trimToNull(getCellText(row, c++));
				String fraccionArancelaria = trimToNull(getCellText(row, c++));
				// International transport requires a tariff fraction on each row, and any fraction
				// given must be in the catalog.
				if (internacional && fraccionArancelaria == null) {
					throw new RuntimeException("La fracción arancelaria es requerida cuando es internacional");
				}
				if (fraccionArancelaria != null &&
						!catalogs.getFraccionesArancelarias().stream().filter(d -> d.getClave().equals(fraccionArancelaria)).findFirst().isPresent()) {
					throw new RuntimeException("La clave de la fracción arancelaria '" + fraccionArancelaria + "' no existe o no esta vigente");
				}
				String uuidComercio = trimToNull(getCellText(row, c++));
				// A foreign-trade UUID is optional but, when given, must be a well-formed UUID.
				if (uuidComercio != null && !RfcValidator.isValidUuid(uuidComercio))
					throw new RuntimeException("El UUID '" + uuidComercio + "' tiene un formato inválido");
				String tipoMateria = trimToNull(getCellText(row, c++));
				String materiaDescripcion = trimToNull(getCellText(row, c++));
				// International transport requires a material type; code 05 also needs the user's
				// own description.
				if (internacional && tipoMateria == null) {
					throw new RuntimeException("El tipo materia es requerida cuando es internacional");
				}
				if (tipoMateria != null) {
					NamedDescription tm1 = CargoNatures.listTwo.find(tipoMateria);
					if (tm1 == null)
						throw new RuntimeException("La clave del tipo de materia '" + tipoMateria + "' no existe o no esta vigente");

					if (CargoNatures.OtherMaterial.getName().equals(tm1.getName()) && materiaDescripcion == null)
						throw new RuntimeException("La descripción del tipo de materia es requerida cuando sea código 05");

					// For codes other than 05 the stored description is the catalog text for the code.
					if (!CargoNatures.OtherMaterial.getName().equals(tm1.getName()))
						materiaDescripcion = tm1.getDescription();
				}
				// These cells are read for every row, even without a sector, so the column index
				// stays aligned and the values are kept as given.
				String nombreIngredienteActivo = trimToNull(getCellText(row, c++));
				String nombreQuimico = trimToNull(getCellText(row, c++));
				String denominacionGenerica = trimToNull(getCellText(row, c++));
				String denominacionDistintiva = trimToNull(getCellText(row, c++));
				String nombreFabricante = trimToNull(getCellText(row, c++));
				Date fechaCaducidad = getCellDate(row, c++);
				String lote = trimToNull(getCellText(row, c++));
				String formaFarmaceutica = trimToNull(getCellText(row, c++));
				String condicionEspecial = trimToNull(getCellText(row, c++));
				String registroSanitario = trimToNull(getCellText(row, c++));
				String cas = trimToNull(getCellText(row, c++));
				String regRepofe = trimToNull(getCellText(row, c++));
				String paisNombreFabricate = trimToNull(getCellText(row, c++));
				String paisNombreFormulador = trimToNull(getCellText(row, c++));
				String paisNombreMaquilador = trimToNull(getCellText(row, c++));
				String usoAutorizado = trimToNull(getCellText(row, c++));
				// Sector rules run only when a sector is given: import permits first for
				// international inbound transport, then the fields each sector needs.
				if (sectorCofepris != null) {
					if (internacional && entrada) {
						// Medicine, dual-use precursors and psychotropics need the import permit
						// folio.
						if (
								(SubstanceClass.medicine.getName().equals(sectorCofepris) ||
										SubstanceClass.dualUsePrecursors.getName().equals(sectorCofepris) ||
										SubstanceClass.psychotropics.getName().equals(sectorCofepris))
								&& permisoImportacion == null) {
							throw new RuntimeException("El folio del permiso de importación es requerido");
						}
						// Medicine, dual-use precursors, toxic substances and pesticides need the
						// VUCEM import folio.
						if (
								(SubstanceClass.medicine.getName().equals(sectorCofepris) ||
										SubstanceClass.dualUsePrecursors.getName().equals(sectorCofepris) ||
										SubstanceClass.toxicSubstances.getName().equals(sectorCofepris) ||
										SubstanceClass.pesticides.getName().equals(sectorCofepris))
								&& folioImportacionVucem == null) {
							throw new RuntimeException("El folio de importación VUCEM es requerido");
						}
						if (
								SubstanceClass.toxicSubstances.getName().equals(sectorCofepris) &&
								razonSocialEmpImp == null) {
							throw new RuntimeException("La empresa importadora es requerida");
						}
					}

					// Medicine and psychotropics need names, manufacturer, expiry, lot, a catalog
					// pharmaceutical form, a catalog transport condition and a sanitary registry,
					// each within its length limit.
					if (SubstanceClass.medicine.getName().equals(sectorCofepris) ||
							SubstanceClass.psychotropics.getName().equals(sectorCofepris)) {
						if (denominacionGenerica == null || denominacionGenerica.length() > 50) {
							throw new RuntimeException("La denominación genérica está vacía o es mayor de 50 caracteres");
						}
						if (denominacionDistintiva == null || denominacionDistintiva.length() > 50) {
							throw new RuntimeException("La denominación distintiva está vacía o es mayor de 50 caracteres");
						}
						if (nombreFabricante == null || nombreFabricante.length() > 240) {
							throw new RuntimeException("El nombre del fabricante está vacío o es mayor de 240 caracteres");
						}
						if (fechaCaducidad == null) {
							throw new RuntimeException("La fecha de caducidad es requerida");
						}
						if (lote == null || lote.length() > 10) {
							throw new RuntimeException("El lote está vacío o es mayor de 10 caracteres");
						}
						if (PharmaceuticalForms.listTwo.find(formaFarmaceutica) == null) {
							throw new RuntimeException("La forma farmacéutica '" + formaFarmaceutica + "' no existe o no esta vigente");
						}
						if (CargoConditions.listTwo.find(condicionEspecial) == null) {
							throw new RuntimeException("La condiciones especiales del transporte '" + condicionEspecial + "' no existe o no esta vigente");
						}
						if (registroSanitario == null || registroSanitario.length() > 15) {
							throw new RuntimeException("El registro sanitario está vacío o es mayor de 15 caracteres");
						}
					}
					else if (SubstanceClass.dualUsePrecursors.getName().equals(sectorCofepris)) {
						if (nombreIngredienteActivo == null || nombreIngredienteActivo.length() > 1_000) {
							throw new RuntimeException("El nombre del ingrediente activo está vacío o es mayor de 1000 caracteres");
						}
						if (nombreQuimico == null || nombreQuimico.length() > 150) {
							throw new RuntimeException("El nombre químico está vacía o es mayor de 150 caracteres");
						}
						if (nombreFabricante == null || nombreFabricante.length() > 240) {
							throw new RuntimeException("El nombre del fabricante está vacío o es mayor de 240 caracteres");
						}
						if (fechaCaducidad == null) {
							throw new RuntimeException("La fecha de caducidad es requerida");
						}
						if (lote == null || lote.length() > 10) {
							throw new RuntimeException("El lote está vacío o es mayor de 10 caracteres");
						}
						if (formaFarmaceutica == null) {
							throw new RuntimeException("La forma farmacéutica es requerida");
						}
						if (condicionEspecial == null) {
							throw new RuntimeException("Las condiciones especiales son requeridas");
						}
					}
					else if (SubstanceClass.toxicSubstances.getName().equals(sectorCofepris)) {
						if (nombreQuimico == null || nombreQuimico.length() > 150) {
							throw new RuntimeException("El nombre químico está vacía o es mayor de 150 caracteres");
						}
						if (cas == null || cas.length() > 15) {
							throw new RuntimeException("El numero CAS está vacío o es mayor de 15 caracteres");
						}
					}
					else {
						if (nombreIngredienteActivo == null || nombreIngredienteActivo.length() > 1_000) {
							throw new RuntimeException("El nombre del ingrediente activo está vacío o es mayor de 1000 caracteres");
						}
						if (regRepofe == null || regRepofe.length() > 60) {
							throw new RuntimeException("El registro sanitario para plaguicidas está vacío o es mayor de 60 caracteres");
						}
						if (paisNombreFabricate == null || paisNombreFabricate.length() > 600) {
							throw new RuntimeException("Los datos del fabricante están vacíos o es mayor de 600 caracteres");
						}
						if (paisNombreFormulador == null || paisNombreFormulador.length() > 600) {
							throw new RuntimeException("Los datos del formulador están vacíos o es mayor de 600 caracteres");
						}
						if (paisNombreMaquilador == null || paisNombreMaquilador.length() > 600) {
							throw new RuntimeException("Los datos del maquilador están vacíos o es mayor de 600 caracteres");
						}
						if (usoAutorizado == null || usoAutorizado.length() > 1_000) {
							throw new RuntimeException("El uso autorizado está vacío o es mayor de 1000 caracteres");
						}
					}
				}

				// The row is built only after every check for it passed and is held in a list, not
				// in the table yet.
				CartaPorte30MercanciaExtra m = new CartaPorte30MercanciaExtra();
				m.setCodigoSat(codigoSat);
				m.setUnidadSat(unidadSat);
				m.setUnidad(unidadInterna);
				m.setDescripcion(descripcion);
				m.setCantidad(cantidad);
				m.setDimensiones(dimensiones);
				m.setPeso(peso);
				m.setValor(valor);
				m.setMoneda(moneda);
				m.setMaterialPeligroso(materialPeligroso == null ? null : (materialPeligroso ? SI : NO));
				m.setMaterialPeligrosoSat(materialPeligrosoSat);
				m.setEmbalajeSat(embalajeSat);
				m.setSectorCofepris(sectorCofepris);
				m.setPermisoImportacion(permisoImportacion);
				m.setFolioImportacionVucem(folioImportacionVucem);
				m.setRazonSocialEmpImp(razonSocialEmpImp);
				m.setFraccionArancelariaSat(fraccionArancelaria);
				m.setUuidComercioExterior(uuidComercio);
				m.setTipoMateriaSat(tipoMateria);
				m.setDescripcionMateria(materiaDescripcion);
				m.setNombreIngredienteActivo(nombreIngredienteActivo);
				m.setNombreQuimico(nombreQuimico);
				m.setDenominacionGenericaProd(denominacionGenerica);
				m.setDenominacionDistintivaProd(denominacionDistintiva);
				m.setFabricante(nombreFabricante);
				m.setFechaCaducidad(fechaCaducidad != null ? LocalDateUtils.toLocalDate(fechaCaducidad) : null);
				m.setLoteMedicamento(lote);
				m.setFormaFarmaceutica(formaFarmaceutica);
				m.setCondicionesEspTransp(condicionEspecial);
				m.setRegistroSanitarioFolioAutorizacion(registroSanitario);
				m.setNumeroCas(cas);
				m.setNumRegistroSanitarioPlagCofepris(regRepofe);
				m.setDatosFabricante(paisNombreFabricate);
				m.setDatosFormulador(paisNombreFormulador);
				m.setDatosMaquilador(paisNombreMaquilador);
				m.setUsoAutorizado(usoAutorizado);

				mercancias.add(m);
			}

			// Reached only when all rows passed, so the table gets the whole file or nothing; each
			// row is reported to onMercanciaAdded in file order.
			mercancias.forEach(m -> {
				mercanciasTable.getPojoModel().insertPojo(m);
				if (onMercanciaAdded != null) {
					onMercanciaAdded.accept(m);
				}
			});

			updateTotals();

			boolean received = hasMaterialPeligroso();

			// Unlike addMercancia, the event fires on any change either way, with the before and
			// after states.
			if (originalMaterialPeligroso != received) {
				firePropertyChange("material_peligroso", originalMaterialPeligroso, received);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Ocurrió un error al leer una celda, en la fila " +
						toCellAddress(r, c - 1) + ": " + e.getMessage());
		} finally {
			// The workbook is closed on success and on failure alike.
			closeWorkbook(wb);
		}

	}

	/**
	 * Adds one goods row for each concept of a chosen CFDI XML file. With complemento set, each
	 * row's value is the concept amount minus its discount and the currency is the CFDI's own;
	 * without it, value is zero in MXN. Weight starts at zero and the hazardous fields at null, so
	 * the user completes them later.
	 */
	void importCfdi(boolean complemento) {
		File xmlFile = FileChooserHelper.chooseCfdi(parentWindow);
		if (xmlFile == null)
			return;

		Object node = CfdiXml.readCfdi(xmlFile);
		// Anything that does not parse to a TaxBaseNode is rejected before any row is built.
		if (!(node instanceof TaxBaseNode))
			throw new RuntimeException("El comprobante seleccionado no es un CFDI");

		CfdiWrapper wrapper = new CfdiWrapper((TaxBaseNode) node);
		List<CartaPorte30MercanciaExtra> mercancias = new ArrayList<>();
		for(Invoice invoice: wrapper.getConceptos()) {
			// Every concept code must be in the carta porte catalog; one invalid concept stops the
			// import before any row is inserted.
			boolean isValid = catalogs.getProductosServicioCartaPorte().stream()
					.filter(d -> d.getClave().equals(invoice.getClaveProdServ()))
					.findFirst()
					.isPresent();
			if (!isValid)
				throw new RuntimeException("El código de producto '" + invoice.getClaveProdServ() + "' no se permite como mercancía para carta porte");

			CartaPorte30MercanciaExtra m = new CartaPorte30MercanciaExtra();
			m.setCodigoSat(invoice.getClaveProdServ());
			m.setUnidadSat(invoice.getClaveUnidad());
			m.setUnidad(StringUtils.trimToEmpty(invoice.getUnidad()));
			m.setDescripcion(invoice.getDescripcion());
			m.setCantidad(ConstantsHolder.parseAmount(invoice.getCantidad()));
			m.setDimensiones(null);
			m.setPeso(NumericUtils.ZERO);
			// A concept with an amount of 1000 and a discount of 50 gives a value of 950; a
			// missing discount counts as zero.
			m.setValor(complemento ? bgDel(ConstantsHolder.parseAmount(invoice.getImporte()), ConstantsHolder.toDecimalOrZero(invoice.getDescuento())) : NumericUtils.ZERO);
			m.setMoneda(complemento ? wrapper.getMoneda() : "MXN");
			m.setMaterialPeligroso(null);
			m.setMaterialPeligrosoSat(null);
			m.setEmbalajeSat(null);
			m.setFraccionArancelariaSat(null);

			mercancias.add(m);
		}

		// Rows are inserted only after all concepts passed; no hazardous-material event is fired,
		// as every new row has a null mark.
		mercancias.forEach(m -> {
			mercanciasTable.getPojoModel().insertPojo(m);
			if (onMercanciaAdded != null) {
				onMercanciaAdded.accept(m);
			}
		});
		updateTotals();
	}

	/**
	 * Opens the goods form on the first selected row and, on confirmation, overwrites the same
	 * object with the form values, then passes it to replacePojo so the table shows them. Totals
	 * are refreshed, a change in hazardous state either way is announced, and onMercanciaEdited
	 * gets the row index.
	 */
	final void editMercancia() {
		int selectedRow = mercanciasTable.getSelectedRow();
		CartaPorte30MercanciaExtra m = mercanciasTable.getPojoModel().getPojo(selectedRow);

		MercanciaCartaPorteDialog m2 = new MercanciaCartaPorteDialog(
				this.parentWindow,
				this.catalogs,
				transportSupplier.get(),
				3.1);
		m2.setFormTitle("Modificar Mercancia");

		boolean originalMaterialPeligroso = hasMaterialPeligroso();
		if (m2.loadMercancia(m)) {
			m.setCodigoSat(m2.getClaveProductoSat());
			m.setUnidadSat(m2.getClaveUnidadSat());
			m.setUnidad(m2.getUnidadInterna());
			m.setDescripcion(m2.getDescripcion());
			m.setCantidad(m2.getCantidad());
			m.setDimensiones(m2.getDimensiones());
			m.setPeso(m2.getPeso());
			m.setValor(m2.getValor());
			m.setMoneda(m2.getMoneda());
			m.setMaterialPeligroso(m2.getMaterialPeligroso());
			m.setMaterialPeligrosoSat(m2.getMaterialPeligrosoSat());
			m.setEmbalajeSat(m2.getEmbalajeSat());
			m.setSectorCofepris(m2.getSectorCofepris() != null ? m2.getSectorCofepris().getName() : null);
			m.setPermisoImportacion(m2.getPermisoImportacion());
			m.setFolioImportacionVucem(m2.getFolioImportacionVucem());
			m.setRazonSocialEmpImp(m2.getEmpresaImportadora());
			m.setFraccionArancelariaSat(m2.getFraccionArancelaria());
			m.setUuidComercioExterior(m2.getUuidComercioExterior());
			m.setTipoMateriaSat(m2.getTipoMateria() != null ? m2.getTipoMateria().getName() : null);
			m.setDescripcionMateria(m2.getDescripcionMateria());
			m.setNombreIngredienteActivo(m2.getNombreIngrediente());
			m.setNombreQuimico(m2.getNombreQuimico());
			m.setDenominacionGenericaProd(m2.getDenominacionGenerica());
			m.setDenominacionDistintivaProd(m2.getDenominacionDistintiva());
			m.setFabricante(m2.getFabricante());
			m.setFechaCaducidad(m2.getFechaCaducidad());
			m.setLoteMedicamento(m2.getLote());
			m.setFormaFarmaceutica(m2.getFormaFarmaceutica());
			m.setCondicionesEspTransp(m2.getCondicionEspecial());
			m.setRegistroSanitarioFolioAutorizacion(m2.getRegistroSanitario());
			m.setNumeroCas(m2.getNumeroCas());
			m.setNumRegistroSanitarioPlagCofepris(m2.getRegistroSanitarioPlaguicidas());
			m.setDatosFabricante(m2.getDatosFabricante());
			m.setDatosFormulador(m2.getDatosFormulador());
			m.setDatosMaquilador(m2.getDatosMaquilador());
			m.setUsoAutorizado(m2.getUsoAutorizado());

			// The row object is changed in place above; replacePojo at the same index refreshes
			// the table row.
			mercanciasTable.getPojoModel().replacePojo(m, selectedRow);
			updateTotals();

			boolean received = hasMaterialPeligroso();

			if (originalMaterialPeligroso != received) {
				firePropertyChange("material_peligroso", originalMaterialPeligroso, received);
			}

			if (onMercanciaEdited != null) {
				onMercanciaEdited.accept(selectedRow, m);
			}
		}
	}

	/**
	 * Removes every selected goods row, refreshes totals, announces a change in hazardous state
	 * either way and reports the removed indexes.
	 */
	final void deleteMercancia() {
		boolean originalMaterialPeligroso = hasMaterialPeligroso();

		// The indexes are read before deletion because the selection is gone once the rows are
		// removed.
		int[] rows = mercanciasTable.getSelectedRows();
		SwingHelper.deleteSelectedRows(mercanciasTable);
		updateTotals();
		boolean received = hasMaterialPeligroso();

		if (originalMaterialPeligroso != received) {
			firePropertyChange("material_peligroso", originalMaterialPeligroso, received);
		}

		if (onMercanciasRemoved != null) {
			onMercanciasRemoved.accept(rows);
		}
	}

	/**
	 * Customs documents apply only to international transport; the inbound flag is passed to the
	 * dialog so it can apply its own rules.
	 */
	final void editDocumentos() {
		Pair<Boolean, Boolean> t = this.transportSupplier.get();
		if (!t.getLeft())
			throw new RuntimeException("Solo transporte internacional puede adjuntar documentación aduanera");

		int selectedRow = mercanciasTable.getSelectedRow();
		CartaPorte30MercanciaExtra m = mercanciasTable.getPojoModel().getPojo(selectedRow);
		CustomsDocumentsDialog dialog = new CustomsDocumentsDialog(parentWindow, m, t.getRight());
		if (dialog.validateInput()) {
			m.setDocuementosAduaneros(dialog.getDocumentos());
			// The Docs. flag follows the list, so an emptied list clears the column mark.
			m.setConDocumentos(m.getDocuementosAduaneros().size() > 0);
			mercanciasTable.getPojoModel().replacePojo(m, selectedRow);
		}
	}

	/**
	 * Opens the quantity split for the first selected goods row against the current locations; on
	 * confirmation the breakdown replaces the old one and the Cant. flag shows whether any entries
	 * exist, which validateCartaPorte then checks against the row quantity.
	 */
	final void editCantidades() {
		int selectedRow = mercanciasTable.getSelectedRow();
		CartaPorte30MercanciaExtra m = mercanciasTable.getPojoModel().getPojo(selectedRow);
		List<CartaPorte20UbicacionExtra> ubicaciones = CfdiReportUtils.pojoTableRows(ubicacionesTable);

		CartaPorteQuantitiesDialog dialog = new CartaPorteQuantitiesDialog(parentWindow,
				ubicaciones,
				m);
		if (dialog.showDialog()) {
			m.setCantidades(dialog.getDistributions());
			m.setConCantidades(m.getCantidades().size() > 0);
			mercanciasTable.getPojoModel().replacePojo(m, selectedRow);
		}
	}
}
