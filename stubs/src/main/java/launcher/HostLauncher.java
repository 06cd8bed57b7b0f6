// Stand-in for the host platform: its launcher, the start of the program. It sets up the platform,
// the extension registry and the licensed application, then runs the license module's commands.
package launcher;

import com.renritor.model.deploy.AppDeployUtils;
import com.renritor.model.deploy.DBPIntegratedDeployment;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.app.DBPApplicationLicensed;
import com.renritor.model.license.cli.DeleteLicenseParameterHandler;
import com.renritor.model.license.cli.ImportLicenseParameterHandler;
import com.renritor.model.license.cli.LicenseMixinTransformer;
import com.renritor.model.license.cli.LicenseParameterHandler;
import com.renritor.model.license.cli.ListLicenseParameterHandler;
import com.renritor.model.license.embedded.DriverLicenseProvider;
import com.renritor.model.license.embedded.LicenseServiceEmbedded;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.cli.CLIAbstractSubcommand;
import org.jkiss.dbeaver.model.cli.CLIContext;
import org.jkiss.dbeaver.model.cli.CLIException;
import org.jkiss.dbeaver.model.cli.model.OneTimeCLIInitializer;
import org.jkiss.dbeaver.model.impl.app.ApplicationBundle;
import org.jkiss.dbeaver.model.impl.app.ApplicationDescriptor;
import org.jkiss.dbeaver.model.impl.app.ApplicationRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.osgi.framework.Version;

import picocli.CommandLine;

public class HostLauncher {

    public static final String PRODUCT_ID = "security";
    public static final Version PRODUCT_VERSION = new Version(1, 0, 0);

    private static boolean started;

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Sets the platform going, once per process: registry, application, deployment, drivers.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        startExtensionRegistry(classLoader);
        ApplicationRegistry.getInstance().setApplication(new ApplicationDescriptor(
            "Security", "License module", PRODUCT_ID, "security", false, new String[0],
            new ApplicationBundle(PRODUCT_VERSION, classLoader)));

        Path workspaceFolder = RuntimeUtils.getWorkspaceFolder();
        DBPWorkspace workspace = new DBPWorkspace() {
            @Override
            public Path getMetadataFolder() {
                return workspaceFolder.resolve(".metadata");
            }

            @Override
            public String getWorkspaceId() {
                return UUID.nameUUIDFromBytes(workspaceFolder.toString().getBytes(StandardCharsets.UTF_8)).toString();
            }
        };
        LicensedApplication application = new LicensedApplication();
        DBWorkbench.setPlatform(new DBPPlatform() {
            @Override
            public DBPApplication getApplication() {
                return application;
            }

            @Override
            public DBPWorkspace getWorkspace() {
                return workspace;
            }
        });
        application.licenseService = new LicenseServiceEmbedded();
        application.deployment = AppDeployUtils.initializeApplicationDeployment();
        new DriverLicenseProvider();
    }

    /**
     * Adds every plugin.xml on the class path to a registry that runs without OSGi.
     */
    private static void startExtensionRegistry(ClassLoader classLoader) throws Exception {
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
        for (URL url : Collections.list(classLoader.getResources("plugin.xml"))) {
            try (InputStream in = url.openStream()) {
                registry.addContribution(in, ContributorFactorySimple.createContributor(url.toString()), false, url.toString(), null, token);
            }
        }
    }

    /**
     * Starts the platform if needed and runs one command line; returns the exit code.
     */
    public static int run(String... args) {
        try {
            start();
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return 1;
        }
        CommandLine topLevel = new CommandLine(CommandLine.Model.CommandSpec.create().name("security"));
        new LicenseMixinTransformer().transform(topLevel);
        topLevel.addSubcommand(new ImportLicenseParameterHandler());
        topLevel.addSubcommand(new ListLicenseParameterHandler());
        topLevel.addSubcommand(new DeleteLicenseParameterHandler());
        topLevel.addSubcommand(new LicenseParameterHandler());

        CommandLine.ParseResult parseResult;
        try {
            parseResult = topLevel.parseArgs(args);
        } catch (CommandLine.ParameterException e) {
            System.err.println(e.getMessage());
            e.getCommandLine().usage(System.err);
            return 2;
        }
        List<CommandLine> commands = parseResult.asCommandLineList();
        Object command = commands.get(commands.size() - 1).getCommand();
        if (!(command instanceof CLIAbstractSubcommand subcommand)) {
            topLevel.usage(System.out);
            return 0;
        }
        CLIContext context = new CLIContext();
        try {
            for (Object mixin : topLevel.getMixins().values()) {
                if (mixin instanceof OneTimeCLIInitializer initializer) {
                    initializer.initialize(context);
                }
            }
            subcommand.setContext(context);
            subcommand.run();
            context.getResults().forEach(System.out::println);
            return 0;
        } catch (CLIException e) {
            context.getResults().forEach(System.out::println);
            System.err.println(e.getMessage());
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                System.err.println("Caused by: " + cause.getMessage());
            }
            return e.getExitCode();
        }
    }

    /**
     * The host's licensed application: it requires a license, checked by one embedded service.
     */
    private static class LicensedApplication implements DBPApplication, DBPApplicationLicensed {
        private DBPLicenseService licenseService;
        private DBPIntegratedDeployment deployment;

        @Override
        public boolean isLicenseRequired() {
            return true;
        }

        @Override
        public DBPLicenseService getLicenseService() {
            return licenseService;
        }

        @Override
        public DBPIntegratedDeployment getIntegratedDeployment() {
            return deployment;
        }
    }
}
