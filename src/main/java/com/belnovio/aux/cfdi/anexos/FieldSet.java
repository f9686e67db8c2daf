package com.belnovio.aux.cfdi.anexos;

public class FieldSet {
    public String name;
    public String label;
    public String key;
    public String flag;
    public String extra;

    /**
     * The parameter order differs from the field order, and every factory passes its last argument
     * into key.
     */
    private FieldSet(String name, String flag, String label, String extra, String key) {
        this.name = name;
        this.flag = flag;
        this.label = label;
        this.extra = extra;
        this.key = key;
    }

    public static FieldSet of(String field, String label, String value) {
        return new FieldSet(field, null, label, null, value);
    }

    /**
     * flag holds the text "true" or "false", never null. The attributes argument is stored in key.
     */
    public static FieldSet ofFlag(String field, boolean value, String label, String attributes) {
        return new FieldSet(field, value ? "true" : "false", label, null, attributes);
    }

    public static FieldSet ofFlagExtra(String field, boolean value, String label, String extra, String attributes) {
        return new FieldSet(field, value ? "true" : "false", label, extra, attributes);
    }

    public static FieldSet ofExtra(String field, String label, String extra, String attributes) {
        return new FieldSet(field, null, label, extra, attributes);
    }
}
