// Stand-in for the host platform: marks options that apply to every command.
package org.jkiss.dbeaver.model.cli.help;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CLIGlobalOption {
}
