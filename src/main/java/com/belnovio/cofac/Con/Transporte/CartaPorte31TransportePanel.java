/*
 * Swing form for the motor-transport section of a CartaPorte31Extra: permit, vehicle, gross
 * weight, insurance, up to two trailers, vehicle configuration, two operators and two notified
 * parties. populate copies a stored extra into the widgets. checkRequiredFields throws a
 * RuntimeException naming the first missing value. writeTo copies the widgets back, so callers
 * validate before writing. Each ValueSelectorPanel pairs a format method with a select method that
 * opens a ListSelectorDialog over lists held in the shared CatalogCache, while add and edit
 * callbacks update those lists in place. Choosing a vehicle or trailer starts a chain of refresh
 * methods that clear later choices, relabel ownership, enable the next selector and derive a
 * default configuration from vehicle type and tire counts.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.aux.catalog.CountryCodes2;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.catalog.TransportPermit;
import com.belnovio.catalog.VehicleTypeCatalog;
import com.belnovio.cofac.Con.Catalogos.AutotransporteDialog;
import com.belnovio.cofac.Con.Catalogos.ClientSupplierDialog;
import com.belnovio.cofac.Con.Catalogos.OperadorDialog;
import com.belnovio.cofac.Con.Catalogos.TrailerDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.ui.ValueSelectorPanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;
import com.belnovio.cofac.dto.empresa.support.OperadorDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20FiguraExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20TransporteExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte31.CartaPorte31Extra;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Callers register it as a PropertyChangeListener so the hazardous-material flag can toggle the
 * environmental insurance fields. All other form state lives in the widgets themselves; there is
 * no separate model object, and every read goes through the selectors and fields.
 */
public class CartaPorte31TransportePanel extends JPanel implements PropertyChangeListener {

    /**
     * Parent window for every dialog opened by the select, add and edit callbacks.
     */
    Window owner;
    /**
     * Shared source of the transport, trailer, operator and persona lists and of the config,
     * catalog and lookup services. The add and edit callbacks change its lists directly, so any
     * other holder of the same cache sees new and edited records.
     */
    CatalogCache context;
    /**
     * Read on each validation, each vehicle selection and each material_peligroso event, so it
     * must report the document's current hazardous-material state rather than a snapshot taken at
     * construction.
     */
    Supplier<Boolean> hazardousSupplier;

    ValueSelectorPanel<NamedDescription> permisoSctSelector;
    JTextField numeroPermisoField;
    /**
     * Holds the chosen vehicle wrapped together with its owner's default fiscal address. Changes
     * to it start the refreshPropietario chain.
     */
    ValueSelectorPanel<CartaPorte20TransporteExtra> autotransporteSelector;
    JLabel propietarioLabel;
    BigDecimalTextField pesoBrutoField;
    JTextField aseguradoraRcField;
    JTextField polizaRcField;
    /**
     * Both environmental insurance fields start read-only and become editable only while
     * hazardousSupplier reports true, through propertyChange.
     */
    JTextField aseguradoraMaField;
    JTextField polizaMaField;
    /**
     * First trailer. It is enabled only for vehicle types accepted by isRemolqueRequired, and it
     * is cleared whenever the vehicle is refreshed.
     */
    ValueSelectorPanel<CartaPorte20TransporteExtra> remolqueUnoSelector;
    JLabel remolqueUnoLabel;
    /**
     * Second trailer. refreshRemolqueUno enables it and clears it each time the first trailer is
     * refreshed.
     */
    ValueSelectorPanel<CartaPorte20TransporteExtra> remolqueDosSelector;
    JLabel remolqueDosLabel;
    /**
     * Holds a VehicleTypeCatalog entry. refreshConfiguracion fills it with a derived default, and
     * the user may replace that default through selectConfiguracion.
     */
    ValueSelectorPanel<NamedDescription> configuracionSelector;
    /**
     * The operator and notified selectors hold figures paired with their default fiscal address.
     * Each second slot is enabled only while its first slot holds a value.
     */
    ValueSelectorPanel<CartaPorte20FiguraExtra> operadorUnoSelector;
    ValueSelectorPanel<CartaPorte20FiguraExtra> operadorDosSelector;
    ValueSelectorPanel<CartaPorte20FiguraExtra> notificadoUnoSelector;
    ValueSelectorPanel<CartaPorte20FiguraExtra> notificadoDosSelector;

    /**
     * Builds the widgets, lays them out, links the quick-entry chain, wires the refresh listeners
     * and sets the initial disabled state. quickEntryConsumer is used only during construction and
     * is not kept.
     */
    public CartaPorte31TransportePanel(Window owner, CatalogCache context, Supplier<Boolean> hazardousSupplier,
            BiConsumer<JComponent, JComponent> quickEntryConsumer) {
        this.owner = owner;
        this.context = context;
        this.hazardousSupplier = hazardousSupplier;
        // Each selector receives a formatter for display and a no-argument chooser. The chooser
        // returns null when the user cancels, and the vehicle and figure choosers throw when the
        // chosen record's fiscal address fails the checks.
        permisoSctSelector = new ValueSelectorPanel<>(this::formatDescription, this::selectPermisoSct);
        numeroPermisoField = GuiUtils.createTextField();
        autotransporteSelector = new ValueSelectorPanel<>(this::formatAutotransporte, this::selectAutotransporte);
        propietarioLabel = GuiUtils.createSimpleLabel("Dueño del autotransporte...");
        pesoBrutoField = GuiUtils.createBigDecimal();
        aseguradoraRcField = GuiUtils.createTextField();
        polizaRcField = GuiUtils.createTextField();
        aseguradoraMaField = GuiUtils.createTextField();
        polizaMaField = GuiUtils.createTextField();
        remolqueUnoSelector = new ValueSelectorPanel<>(this::formatAutotransporte, this::selectRemolqueUno);
        remolqueUnoLabel = GuiUtils.createSimpleLabel("Dueño del remolque o semirremolque...");
        remolqueDosSelector = new ValueSelectorPanel<>(this::formatAutotransporte, this::selectRemolqueDos);
        remolqueDosLabel = GuiUtils.createSimpleLabel("Dueño del semirremolque...");
        configuracionSelector = new ValueSelectorPanel<>(this::formatDescription, this::selectConfiguracion);
        operadorUnoSelector = new ValueSelectorPanel<>(this::formatFigura, this::selectOperadorUno);
        operadorDosSelector = new ValueSelectorPanel<>(this::formatFigura, this::selectOperadorDos);
        notificadoUnoSelector = new ValueSelectorPanel<>(this::formatFigura, this::selectNotificadoUno);
        notificadoDosSelector = new ValueSelectorPanel<>(this::formatFigura, this::selectNotificadoDos);
        // Six columns: right-aligned labels, a fixed 200px field, a label, a fixed 120px field, a
        // fixed 250px column and a trailing hint column. Selectors span four columns so they
        // stretch across the middle, and the ownership labels skip the label column.
        setLayout(new MigLayout("insets 5", "[]4[200!] 20 []4[120!] 2 [250!] 2 []"));
        add(GuiUtils.createBoldLabel("Tipo de Permiso SCT"), "al r");
        add(permisoSctSelector, "span 4, growx");
        add(GuiUtils.createSimpleLabel("(tipo de permiso de la SCT)"), "wrap");
        add(GuiUtils.createBoldLabel("Núm de Permiso SCT"), "al r");
        add(numeroPermisoField, "growx, wrap");
        add(GuiUtils.createBoldLabel("Autotransporte"), "al r");
        add(autotransporteSelector, "span 4, growx");
        add(GuiUtils.createSimpleLabel("(autotransporte)"), "wrap");
        // The vehicle ownership label sits under its selector; refreshPropietario rewrites its
        // text on every vehicle change.
        add(propietarioLabel, "skip 1, span, growx, wrap");
        add(GuiUtils.createBoldLabel("Peso Vehicular"), "al r");
        // split 2 fixes the weight field at 100px so the long hint label can share the rest of the
        // same row.
        add(pesoBrutoField, "split 2, w 100!");
        add(GuiUtils.createSimpleLabel("(peso bruto vehicular en toneladas: transporte más carga o transporte más pasajeros, equipaje y paqueteria)"),
                "span, al l, wrap");
        add(GuiUtils.createBoldLabel("Aseguradora RC"), "al r");
        add(aseguradoraRcField, "growx");
        add(GuiUtils.createBoldLabel("Número Póliza RC"), "al r");
        add(polizaRcField, "growx");
        add(GuiUtils.createSimpleLabel("(seguro de responsabilidad civil)"), "al l, wrap");
        add(GuiUtils.createSimpleLabel("Aseguradora MA"), "al r");
        add(aseguradoraMaField, "growx");
        add(GuiUtils.createSimpleLabel("Número Póliza MA"), "al r");
        add(polizaMaField, "growx");
        add(GuiUtils.createSimpleLabel("(seguro medio ambiental)"), "al l, wrap");
        add(GuiUtils.createSimpleLabel("Remolque/Semi 1"), "al r");
        add(remolqueUnoSelector, "span 4, growx");
        add(GuiUtils.createSimpleLabel("(remolque/semirremolque 1)"), "wrap");
        add(remolqueUnoLabel, "skip 1, span, growx, wrap");
        add(GuiUtils.createSimpleLabel("Remolque/Semir 2"), "al r");
        add(remolqueDosSelector, "span 4, growx");
        add(GuiUtils.createSimpleLabel("(remolque/semirremolque 2)"), "wrap");
        add(remolqueDosLabel, "skip 1, span, growx, wrap");
        add(GuiUtils.createBoldLabel("Configuración"), "al r");
        add(configuracionSelector, "span 4, growx");
        add(GuiUtils.createSimpleLabel("(configuración de transporte)"), "wrap");
        add(GuiUtils.createBoldLabel("Operador 1"), "al r");
        add(operadorUnoSelector, "span 4, growx");
        add(GuiUtils.createSimpleLabel("(operador 1)"), "wrap");
        add(GuiUtils.createSimpleLabel("Operador 2"), "al r");
        add(operadorDosSelector, "span 4, growx");
        add(GuiUtils.createSimpleLabel("(operador 2)"), "wrap");
        add(GuiUtils.createSimpleLabel("Notificado 1"), "al r");
        add(notificadoUnoSelector, "span 4, growx");
        add(GuiUtils.createSimpleLabel("(notificado 1)"), "wrap");
        add(GuiUtils.createSimpleLabel("Notificado 2"), "al r");
        add(notificadoDosSelector, "span 4, growx");
        add(GuiUtils.createSimpleLabel("(notificado 2)"), "wrap");
        // Each call hands a (from, to) pair to the caller's quick-entry mechanism. One chain runs
        // from permit type to the environmental policy, and a second runs from trailer 1 to
        // notified 2. No pair joins polizaMaField to trailer 1.
        quickEntryConsumer.accept(permisoSctSelector.getTextField(), numeroPermisoField);
        quickEntryConsumer.accept(numeroPermisoField, autotransporteSelector.getTextField());
        quickEntryConsumer.accept(autotransporteSelector.getTextField(), pesoBrutoField);
        quickEntryConsumer.accept(pesoBrutoField, aseguradoraRcField);
        quickEntryConsumer.accept(aseguradoraRcField, polizaRcField);
        quickEntryConsumer.accept(polizaRcField, aseguradoraMaField);
        quickEntryConsumer.accept(aseguradoraMaField, polizaMaField);
        quickEntryConsumer.accept(remolqueUnoSelector.getTextField(), remolqueDosSelector.getTextField());
        quickEntryConsumer.accept(remolqueDosSelector.getTextField(), configuracionSelector.getTextField());
        quickEntryConsumer.accept(configuracionSelector.getTextField(), operadorUnoSelector.getTextField());
        quickEntryConsumer.accept(operadorUnoSelector.getTextField(), operadorDosSelector.getTextField());
        quickEntryConsumer.accept(operadorDosSelector.getTextField(), notificadoUnoSelector.getTextField());
        quickEntryConsumer.accept(notificadoUnoSelector.getTextField(), notificadoDosSelector.getTextField());
        // The listeners react to the selectors' elemento property, so each user choice starts its
        // refresh. populate also calls the same refresh methods itself after setting values.
        autotransporteSelector.addPropertyChangeListener("elemento", event -> refreshPropietario());
        remolqueUnoSelector.addPropertyChangeListener("elemento", event -> refreshRemolqueUno());
        remolqueDosSelector.addPropertyChangeListener("elemento", event -> refreshRemolqueDos());
        operadorUnoSelector.addPropertyChangeListener("elemento", event -> refreshOperadorDos());
        notificadoUnoSelector.addPropertyChangeListener("elemento", event -> refreshNotificadoDos());
        // The initial state assumes no vehicle, no first operator, no first notified party and
        // non-hazardous material. The refresh methods and propertyChange lift these restrictions
        // as values appear.
        aseguradoraMaField.setEditable(false);
        polizaMaField.setEditable(false);
        remolqueUnoSelector.setEnabled(false);
        remolqueUnoLabel.setEnabled(false);
        remolqueDosSelector.setEnabled(false);
        remolqueDosLabel.setEnabled(false);
        configuracionSelector.setEnabled(false);
        operadorDosSelector.setEnabled(false);
        notificadoDosSelector.setEnabled(false);
    }

    /**
     * Order matters because each refresh clears the selectors that depend on it. Every dependent
     * value is therefore set only after the refresh of the selector it depends on:
     * refreshPropietario clears trailer 1 and refreshRemolqueUno clears trailer 2, so both
     * trailers are restored afterwards.
     */
    public void populate(CartaPorte31Extra extra) {
        // The permit type is stored as its name and resolved back through
        // TransportPermit.registryB. A name the registry does not contain leaves the selector
        // empty, which checkRequiredFields then rejects.
        permisoSctSelector.setValue(TransportPermit.registryB.find(extra.getTipoPermisoSct()));
        numeroPermisoField.setText(extra.getNumeroPermisoSct());
        autotransporteSelector.setValue(extra.getAutotransporte());
        refreshPropietario();
        // Weight and insurance are set after refreshPropietario because that method blanks them
        // when the stored vehicle is null.
        pesoBrutoField.setValue(extra.getPesoBrutoVehicular());
        aseguradoraRcField.setText(extra.getAseguradoraRc());
        polizaRcField.setText(extra.getPolizaRc());
        aseguradoraMaField.setText(extra.getAseguradoraMa());
        polizaMaField.setText(extra.getPolizaMa());
        remolqueUnoSelector.setValue(extra.getRemolqueUno());
        refreshRemolqueUno();
        remolqueDosSelector.setValue(extra.getRemolqueDos());
        refreshRemolqueDos();
        // Set after both trailers so that the stored configuration replaces the default
        // refreshConfiguracion derived during the trailer refreshes.
        configuracionSelector.setValue(VehicleTypeCatalog.allVehicleTypes.find(extra.getConfigTransporte()));
        operadorUnoSelector.setValue(extra.getOperadorUno());
        // refreshOperadorDos clears and disables slot 2 when operator 1 is null, so slot 2 is
        // filled only after it runs; the notified pair below follows the same order.
        refreshOperadorDos();
        operadorDosSelector.setValue(extra.getOperadorDos());
        notificadoUnoSelector.setValue(extra.getNotificadoUno());
        refreshNotificadoDos();
        notificadoDosSelector.setValue(extra.getNotificadoDos());
    }

    /**
     * Checks fields in form order and throws a RuntimeException carrying the first failing
     * message, without changing any widget. Required: permit type, a non-blank permit number, the
     * vehicle, weight above zero, the RC insurer and policy, the configuration and operator 1. The
     * environmental insurer and policy are required only when material is hazardous. Trailers,
     * operator 2 and the notified parties are optional.
     */
    public void checkRequiredFields() {
        if (permisoSctSelector.getValue() == null) {
            throw new RuntimeException("El tipo de permiso es requerido");
        }
        if (numeroPermisoField.getText().trim().length() == 0) {
            throw new RuntimeException("El número de permiso es requerido");
        }
        if (autotransporteSelector.getValue() == null) {
            throw new RuntimeException("El autotransporte es requerido");
        }
        // The weight passes through NumericUtils.safeBg before the lteZero test, so values such as
        // 0 or -1.5 fail with the weight message.
        if (NumericUtils.lteZero(NumericUtils.safeBg(pesoBrutoField.getValue()))) {
            throw new RuntimeException("El peso bruto vehicular debe ser mayor que cero");
        }
        if (aseguradoraRcField.getText().trim().length() == 0) {
            throw new RuntimeException("La aseguradora del seguro de responsabilidad civil es requerida");
        }
        if (polizaRcField.getText().trim().length() == 0) {
            throw new RuntimeException("La póliza del seguro de responsabilidad civil es requerida");
        }
        // The hazardous flag is read at validation time, so the environmental fields become
        // mandatory only if the material is hazardous when saving.
        if (hazardousSupplier.get()) {
            if (aseguradoraMaField.getText().trim().length() == 0) {
                throw new RuntimeException("La aseguradora del seguro medio ambiental es requerida cuando transporta material peligroso");
            }
            if (polizaMaField.getText().trim().length() == 0) {
                throw new RuntimeException("La póliza del seguro medio ambiental es requerida cuando transporta material peligroso");
            }
        }
        if (configuracionSelector.getValue() == null) {
            throw new RuntimeException("La configuración del autotransporte es requerida");
        }
        if (operadorUnoSelector.getValue() == null) {
            throw new RuntimeException("El operador 1 es requerido");
        }
    }

    /**
     * Precondition: checkRequiredFields has passed, because the permit type and configuration are
     * dereferenced for their names. Required text is written trimmed, and optional selectors are
     * written as null when empty.
     */
    public void writeTo(CartaPorte31Extra extra) {
        extra.setTipoPermisoSct(permisoSctSelector.getValue().getName());
        extra.setNumeroPermisoSct(numeroPermisoField.getText().trim());
        extra.setAutotransporte(autotransporteSelector.getValue());
        extra.setPesoBrutoVehicular(pesoBrutoField.getValue());
        extra.setAseguradoraRc(aseguradoraRcField.getText().trim());
        extra.setPolizaRc(polizaRcField.getText().trim());
        // trimToNull stores blank environmental insurance values as null instead of empty strings,
        // since these values are optional unless material is hazardous.
        extra.setAseguradoraMa(StringUtils.trimToNull(aseguradoraMaField.getText()));
        extra.setPolizaMa(StringUtils.trimToNull(polizaMaField.getText()));
        extra.setRemolqueUno(remolqueUnoSelector.getValue());
        extra.setRemolqueDos(remolqueDosSelector.getValue());
        extra.setConfigTransporte(configuracionSelector.getValue().getName());
        extra.setOperadorUno(operadorUnoSelector.getValue());
        extra.setOperadorDos(operadorDosSelector.getValue());
        extra.setNotificadoUno(notificadoUnoSelector.getValue());
        extra.setNotificadoDos(notificadoDosSelector.getValue());
    }

    /**
     * Reacts only to material_peligroso and reads hazardousSupplier rather than the event's new
     * value. It only toggles editability, so text already in the environmental fields stays when
     * the material stops being hazardous.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if ("material_peligroso".equals(event.getPropertyName())) {
            boolean hazardous = hazardousSupplier.get();
            aseguradoraMaField.setEditable(hazardous);
            polizaMaField.setEditable(hazardous);
        }
    }

    /**
     * Renders a catalog entry as its name, a spaced hyphen and its description; name A with
     * description B gives "A - B".
     */
    private String formatDescription(NamedDescription description) {
        return description.getName() + " - " + description.getDescription();
    }

    /**
     * Offers every TransportPermit.registryB entry in a 750 by 300 dialog without add or edit
     * callbacks. Cancelling returns null and leaves the selector's handling to ValueSelectorPanel.
     */
    private NamedDescription selectPermisoSct() {
        ListSelectorDialog<NamedDescription> dialog = new ListSelectorDialog<>(owner, TransportPermit.registryB.getEntries(),
                this::formatDescription, null, null, 750, 300);
        dialog.setTitle("Selector de Tipo de Permiso SCT");
        dialog.setFormTitle("Selector de Tipo de Permiso SCT");
        dialog.setFormDescription("Seleccione un solo registro");
        return dialog.showDialog() ? dialog.getSelected() : null;
    }

    /**
     * Builds a one-line vehicle summary. The subtype is appended after a hyphen only when
     * non-empty, and the model only when non-null. Axles and tires always pass through
     * FormatUtils.TwoDigitsFormat. A Tractocamión with an empty subtype and no model therefore
     * shows name, Tipo, Placa, Ejes and Llantas only.
     */
    private String formatAutotransporte(CartaPorte20TransporteExtra info) {
        StringBuilder builder = new StringBuilder();
        builder.append(info.getNombre());
        builder.append(", Tipo: ");
        builder.append(info.getTipo());

        if (info.getSubtipo() != null && info.getSubtipo().length() > 0) {
            builder.append("-");
            builder.append(info.getSubtipo());
        }

        builder.append(", Placa: ");
        builder.append(info.getPlaca());

        if (info.getModelo() != null) {
            builder.append(", Modelo: ");
            builder.append(info.getModelo());
        }

        builder.append(", Ejes: ");
        builder.append(FormatUtils.TwoDigitsFormat.format(info.getEjes()));
        builder.append(", Llantas: ");
        builder.append(FormatUtils.TwoDigitsFormat.format(info.getLlantas()));
        return builder.toString();
    }

    /**
     * Same layout as formatAutotransporte, but it reads a TransporteDto, the type the selection
     * dialogs list before a record is wrapped in CartaPorte20TransporteExtra.
     */
    private String formatTransporteDto(TransporteDto info) {
        StringBuilder builder = new StringBuilder();
        builder.append(info.getNombre());
        builder.append(", Tipo: ");
        builder.append(info.getTipo());

        if (info.getSubtipo() != null && info.getSubtipo().length() > 0) {
            builder.append("-");
            builder.append(info.getSubtipo());
        }

        builder.append(", Placa: ");
        builder.append(info.getPlaca());

        if (info.getModelo() != null) {
            builder.append(", Modelo: ");
            builder.append(info.getModelo());
        }

        builder.append(", Ejes: ");
        builder.append(FormatUtils.TwoDigitsFormat.format(info.getEjes()));
        builder.append(", Llantas: ");
        builder.append(FormatUtils.TwoDigitsFormat.format(info.getLlantas()));
        return builder.toString();
    }

    /**
     * Lists the cached vehicles with add and edit callbacks. On a choice it first copies RC
     * insurance from the record, and environmental insurance only when material is hazardous, and
     * then resolves the owner's address. Those fields are therefore already overwritten even if
     * the address check that follows throws.
     */
    private CartaPorte20TransporteExtra selectAutotransporte() {
        ListSelectorDialog<TransporteDto> dialog = new ListSelectorDialog<>(owner, context.getTransportes(),
                this::formatTransporteDto, this::addAutotransporte, this::editAutotransporte, 750, 300);
        dialog.setTitle("Selector de Autotransporte");
        dialog.setFormTitle("Selector de Autotransporte");
        dialog.setFormDescription("Seleccione un solo registro");
        if (dialog.showDialog()) {
            TransporteDto autotransporte = dialog.getSelected();
            // Copying the record's insurance here lets the user change it afterwards;
            // refreshPropietario blanks these fields only when no vehicle is chosen.
            aseguradoraRcField.setText(autotransporte.getAseguradoraRc());
            polizaRcField.setText(autotransporte.getPolizaRc());
            if (hazardousSupplier.get()) {
                aseguradoraMaField.setText(autotransporte.getAseguradoraMa());
                polizaMaField.setText(autotransporte.getPolizaMa());
            }

            DomicilioFiscalDto domicilioFiscal = null;
            // A propietarioId of zero or less means the vehicle has no owner or lessor record, so
            // no address is looked up and the wrapper gets a null address. Otherwise the owner's
            // predeterminado fiscal address must exist and pass checkDomicilioFiscal, or the
            // selection ends with an exception.
            if (autotransporte.getPropietarioId() > 0) {
                domicilioFiscal = context.getConfigService().findDomicilioFiscal(CollectionUtils.toList(
                        FilterFactory.eq("e.persona_id", autotransporte.getPropietarioId()),
                        FilterFactory.eq("e.predeterminado", true)));
                if (domicilioFiscal == null) {
                    throw new RuntimeException("El propietario o arrendador del autotransporte no tiene asignado un domicilio fiscal predeterminado");
                }
                checkDomicilioFiscal("Error en el domicilio fiscal del propietario/arrendador del autotransporte",
                        domicilioFiscal);
            }

            // The wrapper carries both the vehicle data and the owner's address, which is what the
            // selector stores and writeTo saves.
            return new CartaPorte20TransporteExtra(autotransporte, domicilioFiscal);
        }

        return null;
    }

    /**
     * Opens AutotransporteDialog for a new record, then reloads the saved vehicle by the id the
     * dialog reports, so the cached entry matches what the config service stored. The result is
     * appended to the shared transport list. A cancelled dialog returns null.
     */
    private TransporteDto addAutotransporte() {
        AutotransporteDialog autotransporteDialog = new AutotransporteDialog(owner, context.getCatalogService(),
                context.getConfigService(), context.getLookupService(), context.getPersonas());
        autotransporteDialog.setFormTitle("Agregar Autotransporte");
        if (autotransporteDialog.editTransporte(null)) {
            TransporteDto transporte = context.getConfigService().findTransporte(CollectionUtils.toList(
                    FilterFactory.eq("e.id", autotransporteDialog.getTransporteId())));
            context.getTransportes().add(transporte);
            return transporte;
        }

        return null;
    }

    /**
     * Reloads the edited vehicle by its id and returns the fresh copy, or null when the dialog is
     * cancelled.
     */
    private TransporteDto editAutotransporte(TransporteDto existing) {
        AutotransporteDialog autotransporteDialog = new AutotransporteDialog(owner, context.getCatalogService(),
                context.getConfigService(), context.getLookupService(), context.getPersonas());
        autotransporteDialog.setFormTitle("Modificar Autotransporte");
        if (autotransporteDialog.editTransporte(existing)) {
            TransporteDto autotransporte = context.getConfigService().findTransporte(CollectionUtils.toList(
                    FilterFactory.eq("e.id", existing.getId())));
            // Replacing at the old record's index keeps the shared list in its original order, so
            // the edited vehicle appears where it was.
            int pos = context.getTransportes().indexOf(existing);
            context.getTransportes().remove(pos);
            context.getTransportes().add(pos, autotransporte);
            return autotransporte;
        }

        return null;
    }

    /**
     * Runs on every vehicle change. It clears trailer 1, rewrites the ownership label and, when no
     * vehicle is chosen, blanks the weight and all insurance fields. It then enables trailer 1 for
     * the types isRemolqueRequired accepts and the configuration selector for any vehicle. It
     * finishes with refreshRemolqueUno and refreshConfiguracion so trailer 2 and the default
     * configuration follow the new vehicle.
     */
    private void refreshPropietario() {
        CartaPorte20TransporteExtra autotransporte = autotransporteSelector.getValue();
        // Clearing trailer 1 first means a vehicle change discards both trailers, since
        // refreshRemolqueUno then clears trailer 2.
        remolqueUnoSelector.setValue(null);
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        if (autotransporte != null) {
            builder.append("El autotransporte es ");
            // Label forms: with no owner and no lessor the text is (El autotransporte es PROPIO).
            // An owner X with RFC R gives (El autotransporte es PROPIEDAD DE X (R)). With a lessor
            // only, the text says ARRENDADO POR followed by the lessor. firstNonNull prefers the
            // owner when both are present.
            if (autotransporte.getPropietario() == null && autotransporte.getArrendador() == null) {
                builder.append("PROPIO");
            } else {
                builder.append(autotransporte.getPropietario() != null ? "PROPIEDAD DE " : "ARRENDADO POR ");
                builder.append(ObjectUtils.firstNonNull(autotransporte.getPropietario(), autotransporte.getArrendador()));
                builder.append(" (");
                builder.append(autotransporte.getRfc());
                builder.append(")");
            }
        } else {
            builder.append("Dueño del autotransporte...");
            // With no vehicle, the weight and insurance values taken from it are blanked; a newly
            // selected vehicle keeps the values selectAutotransporte copied.
            pesoBrutoField.setValue(null);
            aseguradoraRcField.setText(null);
            polizaRcField.setText(null);
            aseguradoraMaField.setText(null);
            polizaMaField.setText(null);
        }

        builder.append(")");
        propietarioLabel.setText(builder.toString());
        // isRemolqueRequired is evaluated twice, once for the selector and once for its label, so
        // both always share the same enabled state.
        remolqueUnoSelector.setEnabled(isRemolqueRequired(autotransporte));
        remolqueUnoLabel.setEnabled(isRemolqueRequired(autotransporte));
        configuracionSelector.setEnabled(autotransporte != null);
        refreshRemolqueUno();
        refreshConfiguracion();
    }

    /**
     * Derives a default configuration from the vehicle type and the tire counts of the vehicle and
     * its trailers. It always clears the selector first, so a case with no match leaves it empty.
     * Light, heavy and other-crane types take the first entry of their catalog group, truck and
     * tractor types match exact tire counts, and boom and platform cranes match subtypes.
     */
    private void refreshConfiguracion() {
        CartaPorte20TransporteExtra autotransporte = autotransporteSelector.getValue();
        configuracionSelector.setValue(null);
        if (autotransporte == null) {
            return;
        }

        // These three types need no trailer data and always resolve to the first entry of their
        // VehicleTypeCatalog group.
        if ("Vehículo Ligero".equals(autotransporte.getTipo())) {
            configuracionSelector.setValue(VehicleTypeCatalog.lightCargoVehicles.getEntries().get(0));
        } else if ("Vehículo de Gran Peso".equals(autotransporte.getTipo())) {
            configuracionSelector.setValue(VehicleTypeCatalog.heavyCargoVehicles.getEntries().get(0));
        } else if ("Otro Tipo de Gruas".equals(autotransporte.getTipo())) {
            configuracionSelector.setValue(VehicleTypeCatalog.craneServices.getEntries().get(0));
        } else {
            // Trailers are read only in this branch, where the remaining truck and tractor types
            // depend on them.
            CartaPorte20TransporteExtra remolqueUno = remolqueUnoSelector.getValue();
            CartaPorte20TransporteExtra remolqueDos = remolqueDosSelector.getValue();

            // Unit truck: 6 tires select truck2Axle, and 8 or 10 tires select truck3Axle. Any
            // other count leaves the selector empty and warns the user to choose one.
            if ("Camión Unitario".equals(autotransporte.getTipo())) {
                if (autotransporte.getLlantas() == 6) {
                    configuracionSelector.setValue(VehicleTypeCatalog.truck2Axle);
                } else if (autotransporte.getLlantas() == 8 || autotransporte.getLlantas() == 10) {
                    configuracionSelector.setValue(VehicleTypeCatalog.truck3Axle);
                } else {
                    JOptionPane.showMessageDialog(this, "No se logró identificar la configuración de transporte correcta, por favor seleccionela", "Mensaje",
                            JOptionPane.WARNING_MESSAGE);
                }
            } else if ("Camión-Remolque".equals(autotransporte.getTipo()) && remolqueUno != null) {
                // A truck-trailer needs a first trailer. The truck and trailer tire pairs 6/8,
                // 6/12, 10/8 and 10/12 select the 2x2, 2x3, 3x2 and 3x3 entries. Without a trailer
                // the branch is skipped and no warning is shown.
                if (autotransporte.getLlantas() == 6 && remolqueUno.getLlantas() == 8) {
                    configuracionSelector.setValue(VehicleTypeCatalog.truckTrailer2x2);
                } else if (autotransporte.getLlantas() == 6 && remolqueUno.getLlantas() == 12) {
                    configuracionSelector.setValue(VehicleTypeCatalog.truckTrailer2x3);
                } else if (autotransporte.getLlantas() == 10 && remolqueUno.getLlantas() == 8) {
                    configuracionSelector.setValue(VehicleTypeCatalog.truckTrailer3x2);
                } else if (autotransporte.getLlantas() == 10 && remolqueUno.getLlantas() == 12) {
                    configuracionSelector.setValue(VehicleTypeCatalog.truckTrailer3x3);
                } else {
                    JOptionPane.showMessageDialog(this, "No se logró identificar la configuración de transporte correcta, por favor seleccionela", "Mensaje",
                            JOptionPane.WARNING_MESSAGE);
                }
            } else if ("Tractocamión".equals(autotransporte.getTipo()) && remolqueUno != null && remolqueDos == null) {
                // Tractor with exactly one trailer: 6 or 10 tractor tires combined with 4, 8 or 12
                // trailer tires select the six artic entries. For example, 10 tractor tires with
                // an 8-tire semitrailer give artic3x2.
                if (autotransporte.getLlantas() == 6 && remolqueUno.getLlantas() == 4) {
                    configuracionSelector.setValue(VehicleTypeCatalog.artic2x1);
                } else if (autotransporte.getLlantas() == 6 && remolqueUno.getLlantas() == 8) {
                    configuracionSelector.setValue(VehicleTypeCatalog.artic2x2);
                } else if (autotransporte.getLlantas() == 6 && remolqueUno.getLlantas() == 12) {
                    configuracionSelector.setValue(VehicleTypeCatalog.artic2x3);
                } else if (autotransporte.getLlantas() == 10 && remolqueUno.getLlantas() == 4) {
                    configuracionSelector.setValue(VehicleTypeCatalog.artic3x1);
                } else if (autotransporte.getLlantas() == 10 && remolqueUno.getLlantas() == 8) {
                    configuracionSelector.setValue(VehicleTypeCatalog.artic3x2);
                } else if (autotransporte.getLlantas() == 10 && remolqueUno.getLlantas() == 12) {
                    configuracionSelector.setValue(VehicleTypeCatalog.artic3x3);
                } else {
                    JOptionPane.showMessageDialog(this, "No se logró identificar la configuración de transporte correcta, por favor seleccionela", "Mensaje",
                            JOptionPane.WARNING_MESSAGE);
                }
            } else if ("Tractocamión".equals(autotransporte.getTipo()) && remolqueUno != null && remolqueDos != null
                    && "Remolque".equals(remolqueDos.getTipo())) {
                // Tractor whose second trailer is of type Remolque: the triple of tire counts
                // picks a roadTrain entry. For example, 6, 4 and 12 give roadTrain2x1x3, and 10, 8
                // and 16 give roadTrain3x2x4. Any triple not listed shows the warning.
                if (autotransporte.getLlantas() == 6 && remolqueUno.getLlantas() == 4 && remolqueDos.getLlantas() == 8) {
                    configuracionSelector.setValue(VehicleTypeCatalog.roadTrain2x1x2);
                } else if (autotransporte.getLlantas() == 6 && remolqueUno.getLlantas() == 8 && remolqueDos.getLlantas() == 8) {
                    configuracionSelector.setValue(VehicleTypeCatalog.roadTrain2x2x2);
                } else if (autotransporte.getLlantas() == 6 && remolqueUno.getLlantas() == 4 && remolqueDos.getLlantas() == 12) {
                    configuracionSelector.setValue(VehicleTypeCatalog.roadTrain2x1x3);
                } else if (autotransporte.getLlantas() == 10 && remolqueUno.getLlantas() == 4 && remolqueDos.getLlantas() == 8) {
                    configuracionSelector.setValue(VehicleTypeCatalog.roadTrain3x1x2);
                } else if (autotransporte.getLlantas() == 10 && remolqueUno.getLlantas() == 4 && remolqueDos.getLlantas() == 12) {
                    configuracionSelector.setValue(VehicleTypeCatalog.roadTrain3x1x3);
                } else if (autotransporte.getLlantas() == 10 && remolqueUno.getLlantas() == 8 && remolqueDos.getLlantas() == 8) {
                    configuracionSelector.setValue(VehicleTypeCatalog.roadTrain3x2x2);
                } else if (autotransporte.getLlantas() == 10 && remolqueUno.getLlantas() == 8 && remolqueDos.getLlantas() == 12) {
                    configuracionSelector.setValue(VehicleTypeCatalog.roadTrain3x2x3);
                } else if (autotransporte.getLlantas() == 10 && remolqueUno.getLlantas() == 8 && remolqueDos.getLlantas() == 16) {
                    configuracionSelector.setValue(VehicleTypeCatalog.roadTrain3x2x4);
                } else {
                    JOptionPane.showMessageDialog(this, "No se logró identificar la configuración de transporte correcta, por favor seleccionela", "Mensaje",
                            JOptionPane.WARNING_MESSAGE);
                }
            } else if ("Tractocamión".equals(autotransporte.getTipo()) && remolqueUno != null && remolqueDos != null
                    && "Semirremolque".equals(remolqueDos.getTipo())) {
                // Tractor whose second trailer is a Semirremolque: only the triples 6/8/8, 10/8/8
                // and 10/12/8 are recognized.
                if (autotransporte.getLlantas() == 6 && remolqueUno.getLlantas() == 8 && remolqueDos.getLlantas() == 8) {
                    configuracionSelector.setValue(VehicleTypeCatalog.semiSemi2x2x2);
                } else if (autotransporte.getLlantas() == 10 && remolqueUno.getLlantas() == 8 && remolqueDos.getLlantas() == 8) {
                    configuracionSelector.setValue(VehicleTypeCatalog.semiSemi3x2x2);
                } else if (autotransporte.getLlantas() == 10 && remolqueUno.getLlantas() == 12 && remolqueDos.getLlantas() == 8) {
                    configuracionSelector.setValue(VehicleTypeCatalog.semiSemi3x3x2);
                } else {
                    JOptionPane.showMessageDialog(this, "No se logró identificar la configuración de transporte correcta, por favor seleccionela", "Mensaje",
                            JOptionPane.WARNING_MESSAGE);
                }
            } else if ("Grúa de Pluma".equals(autotransporte.getTipo())) {
                // The subtypes Tipo A, B and C map to their own entries. Any other subtype,
                // including null, falls to the D entry, so the crane branches never warn.
                if ("Tipo A".equals(autotransporte.getSubtipo())) {
                    configuracionSelector.setValue(VehicleTypeCatalog.craneBoomA);
                } else if ("Tipo B".equals(autotransporte.getSubtipo())) {
                    configuracionSelector.setValue(VehicleTypeCatalog.craneBoomB);
                } else if ("Tipo C".equals(autotransporte.getSubtipo())) {
                    configuracionSelector.setValue(VehicleTypeCatalog.craneBoomC);
                } else {
                    configuracionSelector.setValue(VehicleTypeCatalog.craneBoomD);
                }
            } else if ("Grúa de Plataforma".equals(autotransporte.getTipo())) {
                // Platform cranes follow the same subtype rule as boom cranes. Vehicle types not
                // named in any branch leave the selector empty and show no warning.
                if ("Tipo A".equals(autotransporte.getSubtipo())) {
                    configuracionSelector.setValue(VehicleTypeCatalog.cranePlatformA);
                } else if ("Tipo B".equals(autotransporte.getSubtipo())) {
                    configuracionSelector.setValue(VehicleTypeCatalog.cranePlatformB);
                } else if ("Tipo C".equals(autotransporte.getSubtipo())) {
                    configuracionSelector.setValue(VehicleTypeCatalog.cranePlatformC);
                } else {
                    configuracionSelector.setValue(VehicleTypeCatalog.cranePlatformD);
                }
            }
        }
    }

    /**
     * Reachable only with a vehicle chosen, because the selector is enabled through
     * isRemolqueRequired; the vehicle is read without a null test. Light vehicles and
     * truck-trailers are offered Remolque records, tractors are offered Semirremolque records, and
     * other types get the whole cached trailer list.
     */
    private CartaPorte20TransporteExtra selectRemolqueUno() {
        List<TransporteDto> transportes;
        CartaPorte20TransporteExtra autotransporte = autotransporteSelector.getValue();
        if ("Vehículo Ligero".equals(autotransporte.getTipo()) || "Camión-Remolque".equals(autotransporte.getTipo())) {
            transportes = context.getRemolques().stream().filter(transporte -> "Remolque".equals(transporte.getTipo())).collect(Collectors.toList());
        } else if ("Tractocamión".equals(autotransporte.getTipo())) {
            transportes = context.getRemolques().stream().filter(transporte -> "Semirremolque".equals(transporte.getTipo())).collect(Collectors.toList());
        } else {
            transportes = context.getRemolques();
        }

        ListSelectorDialog<TransporteDto> dialog = new ListSelectorDialog<>(owner, transportes, this::formatTransporteDto,
                this::addRemolqueUno, this::editRemolqueUno, 750, 250);
        dialog.setTitle("Selector de Remolque/Semirremolque");
        dialog.setFormTitle("Selector de Remolque/Semirremolque");
        dialog.setFormDescription("Seleccione un solo registro");
        // Owner-address handling mirrors selectAutotransporte: the address is looked up only for a
        // positive propietarioId, and it must exist and pass checkDomicilioFiscal.
        if (dialog.showDialog()) {
            TransporteDto remolque = dialog.getSelected();
            DomicilioFiscalDto domicilioFiscal = null;
            if (remolque.getPropietarioId() > 0) {
                domicilioFiscal = context.getConfigService().findDomicilioFiscal(CollectionUtils.toList(
                        FilterFactory.eq("e.persona_id", remolque.getPropietarioId()),
                        FilterFactory.eq("e.predeterminado", true)));
                if (domicilioFiscal == null) {
                    throw new RuntimeException("El propietario o arrendador del remolque no tiene asignado un domicilio fiscal predeterminado");
                }
                checkDomicilioFiscal("Error en el domicilio fiscal del propietario/arrendador del remolque", domicilioFiscal);
            }

            return new CartaPorte20TransporteExtra(remolque, domicilioFiscal);
        }

        return null;
    }

    /**
     * The allow flags passed to TrailerDialog follow the same type rule as selectRemolqueUno:
     * Remolque only for light vehicles and truck-trailers, Semirremolque only for tractors, both
     * for other types. The saved record is reloaded by id and appended to the shared trailer list
     * in the cache.
     */
    private TransporteDto addRemolqueUno() {
        CartaPorte20TransporteExtra autotransporte = autotransporteSelector.getValue();
        boolean allowRemolque = false;
        boolean allowSemiRemolque = false;
        if ("Vehículo Ligero".equals(autotransporte.getTipo()) || "Camión-Remolque".equals(autotransporte.getTipo())) {
            allowRemolque = true;
        } else if ("Tractocamión".equals(autotransporte.getTipo())) {
            allowSemiRemolque = true;
        } else {
            allowRemolque = true;
            allowSemiRemolque = true;
        }

        // This TrailerDialog constructor takes the two allow flags; the shared persona list and
        // the trailer subtypes come from the cache.
        TrailerDialog trailerDialog = new TrailerDialog(owner, context.getCatalogService(), context.getConfigService(),
                context.getLookupService(),
                context.getPersonas(), context.getSubtiposRemolque(), allowRemolque, allowSemiRemolque);
        trailerDialog.setFormTitle("Agregar Remolque/Semirremolque");
        if (trailerDialog.loadTransporte(null)) {
            TransporteDto transporte = context.getConfigService().findTransporte(CollectionUtils.toList(
                    FilterFactory.eq("e.id", trailerDialog.getTransporteId())));
            context.getRemolques().add(transporte);
            return transporte;
        }

        return null;
    }

    /**
     * Uses the same allow flags as addRemolqueUno, reloads the edited record by id and puts it
     * back at the old record's index in the shared trailer list. A cancelled dialog returns null.
     */
    private TransporteDto editRemolqueUno(TransporteDto existing) {
        CartaPorte20TransporteExtra autotransporte = autotransporteSelector.getValue();
        boolean allowRemolque = false;
        boolean allowSemiRemolque = false;
        if ("Vehículo Ligero".equals(autotransporte.getTipo()) || "Camión-Remolque".equals(autotransporte.getTipo())) {
            allowRemolque = true;
        } else if ("Tractocamión".equals(autotransporte.getTipo())) {
            allowSemiRemolque = true;
        } else {
            allowRemolque = true;
            allowSemiRemolque = true;
        }

        TrailerDialog trailerDialog = new TrailerDialog(owner, context.getCatalogService(), context.getConfigService(),
                context.getLookupService(),
                context.getPersonas(), context.getSubtiposRemolque(), allowRemolque, allowSemiRemolque);
        trailerDialog.setFormTitle("Modificar Remolque/Semirremolque");
        if (trailerDialog.loadTransporte(existing)) {
            TransporteDto transporte = context.getConfigService().findTransporte(CollectionUtils.toList(
                    FilterFactory.eq("e.id", existing.getId())));
            int pos = context.getRemolques().indexOf(existing);
            context.getRemolques().remove(pos);
            context.getRemolques().add(pos, transporte);
            return transporte;
        }

        return null;
    }

    /**
     * Runs when trailer 1 changes and as part of the vehicle refresh. It clears trailer 2 and
     * relabels trailer 1's ownership with the same PROPIO, PROPIEDAD DE and ARRENDADO POR rules.
     * Trailer 2 is then enabled only for a tractor whose first trailer is a Semirremolque, or for
     * a heavy vehicle with any first trailer. It ends with refreshConfiguracion.
     */
    private void refreshRemolqueUno() {
        remolqueDosSelector.setValue(null);
        CartaPorte20TransporteExtra autotransporte = autotransporteSelector.getValue();
        CartaPorte20TransporteExtra remolque = remolqueUnoSelector.getValue();
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        if (remolque != null) {
            builder.append("El remolque/semirremolque es ");
            if (remolque.getPropietario() == null && remolque.getArrendador() == null) {
                builder.append("PROPIO");
            } else {
                builder.append(remolque.getPropietario() != null ? "PROPIEDAD DE " : "ARRENDADO POR ");
                builder.append(ObjectUtils.firstNonNull(remolque.getPropietario(), remolque.getArrendador()));
                builder.append(" (");
                builder.append(remolque.getRfc());
                builder.append(")");
            }
        } else {
            builder.append("Dueño del remolque o semirremolque...");
            remolqueDosSelector.setValue(null);
        }

        builder.append(")");
        remolqueUnoLabel.setText(builder.toString());
        boolean enabled = false;
        // The vehicle type is read only when a trailer is present; the vehicle refresh clears
        // trailer 1 before calling here, so on that path a present trailer always comes with a
        // chosen vehicle.
        if (remolque != null && "Tractocamión".equals(autotransporte.getTipo())) {
            enabled = "Semirremolque".equals(remolque.getTipo());
        } else if (remolque != null && "Vehículo de Gran Peso".equals(autotransporte.getTipo())) {
            enabled = true;
        }

        remolqueDosSelector.setEnabled(enabled);
        remolqueDosLabel.setEnabled(enabled);
        refreshConfiguracion();
    }

    /**
     * A tractor's second trailer is limited to Remolque records. For other vehicles, every cached
     * trailer is offered except those whose nombre equals trailer 1's, so records that share that
     * name are all hidden.
     */
    private CartaPorte20TransporteExtra selectRemolqueDos() {
        List<TransporteDto> transportes;
        CartaPorte20TransporteExtra autotransporte = autotransporteSelector.getValue();
        CartaPorte20TransporteExtra remolque = remolqueUnoSelector.getValue();
        if ("Tractocamión".equals(autotransporte.getTipo())) {
            transportes = context.getRemolques().stream().filter(transporte -> "Remolque".equals(transporte.getTipo())).collect(Collectors.toList());
        } else {
            // Comparing by nombre rather than by record keeps trailer 1 out of the list even when
            // it was reloaded as a different object.
            transportes = context.getRemolques().stream().filter(transporte -> !transporte.getNombre().equals(remolque.getNombre())).collect(Collectors.toList());
        }

        ListSelectorDialog<TransporteDto> dialog = new ListSelectorDialog<>(owner, transportes, this::formatTransporteDto,
                this::addRemolqueDos, this::editRemolqueDos, 750, 250);
        dialog.setTitle("Selector de Remolque");
        dialog.setFormTitle("Selector de Remolque");
        dialog.setFormDescription("Seleccione un solo registro");
        // Applies the same owner-address rule as the other vehicle selectors, with the trailer
        // message.
        if (dialog.showDialog()) {
            TransporteDto remolque1 = dialog.getSelected();
            DomicilioFiscalDto domicilioFiscal = null;
            if (remolque1.getPropietarioId() > 0) {
                domicilioFiscal = context.getConfigService().findDomicilioFiscal(CollectionUtils.toList(
                        FilterFactory.eq("e.persona_id", remolque1.getPropietarioId()),
                        FilterFactory.eq("e.predeterminado", true)));
                if (domicilioFiscal == null) {
                    throw new RuntimeException("El propietario o arrendador del remolque no tiene asignado un domicilio fiscal predeterminado");
                }
                checkDomicilioFiscal("Error en el domicilio fiscal del propietario/arrendador del remolque", domicilioFiscal);
            }

            return new CartaPorte20TransporteExtra(remolque1, domicilioFiscal);
        } else {
            return null;
        }
    }

    /**
     * Uses the TrailerDialog constructor without allow flags. It reloads the saved record by the
     * id the dialog reports and appends it to the shared trailer list.
     */
    private TransporteDto addRemolqueDos() {
        TrailerDialog trailerDialog = new TrailerDialog(owner, context.getCatalogService(), context.getConfigService(),
                context.getLookupService(),
                context.getPersonas(), context.getSubtiposRemolque());
        trailerDialog.setFormTitle("Agregar Remolque");
        if (trailerDialog.loadTransporte(null)) {
            TransporteDto transporte = context.getConfigService().findTransporte(CollectionUtils.toList(
                    FilterFactory.eq("e.id", trailerDialog.getTransporteId())));
            context.getRemolques().add(transporte);
            return transporte;
        }

        return null;
    }

    /**
     * Reloads the edited trailer by id and replaces it at the old record's index, so the shared
     * list keeps its order; cancelling returns null.
     */
    private TransporteDto editRemolqueDos(TransporteDto existing) {
        TrailerDialog trailerDialog = new TrailerDialog(owner, context.getCatalogService(),
                context.getConfigService(), context.getLookupService(), context.getPersonas(),
                context.getSubtiposRemolque());
        trailerDialog.setFormTitle("Modificar Remolque");
        if (trailerDialog.loadTransporte(existing)) {
            TransporteDto transporte = context.getConfigService().findTransporte(CollectionUtils.toList(
                    FilterFactory.eq("e.id", existing.getId())));
            int pos = context.getRemolques().indexOf(existing);
            context.getRemolques().remove(pos);
            context.getRemolques().add(pos, transporte);
            return transporte;
        }

        return null;
    }

    /**
     * Relabels trailer 2's ownership with the same rules as trailer 1 and derives the
     * configuration again, because the second trailer's type and tire count choose between the
     * road-train and double-semitrailer entries.
     */
    private void refreshRemolqueDos() {
        CartaPorte20TransporteExtra remolque = remolqueDosSelector.getValue();
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        if (remolque != null) {
            builder.append("El remolque es ");
            if (remolque.getPropietario() == null && remolque.getArrendador() == null) {
                builder.append("PROPIO");
            } else {
                builder.append(remolque.getPropietario() != null ? "PROPIEDAD DE " : "ARRENDADO POR ");
                builder.append(ObjectUtils.firstNonNull(remolque.getPropietario(), remolque.getArrendador()));
                builder.append(" (");
                builder.append(remolque.getRfc());
                builder.append(")");
            }
        } else {
            builder.append("Dueño del semirremolque...");
        }

        builder.append(")");
        remolqueDosLabel.setText(builder.toString());
        refreshConfiguracion();
    }

    /**
     * Offers only the VehicleTypeCatalog group that matches the vehicle type; any type not listed,
     * such as Otro Tipo de Gruas, gets the crane-services group. The vehicle is read directly,
     * which holds because refreshPropietario enables this selector only while a vehicle is chosen.
     */
    private NamedDescription selectConfiguracion() {
        List<NamedDescription> granel;
        CartaPorte20TransporteExtra autotransporte = autotransporteSelector.getValue();
        if ("Vehículo Ligero".equals(autotransporte.getTipo())) {
            granel = VehicleTypeCatalog.lightCargoVehicles.getEntries();
        } else if ("Camión Unitario".equals(autotransporte.getTipo())) {
            granel = VehicleTypeCatalog.unitTrucks.getEntries();
        } else if ("Camión-Remolque".equals(autotransporte.getTipo())) {
            granel = VehicleTypeCatalog.truckTrailers.getEntries();
        } else if ("Tractocamión".equals(autotransporte.getTipo())) {
            granel = VehicleTypeCatalog.articulatedTrucks.getEntries();
        } else if ("Vehículo de Gran Peso".equals(autotransporte.getTipo())) {
            granel = VehicleTypeCatalog.heavyCargoVehicles.getEntries();
        } else if ("Grúa de Pluma".equals(autotransporte.getTipo())) {
            granel = VehicleTypeCatalog.boomCranes.getEntries();
        } else if ("Grúa de Plataforma".equals(autotransporte.getTipo())) {
            granel = VehicleTypeCatalog.platformCranes.getEntries();
        } else {
            granel = VehicleTypeCatalog.craneServices.getEntries();
        }

        ListSelectorDialog<NamedDescription> dialog = new ListSelectorDialog<>(owner, granel, this::formatDescription,
                null, null, 800, 300);
        dialog.setTitle("Selector de Configuración de Transporte Federal");
        dialog.setFormTitle("Selector de Configuración de Transporte Federal");
        dialog.setFormDescription("Seleccione un solo registro");
        return dialog.showDialog() ? dialog.getSelected() : null;
    }

    /**
     * Checks an address against the catalogs before it is attached to a vehicle or figure, and
     * throws a RuntimeException on the first failure, with the caller's message as prefix for the
     * catalog checks. The country must be in CountryCodes2. United States and Canada addresses
     * need a state from their catalog. Mexican addresses need a state from mexicanStatesDifCatalog
     * and a postal code the catalog service can find.
     */
    private void checkDomicilioFiscal(String message, DomicilioFiscalDto domicilioFiscal) {
        NamedDescription country = CountryCodes2.allCountries.find(domicilioFiscal.getPais());
        // A country missing from the catalog stops the check here, so the state and postal checks
        // below always see a known country.
        if (country == null) {
            throw new RuntimeException(message + ": el país no se encuentra en el catálogo de paises");
        } else {
            // United States and Canada are matched with equals on the catalog entry; the state
            // lookup then uses getEstado against that country's catalog.
            if (CountryCodes2.unitedStates.equals(country)) {
                if (GeographyCatalog.usStatesCatalog().find(domicilioFiscal.getEstado()) == null) {
                    throw new RuntimeException(message + ": el estado no se encuentra en el catálogo de estados para USA");
                }
            }

            if (CountryCodes2.canada.equals(country)) {
                if (GeographyCatalog.canadianProvincesCatalog().find(domicilioFiscal.getEstado()) == null) {
                    throw new RuntimeException(message + ": el estado no se encuentra en el catálogo de estados para CAN");
                }
            }

            // Mexico is matched by catalog name rather than by entry equality, and only Mexico
            // goes through the postal-code lookup in the catalog service.
            if (CountryCodes2.mexico.getName().equals(country.getName())) {
                if (GeographyCatalog.mexicanStatesDifCatalog().find(domicilioFiscal.getEstado()) == null) {
                    throw new RuntimeException(message + ": el estado no se encuentra en el catálogo de estados para MEX");
                }

                if (context.getCatalogService().findCodigoPostal(FilterBuilders.eq("e.codigo", domicilioFiscal.getCodigoPostal())) == null) {
                    throw new RuntimeException(message + ": el código postal no se encuentra en el catálogo de códigos postales");
                }
            }

            // The street, the exterior and interior numbers and the reference are checked only
            // when non-blank, trimmed, with RfcValidator.isValidText. These exceptions carry their
            // own field message without the caller's prefix.
            if (StringUtils.isNotBlank(domicilioFiscal.getCalle())) {
                if (!RfcValidator.isValidText(domicilioFiscal.getCalle().trim())) {
                    throw new RuntimeException("La calle no debe ser de más de 100 caracteres ni contener el caracter punto");
                }
            }

            if (StringUtils.isNotBlank(domicilioFiscal.getExterior())) {
                if (!RfcValidator.isValidText(domicilioFiscal.getExterior().trim())) {
                    throw new RuntimeException("El No exterior no deber ser de más de 55 caracteres ni contener el caracter punto");
                }
            }

            if (StringUtils.isNotBlank(domicilioFiscal.getInterior())) {
                if (!RfcValidator.isValidText(domicilioFiscal.getInterior().trim())) {
                    throw new RuntimeException("El No interior no deber ser de más de 55 caracteres ni contener el caracter punto");
                }
            }

            if (StringUtils.isNotBlank(domicilioFiscal.getReferencia())) {
                if (!RfcValidator.isValidText(domicilioFiscal.getReferencia().trim())) {
                    throw new RuntimeException("La referencia no deber ser de más de 250 caracteres ni contener el caracter punto");
                }
            }
        }
    }

    /**
     * Uses the licence form when a licence number is present: licence L, RFC R and name N give
     * Licencia: L - (R) N. Otherwise it shows R - N, as for notified persons.
     */
    private String formatFigura(CartaPorte20FiguraExtra info) {
        return info.getNumeroLicencia() != null ? "Licencia: " + info.getNumeroLicencia() + " - (" + info.getRfc() + ") " + info.getNombre() :
                info.getRfc() + " - " + info.getNombre();
    }

    /**
     * Always uses the licence form, since every entry in these lists is an operator.
     */
    private String formatOperador(OperadorDto info) {
        return "Licencia: " + info.getNumeroLicencia() + " - (" + info.getRfc() + ") " + info.getNombre();
    }

    /**
     * Opens OperadorDialog on a blank OperadorDto. On save it reloads the persona by the dialog's
     * id, converts it with CfdiReportUtils.toOperador and appends it to the shared operator list.
     * A cancelled dialog returns null.
     */
    private OperadorDto addOperador() {
        OperadorDialog operadorDialog = new OperadorDialog(owner, context.getCatalogService(), context.getConfigService(),
                context.getLookupService());
        operadorDialog.setFormTitle("Agregar Persona (Operador)");
        if (operadorDialog.loadOperador(new OperadorDto())) {
            OperadorDto operador = CfdiReportUtils.toOperador(context.getConfigService().findPersona(CollectionUtils.toList(
                    FilterFactory.eq("e.id", operadorDialog.getId()))));
            context.getOperadores().add(operador);
            return operador;
        }

        return null;
    }

    /**
     * Reloads the edited persona, converts it and swaps it in at the old operator's index, so the
     * shared operator list keeps its order.
     */
    private OperadorDto editOperador(OperadorDto existing) {
        OperadorDialog operadorDialog = new OperadorDialog(owner, context.getCatalogService(), context.getConfigService(),
                context.getLookupService());
        operadorDialog.setFormTitle("Modificar Persona (Operador)");
        if (operadorDialog.loadOperador(existing)) {
            OperadorDto operador = CfdiReportUtils.toOperador(context.getConfigService().findPersona(CollectionUtils.toList(
                    FilterFactory.eq("e.id", existing.getId()))));
            int pos = context.getOperadores().indexOf(existing);
            context.getOperadores().remove(pos);
            context.getOperadores().add(pos, operador);
            return operador;
        }

        return null;
    }

    /**
     * Unlike vehicles, an operator always needs a default fiscal address. If none is found the
     * method throws, and a found address must pass checkDomicilioFiscal before the figure is
     * returned. This dialog uses the constructor without explicit size.
     */
    private CartaPorte20FiguraExtra selectOperadorUno() {
        ListSelectorDialog<OperadorDto> dialog = new ListSelectorDialog<>(owner, context.getOperadores(), this::formatOperador,
                this::addOperador, this::editOperador);
        dialog.setTitle("Selector de Operador");
        dialog.setFormTitle("Selector de Operador 1");
        dialog.setFormDescription("Seleccione un solo registro");
        if (dialog.showDialog()) {
            OperadorDto operador = dialog.getSelected();
            // The lookup filters by the operator's persona id and the predeterminado flag, so only
            // the default address counts.
            DomicilioFiscalDto domicilioFiscal = context.getConfigService().findDomicilioFiscal(CollectionUtils.toList(
                    FilterFactory.eq("e.persona_id", operador.getId()),
                    FilterFactory.eq("e.predeterminado", true)));
            if (domicilioFiscal == null) {
                throw new RuntimeException("El operador no tiene asignado un domicilio fiscal predeterminado");
            } else {
                checkDomicilioFiscal("Error en el domicilio fiscal del operador", domicilioFiscal);
                return new CartaPorte20FiguraExtra(operador, domicilioFiscal);
            }
        } else {
            return null;
        }
    }

    /**
     * Clears operator 2 only when operator 1 becomes null; switching operator 1 to another person
     * keeps operator 2 as it was. Slot 2 is enabled exactly while slot 1 holds a value.
     */
    private void refreshOperadorDos() {
        CartaPorte20FiguraExtra info = operadorUnoSelector.getValue();
        if (info == null) {
            operadorDosSelector.setValue(null);
        }

        operadorDosSelector.setEnabled(info != null);
    }

    /**
     * Hides operators whose nombre equals operator 1's, comparing names rather than ids. It relies
     * on operator 1 being set, which the enable rule in refreshOperadorDos provides.
     */
    private CartaPorte20FiguraExtra selectOperadorDos() {
        CartaPorte20FiguraExtra operador1 = operadorUnoSelector.getValue();
        List<OperadorDto> operadores = context.getOperadores().stream()
                .filter(operador -> !operador.getNombre().equals(operador1.getNombre())).collect(Collectors.toList());
        ListSelectorDialog<OperadorDto> dialog = new ListSelectorDialog<>(owner, operadores, this::formatOperador,
                this::addOperador, this::editOperador);
        dialog.setTitle("Selector de Operador");
        dialog.setFormTitle("Selector de Operador 2");
        dialog.setFormDescription("Seleccione un solo registro");
        if (dialog.showDialog()) {
            OperadorDto operador = dialog.getSelected();
            DomicilioFiscalDto domicilioFiscal = context.getConfigService().findDomicilioFiscal(CollectionUtils.toList(
                    FilterFactory.eq("e.persona_id", operador.getId()), FilterFactory.eq("e.predeterminado", true)));
            if (domicilioFiscal == null) {
                throw new RuntimeException("El operador no tiene asignado un domicilio fiscal predeterminado");
            } else {
                checkDomicilioFiscal("Error en el domicilio fiscal del operador 2", domicilioFiscal);
                return new CartaPorte20FiguraExtra(operador, domicilioFiscal);
            }
        } else {
            return null;
        }
    }

    /**
     * Notified persons are listed as RFC followed by a spaced hyphen and the name.
     */
    private String formatPersona(PersonaDto info) {
        return info.getRfc() + " - " + info.getNombre();
    }

    /**
     * Creates the person through ClientSupplierDialog, reloads it by the dialog's person id and
     * appends it to the shared persona list, the same list AutotransporteDialog and TrailerDialog
     * receive. A cancelled dialog returns null.
     */
    private PersonaDto addNotificado() {
        ClientSupplierDialog dialog = new ClientSupplierDialog(owner, context.getCatalogService(), context.getConfigService(),
                context.getLookupService());
        dialog.setTitle("Agregar Persona (Notificado)");
        dialog.setFormTitle("Agregar Persona (Notificado)");
        // A new person starts with an empty address list; an address must be added in the dialog
        // before the person can be selected, since selection requires a default fiscal address.
        if (dialog.loadPerson(new PersonaDto(), new ArrayList())) {
            int personaId = dialog.getPersonId();
            PersonaDto persona = context.getConfigService().findPersona(CollectionUtils.toList(
                    FilterFactory.eq("e.id", personaId)));
            context.getPersonas().add(persona);
            return persona;
        }

        return null;
    }

    /**
     * Loads the person's fiscal addresses sorted by street before opening the dialog. On save it
     * reloads the person and replaces it at its old index in the shared persona list.
     */
    private PersonaDto editNotificado(PersonaDto persona) {
        List domicilios = context.getConfigService().findDomiciliosFiscales(
                Filters.on().eq("e.persona_id", persona.getId()).get(),
                Orders.on().asc("e.calle").get());
        ClientSupplierDialog dialog = new ClientSupplierDialog(owner, context.getCatalogService(), context.getConfigService(),
                context.getLookupService());
        dialog.setTitle("Modificar Persona (Notificado)");
        dialog.setFormTitle("Modificar Propietario (Notificado)");
        if (dialog.loadPerson(persona, domicilios)) {
            PersonaDto persona1 = context.getConfigService().findPersona(CollectionUtils.toList(
                    FilterFactory.eq("e.id", persona.getId())));
            int pos = context.getPersonas().indexOf(persona);
            context.getPersonas().remove(pos);
            context.getPersonas().add(pos, persona1);
            return persona1;
        }

        return null;
    }

    /**
     * Uses the same default-address rule as the operators: a notified person without a
     * predeterminado fiscal address cannot be selected.
     */
    private CartaPorte20FiguraExtra selectNotificadoUno() {
        ListSelectorDialog<PersonaDto> dialog = new ListSelectorDialog<>(owner, context.getPersonas(), this::formatPersona,
                this::addNotificado, this::editNotificado);
        dialog.setTitle("Selector de Notificado");
        dialog.setFormTitle("Selector de Operador 1");
        dialog.setFormDescription("Seleccione un solo registro");
        if (dialog.showDialog()) {
            PersonaDto persona = dialog.getSelected();
            DomicilioFiscalDto domicilioFiscal = context.getConfigService().findDomicilioFiscal(CollectionUtils.toList(
                    FilterFactory.eq("e.persona_id", persona.getId()),
                    FilterFactory.eq("e.predeterminado", true)));
            if (domicilioFiscal == null) {
                throw new RuntimeException("El notificado no tiene asignado un domicilio fiscal predeterminado");
            } else {
                checkDomicilioFiscal("Error en el domicilio fiscal del notificado", domicilioFiscal);
                return new CartaPorte20FiguraExtra(persona, domicilioFiscal);
            }
        } else {
            return null;
        }
    }

    /**
     * Mirrors refreshOperadorDos: slot 2 is cleared only when slot 1 is emptied, and it is enabled
     * exactly while slot 1 is set.
     */
    private void refreshNotificadoDos() {
        CartaPorte20FiguraExtra info = notificadoUnoSelector.getValue();
        if (info == null) {
            notificadoDosSelector.setValue(null);
        }

        notificadoDosSelector.setEnabled(info != null);
    }

    /**
     * Excludes persons whose nombre matches notified 1 and applies the same address checks, using
     * the notificado 2 message prefix.
     */
    private CartaPorte20FiguraExtra selectNotificadoDos() {
        CartaPorte20FiguraExtra notificado1 = notificadoUnoSelector.getValue();
        List<PersonaDto> personas = context.getPersonas().stream()
                .filter(persona -> !persona.getNombre().equals(notificado1.getNombre())).collect(Collectors.toList());
        ListSelectorDialog<PersonaDto> dialog = new ListSelectorDialog<>(owner, personas, this::formatPersona,
                this::addNotificado, this::editNotificado);
        dialog.setTitle("Selector de Notificado");
        dialog.setFormTitle("Selector de Notificado");
        dialog.setFormDescription("Seleccione un solo registro");
        if (dialog.showDialog()) {
            PersonaDto persona = dialog.getSelected();
            DomicilioFiscalDto domicilioFiscal = context.getConfigService().findDomicilioFiscal(CollectionUtils.toList(
                    FilterFactory.eq("e.persona_id", persona.getId()),
                    FilterFactory.eq("e.predeterminado", true)));
            if (domicilioFiscal == null) {
                throw new RuntimeException("El notificado no tiene asignado un domicilio fiscal predeterminado");
            } else {
                checkDomicilioFiscal("Error en el domicilio fiscal del notificado 2", domicilioFiscal);
                return new CartaPorte20FiguraExtra(persona, domicilioFiscal);
            }
        } else {
            return null;
        }
    }

    /**
     * True for light vehicles, truck-trailers, tractors and heavy vehicles, and false for null or
     * any other type. The result only enables the trailer 1 controls; checkRequiredFields never
     * demands a trailer.
     */
    private boolean isRemolqueRequired(CartaPorte20TransporteExtra autotransporte) {
        return autotransporte != null && ("Vehículo Ligero".equals(autotransporte.getTipo())
                || "Camión-Remolque".equals(autotransporte.getTipo())
                || "Tractocamión".equals(autotransporte.getTipo())
                || "Vehículo de Gran Peso".equals(autotransporte.getTipo()));
    }
}
