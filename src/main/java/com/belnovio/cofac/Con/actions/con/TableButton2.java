/*
 * Draws one floor-plan table as a button whose text, bounds, font, colours and border come from a
 * MesaVentaDto and its JSON properties string. A press records the grab point. Drags then move the
 * button within the parent label, but only while it is the panel's selectedTable; each move goes
 * to updateTablePosition, and saveTablePosition is called on release. Clicking a button that is
 * not the selected one calls deselect, which moves the selection frame between buttons.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.json.JSONObject;

final class TableButton2 extends JButton implements MouseListener, MouseMotionListener {

    /**
     * Field initializers run after the JButton constructor and before the constructor body, so
     * these hold the look-and-feel defaults that applyDto falls back to.
     */
    Border defaultBorder = getBorder();
    Color defaultBackground = getBackground();
    Color defaultForeground = getForeground();
    MesaVentaDto dto;
    /**
     * Holds the button's own border without the selection frame; deselect restores it when another
     * button takes the frame.
     */
    Border selectedBorder;
    /**
     * Press position in this button's coordinates; it is null outside a press, which makes
     * mouseDragged do nothing.
     */
    Point pressPoint;
    JLabel parentLabel;
    /**
     * Last clamped drag position; it is cleared only in deselect and checked on release to decide
     * whether to call saveTablePosition.
     */
    Point dragLocation;

    final FloorTablesPanel panel;

    TableButton2(FloorTablesPanel panel, MesaVentaDto dto, final JLabel parentLabel) {
        super();
        this.panel = panel;
        applyDto(dto);
        setFocusPainted(false);
        addMouseListener(this);
        addMouseMotionListener(this);
        this.parentLabel = parentLabel;
    }

    public void applyDto(final MesaVentaDto dto) {
        this.dto = dto;
        setText(dto.getNombre());
        setBounds(dto.getPosicionx(), dto.getPosiciony(), dto.getAncho(),
                  dto.getAlto());
        // The properties string must be a JSON object with txs and usar, and, when usar is true,
        // also bgc, fgc, bors, borc and borr; org.json throws on a missing key or a wrong type.
        final var json = new JSONObject(dto.getPropiedades());
        final var font = new Font(null, Font.PLAIN, json.getInt("txs"));
        Color background, foreground;
        Border border;
        if (json.getBoolean("usar")) {
            background = new Color(json.getInt("bgc"));
            foreground = new Color(json.getInt("fgc"));
            final var bs = json.getInt("bors");
            // bors gives the line thickness and borr chooses rounded corners; the same border is
            // kept in selectedBorder for later restoring.
            border = selectedBorder = BorderFactory.createLineBorder(new Color(json.getInt("borc")), bs,
                                                                     json.getBoolean("borr"));
        } else {
            background = defaultBackground;
            foreground = defaultForeground;
            border = selectedBorder = defaultBorder;
        }
        setBackground(background);
        setForeground(foreground);
        setFont(font);
        // When this button is the panel's selected one, reapplying a DTO keeps the selection frame
        // wrapped around the new border.
        if (panel.selectedTable == this) {
            setBorder(BorderFactory.createCompoundBorder(FloorTablesPanel.selectionBorder, border));
        } else {
            setBorder(border);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see MouseMotionListener#mouseDragged
     */
    @Override
    public void mouseDragged(final MouseEvent e) {
        if (pressPoint == null) {
            return;
        }
        if (panel.selectedTable != this) {
            return;
        }
        // The new left edge is the old left edge plus the pointer's movement since the press; for
        // example, x 100, pressed at 10 and pointer now at 25 gives 115.
        var x = getX() + e.getX() - pressPoint.x;
        var y = getY() + e.getY() - pressPoint.y;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // Clamping keeps the button inside parentLabel: with a label width of 500 and a button
        // width of 80, x 450 becomes 420.
        if (x + getWidth() > parentLabel.getWidth()) {
            x = parentLabel.getWidth() - getWidth();
        }
        if (y + getHeight() > parentLabel.getHeight()) {
            y = parentLabel.getHeight() - getHeight();
        }
        dragLocation = new Point(x, y);
        setLocation(dragLocation);
        panel.updateTablePosition(this);
    }

    /**
     * {@inheritDoc}
     *
     * @see MouseMotionListener#mouseMoved
     */
    @Override
    public void mouseMoved(final MouseEvent e) {
    }

    /**
     * {@inheritDoc}
     *
     * @see MouseListener#mouseClicked
     */
    @Override
    public void mouseClicked(final MouseEvent e) {
        // Right clicks are ignored, as are clicks on the button that is already selected.
        if (!SwingUtilities.isRightMouseButton(e) && panel.selectedTable != this) {
            deselect();
        }
    }

    /**
     * First restores the previously selected button to its own border, then frames this button
     * with FloorTablesPanel.selectionBorder over its own. It then passes the button to
     * panel.removeFromSelection and clears any pending drag location.
     */
    final void deselect() {
        if (panel.selectedTable != null) {
            panel.selectedTable.setBorder(panel.selectedTable.selectedBorder);
        }
        setBorder(BorderFactory.createCompoundBorder(FloorTablesPanel.selectionBorder, selectedBorder));
        panel.removeFromSelection(this);
        dragLocation = null;
    }

    /**
     * {@inheritDoc}
     *
     * @see MouseListener#mousePressed
     */
    @Override
    public void mousePressed(final MouseEvent e) {
        pressPoint = e.getPoint();
    }

    /**
     * {@inheritDoc}
     *
     * @see MouseListener#mouseReleased
     */
    @Override
    public void mouseReleased(final MouseEvent e) {
        pressPoint = null;
        // Calls saveTablePosition only when a drag has set dragLocation since the last deselect.
        if (dragLocation != null) {
            panel.saveTablePosition(this);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see MouseListener#mouseEntered
     */
    @Override
    public void mouseEntered(final MouseEvent e) {
    }

    /**
     * {@inheritDoc}
     *
     * @see MouseListener#mouseExited
     */
    @Override
    public void mouseExited(final MouseEvent e) {
    }
}
