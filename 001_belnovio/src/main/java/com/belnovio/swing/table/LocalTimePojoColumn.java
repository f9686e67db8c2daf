package com.belnovio.swing.table;

import com.belnovio.swing.table.helper.CellRendererFactory;

import java.time.format.DateTimeFormatter;

/**
 * Column of a java.time property (LocalDate, LocalDateTime...) shown with a DateTimeFormatter.
 */
public class LocalTimePojoColumn extends DefaultPojoColumn {

    public LocalTimePojoColumn(boolean enabled, String property, String name, String description, DateTimeFormatter formatter) {
        super(enabled, property, name, description, CellRendererFactory.of(formatter));
    }
}
