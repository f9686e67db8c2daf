/*
 * Installs itself as the combo's key selection manager when constructed and keeps a running
 * lowercase prefix plus the time of the last key. Each key either extends the prefix or starts a
 * new one, and the returned index is the first matching item, or -1, which leaves the selection
 * unchanged.
 */
package com.belnovio.common.swing.components;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * Lets the user pick an item of a non-editable combo by typing the start of its text: the keys
 * typed in quick succession make a prefix, and the first item whose text starts with it (case
 * ignored) is selected.
 */
public class ComboBoxAutoCompletion implements JComboBox.KeySelectionManager {

    private static final long TYPING_PAUSE_MILLIS = 1000;

    private String prefix = "";
    private long lastKeyTime;

    public ComboBoxAutoCompletion(JComboBox comboBox) {
        comboBox.setKeySelectionManager(this);
    }

    @Override
    public int selectionForKey(char key, ComboBoxModel model) {
        long now = System.currentTimeMillis();
        String typed = Character.toString(Character.toLowerCase(key));
        // A gap of more than one second starts a new prefix: "c" then "a" typed quickly give "ca",
        // while "a" after a two-second pause gives "a".
        prefix = now - lastKeyTime > TYPING_PAUSE_MILLIS ? typed : prefix + typed;
        lastKeyTime = now;
        int index = find(model, prefix);
        // When the longer prefix matches nothing, the key is tried on its own, so typing "b" right
        // after "a" still jumps to the first item starting with "b".
        if (index < 0 && prefix.length() > 1) {
            prefix = typed;
            index = find(model, prefix);
        }
        return index;
    }

    private static int find(ComboBoxModel model, String prefix) {
        for (int i = 0; i < model.getSize(); i++) {
            Object item = model.getElementAt(i);
            // Null items are skipped, and each item is compared through its lowercased toString.
            if (item != null && item.toString().toLowerCase().startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }
}
