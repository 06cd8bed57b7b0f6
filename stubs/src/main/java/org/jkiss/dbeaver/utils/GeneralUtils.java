// Stand-in for the host platform: general product helpers.
package org.jkiss.dbeaver.utils;

import java.util.Date;

import org.jkiss.dbeaver.model.impl.app.ApplicationDescriptor;
import org.jkiss.dbeaver.model.impl.app.ApplicationRegistry;

public class GeneralUtils {

    public static final String UTF8_ENCODING = "UTF-8";

    private GeneralUtils() {
    }

    /**
     * The application name and its bundle version, such as "Security 1.0.0".
     */
    public static String getProductTitle() {
        ApplicationDescriptor application = ApplicationRegistry.getInstance().getApplication();
        return application.getName() + " " + application.getContributorBundle().getVersion();
    }

    public static Date getProductReleaseDate() {
        // The stand-in's product has no release date.
        return null;
    }
}
