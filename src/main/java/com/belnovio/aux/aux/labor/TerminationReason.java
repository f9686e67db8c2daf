/*
 * Defines ten employment termination reasons as NamedDescription constants and loads them, in
 * declaration order, into one public catalog when the class is initialized. Every code is a single
 * character, running "1" through "9" and then "A".
 */
package com.belnovio.aux.aux.labor;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * Catalog of employment termination reasons.
 */
public class TerminationReason {
    public static final NamedDescription contractEnd = new NamedDescription("1", "Término de contrato", false);
    public static final NamedDescription voluntaryResignation = new NamedDescription("2", "Separación voluntaria", false);
    public static final NamedDescription jobAbandonment = new NamedDescription("3", "Abandono de empleo", false);
    public static final NamedDescription death = new NamedDescription("4", "Defunción", false);
    public static final NamedDescription closure = new NamedDescription("5", "Clausura", false);
    public static final NamedDescription otherReason = new NamedDescription("6", "Otras", false);
    public static final NamedDescription absenteeism = new NamedDescription("7", "Ausentismo", false);
    public static final NamedDescription contractRescission = new NamedDescription("8", "Rescición de contrato", false);
    public static final NamedDescription retirement = new NamedDescription("9", "Jubilación", false);
    /**
     * After "9" the codes continue with a letter, which keeps each code one character long; this
     * entry is added last below.
     */
    public static final NamedDescription pension = new NamedDescription("A", "Pensión", false);

    public static final DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        // The adds run in code order, "1" to "9" and then "A", so catalog receives the reasons in
        // that sequence.
        catalog.add(contractEnd);
        catalog.add(voluntaryResignation);
        catalog.add(jobAbandonment);
        catalog.add(death);
        catalog.add(closure);
        catalog.add(otherReason);
        catalog.add(absenteeism);
        catalog.add(contractRescission);
        catalog.add(retirement);
        catalog.add(pension);
    }
}
