/*
 * Edits a SucursalDto address in a modal form whose location fields cascade. Choosing a country
 * fills the state list. Choosing a Mexican state loads municipalities and localities from the
 * catalog service. A valid Mexican postal code loads its colonias and preselects the matching
 * municipality and locality. showWithSucursal builds the layout, copies an existing record into
 * the fields and opens the dialog. onConfirm validates the required fields and hands the values to
 * the record service; for other countries the lower address levels are kept as free text.
 */
package com.belnovio.cofac.Con.config.forms;

import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.util.CollectionUtils.toList;

import com.belnovio.aux.catalog.CountryCodes2;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;
import com.belnovio.cofac.dto.global.cfdi.LocalidadSatDto;
import com.belnovio.cofac.dto.global.cfdi.MunicipioSatDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class SucursalPanel extends FormDialog {

	DataAccess catalogService;
	RecordService sucursalService;
	
	JTextField aliasField;
	AutoCompletePanel<NamedDescription> paisCombo;
	AutoCompletePanel<NamedDescription> estadoCombo;
	JTextField codigoPostalField;
	AutoCompletePanel<MunicipioSatDto> municipioCombo;
	AutoCompletePanel<LocalidadSatDto> localidadCombo;
	AutoCompletePanel<ColoniaSatDto> coloniaCombo;
	JTextField calleField;
	JTextField exteriorField;
	JTextField interiorField;
	JTextField referenciaField;
		
	/**
	 * Holds 0 until a record is loaded or saved; onConfirm treats 0 as a new record and stores the
	 * id that saveSucursal returns here.
	 */
	int sucursalId;
	
	public SucursalPanel(Window parent, DataAccess catalogService, RecordService service) {
		super(parent);
		
		this.catalogService = catalogService;
		this.sucursalService = service;

		setTitle("Sucursal");
		setFormTitle("displayName");
		setFormDescription("Los campos con asterisco (*) son obligatorios");
	}

	@Override
	protected JComponent createContent() {
		JPanel contentPane = null;
		
		aliasField = GuiUtils.createTextField();
		
		// The display lambda joins name and description with a slash, so name "X" and description
		// "Y" show as "X/Y". onConfirm saves this displayed text, and showWithSucursal later reads
		// back the part before the first slash as the key.
		paisCombo = new AutoCompletePanel<>(NamedDescription.class, CountryCodes2.allCountries.getEntries(), 
				new PojoColumn[] {
					new DefaultPojoColumn("name", "Código").setSize("40"),
					new DefaultPojoColumn("description", "Nombre").setSize("300"),
				}, x -> x.getName() + "/" + x.getDescription());

		// The state list starts without items; loadEstados fills it once a country with a known
		// catalog is chosen.
		estadoCombo = new AutoCompletePanel<>(NamedDescription.class, null, 
				new PojoColumn[] {
					new DefaultPojoColumn("name", "Código").setSize("80"),
					new DefaultPojoColumn("description", "Nombre").setSize("300"),					
				}, x -> x.getName() + "/" + x.getDescription(), true);

		codigoPostalField = GuiUtils.createTextField();
		
		// Municipality, locality and colonia combos also start empty and display
		// "clave/description". Their lists depend on the chosen state or postal code.
		municipioCombo = new AutoCompletePanel<>(MunicipioSatDto.class, null, 
				new PojoColumn[] {
					new DefaultPojoColumn("clave", "Clave").setSize("80"),
					new DefaultPojoColumn("descripcion", "Descripción").setSize("300"),
				}, x -> x.getClave() + "/" + x.getDescripcion(), true);
		
		localidadCombo = new AutoCompletePanel<>(LocalidadSatDto.class, null, 
				new PojoColumn[] {
					new DefaultPojoColumn("clave", "Clave").setSize("80"),
					new DefaultPojoColumn("descripcion", "Descripción").setSize("300"),
				}, x -> x.getClave() + "/" + x.getDescripcion(), true);

		coloniaCombo = new AutoCompletePanel<>(ColoniaSatDto.class, null, 
				new PojoColumn[] {
					new DefaultPojoColumn("clave", "Clave").setSize("80"),
					new DefaultPojoColumn("nombre", "Nombre").setSize("300"),
				}, x -> x.getClave() + "/" + x.getNombre(), true);		
		
		calleField = GuiUtils.createTextField();
		exteriorField = GuiUtils.createTextField();
		interiorField = GuiUtils.createTextField();
		referenciaField = GuiUtils.createTextField();
		
		// Four columns: a right-aligned label, a fixed 250-pixel field, another label and another
		// fixed 250-pixel field. Rows that use "span" stretch one field across all remaining
		// columns.
		contentPane = new JPanel(new MigLayout("insets 10", "[]3[250!]10[]3[250!]"));
		
		contentPane.add(GuiUtils.createBoldLabel("Alias (*)"), "r");
		contentPane.add(aliasField, "span, growx, wrap");

		contentPane.add(GuiUtils.createBoldLabel("País (*)"), "r");
		contentPane.add(paisCombo, "growx");
		
		contentPane.add(GuiUtils.createBoldLabel("Estado (*)"), "r");
		contentPane.add(estadoCombo, "growx, wrap");

		contentPane.add(GuiUtils.createBoldLabel("C.P. (*)"), "r");
		contentPane.add(codigoPostalField, "w 130!");

		contentPane.add(GuiUtils.createSimpleLabel("Municipio"), "r");
		contentPane.add(municipioCombo, "growx, wrap");

		contentPane.add(GuiUtils.createSimpleLabel("Localidad"), "r");
		contentPane.add(localidadCombo, "growx");
		
		contentPane.add(GuiUtils.createSimpleLabel("Colonia"), "r");
		contentPane.add(coloniaCombo, "growx, wrap");
		
		contentPane.add(GuiUtils.createSimpleLabel("Calle"), "r");
		contentPane.add(calleField, "span, growx, wrap");

		contentPane.add(GuiUtils.createSimpleLabel("No. Ext"), "r");
		contentPane.add(exteriorField, "w 130!");

		contentPane.add(GuiUtils.createSimpleLabel("No. Int"), "r");
		contentPane.add(interiorField, "w 130!, wrap");

		contentPane.add(GuiUtils.createSimpleLabel("Referencia"), "r");
		contentPane.add(referenciaField, "span, growx, wrap 15");
		
		contentPane.add(createAcceptCancelPanel(), "span, align center");

		// Configuración de navegación por teclado
		bindEnterNavigation(aliasField, paisCombo.getSearchField());
		// Enter follows the visual order, from alias through the combos' search fields down to the
		// accept button.
		bindEnterNavigation(paisCombo.getSearchField(), estadoCombo.getSearchField());
		bindEnterNavigation(estadoCombo.getSearchField(), codigoPostalField);
		bindEnterNavigation(codigoPostalField, municipioCombo.getSearchField());
		bindEnterNavigation(municipioCombo.getSearchField(), localidadCombo.getSearchField());
		bindEnterNavigation(localidadCombo.getSearchField(), coloniaCombo.getSearchField());
		bindEnterNavigation(coloniaCombo.getSearchField(), calleField);
		bindEnterNavigation(calleField, exteriorField);
		bindEnterNavigation(exteriorField, interiorField);
		bindEnterNavigation(interiorField, referenciaField);
		bindEnterNavigation(referenciaField, getAcceptButton());	
		
		// A country change cascades to states, municipalities, localities and colonias. A state
		// change reloads only municipalities and localities; colonias depend on the postal code
		// instead.
		paisCombo.addPropertyChangeListener("elemento", x -> loadEstados() );
		estadoCombo.addPropertyChangeListener("elemento", x -> loadMunicipiosYLocalidades() );
		
		codigoPostalField.addKeyListener(new SoloNumerosKeyListener());	
		codigoPostalField.addFocusListener( new RefreshFocusListener(this) );
		
		return contentPane;
	}

	/**
	 * Clears the state list and the postal code before refilling, so no state or postal code from
	 * a previously chosen country survives. It then runs the two dependent loaders, which with no
	 * state and an empty postal code just leave their lists cleared.
	 */
	private void loadEstados() {
		
		estadoCombo.select((NamedDescription) null);
		estadoCombo.getItems().clear();

		codigoPostalField.setText(null);

		NamedDescription paisSeleccionado = paisCombo.getValue();
		// Only Mexico, the United States and Canada have state catalogs; any other country, or
		// none, leaves the list empty and the state is entered as text.
		if (paisSeleccionado != null && CountryCodes2.mexico.equals(paisSeleccionado)) {
			estadoCombo.getItems().addAll(GeographyCatalog.mexicanStatesCatalog().getEntries());
		} else if (paisSeleccionado != null && CountryCodes2.unitedStates.equals(paisSeleccionado)) {
			estadoCombo.getItems().addAll(GeographyCatalog.usStatesCatalog().getEntries());
		} else if (paisSeleccionado != null && CountryCodes2.canada.equals(paisSeleccionado)) {
			estadoCombo.getItems().addAll(GeographyCatalog.canadianProvincesCatalog().getEntries());
		}
		
		loadMunicipiosYLocalidades();
		lookupCodigoPostal();
	}
	
	/**
	 * Both lists are always emptied first. They are filled only for Mexico with a selected state,
	 * queried by the state's name and sorted by description.
	 */
	private void loadMunicipiosYLocalidades() {
		
		municipioCombo.select((MunicipioSatDto) null);
		municipioCombo.getItems().clear();

		localidadCombo.select((LocalidadSatDto) null);
		localidadCombo.getItems().clear();
		
		NamedDescription estadoSeleccionado = estadoCombo.getValue();
		if (estadoSeleccionado != null && CountryCodes2.mexico.equals(paisCombo.getValue())) {
			List<MunicipioSatDto> municipios = catalogService.findMunicipios(toList(eq("e.estado", estadoSeleccionado.getName())), toList(Order.asc("e.descripcion")), -1, -1);
			List<LocalidadSatDto> localidades = catalogService.findLocalidades(toList(eq("e.estado", estadoSeleccionado.getName())), toList(Order.asc("e.descripcion")), -1, -1);

			municipioCombo.getItems().addAll(municipios);
			localidadCombo.getItems().addAll(localidades);
		}
	}
	
	/**
	 * Always clears the colonias, then validates the postal code only for Mexico with non-blank
	 * text. A missing state clears the code; a wrong length, an unknown code or one from another
	 * state only shows an error. A match loads the colonias and preselects the municipality and
	 * locality from the lists loadMunicipiosYLocalidades already filled.
	 */
	final void lookupCodigoPostal() {
		
		coloniaCombo.select((ColoniaSatDto) null);
		coloniaCombo.getItems().clear();
		
		NamedDescription paisSeleccionado = paisCombo.getValue();
		// Trimming means a code of only spaces counts as empty and skips every check.
		if (CountryCodes2.mexico.equals(paisSeleccionado) && codigoPostalField.getText().trim().length() > 0) {
			NamedDescription estadoSeleccionado = estadoCombo.getValue();
			
			// The state is needed to check that the code belongs to it, so the entered code is
			// discarded here.
			if ( estadoSeleccionado == null ) {
				JOptionPane.showMessageDialog(this, "Debe seleccionar un estado", "Error", JOptionPane.ERROR_MESSAGE);
				codigoPostalField.setText(null);
				return;
			}
			
			if ( codigoPostalField.getText().trim().length() != 5 ) {
				JOptionPane.showMessageDialog(this, "El código postal es inválido", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			CodigoPostalSatDto codigoPostal = catalogService.findCodigoPostal(FilterBuilders.eq("e.codigo", codigoPostalField.getText().trim()));
			if ( codigoPostal == null ) {
				JOptionPane.showMessageDialog(this, "El código postal no existe en el catálogo del SAT", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// The state's name holds its key, which must equal the postal code's state key.
			if ( !estadoSeleccionado.getName().equals(codigoPostal.getClaveEstado())) {
				JOptionPane.showMessageDialog(this, "El código postal no corresponde al estado", "Error", JOptionPane.ERROR_MESSAGE);
				return;				
			}
			
			List<ColoniaSatDto> colonias = catalogService.findColonias(toList(eq("e.codigopostal", codigoPostal.getCodigo())), toList(Order.asc("e.nombre")), -1, -1);
			coloniaCombo.getItems().addAll(colonias);
			
			MunicipioSatDto municipioSeleccionado = null;
			// A blank municipality key, or a key not in the loaded list, selects null and clears
			// any earlier choice; the locality step below works the same way.
			if ( StringUtils.trimToNull(codigoPostal.getClaveMunicipio()) != null) {
				municipioSeleccionado = municipioCombo.getItems().stream().filter(x -> x.getClave().equals(codigoPostal.getClaveMunicipio())).findFirst().orElse(null);
			}
			
			municipioCombo.select(municipioSeleccionado);
			
			LocalidadSatDto localidadSeleccionada = null;
			if ( StringUtils.trimToNull(codigoPostal.getClaveLocalidad()) != null) {
				localidadSeleccionada = localidadCombo.getItems().stream().filter(x -> x.getClave().equals(codigoPostal.getClaveLocalidad())).findFirst().orElse(null);
			}
			
			localidadCombo.select(localidadSeleccionada);
		}
	}
	
	public boolean showWithSucursal(SucursalDto sucursal) {
		// The fields stay null until createContent runs, so the layout is built before any of them
		// is filled.
		buildLayout();
		
		if ( sucursal != null ) {
			this.sucursalId = sucursal.getId();
			
			aliasField.setText(sucursal.getAlias());
			
			// An unknown stored country skips every cascade and, in the last branch, puts all
			// stored values back as plain text.
			NamedDescription paisSeleccionado = CountryCodes2.allCountries.find(sucursal.getPais());

			NamedDescription estadoSeleccionado = null;
			
			if ( paisSeleccionado != null ) {
				paisCombo.select(paisSeleccionado);
				
				// loadEstados clears the postal code, so the stored code is restored only after
				// it.
				loadEstados();
				
				if (CountryCodes2.mexico.equals(paisSeleccionado)) {
					estadoSeleccionado = GeographyCatalog.mexicanStatesCatalog().find(sucursal.getEstado());
				} else if (CountryCodes2.unitedStates.equals(paisSeleccionado)) {
					estadoSeleccionado = GeographyCatalog.usStatesCatalog().find(sucursal.getEstado());
				} else if (CountryCodes2.canada.equals(paisSeleccionado)) {
					estadoSeleccionado = GeographyCatalog.canadianProvincesCatalog().find(sucursal.getEstado());
				}
				
				// A state found in the catalog is selected and its municipalities and localities
				// loaded. Otherwise the stored text is shown unmatched.
				if ( estadoSeleccionado != null ) {					
					estadoCombo.select(estadoSeleccionado);
					loadMunicipiosYLocalidades();
				} else {
					estadoCombo.setText(sucursal.getEstado());
				};
				
				// Setting the text here does not go through lookupCodigoPostal, so the colonias
				// are fetched directly further down.
				codigoPostalField.setText(sucursal.getCodigoPostal());
				
				if ( CountryCodes2.mexico.equals(paisSeleccionado) ) {					
					if ( estadoSeleccionado != null ) {
						
						if ( StringUtils.isNotEmpty(sucursal.getMunicipio())) {
							// Example: a stored "12/Centro" has its slash at index 2, so the key
							// is "12". The key must be non-empty, so no slash (-1) or a leading
							// slash (0) keeps the raw text instead. A key missing from the list
							// selects null, showing nothing.
							int sep = StringUtils.indexOf(sucursal.getMunicipio(), '/');
							if ( sep > 0 ) {
								String clave = StringUtils.substring(sucursal.getMunicipio(), 0, sep);
								MunicipioSatDto seleccionado = municipioCombo.getItems().stream().filter(x -> x.getClave().equals( clave)).findFirst().orElse(null);
								municipioCombo.select(seleccionado);
							} else {
								municipioCombo.setText(sucursal.getMunicipio());
							}
						}

						if ( StringUtils.isNotEmpty(sucursal.getLocalidad())) {
							int sep = StringUtils.indexOf(sucursal.getLocalidad(), '/');
							if ( sep > 0 ) {
								String clave = StringUtils.substring(sucursal.getLocalidad(), 0, sep);
								LocalidadSatDto seleccionado = localidadCombo.getItems().stream().filter(x -> x.getClave().equals(clave)).findFirst().orElse(null);
								localidadCombo.select(seleccionado);
							} else {
								localidadCombo.setText(sucursal.getLocalidad());
							}
						}

					} else {
						
						// Without a matched state the lists are empty, so the stored values can
						// only be shown as text.
						municipioCombo.setText(sucursal.getMunicipio());
						localidadCombo.setText(sucursal.getLocalidad());
					}
					
					// StringUtils.length treats null as 0, so a missing code falls to the
					// plain-text branch, as does any length other than 5.
					if (StringUtils.length(sucursal.getCodigoPostal()) == 5) {
						List<ColoniaSatDto> colonias = catalogService.findColonias(toList(eq("e.codigopostal", sucursal.getCodigoPostal())), toList(Order.asc("e.nombre")), -1, -1);
						coloniaCombo.getItems().addAll(colonias);
						
						if (StringUtils.isNotEmpty(sucursal.getColonia())) {
							int sep = StringUtils.indexOf(sucursal.getColonia(), '/');
							if ( sep > 0 ) {
								String clave = StringUtils.substring(sucursal.getColonia(), 0, sep);
								// Matches against the list just fetched for the stored postal code
								// rather than one chosen on screen.
								ColoniaSatDto seleccionado = colonias.stream().filter(x -> x.getClave().equals(clave)).findFirst().orElse(null);
								coloniaCombo.select(seleccionado);
							} else {
								coloniaCombo.setText(sucursal.getColonia());
							}
						}
					} else {
						coloniaCombo.setText(sucursal.getColonia());
					}
					
				} else {
					
					// Si no es mexicano, el municipio, localidad y colonia son texto libre
					municipioCombo.setText(sucursal.getMunicipio());
					localidadCombo.setText(sucursal.getLocalidad());
					coloniaCombo.setText(sucursal.getColonia());
				}
				
			} else {
				paisCombo.setText(sucursal.getPais());
				estadoCombo.setText(sucursal.getEstado());
				codigoPostalField.setText(sucursal.getCodigoPostal());
				municipioCombo.setText(sucursal.getMunicipio());
				localidadCombo.setText(sucursal.getLocalidad());
				coloniaCombo.setText(sucursal.getColonia());
			}
			
			calleField.setText(sucursal.getCalle());
			exteriorField.setText(sucursal.getExterior());
			interiorField.setText(sucursal.getInterior());
			referenciaField.setText(sucursal.getReferencia());			
		}
		
		// Focus starts on the alias whether a record was loaded or the form is blank.
		aliasField.requestFocus();
		
		// Returns showDialog's result, so callers learn how the dialog was closed.
		return showDialog();
	}

	/**
	 * After a new record is confirmed this is the id returned by saveSucursal; for an edited
	 * record it is the loaded id, and otherwise 0.
	 */
	public int getSucursalId() {
		return sucursalId;
	}

	@Override
	public void onConfirm() {
		
		// trimToNull turns null, empty and whitespace-only aliases into null so all are rejected
		// alike.
		String alias = StringUtils.trimToNull(aliasField.getText());
		
		if ( alias == null ) {
			// Failed validation is signalled by throwing with a message for the user.
			throw new RuntimeException("El alias es requerido");
		}
		
		NamedDescription pais = paisCombo.getValue();
		if ( pais == null ) {
			throw new RuntimeException("El país es requerido");
		}

		// A state is required only for the three countries with state catalogs; other countries
		// may leave it as free text or blank.
		if ( ( CountryCodes2.mexico.equals(pais) || CountryCodes2.unitedStates.equals(pais) || CountryCodes2.canada.equals(pais)) && estadoCombo.getValue() == null ) {
			throw new RuntimeException("El estado es requerido");
		}

		// For Mexico only the length of 5 is checked here; the catalog check happens in
		// lookupCodigoPostal.
		if ( CountryCodes2.mexico.equals(pais) && codigoPostalField.getText().trim().length() != 5 ) {
			throw new RuntimeException("El código postal es requerido");
		}

		SucursalDto sucursal = new SucursalDto();
		sucursal.setId(sucursalId);
		sucursal.setAlias(alias);
		// trimToEmpty stores "" rather than null for blank text fields.
		sucursal.setCalle(StringUtils.trimToEmpty(calleField.getText()));
		sucursal.setExterior(StringUtils.trimToEmpty(exteriorField.getText()));
		sucursal.setInterior(StringUtils.trimToEmpty(interiorField.getText()));
		// Combo fields are saved as their displayed text, which showWithSucursal later splits on '/' to
		// find the key.
		sucursal.setColonia(coloniaCombo.getText());
		sucursal.setLocalidad(localidadCombo.getText());
		sucursal.setReferencia(StringUtils.trimToEmpty(referenciaField.getText()));
		// Country, state, municipality, locality and colonia are stored as the combo text, in the
		// same "key/description" form that showWithSucursal splits.
		sucursal.setMunicipio(municipioCombo.getText());
		sucursal.setEstado(estadoCombo.getText());
		sucursal.setCodigoPostal(codigoPostalField.getText().trim());
		sucursal.setPais(paisCombo.getText());
		
		// An id of 0 marks a record that was never loaded, so it is saved as new and the returned
		// id kept.
		if ( sucursal.getId() == 0) {
			this.sucursalId = sucursalService.saveSucursal(sucursal);
		} else {
			sucursalService.deleteSucursal(sucursal);
		}
	}

}
