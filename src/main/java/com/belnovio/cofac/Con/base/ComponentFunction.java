/*
 * Package-private holder pairing a component with a Function for its owning FormDialog; only owner
 * is final, while component and function can be replaced.
 */
package com.belnovio.cofac.Con.base;

import java.util.function.Function;

import javax.swing.JComponent;

final class ComponentFunction<T, R> {
    final FormDialog owner;
    JComponent component;
    Function<T, R> function;

    ComponentFunction(FormDialog owner, JComponent  component, Function<T, R> function) {
        this.owner = owner;
        this.component = component;
        this.function = function;
    }
}
