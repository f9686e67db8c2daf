/*
 * Holds a mutable index and label, bound to one fixed ConceptoPercepcionMigration owner.
 */
package com.belnovio.cofac.migration4;

class ProcessState {
    int index;
    String label;

    final ConceptoPercepcionMigration owner;

    ProcessState(ConceptoPercepcionMigration owner){
        this.owner=owner;
    }
}
