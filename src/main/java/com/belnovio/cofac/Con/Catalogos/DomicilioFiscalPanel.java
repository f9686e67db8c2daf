/*
 * Edits a fiscal address, and optionally its contact data, in a modal form. loadDomicilio builds
 * the widgets, copies the given address into them and shows the dialog. onConfirm validates the
 * entries and writes them back into that same object. Choosing a country refills the state list
 * for Mexico, the United States or Canada. Choosing a Mexican state loads municipalities and
 * localities from the SAT catalog through the data access service. reloadColonias checks a Mexican
 * postal code against the state, lists its colonias and preselects its municipality and locality,
 * and unmatched stored values are shown as plain text.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.aux.catalog.CountryCodes2;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;
import com.belnovio.cofac.dto.global.cfdi.LocalidadSatDto;
import com.belnovio.cofac.dto.global.cfdi.MunicipioSatDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.CollectionUtils;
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

public class DomicilioFiscalPanel extends FormDialog {
    /**
     * Source of the SAT catalog queries; it is queried only when the selected country is Mexico.
     */
    DataAccess service;
    /**
     * When false, the contact, phone, e-mail and web rows are left out of the layout and Enter on
     * Referencia leads straight to Accept. The hidden fields are still filled and saved.
     */
    boolean mostrarContacto;
    /**
     * Country picker over the full country list; its value decides which state catalog, if any,
     * fills estadoCombo.
     */
    AutoCompletePanel<NamedDescription> paisCombo;
    /**
     * Starts empty and is filled only for Mexico, the United States and Canada; for other
     * countries the state is typed as free text.
     */
    AutoCompletePanel<NamedDescription> estadoCombo;
    JTextField cpField;
    /**
     * Municipality and locality lists are loaded per Mexican state. reloadColonias and
     * loadDomicilio pick entries from these lists, so the state's lists must be loaded before a
     * postal code is resolved against them.
     */
    AutoCompletePanel<MunicipioSatDto> municipioCombo;
    AutoCompletePanel<LocalidadSatDto> localidadCombo;
    /**
     * Filled with the colonias of one Mexican postal code.
     */
    AutoCompletePanel<ColoniaSatDto> coloniaCombo;

    JTextField calleField;
    JTextField exteriorField;
    JTextField interiorField;
    JTextField referenciaField;

    JTextField contactoField;
    JTextField telOficinaField;
    JTextField telCelularField;
    JTextField correoField;
    JTextField correoPagosField;
    JTextField paginaWebField;

    /**
     * The address being edited. It is null until loadDomicilio sets it, and onConfirm writes into
     * it in place, so onConfirm relies on loadDomicilio having run.
     */
    DomicilioFiscalDto domicilio;

    /**
     * Only stores the collaborators and titles; the widgets are not created until createContent
     * runs.
     */
    public DomicilioFiscalPanel(Window owner, DataAccess tool, boolean mostrarContacto) {
        super(owner);
        this.service = tool;
        this.mostrarContacto = mostrarContacto;
        this.setTitle("Domicilio Fiscal");
        this.setFormTitle("displayName");
        this.setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        // Entries render as key, slash, name, and the other pickers follow the same pattern. For
        // example, a municipality with clave 039 and descripcion Guadalajara renders as
        // 039/Guadalajara.
        paisCombo = new AutoCompletePanel<>(NamedDescription.class,
                CountryCodes2.allCountries.getEntries(),
                new PojoColumn[]{
                        new DefaultPojoColumn("name", "Código").setSize("40"),
                        new DefaultPojoColumn("description", "Nombre").setSize("300")
                },
                dto -> dto.getName() + "/" + dto.getDescription()
        );
        // The remaining pickers start with no items; the reload methods fill them once a country,
        // state or postal code is known.
        estadoCombo = new AutoCompletePanel<>(NamedDescription.class,
                null,
                new PojoColumn[]{
                        new DefaultPojoColumn("name", "Código").setSize("80"),
                        new DefaultPojoColumn("description", "Nombre").setSize("300")
                },
                dto -> dto.getName() + "/" + dto.getDescription(),
                true
        );
        cpField = GuiUtils.createTextField();
        municipioCombo = new AutoCompletePanel<>(MunicipioSatDto.class,
                null,
                new PojoColumn[]{
                        new DefaultPojoColumn("clave", "Clave").setSize("80"),
                        new DefaultPojoColumn("descripcion", "Descripción").setSize("300"),
                },
                dto -> dto.getClave() + "/" + dto.getDescripcion(),
                true
        );
        localidadCombo = new AutoCompletePanel<>(LocalidadSatDto.class,
                null,
                new PojoColumn[]{
                        new DefaultPojoColumn("clave", "Clave").setSize("80"),
                        new DefaultPojoColumn("descripcion", "Descripción").setSize("300"),
                },
                dto -> dto.getClave() + "/" + dto.getDescripcion(),
                true
        );
        coloniaCombo = new AutoCompletePanel<>(ColoniaSatDto.class,
                null,
                new PojoColumn[]{
                        new DefaultPojoColumn("clave", "Clave").setSize("80"),
                        new DefaultPojoColumn("nombre", "Nombre").setSize("300"),
                },
                dto -> dto.getClave() + "/" + dto.getNombre(),
                true
        );

        calleField = GuiUtils.createTextField();
        exteriorField = GuiUtils.createTextField();
        interiorField = GuiUtils.createTextField();
        referenciaField = GuiUtils.createTextField();

        contactoField = GuiUtils.createTextField();
        telOficinaField = GuiUtils.createTextField();
        telCelularField = GuiUtils.createTextField();
        correoField = GuiUtils.createTextField();
        correoPagosField = GuiUtils.createTextField();
        paginaWebField = GuiUtils.createTextField();


        // Each row holds two label and field pairs. Each label sits 3 pixels from a field fixed at
        // 250 pixels, there are 10 pixels between the pairs, and insets 10 pads the panel edge.
        JPanel contentPanel = new JPanel(new MigLayout("insets 10", "[]3[250!]10[]3[250!]"));

        contentPanel.add(GuiUtils.createBoldLabel("País (*)"), "r");
        contentPanel.add(paisCombo, "growx");

        contentPanel.add(GuiUtils.createBoldLabel("Estado (*)"), "r");
        contentPanel.add(estadoCombo, "growx, wrap");

        contentPanel.add(GuiUtils.createBoldLabel("C.P. (*)"), "r");
        contentPanel.add(cpField, "w 130!");

        contentPanel.add(GuiUtils.createSimpleLabel("Municipio"), "r");
        contentPanel.add(municipioCombo, "growx,wrap");

        contentPanel.add(GuiUtils.createSimpleLabel("Localidad"), "r");
        contentPanel.add(localidadCombo, "growx");

        contentPanel.add(GuiUtils.createSimpleLabel("Colonia"), "r");
        contentPanel.add(coloniaCombo, "growx,wrap");

        contentPanel.add(GuiUtils.createSimpleLabel("Calle"), "r");
        // span lets the street field run across every remaining column of its row.
        contentPanel.add(calleField, "span,growx,wrap");

        contentPanel.add(GuiUtils.createSimpleLabel("No. Ext"), "r");
        contentPanel.add(exteriorField, "w 130!");

        contentPanel.add(GuiUtils.createSimpleLabel("No. Int"), "r");
        contentPanel.add(interiorField, "w 130!, wrap");

        contentPanel.add(GuiUtils.createSimpleLabel("Referencia"), "r");
        // wrap 15 ends the row and leaves a 15-pixel gap, separating the address block from what
        // follows.
        contentPanel.add(referenciaField, "span, growx, wrap 15");

        // The contact rows are added only when requested; the fields exist either way.
        if (mostrarContacto) {
            contentPanel.add(GuiUtils.createSimpleLabel("Contacto"), "r");
            contentPanel.add(contactoField, "span, growx, wrap");

            contentPanel.add(GuiUtils.createSimpleLabel("Tel. Oficina"), "r");
            contentPanel.add(telOficinaField, "growx");
            contentPanel.add(GuiUtils.createSimpleLabel("Tel. Celular"), "r");
            contentPanel.add(telCelularField, "growx,wrap");

            contentPanel.add(GuiUtils.createSimpleLabel("Correo Ventas/Nómina"), "r");
            contentPanel.add(correoField, "span, growx, wrap");
            contentPanel.add(GuiUtils.createSimpleLabel("Correo Pagos"), "r");
            contentPanel.add(correoPagosField, "span, growx, wrap");
            contentPanel.add(GuiUtils.createSimpleLabel("Página Web"), "r");
            contentPanel.add(paginaWebField, "span, growx, wrap 15");
        }
        contentPanel.add(this.createAcceptCancelPanel(),
                "span,al c");

        // Each field is chained to the next in reading order, using the pickers' search fields,
        // and the chain ends at the Accept button.
        bindEnterNavigation(paisCombo.getSearchField(), estadoCombo.getSearchField());
        bindEnterNavigation(estadoCombo.getSearchField(), cpField);
        bindEnterNavigation(cpField, municipioCombo.getSearchField());
        bindEnterNavigation(municipioCombo.getSearchField(), localidadCombo.getSearchField());
        bindEnterNavigation(localidadCombo.getSearchField(), coloniaCombo.getSearchField());
        bindEnterNavigation(coloniaCombo.getSearchField(), calleField);
        bindEnterNavigation(calleField, exteriorField);
        bindEnterNavigation(exteriorField, interiorField);
        bindEnterNavigation(interiorField, referenciaField);
        // Without contact rows the chain skips the hidden contact fields and goes from Referencia
        // to Accept.
        bindEnterNavigation(referenciaField, mostrarContacto ? contactoField : getAcceptButton());
        if (mostrarContacto) {
            bindEnterNavigation(contactoField, telOficinaField);
            bindEnterNavigation(telOficinaField, telCelularField);
            bindEnterNavigation(telCelularField, correoField);
            bindEnterNavigation(correoField, correoPagosField);
            bindEnterNavigation(correoPagosField, paginaWebField);
            bindEnterNavigation(paginaWebField, getAcceptButton());
        }
        // Changing the country reloads the states and resets every location field after it;
        // changing the state reloads municipalities and localities.
        paisCombo.addPropertyChangeListener("elemento", evt -> this.reloadEstados());
        estadoCombo.addPropertyChangeListener("elemento", evt -> this.reloadMunicipios());
        cpField.addKeyListener(new SoloNumerosKeyListener());
        cpField.addFocusListener(
                new PrimaryFocusLostHandler(this));
        return contentPanel;
    }

    /**
     * Resets the state, postal code, municipality, locality and colonia for a new country, then
     * refills the state list from the catalog that matches that country.
     */
    private void reloadEstados() {
        estadoCombo.select((NamedDescription) null);
        estadoCombo.getItems().clear();
        // Clearing the postal code first means the reloadColonias call below sees empty text. It
        // then only empties the colonia list and shows no error dialog.
        cpField.setText(null);
        NamedDescription elemento = paisCombo.getValue();
        // Any other country, or none, leaves the state list empty.
        if (elemento != null && CountryCodes2.mexico.equals(elemento)) {
            estadoCombo.getItems().addAll(
                    GeographyCatalog.mexicanStatesDifCatalog().getEntries()
            );
        } else if (elemento != null && CountryCodes2.unitedStates.equals(elemento)) {
            estadoCombo.getItems().addAll(
                    GeographyCatalog.usStatesCatalog().getEntries()
            );
        } else if (elemento != null && CountryCodes2.canada.equals(elemento)) {
            estadoCombo.getItems().addAll(GeographyCatalog.canadianProvincesCatalog().getEntries());
        }
        // Municipalities, localities and colonias depend on the state and postal code just
        // cleared, so they are reset too.
        reloadMunicipios();
        reloadColonias();
    }

    /**
     * Empties the municipality and locality lists. For a Mexican state it reloads both from the
     * SAT catalog, filtered by that state's code and sorted by description.
     */
    private void reloadMunicipios() {
        municipioCombo.select((MunicipioSatDto) null);
        municipioCombo.getItems().clear();
        localidadCombo.select((LocalidadSatDto) null);
        localidadCombo.getItems().clear();
        NamedDescription elemento = estadoCombo.getValue();
        // Outside Mexico, or with no state chosen, both lists stay empty.
        if (elemento != null && CountryCodes2.mexico.equals(paisCombo.getValue())) {
            List<MunicipioSatDto> municipios = service.findMunicipios(
                    CollectionUtils.toList(FilterFactory.eq("e.estado", elemento.getName())),
                    CollectionUtils.toList(Order.asc("e.descripcion")),
                    -1, -1);
            List<LocalidadSatDto> localidades = service.findLocalidades(
                    CollectionUtils.toList(FilterFactory.eq("e.estado", elemento.getName())),
                    CollectionUtils.toList(Order.asc("e.descripcion")),
                    -1, -1
            );
            municipioCombo.getItems().addAll(municipios);
            localidadCombo.getItems().addAll(localidades);
        }
    }

    /**
     * Runs only for Mexico with a non-blank postal code. It checks in turn that a state is chosen,
     * that the code has exactly five characters, that the SAT catalog knows the code and that the
     * code's state key equals the chosen state's code. The first failure shows an error and stops
     * with the colonia list empty. On success it lists the code's colonias by name and selects the
     * municipality and locality the code names, if they are in the loaded lists.
     */
    final void reloadColonias() {
        coloniaCombo.select((ColoniaSatDto) null);
        coloniaCombo.getItems().clear();
        NamedDescription elemento = paisCombo.getValue();
        if (CountryCodes2.mexico.equals(elemento) && cpField.getText().trim().length() > 0) {
            NamedDescription estado = estadoCombo.getValue();
            if (estado == null) {
                JOptionPane.showMessageDialog(this,
                        "Debe seleccionar un estado",
                        "Error",
                        JOptionPane.ERROR_MESSAGE
                );
                // The typed code is discarded here; the later failures keep it so it can be
                // corrected.
                cpField.setText(null);
                return;
            }
            // Only the trimmed length is checked, so for example 4410 or 441000 is rejected.
            if (cpField.getText().trim().length() != 5) {
                JOptionPane.showMessageDialog(this,
                        "El código postal es inválido",
                        "Error",
                        JOptionPane.ERROR_MESSAGE
                );
                return;
            }
            CodigoPostalSatDto codigoPostalDto = service.findCodigoPostal(FilterBuilders.eq("e.codigo", cpField.getText().trim()));
            if (codigoPostalDto == null) {
                JOptionPane.showMessageDialog(this,
                        "El código postal no existe en el catálogo del SAT",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A code registered in the catalog under another state's key is rejected even though
            // it exists.
            if (!estado.getName().equals(codigoPostalDto.getClaveEstado())) {
                JOptionPane.showMessageDialog(this,
                        "El código postal no corresponde al estado",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            List<ColoniaSatDto> coloniasCp = service.findColonias(
                    CollectionUtils.toList(
                            FilterFactory.eq("e.codigopostal", codigoPostalDto.getCodigo())),
                    CollectionUtils.toList(Order.asc("e.nombre")),
                    -1, -1);

            coloniaCombo.getItems().addAll(coloniasCp);
            MunicipioSatDto municipioDto = null;
            if (StringUtils.trimToNull(codigoPostalDto.getClaveMunicipio()) != null) {
                // Municipalities are looked up in the list already loaded for the selected state,
                // not queried again; a key missing from that list yields null.
                municipioDto = municipioCombo.getItems().stream()
                        .filter(m -> m.getClave().equals(codigoPostalDto.getClaveMunicipio()))
                        .findFirst().orElse(null);
            }
            // Selecting null clears any earlier municipality when the postal code names none or
            // the named one is not in the list.
            municipioCombo.select(municipioDto);
            LocalidadSatDto localidad = null;
            if (StringUtils.trimToNull(codigoPostalDto.getClaveLocalidad()) != null) {
                localidad = localidadCombo.getItems().stream()
                        .filter(l -> l.getClave().equals(codigoPostalDto.getClaveLocalidad()))
                        .findFirst()
                        .orElse(null);
            }
            localidadCombo.select(localidad);
        }
    }

    /**
     * Fills the form from the given address, shows the dialog and returns the result of
     * showDialog. Country and state are resolved against the catalogs. For Mexico, municipality,
     * locality and colonia are matched by the key before '/' in their stored text, and anything
     * unmatched is shown as plain text.
     */
    public boolean loadDomicilio(DomicilioFiscalDto domicilio) {
        // The widget fields are null until createContent has run, so the layout is built before
        // anything is filled.
        this.buildLayout();
        this.domicilio = domicilio;
        // A country not found in the list takes the all-free-text branch at the end.
        NamedDescription pais = CountryCodes2.allCountries.find(domicilio.getPais());
        NamedDescription estado = null;
        if (pais != null) {
            paisCombo.select(pais);
            // Loads the state list for this country before the stored state is selected in it. It
            // also clears the postal code field.
            reloadEstados();
            if (CountryCodes2.mexico.equals(pais)) {
                estado = GeographyCatalog.mexicanStatesDifCatalog().find(domicilio.getEstado());
            } else if (CountryCodes2.unitedStates.equals(pais)) {
                estado = GeographyCatalog.usStatesCatalog().find(domicilio.getEstado());
            } else if (CountryCodes2.canada.equals(pais)) {
                estado = GeographyCatalog.canadianProvincesCatalog().find(domicilio.getEstado());
            }
            if (estado != null) {
                estadoCombo.select(estado);
                reloadMunicipios();
            } else {
                // A state missing from its catalog, or a state of any other country, is kept as
                // typed text.
                estadoCombo.setText(domicilio.getEstado());
            }
            // Set only after reloadEstados, because that call clears the postal code field.
            cpField.setText(domicilio.getCodigoPostal());

            // Stored values have the form "clave/descripcion"; the key before '/' selects the catalog entry
            if (CountryCodes2.mexico.equals(pais)) {
                if (estado != null) {
                    if (StringUtils.isNotEmpty(domicilio.getMunicipio())) {
                        int index = StringUtils.indexOf(domicilio.getMunicipio(), '/');
                        // index > 0 requires a non-empty key before the slash, so text with no
                        // slash, or text starting with one, is kept as plain text.
                        if (index > 0) {
                            String claveMunicipio = StringUtils.substring(domicilio.getMunicipio(), 0, index);

                            // For example, a stored 039/Guadalajara gives the key 039. If no
                            // loaded municipality has that key, select(null) leaves nothing
                            // selected.
                            MunicipioSatDto municipio = municipioCombo.getItems().stream()
                                    .filter(m -> m.getClave().equals(claveMunicipio))
                                    .findFirst()
                                    .orElse(null);
                            municipioCombo.select(municipio);
                        } else {
                            municipioCombo.setText(domicilio.getMunicipio());
                        }

                    }
                    if (StringUtils.isNotEmpty(domicilio.getLocalidad())) {
                        int index = StringUtils.indexOf(domicilio.getLocalidad(), '/');
                        if (index > 0) {
                            String claveLocalidad = StringUtils.substring(domicilio.getLocalidad(), 0, index);
                            LocalidadSatDto localidad = localidadCombo.getItems().stream()
                                    .filter(l -> l.getClave().equals(claveLocalidad))
                                    .findFirst()
                                    .orElse(null);
                            localidadCombo.select(localidad);
                        } else {
                            localidadCombo.setText(domicilio.getLocalidad());
                        }
                    }
                } else {
                    // Without a catalog state the lists were never loaded, so the stored texts are
                    // shown as they are.
                    municipioCombo.setText(domicilio.getMunicipio());
                    localidadCombo.setText(domicilio.getLocalidad());
                }

                // Colonias are queried here directly instead of through reloadColonias, so no
                // state check or error dialog runs while loading. StringUtils.length treats a null
                // postal code as length 0.
                if (StringUtils.length(domicilio.getCodigoPostal()) == 5) {
                    List<ColoniaSatDto> colonias = service.findColonias(
                            CollectionUtils.toList(FilterFactory.eq("e.codigopostal", domicilio.getCodigoPostal())),
                            CollectionUtils.toList(Order.asc("e.nombre")),
                            -1, -1
                    );
                    coloniaCombo.getItems().addAll(colonias);

                    if (StringUtils.isNotEmpty(domicilio.getColonia())) {
                        int index = StringUtils.indexOf(domicilio.getColonia(), '/');
                        if (index > 0) {
                            String claveColonia = StringUtils.substring(domicilio.getColonia(), 0, index);
                            // Matched against the list just queried, which is the same content
                            // added to the picker above.
                            ColoniaSatDto colonia = colonias.stream()
                                    .filter(c -> c.getClave().equals(claveColonia))
                                    .findFirst()
                                    .orElse(null);
                            coloniaCombo.select(colonia);
                        } else {
                            coloniaCombo.setText(domicilio.getColonia());
                        }

                    }
                } else {
                    // Without a five-character postal code the colonia list stays empty and the
                    // stored text is shown.
                    coloniaCombo.setText(domicilio.getColonia());
                }
            } else {
                // Countries other than Mexico have no SAT catalogs here, so these fields stay as
                // stored text.
                municipioCombo.setText(domicilio.getMunicipio());
                localidadCombo.setText(domicilio.getLocalidad());
                coloniaCombo.setText(domicilio.getColonia());
            }
        } else {
            // For an unrecognised country, every location field is shown exactly as stored.
            paisCombo.setText(domicilio.getPais());
            estadoCombo.setText(domicilio.getEstado());
            cpField.setText(domicilio.getCodigoPostal());
            municipioCombo.setText(domicilio.getMunicipio());
            localidadCombo.setText(domicilio.getLocalidad());
            coloniaCombo.setText(domicilio.getColonia());
        }

        calleField.setText(domicilio.getCalle());
        exteriorField.setText(domicilio.getExterior());
        interiorField.setText(domicilio.getInterior());
        referenciaField.setText(domicilio.getReferencia());

        // Loaded even when the contact rows are hidden, so onConfirm writes the same values back,
        // only trimmed.
        contactoField.setText(domicilio.getContacto());
        telOficinaField.setText(domicilio.getTelefonoOficina());
        telCelularField.setText(domicilio.getTelefonoCelular());
        correoField.setText(domicilio.getCorreoElectronico());
        correoPagosField.setText(domicilio.getCorreoPagos());
        paginaWebField.setText(domicilio.getPaginaWeb());
        return this.showDialog();
    }

    /**
     * Validates before writing. Each failed check throws before any setter runs, so a rejected
     * confirm leaves domicilio unchanged. A country is required in all cases, a state only for
     * Mexico, the United States and Canada, and a postal code of exactly five characters only for
     * Mexico.
     */
    @Override
    public void onConfirm() {
        NamedDescription pais = paisCombo.getValue();
        if (pais == null) {
            throw new RuntimeException("El país es requerido");
        }

        if ((CountryCodes2.mexico.equals(pais) || CountryCodes2.unitedStates.equals(pais) || CountryCodes2.canada.equals(pais)) && estadoCombo.getValue() == null) {
            throw new RuntimeException("El estado es requerido");
        }
        // The message says the code is required, but a four-digit code such as 4410 fails the same
        // way.
        if (CountryCodes2.mexico.equals(pais) && cpField.getText().trim().length() != 5) {
            throw new RuntimeException("El código postal es requerido");
        }
        domicilio.setCalle(StringUtils.trimToEmpty(calleField.getText()));
        domicilio.setExterior(StringUtils.trimToEmpty(exteriorField.getText()));
        domicilio.setInterior(StringUtils.trimToEmpty(interiorField.getText()));
        // Picker values are taken from the pickers' text without trimming. The plain text fields
        // go through trimToEmpty, which turns null into an empty string.
        domicilio.setColonia(coloniaCombo.getText());
        domicilio.setLocalidad(localidadCombo.getText());
        domicilio.setReferencia(StringUtils.trimToEmpty(referenciaField.getText()));
        domicilio.setMunicipio(municipioCombo.getText());
        domicilio.setEstado(estadoCombo.getText());
        domicilio.setCodigoPostal(cpField.getText().trim());
        domicilio.setPais(paisCombo.getText());

        // Contact values are written even when their rows were hidden; they carry what
        // loadDomicilio put there.
        domicilio.setContacto(StringUtils.trimToEmpty(contactoField.getText()));
        domicilio.setTelefonoOficina(StringUtils.trimToEmpty(telOficinaField.getText()));
        domicilio.setTelefonoCelular(StringUtils.trimToEmpty(telCelularField.getText()));
        domicilio.setCorreoElectronico(StringUtils.trimToEmpty(correoField.getText()));
        domicilio.setCorreoPagos(StringUtils.trimToEmpty(correoPagosField.getText()));
        domicilio.setPaginaWeb(StringUtils.trimToEmpty(paginaWebField.getText()));
    }
}
