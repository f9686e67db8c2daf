package com.belnovio.aux.base;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

/**
 * Conjunto de operaciones para leer y escribir elementos en documentos XML
 */
public abstract class XmlNode implements XmlWritable, XmlReadable {

    /**
     * Agregar un atributo requerido. Si el valor es nulo, se lanza una excepción.
     *
     * @param element La instancia de Element a extender con el nuevo atributo
     * @param key     Clave o nombre del atributo
     * @param value   Valor del atributo
     * @throws NullPointerException cuando el valor del atributo no está presente
     */
    protected void writeRequiredAttr(Element element, String key, String value) {
        // Only null is rejected here; an empty string is written as it is.
        if (value == null) {
            throw new NullPointerException("El atributo '" + key + "' es requerido y no tiene valor " + "para el elemento " +
                    element.tagName());
        }

        element.attr(key, value);
    }

    /**
     * Returns the trimmed value. A missing, empty or whitespace-only attribute throws
     * NullPointerException.
     */
    protected String readRequiredAttr(Element element, String key) {
        String value = StringUtils.trimToEmpty(element.attr(key));

        if (value.length() == 0) {
            throw new NullPointerException("El atributo '" + key + "' es requerido y no tiene valor " + "para el elemento " +
                    element.tagName());
        }

        return value;
    }

    /**
     * Null skips the attribute, but an empty string is still written.
     */
    protected void writeOptionalAttr(Element element, String key, String value) {
        if (value != null) {
            element.attr(key, value);
        }
    }

    /**
     * Returns the trimmed value, or null when the attribute is absent or blank.
     */
    protected String readOptionalAttr(Element element, String key) {
        return StringUtils.trimToNull(element.attr(key));
    }
}
