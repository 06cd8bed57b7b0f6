// Stand-in for the host platform: registry of the running application.
package org.jkiss.dbeaver.model.impl.app;

public class ApplicationRegistry {

    private static final ApplicationRegistry INSTANCE = new ApplicationRegistry();

    private volatile ApplicationDescriptor application;

    private ApplicationRegistry() {
    }

    public static ApplicationRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Null until an application is set.
     */
    public ApplicationDescriptor getApplication() {
        return application;
    }

    public void setApplication(ApplicationDescriptor application) {
        this.application = application;
    }
}
