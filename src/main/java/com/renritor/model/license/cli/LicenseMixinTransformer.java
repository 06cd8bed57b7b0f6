/*
 * Supplies a new LicenseMixinInitializer as the mixin for the top-level command.
 */
package com.renritor.model.license.cli;

import org.jkiss.dbeaver.model.cli.model.AbstractTopLevelTransformer;

public class LicenseMixinTransformer extends AbstractTopLevelTransformer {

    @Override
    protected Object getMixin() {
        return new LicenseMixinInitializer();
    }
}
