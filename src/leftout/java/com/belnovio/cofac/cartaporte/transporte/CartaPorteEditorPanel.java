/*
 * Builds a Swing editor for the locations and goods of a Carta Porte, each held in its own
 * PojoTable. loadCartaPorte fills both tables from a CartaPorte20Extra, and saveToCartaPorte
 * copies the rows and totals back into one. Between those two calls, the tables are the only store
 * of the data. Toolbar actions call the package-level methods to add, edit, move or remove rows,
 * and goods can also be imported from an Excel layout. Changes in total destination distance and
 * in the presence of hazardous goods go out as property-change events, while added, edited and
 * removed goods go to optional listeners. validarCartaPorte applies the business rules and throws
 * on the first rule that fails.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.cfdi.TaxLabels.CfdiUtil;
import com.belnovio.cfdi.TaxLabels.SatUtil;
import com.belnovio.cfdi.catalogos.sat.cartaporte.TipoEmbalaje;
import com.belnovio.cfdi.model.base.LicenseManager;
import com.belnovio.cfdi.model.cfdi40.reader.Comprobante;
import com.belnovio.cfdi.model.cfdi40.reader.Concepto;
import com.belnovio.cfdi.model.cfdi40.xml.CfdI40;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.dialogs.ListSelectionDialog;
import com.belnovio.cofac.gui.modulos.cartaporte.dialogs.CantidadesMercanciaDialog;
import com.belnovio.cofac.gui.modulos.cartaporte.dialogs.MercanciaDialog;
import com.belnovio.cofac.gui.modulos.cartaporte.dialogs.UbicacionDialog;
import com.belnovio.cofac.gui.modulos.catalogos.domicilios.DomicilioCartaPorteDialog;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.accounting2.RfcValidator;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.dto.empresa.DomicilioCartaPorteDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20Extra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20MercanciaCantidadExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20MercanciaExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

public class CartaPorteEditorPanel extends JPanel {

	/**
	 * Parent window passed to every dialog this panel opens.
	 */
	Window owner;
	/**
	 * Source of the catalogues used throughout: carta porte products, SAT units, currencies,
	 * hazardous materials and the cached list of addresses. agregarUbicacion and
	 * modificarUbicacion change that address list in place.
	 */
	CatalogoCache context;
	/**
	 * Left value means international transport and right value means importation. The supplier is
	 * read again on each validation, import and goods dialog, so a change made elsewhere takes
	 * effect without reloading the panel.
	 */
	Supplier<Pair<Boolean,Boolean>> validationFlagsSupplier;
	/**
	 * The three listeners stay null until setListeners is called, and every call site checks for
	 * null before notifying.
	 */
	Consumer<CartaPorte20MercanciaExtra> mercanciaAddedListener;
	BiConsumer<Integer, CartaPorte20MercanciaExtra> mercanciaEditedListener;
	Consumer<int[]> mercanciaRemovedListener;
	PojoTable ubicacionesTable;
	JTextField searchField;
	PojoTable mercanciasTable;
	JTextField totalMercanciasField;
	BigDecimalTextField pesoTotalField;
	/**
	 * Created on the first search that returns more than one product, then reused for later
	 * searches.
	 */
	AccountSelectorDialog2<ProductoDto> productoSelectorDialog;

	public CartaPorteEditorPanel(Window owner,
			CatalogoCache context,
			Supplier<Pair<Boolean,Boolean>> validationFlagsSupplier,
			BiConsumer<JComponent, JComponent> buttonConfigurator) {
		this.owner = owner;
		this.context = context;
		this.validationFlagsSupplier = validationFlagsSupplier;

		// Tabla de ubicaciones

		PojoColumn[] ubicacionColumns = new PojoColumn[] {
				new DefaultPojoColumn("tipo", "Tipo", "Indica es origen o destino de los bienes o mercancías"),
				new DefaultPojoColumn("identificador", "Id", "Identificador de ubicación"),
				new DefaultPojoColumn("rfc", "RFC", "RFC del remitente o destinatario"),
				new DefaultPojoColumn("persona", "Rem/Dest", "Nombre del remitente o destinatario"),
				new DefaultPojoColumn("identificacionFiscal", "Id Fiscal", "Número de identificación fiscal en caso de ser extranjero"),
				new DefaultPojoColumn("residenciaFiscal", "P. Resi", "País de residencia en caso de ser extranjero"),
				new DefaultPojoColumn("fecha", "Hora", "Fecha y hora estimada en que el transporte pasará por esta ubicación"),
				new DefaultPojoColumn("distancia", "Distancia", "Distancia recorrida entre un punto de origen y este destino en kilómetros", FormatUtils.MillionFormat),
				new DefaultPojoColumn("calle", "Calle"),
				new DefaultPojoColumn("exterior", "No. Ext."),
				new DefaultPojoColumn("colonia", "Colonia"),
				new DefaultPojoColumn("localidad", "Localidad"),
				new DefaultPojoColumn("municipio", "Municipio"),
				new DefaultPojoColumn("estado", "Estado"),
				new DefaultPojoColumn("pais", "País"),
				new DefaultPojoColumn("codigoPostal", "C.P.", "Código postal")
		};
		// Each column's first string is the property read from CartaPorte20UbicacionExtra, and the
		// second is the header text.
		ubicacionesTable = new PojoTable(CartaPorte20UbicacionExtra.class, ubicacionColumns, false, false);


		// Tabla de mercancias

		searchField = GuiUtils.createTextField();
		searchField.setToolTipText("Buscar mercancías del catálogo de productos:");
		PojoColumn[] mercanciaColumns = new PojoColumn[] {
				new DefaultPojoColumn("codigoSat", "Producto SAT", "Clave de producto del catálogo de productos para carta porte del SAT"),
				new DefaultPojoColumn("unidadSat", "Unidad SAT", "Clave de unidad del catálogo de unidades para CFDI del SAT"),
				new DefaultPojoColumn("unidad", "Unidad", "Unidad de medida de uso del propietario del bien o mercancía"),
				new DefaultPojoColumn("descripcion", "Mercancía", "Descripción del bien o mercancía"),
				new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits),
				new DefaultPojoColumn("dimensiones", "Dimensiones", "Dimensiones en Longitud/Anchura/Altura"),
				new DefaultPojoColumn("peso", "Peso", "Peso en kilogramos", FormatUtils.MillionFormat),
				new DefaultPojoColumn("valor", "Valor", "Monto del valor estimado del bien o mercancía", FormatUtils.MillionFormat),
				new DefaultPojoColumn("moneda", "Moneda", "Tipo de moneda en que está especificado el valor del bien o mercancía"),
				new DefaultPojoColumn("materialPeligroso", "Peligroso", "Indica si está considerado como peligroso"),
				new DefaultPojoColumn("materialPeligrosoSat", "Peligroso SAT", "Indica la clave de material peligroso del catálogo del SAT en caso de que lo sea"),
				new DefaultPojoColumn("embalajeSat", "Embalaje"),
				new DefaultPojoColumn("fraccionArancelariaSat", "Fracc. Aran.", "Fracción arancelaria en caso de que sea un producto de importación"),
				new DefaultPojoColumn("pedimentos", "Pedimentos", "Pedimentos de importación"),
				new DefaultPojoColumn("conCantidades", "Cant.", "Indica que se definieron cantidades entre diferentes puntos de entrega"),
		};
		mercanciasTable = new PojoTable(CartaPorte20MercanciaExtra.class, mercanciaColumns, false, false);

		// Totales
		
		totalMercanciasField = GuiUtils.createTextField();

		// saveToCartaPorte reads the total weight from this field, so it has to be refreshed by
		// actualizarTotales after every change to the goods rows.
		pesoTotalField = GuiUtils.createBigDecimal();

		// Layout
		
		// Panel de ubicaciones

		JScrollPane ubicacionesPane = new JScrollPane(ubicacionesTable);
		ubicacionesTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The table only has a parent (the viewport) once it sits inside the scroll pane, so this
		// line must come after the JScrollPane is created.
		ubicacionesTable.getParent().setBackground(Color.white);

		JPanel ubicacionesButtons = new JPanel(new MigLayout("insets 0","[]4[]4[]4[]4[]4[]4[]"));
		ubicacionesButtons.add(GuiUtils.createButton(new AddOriginAction(this)));
		ubicacionesButtons.add(GuiUtils.createButton(new AddDestinoAction(this)));
		ubicacionesButtons.add(GuiUtils.createButton(new EditarUbicacionAction(this)));
		ubicacionesButtons.add(new JSeparator(JSeparator.VERTICAL),"growy");
		ubicacionesButtons.add(GuiUtils.createButton(new MoveUpAction(this)));
		ubicacionesButtons.add(GuiUtils.createButton(new MoveDownAction(this)));
		ubicacionesButtons.add(GuiUtils.createButton(new QuitarUbicacionAction(this)));

		// The column spec puts a 20 pixel gap before the search label, and the final grow column
		// lets the search field take the remaining width.
		JPanel mercanciasButtons = new JPanel(new MigLayout("insets 0","[]4[]4[]4[]4[]4[]20[]2[grow]"));
		mercanciasButtons.add(GuiUtils.createButton(new AddGoodsAction(this)));
		mercanciasButtons.add(GuiUtils.createButton(new ImportGoodsExcelAction(this)));
		mercanciasButtons.add(new JSeparator(JSeparator.VERTICAL),"growy");
		mercanciasButtons.add(GuiUtils.createButton(new EditGoodsAction(this)));
		mercanciasButtons.add(GuiUtils.createButton(new RemoveGoodsAction(this)));
		mercanciasButtons.add(GuiUtils.createButton(new QuantitiesAction(this)));
		mercanciasButtons.add(GuiUtils.createSimpleLabel("Buscar mercancías por código o descripción:"));
		mercanciasButtons.add(searchField,"growx");
		
		// Labels sit on the first row and read-only values on the second, with both pushed to the
		// right edge.
		JPanel totalsPanel = new JPanel(new MigLayout("insets 0","push [] 20 []"));
		totalsPanel.add(GuiUtils.createBoldLabel("Peso Bruto Total"));
		totalsPanel.add(GuiUtils.createBoldLabel("Total de Mercancías"),"wrap");
		totalsPanel.add(GuiUtils.setReadOnly(pesoTotalField),"w 80, al r");
		totalsPanel.add(GuiUtils.setReadOnly(totalMercanciasField),"w 60!, al r");
		
		JScrollPane mercanciasPane = new JScrollPane(mercanciasTable);
		mercanciasTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mercanciasTable.getParent().setBackground(Color.white);

		// Template

		setLayout(new MigLayout("insets 5","[fill,grow]","[]5[100!]10[]5[fill,grow]5[]"));
		add(ubicacionesButtons,"al l, wrap");
		add(ubicacionesPane,"grow, wrap 10");
		add(mercanciasButtons,"al l, wrap 5");
		add(mercanciasPane,"grow, wrap");
		add(totalsPanel,"growx 0, al r");

		// Enter key in searchField triggers the agregarMercancia action

		DownActionDelegate enterAction = new DownActionDelegate(this); 
		// The binding only applies while the search field has focus. Pressing Enter there runs the
		// action stored under the "agregarMercancia" key.
		KeyStroke enterKeyStroke = KeyStroke.getKeyStroke("pressed ENTER");
		searchField.getInputMap(WHEN_FOCUSED).put(enterKeyStroke, "agregarMercancia");
		searchField.getActionMap().put("agregarMercancia", enterAction);

	}

	// Listeners

	public void setListeners(Consumer<CartaPorte20MercanciaExtra> mercanciaAddedListener,
			BiConsumer<Integer, CartaPorte20MercanciaExtra>  mercanciaEditedListener,
			Consumer<int[]> mercanciaRemovedListener) {
		// Each call replaces all three listeners, and passing null for one stops that
		// notification.
		this.mercanciaAddedListener = mercanciaAddedListener;
		this.mercanciaEditedListener = mercanciaEditedListener; 
		this.mercanciaRemovedListener = mercanciaRemovedListener;
	}

	// Load / Save

	public void loadCartaPorte(CartaPorte20Extra extra) {
		// The tables wrap the extra's own lists. Totals are taken from the stored values rather
		// than recalculated from the rows.
		ubicacionesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(extra.getUbicaciones()));
		mercanciasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(extra.getMercancias()));
		totalMercanciasField.setText(Integer.toString(extra.getMercancias().size()));
		pesoTotalField.setValue(extra.getTotalPeso());
		// The event fires only when hazardous goods are present after loading. Loading data
		// without them sends no event.
		if(hasMaterialPeligroso()) {
			firePropertyChange("material_peligroso", false, true);
		}
	}
	
	/**
	 * Checks the rows currently in both tables and throws a RuntimeException carrying a
	 * user-facing message at the first rule that fails. It returns normally only when every rule
	 * holds.
	 */
	public void validarCartaPorte() {

		// Two or more ubicaciones needed

		if(ubicacionesTable.getRowCount() < 2) {
			throw new RuntimeException("Al menos dos ubicaciones son requeridas");
		}

		// At least one of each

		List<CartaPorte20UbicacionExtra> ubicaciones = (List<CartaPorte20UbicacionExtra>) CurrencyUtils.getPojos(ubicacionesTable);

		// Both location types must appear at least once. For example, two origins and no
		// destination fail here even though the row count check passed.
		if(ubicaciones.stream().filter(e -> SatUtil.TIPO_ORIGEN.equals(e.getTipo())).count() == 0) {
			throw new RuntimeException("Al menos una ubicación de tipo 'Origen' es requerida");
		}

		if(ubicaciones.stream().filter(e -> SatUtil.TIPO_DESTINO.equals(e.getTipo())).count() == 0) {
			throw new RuntimeException("Al menos una ubicación de tipo 'Destino' es requerida");
		}

		// At least a mercancia

		List<CartaPorte20MercanciaExtra> mercancias = (List<CartaPorte20MercanciaExtra>) CurrencyUtils.getPojos(mercanciasTable);

		if(mercancias.size() == 0) {
			throw new RuntimeException("Al menos una mercancía es requerida");
		}

		// International and Importation
		
		Pair<Boolean,Boolean> flags = validationFlagsSupplier.get();
		boolean esInternacional = flags.getLeft();
		boolean esImportacion = flags.getRight();
		
		for(CartaPorte20MercanciaExtra e : mercancias) {
			
			// Peso positivo

			if(NumericUtils.lteZero(e.getPeso())) {
				throw new RuntimeException("La mercancía '"+e.getDescripcion()+"' tiene un peso en kilogramos igual o menor que cero, debe ser mayor");
			}

			// Looks up the SAT catalogue entry for the row's product code. If the code is not in
			// the catalogue, get() throws NoSuchElementException instead of one of the messages
			// below.
			ProductoServicioCartaPorteSatDto producto = context.getProductosCartaPorte().stream().filter(c -> c.getClave().equals(e.getCodigoSat())).findFirst().get(); 
			boolean materialPeligroso = SatUtil.MATERIAL_PELIGROSO_SI.equals(e.getMaterialPeligroso());
			
			// The catalogue's peligroso value chooses the case. "0" forbids the hazardous mark and
			// both codes, "1" requires all three, and any other value leaves it to the user's
			// mark, with both codes required only when it is set.
			if(producto.getPeligroso().equals("0")) {
				
				// Producto 0 = No peligroso

				if(materialPeligroso) {
					throw new RuntimeException("La mercancía '"+e.getDescripcion()+"' indica que NO es material peligroso pero esta marcado como tal");
				}

				if(e.getMaterialPeligrosoSat() != null) {
					throw new RuntimeException("La mercancía '"+e.getDescripcion()+"' indica que NO es material peligroso pero se indicó el código de material peligroso");
				}

				if(e.getEmbalajeSat() != null) {
					throw new RuntimeException("La mercancía '"+e.getDescripcion()+"' indica que NO es material peligroso pero se indicó el código de embalaje");
				}

			} else if(producto.getPeligroso().equals("1")) {
				
				// Producto 1 = Material Peligroso

				if(!materialPeligroso) {
					throw new RuntimeException("La mercancía '"+e.getDescripcion()+"' indica que SI es material peligroso pero no esta marcado como tal");
				}

				if(e.getMaterialPeligrosoSat() == null) {
					throw new RuntimeException("La mercancía '"+e.getDescripcion()+"' indica que SI es material peligroso pero no se indicó el código de material peligroso");
				}

				if(e.getEmbalajeSat() == null) {
					throw new RuntimeException("La mercancía '"+e.getDescripcion()+"' indica que SI es material peligroso pero no se indicó el código de embalaje");
				}

			} else {
				
				// Producto ambos: depende de lo que indique el usuario

				if(materialPeligroso) {

					// Debe poner claves

					if(e.getMaterialPeligrosoSat() == null) {
						throw new RuntimeException("Para la mercancía '"+e.getDescripcion()+"' debe proporcionar el código de material peligroso cuando esta considerado como tal");
					}

					if(e.getEmbalajeSat() == null) {
						throw new RuntimeException("Para la mercancía '"+e.getDescripcion()+"' debe proporcionar el código de embalaje cuando esta considerado como material peligroso");
					}
				} else {

					// No deber poner claves

					if(e.getMaterialPeligrosoSat() != null) {
						throw new RuntimeException("Para la mercancía '"+e.getDescripcion()+"' no debe indicar el código de material peligroso por que no esta considerado como tal");
					}

					if(e.getEmbalajeSat() != null) {
						throw new RuntimeException("Para la mercancía '"+e.getDescripcion()+"' no debe indicar el código de embalaje por que no esta considerado como material peligroso");
					}
				}
			}



			// Todas internacionales deben tener fraccion arancelaria

			if(esInternacional && e.getFraccionArancelariaSat() == null) {
				throw new RuntimeException("Existen mercancías sin fracción arancelaria y el transporte es internacional");
			}

			// Si es importacion, todas las mercancias deben de tener un pedimento

			if(esImportacion && e.getPedimentos() == null) {
				throw new RuntimeException("Existen mercancías sin pedimento y el transporte es de importación");
			}

			// Si hay mas de dos ubicaciones, requiere cantidades

			if(ubicaciones.size() > 2 && (e.getCantidades() == null || e.getCantidades().size() == 0)) {
				throw new RuntimeException("La mercancía '"+e.getDescripcion()+"' no tiene definidas su cantidades, se requieren por haber al menos dos origenes o dos destinos");
			}

			// La suma de las cantidades debe ser igual a la cantidad

			if(e.getCantidades() != null && e.getCantidades().size() > 0) {
				// Any non-empty split must add up to the good's quantity. For example, cantidad 10
				// passes with parts 4 and 6 but fails with 4 and 5.
				BigDecimal sumaCantidades = e.getCantidades().stream().map(c -> ((CartaPorte20MercanciaCantidadExtra)c).getCantidad()).reduce(NumericUtils.ZERO, (a,i) -> CurrencyUtils.add(a, i));
				if(NumericUtils.ne(e.getCantidad(),sumaCantidades)) {
					throw new RuntimeException("La mercancía '"+e.getDescripcion()+"' no es igual su cantidad con la suma de desgloce de sus cantidades");
				}
			}
		}
	}

	/**
	 * Overwrites the target's lists with the table rows. The goods count comes from that list, the
	 * weight from the read-only total field, and the weight unit is always "KGM".
	 */
	public void saveToCartaPorte(CartaPorte20Extra cartaPorte) {
		cartaPorte.setUbicaciones(CurrencyUtils.getPojos(ubicacionesTable));
		cartaPorte.setMercancias(CurrencyUtils.getPojos(mercanciasTable));
		// The count is taken from the list just set, so it always matches the saved rows.
		cartaPorte.setTotalMercancias(cartaPorte.getMercancias().size());
		cartaPorte.setTotalPeso((BigDecimal) pesoTotalField.getValue());
		cartaPorte.setTotalPesoUnidad("KGM");
	}

	// Getters

	public BigDecimal distanciaRecorrida() {
		List<CartaPorte20UbicacionExtra> ubicaciones = (List<CartaPorte20UbicacionExtra>) CurrencyUtils.getPojos(ubicacionesTable);
		BigDecimal distancia = ubicaciones
				.stream()
				.filter(e -> SatUtil.TIPO_DESTINO.equals(e.getTipo()))
				.map(e -> e.getDistancia())
				.reduce(NumericUtils.ZERO, (a,v) -> CurrencyUtils.add(a, v));
		return distancia;
	}

	// Has

	public boolean hasMaterialPeligroso() {
		List<CartaPorte20MercanciaExtra> mercancias = (List<CartaPorte20MercanciaExtra>) CurrencyUtils.getPojos(mercanciasTable);
		long nmercacias = mercancias.stream().filter(e -> SatUtil.MATERIAL_PELIGROSO_SI.equals(e.getMaterialPeligroso())).count();
		return nmercacias > 0;
	}

	// Ubicaciones

	private String formatDomicilio(DomicilioCartaPorteDto e) {
		StringBuilder sb = new StringBuilder();
		sb.append(e.getRfc());
		sb.append(" - ");
		sb.append(e.getPersona());
		sb.append(",");
		if(StringUtils.isNotBlank(e.getCalle())) {
			sb.append(e.getCalle());
		}
		if(StringUtils.isNotBlank(e.getExterior())) {
			sb.append(" No. ");
			sb.append(e.getExterior());
		}
		if(StringUtils.isNotBlank(e.getInterior())) {
			sb.append(" Int. ");
			sb.append(e.getInterior());
		}
		sb.append(" Col. ");
		sb.append(e.getColonia());
		sb.append(" Loc. ");
		sb.append(e.getLocalidad());
		sb.append(", C.P. ");
		sb.append(e.getCodigoPostal());
		sb.append(" ");
		sb.append(e.getMunicipio());
		sb.append(" ");
		sb.append(e.getEstado());
		sb.append(", ");
		sb.append(e.getPais());
		return sb.toString();
	}

	/**
	 * Copies an address into a new location row. The identifier is "OR" or "DE" followed by the
	 * address number padded to six digits, so number 42 becomes OR000042 as an origin or DE000042
	 * as a destination.
	 */
	private CartaPorte20UbicacionExtra ubicacionFromDomicilio(String tipoAlm, DomicilioCartaPorteDto d) {
		CartaPorte20UbicacionExtra cartaPorteUbicacionDto = new CartaPorte20UbicacionExtra();
		cartaPorteUbicacionDto.setId(d.getId());
		cartaPorteUbicacionDto.setPersonaId(d.getPersonaId());
		cartaPorteUbicacionDto.setTipo(tipoAlm);
		cartaPorteUbicacionDto.setIdentificador((SatUtil.TIPO_ORIGEN.equals(tipoAlm) ? "OR" : "DE") 
				+ StringUtils.leftPad(Integer.toString(d.getNumero()), 6, '0'));
		cartaPorteUbicacionDto.setRfc(d.getRfc());
		cartaPorteUbicacionDto.setPersona(d.getPersona());
		cartaPorteUbicacionDto.setIdentificacionFiscal(d.getIdentificacionFiscal());
		cartaPorteUbicacionDto.setResidenciaFiscal(d.getPaisResidencia());
		// The estimated time starts at the current moment without fractions of a second. The user
		// can change it in the dialog that editarUbicacion opens next.
		cartaPorteUbicacionDto.setFecha(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
		// Origins get a null distance and destinations start at zero. This is what keeps origins
		// out of distanciaRecorrida.
		cartaPorteUbicacionDto.setDistancia(SatUtil.TIPO_ORIGEN.equals(tipoAlm) ? null : NumericUtils.ZERO);
		// domicilio copy
		cartaPorteUbicacionDto.setCalle(d.getCalle());
		cartaPorteUbicacionDto.setExterior(d.getExterior());
		cartaPorteUbicacionDto.setInterior(d.getInterior());
		cartaPorteUbicacionDto.setColonia(d.getColonia());
		cartaPorteUbicacionDto.setLocalidad(d.getLocalidad());
		cartaPorteUbicacionDto.setReferencia(d.getReferencia());
		cartaPorteUbicacionDto.setMunicipio(d.getMunicipio());
		cartaPorteUbicacionDto.setEstado(d.getEstado());
		cartaPorteUbicacionDto.setPais(d.getPais());
		cartaPorteUbicacionDto.setCodigoPostal(d.getCodigoPostal());
		return cartaPorteUbicacionDto;
	}

	/**
	 * Opens the address selector, which can also create or modify addresses through
	 * agregarUbicacion and modificarUbicacion. The chosen address becomes a new origin row, and
	 * that row is then opened for editing.
	 */
	final void agregarOrigen() {
		ListSelectionDialog<DomicilioCartaPorteDto> domicilioSelectionDialog = new ListSelectionDialog<>(owner, context.getDomicilios(), this::formatDomicilio,
				this::agregarUbicacion, this::modificarUbicacion, 550 + 200, 300);
		domicilioSelectionDialog.setTitle("Selector de Ubicación");
		domicilioSelectionDialog.setHeaderTitle("Selector de Ubicación Origen");
		domicilioSelectionDialog.setHeaderMessage("Seleccione un solo registro");

		// The new row is added only when reset() returns true. Otherwise the table is left
		// unchanged.
		if(domicilioSelectionDialog.reset()) {
			DomicilioCartaPorteDto domicilioSelected = domicilioSelectionDialog.getSelectedItem();

			// Del item seleccionado, se crea una ubicacion de origen

			ubicacionesTable.getPojoModel().insertPojo(ubicacionFromDomicilio(SatUtil.TIPO_ORIGEN,domicilioSelected));
			// editarUbicacion works on the selected row, so the last row is selected first to
			// route the edit to the entry just inserted.
			ubicacionesTable.setRowSelectionInterval(ubicacionesTable.getRowCount()-1, ubicacionesTable.getRowCount()-1);
			editarUbicacion();
		}
	}

	/**
	 * Opens the address dialog with no address. On success it reloads the saved record by its id
	 * and appends it to the cached list so the selector can show it. It returns null when the
	 * dialog is cancelled.
	 */
	private DomicilioCartaPorteDto agregarUbicacion() {
		// Captura un nuevo domicilio
		DomicilioCartaPorteDialog dialog = new DomicilioCartaPorteDialog(owner, context.getQuerier(), context.getParametros(), context.getConfigStore(), context.getPersonas());
		dialog.setHeaderTitle("Agregar Ubicación");
		boolean success = dialog.edit(null);
		if(success) {
			// Get full data of the select Domicilio record
			DomicilioCartaPorteDto domicilioSelected = context.getParametros().findDomicilioCartaPorte(FilterFactory.toList(FilterFactory.eq("e.id", dialog.getDomicilioId())));
			// Agrega a la lista de domicilios
			context.getDomicilios().add(domicilioSelected);
			return domicilioSelected;
		} else {
			return null;
		}
	}

	/**
	 * Reloads the edited address by id and puts it back at the same index so the list keeps its
	 * order. This depends on the given item being found in the cached list by indexOf.
	 */
	private DomicilioCartaPorteDto modificarUbicacion(DomicilioCartaPorteDto domicilioSelected) {
		// Modifica el domicilio seleccionado
		DomicilioCartaPorteDialog dialog = new DomicilioCartaPorteDialog(owner, context.getQuerier(), context.getParametros(), context.getConfigStore(), context.getPersonas());
		dialog.setHeaderTitle("Modificar Ubicación");
		boolean success = dialog.edit(domicilioSelected);
		if(success) {
			// Get full data of the select Domicilio record
			DomicilioCartaPorteDto domicilioSelected2 = context.getParametros().findDomicilioCartaPorte(FilterFactory.toList(FilterFactory.eq("e.id", domicilioSelected.getId())));
			// Reemplaza el domicilio en la lista de domicilios
			int index = context.getDomicilios().indexOf(domicilioSelected);
			context.getDomicilios().remove(index);
			context.getDomicilios().add(index,domicilioSelected2);
			return domicilioSelected2;
		} else {
			return null;
		}
	}

	/**
	 * Works like agregarOrigen but creates a destination row. Because destinations carry a
	 * distance, it may also announce a change in the total distance.
	 */
	final void agregarDestino() {
		ListSelectionDialog<DomicilioCartaPorteDto> domicilioSelectionDialog = new ListSelectionDialog<>(owner, context.getDomicilios(), this::formatDomicilio,
				this::agregarUbicacion, this::modificarUbicacion, 550 + 200, 300);
		domicilioSelectionDialog.setTitle("Selector de Ubicación");
		domicilioSelectionDialog.setHeaderTitle("Selector de Ubicación Destino");
		domicilioSelectionDialog.setHeaderMessage("Seleccione un solo registro");

		// Distancia recorrida antes y despues, para saber si hay que enviar el evento de cambio

		BigDecimal distanciaRecorridaAntes = distanciaRecorrida();

		if(domicilioSelectionDialog.reset()) {
			DomicilioCartaPorteDto domicilioSelected = domicilioSelectionDialog.getSelectedItem();

			// Del item seleccionado, se crea una ubicacion de destino
			ubicacionesTable.getPojoModel().insertPojo(ubicacionFromDomicilio(SatUtil.TIPO_DESTINO,domicilioSelected));
			ubicacionesTable.setRowSelectionInterval(ubicacionesTable.getRowCount()-1, ubicacionesTable.getRowCount()-1);
			editarUbicacion();
			
			// Si cambio la distancia recorrida, hay que enviar evento de cambio

			BigDecimal distanciaRecorridaDespues = distanciaRecorrida();

			// The event carries the old and new totals, for example 200 before and 350 after
			// adding a 150 km destination.
			if(NumericUtils.ne(distanciaRecorridaAntes, distanciaRecorridaDespues)) {
				firePropertyChange("distancia_recorrida", distanciaRecorridaAntes, distanciaRecorridaDespues);
			}
		}
	}

	/**
	 * Requires a selected row. Only the date and, for destinations, the distance are copied back
	 * from the dialog. The row is then replaced so the table repaints.
	 */
	final void editarUbicacion() {
		int row = ubicacionesTable.getSelectedRow();
		CartaPorte20UbicacionExtra ubicacion = (CartaPorte20UbicacionExtra) ubicacionesTable.getPojoModel().getPojo(row);
		// Distancia recorrida antes y despues, para saber si hay que enviar el evento de cambio
		BigDecimal distanciaRecorridaAntes = distanciaRecorrida();
		UbicacionDialog dialog = new UbicacionDialog(owner, ubicacion);
		boolean success = dialog.showDialog();
		if(success) {
			// Update local object
			ubicacion.setFecha(dialog.getFecha());
			if(SatUtil.TIPO_DESTINO.equals(ubicacion.getTipo()))
				ubicacion.setDistancia(dialog.getDistancia());
			// Replace table row
			ubicacionesTable.getPojoModel().replacePojo(ubicacion, row);
			// Si cambio la distancia recorrida, hay que enviar evento de cambio
			BigDecimal distanciaRecorridaDespues = distanciaRecorrida();
			// Origins have no distance, so only destination edits can change the total and fire
			// the event.
			if(SatUtil.TIPO_DESTINO.equals(ubicacion.getTipo()) && NumericUtils.ne(distanciaRecorridaAntes, distanciaRecorridaDespues)) {
				firePropertyChange("distancia_recorrida", distanciaRecorridaAntes, distanciaRecorridaDespues);
			}
		}
	}

	/**
	 * Row order in the table is the order of the location list that saveToCartaPorte stores.
	 */
	final void moveUbicacionUp() {
		SwingTableUtils.moveRowUp(ubicacionesTable);
	}

	final void moveUbicacionDown() {
		SwingTableUtils.moveRowDown(ubicacionesTable);
	}

	/**
	 * Removes only the row returned by getSelectedRow, even when several rows are selected. The
	 * distance event fires only if that row was a destination and the total actually changed.
	 */
	final void eliminarUbicacion() {
		int row = ubicacionesTable.getSelectedRow();
		CartaPorte20UbicacionExtra ubicacion = (CartaPorte20UbicacionExtra) ubicacionesTable.getPojoModel().getPojo(row);
		// Distancia recorrida antes y despues, para saber si hay que enviar el evento de cambio
		BigDecimal distanciaRecorridaAntes = distanciaRecorrida();
		ubicacionesTable.getPojoModel().deletePojo(row);
		// Si cambio la distancia recorrida, hay que enviar evento de cambio
		BigDecimal distanciaRecorridaDespues = distanciaRecorrida();
		if(SatUtil.TIPO_DESTINO.equals(ubicacion.getTipo()) && NumericUtils.ne(distanciaRecorridaAntes, distanciaRecorridaDespues)) {
			firePropertyChange("distancia_recorrida", distanciaRecorridaAntes, distanciaRecorridaDespues);
		}
	}

	// Mercancias

	final void agregarProducto() {
		agregarMercanciaDesdeProducto(new ProductoDto());
	}

	/**
	 * Looks up a product from the search text, first by exact code and then by description. It
	 * adds the match as a goods row through the goods dialog.
	 */
	final void buscarProducto() {
		String text = searchField.getText().trim();
		// At least three characters are required. For example, "ab" only reselects the text and
		// returns, while "abc" runs the search.
		if( !(text.length() > 2)) {
			searchField.selectAll();
			searchField.requestFocus();
			return;
		}

		// Busca por codigo exacto, si resulta unico, hazlo

		List<ProductoDto> productos = context.getParametros().findProductos(FilterFactory.toList(FilterFactory.eq("e.codigo", text),FilterFactory.eq("deshabilitado", false)), Order.toList(Order.asc("e.codigo")), -1, -1);
		ProductoDto producto = null;

		if(productos.size() == 0) {

			// Busca por descripcion, si resulta unico, hazlo

			productos = context.getParametros().findProductos(FilterFactory.toList(FilterFactory.con("e.descripcion", text),FilterFactory.eq("deshabilitado", false)), Order.toList(Order.asc("e.descripcion")), -1, -1);

			if(productos.size() == 1) {
				producto = productos.get(0);
			}

		} else if(productos.size() == 1){
			producto = productos.get(0);
		}

		// Several matches let the user choose. Cancelling the selector leaves producto null, which
		// is handled below.
		if(producto == null && productos.size() > 1) {
			if(productoSelectorDialog == null) {
				PojoColumn[] columns = new PojoColumn[] {
						new DefaultPojoColumn("codigoSat","Código SAT"),
						new DefaultPojoColumn("unidadSat","Unidad SAT"),
						new DefaultPojoColumn("unidad","Unidad Interna"),
						new DefaultPojoColumn("descripcion","Descripción")
				};
				productoSelectorDialog = new AccountSelectorDialog2<ProductoDto>(owner, null, ProductoDto.class, columns);
				productoSelectorDialog.setTitle("Seleccionar");
				productoSelectorDialog.setHeaderTitle("La búsqueda arrojó varios resultados");
				productoSelectorDialog.setHeaderMessage("Seleccione un resultado");
				productoSelectorDialog.initialize();
				productoSelectorDialog.setSize(600, 400);
			}
			if(productoSelectorDialog.select(productos)) {
				producto =  productoSelectorDialog.getSelectedItem();
			}
		} else if(producto == null){
			// Reached only when both searches returned nothing.
			throw new RuntimeException("No se encontró ningun producto");
		}

		// After a cancelled selection the search text stays selected so the user can type a new
		// search.
		if(producto == null) {
			searchField.selectAll();
			searchField.requestFocus();
			return;
		}

		// The field is cleared only after a product was found, ready for the next search.
		searchField.setText(null);
		searchField.requestFocus();
		agregarMercanciaDesdeProducto(producto);
	}

	/**
	 * Fills a new goods row from a product, starting from defaults of quantity 1, weight 0, value
	 * 0 and currency MXN. It then applies the SAT catalogue flag and the product's extra JSON
	 * data, and finally opens the goods dialog through agregarMercancia.
	 */
	private void agregarMercanciaDesdeProducto(ProductoDto producto) {
		CartaPorte20MercanciaExtra mercancia = new CartaPorte20MercanciaExtra();
		mercancia.setCodigoSat(producto.getCodigoSat());
		mercancia.setUnidadSat(producto.getUnidadSat());
		mercancia.setUnidad(producto.getUnidad());
		mercancia.setDescripcion(producto.getDescripcion());
		mercancia.setCantidad(NumericUtils.ONE);
		mercancia.setDimensiones(null);
		mercancia.setPeso(NumericUtils.ZERO);
		mercancia.setValor(NumericUtils.ZERO);
		mercancia.setMoneda("MXN");
		mercancia.setMaterialPeligroso(null);
		mercancia.setMaterialPeligrosoSat(null);
		mercancia.setEmbalajeSat(null);
		mercancia.setFraccionArancelariaSat(null);
		mercancia.setPedimentos(null);
		mercancia.setCantidades(null);
		mercancia.setConCantidades(false);

		// Copia de datos del bien o servicio

		ProductoServicioCartaPorteSatDto bs = context.getProductosCartaPorte().stream().filter(c -> c.getClave().equals(producto.getCodigoSat())).findFirst().orElse(null);

		if(bs != null) {
			// A catalogue value of "1" marks the good as hazardous. A value "0" leaves the mark
			// null, and any other value defaults it to "no" for the user to change.
			if("1".contains(bs.getPeligroso())) {
				mercancia.setMaterialPeligroso(SatUtil.MATERIAL_PELIGROSO_SI);
			} else if( !"0".contains(bs.getPeligroso())) {
				mercancia.setMaterialPeligroso(SatUtil.MATERIAL_PELIGROSO_NO);
			}
		}

		// Copia de datos extra del producto

		JSONObject extraData = ExtraJsonParser.parse(producto.getExtra());
		// Dimensions are used only when width, height, depth and unit are all present. Weight is
		// read separately below from the same "dimen" object.
		if(extraData.has("dimen")) {
			JSONObject dimen = extraData.getJSONObject("dimen");
			BigDecimal an = dimen.optBigDecimal("an", null);
			BigDecimal al = dimen.optBigDecimal("al", null);
			BigDecimal fo = dimen.optBigDecimal("fo", null);
			String um = dimen.optString("um", null);
			if(an != null && al != null && fo != null && um != null) {
				// Convert to target unit
				if("Metros".equals(um)) {
					an = NumericUtils.bgMuliply(an, NumericUtils.ONE_HUNDRED);
					al = NumericUtils.bgMuliply(al, NumericUtils.ONE_HUNDRED);
					fo = NumericUtils.bgMuliply(fo, NumericUtils.ONE_HUNDRED);
					um = "Centímetros";
				} else if("Pies".equals(um)) {
					BigDecimal doce = NumericUtils.newBg(12);
					an = NumericUtils.bgMuliply(an, doce);
					al = NumericUtils.bgMuliply(al, doce);
					fo = NumericUtils.bgMuliply(fo, doce);
					um = "Pulgadas";
				}
				// intValue drops decimals, so 12.7 becomes 12. Values are written as fo/al/an
				// followed by the unit suffix.
				StringBuilder sb = new StringBuilder();
				sb.append(fo.intValue());
				sb.append("/");
				sb.append(al.intValue());
				sb.append("/");
				sb.append(an.intValue());
				// Only the word "Centímetros" gets the centimetre suffix. Any other unit left
				// after conversion gets the inch suffix.
				sb.append("Centímetros".equals(um) ? SatUtil.DIMENSION_CM : SatUtil.DIMENSION_PLG);
				mercancia.setDimensiones(sb.toString());
			}

			BigDecimal pe = dimen.optBigDecimal("pe", null);
			String up = dimen.optString("up", null);
			// Weight is turned into kilograms: grams divided by 1000, pounds by 2.2046 and ounces
			// by 35.274. Any other unit is kept as given. For example, 2500 g gives 2.5 and 10 lb
			// gives about 4.536.
			if(pe != null && up != null) {
				// Convert to target unit
				if("Gramos".equals(up)) {
					pe = NumericUtils.bgDivide(pe, NumericUtils.newBg(1000));
				} else if("Libras".equals(up)) {
					pe = NumericUtils.bgDivide(pe, NumericUtils.newBg(2.2046));
				} else if("Onzas".equals(up)) {
					pe = NumericUtils.bgDivide(pe, NumericUtils.newBg(35.274));
				}
				// The weight is rounded to three decimals.
				mercancia.setPeso(NumericUtils.bgRound(pe, 3));
			}
		}
		// Hazardous material and packaging codes are copied only when present. Value and currency
		// fall back to 0 and MXN when missing from this object.
		if(extraData.has("cartaPorte")) {
			JSONObject cartaPorte = extraData.getJSONObject("cartaPorte");
			if(cartaPorte.has("matpel")) {
				mercancia.setMaterialPeligrosoSat(cartaPorte.getString("matpel"));
			}
			if(cartaPorte.has("emba")) {
				mercancia.setEmbalajeSat(cartaPorte.getString("emba"));
			}
			mercancia.setValor(cartaPorte.optBigDecimal("val", NumericUtils.ZERO));
			mercancia.setMoneda(cartaPorte.optString("mon", "MXN"));
		}
		// The tariff fraction comes from the foreign-trade section of the product data when
		// present.
		if(extraData.has("comext")) {
			JSONObject comext = extraData.getJSONObject("comext");
			if(comext.has("fra_ara")) {
				mercancia.setFraccionArancelariaSat(comext.getString("fra_ara"));
			}
		}
		agregarMercancia(mercancia);
	}

	/**
	 * Shows the goods dialog prefilled with data and copies every edited field back into the same
	 * object. It then inserts the row, refreshes totals, may fire material_peligroso and notifies
	 * the added listener. The quantity split and its flag are left as they were.
	 */
	protected void agregarMercancia(CartaPorte20MercanciaExtra data) {
		MercanciaDialog mercanciaDialog = new MercanciaDialog(owner, context, validationFlagsSupplier.get());
		mercanciaDialog.setHeaderTitle("Agregar Mercancia");
		// The state is taken before the insertion so the event fires only on a change from no
		// hazardous goods to some.
		boolean hadMaterialPeligroso = hasMaterialPeligroso();
		if(mercanciaDialog.edit(data)) {
			data.setCodigoSat(mercanciaDialog.getCodigoSat());
			data.setUnidadSat(mercanciaDialog.getUnidadSat());
			data.setUnidad(mercanciaDialog.getUnidad());
			data.setDescripcion(mercanciaDialog.getDescripcion());
			data.setCantidad(mercanciaDialog.getCantidad());
			data.setDimensiones(mercanciaDialog.getDimensiones());
			data.setPeso(mercanciaDialog.getPeso());
			data.setValor(mercanciaDialog.getValor());
			data.setMoneda(mercanciaDialog.getMoneda());
			data.setMaterialPeligroso(mercanciaDialog.getMaterialPeligroso());
			data.setMaterialPeligrosoSat(mercanciaDialog.getMaterialPeligrosoSat());
			data.setEmbalajeSat(mercanciaDialog.getEmbalajeSat());
			data.setFraccionArancelariaSat(mercanciaDialog.getFraccionArancelariaSat());
			data.setPedimentos(mercanciaDialog.getPedimentos());
			mercanciasTable.getPojoModel().insertPojo(data);
			actualizarTotales();
			// Adding a row can only turn hazardous presence on, so only the false-to-true change
			// is announced here.
			if( !hadMaterialPeligroso && SatUtil.MATERIAL_PELIGROSO_SI.equals(data.getMaterialPeligroso())) {
				firePropertyChange("material_peligroso", hadMaterialPeligroso, true);
			}
			// Notifica al consumidor
			if(mercanciaAddedListener != null) {
				mercanciaAddedListener.accept(data);
			}
		}
	}
	
	/**
	 * Recomputes the goods count and total weight from the table rows. For example, weights 1.5, 2
	 * and 0.25 give 3.75.
	 */
	private void actualizarTotales() {
		//Total de mercancias
		List<CartaPorte20MercanciaExtra> mercancias = (List<CartaPorte20MercanciaExtra>) CurrencyUtils.getPojos(mercanciasTable);
		totalMercanciasField.setText(Integer.toString(mercancias.size()));
		//Peso total
		BigDecimal pesoTotal = (BigDecimal) mercancias.stream().map(e -> e.getPeso()).reduce(NumericUtils.ZERO, (a,i) -> CurrencyUtils.add(a, i));
		pesoTotalField.setValue(pesoTotal);
	}

	/**
	 * Writes the current goods rows to a temporary workbook in the same column layout that
	 * importarMercanciasExcel reads, then opens the file. Any failure is rethrown as a
	 * RuntimeException.
	 */
	final void exportarMercanciasExcel() {
		try {
			File tmpxlsx = File.createTempFile("cofac_layouy_mercancias", ".xlsx");
			// The temporary file is removed when the JVM exits, not when the workbook is closed.
			tmpxlsx.deleteOnExit();
			Workbook workbook = ExcelUtils.createWorkbook(tmpxlsx);
			Sheet sheet = ExcelUtils.createSheet(workbook, "Hoja 1");

			Font header1Font = ExcelUtils.createFont(workbook, null, 10, true, false);
			CellStyle header1Style = workbook.createCellStyle();
			header1Style.setFont(header1Font);

			int row = 0;
			int column;

			// Headers

			column = 0;
			Row titles = ExcelUtils.getOrCreateRow(sheet, row++);
			ExcelUtils.setStringCell(titles, column++, "Código SAT").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Unidad SAT").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Unidad Interna (opcional)").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Descripción").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Cantidad").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "CM|PLG (opcional)").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Largo (opcional)").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Alto (opcional)").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Ancho (opcional)").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Peso en Kg").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Valor (opcional)").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Moneda (opcional)").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "[Si|No] Material Peligroso (condicional)").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Código Material Peligroso (condicional)").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Código Embalaje (condicional)").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Fracción Arancelaria (opcional)").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Pedimento 1 (opcional)").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Pedimento 2 (opcional)").setCellStyle(header1Style);
			ExcelUtils.setStringCell(titles, column++, "Pedimento 3 (opcional)").setCellStyle(header1Style);

			// Row 0 holds the headers, so goods rows start at row 1 because row was already
			// incremented.
			for(int i = 0; i < mercanciasTable.getRowCount(); i++) {
				CartaPorte20MercanciaExtra mercancia = (CartaPorte20MercanciaExtra) mercanciasTable.getPojoModel().getPojo(i);
				column = 0;
				Row r = ExcelUtils.getOrCreateRow(sheet, row++);
				ExcelUtils.setStringCell(r, column++, mercancia.getCodigoSat());
				ExcelUtils.setStringCell(r, column++, mercancia.getUnidadSat());
				ExcelUtils.setStringCell(r, column++, StringUtils.trimToEmpty(mercancia.getUnidad()));
				ExcelUtils.setStringCell(r, column++, mercancia.getDescripcion());
				ExcelUtils.setNumericCell(r, column++, mercancia.getCantidad());
				// The dimension text is split back into unit and three numbers. The last two
				// characters are removed for the centimetre suffix and the last three for the inch
				// suffix. For example, "30/20/10" followed by the suffix gives cells 30, 20 and
				// 10.
				if(mercancia.getDimensiones() != null) {
					String um;
					String dimensiones = mercancia.getDimensiones();
					if(dimensiones.endsWith(SatUtil.DIMENSION_CM)) {
						um = SatUtil.DIMENSION_CM;
						ExcelUtils.setStringCell(r, column++, um);
						dimensiones = StringUtils.substring(dimensiones, 0, dimensiones.length()-2);
					} else {
						um = SatUtil.DIMENSION_PLG;
						ExcelUtils.setStringCell(r, column++, um);
						dimensiones = StringUtils.substring(dimensiones, 0, dimensiones.length()-3);
					}
					String[] medidas = StringUtils.split(dimensiones,"/");
					ExcelUtils.setNumericCell(r, column++, NumericUtils.newBg(medidas[0]));
					ExcelUtils.setNumericCell(r, column++, NumericUtils.newBg(medidas[1]));
					ExcelUtils.setNumericCell(r, column++, NumericUtils.newBg(medidas[2]));
				} else {
					// Without dimensions, the unit and three measure columns are skipped so later
					// values stay under their headers.
					column += 4;
				}
				ExcelUtils.setNumericCell(r, column++, mercancia.getPeso());
				ExcelUtils.setNumericCell(r, column++, mercancia.getValor());
				ExcelUtils.setStringCell(r, column++, mercancia.getMoneda());
				if(mercancia.getMaterialPeligroso() != null) {
					ExcelUtils.setStringCell(r, column, mercancia.getMaterialPeligroso());
				}
				// The column advances even when the cell is left blank, keeping the optional
				// columns aligned.
				column++;
				if(mercancia.getMaterialPeligrosoSat() != null) {
					ExcelUtils.setStringCell(r, column, mercancia.getMaterialPeligrosoSat());
				}
				column++;
				if(mercancia.getEmbalajeSat() != null) {
					ExcelUtils.setStringCell(r, column, mercancia.getEmbalajeSat());
				}
				column++;
				if(mercancia.getFraccionArancelariaSat() != null) {
					ExcelUtils.setStringCell(r, column, mercancia.getFraccionArancelariaSat());
				}
				column++;
				// Up to three customs entries are exported, one per column. Any beyond the third
				// are not written.
				if(mercancia.getPedimentos() != null && mercancia.getPedimentos().size() > 0) {
					ExcelUtils.setStringCell(r, column++, mercancia.getPedimentos().get(0));
					if(mercancia.getPedimentos().size() > 1) {
						ExcelUtils.setStringCell(r, column++, mercancia.getPedimentos().get(1));
					}
					if(mercancia.getPedimentos().size() > 2) {
						ExcelUtils.setStringCell(r, column++, mercancia.getPedimentos().get(2));
					}
				}
			}

			File saved = ExcelUtils.saveWorkbook(workbook, tmpxlsx);
			GuiUtils.openFile(saved);

		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads goods from the first sheet of a chosen workbook, skipping the header row. All rows are
	 * checked before any is added, so one bad row aborts the import with nothing inserted.
	 */
	final void importarMercanciasExcel() {

		File excelFile = FileChooserUtils.chooseExcelFile(owner);
		if(excelFile == null)
			return;

		Workbook workbook = ExcelUtils.openWorkbook(excelFile);

		int row = 0;
		int column = 0;

		Pair<Boolean,Boolean> flags = validationFlagsSupplier.get();
		boolean esInternacional = flags.getLeft();
		boolean esImportacion = flags.getRight();

		boolean hadMaterialPeligroso = hasMaterialPeligroso();
		
		try {
			Sheet sheet = ExcelUtils.getSheet(workbook, 0);

			// getLastRowNum is zero-based, so a value below 1 means there is at most a header row
			// and no data.
			int lastRow = sheet.getLastRowNum();
			if(lastRow < 1) {
				throw new RuntimeException("El archivo está vacío");
			}

			// Headers

			ExcelUtils.getOrCreateRow(sheet, 0);

			// Data

			List<CartaPorte20MercanciaExtra> mercancias = new ArrayList<>();

			// row and column are declared outside the loop so the catch block can report the cell
			// being read when a failure happens.
			for(row = 1; row <= lastRow; row++) {
				Row r = ExcelUtils.getOrCreateRow(sheet, row);
				column = 0;
				// The SAT product code is read as text and must exist in the carta porte
				// catalogue.
				String codigoSat = StringUtils.trimToEmpty(ExcelUtils.getTextValue(r, column++));
				ProductoServicioCartaPorteSatDto producto = context.getProductosCartaPorte().stream().filter(e -> e.getClave().equals(codigoSat)).findFirst().orElse(null);
				if(producto == null) {
					throw new RuntimeException("El código del SAT '"+codigoSat+"' es invalido para mercancia de Carta Porte");
				}

				String unidadSat = StringUtils.trimToEmpty(ExcelUtils.getStringValue(r, column++));
				if(unidadSat == null || !context.getUnidadesPorClave().containsKey(unidadSat)) {
					throw new RuntimeException("La unidad del SAT '"+unidadSat+"' es invalida");
				}

				String unidad = StringUtils.trimToEmpty(ExcelUtils.getStringValue(r, column++));

				String descripcion = StringUtils.trimToNull(ExcelUtils.getStringValue(r, column++));
				if(descripcion == null) {
					throw new RuntimeException("La descripción es invalida");
				}

				// The quantity is rounded to six decimals, matching the six-decimal format of the
				// quantity column, and must be greater than zero.
				BigDecimal cantidad = NumericUtils.bgRound(ExcelUtils.getBigDecimalValue(r, column++),6);
				if(NumericUtils.lteZero(cantidad)) {
					throw new RuntimeException("La cantidad es cero o negativa");
				}

				String cmplg = StringUtils.trimToNull(ExcelUtils.getStringValue(r, column++));
				BigDecimal largo = ExcelUtils.getBigDecimalValue(r, column++);
				BigDecimal alto = ExcelUtils.getBigDecimalValue(r, column++);
				BigDecimal ancho = ExcelUtils.getBigDecimalValue(r, column++);

				// Dimensions must be all present or all absent. For example, unit CM with largo 0
				// fails, and so does a measure given without a unit.
				if(cmplg != null || !NumericUtils.eqZero(largo) || !NumericUtils.eqZero(alto) || !NumericUtils.eqZero(ancho)) {
					if(!(cmplg != null &&  NumericUtils.gtZero(largo) && NumericUtils.gtZero(alto) && NumericUtils.gtZero(ancho))) {
						throw new RuntimeException("Los cuatro campos de la dimensión deben existir todos o no  existir ninguno");
					}
				}

				if(cmplg != null && !SatUtil.DIMENSION_CM.equalsIgnoreCase(cmplg) && !SatUtil.DIMENSION_PLG.equalsIgnoreCase(cmplg)) {
					throw new RuntimeException("La unidad de medida de la dimensión debe ser CM o PLG");
				}

				String dimensiones = null;
				if(cmplg != null) {
					StringBuilder dim = new StringBuilder();
					dim.append(largo.intValue());
					dim.append("/");
					dim.append(alto.intValue());
					dim.append("/");
					dim.append(ancho.intValue());
					// The unit is stored in lower case, so "CM" and "cm" give the same dimension
					// text.
					dim.append(cmplg.toLowerCase());
					dimensiones = dim.toString();
				}

				// Weight must be strictly positive after conversion by CurrencyUtils.toAmount.
				BigDecimal peso = CurrencyUtils.toAmount(ExcelUtils.getBigDecimalValue(r, column++));
				if(NumericUtils.lteZero(peso)) {
					throw new RuntimeException("El peso en kilogramos debe ser mayor que cero");
				}

				BigDecimal valor = CurrencyUtils.toAmount(ExcelUtils.getBigDecimalValue(r, column++));
				String moneda = StringUtils.trimToNull(ExcelUtils.getStringValue(r, column++));

				// Si no hay valor y no se indica moneda, se asume pesos
				if(NumericUtils.eqZero(valor) && moneda == null) {
					moneda = "MXN";
				}

				if(NumericUtils.gtZero(valor) && moneda == null) {
					throw new RuntimeException("Debe especificar una moneda cuando el valor sea mayor que cero");
				}
				
				String m = moneda;
				if( !context.getMonedasValidas().stream().filter(e -> e.getCodigo().equals(m)).findFirst().isPresent()) {
					throw new RuntimeException("La moneda proporcionada  no es soportada: "+m);
				}

				Boolean materialPeligroso = ExcelUtils.getBooleanValue(r, column++);
				String materialPeligrosoSat = StringUtils.trimToNull(ExcelUtils.getTextValue(r, column++));
				String embalajeSat = StringUtils.trimToNull(ExcelUtils.getStringValue(r, column++));

				// The same three-way hazardous rule as validarCartaPorte, here applied to the
				// spreadsheet cells.
				if(producto.getPeligroso().equals("0")) {

					// Producto no es peligroso

					if(Boolean.TRUE.equals(materialPeligroso)) {
						throw new RuntimeException("El código de producto indica que NO es material peligroso pero esta marcado como tal");
					}

					if(materialPeligrosoSat != null) {
						throw new RuntimeException("El código de producto indica que NO es material peligroso pero se indicó el código de material peligroso");
					}

					if(embalajeSat != null) {
						throw new RuntimeException("El código de producto indica que NO es material peligroso pero se indicó el código de embalaje");
					}

					// For products that can never be hazardous, the mark is cleared so the row
					// stores null rather than "no".
					materialPeligroso = null;

				} else if(producto.getPeligroso().equals("1")) {

					// Producto si es peligroso

					if(!Boolean.TRUE.equals(materialPeligroso)) {
						throw new RuntimeException("El código de producto indica que SI es material peligroso pero no esta marcado como tal");
					}

					if(materialPeligrosoSat == null) {
						throw new RuntimeException("El código de producto indica que SI es material peligroso pero no se indicó el código de material peligroso");
					}

					if(embalajeSat == null) {
						throw new RuntimeException("El código de producto indica que SI es material peligroso pero no se indicó el código de embalaje");
					}

				} else {

					// Código de producto = ambos
					
					if(Boolean.TRUE.equals(materialPeligroso)) {

						// El usuario indica que si es material peligroso

						if(materialPeligrosoSat == null) {
							throw new RuntimeException("Debe proporcionar el código de material peligroso cuando esta considerado como tal");
						}

						if(embalajeSat == null) {
							throw new RuntimeException("Debe proporcionar el código de embalaje cuando esta considerado como material peligroso");
						}
					} else {

						// El usuario indica que no es material peligroso

						if(materialPeligrosoSat != null) {
							throw new RuntimeException("No debe indicar el código de material peligroso por que no esta considerado como tal");
						}

						if(embalajeSat != null) {
							throw new RuntimeException("No debe indicar el código de embalaje por que no esta considerado como material peligroso");
						}

					}
				}

				// Codes that passed the rule above must also exist: material codes in the context
				// catalogue and packaging codes through TipoEmbalaje.fromClave.
				if(materialPeligrosoSat != null && !context.getMaterialesPeligrosos().stream().filter(e-> e.getClave().equals(materialPeligrosoSat)).findFirst().isPresent()) {
					throw new RuntimeException("La clave de material peligroso '"+materialPeligrosoSat+"' no existe o no esta vigente");
				}

				if(embalajeSat != null  && TipoEmbalaje.fromClave(embalajeSat) == null) {
					throw new RuntimeException("La clave de embalaje '"+embalajeSat+"' no existe o no esta vigente");
				}

				String fraccionArancelariaSat = StringUtils.trimToNull(ExcelUtils.getStringValue(r, column++));
				if(esInternacional && fraccionArancelariaSat == null) {
					throw new RuntimeException("La fracción arancelaria es requerida cuando es internacional");
				}

				// Each of the three customs entry cells is optional but must pass
				// isPedimentoValido when filled. For importation, at least one is required.
				List<String> pedimentos = new ArrayList<>();
				String p1 = StringUtils.trimToNull(ExcelUtils.getStringValue(r, column++));
				if(p1 != null) {
					if( !RfcValidator.isPedimentoValido(p1)) {
						throw new RuntimeException("El formato del pedimento 1 es inválido");
					} else {
						pedimentos.add(p1);
					}
				}

				String p2 = StringUtils.trimToNull(ExcelUtils.getStringValue(r, column++));
				if(p2 != null) {
					if( !RfcValidator.isPedimentoValido(p2)) {
						throw new RuntimeException("El formato del pedimento 2 es inválido");
					} else {
						pedimentos.add(p2);
					}
				}

				String p3 = StringUtils.trimToNull(ExcelUtils.getStringValue(r, column++));
				if(p3 != null) {
					if( !RfcValidator.isPedimentoValido(p3)) {
						throw new RuntimeException("El formato del pedimento 3 es inválido");
					} else {
						pedimentos.add(p3);
					}
				}

				if(esImportacion && p1 == null && p2 == null && p3 == null) {
					throw new RuntimeException("Se requiere un pedimento cuando es imprtación (transporte internacional que entra al país)");
				}
				// Create mercancia

				CartaPorte20MercanciaExtra mercancia = new CartaPorte20MercanciaExtra();
				mercancia.setCodigoSat(codigoSat);
				mercancia.setUnidadSat(unidadSat);
				mercancia.setUnidad(unidad);
				mercancia.setDescripcion(descripcion);
				mercancia.setCantidad(cantidad);
				mercancia.setDimensiones(dimensiones);
				mercancia.setPeso(peso);
				mercancia.setValor(valor);
				mercancia.setMoneda(moneda);
				// null keeps the mark unset, true maps to "yes" and false maps to "no".
				mercancia.setMaterialPeligroso(materialPeligroso == null ? null : materialPeligroso ? SatUtil.MATERIAL_PELIGROSO_SI : SatUtil.MATERIAL_PELIGROSO_NO);
				mercancia.setMaterialPeligrosoSat(materialPeligrosoSat);
				mercancia.setEmbalajeSat(embalajeSat);
				mercancia.setFraccionArancelariaSat(fraccionArancelariaSat);
				// Pedimento
				mercancia.setPedimentos(pedimentos.size() == 0 ? null : pedimentos);
				
				// Include
				mercancias.add(mercancia);
			}

			// Add mercancias

			mercancias.forEach(e -> {
				mercanciasTable.getPojoModel().insertPojo(e);
				// Notifica al consumidor
				if(mercanciaAddedListener != null) {
					mercanciaAddedListener.accept(e);
				}
			});
			
			actualizarTotales();
			
			// Notifica si cambio la presencia de material peligroso

			boolean hasMaterialPeligroso = hasMaterialPeligroso();
			
			// Unlike agregarMercancia, this check also catches a change from true to false.
			if(hadMaterialPeligroso != hasMaterialPeligroso) {
				firePropertyChange("material_peligroso", hadMaterialPeligroso, hasMaterialPeligroso);
			}


		} catch(Exception e) {
			e.printStackTrace();
			// Any failure, including the validation messages above, is rethrown with the cell
			// reference. column - 1 points at the cell just read, because each read increments
			// column.
			throw new RuntimeException("Ocurrió un error al leer una celda, en la fila "+ExcelUtils.cellReference(row, column-1)+": "+e.getMessage());
		} finally {
			// The workbook is closed whether the import succeeded or failed.
			ExcelUtils.closeWorkbook(workbook);
		}
	}

	/**
	 * Turns each concept of a CFDI 4.0 XML file into a goods row with zero weight. The value comes
	 * from the invoice only when incluyeValor is set. No goods listener is called and no
	 * material_peligroso event is fired.
	 */
	private void importarMercanciasDesdeCfdi(boolean incluyeValor) {
		File cfdiFile = FileChooserUtils.chooseXmlFile(owner);
		if(cfdiFile == null) {
			return;
		}

		String errorNoCfdi = "El comprobante seleccionado no es un CFDI";

		// Quick check

		LicenseManager xml = CfdiXml.readCfdi(cfdiFile);
		// Any other document type read from the file ends in the "not a CFDI" error.
		if(xml instanceof CfdI40) {
			CfdI40 comprobante40 = (CfdI40) xml;
			Comprobante cfdi = new Comprobante(comprobante40);

			//Carga los conceptos

			List<CartaPorte20MercanciaExtra> conceptos = new ArrayList<>();

			for(Concepto e: cfdi.getConceptos()) {

				// Check if product is in list of carta porte products
				if( !(context.getProductosCartaPorte().stream().filter(b -> b.getClave().equals(e.getClaveProdServ())).findFirst().isPresent())) {
					throw new RuntimeException("El código de producto '"+e.getClaveProdServ()+"' no se permite como mercancía para carta porte");
				}

				CartaPorte20MercanciaExtra q = new CartaPorte20MercanciaExtra();
				q.setCodigoSat(e.getClaveProdServ());
				q.setUnidadSat(e.getClaveUnidad());
				q.setUnidad(StringUtils.trimToEmpty(e.getUnidad()));
				q.setDescripcion(e.getDescripcion());
				q.setCantidad(SatUtil.toBigDecimal(e.getCantidad()));
				q.setDimensiones(null);
				q.setPeso(NumericUtils.ZERO);
				// The value is the amount less any discount. For example, importe 1000 with
				// descuento 150 gives 850, in the invoice's currency. Without incluyeValor the
				// value is 0 in MXN.
				q.setValor(incluyeValor ? NumericUtils.bgDel(SatUtil.toBigDecimal(e.getImporte()), SatUtil.toBigDecimalOrZero(e.getDescuento())) : NumericUtils.ZERO);
				q.setMoneda(incluyeValor ? cfdi.getMoneda() : "MXN");
				q.setMaterialPeligroso(null);
				q.setMaterialPeligrosoSat(null);
				q.setEmbalajeSat(null);
				q.setFraccionArancelariaSat(null);
				q.setPedimentos(null);
				// List
				conceptos.add(q);
			}


			// Display

			conceptos.forEach(e -> {
				mercanciasTable.getPojoModel().insertPojo(e);
			});

			actualizarTotales();

		} else {
			throw new RuntimeException(errorNoCfdi);
		}
	}

	/**
	 * Edits the selected goods row in place with the goods dialog. On success it refreshes totals,
	 * fires material_peligroso if presence changed either way, and passes the row index and object
	 * to the edited listener.
	 */
	final void editarMercancia() {
		int row = mercanciasTable.getSelectedRow();
		CartaPorte20MercanciaExtra mercancia = (CartaPorte20MercanciaExtra) mercanciasTable.getPojoModel().getPojo(row);
		MercanciaDialog mercanciaDialog = new MercanciaDialog(owner, context, validationFlagsSupplier.get());
		mercanciaDialog.setHeaderTitle("Modificar Mercancia");
		boolean hadMaterialPeligroso = hasMaterialPeligroso();
		if(mercanciaDialog.edit(mercancia)) {
			mercancia.setCodigoSat(mercanciaDialog.getCodigoSat());
			mercancia.setUnidadSat(mercanciaDialog.getUnidadSat());
			mercancia.setUnidad(mercanciaDialog.getUnidad());
			mercancia.setDescripcion(mercanciaDialog.getDescripcion());
			mercancia.setCantidad(mercanciaDialog.getCantidad());
			mercancia.setDimensiones(mercanciaDialog.getDimensiones());
			mercancia.setPeso(mercanciaDialog.getPeso());
			mercancia.setValor(mercanciaDialog.getValor());
			mercancia.setMoneda(mercanciaDialog.getMoneda());
			mercancia.setMaterialPeligroso(mercanciaDialog.getMaterialPeligroso());
			mercancia.setMaterialPeligrosoSat(mercanciaDialog.getMaterialPeligrosoSat());
			mercancia.setEmbalajeSat(mercanciaDialog.getEmbalajeSat());
			mercancia.setFraccionArancelariaSat(mercanciaDialog.getFraccionArancelariaSat());
			mercancia.setPedimentos(mercanciaDialog.getPedimentos());
			mercanciasTable.getPojoModel().replacePojo(mercancia, row);
			actualizarTotales();
			boolean hasMaterialPeligroso = hasMaterialPeligroso();
			if(hadMaterialPeligroso != hasMaterialPeligroso) {
				firePropertyChange("material_peligroso", hadMaterialPeligroso, hasMaterialPeligroso);
			}
			// Notifica al consumidor
			if(mercanciaEditedListener != null) {
				mercanciaEditedListener.accept(row, mercancia);
			}
		}
	}
	

	/**
	 * Removes every selected goods row, refreshes totals and announces any change in hazardous
	 * presence.
	 */
	final void eliminarMercancias() {
		boolean hadMaterialPeligroso = hasMaterialPeligroso();
		// Indices are captured before deletion because the selection is gone afterwards. The
		// removed listener receives the pre-deletion row positions.
		int[] deletedRows = mercanciasTable.getSelectedRows();
		SwingTableUtils.deleteSelectedRows(mercanciasTable);
		actualizarTotales();
		boolean hasMaterialPeligroso = hasMaterialPeligroso();
		if(hadMaterialPeligroso != hasMaterialPeligroso) {
			firePropertyChange("material_peligroso", hadMaterialPeligroso, hasMaterialPeligroso);
		}
		// Notifica al consumidor
		if(mercanciaRemovedListener != null) {
			mercanciaRemovedListener.accept(deletedRows);
		}
	}

	/**
	 * Opens the split dialog for the selected good against the current locations.
	 * validarCartaPorte later requires the split to add up to the good's quantity.
	 */
	final void editarCantidades() {
		int row = mercanciasTable.getSelectedRow();
		CartaPorte20MercanciaExtra mercancia = (CartaPorte20MercanciaExtra) mercanciasTable.getPojoModel().getPojo(row);
		List<CartaPorte20UbicacionExtra> ubicaciones = (List<CartaPorte20UbicacionExtra>) CurrencyUtils.getPojos(ubicacionesTable);
		CantidadesMercanciaDialog cantidadesDialog = new CantidadesMercanciaDialog(owner, ubicaciones, mercancia);

		boolean success = cantidadesDialog.showDialog();
		if(success) {
			mercancia.setCantidades(cantidadesDialog.getCantidades());
			// The "Cant." column flag follows the split, so it becomes false again when all parts
			// are removed.
			mercancia.setConCantidades(mercancia.getCantidades().size() > 0);
			mercanciasTable.getPojoModel().replacePojo(mercancia, row);
		}
	}

}
