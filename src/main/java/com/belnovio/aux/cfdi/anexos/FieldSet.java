package com.belnovio.aux.cfdi.anexos;

public class FieldSet {
    public String name;
    public String label;
    public String value;
    public String visible;
    public String extra;

    /**
     * The parameter order differs from the field order, and every factory passes its last argument
     * into value.
     */
    private FieldSet(String name, String visible, String label, String extra, String value) {
        this.name = name;
        this.visible = visible;
        this.label = label;
        this.extra = extra;
        this.value = value;
    }

    public static FieldSet of(String field, String label, String value) {
        return new FieldSet(field, null, label, null, value);
    }

    /**
     * visible holds the text "true" or "false", never null.
     */
    public static FieldSet ofFlag(String field, boolean visible, String label, String value) {
        return new FieldSet(field, visible ? "true" : "false", label, null, value);
    }

    public static FieldSet ofFlagExtra(String field, boolean visible, String label, String extra, String value) {
        return new FieldSet(field, visible ? "true" : "false", label, extra, value);
    }

    public static FieldSet ofExtra(String field, String label, String extra, String value) {
        return new FieldSet(field, null, label, extra, value);
    }
}
