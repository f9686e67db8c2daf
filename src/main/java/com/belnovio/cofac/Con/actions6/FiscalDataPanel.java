/*
 * Form for a taxpayer's fiscal data, tax regimes, fiscal address, contact details and logo.
 * reloadData reads each value from getCatalogoDao by key when the context is editable, and blanks
 * the form otherwise. saveData writes the same values back through getRecordService under the same
 * keys. The logo is a two-step flow: chooseLogo previews a picked image and remembers it in
 * logoFile, and saveData stores it later as Base64 plus a type string. removeLogo instead clears
 * the stored logo at once. Regimes are held as catalog keys and stored as a JSON object numbered
 * from 1.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ImageUtils;
import com.belnovio.common.util.ImageUtils.Scaled;
import com.belnovio.common.util.NamedDescription;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

public class FiscalDataPanel extends SessionAwarePanel{

    /**
     * Read-only in the form and filled only by reloadData; saveData never writes it. Its text
     * length decides which regime catalog addRegimen offers.
     */
    JTextField rfcField;

    /**
     * Like rfcField, shown read-only and never written by saveData.
     */
    JTextField razonSocialField;

    /**
     * Holds regime keys built by DescriptionCatalog.toKey, in display order. reloadData,
     * addRegimen and removeRegimen cast its model to DefaultListModel, so they fail with a
     * ClassCastException if the list was given any other model.
     */
    JList<String> regimenList;

    JTextField activityField;

    JXDatePicker startDatePicker;

    JTextField curpField;
    JTextField legalRepField;
    JTextField streetField;

    JTextField extNumberField;
    JTextField intNumberField;
    JTextField coloniaField;
    JTextField localidadField;
    JTextField referenciaField;

    JTextField municipioField;
    /**
     * Items are the descriptions of the Mexican states catalog. saveData casts the selected item
     * to String, and reloadData only selects a stored value that the catalog finds.
     */
    JComboBox estadoComboBox;
    JTextField paisField;
    JTextField postalCodeField;
    JTextField phoneField;
    JTextField emailField;
    JTextField websiteField;

    /**
     * Pixel bound used twice: as both the minimum and maximum size of logoPanel, and as the width
     * and height box passed to the image scaler in setLogo.
     */
    static final int LOGO_SIZE = 250;
    JPanel logoPanel;
    JLabel logoLabel;
    JLabel realSizeLabel;
    LinkLabel removeLogoLink;
    /**
     * Image picked with chooseLogo but not yet stored. When it is non-null, saveData writes the
     * image, and it is reset to null after a successful save, by removeLogo and on every
     * reloadData.
     */
    File logoFile;

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    /**
     * Builds every control first and then lays them out, because the actions and listeners created
     * here take this panel and reach these fields later.
     */
    @Override
    protected JComponent createComponent() {

        rfcField = GuiUtils.createTextField();
        razonSocialField = GuiUtils.createTextField();
        regimenList = GuiUtils.createToolTipedList();
        activityField = GuiUtils.createTextField();
        startDatePicker = GuiUtils.createDatePicker();
        
        curpField  =  GuiUtils.createTextField();
        legalRepField  =  GuiUtils.createTextField();
        

        streetField = GuiUtils.createTextField();
        extNumberField = GuiUtils.createTextField();
        intNumberField = GuiUtils.createTextField();
        coloniaField  =  GuiUtils.createTextField();
        localidadField  =  GuiUtils.createTextField();
        referenciaField  =  GuiUtils.createTextField();
        municipioField  = GuiUtils.createTextField();
        // The autocompletion wrapper is applied to the combo after it is filled with the state
        // descriptions.
        estadoComboBox  = GuiUtils.createComboBox(GeographyCatalog.mexicanStatesDifCatalog().getDescriptions());
        GuiUtils.makeAutocompletionComboBox(estadoComboBox);
        
        paisField  = GuiUtils.createTextField();
        postalCodeField  = GuiUtils.createTextField();

        phoneField  = GuiUtils.createTextField();
        emailField  = GuiUtils.createTextField();
        websiteField  = GuiUtils.createTextField();

        logoPanel  = new JPanel();
        logoLabel  = GuiUtils.createSimpleLabel();
        realSizeLabel  = GuiUtils.createSimpleLabel();
        logoLabel.setName(null);
        logoLabel.setToolTipText("Clic para seleccionar el archivo");
        logoPanel.setBackground(Color.white);
        logoPanel.add(logoLabel);
        logoPanel.setMaximumSize(new Dimension(LOGO_SIZE, LOGO_SIZE));
        logoPanel.setMinimumSize(new Dimension(LOGO_SIZE, LOGO_SIZE));
        logoPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        removeLogoLink  = GuiUtils.createLinkLabel("Quitar Logo", Color.blue);

        final JPanel logoBox = new JPanel();
        logoBox.setLayout(new BoxLayout(logoBox, BoxLayout.Y_AXIS));
        logoBox.add(GuiUtils.centerX(new JLabel("Archivo Logo")));
        logoBox.add(Box.createVerticalStrut(2));
        logoBox.add(logoPanel);
        logoBox.add(Box.createVerticalStrut(2));
        logoBox.add(GuiUtils.centerX(realSizeLabel));
        logoBox.add(Box.createVerticalStrut(15));
        logoBox.add(GuiUtils.centerX(removeLogoLink));

        // Five columns: a label column, a fixed 170 px field, a fixed 50 px label, another 170 px
        // field, and a 230 px column for the logo box.
        final JPanel form = new JPanel(new MigLayout("insets 10", "[]4[170!] 10 [50!]5[170!] 30 [230!]"));
        form.add(DefaultComponentFactory.getInstance().createSeparator("Datos Fiscales"), "span 4, growx, wrap");
        form.add(GuiUtils.createSimpleLabel("RFC"), "r");
        // RFC spans the two field columns. The save button that follows spans one column and two
        // rows, so it sits beside both RFC and Razón Social.
        form.add(GuiUtils.setReadOnly(rfcField), "span 2, growx");
        form.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveAction(this))), "span 1 2, r");
        // The logo box takes the fifth column and spans 18 rows, so the form rows below run beside
        // it without adding a fifth cell.
        form.add(logoBox, "span 1 18, grow, wrap");

        form.add(GuiUtils.createSimpleLabel("Razón Social"), "r");
        form.add(GuiUtils.setReadOnly(razonSocialField), "span 2, growx, wrap");

        final JPanel regimenButtons  =  new JPanel(new MigLayout("insets 0"));
        regimenButtons.add(GuiUtils.createSimpleLabel("Regímenes Fiscales"), "al r, wrap");
        regimenButtons.add(GuiUtils.createButton(new AddRegimenAction(this)), "al r, wrap");
        regimenButtons.add(GuiUtils.createButton(new RemoveTaxRegimeAction(this)), "al r, wrap");
        form.add(regimenButtons, "grow");
        form.add(new JScrollPane(regimenList), "span 3, growx, h 80!, wrap");


        form.add(GuiUtils.createSimpleLabel("Actividad"), "r");
        form.add(activityField, "span 3, growx, wrap");

        form.add(GuiUtils.createSimpleLabel("Inicio Actividades"), "r");
        form.add(startDatePicker, "growx, wrap");
        
        form.add(GuiUtils.createSimpleLabel("CURP"), "r");
        form.add(curpField, "growx, wrap");
        
        form.add(GuiUtils.createSimpleLabel("Representante Legal"), "r");
        form.add(legalRepField, "span 3, growx, wrap 20");

        

        form.add(DefaultComponentFactory.getInstance().createSeparator("Domicilio Fiscal"), "span 4, growx, wrap");
        form.add(GuiUtils.createSimpleLabel("Calle"), "r");
        form.add(streetField, "span 3, growx, wrap");

        form.add(GuiUtils.createSimpleLabel("Num Ext"), "r");
        form.add(extNumberField, "growx");
        form.add(GuiUtils.createSimpleLabel("Num Int"), "r");
        form.add(intNumberField, "growx, wrap");
        
        form.add(GuiUtils.createSimpleLabel("Colonia"), "r");
        form.add(coloniaField ,"span 3, growx, wrap");
        
        form.add(GuiUtils.createSimpleLabel("Localidad"), "r");
        form.add(localidadField ,"span 3, growx, wrap");
        
        form.add(GuiUtils.createSimpleLabel("Referencia"), "r");
        form.add(referenciaField ,"span 3, growx, wrap");

        form.add(GuiUtils.createSimpleLabel("Municipio"), "r");
        form.add(municipioField, "growx");
        form.add(GuiUtils.createSimpleLabel("Estado"), "r");
        form.add(estadoComboBox, "growx, wrap");



        form.add(GuiUtils.createSimpleLabel("Código Postal"), "r");
        form.add(postalCodeField, "growx");
        form.add(GuiUtils.createSimpleLabel("País"), "r");
        form.add(paisField, "growx, wrap 20");
        
        form.add(DefaultComponentFactory.getInstance().createSeparator("Información General"), "span 4, growx, wrap");
        form.add(GuiUtils.createSimpleLabel("Teléfono"), "r");
        form.add(phoneField, "growx");
        form.add(GuiUtils.createSimpleLabel("Correo"), "r");
        form.add(emailField, "growx, wrap");
        form.add(GuiUtils.createSimpleLabel("Sitio Web"), "r");
        form.add(websiteField, "span 3, growx, wrap");
        
        
        // One click-listener instance is attached to both the logo panel and its label, so clicks
        // on either reach it. The remove link gets its own listener.
        final SingleClickListener clickListener = new SingleClickListener(this);
        final LogoMouseListener removeListener = new LogoMouseListener(this);
        logoPanel.addMouseListener(clickListener);
        logoLabel.addMouseListener(clickListener);
        removeLogoLink.addMouseListener(removeListener);

        // The form is returned inside a scroll pane, so the fixed-width columns can scroll when
        // the panel is narrower than they are.
        return SwingHelper.createScrollPaneDefault(form);

    }


    /**
     * Returns without doing anything when the context is not editable or the chooser gives null. A
     * missing file raises a RuntimeException, and a read error is wrapped in one. logoFile is only
     * assigned after setLogo succeeds, so a failure keeps the previous pending file. The bytes
     * read here are used only for the preview. saveData reads the file again when it stores it.
     */
    final void chooseLogo() {
        if(!getContext().isEditable()) return;
        final File file = FileChooserHelper.chooseImage(getWindow());
        if(file == null) return;
        if (file.exists()) {
            try {
                setLogo(Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            this.logoFile = file;
        }else {
            throw new RuntimeException("El archivo seleccionado no existe");
        }
    }


    /**
     * Unlike chooseLogo, this writes immediately: both logo keys are set to empty text without
     * waiting for saveData. With no icon shown it throws instead, and it does nothing when the
     * context is not editable.
     */
    final void removeLogo() {
        if(!getContext().isEditable()) return;
        if(logoLabel.getIcon() == null) throw new RuntimeException("No ha cargado el logo todavia");
        getRecordService().setConfiguracionTexto("__020__", "");
        getRecordService().setConfiguracionTexto("__022__", "");
        setLogo(null);
        // A picked but unsaved logo is dropped too, so saveData does not store it again.
        this.logoFile = null;
    }


    /**
     * With bytes, the image is scaled into a LOGO_SIZE box and the original size is shown: an
     * 800x600 image gives "Tamaño Real (800 x 600)", and the remove link is enabled. With null,
     * the label shows the placeholder text and the remove link is disabled. removeLogo relies on
     * the icon being null in this case.
     */
    private void setLogo(byte[] bytes){
        if(bytes != null) {
            final Scaled scaled = ImageUtils.readAndScaleIfNeededWithOriginalSize(bytes, LOGO_SIZE, LOGO_SIZE);
            final ImageIcon icon = new ImageIcon(scaled.getImage());
            logoLabel.setIcon(icon);
            logoLabel.setText(null);
            realSizeLabel.setText(String.format("Tamaño Real (%s x %s)", scaled.getOriginalWidth(), scaled.getOriginalHeight()));
            removeLogoLink.setEnabled(true);
        }else {
            logoLabel.setIcon(null);
            logoLabel.setText("Seleccionar Archivo...");
            logoLabel.setName(null);
            realSizeLabel.setText(null);
            removeLogoLink.setEnabled(false);
        }
    }

    /**
     * Keys are 1-based positions as strings. A list [A, B] becomes {"1": A, "2": B}, and an empty
     * list gives an empty object. reloadData reads the keys back in the same numbering.
     */
    private JSONObject regimenesToJson() {
        final JSONObject obj  =  new JSONObject();
        for(int i  =  0; i < regimenList.getModel().getSize(); i++) {
            obj.put(Integer.toString(i + 1), regimenList.getModel().getElementAt(i));
        }
        return obj;
    }

    /**
     * The logo is written only for a pending file that still exists and is readable. It is stored
     * as Base64 text, with FormUtils.afterLastDot of the file name as its type.
     */
    final void saveData() {
        if(logoFile != null && logoFile.exists() && logoFile.canRead()) {
            try {
                final String logoData  =  Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(logoFile));
                final String logoType  =  FormUtils.afterLastDot(logoFile.getName());
                getRecordService().setConfiguracionTexto("__020__", logoData);
                getRecordService().setConfiguracionTexto("__022__", logoType);
                // Cleared only after both writes succeed. After an IOException the file stays
                // pending, so the next save tries it again.
                this.logoFile = null;
            } catch (IOException e) {
                e.printStackTrace();
                // The error is reported, and saving goes on with the remaining fields. The final
                // confirmation dialog is still shown.
                JOptionPane.showMessageDialog(getWindow(), "Ocurrió un error al guardar el logo, por favor seleccionelo nuevamente", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        // RFC and Razón Social are not saved here. Every text value is passed through trimToEmpty,
        // so null becomes "" and " abc " becomes "abc".
        getRecordService().setConfiguracionObjeto("__002__", regimenesToJson());
        getRecordService().setConfiguracionTexto("__024__", StringUtils.trimToEmpty(activityField.getText()));
        getRecordService().setConfiguracionFecha("__025__", startDatePicker.getDate());
        getRecordService().setConfiguracionTexto("__005__", StringUtils.trimToEmpty(curpField.getText()));
        getRecordService().setConfiguracionTexto("__027__", StringUtils.trimToEmpty(legalRepField.getText()));
        
        getRecordService().setConfiguracionTexto("__007__", StringUtils.trimToEmpty(streetField.getText()));
        getRecordService().setConfiguracionTexto("__008__", StringUtils.trimToEmpty(extNumberField.getText()));
        getRecordService().setConfiguracionTexto("__009__", StringUtils.trimToEmpty(intNumberField.getText()));
        getRecordService().setConfiguracionTexto("__010__", StringUtils.trimToEmpty(coloniaField.getText()));
        getRecordService().setConfiguracionTexto("__011__", StringUtils.trimToEmpty(localidadField.getText()));
        getRecordService().setConfiguracionTexto("__012__", StringUtils.trimToEmpty(referenciaField.getText()));
        getRecordService().setConfiguracionTexto("__013__", StringUtils.trimToEmpty(municipioField.getText()));
        // The selected item is cast to String. With no selection, trimToEmpty turns the null into
        // "".
        getRecordService().setConfiguracionTexto("__014__", StringUtils.trimToEmpty((String) estadoComboBox.getSelectedItem()));
        getRecordService().setConfiguracionTexto("__015__", StringUtils.trimToEmpty(paisField.getText()));
        getRecordService().setConfiguracionTexto("__016__", StringUtils.trimToEmpty(postalCodeField.getText()));

        getRecordService().setConfiguracionTexto("__017__", StringUtils.trimToEmpty(phoneField.getText()));
        getRecordService().setConfiguracionTexto("__018__", StringUtils.trimToEmpty(emailField.getText()));
        getRecordService().setConfiguracionTexto("__019__", StringUtils.trimToEmpty(websiteField.getText()));

        // Shown after every write has been issued, whether or not the logo write succeeded.
        JOptionPane.showMessageDialog(getWindow(), "Los datos han sido guardados", "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected void reloadData() {
        // RFC, Razón Social and the regime list are switched with setEnabled, and every other
        // control with setEditable. A read-only context therefore greys out the first three but
        // only locks the others.
        rfcField.setEnabled(getContext().isEditable());
        razonSocialField.setEnabled(getContext().isEditable());
        regimenList.setEnabled(getContext().isEditable());
        activityField.setEditable(getContext().isEditable());
        startDatePicker.setEditable(getContext().isEditable());
        curpField.setEditable(getContext().isEditable());
        legalRepField.setEditable(getContext().isEditable());
        
        streetField.setEditable(getContext().isEditable());
        extNumberField.setEditable(getContext().isEditable());
        intNumberField.setEditable(getContext().isEditable());
        coloniaField.setEditable(getContext().isEditable());
        localidadField.setEditable(getContext().isEditable());
        referenciaField.setEditable(getContext().isEditable());
        municipioField.setEditable(getContext().isEditable());
        estadoComboBox.setEditable(getContext().isEditable());
        paisField.setEditable(getContext().isEditable());
        postalCodeField.setEditable(getContext().isEditable());
        
        phoneField.setEditable(getContext().isEditable());
        emailField.setEditable(getContext().isEditable());
        websiteField.setEditable(getContext().isEditable());
        ((DefaultListModel<String>) regimenList.getModel()).clear();

        // The regime model is already cleared before this branch, so repeated reloads do not pile
        // up entries in either case.
        if(getContext().isEditable()) {
            rfcField.setText(getCatalogoDao().nombrePorClave("__004__"));
            razonSocialField.setText(getCatalogoDao().nombrePorClave("__003__"));

            final JSONObject obj = getCatalogoDao().jsonObjetoPorClave("__002__");
            int i  =  1;
            // Reads keys "1", "2", … and stops at the first missing one. With {"1": X, "2": Y,
            // "4": Z}, only X and Y are considered. A code that TaxRegimeCatalog does not find is
            // skipped, but the counter still moves on.
            while(obj.has(Integer.toString(i))) {
                final NamedDescription regimenE  =  TaxRegimeCatalog.catalog.find(obj.getString(Integer.toString(i++)));
                if(regimenE != null) {
                    ((DefaultListModel<String>) regimenList.getModel()).addElement(DescriptionCatalog.toKey(regimenE));
                }
            }

            activityField.setText(getCatalogoDao().nombrePorClave("__024__"));
            startDatePicker.setDate(getCatalogoDao().fechaPorClave("__025__"));
            curpField.setText(getCatalogoDao().nombrePorClave("__005__"));
            legalRepField.setText(getCatalogoDao().nombrePorClave("__027__"));
            
            streetField.setText(getCatalogoDao().nombrePorClave("__007__"));
            extNumberField.setText(getCatalogoDao().nombrePorClave("__008__"));
            intNumberField.setText(getCatalogoDao().nombrePorClave("__009__"));
            coloniaField.setText(getCatalogoDao().nombrePorClave("__010__"));
            localidadField.setText(getCatalogoDao().nombrePorClave("__011__"));
            referenciaField.setText(getCatalogoDao().nombrePorClave("__012__"));
            municipioField.setText(getCatalogoDao().nombrePorClave("__013__"));
            final String estado = getCatalogoDao().nombrePorClave("__014__");
            // A stored state that is not in the catalog clears the selection, so the combo never
            // shows a value outside its items.
            estadoComboBox.setSelectedItem(GeographyCatalog.mexicanStatesDifCatalog().find(estado) != null ? estado : null);
            paisField.setText(getCatalogoDao().nombrePorClave("__015__"));
            postalCodeField.setText(getCatalogoDao().nombrePorClave("__016__"));

            phoneField.setText(getCatalogoDao().nombrePorClave("__017__"));
            emailField.setText(getCatalogoDao().nombrePorClave("__018__"));
            websiteField.setText(getCatalogoDao().nombrePorClave("__019__"));

            final String logoData  =  getCatalogoDao().nombrePorClave("__020__");

            // Only non-blank text is decoded as Base64. An empty value, which is what removeLogo
            // writes, shows the placeholder.
            if(StringUtils.isNoneBlank(logoData)) {
                setLogo(Base64.getDecoder().decode(logoData));
            } else {
                setLogo(null);
            }
        }else {
            // Outside an editable context every field and the logo are blanked, so nothing from a
            // previous context stays visible.
            rfcField.setText(null);
            razonSocialField.setText(null);
            activityField.setText(null);
            startDatePicker.setDate(null);
            curpField.setText(null);
            legalRepField.setText(null);
            streetField.setText(null);
            extNumberField.setText(null);
            intNumberField.setText(null);
            coloniaField.setText(null);
            localidadField.setText(null);
            referenciaField.setText(null);
            municipioField.setText(null);
            estadoComboBox.setSelectedItem(null);
            paisField.setText(null);
            postalCodeField.setText(null);
            phoneField.setText(null);
            emailField.setText(null);
            websiteField.setText(null);
            setLogo(null);
        }
        // Any logo picked but not saved is dropped on each reload, so a later saveData will not
        // write it.
        this.logoFile  =  null;
    }

    /**
     * Each catalog regime is copied into a new NamedDescription with the same name and description
     * for the selector. Cancelling the dialog changes nothing.
     */
    final void addRegimen() {
        // a 12-character RFC selects the legal-entity regimes, otherwise the individual ones
        final java.util.List<NamedDescription> regimenes  =  (rfcField.getText().length() == 12 ? TaxRegimeCatalog.getMoralRegimes() : TaxRegimeCatalog.getPhysicalRegimes())
                .stream().map(t -> new NamedDescription(t.getName(), t.getDescription(), true)).collect(Collectors.toList());
        final ListSelectorDialog<NamedDescription> list  =  new ListSelectorDialog<>(getWindow(), regimenes, null,null, null, 600, 300);
        list.setTitle("Regímenes Fiscales");
        list.setFormDescription("Selector de Régimen Fiscal");
        list.setRequiredMessage("El régimen fiscal es requerido");
        if(list.showDialog()) {
            final NamedDescription selected  =  list.getSelected();
            for(int i  =  0; i < regimenList.getModel().getSize(); i++) {
                final String currentKey  =  regimenList.getModel().getElementAt(i);
                // Duplicates are found by resolving each stored key through the catalog and
                // comparing regime names. A match throws with the regime's description, and
                // nothing is added.
                if(TaxRegimeCatalog.catalog.find(currentKey).getName().equals(selected.getName())) {
                    throw new RuntimeException("El régimen fiscal seleccionado ya fue agregado: " + selected.getDescription());
                }
            }
            ((DefaultListModel<String>) regimenList.getModel()).addElement(DescriptionCatalog.toKey(selected));
        }
    }

    /**
     * getSelectedIndex gives the lowest selected index, so with several rows selected only that
     * one is removed.
     */
    final void removeRegimen() {
        final int selected  =  regimenList.getSelectedIndex();
        ((DefaultListModel<String>) regimenList.getModel()).remove(selected);
    }
}
