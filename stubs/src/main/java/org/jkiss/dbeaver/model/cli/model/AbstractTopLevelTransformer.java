// Stand-in for the host platform: adds a mixin to the top-level command.
package org.jkiss.dbeaver.model.cli.model;

import picocli.CommandLine;

public abstract class AbstractTopLevelTransformer {

    protected abstract Object getMixin();

    /**
     * Adds the mixin under its class's simple name.
     */
    public void transform(CommandLine topLevel) {
        Object mixin = getMixin();
        topLevel.addMixin(mixin.getClass().getSimpleName(), mixin);
    }
}
