/*
 * Adapts an Executable into a Groovy Closure, so plain Java logic can be passed where Groovy
 * expects a closure.
 */
package com.belnovio.cofac.util.function;

import groovy.lang.Closure;

public class ClosureWrapper extends Closure {

    Executable action;

    public ClosureWrapper(Executable action) {
        // The closure is created with a null owner.
        super(null);
        this.action = action;
    }

    public Object doCall(Object... args) {
        // Forwards every argument to the wrapped action and returns its result unchanged.
        return action.exec(args);
    }
}
