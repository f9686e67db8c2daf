/*
 * Keeps concepts in registration order and indexes each one by a combined name/description key, by
 * name and by description, so that a single string can be resolved to its concept. The register
 * method fills the list and all three maps together. The getters and combo-box fillers read the
 * list, while find and the static helpers read the maps. The static helpers search several
 * registries in argument order and stop at the first match.
 */
package com.belnovio.payroll.catalog;

import com.belnovio.common.util.NamedDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

public class ConceptRegistry {
    /**
     * Holds every registered concept, duplicates included, and sets the order used by the getters
     * and combo-box fillers.
     */
    private List<NamedDescription> concepts = new ArrayList<>();
    private Map<String, NamedDescription> conceptsByKey = new HashMap<>();
    private Map<String, NamedDescription> conceptsByName = new HashMap<>();
    private Map<String, NamedDescription> conceptsByDescription = new HashMap<>();

    /**
     * Each map keeps only the last concept registered under a given key, name or description,
     * while the list keeps all of them.
     */
    public void register(NamedDescription concept) {
        concepts.add(concept);
        conceptsByKey.put(keyOf(concept), concept);
        conceptsByName.put(concept.getName(), concept);
        conceptsByDescription.put(concept.getDescription(), concept);
    }

    public List<NamedDescription> getConcepts() {
        // Returns a read-only view, so later registrations show up in it, whereas getNames and
        // getDescriptions return copies taken at call time.
        return Collections.unmodifiableList(this.concepts);
    }

    public List<String> getNames() {
        List<String> names = new ArrayList<>(this.concepts.size());
        for(NamedDescription nd : this.concepts) {
            names.add(nd.getName());
        }
        return Collections.unmodifiableList(names);
    }

    public List<String> getDescriptions() {
        List<String> descriptions = new ArrayList<>(this.concepts.size());
        for(NamedDescription nd : this.concepts) {
            descriptions.add(nd.getDescription());
        }
        return Collections.unmodifiableList(descriptions);
    }

    public void fillComboBox(JComboBox comboBox) {
        // Appends after whatever items the combo box already holds.
        for(NamedDescription nd : concepts) {
            comboBox.addItem(nd);
        }
    }

    public void fillComboBoxWithKeys(JComboBox comboBox) {
        for(NamedDescription nd : concepts) {
            comboBox.addItem(keyOf(nd));
        }
    }

    // Looks the value up as "name/description" key, then as name, then as description
    public NamedDescription find(String key) {
        NamedDescription concept = conceptsByKey.get(key);
        if(concept == null) {
            concept = conceptsByName.get(key);
        }
        if(concept == null) {
            concept = conceptsByDescription.get(key);
        }
        // Null when none of the three maps holds the string.
        return concept;
    }

    public static String keyOf(NamedDescription concept) {
        // For name "A" and description "B" the key is "A/B".
        return concept.getName() + "/" + concept.getDescription();
    }

    public static String findKey(String nameOrDescription, ConceptRegistry... registries) {
        // Earlier registries take precedence, and with no registries or no match the result is
        // null.
        for(ConceptRegistry registry : registries) {
            NamedDescription concept = registry.find(nameOrDescription);
            if(concept != null) {
                return keyOf(concept);
            }
        }
        return null;
    }

    public static String findDescription(String nameOrDescription, ConceptRegistry... registries) {
        for(ConceptRegistry registry : registries) {
            NamedDescription concept = registry.find(nameOrDescription);
            if(concept != null) {
                return concept.getDescription();
            }
        }
        return null;
    }

    public static NamedDescription findConcept(String nameOrDescription, ConceptRegistry... registries) {
        for(ConceptRegistry registry : registries) {
            NamedDescription concept = registry.find(nameOrDescription);
            if(concept != null) {
                return concept;
            }
        }
        return null;
    }
}
