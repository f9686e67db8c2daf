/*
 * Subclasses pass their own lexer, but configuration is read under the library's
 * jsyntaxpane.syntaxkits.JavaSyntaxKit class rather than this one, so they inherit the Java kit's
 * properties. The static block runs once, when the class is first initialised, before any kit is
 * created.
 */
package com.belnovio.cofac.jsyntaxpane;

import jsyntaxpane.DefaultSyntaxKit;
import jsyntaxpane.Lexer;
import jsyntaxpane.actions.ScriptAction;
import jsyntaxpane.util.Configuration;

/**
 * A syntax kit that takes the library Java kit's setup (components, actions, popup menu, colors)
 * for any lexer handed in by a subclass. The library's own Java kit keeps that constructor to its
 * package.
 */
public class JavaSyntaxKit extends DefaultSyntaxKit {

    /** Nashorn's Mozilla compatibility script (importPackage, importClass), a class path resource. */
    static final String MOZILLA_COMPAT = "org/openjdk/nashorn/internal/runtime/resources/mozilla_compat.js";

    static {
        // The Java kit's insert-date script action calls Rhino's importPackage; Nashorn keeps it in
        // its Mozilla compatibility script, loaded here into the engine the script actions share.
        new ScriptAction().getScriptFromURL(MOZILLA_COMPAT);
    }

    protected JavaSyntaxKit(Lexer lexer) {
        super(lexer);
    }

    @Override
    public Configuration getConfig() {
        return getConfig(jsyntaxpane.syntaxkits.JavaSyntaxKit.class);
    }
}
