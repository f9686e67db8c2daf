/*
 * Form panel for the floors of the point of sale and the places on each floor. reloadData calls
 * loadFloors, which refills floorCombo from the catalogue and then calls loadFloor. loadFloor,
 * also run on every combo action, clears the selection and rebuilds floorLabel inside canvas with
 * one TableButton2 per place. The toolbar actions call back into the floor and place methods.
 * removeFromSelection, updateTablePosition and saveTablePosition take a TableButton2, and
 * selectedTable is the selection state that the place methods share.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.PisoVentaDto;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.ventas.dialogs.MesaEditDialog;
import com.belnovio.cofac.ventas.dialogs.PisoDialog;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Catalogue of the floors of the point of sale and the places (tables) on each one. The places are
 * drawn over the floor's image or colour and can be dragged to their position; each move is saved.
 * Floor changes fire "piso_selected" and place selections fire "mesa_selected".
 */
public class FloorTablesPanel extends AbstractFormPanel {

    /**
     * Frame drawn around the selected place, outside its own border.
     */
    static final Border selectionBorder = BorderFactory.createLineBorder(Color.red, 2);

    /**
     * Items are NamedObject wrappers whose getObject is the PisoVentaDto; getFloor unwraps them.
     */
    JComboBox floorCombo;
    /**
     * Has a null layout, so the place buttons added to it sit at their own bounds rather than
     * being placed by a layout manager.
     */
    JLabel floorLabel;
    /**
     * Holds floorLabel centred at a fixed size, inside a scroll pane.
     */
    JPanel canvas;
    /**
     * The chosen place, or null. loadFloor resets it, and addTableToSelection, removeTable and
     * clearSelection dereference it without a null check, so they need a place to be selected.
     */
    TableButton2 selectedTable;

    @Override
    public String getTitle() {
        return "Punto de Venta » Catálogo de Pisos y Mesas";
    }

    @Override
    public String getDescription() {
        return "Pisos del establecimiento y la ubicación de sus mesas o lugares";
    }

    @Override
    protected JComponent createFormContent() {
        floorCombo = GuiUtils.createComboBox();
        floorLabel = new JLabel();
        floorLabel.setLayout(null);
        // A single filling cell, so the fixed-size floorLabel can be centred within whatever space
        // the scroll pane gives.
        canvas = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[fill,grow]"));
        canvas.setBackground(Color.white);

        JPanel toolbar = new JPanel(new MigLayout("insets 0"));
        toolbar.add(GuiUtils.createSimpleLabel("Piso"));
        toolbar.add(floorCombo, "w 200!");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddFloorAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditFloorAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new PhotoFloorAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteFloorAction(this))));
        toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddPlaceAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditPlaceAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeletePlaceAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ClearSelectionAction(this))));

        // Any action from the combo, such as a change of selection, redraws the floor.
        floorCombo.addActionListener(e -> loadFloor());

        JPanel panel = new JPanel(new MigLayout("insets 0", "[fill,grow]", "[]5[fill,grow]"));
        panel.add(toolbar, "wrap");
        panel.add(new JScrollPane(canvas), "grow");
        return panel;
    }

    /**
     * Runs on activation and on every change of the selected company.
     */
    @Override
    protected void reloadData() {
        loadFloors();
    }

    final PisoVentaDto getFloor() {
        // An empty combo yields null, which loadFloor treats as nothing to draw.
        NamedObject item = (NamedObject) floorCombo.getSelectedItem();
        return item == null ? null : (PisoVentaDto) item.getObject();
    }

    /**
     * Reloads the floors and keeps the current one selected when it still exists.
     */
    private void loadFloors() {
        // Read before the items are cleared, because once the combo is emptied there is no
        // selection left to read.
        PisoVentaDto current = getFloor();
        floorCombo.removeAllItems();
        // Without an active session the combo stays empty and loadFloor clears the canvas.
        if (getSession().isActive()) {
            List<PisoVentaDto> pisos = getCatalogoDao().findPisosVenta(null, CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
            for (PisoVentaDto piso : pisos) {
                NamedObject item = new NamedObject(piso.getId(), piso.getNombre(), piso);
                floorCombo.addItem(item);
                // Matching is by id rather than by object. For example, if floor 7 was selected
                // and the query still returns it, its new item is selected again.
                if (current != null && current.getId() == piso.getId()) {
                    floorCombo.setSelectedItem(item);
                }
            }
        }
        // Draws whichever floor ended up selected after the refill.
        loadFloor();
    }

    /**
     * Draws the floor (its image, or its colour and size when its properties say so) and its
     * places.
     */
    private void loadFloor() {
        // The previous buttons are discarded, so no selection survives a redraw.
        selectedTable = null;
        canvas.removeAll();
        floorLabel.removeAll();
        PisoVentaDto piso = getFloor();
        if (piso != null) {
            // propiedades holds JSON text; when it is null the floor is drawn from an image.
            JSONObject propiedades = piso.getPropiedades() != null ? new JSONObject(piso.getPropiedades()) : null;
            int width, height;
            // Image mode applies unless the JSON has "usar" set to true. For example,
            // {"usar":false} or no properties at all both use the floor image.
            if (propiedades == null || !propiedades.optBoolean("usar", false)) {
                ImageIcon icon;
                // An image id above zero refers to a stored image, fetched as a file through
                // ReportCache; otherwise the bundled default image is used.
                if (piso.getImagenId() > 0) {
                    File file = ReportCache.cachedFileFromBytes(getCatalogoDao(), getSession().getCompanyId(),
                            piso.getImagenId(), piso.getImagenNombre());
                    Image img = Toolkit.getDefaultToolkit().createImage(file.getAbsolutePath());
                    icon = new ImageIcon(img);
                } else {
                    icon = ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/piso_predeterminado.png");
                }
                // The icon's own size fixes the floor size, so the place positions are in the
                // image's pixel coordinates.
                width = icon.getIconWidth();
                height = icon.getIconHeight();
                floorLabel.setIcon(icon);
                floorLabel.setOpaque(false);
                floorLabel.setBorder(null);
            } else {
                // Colour mode: wid and hei give the size, bgc the background as an RGB int, and
                // borc, bors and borr the border colour, thickness and rounded flag. getInt and
                // getBoolean throw if a key is missing.
                width = propiedades.getInt("wid");
                height = propiedades.getInt("hei");
                floorLabel.setIcon(null);
                floorLabel.setOpaque(true);
                floorLabel.setBackground(new Color(propiedades.getInt("bgc")));
                floorLabel.setBorder(BorderFactory.createLineBorder(new Color(propiedades.getInt("borc")),
                        propiedades.getInt("bors"), propiedades.getBoolean("borr")));
            }
            // Bounds are set by hand because floorLabel has no layout manager. The same width and
            // height are also given to MigLayout as fixed sizes below.
            floorLabel.setBounds(0, 0, width, height);
            // Only the places of this floor, filtered on e.piso_id; each button receives this
            // panel and floorLabel.
            List<MesaVentaDto> mesas = getCatalogoDao().findMesasVenta(FilterBuilders.eq("e.piso_id", piso.getId()), null, -1, -1);
            for (MesaVentaDto mesa : mesas) {
                floorLabel.add(new TableButton2(this, mesa, floorLabel));
            }
            // The "!" suffix fixes the size. For example, an 800 by 600 image yields "w 800!, h
            // 600!, align c, aligny c".
            canvas.add(floorLabel, "w " + width + "!, h " + height + "!, align c, aligny c");
        }
        // Components were removed and added on a panel that may already be showing, so it is
        // validated and repainted.
        canvas.validate();
        canvas.repaint();
        // Fired on every redraw with null as the old value, so listeners such as AddPlaceAction
        // recompute even when the floor is unchanged; the place selection is then announced as
        // cleared.
        fireObjectChange("piso_selected", null, piso);
        fireObjectChange("mesa_selected", null, null);
    }

    final void addFloor() {
        PisoDialog dialog = new PisoDialog(getWindow(), getRecordService());
        dialog.setFormTitle("Agregar Piso");
        // Only when load returns true is the new floor read back by getRecordId and added to the
        // combo.
        if (dialog.load(null)) {
            PisoVentaDto piso = getCatalogoDao().findPisoVenta(FilterBuilders.byId(dialog.getRecordId()));
            NamedObject item = new NamedObject(piso.getId(), piso.getNombre(), piso);
            floorCombo.addItem(item);
            // Selecting the new item fires the combo action, which draws the new floor.
            floorCombo.setSelectedItem(item);
        }
    }

    final void editFloor() {
        PisoDialog dialog = new PisoDialog(getWindow(), getRecordService());
        dialog.setFormTitle("Modificar Piso");
        // After an edit the whole list is reloaded, so a renamed floor is re-sorted by name while
        // staying selected.
        if (dialog.load(getFloor())) {
            loadFloors();
        }
    }

    /**
     * Asks for an image file and stores it as the floor's background.
     */
    final void setFloorImage() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Imágenes", "png", "jpg", "jpeg", "gif"));
        // Cancelling the chooser changes nothing.
        if (chooser.showOpenDialog(getWindow()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        try {
            // The whole file is read into memory and sent with its name; a read error is rethrown
            // unchecked and the floors are not reloaded.
            getRecordService().updatePisoVentaImage(getFloor(), FileUtils.readFileToByteArray(file), file.getName());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        // Reloading keeps the same floor selected and redraws it with the new image.
        loadFloors();
    }

    final void deleteFloor() {
        PisoVentaDto piso = getFloor();
        // Asks before deleting; any answer other than OK leaves the floor in place.
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar el piso '" + piso.getNombre() + "'?", "Eliminar Piso",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        getRecordService().closePisoVenta(piso.getId());
        // The floor is removed from the combo directly, without reloading the list.
        floorCombo.removeItemAt(floorCombo.getSelectedIndex());
    }

    final void addTable() {
        MesaEditDialog dialog = new MesaEditDialog(getWindow(), getRecordService(), getFloor());
        dialog.setFormTitle("Agregar Lugar");
        // loadMesa(null) opens the dialog for a new place; on true the floor is redrawn so the new
        // place gets its button.
        if (dialog.loadMesa(null)) {
            loadFloor();
        }
    }

    /**
     * Edits the selected place.
     */
    final void addTableToSelection() {
        MesaEditDialog dialog = new MesaEditDialog(getWindow(), getRecordService(), getFloor());
        dialog.setFormTitle("Modificar Lugar");
        if (dialog.loadMesa(selectedTable.dto)) {
            // The place is re-read by id and applied to its existing button, so only that button
            // changes and the selection is kept.
            MesaVentaDto mesa = getCatalogoDao().findMesaVenta(FilterBuilders.byId(selectedTable.dto.getId()));
            selectedTable.applyDto(mesa);
        }
    }

    /**
     * Deletes the selected place.
     */
    final void removeTable() {
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar el lugar '" + selectedTable.dto.getNombre() + "'?", "Eliminar Lugar",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        getRecordService().occupyMesaVenta(selectedTable.dto.getId());
        // The button is removed locally instead of the floor being redrawn; then the selection is
        // cleared and announced.
        floorLabel.remove(selectedTable);
        selectedTable = null;
        floorLabel.repaint();
        fireObjectChange("mesa_selected", null, null);
    }

    final void clearSelection() {
        selectedTable.setBorder(selectedTable.selectedBorder);
        // After clearing, listeners receive null for the place selection.
        selectedTable = null;
        fireObjectChange("mesa_selected", null, null);
    }

    /**
     * Makes the clicked place the selected one.
     */
    final void removeFromSelection(TableButton2 button) {
        // The button is sent as the new value with null as the old one, so every click notifies
        // listeners, even a click on the same place again.
        selectedTable = button;
        fireObjectChange("mesa_selected", null, button);
    }

    /**
     * Keeps the dto in step with the place while it is dragged.
     */
    final void updateTablePosition(TableButton2 button) {
        // Positions come from the button's current location inside floorLabel.
        button.dto.setPosicionx(button.getX());
        button.dto.setPosiciony(button.getY());
    }

    /**
     * Stores the place's position once the drag ends.
     */
    final void saveTablePosition(TableButton2 button) {
        // The dto is brought up to date with the button's location before it is handed to the
        // service.
        updateTablePosition(button);
        getRecordService().deleteMesaVenta(button.dto);
    }
}
