/*
 * Collects a schema's sequences, tables, constraints and indexes in four lists, each kept in
 * insertion order; add methods return this so calls chain.
 */
package com.belnovio.cofac.ddl;

import java.util.ArrayList;
import java.util.List;

public class Schema {
    /**
     * Each list starts empty.
     */
    List<Sequence> sequences = new ArrayList<Sequence>();
    List<CreateTable> tables = new ArrayList<CreateTable>();
    List<Constraint> constraints = new ArrayList<Constraint>();
    List<CreateIndex> indexes = new ArrayList<CreateIndex>();

    public Schema() {

    }

    /**
     * Nothing checks for null or duplicates, so the same item can be added twice.
     */
    public Schema addSequence(Sequence sequence) {
        this.sequences.add(sequence);
        return this;
    }

    public Schema addTable(CreateTable table) {
        this.tables.add(table);
        return this;
    }

    public Schema addConstraint(Constraint constraint) {
        this.constraints.add(constraint);
        return this;
    }

    public Schema addIndex(CreateIndex index) {
        this.indexes.add(index);
        return this;
    }

    /**
     * Returns the live list, so a caller's changes alter this schema.
     */
    public List<Sequence> getSequences() {
        return sequences;
    }

    public List<CreateTable> getTables() {
        return tables;
    }

    public List<Constraint> getConstraints() {
        return constraints;
    }

    public List<CreateIndex> getIndexes() {
        return indexes;
    }


}
