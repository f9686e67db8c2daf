/*
 * Dialog for creating or editing a MesaVentaDto record on the given PisoVentaDto: its name,
 * description, disabled flag, size, position and display style. createContent builds the controls
 * and a live preview button, and listeners keep the preview's size, colours, font and border in
 * step with the controls. loadMesa builds and shows the dialog, first filling it from an existing
 * record when one is passed. onConfirm collects the values, packs the style settings into a JSON
 * string and hands the record to the record service, keeping any newly returned id.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.PisoVentaDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class MesaEditDialog extends FormDialog {

    RecordService recordService;

    JTextField nameField;
    JTextField descriptionField;
    JCheckBox disabledCheck;
    JSlider widthSlider;
    JTextField widthField;
    JSlider heightSlider;
    JTextField heightField;
    JTextField xField;
    JTextField yField;
    JCheckBox useFixedColorsCheck;
    JButton bgColorButton;
    JButton fgColorButton;
    JComboBox fontSizeCombo;
    JButton borderColorButton;
    JComboBox borderSizeCombo;
    JCheckBox roundedCheck;
    JPanel previewPanel;
    JButton previewButton;

    /**
     * The floor the record is saved under; only its id is read.
     */
    PisoVentaDto piso;
    /**
     * Zero means the record has not been saved yet. onConfirm replaces it with the id returned by
     * the save call.
     */
    int id;


    public MesaEditDialog(Window owner, RecordService recordService, PisoVentaDto piso) {
        super(owner);
        this.recordService = recordService;
        this.piso = piso;

        setTitle("Mesa");
        setFormTitle("displayName");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        nameField = GuiUtils.createTextField();
        descriptionField = GuiUtils.createTextField();
        disabledCheck = GuiUtils.createCheckBox("Esta Deshabilitado");

        // Width runs from 5 to 250 pixels and starts at 100, which matches the default text in
        // widthField and the preview's initial 100x60 size.
        widthSlider = new JSlider(JSlider.HORIZONTAL, 5, 250, 100);
        widthField = GuiUtils.createTextField();
        heightSlider = new JSlider(JSlider.VERTICAL, 5, 150, 60);
        // Inverting the vertical slider puts the minimum at the top, so dragging the knob down
        // makes the preview taller.
        heightSlider.setInverted(true);
        heightField = GuiUtils.createTextField();

        xField = GuiUtils.createTextField();
        yField = GuiUtils.createTextField();

        useFixedColorsCheck = GuiUtils.createCheckBox("Utilizar colores fijos");
        bgColorButton = new JButton();
        fgColorButton = new JButton();
        fontSizeCombo = GuiUtils.createComboBox(CollectionUtils.toList(6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28));
        borderColorButton = new JButton();
        borderSizeCombo = GuiUtils.createComboBox(CollectionUtils.toList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        roundedCheck = GuiUtils.createCheckBox("Borde Redondeado");

        previewPanel = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[fill,grow]"));
        previewButton = new JButton();
        //El default de java pinta una linea cuando el control tiene el foco y eso arruina la experiencia
        previewButton.setFocusPainted(false);

        widthField.setText("100");
        heightField.setText("60");

        xField.setText("0");
        yField.setText("0");

        useFixedColorsCheck.setSelected(false);
        bgColorButton.setBackground(Color.black);
        fgColorButton.setBackground(Color.green);
        fontSizeCombo.setSelectedIndex(12); //Esto es un 18
        borderColorButton.setBackground(Color.black);
        borderSizeCombo.setSelectedIndex(0); //Esto es un 1
        roundedCheck.setSelected(false);

        // MigLayout sizes the button from its fixed w/h constraints. setSize keeps getWidth and
        // getHeight returning 100 and 60 for the resize methods before the first layout pass.
        previewButton.setSize(100, 60);
        previewButton.setFont(new Font(null, Font.PLAIN, ((Number) fontSizeCombo.getSelectedItem()).intValue()));
        // The style controls start disabled because fixed colours start unchecked.
        // toggleCustomColors and loadMesa enable them all together.
        bgColorButton.setEnabled(false);
        fgColorButton.setEnabled(false);
        borderColorButton.setEnabled(false);
        borderSizeCombo.setEnabled(false);
        roundedCheck.setEnabled(false);

        // The exclamation marks make MigLayout hold the size fixed. The resize methods add the
        // button back with new numbers in this same form.
        previewPanel.add(previewButton, "align l, aligny t, w 100!, h 60!");

        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[60!]0[]5[100!]"));
        panel.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
        panel.add(nameField, "span 2, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Descripción"), "r");
        panel.add(descriptionField, "span, growx, wrap");
        panel.add(disabledCheck, "skip 1, span, growx, wrap");
        panel.add(useFixedColorsCheck, "skip 1, span, growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Color de Fondo"), "r");
        panel.add(bgColorButton, "w 50!, growy");
        panel.add(GuiUtils.createSimpleLabel("Color de Borde"), "r");
        panel.add(borderColorButton, "w 50!, growy, wrap");
        panel.add(GuiUtils.createSimpleLabel("Color de Letra"), "r");
        panel.add(fgColorButton, "w 50!, growy");
        panel.add(GuiUtils.createSimpleLabel("Tamaño de Borde"), "r");
        panel.add(borderSizeCombo, "w 50!, wrap");
        panel.add(GuiUtils.createSimpleLabel("Tamaño de Letra"), "r");
        panel.add(fontSizeCombo, "w 50!, growy");
        panel.add(roundedCheck, "span, al r, wrap 15");

        panel.add(widthSlider, "skip 1, span, growx, wrap");
        panel.add(heightSlider, "h 150!, al r");
        panel.add(previewPanel, "span, h 150!, grow, wrap 5");


        panel.add(GuiUtils.createSimpleLabel("Ancho (en pixeles)"), "r");
        panel.add(GuiUtils.setReadOnly(widthField), "w 50!");
        panel.add(GuiUtils.createSimpleLabel("Alto (en pixeles)"), "r");
        panel.add(GuiUtils.setReadOnly(heightField), "w 50!, wrap 5");

        panel.add(GuiUtils.createSimpleLabel("Posicion en X"), "r");
        panel.add(xField, "w 50!");
        panel.add(GuiUtils.createSimpleLabel("Posicion en Y"), "r");
        panel.add(yField, "w 50!, wrap 15");

        panel.add(createAcceptCancelPanel(), "span, align center");

        // Chains Enter navigation through the form in visual order, ending at the accept button.
        bindEnterNavigation(nameField, descriptionField);
        bindEnterNavigation(descriptionField, disabledCheck);
        bindEnterNavigation(disabledCheck, useFixedColorsCheck);
        bindEnterNavigation(useFixedColorsCheck, bgColorButton);
        bindEnterNavigation(bgColorButton, fgColorButton);
        bindEnterNavigation(fgColorButton, fontSizeCombo);
        bindEnterNavigation(fontSizeCombo, borderColorButton);
        bindEnterNavigation(borderColorButton, borderSizeCombo);
        bindEnterNavigation(borderSizeCombo, roundedCheck);
        bindEnterNavigation(roundedCheck, widthSlider);
        bindEnterNavigation(widthSlider, heightSlider);
        bindEnterNavigation(heightSlider, xField);
        bindEnterNavigation(xField, yField);
        bindEnterNavigation(yField, getAcceptButton());

        nameField.addKeyListener(new TicketFieldKeyListener(this));

        // Any slider move, including those caused by setValue in loadMesa, resizes the preview and
        // updates the read-only size field.
        widthSlider.addChangeListener(e -> applyWidth());
        heightSlider.addChangeListener(e -> applyHeight());

        xField.addKeyListener(new SoloNumerosKeyListener());
        yField.addKeyListener(new SoloNumerosKeyListener());

        useFixedColorsCheck.addActionListener(l -> toggleCustomColors());
        bgColorButton.addActionListener(l -> pickBackgroundColor());
        fgColorButton.addActionListener(l -> pickForegroundColor());
        fontSizeCombo.addActionListener(l -> updatePreviewFont());
        borderColorButton.addActionListener(l -> pickBorderColor());

        // Changing the selection fires one event for the deselected entry and one for the new
        // entry. Reacting only to SELECTED redraws the border once per change.
        borderSizeCombo.addItemListener(l -> {
            if (l.getStateChange() == ItemEvent.SELECTED) updatePreviewBorder();
        });
        roundedCheck.addActionListener(l -> updatePreviewBorder());

        return panel;
    }

    /**
     * Shows the name in the preview without leading or trailing spaces; an empty name leaves the
     * preview without text.
     */
    final void updatePreviewText() {
        previewButton.setText(StringUtils.trimToEmpty(nameField.getText()));
    }

    /**
     * Resizes by removing the button and adding it back with new fixed constraints, because the
     * constraint string, not setSize, drives the layout. Height is read from the button, so only
     * the width changes. Example: with the slider at 180 and a 60-high button, the button is added
     * with "w 180!, h 60!" and widthField shows 180.
     */
    private void applyWidth() {
        previewPanel.remove(previewButton);

        int width = widthSlider.getValue();
        int height = previewButton.getHeight();
        previewButton.setSize(width, height);
        widthField.setText(Integer.toString(width));

        previewPanel.add(previewButton, "align l, aligny t, w " + width + "!, h " + height + "!");
        previewPanel.repaint();
    }

    /**
     * Counterpart of applyWidth for the vertical slider; the width is taken from the button's
     * current size.
     */
    private void applyHeight() {
        previewPanel.remove(previewButton);

        int width = previewButton.getWidth();
        int height = heightSlider.getValue();
        previewButton.setSize(width, height);
        heightField.setText(Integer.toString(height));

        previewPanel.add(previewButton, "align l, aligny t, w " + width + "!, h " + height + "!");
        previewPanel.repaint();
    }

    /**
     * Turning fixed colours on copies the chosen background, text colour, font size and border
     * onto the preview. Turning them off replaces the preview with a new button that keeps only
     * the name, font size and previous size, which drops every custom colour and the border at
     * once. The size is captured before removal so the re-added button keeps its dimensions.
     */
    private void toggleCustomColors() {
        boolean useCustomColors = useFixedColorsCheck.isSelected();
        bgColorButton.setEnabled(useCustomColors);
        fgColorButton.setEnabled(useCustomColors);
        borderColorButton.setEnabled(useCustomColors);
        borderSizeCombo.setEnabled(useCustomColors);
        roundedCheck.setEnabled(useCustomColors);

        int width = previewButton.getWidth();
        int height = previewButton.getHeight();
        previewPanel.remove(previewButton);

        if (useCustomColors) {
            previewButton.setBackground(bgColorButton.getBackground());
            previewButton.setForeground(fgColorButton.getBackground());
            previewButton.setFont(new Font(null, Font.PLAIN, ((Number) fontSizeCombo.getSelectedItem()).intValue()));
            updatePreviewBorder();
        } else {
            previewButton = new JButton(nameField.getText());
            previewButton.setFont(new Font(null, Font.PLAIN, ((Number) fontSizeCombo.getSelectedItem()).intValue()));
            previewButton.setSize(width, height);
        }

        previewPanel.add(previewButton, "align l, aligny t, w " + width + "!, h " + height + "!");
        previewPanel.repaint();
    }

    /**
     * JColorChooser returns null on cancel, and the old colour is kept in that case. The swatch
     * button's background also serves as the stored colour that onConfirm reads.
     */
    private void pickBackgroundColor() {
        Color selectedColor = JColorChooser.showDialog(this, "Color de Fondo", bgColorButton.getBackground());
        if (selectedColor != null) {
            bgColorButton.setBackground(selectedColor);
            previewButton.setBackground(selectedColor);
        }
    }

    private void pickForegroundColor() {
        Color selectedColor = JColorChooser.showDialog(this, "Color de Letra", fgColorButton.getBackground());
        if (selectedColor != null) {
            fgColorButton.setBackground(selectedColor);
            previewButton.setForeground(selectedColor);
        }
    }

    /**
     * Only the preview changes here; onConfirm reads the size from the combo itself.
     */
    private void updatePreviewFont() {
        Number selectedSize = (Number) fontSizeCombo.getSelectedItem();
        previewButton.setFont(new Font(null, Font.PLAIN, selectedSize.intValue()));
    }

    private void pickBorderColor() {
        Color selectedColor = JColorChooser.showDialog(this, "Color de Borde", borderColorButton.getBackground());
        if (selectedColor != null) {
            borderColorButton.setBackground(selectedColor);
            updatePreviewBorder();
        }
    }

    /**
     * Builds a line border from the swatch colour, the selected thickness and rounded corners when
     * checked. It is also called when fixed colours are switched on or a record with fixed colours
     * is loaded.
     */
    private void updatePreviewBorder() {
        Color borderColor = borderColorButton.getBackground();
        Number selectedSize = (Number) borderSizeCombo.getSelectedItem();

        previewButton.setBorder(BorderFactory.createLineBorder(borderColor, selectedSize.intValue(), roundedCheck.isSelected()));
    }

    /**
     * Builds the form and shows the dialog, returning the result of showDialog. With null, the
     * defaults from createContent stay and id is left unchanged. With a record, its values fill
     * the controls, and setting the sliders fires their listeners, which resize the preview.
     */
    public boolean loadMesa(MesaVentaDto mesa) {
        buildLayout();

        if (mesa != null) {
            id = mesa.getId();
            nameField.setText(mesa.getNombre());
            descriptionField.setText(mesa.getDescripcion());
            disabledCheck.setSelected(mesa.isDeshabilitado());
            widthSlider.setValue(mesa.getAncho());
            heightSlider.setValue(mesa.getAlto());
            xField.setText(Integer.toString(mesa.getPosicionx()));
            yField.setText(Integer.toString(mesa.getPosiciony()));

            // The style string must be JSON containing the seven keys that onConfirm writes. The
            // org.json getBoolean and getInt calls throw when a key is missing or has the wrong
            // type.
            JSONObject props = new JSONObject(mesa.getPropiedades());

            useFixedColorsCheck.setSelected(props.getBoolean("usar"));
            // new Color(int) ignores the alpha byte, so colours saved through getRGB come back
            // opaque.
            bgColorButton.setBackground(new Color(props.getInt("bgc")));
            fgColorButton.setBackground(new Color(props.getInt("fgc")));
            fontSizeCombo.setSelectedItem(props.getInt("txs"));
            borderColorButton.setBackground(new Color(props.getInt("borc")));
            borderSizeCombo.setSelectedItem(props.getInt("bors"));
            roundedCheck.setSelected(props.getBoolean("borr"));

            previewButton.setText(mesa.getNombre());
            previewButton.setFont(new Font(null, Font.PLAIN, props.getInt("txs")));

            // Enables the same controls that toggleCustomColors enables, but changes the existing
            // preview in place instead of adding it back.
            if (useFixedColorsCheck.isSelected()) {
                bgColorButton.setEnabled(true);
                fgColorButton.setEnabled(true);
                borderColorButton.setEnabled(true);
                borderSizeCombo.setEnabled(true);
                roundedCheck.setEnabled(true);

                previewButton.setBackground(bgColorButton.getBackground());
                previewButton.setForeground(fgColorButton.getBackground());
                updatePreviewBorder();
            }
        }

        nameField.requestFocus();
        return showDialog();
    }

    public int getId() {
        return id;
    }

    @Override
    public void onConfirm() {
        //Obtener campos requeridos
        String nombre = StringUtils.trimToNull(nameField.getText());
        String descripcion = StringUtils.trimToEmpty(descriptionField.getText());

        // A blank or whitespace-only name blocks confirmation. A blank description is stored as an
        // empty string.
        if (nombre == null) throw new RuntimeException("El nombre es requerido");

        // Colours are saved as packed ARGB integers from getRGB and read back by loadMesa through
        // new Color(int). They are saved even when fixed colours are off, so the choices survive
        // turning the option off and on.
        int bgcolor = bgColorButton.getBackground().getRGB();
        int txcolor = fgColorButton.getBackground().getRGB();
        int txsize = ((Number) fontSizeCombo.getSelectedItem()).intValue();
        int borcolor = borderColorButton.getBackground().getRGB();
        int borsize = ((Number) borderSizeCombo.getSelectedItem()).intValue();

        JSONObject propiedades = new JSONObject();
        propiedades.put("usar", useFixedColorsCheck.isSelected());
        propiedades.put("bgc", bgcolor);
        propiedades.put("fgc", txcolor);
        propiedades.put("txs", txsize);
        propiedades.put("borc", borcolor);
        propiedades.put("bors", borsize);
        propiedades.put("borr", roundedCheck.isSelected());

        MesaVentaDto mesa = new MesaVentaDto();
        mesa.setId(id);
        mesa.setPisoId(piso.getId());
        mesa.setNombre(nombre);
        mesa.setDescripcion(descripcion);
        mesa.setDeshabilitado(disabledCheck.isSelected());
        mesa.setAncho(widthSlider.getValue());
        mesa.setAlto(heightSlider.getValue());

        mesa.setPosicionx(FormUtils.parseIntField(xField));
        mesa.setPosiciony(FormUtils.parseIntField(yField));
        mesa.setPropiedades(propiedades.toString());

        // An id of zero marks a new record. The id returned by saveMesaVenta is kept so that getId
        // reports it after the dialog closes.
        if (mesa.getId() == 0) {
            this.id = recordService.saveMesaVenta(mesa);
        } else {
            recordService.deleteMesaVenta(mesa);
        }
    }
}
