/*
 * Collects the data of one shipment item for a Carta Porte in a modal form, then hands it back
 * through plain getters. createContent builds every widget and wires the listeners that keep
 * dependent fields in step: the product drives the hazardous combo, the hazardous combo drives the
 * material and packaging pickers, and the dimension unit drives the three measure fields.
 * loadFromExtra fills the widgets from a stored CartaPorte20MercanciaExtra and opens the dialog.
 * onConfirm validates the input by throwing a RuntimeException with a Spanish message. The
 * internacional and importacion flags come from the constructor and only add required-field checks
 * in onConfirm.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20MercanciaExtra;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.catalog.PackagingTypeCatalog;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Dialog for adding/editing shipment items (mercancias) in a Carta Porte CFDI.
 * Contains fields for product identification, quantity, weight, dimensions,
 * hazardous material information, and customs data for international shipments.
 */
public class MercanciaDialog extends FormDialog {

    CatalogCache catalogos; // reference data for SAT and internal catalogs
    boolean internacional;  // true if shipment crosses borders internationally
    boolean importacion;    // true if shipment is an import

    AutoCompletePanel<ProductoServicioCartaPorteSatDto> productoSatPicker;
    AutoCompletePanel<UnidadMedidaSatDto> unidadSatPicker;
    JTextField unidadInterna;
    JTextField descripcion;
    BigDecimalTextField cantidad;
    JTextField largo;
    JTextField alto;
    JTextField ancho;
    JComboBox unidadDimension;
    BigDecimalTextField peso;
    BigDecimalTextField valor;
    JComboBox moneda;
    JComboBox esPeligroso;
    AutoCompletePanel<MaterialPeligrosoSatDto> materialPeligrosoPicker;
    AutoCompletePanel<NamedDescription> embalajePicker;
    AutoCompletePanel<FraccionArancelariaSatDto> fraccionPicker;

    JFormattedTextField pedimento1;
    JFormattedTextField pedimento2;
    JFormattedTextField pedimento3;

    /**
     * Constructor.
     *
     * @param owner parent window
     * @param catalogos cached SAT catalogs
     * @param bands left=international, right=importacion
     */
    public MercanciaDialog(Window owner, CatalogCache catalogos, Pair<Boolean, Boolean> bands) {
        super(owner);
        this.catalogos = catalogos;
        // The left flag later makes the tariff fraction required in onConfirm, and the right flag
        // makes at least one pedimento required.
        this.internacional = bands.getLeft();
        this.importacion = bands.getRight();

        this.setTitle("Mercancía");
        this.setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected JComponent createContent() {
        // Each AutoCompletePanel takes the item class, the catalog list, the columns shown in its
        // search table, and a lambda that renders the selected item as "clave - text".
        this.productoSatPicker = new AutoCompletePanel<>(
                ProductoServicioCartaPorteSatDto.class,
                catalogos.getProductosServicioCartaPorte(),
                new PojoColumn[]{
                        new DefaultPojoColumn("clave", "Clave").setSize("100"),
                        new DefaultPojoColumn("descripcion", "Descripción").setSize("500"),
                        new DefaultPojoColumn("peligroso", "Peligroso").setSize("80"),
                        new DefaultPojoColumn("similares", "Similares").setSize("200")

                },
                (m) -> m.getClave() + " - " + m.getDescripcion());

        this.unidadSatPicker = new AutoCompletePanel<>(
                UnidadMedidaSatDto.class,
                catalogos.getUnidadesMedida(),
                new PojoColumn[]{
                        new DefaultPojoColumn("clave", "Clave").setSize("50"),
                        new DefaultPojoColumn("nombre", "Nombre").setSize("150"),
                        new DefaultPojoColumn("descripcion", "Descripción").setSize("500")
                },
                (m) -> m.getClave() + " - " + m.getNombre());

        //@formatter:off
		this.unidadInterna  = GuiUtils.createTextField();
		this.descripcion    = GuiUtils.createTextField();
		this.cantidad       = GuiUtils.createBigDecimal(10,6,FormatUtils.MillionFormatSixDigits);
		this.largo          = GuiUtils.createTextField();
		this.alto           = GuiUtils.createTextField();
		this.ancho          = GuiUtils.createTextField();
		// The leading null entry means "no dimensions". updateDimensionFields, getDimensiones and
		// onConfirm all treat a null selection as dimensions being absent.
		this.unidadDimension= GuiUtils.createComboBox(CollectionUtils.toList(null, ConstantsHolder.CM, ConstantsHolder.PLG));
		this.peso           = GuiUtils.createBigDecimal(10,3,FormatUtils.MillionFormatSixDigits); 
		this.valor          = GuiUtils.createBigDecimal();
		this.moneda         = GuiUtils.createComboBox(catalogos.getMonedasValidas().stream().map(x -> x.getCodigo()).collect(Collectors.toList()));
		// Holds null, NO or SI. updatePeligroso sets it from the product, and updateMaterialFields
		// reads it to enable or clear the hazardous pickers.
		this.esPeligroso    = GuiUtils.createComboBox(CollectionUtils.toList(null, ConstantsHolder.NO, ConstantsHolder.SI));

		this.materialPeligrosoPicker= 
			new AutoCompletePanel<>(	
				MaterialPeligrosoSatDto.class, 
				catalogos.getMaterialesPeligrosos(), 
				new PojoColumn[] {
						new DefaultPojoColumn("clave","Clave").setSize("80"),
						new DefaultPojoColumn("descripcion","Descripción").setSize("400"),
						new DefaultPojoColumn("clase","Clase").setSize("80"),
						new DefaultPojoColumn("nombreTecnico","Nombre Técnico").setSize("150")

					},	
					(m) -> m.getClave() + " - " + m.getDescripcion());
		
		// Unlike the other pickers, this list comes from the static PackagingTypeCatalog and not
		// from catalogos. Items are identified by name, which is what getClaveEmbalaje returns and
		// what loadFromExtra looks up with findByCode.
		this.embalajePicker= new AutoCompletePanel<>(NamedDescription.class, 
				PackagingTypeCatalog.packagingCodesSecondary.getItems(), 
				new PojoColumn[] {
						new DefaultPojoColumn("name","Clave").setSize("80"),
						new DefaultPojoColumn("description","Descripción").setSize("500")
					},	
					(m) -> m.getName() + " - " + m.getDescription());

		this.fraccionPicker= 
				new AutoCompletePanel<>(
					FraccionArancelariaSatDto.class, 
					catalogos.getFraccionesArancelarias(), 
					new PojoColumn[] {
							new DefaultPojoColumn("clave","Clave").setSize("100"),
							new DefaultPojoColumn("descripcion","Descripción").setSize("500"),
							new DefaultPojoColumn("umt","UMT").setSize("80")

					},	
					(m) -> m.getClave() + " - " + m.getDescripcion());

		
		// The mask accepts digits only, in groups of 2, 2, 4 and 7, separated by two spaces.
		// Unfilled positions show '_', which onConfirm strips before validating.
		final MaskFormatter pedimentoFormatter;
		try {
			pedimentoFormatter = new MaskFormatter("##  ##  ####  #######");
			pedimentoFormatter.setPlaceholderCharacter('_');
		}
		catch (ParseException e) {
			// The mask is a constant, so a ParseException here can only come from the mask text
			// itself and is rethrown unchecked.
			throw new RuntimeException (e);
		}
		
		this.pedimento1 = new JFormattedTextField(pedimentoFormatter);
		this.pedimento1.setFocusLostBehavior(JFormattedTextField.COMMIT);

		this.pedimento2 = new JFormattedTextField(pedimentoFormatter);
		this.pedimento3 = new JFormattedTextField(pedimentoFormatter);
		

		this.cantidad.setHorizontalAlignment(SwingConstants.RIGHT);
		this.peso.setHorizontalAlignment(SwingConstants.RIGHT);
		this.valor.setHorizontalAlignment(SwingConstants.RIGHT);

		
		// Sub-panel layout: the unit combo, three fixed 50-pixel columns for largo, alto and
		// ancho, then the hint label, all in one row.
		JPanel panel= new JPanel(new MigLayout("insets 0", "[]5[50!]5[50!]5[50!]5[]"));
		panel.add(this.unidadDimension,"growx");
		panel.add(this.largo,"growx");
		panel.add(this.alto,"growx");
		panel.add(this.ancho,"growx");
		panel.add(GuiUtils.createSimpleLabel("(largo/alto/ancho)"));

		// A read-only help text that sits beside the three pedimento fields.
		JTextArea area= GuiUtils.createTextArea();
		area.setText("(Se compone de los últimos 2 digitos del año de validación, 2 dígitos de la aduana de despacho, 4 dígitos del número de patente, 1 dígito del último número del año en curso salvo que se trate de un pedimento consolidado iniciado en el año inmediato anterior o del pedimento original de una rectificación, y 6 dígitos de la numeración progresiva por aduana)");
		area.setEditable(false);
		
		// Column 0 holds the labels, columns 1 and 2 are fixed at 150 pixels, and column 3 grows.
		// Most pickers use "span" to take the remaining columns of their row.
		JPanel parent= new JPanel(new MigLayout("insets 10", "[]5[150!]2[150!]2[300,fill,grow]"));
		
		parent.add(GuiUtils.createBoldLabel("Clave Producto SAT (*)"), "right");
		parent.add(this.productoSatPicker, "span, growx, wrap");
		
		parent.add(GuiUtils.createBoldLabel("Clave Unidad SAT (*)"), "right");
		parent.add(this.unidadSatPicker, "span 2, growx, wrap");
		
		
		parent.add(GuiUtils.createSimpleLabel("Unidad Interna"), "right");
		parent.add(this.unidadInterna, "growx, wrap");

		parent.add(GuiUtils.createBoldLabel("Descripción (*)"), "right");
		parent.add(this.descripcion, "span, growx, wrap");

		parent.add(GuiUtils.createBoldLabel("Cantidad (*)"), "right");
		parent.add(this.cantidad, "growx, wrap");

		parent.add(GuiUtils.createSimpleLabel("Dimensiones"), "right");
		parent.add(panel, "span, al l, wrap");
		
		parent.add(GuiUtils.createBoldLabel("Peso en KG (*)"), "right");
		parent.add(this.peso, "growx, wrap");

		parent.add(GuiUtils.createSimpleLabel("Valor"), "right");
		parent.add(this.valor, "growx, wrap");

		parent.add(GuiUtils.createSimpleLabel("Moneda"), "right");
		parent.add(this.moneda, "growx, wrap");	
		
		parent.add(GuiUtils.createSimpleLabel("¿El material es peligroso?"), "right");
		parent.add(this.esPeligroso, "growx, wrap");

		parent.add(GuiUtils.createSimpleLabel("Material Peligroso SAT"), "right");
		parent.add(this.materialPeligrosoPicker, "span, growx, wrap");

		parent.add(GuiUtils.createSimpleLabel("Embalaje SAT"), "right");
		parent.add(this.embalajePicker, "span, growx, wrap");

		parent.add(GuiUtils.createSimpleLabel("Fracción Arancelaria SAT"), "right");
		parent.add(this.fraccionPicker, "span, growx, wrap 15");

		parent.add(GuiUtils.createSimpleLabel("Pedimentos"), "right");
		parent.add(this.pedimento1, "growx");
		// The help area spans two columns and three rows, so it takes columns 2–3 of all three
		// pedimento rows.
		parent.add(new JScrollPane(area), "spanx 2, spany 3, grow, wrap 10");
		
		// "skip 1" leaves the label column empty, so pedimento2 and pedimento3 line up under
		// pedimento1 in column 1.
		parent.add(this.pedimento2, "skip 1, growx, wrap 10");
		parent.add(this.pedimento3, "skip 1, growx, wrap 15");
		
		parent.add(this.getAcceptCancelPanel(), "span, growx 0, al c");

		this.addWindowListener(new DialogActivationListener(this));
		
		// Enter moves focus in the visual top-to-bottom order. Pickers are chained through their
		// search fields, and the chain ends on the accept button.
		this.bindEnterNavigation(this.productoSatPicker.getSearchField(), this.unidadSatPicker.getSearchField());
		this.bindEnterNavigation(this.unidadSatPicker.getSearchField(), this.unidadInterna);
		this.bindEnterNavigation(this.unidadInterna , this.descripcion);
		this.bindEnterNavigation(this.descripcion, this.cantidad);
		this.bindEnterNavigation(this.cantidad, this.unidadDimension);
		this.bindEnterNavigation(this.unidadDimension, this.largo);
		this.bindEnterNavigation(this.largo, this.alto);
		this.bindEnterNavigation(this.alto, this.ancho);
		this.bindEnterNavigation(this.ancho, this.peso);
		this.bindEnterNavigation(this.peso, this.valor);
		this.bindEnterNavigation(this.valor, this.moneda);
		this.bindEnterNavigation(this.moneda, this.esPeligroso);
		this.bindEnterNavigation(this.esPeligroso, this.materialPeligrosoPicker.getSearchField());
		this.bindEnterNavigation(this.materialPeligrosoPicker.getSearchField(), this.embalajePicker.getSearchField());
		this.bindEnterNavigation(this.embalajePicker.getSearchField(), this.fraccionPicker.getSearchField());
		this.bindEnterNavigation(this.fraccionPicker.getSearchField(), this.pedimento1);
		this.bindEnterNavigation(this.pedimento1, this.pedimento2);
		this.bindEnterNavigation(this.pedimento2, this.pedimento3);
		this.bindEnterNavigation(this.pedimento3, this.getAcceptButton());
		
		// Changing the product re-derives the hazardous flag, which cascades into the material and
		// packaging pickers through updatePeligroso.
		this.productoSatPicker.addPropertyChangeListener("elemento", (x) -> this.updatePeligroso());
		this.unidadDimension.addActionListener((x) -> this.updateDimensionFields());
		this.esPeligroso.addActionListener((x) -> this.updateMaterialFields());
		
		// These calls bring the dependent widgets into a consistent starting state: with no
		// product and no unit, the hazardous combo and the dimension fields start disabled.
		// updatePeligroso already calls updateMaterialFields, so no separate call is needed.
		this.updatePeligroso();
		this.updateDimensionFields();
		
		// One listener instance is shared by the three dimension fields, whose text onConfirm
		// later parses as integers.
		var sln = new SoloNumerosKeyListener();
		this.largo.addKeyListener(sln);
		this.alto.addKeyListener(sln);
		this.ancho.addKeyListener(sln);
		
		return parent;
	}
	//@formatter:on

    final void focusProductoSat() {
        this.productoSatPicker.getSearchField().requestFocus();
    }

    /**
     * Maps the product's peligroso text to the combo. Null product or "0" gives null, "1" gives
     * SI, and any other value gives NO. For example, a value containing both digits such as "0,1"
     * lands on NO but leaves the combo enabled for the user to choose.
     */
    private void updatePeligroso() {
        var productoSat = this.productoSatPicker.getValue();

        //@formatter:off
		if (productoSat == null || "0".equals(productoSat.getPeligroso()) )
			this.esPeligroso.setSelectedItem(null);
		else
		if ("1".equals(productoSat.getPeligroso()))
			this.esPeligroso.setSelectedItem(ConstantsHolder.SI);
		else
			this.esPeligroso.setSelectedItem(ConstantsHolder.NO);
		
		// The user may change the flag only when the product's value contains both "0" and "1".
		// For "0" or "1" alone, the derived value is fixed and the combo stays disabled.
		this.esPeligroso.setEnabled( productoSat != null &&
				productoSat.getPeligroso().contains("0") && 
				productoSat.getPeligroso().contains("1"));
		
		//@formatter:on
        this.updateMaterialFields();
    }

    /**
     * With no unit selected, the three measure fields are emptied and disabled. This keeps
     * getDimensiones and onConfirm from seeing stale numbers.
     */
    private void updateDimensionFields() {
        var unidad = this.unidadDimension.getSelectedItem();

        if (unidad == null) {
            this.largo.setText(null);
            this.alto.setText(null);
            this.ancho.setText(null);
        }

        this.largo.setEnabled(unidad != null);
        this.alto.setEnabled(unidad != null);
        this.ancho.setEnabled(unidad != null);
    }

    //@formatter:off
	
	private void updateMaterialFields() {
		// Only an explicit SI keeps the hazardous pickers enabled. Null or NO also clears their
		// selection, so getClaveMaterialPeligroso and getClaveEmbalaje then return null.
		if (this.esPeligroso.getSelectedItem()== null || ConstantsHolder.NO.equals(this.esPeligroso.getSelectedItem())) {
			this.materialPeligrosoPicker.select((MaterialPeligrosoSatDto)null);
			this.embalajePicker.select((NamedDescription)null);
		}
		
		this.materialPeligrosoPicker.setEnabled(
				ConstantsHolder.SI.equals(this.esPeligroso.getSelectedItem()));
	
		this.embalajePicker.setEnabled(
				ConstantsHolder.SI.equals(this.esPeligroso.getSelectedItem()));
		
	}
	
	/**
	 * Copies every stored value into the widgets, then opens the dialog and returns whatever
	 * showDialog returns. The order matters because several setters trigger listeners that clear
	 * or overwrite other fields.
	 */
	@SuppressWarnings("unchecked")
	public boolean loadFromExtra( CartaPorte20MercanciaExtra mercancia) {
		// Called first, since every widget field used below is only assigned during content
		// creation.
		this.buildLayout();
		
		// clave sat producto
		if (mercancia.getCodigoSat() != null) {
			// A code missing from the catalog yields null, so the picker is simply left without a
			// selection.
			var producto = catalogos.getProductosServicioCartaPorte().stream().filter(x -> x.getClave().equals(mercancia.getCodigoSat())).findFirst().orElse(null);
			this.productoSatPicker.select(producto);
			// Re-derives the hazardous combo from the loaded product. The stored flag set further
			// down then overrides that derived value.
			this.updatePeligroso();
		}
	
		// unidad sat
		if (mercancia.getUnidadSat() != null)
			this.unidadSatPicker.select(catalogos.getUnidadesMedidaByClave().get(mercancia.getUnidadSat()));
		
		// unidad interna
		this.unidadInterna.setText(mercancia.getUnidad());
		
		// description
		this.descripcion.setText(mercancia.getDescripcion());
		
		// cantidad
		this.cantidad.setValue(mercancia.getCantidad());

		// dimensiones
		if (mercancia.getDimensiones() != null) {
			// largo/alto/ancho followed by the unit
			String dimensiones = mercancia.getDimensiones(), medidas;
			// The stored text is largo/alto/ancho followed by the unit, as built by
			// getDimensiones. The CM branch drops the last two characters, and any other suffix is
			// treated as PLG and drops three.
			if (mercancia.getDimensiones().endsWith(ConstantsHolder.CM)) {
				this.unidadDimension.setSelectedItem(ConstantsHolder.CM);
				medidas = StringUtils.substring(dimensiones, 0, dimensiones.length()-2);
			} else {
				this.unidadDimension.setSelectedItem(ConstantsHolder.PLG);
				medidas = StringUtils.substring(dimensiones, 0, dimensiones.length()-3);
			}
			
			// Runs after the unit is set, so the three measure fields are enabled and not cleared
			// before their text is filled.
			this.updateDimensionFields();

			// Splits on "/" into largo, alto and ancho, in the same order getDimensiones joins
			// them.
			var partes = StringUtils.split(medidas, "/");
			
			this.largo.setText(partes[0]);
			this.alto.setText(partes[1]);
			this.ancho.setText(partes[2]);
			
		}
		
		//peso
		this.peso.setValue(mercancia.getPeso());
		
		// valor
		this.valor.setValue(mercancia.getValor());
		
		//moneda
		this.moneda.setSelectedItem(mercancia.getMoneda());
		
		// es peligroso
		this.esPeligroso.setSelectedItem(mercancia.getMaterialPeligroso());
		// Must run before the material and packaging selections below. When the stored flag is not
		// SI, this call clears and disables those pickers, and doing it afterwards would wipe the
		// loaded codes.
		this.updateMaterialFields();

		// material peligroso
		if (mercancia.getMaterialPeligrosoSat() != null) {
			// Each catalog lookup falls back to null when the stored code is not found, leaving
			// that picker unselected.
			var materialPeligroso = catalogos.getMaterialesPeligrosos().stream().filter(x -> x.getClave().equals(mercancia.getMaterialPeligrosoSat())).findFirst().orElse(null);
			this.materialPeligrosoPicker.select(materialPeligroso);
		}
		
		// embalaje sat
		if (mercancia.getEmbalajeSat() != null) {
			this.embalajePicker.select(PackagingTypeCatalog.packagingCodesSecondary.findByCode(mercancia.getEmbalajeSat()));
		}
		
		if (mercancia.getFraccionArancelariaSat() != null) {
			var fraccion = catalogos.getFraccionesArancelarias().stream().filter(x -> x.getClave().equals(mercancia.getFraccionArancelariaSat())).findFirst().orElse(null);
			this.fraccionPicker.select(fraccion);
		}
		
		// Up to three stored pedimentos fill the fields in order, and any beyond the third are
		// ignored.
		if (mercancia.getPedimentos() != null && mercancia.getPedimentos().size() > 0) {
			pedimento1.setValue(mercancia.getPedimentos().get(0));
			if (mercancia.getPedimentos().size() > 1) {
				pedimento2.setValue(mercancia.getPedimentos().get(1));
			}
			if (mercancia.getPedimentos().size() > 2) {
				pedimento3.setValue(mercancia.getPedimentos().get(2));
			}
		}

		return this.showDialog();
	}

	//@formatter:on
	public String getClaveProductoSat() { return this.productoSatPicker.getValue().getClave(); }
	/**
	 * These return the selected catalog keys without a null check. They depend on onConfirm having
	 * ensured that both pickers hold a value.
	 */
	public String getClaveUnidadSat() { return this.unidadSatPicker.getValue().getClave(); }
	public String getUnidadInterna() { return this.unidadInterna.getText().trim(); }
	public String getDescripcion() { return this.descripcion.getText().trim(); }
	/**
	 * The field value is cast to BigDecimal and passed through NumericUtils.safeBg. The weight and
	 * value getters follow the same pattern.
	 */
	public BigDecimal getCantidad() { return NumericUtils.safeBg( (BigDecimal)this.cantidad.getValue() ); } 
	/**
	 * Returns null when no unit is chosen. Otherwise it joins the trimmed measures and appends the
	 * unit, for example largo 10, alto 20, ancho 30 gives "10/20/30" followed by the unit text.
	 * loadFromExtra parses exactly this shape.
	 */
	public String getDimensiones() { 
		if (this.unidadDimension.getSelectedItem() == null)
			return null;
		
		StringBuilder builder= new StringBuilder();
		builder.append(this.largo.getText().trim());
		builder.append("/");
		builder.append(this.alto.getText().trim());
		builder.append("/");
		builder.append(this.ancho.getText().trim());
		builder.append(this.unidadDimension.getSelectedItem());

		return builder.toString();
	}
	public BigDecimal getPeso() {   return NumericUtils.safeBg((BigDecimal)this.peso.getValue()); }
	public BigDecimal getValor() { return NumericUtils.safeBg((BigDecimal)this.valor.getValue());	}
	public String getMoneda() { return (String)this.moneda.getSelectedItem(); }
	public String getMaterialPeligroso() { return (String)this.esPeligroso.getSelectedItem(); }
	/**
	 * The optional pickers return null when nothing is selected, which is always the case for
	 * material and packaging when the item is not hazardous.
	 */
	public String getClaveMaterialPeligroso() { return this.materialPeligrosoPicker.getValue() != null ? this.materialPeligrosoPicker.getValue().getClave() : null; }
	public String getClaveEmbalaje() {return this.embalajePicker.getValue() != null ? this.embalajePicker.getValue().getName() : null; }
	public String getClaveFraccion() { return this.fraccionPicker.getValue() != null ? this.fraccionPicker.getValue().getClave() : null; }

	/**
	 * Adds each field whose committed value is non-blank after trimming, keeping field order. When
	 * all three are blank it returns null instead of an empty list.
	 */
	public List<String> getPedimentos () {
		List<String> parent= new ArrayList<>();
		
		if (Optional.ofNullable((String)this.pedimento1.getValue()).orElse("").trim().length() > 0)
			parent.add(this.pedimento1.getValue().toString());

		if (Optional.ofNullable((String)this.pedimento2.getValue()).orElse("").trim().length() > 0)
			parent.add(this.pedimento2.getValue().toString());
			
		if (Optional.ofNullable((String)this.pedimento3.getValue()).orElse("").trim().length() > 0)
			parent.add(this.pedimento3.getValue().toString());
		
		return parent.size() == 0 ? null : parent;
	}

	/**
	 * Checks run top to bottom and stop at the first failing rule. Each failure throws a
	 * RuntimeException whose message is meant for the user.
	 */
	@Override
	public void onConfirm () {
		// If nothing was picked, text typed into the picker is accepted when it exactly equals a
		// catalog clave, and that item is then selected. This guarantees getClaveProductoSat has a
		// value afterwards.
		if (this.productoSatPicker.getValue() == null) {
			var clave = this.productoSatPicker.getText();
			var producto = catalogos.getProductosServicioCartaPorte().stream().filter(x -> clave.equals(x.getClave())).findFirst().orElse(null);
			if (producto == null)
				throw new RuntimeException("La clave del producto para carta porte del SAT es requerida");
			this.productoSatPicker.select(producto);
		}

		// The same fallback applies to the unit, using the map keyed by clave. An unknown typed
		// code is rejected.
		if (this.unidadSatPicker.getValue() == null) {
			var claveU= unidadSatPicker.getText();
			if (!catalogos.getUnidadesMedidaByClave().containsKey(claveU))
				throw new RuntimeException("La clave la unidad SAT es requerida");
			
			this.unidadSatPicker.select(catalogos.getUnidadesMedidaByClave().get(claveU));
		}
		
		if (this.getDescripcion().length() == 0)
			throw new RuntimeException("La descripcion es requerida");
		
		// Quantity and weight both must pass the lteZero test, so zero is rejected along with
		// negatives.
		if (NumericUtils.lteZero(this.getCantidad()))
			throw new RuntimeException("La cantidad no puede ser negativa ni cero");
		
		// Dimensions are checked only when a unit is chosen. A zero from parseIntOrZero for any of
		// the three measures rejects the whole set.
		if (this.unidadDimension.getSelectedItem() != null) {
			int largoi  = CfdiReportUtils.parseIntOrZero(this.largo.getText().trim());
			int altoi   = CfdiReportUtils.parseIntOrZero(this.alto.getText().trim());
			int anchoi  = CfdiReportUtils.parseIntOrZero(this.ancho.getText().trim());
				
			if (largoi == 0 || altoi == 0 || anchoi == 0) 
				throw new RuntimeException("Algun dato de la dimensión es incorrecto");
		}
		
		if (NumericUtils.lteZero(this.getPeso()))
			throw new RuntimeException("El peso en kilogramos no puede ser negativo ni cero");

		// A currency is required only when the value is positive. A zero or empty value may be
		// saved without one.
		if (NumericUtils.gtZero(this.getValor()) && this.moneda.getSelectedItem() == null)
			throw new RuntimeException("Indique una moneda cuando el valor es mayor que cero");

		// Choosing SI makes both the material code and the packaging code mandatory.
		if (ConstantsHolder.SI.equals(this.esPeligroso.getSelectedItem()) && this.materialPeligrosoPicker.getValue()  == null)
			throw new RuntimeException("El código de material peligroso es requerido");

		if (ConstantsHolder.SI.equals(this.esPeligroso.getSelectedItem()) && this.embalajePicker.getValue()  == null)
			throw new RuntimeException("El código de embalaje es requerido");

		// The tariff fraction is required only for international shipments.
		if (this.internacional && this.fraccionPicker.getValue() == null)
			throw new RuntimeException("La fracción arancelaria es requerida cuando es internacional");
		
		// Removing the '_' placeholders turns an untouched mask into only spaces, which trimToNull
		// makes null. So an empty field skips the format check, and only partly or fully typed
		// values reach isValidPedimento.
		var text1= StringUtils.remove(this.pedimento1.getText().trim(), '_');
		String ped1= StringUtils.trimToNull(text1);
		if (ped1 != null && !RfcValidator.isValidPedimento(ped1))
			throw new RuntimeException("El formato del pedimento 1 es inválido");

		var text2= StringUtils.remove(this.pedimento2.getText().trim(), '_');
		String ped2= StringUtils.trimToNull(text2);
		if (ped2 != null && !RfcValidator.isValidPedimento(ped2))
			throw new RuntimeException("El formato del pedimento 2 es inválido");

		var text3= StringUtils.remove(this.pedimento3.getText().trim(), '_');
		var ped3= StringUtils.trimToNull(text3);
		if (ped3 != null && !RfcValidator.isValidPedimento(ped3))
			throw new RuntimeException("El formato del pedimento 3 es inválido");

		// Imports need at least one pedimento among the three, after the per-field format checks
		// above have passed.
		if (this.importacion && (ped1 == null && ped2 == null && ped3 == null))
			throw new RuntimeException("Se requiere un pedimento cuando es imprtación (transporte internacional que entra al país)");
	}
	//@formatter:on
}
