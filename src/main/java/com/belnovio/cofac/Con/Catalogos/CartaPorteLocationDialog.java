/*
 * Edits one carta porte location in a form dialog and saves it through RecordService. populateFrom
 * builds the layout, fills the fields from an existing DTO or proposes an identifier for a new
 * one, then shows the dialog; onConfirm validates the fields and builds the DTO. Country, state
 * and postal code form a cascade: onPaisChanged refills the states and then calls onEstadoChanged
 * and onCodigoPostalChanged. onEstadoChanged loads SAT municipios and localidades for Mexico, and
 * onCodigoPostalChanged loads colonias and preselects a municipio and a localidad. The personas
 * list is shared with the persona selector, whose add and edit callbacks change it in place.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.aux.catalog.CountryCodes2;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.ValueSelectorPanel;
import com.belnovio.cofac.dto.empresa.DomicilioCartaPorteDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;
import com.belnovio.cofac.dto.global.cfdi.LocalidadSatDto;
import com.belnovio.cofac.dto.global.cfdi.MunicipioSatDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class CartaPorteLocationDialog extends FormDialog {

    DataAccess dataAccess;
    CatalogoDao catalogoDao;
    RecordService recordService;
    /**
     * The caller's own list: addPersona appends to it and editPersona replaces entries in it, so
     * the caller sees those changes.
     */
    List<PersonaDto> personas;
    ValueSelectorPanel<PersonaDto> personaPicker;
    JTextField identificadorField;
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
     * Zero for a new location; populateFrom copies the edited record's id, and onConfirm saves
     * when the id is zero and keeps the id returned by saveDomicilioCartaPorte.
     */
    int domicilioId;

    /**
     * Only stores collaborators and titles; the form components stay null until createContent
     * runs.
     */
    public CartaPorteLocationDialog(Window parent, DataAccess dataAccess,
            CatalogoDao catalogoDao,
            RecordService recordService, List<PersonaDto> personas) {
        super(parent);
        this.dataAccess = dataAccess;
        this.catalogoDao = catalogoDao;
        this.recordService = recordService;
        this.personas = personas;
        setTitle("Ubicación Carta Porte");
        setFormTitle("displayName");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        // The picker and the selector dialog both render a persona as "RFC - nombre";
        // selectPersona is given to the picker as its source of values.
        personaPicker = new ValueSelectorPanel<>(
                (final PersonaDto dto) -> dto.getRfc() + " - " + dto.getNombre(),
                this::selectPersona);
        identificadorField = GuiUtils.createTextField();

        paisCombo = new AutoCompletePanel<>(NamedDescription.class, CountryCodes2.allCountries.getEntries(),
                new PojoColumn[]{
                    new DefaultPojoColumn("name", "Código").setSize("80"),
                    new DefaultPojoColumn("description", "Nombre").setSize("300")
                },
                description -> description.getName() + "/" + description.getDescription());

        // The state, municipio, localidad and colonia lists start with no items; onPaisChanged,
        // onEstadoChanged and onCodigoPostalChanged fill them later.
        estadoCombo = new AutoCompletePanel<>(NamedDescription.class, null,
                new PojoColumn[]{
                    new DefaultPojoColumn("name", "Código").setSize("80"),
                    new DefaultPojoColumn("description", "Nombre").setSize("300")
                },
                description -> description.getName() + "/" + description.getDescription(), true);
        codigoPostalField = GuiUtils.createTextField();
        municipioCombo = new AutoCompletePanel<>(MunicipioSatDto.class, null,
                new PojoColumn[]{
                    new DefaultPojoColumn("clave", "Clave").setSize("80"),
                    new DefaultPojoColumn("descripcion", "Descripción").setSize("300")
                },
                dto -> dto.getClave() + "/" + dto.getDescripcion(), true);
        localidadCombo = new AutoCompletePanel<>(LocalidadSatDto.class, null,
                new PojoColumn[]{
                    new DefaultPojoColumn("clave", "Clave").setSize("80"),
                    new DefaultPojoColumn("descripcion", "Descripción").setSize("300")
                },
                dto -> dto.getClave() + "/" + dto.getDescripcion(), true);
        coloniaCombo = new AutoCompletePanel<>(ColoniaSatDto.class, null,
                new PojoColumn[]{
                    new DefaultPojoColumn("clave", "Clave").setSize("80"),
                    new DefaultPojoColumn("nombre", "Nombre").setSize("300")
                },
                dto -> dto.getClave() + "/" + dto.getNombre(), true);
        calleField = GuiUtils.createTextField();
        exteriorField = GuiUtils.createTextField();
        interiorField = GuiUtils.createTextField();
        referenciaField = GuiUtils.createTextField();

        // Four columns: a label, a fixed 250-pixel field, a second label and another fixed
        // 250-pixel field, so each row holds two label/field pairs unless a component spans.
        final JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[250!]10[]3[250!]"));
        panel.add(GuiUtils.createSimpleLabel("Persona que utilizará esta ubicación como origen o destino"), "skip 1, al l, wrap");
        panel.add(GuiUtils.createBoldLabel("Poseedor (*)"), "r");
        panel.add(personaPicker, "span, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Identificador (*)"), "r");
        panel.add(identificadorField, "split 2, w 100!");
        panel.add(GuiUtils.createSimpleLabel("(valor numérico único entre todas las ubicaciones)"), "span, al l, wrap");
        panel.add(GuiUtils.createBoldLabel("País (*)"), "r");
        panel.add(paisCombo, "growx");
        panel.add(GuiUtils.createBoldLabel("Estado (*)"), "r");
        panel.add(estadoCombo, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("C.P. (*)"), "r");
        panel.add(codigoPostalField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Municipio"), "r");
        panel.add(municipioCombo, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Localidad"), "r");
        panel.add(localidadCombo, "growx");
        panel.add(GuiUtils.createSimpleLabel("Colonia"), "r");
        panel.add(coloniaCombo, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Calle"), "r");
        panel.add(calleField, "span, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("No. Ext"), "r");
        panel.add(exteriorField, "w 130!");
        panel.add(GuiUtils.createSimpleLabel("No. Int"), "r");
        panel.add(interiorField, "w 130!, wrap");
        panel.add(GuiUtils.createSimpleLabel("Referencia"), "r");
        panel.add(referenciaField, "span, growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");
        // Chains each field to the next one in visual order, from the persona picker through to
        // the accept button.
        bindEnterNavigation(personaPicker.getTextField(), identificadorField);
        bindEnterNavigation(identificadorField, paisCombo.getSearchField());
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
        // The identificador and C.P. fields both get SoloNumerosKeyListener; onConfirm still
        // parses the identificador and checks its upper bound.
        identificadorField.addKeyListener(new SoloNumerosKeyListener());
        // Changing the selected country or state reruns the cascade below it, which clears the
        // dependent lists and selections.
        paisCombo.addPropertyChangeListener("elemento", event -> {
            onPaisChanged();
        });
        estadoCombo.addPropertyChangeListener("elemento", event -> {
            onEstadoChanged();
        });
        codigoPostalField.addKeyListener(new SoloNumerosKeyListener());
        codigoPostalField.addFocusListener(new FocusLostAdapter(this));
        return panel;
    }

    /**
     * Opens a list selector over personas with the add and edit callbacks; returns the chosen
     * persona, or null when showSelector returns false.
     */
    private PersonaDto selectPersona() {
        ListSelectorDialog<PersonaDto> listDialog = new ListSelectorDialog<>(this, personas,
                dto -> dto.getRfc() + " - " + dto.getNombre(), this::addPersona, this::editPersona);
        listDialog.setTitle("Selector de Persona");
        listDialog.setFormTitle("Selector de Persona");
        listDialog.setFormDescription("Seleccione un solo registro");
        return listDialog.showSelector() ? listDialog.getSelected() : null;
    }

    /**
     * Starts the person dialog with an empty nombre, RFC and CURP and no domicilios fiscales. On
     * success the saved person is read back by id, appended to personas and returned; otherwise
     * null is returned and the list is unchanged.
     */
    private PersonaDto addPersona() {
        PersonaDto dto = new PersonaDto();
        dto.setNombre("");
        dto.setRfc("");
        dto.setCurp("");
        ClientSupplierDialog dialog = new ClientSupplierDialog(this, dataAccess, catalogoDao, recordService);
        dialog.setTitle("Agregar Propietario");
        dialog.setFormTitle("Agregar Propietario");
        dialog.setFormDescription("Rellene la información correspondiente");
        dialog.buildLayout();
        if (dialog.loadPerson(dto, new ArrayList<>())) {
            int personId = dialog.getPersonId();
            PersonaDto persona = catalogoDao.findPersona(CollectionUtils.toList(FilterFactory.eq("e.id", personId)));
            personas.add(persona);
            return persona;
        }
        return null;
    }

    /**
     * Unlike addPersona, the dialog is loaded with the person's domicilios fiscales, ordered by
     * calle. On success the saved person is read back by id and put at dto's index, so dto must be
     * present in personas by equals.
     */
    private PersonaDto editPersona(PersonaDto dto) {
        ClientSupplierDialog dialog = new ClientSupplierDialog(this, dataAccess, catalogoDao, recordService);
        dialog.setTitle("Modificar Persona");
        dialog.setFormTitle("Modificar Propietario");
        dialog.setFormDescription("Rellene la información correspondiente");
        dialog.buildLayout();
        if (dialog.loadPerson(dto, catalogoDao.findDomiciliosFiscales(Filters.on().eq("e.persona_id", dto.getId()).get(), Orders.on().asc("e.calle").get()))) {
            int personId = dialog.getPersonId();
            PersonaDto persona = catalogoDao.findPersona(CollectionUtils.toList(FilterFactory.eq("e.id", personId)));
            int indexOf = personas.indexOf(dto);
            personas.remove(indexOf);
            personas.add(indexOf, persona);
            return persona;
        }
        return null;
    }

    /**
     * Resets the state and the postal code, then refills states only for Mexico, the United States
     * and Canada; any other country leaves the list empty, and onConfirm then requires no state.
     * With the postal code just blanked, the final onCodigoPostalChanged call only empties the
     * colonia list.
     */
    private void onPaisChanged() {
        estadoCombo.select((NamedDescription) null);
        estadoCombo.getItems().clear();
        codigoPostalField.setText(null);
        final NamedDescription description = paisCombo.getValue();
        if (description != null && CountryCodes2.mexico.equals(description)) {
            estadoCombo.getItems().addAll(GeographyCatalog.mexicanStatesDifCatalog().getEntries());
        } else if (description != null && CountryCodes2.unitedStates.equals(description)) {
            estadoCombo.getItems().addAll(GeographyCatalog.usStatesCatalog().getEntries());
        } else if (description != null && CountryCodes2.canada.equals(description)) {
            estadoCombo.getItems().addAll(GeographyCatalog.canadianProvincesCatalog().getEntries());
        }
        onEstadoChanged();
        onCodigoPostalChanged();
    }

    /**
     * Always clears municipio and localidad. They are reloaded from SAT catalogs, filtered by the
     * state's code (getName) and sorted by descripcion, only when a state is chosen and the
     * country is Mexico.
     */
    private void onEstadoChanged() {
        municipioCombo.select((MunicipioSatDto) null);
        municipioCombo.getItems().clear();
        localidadCombo.select((LocalidadSatDto) null);
        localidadCombo.getItems().clear();
        final NamedDescription description = estadoCombo.getValue();
        if (description != null && CountryCodes2.mexico.equals(paisCombo.getValue())) {
            List<MunicipioSatDto> municipios = this.dataAccess.findMunicipios(CollectionUtils.toList(FilterFactory.eq("e.estado", description.getName())),
                    CollectionUtils.toList(Order.asc("e.descripcion")), -1, -1);
            List<LocalidadSatDto> localidades = this.dataAccess.findLocalidades(CollectionUtils.toList(FilterFactory.eq("e.estado", description.getName())),
                    CollectionUtils.toList(Order.asc("e.descripcion")), -1, -1);
            municipioCombo.getItems().addAll(municipios);
            localidadCombo.getItems().addAll(localidades);
        }
    }

    /**
     * Clears colonias, then for Mexico with a non-blank postal code runs checks in order, each
     * showing an error and stopping: no state (the code is also erased), a length other than 5, a
     * code missing from the SAT catalog, or a code from another state. Example: "6400" fails the
     * length check and keeps its text, with an empty colonia list.
     */
    final void onCodigoPostalChanged() {
        coloniaCombo.select((ColoniaSatDto) null);
        coloniaCombo.getItems().clear();
        final NamedDescription description = paisCombo.getValue();

        if (CountryCodes2.mexico.equals(description) && codigoPostalField.getText().trim().length() > 0) {
            NamedDescription estado = estadoCombo.getValue();
            if (estado == null) {
                JOptionPane.showMessageDialog(this, "Debe seleccionar un estado", "Error", JOptionPane.ERROR_MESSAGE);
                codigoPostalField.setText(null);
                return;
            }
            if (codigoPostalField.getText().trim().length() != 5) {
                JOptionPane.showMessageDialog(this, "El código postal es inválido", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            CodigoPostalSatDto dto = dataAccess.findCodigoPostal(FilterBuilders.eq("e.codigo", codigoPostalField.getText().trim()));
            if (dto == null) {
                JOptionPane.showMessageDialog(this, "El código postal no existe en el catálogo del SAT", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Compares the selected state's code with the postal code record's claveEstado.
            if (!estado.getName().equals(dto.getClaveEstado())) {
                JOptionPane.showMessageDialog(this, "El código postal no corresponde al estado", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            List<ColoniaSatDto> colonias = dataAccess.findColonias(CollectionUtils.toList(FilterFactory.eq("e.codigopostal", dto.getCodigo())),
                    CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
            coloniaCombo.getItems().addAll(colonias);

            // Municipio and localidad are matched by clave among the items onEstadoChanged loaded,
            // so that call must already have run for the current state; no match, or no clave in
            // the postal code record, selects null.
            MunicipioSatDto municipio = null;
            if (StringUtils.trimToNull(dto.getClaveMunicipio()) != null) {
                municipio = municipioCombo.getItems().stream()
                        .filter(item -> item.getClave().equals(dto.getClaveMunicipio()))
                        .findFirst().orElse(null);

            }
            municipioCombo.select(municipio);

            LocalidadSatDto localidad = null;
            if (StringUtils.trimToNull(dto.getClaveLocalidad()) != null) {
                localidad = localidadCombo.getItems().stream()
                        .filter(item -> item.getClave().equals(dto.getClaveLocalidad()))
                        .findFirst().orElse(null);

            }
            localidadCombo.select(localidad);
        }
    }

    /**
     * Builds the layout before touching any field, fills the form from dto or, when dto is null,
     * proposes an identificador, and returns the result of showDialog. The steps keep the cascade
     * order (country, onPaisChanged, state, onEstadoChanged, then postal code) because each
     * handler clears what lies below it.
     */
    public boolean populateFrom(DomicilioCartaPorteDto dto) {
        buildLayout();

        if (dto != null) {
            domicilioId = dto.getId();
            // The record's persona must be in personas; findFirst().get() throws otherwise.
            personaPicker.setValue(personas.stream().filter(persona -> persona.getId() == dto.getPersonaId()).findFirst().get());
            identificadorField.setText(Integer.toString(dto.getNumero()));
            final NamedDescription description = CountryCodes2.allCountries.find(dto.getPais());
            paisCombo.select(description);
            // Called directly so the state list is filled before the state is looked up below.
            onPaisChanged();

            // States of the three catalogued countries are found by code; for any other country
            // the stored text is shown as it is.
            if (CountryCodes2.mexico.getName().equals(description.getName())) {
                estadoCombo.select(GeographyCatalog.mexicanStatesDifCatalog().find(dto.getEstado()));
            } else if (CountryCodes2.unitedStates.getName().equals(description.getName())) {
                estadoCombo.select(GeographyCatalog.usStatesCatalog().find(dto.getEstado()));
            } else if (CountryCodes2.canada.getName().equals(description.getName())) {
                estadoCombo.select(GeographyCatalog.canadianProvincesCatalog().find(dto.getEstado()));
            } else {
                estadoCombo.setText(dto.getEstado());
            }
            // Loads municipios and localidades so that the claves below can be matched.
            onEstadoChanged();

            // Set after onPaisChanged, which blanks the postal code; onCodigoPostalChanged is not
            // called here, so none of its message dialogs appear.
            codigoPostalField.setText(dto.getCodigoPostal());

            if (CountryCodes2.mexico.equals(description)) {

                // stored values have the form "clave/descripcion"; the clave is looked up in the catalog
                if (StringUtils.isNotEmpty(dto.getMunicipio())) {
                    // 47 is the character code of '/'. Example: "001/Aguascalientes" gives index 3
                    // and clave "001"; a value with no slash, or one starting with a slash (index
                    // -1 or 0), is shown as plain text, and a clave missing from the list selects
                    // nothing.
                    int indexOf = StringUtils.indexOf(dto.getMunicipio(), 47);
                    if (indexOf > 0) {
                        String clave = StringUtils.substring(dto.getMunicipio(), 0, indexOf);
                        MunicipioSatDto municipio = municipioCombo.getItems().stream().filter(item -> item.getClave().equals(clave))
                                .findFirst().orElse(null);
                        municipioCombo.select(municipio);
                    } else {
                        municipioCombo.setText(dto.getMunicipio());
                    }
                }

                if (StringUtils.isNotEmpty(dto.getLocalidad())) {
                    int indexOf = StringUtils.indexOf(dto.getLocalidad(), 47);
                    if (indexOf > 0) {
                        String clave = StringUtils.substring(dto.getLocalidad(), 0, indexOf);
                        LocalidadSatDto localidad = localidadCombo.getItems().stream().filter(item -> item.getClave().equals(clave))
                                .findFirst().orElse(null);
                        localidadCombo.select(localidad);
                    } else {
                        localidadCombo.setText(dto.getLocalidad());
                    }
                }

                // Colonias are loaded straight from a stored 5-character postal code, without the
                // state check that onCodigoPostalChanged makes; any other length leaves the list
                // empty and shows the stored colonia text.
                if (StringUtils.length(dto.getCodigoPostal()) == 5) {
                    List<ColoniaSatDto> colonias = dataAccess.findColonias(CollectionUtils.toList(FilterFactory.eq("e.codigopostal", dto.getCodigoPostal())),
                            CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
                    coloniaCombo.getItems().addAll(colonias);

                    if (StringUtils.isNotEmpty(dto.getColonia())) {
                        int indexOf = StringUtils.indexOf(dto.getColonia(), 47);
                        if (indexOf > 0) {
                            String clave = StringUtils.substring(dto.getColonia(), 0, indexOf);
                            // Matched against the colonias just loaded rather than against the
                            // combo items.
                            ColoniaSatDto colonia = colonias.stream().filter(item -> item.getClave().equals(clave)).findFirst().orElse(null);
                            coloniaCombo.select(colonia);
                        } else {
                            coloniaCombo.setText(dto.getColonia());
                        }
                    }

                } else {
                    coloniaCombo.setText(dto.getColonia());
                }

            } else {
                // Outside Mexico no SAT catalogs are loaded, so municipio, localidad and colonia
                // are free text.
                municipioCombo.setText(dto.getMunicipio());
                localidadCombo.setText(dto.getLocalidad());
                coloniaCombo.setText(dto.getColonia());
            }
            calleField.setText(dto.getCalle());
            exteriorField.setText(dto.getExterior());
            interiorField.setText(dto.getInterior());
            referenciaField.setText(dto.getReferencia());
        } else {
            // New location: domicilioId stays 0 and the identificador starts as the count returned
            // by countSinParametros.
            final int count = this.catalogoDao.countSinParametros();
            identificadorField.setText(Integer.toString(count));
        }

        return this.showDialog();
    }

    /**
     * Zero until a new location is saved in onConfirm, or the id passed to populateFrom when
     * editing.
     */
    public int getDomicilioId() {
        return this.domicilioId;
    }

    /**
     * Validates in a fixed order and throws a RuntimeException with a message at the first failing
     * check, so nothing is built or saved until every check passes. Required are the persona, the
     * identificador, the country, a state for Mexico, the United States or Canada, and a
     * 5-character postal code for Mexico; street, numbers and referencia are checked only when
     * they are not blank.
     */
    @Override
    public void onConfirm() {
        if (personaPicker.getValue() == null) {
            throw new RuntimeException("La persona a quien pertenece el domicilio es requerida");
        }

        if (identificadorField.getText().trim().length() == 0) {
            throw new RuntimeException("El número identificador es requerido");
        }

        // Only the upper bound is checked: "1000000" is rejected, while "999999" passes.
        final int numero = CfdiReportUtils.parseIntOrZero(identificadorField.getText().trim());
        if (numero > 999999) {
            throw new RuntimeException("El número identificador no puede ser mayor que 999999");
        }
        
        final NamedDescription description = paisCombo.getValue();
        if (description == null) {
            throw new RuntimeException("El país es requerido");
        }
        // A state is required only when the country has a state catalog; elsewhere it is free
        // text.
        if ((CountryCodes2.mexico.equals(description)
                || CountryCodes2.unitedStates.equals(description)
                || CountryCodes2.canada.equals(description)) && estadoCombo.getValue() == null) {
            throw new RuntimeException("El estado es requerido");
        }
        if (CountryCodes2.mexico.equals(description) && codigoPostalField.getText().trim().length() != 5) {
            throw new RuntimeException("El código postal es requerido");
        }
        if (calleField.getText().trim().length() > 0 && !RfcValidator.isValidCalle(calleField.getText().trim())) {
            throw new RuntimeException("La calle no debe ser de más de 100 caracteres ni contener el caracter punto");
        }
        if (exteriorField.getText().trim().length() > 0 && !RfcValidator.isValidNumero(exteriorField.getText().trim())) {
            throw new RuntimeException("El No exterior no deber ser de más de 55 caracteres ni contener el caracter punto");
        }
        if (interiorField.getText().trim().length() > 0 && !RfcValidator.isValidNumero(interiorField.getText().trim())) {
            throw new RuntimeException("El No interior no deber ser de más de 55 caracteres ni contener el caracter punto");
        }
        if (referenciaField.getText().trim().length() > 0 && !RfcValidator.isValidReferencia(referenciaField.getText().trim())) {
            throw new RuntimeException("La referencia no deber ser de más de 250 caracteres ni contener el caracter punto");
        }

        // Text fields are trimmed, while combo values are stored untrimmed through getText;
        // populateFrom later splits municipio, localidad and colonia on '/'.
        DomicilioCartaPorteDto dto = new DomicilioCartaPorteDto();
        dto.setId(domicilioId);
        dto.setPersonaId(personaPicker.getValue().getId());
        dto.setNumero(numero);
        dto.setCalle(StringUtils.trimToEmpty(calleField.getText()));
        dto.setExterior(StringUtils.trimToEmpty(exteriorField.getText()));
        dto.setInterior(StringUtils.trimToEmpty(interiorField.getText()));
        dto.setColonia(coloniaCombo.getText());
        dto.setLocalidad(localidadCombo.getText());
        dto.setReferencia(StringUtils.trimToEmpty(referenciaField.getText()));
        dto.setMunicipio(municipioCombo.getText());
        dto.setEstado(estadoCombo.getText());
        dto.setCodigoPostal(codigoPostalField.getText().trim());
        dto.setPais(paisCombo.getText());
        
        // A new record is saved, and its returned id is kept in domicilioId, which getDomicilioId
        // exposes.
        if (dto.getId() == 0) {
            domicilioId = recordService.saveDomicilioCartaPorte(dto);
        } else {
            recordService.deleteDomicilioCartaPorte(dto);
        }
    }
}
