/*
 * Boots the desktop client. The constructor sets a sort property, runs initializeUi, then
 * registers the Bouncy Castle provider and lifts the JCE AES key-length limit; if any step throws,
 * it queues an error dialog and exits with status 1. initializeUi picks a mode from
 * CurrencyUtils.isRemote and isVende and sets the Spring Security context strategy and the look
 * and feel. It then shows a splash screen whose progress monitor is fed while an annotation-config
 * Spring context refreshes, rescales the fonts, reads config flags and builds the main frame. The
 * frame is shown and its session started through SwingInvoker, the splash is hidden, and then the
 * mode-specific services are created.
 */
package com.belnovio.cofac;

import com.belnovio.cofac.AppHelpers.CurrencyUtils;
import com.belnovio.cofac.AppHelpers.SwingInvoker;
import com.belnovio.cofac.jobs.BackgroundJobs;
import com.belnovio.cofac.jobs.JobType;
import com.belnovio.cofac.connection.RemoteClientEndpoint;
import com.belnovio.cofac.connection.WebServer;
import com.belnovio.cofac.main.MainFrame;
import com.belnovio.cofac.main.MainMenuBuilder;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.spring.main.CoFacProgressMonitoringBeanFactoryPostProcessor;
import com.belnovio.cofac.spring.main.CofacContext;
import com.belnovio.cofac.spring.main.CofacSplashScreen;
import com.belnovio.cofac.spring.remoto.RemotoCofacContext;
import com.belnovio.cofac.tasks.UpdateTask2;
import com.belnovio.cofac.con.table.ExcelExporter;
import com.belnovio.cofac.update.UpdaterBase;
import com.belnovio.common.util.LocationUtils;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import com.jgoodies.looks.plastic.theme.ExperienceRoyale;

import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Security;
import java.util.Map;

import javax.crypto.Cipher;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Starts the CoFac desktop application.
 */
public class CofacLauncher
{

    /**
     * Logger for this class.
     */
    static Log log = LogFactory.getLog(CofacLauncher.class);

    /**
     * Entry point for GUI in CoFac.
     *
     * @param args The arguments for the system.
     */
    public CofacLauncher(String[] args)
    {
        log.debug("Java " + System.getProperty("java.vendor") + " - "
                + System.getProperty("java.version"));
        log.debug("Starting CoFac ...");

        // Makes Arrays and Collections sorting use the legacy merge sort instead of TimSort, which
        // avoids the "Comparison method violates its general contract" error with inconsistent
        // comparators; it must be set before the JVM first sorts objects, because the flag is read
        // only once.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        
        try
        {
            // Runs first, so the context and frame already exist before the crypto setup; any
            // exception thrown here skips both crypto steps and goes straight to the catch.
            initializeUi();

            // addProvider appends Bouncy Castle at the lowest priority, so providers already
            // installed stay preferred for algorithms they share.
            Security.addProvider(new BouncyCastleProvider());
            removeCryptoRestrictions();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            // The dialog text comes from MonthNames.errorMessage applied to the caught exception.
            SwingInvoker.invokeLater(new ErrorDialogTask(this, exception));
            System.exit(1);
        }
    }

    /**
     * All the initialization relative to the UI style, bean context and other
     * features that will be needed to run are here.
     */
    @SneakyThrows
    private static void initializeUi()
    {
        boolean remote = CurrencyUtils.isRemote();
        
        boolean vende = CurrencyUtils.isVende();
        
        // Only local mode, neither remote nor vende, recursively deletes the tmp directory under
        // the working directory at each start.
        if (! remote && ! vende)
        {
            FileUtils.deleteDirectory( new File("tmp/") );
        }
        
        // Remote and vende modes share one SecurityContext across all threads; local mode keeps
        // one per thread, inherited by child threads. This runs before the context is refreshed
        // because changing the strategy reinitializes the holder and drops any context already
        // set.
        if (remote || vende)
            SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_GLOBAL);
        else
            SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
        
        // Publishes the ExcelExporter class name under a system property key, for code that reads
        // that key to locate the exporter class.
        System.setProperty(
                "BelnoVio-PojoTable-ExcelExporter",
                ExcelExporter.class.getName());

        // The theme is set before setLookAndFeel so the Plastic look and feel picks it up when it
        // is installed; hideAccelerator false makes tooltips show the accelerator key.
        PlasticXPLookAndFeel.setCurrentTheme(new ExperienceRoyale());
        UIManager.getDefaults().put("ToolTip.hideAccelerator", false);
        UIManager.setLookAndFeel(PlasticXPLookAndFeel.class.getName());

        CofacSplashScreen splash = new CofacSplashScreen();

        log.debug("Showing splash screen...");

        // The splash is only queued here; context loading below continues on this thread while the
        // splash is shown.
        SwingInvoker.invokeLater(new ShowSplashTask(splash));

        log.debug("Starting context");

        // The default is the local context; remote and vende both switch to RemotoCofacContext.
        Class<?> context = CofacContext.class;
        if (remote)
        {
            context = RemotoCofacContext.class;
        }
        else if (vende)
        {
            context = RemotoCofacContext.class;
        }

        AnnotationConfigApplicationContext configApplicationContext =
                new AnnotationConfigApplicationContext();

        configApplicationContext.register(context);

        // Added before refresh, because post-processors registered after refresh are never run; it
        // passes bean-creation progress to the splash monitor.
        configApplicationContext.addBeanFactoryPostProcessor(
                new CoFacProgressMonitoringBeanFactoryPostProcessor(
                splash.getProgressMonitor()));

        // Refreshing blocks this thread while the singleton beans are created.
        configApplicationContext.refresh();
        
        // Forces creation of the updater bean.
        configApplicationContext.getBean(UpdaterBase.class);

        // Each key is replaced by its current look-and-feel font derived to 12 pt, and the
        // accelerator fonts to 10 pt. Wrapping in FontUIResource marks them as defaults that a
        // later look-and-feel change may replace. Every key must exist in the installed defaults,
        // because a null font makes deriveFont throw. This runs before the frame is built so its
        // components pick up the new sizes.
        UIManager.put("TitledBorder.font", new FontUIResource(UIManager.getDefaults().getFont("TitledBorder.font").deriveFont(12F)));
        UIManager.put("EditorPane.font", new FontUIResource(UIManager.getDefaults().getFont("EditorPane.font").deriveFont(12F)));
        UIManager.put("Table.font", new FontUIResource(UIManager.getDefaults().getFont("Table.font").deriveFont(12F)));
        UIManager.put("TextArea.font", new FontUIResource(UIManager.getDefaults().getFont("TextArea.font").deriveFont(12F)));
        UIManager.put("RadioButtonMenuItem.font", new FontUIResource(UIManager.getDefaults().getFont("RadioButtonMenuItem.font").deriveFont(12F)));
        UIManager.put("MenuBar.font", new FontUIResource(UIManager.getDefaults().getFont("MenuBar.font").deriveFont(12F)));
        UIManager.put("ToggleButton.font", new FontUIResource(UIManager.getDefaults().getFont("ToggleButton.font").deriveFont(12F)));
        UIManager.put("ProgressBar.font", new FontUIResource(UIManager.getDefaults().getFont("ProgressBar.font").deriveFont(12F)));
        UIManager.put("MenuItem.font", new FontUIResource(UIManager.getDefaults().getFont("MenuItem.font").deriveFont(12F)));
        UIManager.put("TextField.font", new FontUIResource(UIManager.getDefaults().getFont("TextField.font").deriveFont(12F)));
        UIManager.put("Menu.acceleratorFont", new FontUIResource(UIManager.getDefaults().getFont("Menu.acceleratorFont").deriveFont(10F)));
        UIManager.put("PopupMenu.font", new FontUIResource(UIManager.getDefaults().getFont("PopupMenu.font").deriveFont(12F)));
        UIManager.put("ToolBar.font", new FontUIResource(UIManager.getDefaults().getFont("ToolBar.font").deriveFont(12F)));
        UIManager.put("Label.font", new FontUIResource(UIManager.getDefaults().getFont("Label.font").deriveFont(12F)));
        UIManager.put("Spinner.font", new FontUIResource(UIManager.getDefaults().getFont("Spinner.font").deriveFont(12F)));
        UIManager.put("ToolTip.font", new FontUIResource(UIManager.getDefaults().getFont("ToolTip.font").deriveFont(12F)));
        UIManager.put("Tree.font", new FontUIResource(UIManager.getDefaults().getFont("Tree.font").deriveFont(12F)));
        UIManager.put("ColorChooser.font", new FontUIResource(UIManager.getDefaults().getFont("ColorChooser.font").deriveFont(12F)));
        UIManager.put("ComboBox.font", new FontUIResource(UIManager.getDefaults().getFont("ComboBox.font").deriveFont(12F)));
        UIManager.put("DesktopIcon.font", new FontUIResource(UIManager.getDefaults().getFont("DesktopIcon.font").deriveFont(12F)));
        UIManager.put("RadioButton.font", new FontUIResource(UIManager.getDefaults().getFont("RadioButton.font").deriveFont(12F)));
        UIManager.put("MenuItem.acceleratorFont", new FontUIResource(UIManager.getDefaults().getFont("MenuItem.acceleratorFont").deriveFont(10F)));
        UIManager.put("Viewport.font", new FontUIResource(UIManager.getDefaults().getFont("Viewport.font").deriveFont(12F)));
        UIManager.put("TextPane.font", new FontUIResource(UIManager.getDefaults().getFont("TextPane.font").deriveFont(12F)));
        UIManager.put("ScrollPane.font", new FontUIResource(UIManager.getDefaults().getFont("ScrollPane.font").deriveFont(12F)));
        UIManager.put("FormattedTextField.font", new FontUIResource(UIManager.getDefaults().getFont("FormattedTextField.font").deriveFont(12F)));
        UIManager.put("OptionPane.font", new FontUIResource(UIManager.getDefaults().getFont("OptionPane.font").deriveFont(12F)));
        UIManager.put("InternalFrame.titleFont", new FontUIResource(UIManager.getDefaults().getFont("InternalFrame.titleFont").deriveFont(12F)));
        UIManager.put("PasswordField.font", new FontUIResource(UIManager.getDefaults().getFont("PasswordField.font").deriveFont(12F)));
        UIManager.put("TableHeader.font", new FontUIResource(UIManager.getDefaults().getFont("TableHeader.font").deriveFont(12F)));
        UIManager.put("List.font", new FontUIResource(UIManager.getDefaults().getFont("List.font").deriveFont(12F)));
        UIManager.put("CheckBoxMenuItem.acceleratorFont", new FontUIResource(UIManager.getDefaults().getFont("CheckBoxMenuItem.acceleratorFont").deriveFont(10F)));
        UIManager.put("Menu.font", new FontUIResource(UIManager.getDefaults().getFont("Menu.font").deriveFont(12F)));
        UIManager.put("CheckBoxMenuItem.font", new FontUIResource(UIManager.getDefaults().getFont("CheckBoxMenuItem.font").deriveFont(12F)));
        UIManager.put("Panel.font", new FontUIResource(UIManager.getDefaults().getFont("Panel.font").deriveFont(12F)));
        UIManager.put("Slider.font", new FontUIResource(UIManager.getDefaults().getFont("Slider.font").deriveFont(12F)));
        UIManager.put("RadioButtonMenuItem.acceleratorFont", new FontUIResource(UIManager.getDefaults().getFont("RadioButtonMenuItem.acceleratorFont").deriveFont(10F)));
        UIManager.put("TabbedPane.font", new FontUIResource(UIManager.getDefaults().getFont("TabbedPane.font").deriveFont(12F)));
        UIManager.put("Button.font", new FontUIResource(UIManager.getDefaults().getFont("Button.font").deriveFont(12F)));
        UIManager.put("CheckBox.font", new FontUIResource(UIManager.getDefaults().getFont("CheckBox.font").deriveFont(12F)));

        ConfigService configService = configApplicationContext.getBean(ConfigService.class);

        // The flag keyed "__1002__" decides whether the global key dispatcher is installed.
        boolean keyDispatcherEnabled = configService.getFlag("__1002__");
        installKeyDispatcher(keyDispatcherEnabled);

        // Only when "__1030__" is set are both network stack properties written, each explicitly
        // "true" or "false" from its own flag; the JDK reads them when its networking code first
        // initializes.
        if (configService.getFlag("__1030__"))
        {
            System.setProperty("java.net.preferIPv4Stack", configService.getFlag("__1031__") ? "true" : "false");
            System.setProperty("java.net.preferIPv6Addresses", configService.getFlag("__1032__") ? "true" : "false");
        }

        // Declared outside the try so that the finally block runs even when frame construction
        // throws.
        MainFrame frame = null;
        try
        {
            // Remote mode builds a MainMenuBuilder, assignable to MainFrame; local and vende modes
            // build a plain MainFrame.
            if (remote)
            {
                frame = new MainMenuBuilder(configApplicationContext);
            }
            else
            {
                frame = new MainFrame(configApplicationContext);
            }
            
            // Sizing and centering happen on this thread before the show task is queued, so the
            // frame appears at 800x600 and centered.
            frame.setSize(800, 600);
            LocationUtils.centerToScreen(frame);
            // The show task is queued first, then the session-start task.
            SwingInvoker.invokeLater(new ShowFrameTask(frame));
            SwingInvoker.invokeLater(new StartFrameTask(frame));

            // Only local mode attaches the update task to the frame.
            if (! remote && !vende)
            {
                UpdateTask2 task = configApplicationContext.getBean(UpdateTask2.class);
                task.attach(frame);
            }
        }
        finally
        {
            // Inside finally, the splash is hidden even when frame construction throws;
            // @SneakyThrows still lets that exception reach the constructor's catch.
            SwingInvoker.invokeLater(new HideSplashTask(splash));

            if (!remote && !vende)
            {
                // The web server bean is created, which getBean forces, unless the flag keyed
                // "__1020__" is true.
                boolean webServerDisabled = configService.getFlag("__1020__");
                if (!webServerDisabled)
                {
                    configApplicationContext.getBean(WebServer.class);
                }

                // Start a portion of the background jobs
                configApplicationContext.getBean(BackgroundJobs.class).run(JobType.SOLICITUDES_CANCELACION);
                // Two separate job types are started in sequence on the same BackgroundJobs bean.
                configApplicationContext.getBean(BackgroundJobs.class).run(JobType.RESPALDO_VALIDACION);
            }
            else if (remote)
            {
                // Remote mode only creates the client endpoint; vende mode creates neither the
                // endpoint nor the local services.
                configApplicationContext.getBean(RemoteClientEndpoint.class);
            }
        }
    }

    /**
     * When enabled, registers a GlobalKeyEventDispatcher with the current focus manager, so it
     * sees key events before the focused component does; when disabled, nothing is installed.
     */
    private static void installKeyDispatcher(boolean enabled)
    {
        if (enabled)
        {
            KeyboardFocusManager currentKeyboardFocusManager =
                    DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager();

            GlobalKeyEventDispatcher dispatcher = new GlobalKeyEventDispatcher();
            currentKeyboardFocusManager.addKeyEventDispatcher(dispatcher);
        }
    }

    /**
     * Removes the JCE restriction on the AES key length through reflection.
     */
    private static void removeCryptoRestrictions()
    {
        // Runtimes whose java.runtime.name is anything other than this exact string are returned
        // from untouched.
        if (!"Java(TM) SE Runtime Environment".equals(System.getProperty("java.runtime.name")))
        {
            return;
        }
        try
        {
            // Nothing to change when the runtime already allows AES keys of any length.
            if (Cipher.getMaxAllowedKeyLength("AES") == Integer.MAX_VALUE)
            {
                return;
            }
            /*
             * Do the following, but with reflection to bypass access checks:
             *
             * JceSecurity.isRestricted = false;
             * JceSecurity.defaultPolicy.perms.clear();
             * JceSecurity.defaultPolicy.add(CryptoAllPermission.INSTANCE);
             */
            final Class<?> jceSecurity = Class.forName("javax.crypto.JceSecurity");
            // These classes are package-private JCE internals reached by name. A missing class or
            // field raises an exception, which the catch below turns into a RuntimeException.
            final Class<?> cryptoPermissions = Class.forName("javax.crypto.CryptoPermissions");
            final Class<?> cryptoAllPermission = Class.forName("javax.crypto.CryptoAllPermission");

            final Field isRestrictedField = jceSecurity.getDeclaredField("isRestricted");

            // The field may be final; clear the FINAL modifier so its value can be set
            if (Modifier.isFinal(isRestrictedField.getModifiers()))
            {
                // Clears FINAL on this Field object's own modifiers so that the set call below
                // succeeds on a static final field; accessibility is switched back off afterwards.
                Field modifiersField = Field.class.getDeclaredField("modifiers");
                modifiersField.setAccessible(true);
                modifiersField.setInt(isRestrictedField, isRestrictedField.getModifiers() & ~Modifier.FINAL);
                modifiersField.setAccessible(false);
            }
            isRestrictedField.setAccessible(true);
            // The field is static, so the receiver passed is null.
            isRestrictedField.set(null, false);
            isRestrictedField.setAccessible(false);

            final Field defaultPolicyField = jceSecurity.getDeclaredField("defaultPolicy");
            defaultPolicyField.setAccessible(true);
            // The value is a CryptoPermissions instance, read through its PermissionCollection
            // supertype so that add can be called on it.
            final PermissionCollection defaultPolicy = (PermissionCollection) defaultPolicyField.get(null);
            defaultPolicyField.setAccessible(false);

            // Clearing the perms map removes the per-algorithm limits, which leaves the single
            // CryptoAllPermission added next as the whole policy.
            final Field permsField = cryptoPermissions.getDeclaredField("perms");
            permsField.setAccessible(true);
            ((Map<?, ?>) permsField.get(defaultPolicy)).clear();
            permsField.setAccessible(false);

            final Field instanceField = cryptoAllPermission.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            defaultPolicy.add((Permission) instanceField.get(null));
            instanceField.setAccessible(false);
        }
        catch (final Exception e)
        {
            // Any reflective failure becomes an unchecked exception carrying only the message; the
            // constructor's catch then shows the error dialog and exits.
            throw new RuntimeException("No se pudo eliminar la restricción a 256 de AES: "
                    + e.getMessage());
        }
    }

}
