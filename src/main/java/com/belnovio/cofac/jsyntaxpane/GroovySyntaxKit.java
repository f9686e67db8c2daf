/*
 * Highlights Groovy source by passing a GroovyLexer to the JavaSyntaxKit constructor.
 */
package com.belnovio.cofac.jsyntaxpane;

import jsyntaxpane.lexers.GroovyLexer;

public class GroovySyntaxKit extends JavaSyntaxKit {
    public GroovySyntaxKit() {
        super(new GroovyLexer());
    }
}
