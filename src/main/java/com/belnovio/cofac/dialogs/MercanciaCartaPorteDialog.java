/*
 * Swing dialog that captures one carta porte goods line. It holds the SAT product and unit keys,
 * quantity, dimensions, weight, value, hazardous-material data, COFEPRIS sector data and, for
 * international moves, tariff and cargo-nature data. loadMercancia fills every widget from a
 * CartaPorte30MercanciaExtra, runs the sync routines by hand in a fixed order, attaches the change
 * listeners, then shows the dialog. Those sync routines clear and lock dependent fields whenever a
 * controlling choice changes. onConfirm checks the captured state and throws at the first broken
 * rule, after which the public getters hand trimmed values back to the caller.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.catalog.CargoConditions;
import com.belnovio.catalog.CargoNatures;
import com.belnovio.catalog.PackagingTypeCatalog;
import com.belnovio.catalog.PharmaceuticalForms;
import com.belnovio.catalog.SubstanceClass;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.PojoComboPanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30MercanciaExtra;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.DateField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Component fields are package-visible and assigned by the tab builders, not by the constructor.
 */
public class MercanciaCartaPorteDialog extends FormDialog {
	/**
	 * Source of every SAT catalog list and lookup map used to fill the autocompletes and to
	 * resolve stored keys back into catalog rows.
	 */
	CatalogCache catalogCache;
	/**
	 * Left value of the constructor's flags; turns on the tariff, foreign-trade UUID and
	 * cargo-nature fields and their checks in onConfirm.
	 */
	boolean internacional;
	/**
	 * Right value of the flags; together with internacional it decides whether the permit, VUCEM
	 * folio and importing-company fields can be edited and whether onConfirm requires them.
	 */
	boolean permisosEditables;
	/**
	 * Only compared with 3 in onConfirm, where it makes the tariff fraction required for
	 * international goods.
	 */
	double tipoOperacion;

	// Pestañas
	JTabbedPane tabs;

	// Mercancía
	AutoCompletePanel<ProductoServicioCartaPorteSatDto> productoSatPanel;
	AutoCompletePanel<UnidadMedidaSatDto> unidadSatPanel;
	JTextField unidadInterna;
	JTextField descripcion;
	BigDecimalTextField cantidad;
	JTextField largo;
	JTextField alto;
	JTextField ancho;
	/**
	 * Its first entry is null, meaning no dimensions; any other entry is the unit text appended
	 * after the three measures.
	 */
	JComboBox unidadDimension;
	BigDecimalTextField peso;
	BigDecimalTextField valor;
	JComboBox moneda;
	/**
	 * Holds null, NO or SI; only SI unlocks the hazardous-material and packaging keys.
	 */
	JComboBox materialPeligrosoCombo;
	AutoCompletePanel<MaterialPeligrosoSatDto> materialPeligrosoSatPanel;
	AutoCompletePanel<NamedDescription> embalajeSatPanel;

	// Sector COFEPRIS
	PojoComboPanel<NamedDescription> sectorCofeprisPanel;
	/**
	 * Import data fields; updateSectorCofeprisFields clears and locks them on every sector change
	 * and reopens them per sector.
	 */
	JTextField permisoImportacion;
	JTextField folioImportacionVucem;
	JTextField empresaImportadora;

	// Internacional
	AutoCompletePanel<FraccionArancelariaSatDto> fraccionArancelariaPanel;
	/**
	 * Optional foreign-trade UUID, checked with RfcValidator only when it is filled.
	 */
	JTextField uuidComercioExterior;
	PojoComboPanel<NamedDescription> tipoMateriaPanel;
	JTextField descripcionMateria;

	// Pestaña Sector COFEPRIS
	JTextArea nombreIngrediente;
	JTextField nombreQuimico;
	JTextField denominacionGenerica;
	JTextField denominacionDistintiva;
	JTextArea fabricante;
	/**
	 * Cleared and locked together with the text fields on a sector change, through its own
	 * setLocalDate and setEditable calls.
	 */
	DateField fechaCaducidad;
	JTextField lote;
	PojoComboPanel<NamedDescription> formaFarmaceuticaPanel;
	PojoComboPanel<NamedDescription> condicionEspecialPanel;
	JTextField registroSanitario;
	JTextField numeroCas;
	JTextField registroSanitarioPlaguicidas;
	JTextArea datosFabricante;
	JTextArea datosFormulador;
	JTextArea datosMaquilador;
	JTextArea usoAutorizado;

	/**
	 * Only stores settings; the widgets are created later by the tab builders, so nothing here
	 * touches them.
	 */
	public MercanciaCartaPorteDialog(Window owner, CatalogCache catalogCache, Pair<Boolean, Boolean> flags,
			double tipoOperacion) {
		super(owner);

		this.catalogCache = catalogCache;
		this.internacional = flags.getLeft();
		this.permisosEditables = flags.getRight();
		this.tipoOperacion = tipoOperacion;

		setTitle("Mercancía");

		setFormDescription("Los campos con asterisco (*) son obligatorios");
	}

	@Override
	protected JComponent createContent() {
		tabs = new JTabbedPane();

		// Tab order matters: the COFEPRIS tab ends up at index 1, the index
		// updateSectorCofeprisFields enables and disables.
		tabs.addTab("Mercancia", ResourceUtils.getImage("com/famfamfam/silk/cup.png"), buildMercanciaTab(),
				"Capturar información de la mercáncia");

		tabs.addTab("Sector COFEPRIS", ResourceUtils.getImage("com/famfamfam/silk/pill.png"), buildCofeprisTab(),
				"Capturar información del sector COFEPRIS");

		// One growing row holds the tabs and a second row of natural height holds the accept and
		// cancel buttons, centered below.
		JPanel contentPanel = new JPanel(new MigLayout("insets 10", "[fill,grow]", "[fill,grow]10[]"));

		contentPanel.add(tabs, "wrap");
		contentPanel.add(createAcceptCancelPanel(), "grow 0, al center");

		addWindowListener(new ActivationListener(this));
		return contentPanel;
	}

	private JPanel buildMercanciaTab() {
		// Each autocomplete takes the row type, its catalog rows, the popup columns and the text
		// shown once a row is chosen, here the clave, then " - ", then the description.
		productoSatPanel = new AutoCompletePanel<>(ProductoServicioCartaPorteSatDto.class,
				catalogCache.getProductosServicioCartaPorte(),
				new PojoColumn[] { new DefaultPojoColumn("clave", "Clave").setSize("100"),
						new DefaultPojoColumn("descripcion", "Descripción").setSize("500"),
						new DefaultPojoColumn("peligroso", "Peligroso").setSize("80"),
						new DefaultPojoColumn("similares", "Similares").setSize("200") },
				dto -> dto.getClave() + " - " + dto.getDescripcion());

		unidadSatPanel = new AutoCompletePanel<>(UnidadMedidaSatDto.class, catalogCache.getUnidadesMedida(),
				new PojoColumn[] { new DefaultPojoColumn("clave", "Clave").setSize("50"),
						new DefaultPojoColumn("nombre", "Nombre").setSize("150"),
						new DefaultPojoColumn("descripcion", "Descripción").setSize("500") },
				dto -> dto.getClave() + " - " + dto.getNombre());
		unidadInterna = GuiUtils.createTextField();
		descripcion = GuiUtils.createTextField();
		cantidad = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		largo = GuiUtils.createTextField();
		alto = GuiUtils.createTextField();
		ancho = GuiUtils.createTextField();
		// The leading null entry lets the user pick no unit, which empties and disables the three
		// measure fields through updateDimensiones.
		unidadDimension = GuiUtils.createComboBox(CollectionUtils.toList(new String[] { null,
				ConstantsHolder.CM, ConstantsHolder.PLG }));
		peso = GuiUtils.createBigDecimal(10, 3, FormatUtils.MillionFormatSixDigits);
		valor = GuiUtils.createBigDecimal();
		// Only the codes of the cached valid currencies are offered, so getMoneda returns a code
		// string or null.
		moneda = GuiUtils.createComboBox(
				catalogCache.getMonedasValidas().stream().map(dto -> dto.getCodigo()).collect(Collectors.toList()));
		materialPeligrosoCombo = GuiUtils.createComboBox(
				CollectionUtils.toList(new String[] { null, ConstantsHolder.NO, ConstantsHolder.SI }));
		materialPeligrosoSatPanel = new AutoCompletePanel<>(MaterialPeligrosoSatDto.class,
				catalogCache.getMaterialesPeligrosos(),
				new PojoColumn[] { new DefaultPojoColumn("clave", "Clave").setSize("80"),
						new DefaultPojoColumn("descripcion", "Descripción").setSize("400"),
						new DefaultPojoColumn("clase", "Clase").setSize("80"),
						new DefaultPojoColumn("nombreTecnico", "Nombre Técnico").setSize("150") },
				dto -> dto.getClave() + " - " + dto.getDescripcion());
		// Options come from the primary packaging list; getEmbalajeSat returns the chosen entry's
		// name as the key.
		embalajeSatPanel = new AutoCompletePanel<>(NamedDescription.class,
				PackagingTypeCatalog.packagingCodesPrimary.getEntries(),
				new PojoColumn[] { new DefaultPojoColumn("name", "Clave").setSize("80"),
						new DefaultPojoColumn("description", "Descripción").setSize("500") },
				description -> description.getName() + " - " + description.getDescription());

		// A sector chosen here drives updateSectorCofeprisFields, which unlocks the second tab and
		// the fields of that sector.
		sectorCofeprisPanel = new PojoComboPanel<>(NamedDescription.class, SubstanceClass.registryA.getEntries(),
				new PojoColumn[] { new DefaultPojoColumn("name", "Clave").setSize("50"),
						new DefaultPojoColumn("description", "Descripción").setSize("400") },
				description -> description.getName() + " - " + description.getDescription());
		permisoImportacion = GuiUtils.createTextField();
		folioImportacionVucem = GuiUtils.createTextField();
		empresaImportadora = GuiUtils.createTextField();
		// The tariff popup also shows the umt column; the chosen clave is read back and checked
		// only for international goods.
		fraccionArancelariaPanel = new AutoCompletePanel<>(FraccionArancelariaSatDto.class,
				catalogCache.getFraccionesArancelarias(),
				new PojoColumn[] { new DefaultPojoColumn("clave", "Clave").setSize("100"),
						new DefaultPojoColumn("descripcion", "Descripción").setSize("500"),
						new DefaultPojoColumn("umt", "UMT").setSize("80") },
				dto -> dto.getClave() + " - " + dto.getDescripcion());
		uuidComercioExterior = GuiUtils.createTextField();
		// The chosen cargo nature decides, through updateTipoMateriaField, whether
		// descripcionMateria is typed or filled from the catalog.
		tipoMateriaPanel = new PojoComboPanel<>(NamedDescription.class, CargoNatures.listOne.getEntries(),
				new PojoColumn[] { new DefaultPojoColumn("name", "Clave").setSize("80"),
						new DefaultPojoColumn("description", "Descripción").setSize("500") },
				description -> description.getName() + " - " + description.getDescription());
		descripcionMateria = GuiUtils.createTextField();

		try {
			new MaskFormatter("##  ##  ####  #######").setPlaceholderCharacter('_');
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}

		cantidad.setHorizontalAlignment(JTextField.RIGHT);
		peso.setHorizontalAlignment(JTextField.RIGHT);
		valor.setHorizontalAlignment(JTextField.RIGHT);

		// Unit combo first, then three fixed 50-pixel measure fields in largo, alto, ancho order,
		// the same order getDimensiones joins them.
		JPanel dimensionesPanel = new JPanel(new MigLayout("insets 0", "[]5[50!]5[50!]5[50!]5[]"));
		dimensionesPanel.add(unidadDimension, "growx");
		dimensionesPanel.add(largo, "growx");
		dimensionesPanel.add(alto, "growx");
		dimensionesPanel.add(ancho, "growx");
		dimensionesPanel.add(GuiUtils.createSimpleLabel("(largo/alto/ancho)"));

		JTextArea ayudaArea = GuiUtils.createTextArea();
		ayudaArea.setText(
				"(Se compone de los últimos 2 digitos del año de validación, 2 dígitos de la aduana de despacho, 4 dígitos del número de patente, 1 dígito del último número del año en curso salvo que se trate de un pedimento consolidado iniciado en el año inmediato anterior o del pedimento original de una rectificación, y 6 dígitos de la numeración progresiva por aduana)");
		ayudaArea.setEditable(false);

		// A label column, two fixed 150-pixel columns and a growing column; "span 2" keeps a
		// control inside the two fixed columns, while "span" stretches it across all three.
		JPanel formPanel = new JPanel(new MigLayout("insets 10", "[]5[150!]2[150!]2[300,fill,grow]"));
		formPanel.add(GuiUtils.createBoldLabel("Clave Producto SAT (*)"), "right");
		formPanel.add(productoSatPanel, "span, growx, wrap");
		formPanel.add(GuiUtils.createBoldLabel("Clave Unidad SAT (*)"), "right");
		formPanel.add(unidadSatPanel, "span 2, growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Unidad Interna"), "right");
		formPanel.add(unidadInterna, "growx, wrap");
		formPanel.add(GuiUtils.createBoldLabel("Descripción (*)"), "right");
		formPanel.add(descripcion, "span, growx, wrap");
		formPanel.add(GuiUtils.createBoldLabel("Cantidad (*)"), "right");
		formPanel.add(cantidad, "growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Dimensiones"), "right");
		formPanel.add(dimensionesPanel, "span, al l, wrap");
		formPanel.add(GuiUtils.createBoldLabel("Peso en KG (*)"), "right");
		formPanel.add(peso, "growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Valor"), "right");
		formPanel.add(valor, "growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Moneda"), "right");
		formPanel.add(moneda, "growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("¿El material es peligroso?"), "right");
		formPanel.add(materialPeligrosoCombo, "growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Material Peligroso SAT"), "right");
		formPanel.add(materialPeligrosoSatPanel, "span, growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Embalaje SAT"), "right");
		formPanel.add(embalajeSatPanel, "span, growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Sector COFEPRIS"), "right");
		formPanel.add(sectorCofeprisPanel, "span 2, growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Folio del Permiso de Importación"), "right");
		formPanel.add(permisoImportacion, "span 2, growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Folio de Importación VUCEM"), "right");
		formPanel.add(folioImportacionVucem, "span 2, growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Empresa Importadora"), "right");
		formPanel.add(empresaImportadora, "span 2, growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Fracción Arancelaria SAT"), "right");
		formPanel.add(fraccionArancelariaPanel, "span, growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("UUID Comercio Exterior"), "right");
		formPanel.add(uuidComercioExterior, "span, growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Tipo Materia SAT"), "right");
		formPanel.add(tipoMateriaPanel, "span 2, growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Descripción Tipo Materia"), "right");
		formPanel.add(descripcionMateria, "span, growx, wrap");

		// Enter moves through this tab in visual order and ends on the accept button; a new field
		// must be linked into this chain between its neighbours, or Enter skips it.
		bindEnterNavigation(productoSatPanel.getSearchField(), unidadSatPanel.getSearchField());
		bindEnterNavigation(unidadSatPanel.getSearchField(), unidadInterna);
		bindEnterNavigation(unidadInterna, descripcion);
		bindEnterNavigation(descripcion, cantidad);
		bindEnterNavigation(cantidad, unidadDimension);
		bindEnterNavigation(unidadDimension, largo);
		bindEnterNavigation(largo, alto);
		bindEnterNavigation(alto, ancho);
		bindEnterNavigation(ancho, peso);
		bindEnterNavigation(peso, valor);
		bindEnterNavigation(valor, moneda);
		bindEnterNavigation(moneda, materialPeligrosoCombo);
		bindEnterNavigation(materialPeligrosoCombo, materialPeligrosoSatPanel.getSearchField());
		bindEnterNavigation(materialPeligrosoSatPanel.getSearchField(), embalajeSatPanel.getSearchField());
		bindEnterNavigation(embalajeSatPanel.getSearchField(), sectorCofeprisPanel.getTextField());
		bindEnterNavigation(sectorCofeprisPanel.getTextField(), permisoImportacion);
		bindEnterNavigation(permisoImportacion, folioImportacionVucem);
		bindEnterNavigation(folioImportacionVucem, empresaImportadora);
		bindEnterNavigation(empresaImportadora, fraccionArancelariaPanel.getSearchField());
		bindEnterNavigation(fraccionArancelariaPanel.getSearchField(), uuidComercioExterior);
		bindEnterNavigation(uuidComercioExterior, tipoMateriaPanel.getTextField());
		bindEnterNavigation(tipoMateriaPanel.getTextField(), descripcionMateria);
		bindEnterNavigation(descripcionMateria, getAcceptButton());

		return formPanel;
	}

	private JPanel buildCofeprisTab() {
		nombreIngrediente = GuiUtils.createTextArea();
		nombreQuimico = GuiUtils.createTextField();
		denominacionGenerica = GuiUtils.createTextField();
		denominacionDistintiva = GuiUtils.createTextField();
		fabricante = GuiUtils.createTextArea();
		fechaCaducidad = GuiUtils.createDateField();
		lote = GuiUtils.createTextField();
		formaFarmaceuticaPanel = new PojoComboPanel<>(NamedDescription.class, PharmaceuticalForms.listOne.getEntries(),
				new PojoColumn[] { new DefaultPojoColumn("name", "Clave").setSize("80"),
						new DefaultPojoColumn("description", "Descripción").setSize("500") },
				description -> description.getName() + " - " + description.getDescription());
		condicionEspecialPanel = new PojoComboPanel<>(NamedDescription.class, CargoConditions.listOne.getEntries(),
				new PojoColumn[] { new DefaultPojoColumn("name", "Clave").setSize("80"),
						new DefaultPojoColumn("description", "Descripción").setSize("500") },
				description -> description.getName() + " - " + description.getDescription());
		registroSanitario = GuiUtils.createTextField();
		numeroCas = GuiUtils.createTextField();
		registroSanitarioPlaguicidas = GuiUtils.createTextField();
		datosFabricante = GuiUtils.createTextArea();
		datosFormulador = GuiUtils.createTextArea();
		datosMaquilador = GuiUtils.createTextArea();
		usoAutorizado = GuiUtils.createTextArea();

		// Row counts set the starting height of each text area inside its scroll pane.
		nombreIngrediente.setRows(4);
		fabricante.setRows(1);
		datosFabricante.setRows(3);
		datosFormulador.setRows(3);
		datosMaquilador.setRows(3);
		usoAutorizado.setRows(4);

		// A single fixed 700-pixel value column; fields given "w N!" are held to a fixed narrower
		// width inside it.
		JPanel formPanel = new JPanel(new MigLayout("insets 10", "[]5[700!]"));
		formPanel.add(GuiUtils.createSimpleLabel("Nombre del Ingrediente Activo"), "right");
		formPanel.add(new JScrollPane(nombreIngrediente), "grow, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Nombre Químico"), "right");
		formPanel.add(nombreQuimico, "growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Denominación Genérica"), "right");
		formPanel.add(denominacionGenerica, "w 400!, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Denominación Distintiva"), "right");
		formPanel.add(denominacionDistintiva, "w 400!, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Nombre del Fabricante"), "right");
		formPanel.add(new JScrollPane(fabricante), "grow, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Fecha de Caducidad"), "right");
		formPanel.add(fechaCaducidad, "w 120!, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Lote"), "right");
		formPanel.add(lote, "w 120!, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Forma Farmacéutica"), "right");
		formPanel.add(formaFarmaceuticaPanel, "w 250!, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Condición Especial"), "right");
		formPanel.add(condicionEspecialPanel, "w 250!, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Registro Sanitario"), "right");
		formPanel.add(registroSanitario, "growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Número CAS (Chemical Abstracts Service)"), "right");
		formPanel.add(numeroCas, "w 120!, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Registro Sanitario para Plaguicidas"), "right");
		formPanel.add(registroSanitarioPlaguicidas, "w 200!, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("País y Nombre del Fabricante"), "right");
		formPanel.add(new JScrollPane(datosFabricante), "grow, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("País y Nombre del Formulador"), "right");
		formPanel.add(new JScrollPane(datosFormulador), "grow, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("País y Nombre del Maquilador"), "right");
		formPanel.add(new JScrollPane(datosMaquilador), "grow, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Uso Autorizado del Plaguicida"), "right");
		formPanel.add(new JScrollPane(usoAutorizado), "grow, wrap");

		// Same Enter chain for the COFEPRIS tab, ending on the accept button as well.
		bindEnterNavigation(nombreIngrediente, nombreQuimico);
		bindEnterNavigation(nombreQuimico, denominacionGenerica);
		bindEnterNavigation(denominacionGenerica, denominacionDistintiva);
		bindEnterNavigation(denominacionDistintiva, fabricante);
		bindEnterNavigation(fabricante, fechaCaducidad);
		bindEnterNavigation(fechaCaducidad, lote);
		bindEnterNavigation(lote, formaFarmaceuticaPanel.getTextField());
		bindEnterNavigation(formaFarmaceuticaPanel.getTextField(), condicionEspecialPanel.getTextField());
		bindEnterNavigation(condicionEspecialPanel.getTextField(), registroSanitario);
		bindEnterNavigation(registroSanitario, numeroCas);
		bindEnterNavigation(numeroCas, registroSanitarioPlaguicidas);
		bindEnterNavigation(registroSanitarioPlaguicidas, datosFabricante);
		bindEnterNavigation(datosFabricante, datosFormulador);
		bindEnterNavigation(datosFormulador, datosMaquilador);
		bindEnterNavigation(datosMaquilador, usoAutorizado);
		bindEnterNavigation(usoAutorizado, getAcceptButton());

		return formPanel;
	}

	/**
	 * Moves keyboard focus to the product search field.
	 */
	final void focusProductoSat() {
		productoSatPanel.getSearchField().requestFocus();
	}

	/**
	 * Derives the hazardous answer from the chosen product's peligroso text. Exactly "0" clears
	 * the combo, exactly "1" selects SI, and any other text selects NO. With no product the combo
	 * is cleared. It then calls updateMaterialPeligrosoFields so the SAT key and packaging follow
	 * the new answer.
	 */
	private void syncPeligrosoFromProducto() {
		var value = productoSatPanel.getValue();
		if (value != null && !"0".equals(value.getPeligroso())) {
			if ("1".equals(value.getPeligroso())) {
				materialPeligrosoCombo.setSelectedItem(ConstantsHolder.SI);
			} else {
				materialPeligrosoCombo.setSelectedItem(ConstantsHolder.NO);
			}
		} else {
			materialPeligrosoCombo.setSelectedItem(null);
		}
		// Editable only when the peligroso text contains both a 0 and a 1, so text such as "0,1"
		// selects NO but lets the user change it, while a product marked "1" forces SI and locks
		// it.
		materialPeligrosoCombo.setEnabled(value != null && value.getPeligroso().contains("0") && value.getPeligroso().contains("1"));
		updateMaterialPeligrosoFields();
	}

	/**
	 * With no unit the three measures are wiped and disabled, so getDimensiones and the check in
	 * onConfirm never see stale numbers; any unit enables them without touching their text.
	 */
	private void updateDimensiones() {
		var unidadMedida = unidadDimension.getSelectedItem();
		if (unidadMedida == null) {
			largo.setText(null);
			alto.setText(null);
			ancho.setText(null);
		}
		largo.setEnabled(unidadMedida != null);
		alto.setEnabled(unidadMedida != null);
		ancho.setEnabled(unidadMedida != null);
	}

	/**
	 * NO or no answer clears both the hazardous-material key and the packaging key before
	 * disabling them; only SI enables them, matching the two SI-only checks in onConfirm.
	 */
	private void updateMaterialPeligrosoFields() {
		if ((materialPeligrosoCombo.getSelectedItem() == null) || ConstantsHolder.NO.equals(materialPeligrosoCombo.getSelectedItem())) {
			materialPeligrosoSatPanel.select((MaterialPeligrosoSatDto) null);
			embalajeSatPanel.select((NamedDescription) null);
		}
		materialPeligrosoSatPanel.setEnabled(ConstantsHolder.SI.equals(materialPeligrosoCombo.getSelectedItem()));
		embalajeSatPanel.setEnabled(ConstantsHolder.SI.equals(materialPeligrosoCombo.getSelectedItem()));
	}

	/**
	 * Resets every sector-dependent field first, clearing its text and locking it, then reopens
	 * only the fields the chosen sector uses. Because of this reset, switching sectors discards
	 * whatever was typed for the previous sector, and loadMercancia must fill these fields after
	 * calling it.
	 */
	private void updateSectorCofeprisFields() {
		var value = sectorCofeprisPanel.getValue();

		// Clears and locks one text component; reused for each plain field below.
		Consumer<JTextComponent> disable = textComp -> {
			textComp.setText(null);
			textComp.setEditable(false);
		};

		// The COFEPRIS tab is usable only while a sector is chosen.
		tabs.setEnabledAt(1, value != null);
		disable.accept(permisoImportacion);
		disable.accept(folioImportacionVucem);
		disable.accept(empresaImportadora);
		disable.accept(nombreIngrediente);
		disable.accept(nombreQuimico);
		disable.accept(denominacionGenerica);
		disable.accept(denominacionDistintiva);
		disable.accept(fabricante);
		// The date field and the combo panels are not text components, so they get their own clear
		// and lock calls.
		fechaCaducidad.setLocalDate(null);
		fechaCaducidad.setEditable(false);
		disable.accept(lote);
		formaFarmaceuticaPanel.select((NamedDescription) null);
		formaFarmaceuticaPanel.setEnabled(false);
		condicionEspecialPanel.select((NamedDescription) null);
		condicionEspecialPanel.setEnabled(false);
		disable.accept(registroSanitario);
		disable.accept(numeroCas);
		disable.accept(registroSanitarioPlaguicidas);
		disable.accept(datosFabricante);
		disable.accept(datosFormulador);
		disable.accept(datosMaquilador);
		disable.accept(usoAutorizado);

		// No sector: everything stays cleared and locked.
		if (value == null) {
			return;
		}


		// Sectors are compared by catalog name, and each branch opens the same fields whose
		// emptiness and length onConfirm checks for that sector.
		if (SubstanceClass.medicine.getName().equals(value.getName())) {
			// Import fields open only for international goods with editable permits, the same
			// condition under which onConfirm requires them.
			permisoImportacion.setEditable(internacional && permisosEditables);
			folioImportacionVucem.setEditable(internacional && permisosEditables);

			denominacionGenerica.setEditable(true);
			denominacionDistintiva.setEditable(true);
			fabricante.setEditable(true);
			fechaCaducidad.setEditable(true);
			lote.setEditable(true);
			formaFarmaceuticaPanel.setEnabled(true);
			condicionEspecialPanel.setEnabled(true);
			registroSanitario.setEditable(true);
		} else if (SubstanceClass.dualUsePrecursors.getName().equals(value.getName())) {
			permisoImportacion.setEditable(internacional && permisosEditables);
			folioImportacionVucem.setEditable(internacional && permisosEditables);

			nombreIngrediente.setEditable(true);
			nombreQuimico.setEditable(true);
			fabricante.setEditable(true);
			fechaCaducidad.setEditable(true);
			lote.setEditable(true);
			formaFarmaceuticaPanel.setEnabled(true);
			condicionEspecialPanel.setEnabled(true);
		} else if (SubstanceClass.psychotropics.getName().equals(value.getName())) {
			permisoImportacion.setEditable(internacional && permisosEditables);

			denominacionGenerica.setEditable(true);
			denominacionDistintiva.setEditable(true);
			fabricante.setEditable(true);
			fechaCaducidad.setEditable(true);
			lote.setEditable(true);
			formaFarmaceuticaPanel.setEnabled(true);
			condicionEspecialPanel.setEnabled(true);
			registroSanitario.setEditable(true);
		} else if (SubstanceClass.toxicSubstances.getName().equals(value.getName())) {
			folioImportacionVucem.setEditable(internacional && permisosEditables);
			empresaImportadora.setEditable(internacional && permisosEditables);

			nombreQuimico.setEditable(true);
			numeroCas.setEditable(true);
		} else {
			// Any sector not matched above lands here and opens the active ingredient, pesticide
			// registry, datosFabricante, datosFormulador, datosMaquilador and usoAutorizado
			// fields.
			folioImportacionVucem.setEditable(internacional && permisosEditables);

			nombreIngrediente.setEditable(true);
			registroSanitarioPlaguicidas.setEditable(true);
			datosFabricante.setEditable(true);
			datosFormulador.setEditable(true);
			datosMaquilador.setEditable(true);
			usoAutorizado.setEditable(true);
		}
	}

	/**
	 * Always clears and locks descripcionMateria first. The OtherMaterial nature unlocks it for
	 * free text. Any other nature copies its catalog description into it, still locked, so
	 * getDescripcionMateria returns that description.
	 */
	private void updateTipoMateriaField() {
		var value = tipoMateriaPanel.getValue();
		descripcionMateria.setEditable(false);
		descripcionMateria.setText(null);
		if (value == null) {
			return;
		}
		if (CargoNatures.OtherMaterial.getName().equals(value.getName())) {
			descripcionMateria.setEditable(true);
		} else {
			descripcionMateria.setText(value.getDescription());
		}

	}

	/**
	 * Fills the dialog from one stored goods line and returns the result of showDialog. Each sync
	 * routine below clears dependent fields, so it runs before those fields are filled. The
	 * listeners wait until the end so that the selections made here do not fire them and wipe
	 * values already loaded.
	 */
	public boolean loadMercancia(CartaPorte30MercanciaExtra mercancia) {
		buildLayout();
		// Mercancía + COFEPRIS
		if (mercancia.getCodigoSat() != null) {
			// The stored key is matched exactly against catalog claves, and an unknown key passes
			// null to select. syncPeligrosoFromProducto is called by hand because its listener is
			// not attached yet; it also sets whether the hazardous combo is editable.
			var productoSat = catalogCache.getProductosServicioCartaPorte().stream()
					.filter(dto -> dto.getClave().equals(mercancia.getCodigoSat())).findFirst().orElse(null);
			productoSatPanel.select(productoSat);
			syncPeligrosoFromProducto();
		}
		if (mercancia.getUnidadSat() != null) {
			// The unit is looked up in the cache's map by clave; an unknown key passes null to
			// select.
			unidadSatPanel.select(catalogCache.getUnidadesMedidaByClave().get(mercancia.getUnidadSat()));
		}
		unidadInterna.setText(mercancia.getUnidad());
		descripcion.setText(mercancia.getDescripcion());
		cantidad.setValue(mercancia.getCantidad());
		// Stored dimensions hold the measures joined by "/" with the unit text appended, the
		// format getDimensiones builds.
		if (mercancia.getDimensiones() != null) {
			var dimensiones = mercancia.getDimensiones();
			String medidas;
			// La unidad va como sufijo de las medidas
			if (mercancia.getDimensiones().endsWith(ConstantsHolder.CM)) {
				// A CM suffix is stripped as two characters; any other text is treated as PLG and
				// loses three, so "30/20/10" followed by the unit gives back "30/20/10".
				unidadDimension.setSelectedItem(ConstantsHolder.CM);
				medidas = StringUtils.substring(dimensiones, 0, dimensiones.length() - 2);
			} else {
				unidadDimension.setSelectedItem(ConstantsHolder.PLG);
				medidas = StringUtils.substring(dimensiones, 0, dimensiones.length() - 3);
			}
			// Called by hand to enable the measure fields for the unit just chosen; with a unit
			// selected it leaves their text alone.
			updateDimensiones();
			// The measures must hold three non-empty parts in largo, alto, ancho order;
			// StringUtils.split skips empty tokens.
			var ms = StringUtils.split(medidas, "/");
			largo.setText(ms[0]);
			alto.setText(ms[1]);
			ancho.setText(ms[2]);
		}
		peso.setValue(mercancia.getPeso());
		valor.setValue(mercancia.getValor());
		moneda.setSelectedItem(mercancia.getMoneda());
		// The stored answer overrides what syncPeligrosoFromProducto picked, while the enabled
		// state set by that sync stays.
		materialPeligrosoCombo.setSelectedItem(mercancia.getMaterialPeligroso());
		// Runs before the SAT keys are selected, because with NO or null it clears both panels.
		updateMaterialPeligrosoFields();
		if (mercancia.getMaterialPeligrosoSat() != null) {
			var materialPeligroso = catalogCache.getMaterialesPeligrosos().stream()
					.filter(dto -> dto.getClave().equals(mercancia.getMaterialPeligrosoSat())).findFirst().orElse(null);
			materialPeligrosoSatPanel.select(materialPeligroso);
		}
		if (mercancia.getEmbalajeSat() != null) {
			embalajeSatPanel.select(PackagingTypeCatalog.packagingCodesSecondary.find(mercancia.getEmbalajeSat()));
		}
		// A null stored sector selects nothing; otherwise the key is resolved through
		// registryB.find.
		sectorCofeprisPanel
				.select(mercancia.getSectorCofepris() == null ? null : SubstanceClass.registryB.find(mercancia.getSectorCofepris()));
		// Must come before every setText of the import and COFEPRIS fields below, since it clears
		// them all; it also decides which of them are editable.
		updateSectorCofeprisFields();
		permisoImportacion.setText(mercancia.getPermisoImportacion());
		folioImportacionVucem.setText(mercancia.getFolioImportacionVucem());
		empresaImportadora.setText(mercancia.getRazonSocialEmpImp());
		// Foreign-trade fields load only for international goods; otherwise the cargo nature is
		// cleared and those widgets are disabled.
		if (internacional) {
			if (mercancia.getFraccionArancelariaSat() != null) {
				var fraccionSat = catalogCache.getFraccionesArancelarias().stream()
						.filter(dto -> dto.getClave().equals(mercancia.getFraccionArancelariaSat())).findFirst()
						.orElse(null);
				fraccionArancelariaPanel.select(fraccionSat);
			}
			uuidComercioExterior.setText(mercancia.getUuidComercioExterior());
			if (mercancia.getTipoMateriaSat() != null) {
				tipoMateriaPanel.select(CargoNatures.listTwo.find(mercancia.getTipoMateriaSat()));
			}
			// Runs before descripcionMateria is filled because it clears that field; the stored
			// description then replaces any catalog text it copied.
			updateTipoMateriaField();
			descripcionMateria.setText(mercancia.getDescripcionMateria());
		} else {
			// Clearing the nature through updateTipoMateriaField also empties descripcionMateria
			// before the foreign-trade widgets are disabled.
			tipoMateriaPanel.select((NamedDescription) null);
			updateTipoMateriaField();
			fraccionArancelariaPanel.setEnabled(false);
			uuidComercioExterior.setEnabled(false);
			tipoMateriaPanel.setEnabled(false);
			descripcionMateria.setEditable(false);
		}
		// setText works on locked fields too, so stored text shows read-only in fields the chosen
		// sector does not open, and the getters still return it.
		nombreIngrediente.setText(mercancia.getNombreIngredienteActivo());
		nombreQuimico.setText(mercancia.getNombreQuimico());
		denominacionGenerica.setText(mercancia.getDenominacionGenericaProd());
		denominacionDistintiva.setText(mercancia.getDenominacionDistintivaProd());
		fabricante.setText(mercancia.getFabricante());
		fechaCaducidad.setLocalDate(mercancia.getFechaCaducidad());
		lote.setText(mercancia.getLoteMedicamento());
		// Combo panels are selected only when a key was stored, so a missing key keeps the reset
		// done by updateSectorCofeprisFields.
		if (mercancia.getFormaFarmaceutica() != null) {
			formaFarmaceuticaPanel.select(PharmaceuticalForms.listTwo.find(mercancia.getFormaFarmaceutica()));
		}
		if (mercancia.getCondicionesEspTransp() != null) {
			condicionEspecialPanel.select(CargoConditions.listTwo.find(mercancia.getCondicionesEspTransp()));
		}
		registroSanitario.setText(mercancia.getRegistroSanitarioFolioAutorizacion());
		numeroCas.setText(mercancia.getNumeroCas());
		registroSanitarioPlaguicidas.setText(mercancia.getNumRegistroSanitarioPlagCofepris());
		datosFabricante.setText(mercancia.getDatosFabricante());
		datosFormulador.setText(mercancia.getDatosFormulador());
		datosMaquilador.setText(mercancia.getDatosMaquilador());
		usoAutorizado.setText(mercancia.getUsoAutorizado());
		// Los listeners se registran después de cargar los valores
		productoSatPanel.addPropertyChangeListener("elemento", evt -> syncPeligrosoFromProducto());
		// These listeners are added on each call, so calling loadMercancia again on the same
		// dialog would attach a second set.
		unidadDimension.addActionListener(evt -> updateDimensiones());
		materialPeligrosoCombo.addActionListener(evt -> updateMaterialPeligrosoFields());
		sectorCofeprisPanel.addPropertyChangeListener("elemento", evt -> updateSectorCofeprisFields());
		tipoMateriaPanel.addPropertyChangeListener("elemento", evt -> updateTipoMateriaField());
		var soloNumerosKeyListener = new SoloNumerosKeyListener();
		largo.addKeyListener(soloNumerosKeyListener);
		alto.addKeyListener(soloNumerosKeyListener);
		ancho.addKeyListener(soloNumerosKeyListener);
		return showDialog();
	}

	// Getters
	public String getClaveProductoSat() {
		// Assumes a product is selected; onConfirm ensures this by resolving the typed text or
		// throwing, so read it only after a successful confirm.
		return productoSatPanel.getValue().getClave();
	}

	public String getClaveUnidadSat() {
		// Same precondition as getClaveProductoSat, ensured by the unit check in onConfirm.
		return unidadSatPanel.getValue().getClave();
	}

	public String getUnidadInterna() {
		// Trims but keeps an empty string, unlike the trimToNull getters further down.
		return unidadInterna.getText().trim();
	}

	public String getDescripcion() {
		// onConfirm rejects an empty result, so only spaces count as missing.
		return descripcion.getText().trim();
	}

	public BigDecimal getCantidad() {
		return NumericUtils.safeBg(cantidad.getValue());
	}

	public String getDimensiones() {
		// Null when no unit is chosen. Otherwise it joins the trimmed measures with "/" and
		// appends the unit; largo 30, alto 20, ancho 10 give "30/20/10" plus the unit text, the
		// format loadMercancia splits.
		if (unidadDimension.getSelectedItem() == null) {
			return null;
		}
		var sb = new StringBuilder();
		sb.append(largo.getText().trim());
		sb.append("/");
		sb.append(alto.getText().trim());
		sb.append("/");
		sb.append(ancho.getText().trim());
		sb.append(unidadDimension.getSelectedItem());
		return sb.toString();
	}

	public BigDecimal getPeso() {
		return NumericUtils.safeBg(peso.getValue());
	}

	public BigDecimal getValor() {
		return NumericUtils.safeBg(valor.getValue());
	}

	public String getMoneda() {
		// Returns a currency code or null, since the combo holds only codes.
		return (String) moneda.getSelectedItem();
	}

	public String getMaterialPeligroso() {
		return (String) materialPeligrosoCombo.getSelectedItem();
	}

	public String getMaterialPeligrosoSat() {
		// The SAT key of the chosen material, or null when none is chosen.
		return materialPeligrosoSatPanel.getValue() != null ? materialPeligrosoSatPanel.getValue().getClave() : null;
	}

	public String getEmbalajeSat() {
		return embalajeSatPanel.getValue() != null ? embalajeSatPanel.getValue().getName() : null;
	}

	public NamedDescription getSectorCofepris() {
		// Returns the whole catalog entry; its name is the sector key compared in onConfirm.
		return sectorCofeprisPanel.getValue();
	}

	public String getPermisoImportacion() {
		// trimToNull turns blank input into null, which is what the required-field checks in
		// onConfirm test for; the other text getters below behave the same way.
		return StringUtils.trimToNull(permisoImportacion.getText());
	}

	public String getFolioImportacionVucem() {
		return StringUtils.trimToNull(folioImportacionVucem.getText());
	}

	public String getEmpresaImportadora() {
		return StringUtils.trimToNull(empresaImportadora.getText());
	}

	public String getFraccionArancelaria() {
		return fraccionArancelariaPanel.getValue() != null ? fraccionArancelariaPanel.getValue().getClave() : null;
	}

	public String getUuidComercioExterior() {
		return StringUtils.trimToNull(uuidComercioExterior.getText());
	}

	public NamedDescription getTipoMateria() {
		return tipoMateriaPanel.getValue();
	}

	public String getDescripcionMateria() {
		// For any nature other than OtherMaterial this returns the catalog description copied by
		// updateTipoMateriaField.
		return StringUtils.trimToNull(descripcionMateria.getText());
	}

	public String getNombreIngrediente() {
		return StringUtils.trimToNull(nombreIngrediente.getText());
	}

	public String getNombreQuimico() {
		return StringUtils.trimToNull(nombreQuimico.getText());
	}

	public String getDenominacionGenerica() {
		return StringUtils.trimToNull(denominacionGenerica.getText());
	}

	public String getDenominacionDistintiva() {
		return StringUtils.trimToNull(denominacionDistintiva.getText());
	}

	public String getFabricante() {
		return StringUtils.trimToNull(fabricante.getText());
	}

	public LocalDate getFechaCaducidad() {
		// Null when no date is set.
		return fechaCaducidad.getLocalDate();
	}

	public String getLote() {
		return StringUtils.trimToNull(lote.getText());
	}

	public String getFormaFarmaceutica() {
		// Returns the entry name as the key, or null when nothing is chosen.
		return formaFarmaceuticaPanel.getValue() != null ? formaFarmaceuticaPanel.getValue().getName() : null;
	}

	public String getCondicionEspecial() {
		return condicionEspecialPanel.getValue() != null ? condicionEspecialPanel.getValue().getName() : null;
	}

	public String getRegistroSanitario() {
		return StringUtils.trimToNull(registroSanitario.getText());
	}

	public String getNumeroCas() {
		return StringUtils.trimToNull(numeroCas.getText());
	}

	public String getRegistroSanitarioPlaguicidas() {
		return StringUtils.trimToNull(registroSanitarioPlaguicidas.getText());
	}

	public String getDatosFabricante() {
		return StringUtils.trimToNull(datosFabricante.getText());
	}

	public String getDatosFormulador() {
		return StringUtils.trimToNull(datosFormulador.getText());
	}

	public String getDatosMaquilador() {
		return StringUtils.trimToNull(datosMaquilador.getText());
	}

	public String getUsoAutorizado() {
		return StringUtils.trimToNull(usoAutorizado.getText());
	}

	/**
	 * Checks the form in a fixed order and throws a RuntimeException with a Spanish message at the
	 * first rule that fails; returning normally means every rule held. It may also select the
	 * product and the unit when their typed text is an exact catalog key.
	 */
	@Override
	public void onConfirm() {
		// A product that was typed but not picked from the list is accepted when the text equals a
		// catalog clave exactly. It is then selected so the getters can read it; any other text is
		// reported as missing.
		if (productoSatPanel.getValue() == null) {
			var codigo = productoSatPanel.getText();
			var producto = catalogCache.getProductosServicioCartaPorte().stream()
					.filter(dto -> codigo.equals(dto.getClave())).findFirst().orElse(null);
			if (producto == null) {
				throw new RuntimeException("La clave del producto para carta porte del SAT es requerida");
			}
			productoSatPanel.select(producto);
		}
		// Same fallback for the unit, using the map keyed by clave.
		if (unidadSatPanel.getValue() == null) {
			var codigo = unidadSatPanel.getText();
			if (!catalogCache.getUnidadesMedidaByClave().containsKey(codigo)) {
				throw new RuntimeException("La clave la unidad SAT es requerida");
			}
			unidadSatPanel.select(catalogCache.getUnidadesMedidaByClave().get(codigo));
		}
		// getDescripcion trims, so text made only of spaces counts as empty.
		if (getDescripcion().length() == 0) {
			throw new RuntimeException("La descripcion es requerida");
		}
		// Zero and negative quantities are rejected.
		if (NumericUtils.lteZero(getCantidad())) {
			throw new RuntimeException("La cantidad no puede ser negativa ni cero");
		}
		// Measures are checked only when a unit is chosen; any part that parseIntOrZero turns into
		// 0 fails, so measures 30, 0, 10 fail on alto.
		if (unidadDimension.getSelectedItem() != null) {
			var largoValor = CfdiReportUtils.parseIntOrZero(largo.getText().trim());
			var altoValor = CfdiReportUtils.parseIntOrZero(alto.getText().trim());
			var anchoValor = CfdiReportUtils.parseIntOrZero(ancho.getText().trim());
			if ((largoValor == 0) || (altoValor == 0) || (anchoValor == 0)) {
				throw new RuntimeException("Algun dato de la dimensión es incorrecto");
			}
		}
		if (NumericUtils.lteZero(getPeso())) {
			throw new RuntimeException("El peso en kilogramos no puede ser negativo ni cero");
		}
		// A currency is needed only when the value is above zero; a zero value needs none.
		if (NumericUtils.gtZero(getValor()) && (moneda.getSelectedItem() == null)) {
			throw new RuntimeException("Indique una moneda cuando el valor es mayor que cero");
		}
		// With SI, both the hazardous-material key and the packaging key must be chosen;
		// updateMaterialPeligrosoFields keeps them empty for any other answer.
		if (ConstantsHolder.SI.equals(materialPeligrosoCombo.getSelectedItem())
				&& (materialPeligrosoSatPanel.getValue() == null)) {
			throw new RuntimeException("El código de material peligroso es requerido");
		}
		if (ConstantsHolder.SI.equals(materialPeligrosoCombo.getSelectedItem())
				&& (embalajeSatPanel.getValue() == null)) {
			throw new RuntimeException("El código de embalaje es requerido");
		}

		var sectorCofepris = getSectorCofepris();
		// Sector rules apply only when a sector is chosen, and sector keys are compared by catalog
		// name.
		if (sectorCofepris != null) {
			var cofeprisClave = sectorCofepris.getName();
			var permiso = getPermisoImportacion();
			var vucem = getFolioImportacionVucem();
			var importadora = getEmpresaImportadora();
			// Import data is required only when it was editable, that is for international goods
			// with editable permits. Permit folio applies to medicine, dual-use precursors and
			// psychotropics. VUCEM folio applies to every class except psychotropics. The
			// importing company applies to toxic substances.
			if (internacional && permisosEditables) {
				// Worked case: an international medicine line with editable permits needs the
				// permit folio and the VUCEM folio, but not the importing company.
				if (SubstanceClass.medicine.getName().equals(cofeprisClave)
						|| SubstanceClass.dualUsePrecursors.getName().equals(cofeprisClave)
						|| SubstanceClass.psychotropics.getName().equals(cofeprisClave)) {
					if (permiso == null) {
						throw new RuntimeException("El folio del permiso de importación es requerido");
					}
				}
				if (SubstanceClass.medicine.getName().equals(cofeprisClave)
						|| SubstanceClass.dualUsePrecursors.getName().equals(cofeprisClave)
						|| SubstanceClass.toxicSubstances.getName().equals(cofeprisClave)
						|| !SubstanceClass.psychotropics.getName().equals(cofeprisClave)) {
					if (vucem == null) {
						throw new RuntimeException("El folio de importación VUCEM es requerido");
					}
				}
				if (SubstanceClass.toxicSubstances.getName().equals(cofeprisClave)) {
					if (importadora == null) {
						throw new RuntimeException("La empresa importadora es requerida");
					}
				}
			}
			// Every value is read through the getters, so blank text fields arrive as null and
			// lengths count trimmed text.
			var ingrediente = getNombreIngrediente();
			var quimico = getNombreQuimico();
			var generica = getDenominacionGenerica();
			var distintiva = getDenominacionDistintiva();
			var fabricanteTxt = getFabricante();
			var caducidad = getFechaCaducidad();
			var loteTxt = getLote();
			var formaFarma = getFormaFarmaceutica();
			var condicionEsp = getCondicionEspecial();
			var registroSan = getRegistroSanitario();
			var cas = getNumeroCas();
			var regPlag = getRegistroSanitarioPlaguicidas();
			var datosFab = getDatosFabricante();
			var datosForm = getDatosFormulador();
			var datosMaq = getDatosMaquilador();
			var usoAut = getUsoAutorizado();

			// Medicine and psychotropics share one rule set. Each text check rejects both null and
			// text longer than its limit, so a 51-character generic name fails.
			if (SubstanceClass.medicine.getName().equals(cofeprisClave)
					|| SubstanceClass.psychotropics.getName().equals(cofeprisClave)) {
				if ((generica == null) || (generica.length() > 50)) {
					throw new RuntimeException("La denominación genérica está vacía o es mayor de 50 caracteres");
				}
				if ((distintiva == null) || (distintiva.length() > 50)) {
					throw new RuntimeException("La denominación distintiva está vacía o es mayor de 50 caracteres");
				}
				if ((fabricanteTxt == null) || (fabricanteTxt.length() > 240)) {
					throw new RuntimeException("El nombre del fabricante está vacío o es mayor de 240 caracteres");
				}
				if (caducidad == null) {
					throw new RuntimeException("La fecha de caducidad es requerida");
				}
				if ((loteTxt == null) || (loteTxt.length() > 10)) {
					throw new RuntimeException("El lote está vacío o es mayor de 10 caracteres");
				}
				if (formaFarma == null) {
					throw new RuntimeException("La forma farmacéutica es requerida");
				}
				if (condicionEsp == null) {
					throw new RuntimeException("Las condiciones especiales son requeridas");
				}
				if ((registroSan == null) || (registroSan.length() > 15)) {
					throw new RuntimeException("El registro sanitario está vacío o es mayor de 15 caracteres");
				}
			} else if (SubstanceClass.dualUsePrecursors.getName().equals(cofeprisClave)) {
				// Dual-use precursors need the active ingredient and chemical name instead of the
				// two denominations, and have no sanitary-registry check.
				if ((ingrediente == null) || (ingrediente.length() > 1000)) {
					throw new RuntimeException("El nombre del ingrediente activo está vacío o es mayor de 1000 caracteres");
				}
				if ((quimico == null) || (quimico.length() > 150)) {
					throw new RuntimeException("El nombre químico está vacía o es mayor de 150 caracteres");
				}
				if ((fabricanteTxt == null) || (fabricanteTxt.length() > 240)) {
					throw new RuntimeException("El nombre del fabricante está vacío o es mayor de 240 caracteres");
				}
				if (caducidad == null) {
					throw new RuntimeException("La fecha de caducidad es requerida");
				}
				if ((loteTxt == null) || (loteTxt.length() > 10)) {
					throw new RuntimeException("El lote está vacío o es mayor de 10 caracteres");
				}
				if (formaFarma == null) {
					throw new RuntimeException("La forma farmacéutica es requerida");
				}
				if (condicionEsp == null) {
					throw new RuntimeException("Las condiciones especiales son requeridas");
				}
			} else if (SubstanceClass.toxicSubstances.getName().equals(cofeprisClave)) {
				// Toxic substances need only the chemical name and the CAS number.
				if ((quimico == null) || (quimico.length() > 150)) {
					throw new RuntimeException("El nombre químico está vacía o es mayor de 150 caracteres");
				}
				if ((cas == null) || (cas.length() > 15)) {
					throw new RuntimeException("El numero CAS está vacío o es mayor de 15 caracteres");
				}
			} else {
				// Every sector not matched above gets these rules, matching the fields the final
				// branch of updateSectorCofeprisFields opens.
				if ((ingrediente == null) || (ingrediente.length() > 1000)) {
					throw new RuntimeException("El nombre del ingrediente activo está vacío o es mayor de 1000 caracteres");
				}
				if ((regPlag == null) || (regPlag.length() > 60)) {
					throw new RuntimeException("El registro sanitario para plaguicidas está vacío o es mayor de 60 caracteres");
				}
				if ((datosFab == null) || (datosFab.length() > 600)) {
					throw new RuntimeException("Los datos del fabricante están vacíos o es mayor de 600 caracteres");
				}
				if ((datosForm == null) || (datosForm.length() > 600)) {
					throw new RuntimeException("Los datos del formulador están vacíos o es mayor de 600 caracteres");
				}
				if ((datosMaq == null) || (datosMaq.length() > 600)) {
					throw new RuntimeException("Los datos del maquilador están vacíos o es mayor de 600 caracteres");
				}
				if ((usoAut == null) || (usoAut.length() > 1000)) {
					throw new RuntimeException("El uso autorizado está vacío o es mayor de 1000 caracteres");
				}
			}
		}

		// Foreign-trade checks run only for international goods.
		if (internacional) {
			// The tariff fraction is required only when tipoOperacion equals 3; for other values
			// it may stay empty.
			if ((tipoOperacion == 3) && (fraccionArancelariaPanel.getValue() == null)) {
				throw new RuntimeException("La fracción arancelaria es requerida cuando es internacional");
			}
			String uuid = getUuidComercioExterior();
			// The UUID is optional but, when present, must pass RfcValidator.isValidUuid.
			if ((uuid != null) && !RfcValidator.isValidUuid(uuid)) {
				throw new RuntimeException("El UUID de comercio exterior tiene un formato inválido");
			}
			var tipoMat = getTipoMateria();
			String descMat = getDescripcionMateria();
			if (tipoMat == null) {
				throw new RuntimeException("El tipo de materia es requerido cuando es internacional");
			}
			// Only the OtherMaterial nature needs typed text; for the others
			// updateTipoMateriaField already filled the description from the catalog.
			if (CargoNatures.OtherMaterial.getName().equals(tipoMat.getName()) && (descMat == null)) {
				throw new RuntimeException("La descripción del tipo de materia es requerida");
			}
		}
	}
}
