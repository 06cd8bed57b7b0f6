// Stand-in for the host platform: marks commands that run without license validation.
package org.jkiss.dbeaver.model.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AllowWithoutValidation {
}
