/*
 * Recolors the label from its own mouse listener: a press shows the active color, a release marks
 * it visited, and leaving restores the link or visited color. The two setters restyle the current
 * font.
 */
package com.belnovio.common.swing.components;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JLabel;

/**
 * Label that looks and behaves like a link: a hand cursor, the link color, the active color while
 * it is pressed and the visited color once clicked. Callers add a mouse listener for the click.
 */
public class LinkLabel extends JLabel {

    private final Color linkColor;
    private final Color visitedColor;
    private final Color activeColor;
    /**
     * Set on the first release and never cleared, so later exits keep the visited color.
     */
    private boolean visited;

    public LinkLabel(Color linkColor, Color visitedColor, Color activeColor) {
        this.linkColor = linkColor;
        this.visitedColor = visitedColor;
        this.activeColor = activeColor;
        setForeground(linkColor);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                setForeground(LinkLabel.this.activeColor);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                visited = true;
                setForeground(LinkLabel.this.visitedColor);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Leaving during a press drops the active color and falls back on the state
                // reached so far.
                setForeground(visited ? LinkLabel.this.visitedColor : LinkLabel.this.linkColor);
            }
        });
    }

    public void setBold(boolean bold) {
        // Only the BOLD bit changes, so an italic font stays italic.
        setFont(getFont().deriveFont(bold ? getFont().getStyle() | Font.BOLD : getFont().getStyle() & ~Font.BOLD));
    }

    public void setUnderline(boolean underline) {
        // The one-entry attribute map changes underlining alone and keeps family, size and style.
        setFont(getFont().deriveFont(Map.of(TextAttribute.UNDERLINE,
                underline ? TextAttribute.UNDERLINE_ON : Integer.valueOf(-1))));
    }
}
