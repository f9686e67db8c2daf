/*
 * Highlights XML by passing an XmlLexer to the JavaSyntaxKit constructor.
 */
package com.belnovio.cofac.jsyntaxpane;

import jsyntaxpane.lexers.XmlLexer;

public class XmlSyntaxKit extends JavaSyntaxKit {
    public XmlSyntaxKit() {
        super(new XmlLexer());
    }
}
