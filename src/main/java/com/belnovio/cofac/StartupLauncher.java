/*
 * Starts the desktop application. It checks the Java version and may bind a process handle to a
 * Windows job object. It then builds a Spring context from a mode-specific configuration while a
 * splash screen is shown, resizes the Swing fonts, creates the main frame and queues its display,
 * and finally installs Bouncy Castle and lifts the JCE AES key limit. The mode comes from
 * CfdiReportUtils: remote and vende skip the tmp/ cleanup, updater and background tasks and use a
 * global security context. Any startup exception ends in an error dialog and exit status 1.
 */
package com.belnovio.cofac;

import com.belnovio.cofac.partidas.table.ExcelTableExporter;
import com.belnovio.cofac.facade2.TaskType;
import com.belnovio.cofac.pdvimport.UpdateTask;
import com.belnovio.cofac.facade2.TaskListener;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.connector.WebServer;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.jna.Kernel32X;
import com.belnovio.cofac.spring.main.CoFacProgressMonitoringBeanFactoryPostProcessor;
import com.belnovio.cofac.spring.main.CofacContext;
import com.belnovio.cofac.spring.main.CofacSplashScreen;
import com.belnovio.cofac.spring.remoto.RemotoCofacContext;
import com.belnovio.cofac.ui2.MainFrame;
import com.belnovio.cofac.ui2.RemoteMainFrame;
import com.belnovio.cofac.update.UpdateBase;
import com.belnovio.cofac.connector.RemoteClientEndpoint;
import com.belnovio.common.util.LocationUtils;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import com.jgoodies.looks.plastic.theme.ExperienceRoyale;
import com.sun.jna.Pointer;

import java.awt.DefaultKeyboardFocusManager;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Security;
import java.util.Map;

import javax.crypto.Cipher;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

@SuppressWarnings({"rawtypes", "unused"})
public class StartupLauncher {
    static Log log = LogFactory.getLog(StartupLauncher.class);

    // Job object handle from bindToJobObject, or null when cofac.frpc.handle is blank; the handle
    // stays open here, because closing it would kill the bound process under KILL_ON_JOB_CLOSE.
    public static Pointer jobHandle;

    // Each step below must succeed in turn; a failure anywhere, including a version string that
    // does not parse, skips the remaining steps and goes to the catch block.
    public StartupLauncher(String[] args) {
        String version = System.getProperty("java.version");
        log.debug(String.format("Java %s - %s", System.getProperty("java.vendor"), version));
        // Heap sizes are logged in megabytes by integer division, e.g. 268435456 bytes / 1048576 =
        // 256; an undefined maximum of -1 prints as 0.
        if (log.isDebugEnabled()) {
            MemoryUsage memoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            log.debug(String.format("Init Heap Size: %s", memoryUsage.getInit() / (1024 * 1024)));
            log.debug(String.format("Maximum Heap Size: %s", memoryUsage.getMax() / (1024 * 1024)));
        }
        log.debug("Starting CoFac ...");
        // Makes Arrays.sort on objects use the legacy merge sort, which does not throw when a
        // Comparator breaks its contract the way the default sort can.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        try {
            // Only old-style "1.x" versions are checked; "11.0.2" or "17" pass untouched.
            if (version.startsWith("1.")) {
                if (!version.startsWith("1.8"))
                    throw new RuntimeException("Su versión de java [" + version + "] es obsoleta, instale como mínimo la 8");
                // The update number starts at index 6, e.g. "1.8.0_361".substring(6) is "361",
                // which passes; "1.8.0_202" fails with 202 < 361, and a suffix such as
                // "1.8.0_361-b09" makes parseInt throw.
                if (Integer.parseInt(version.substring(6)) < 361)
                    throw new RuntimeException("Su actualización de java [" + version + "] es obsoleta, requiere como mínimo la 361");
            }
            // Bound before the application starts, so a failure here aborts startup before any
            // window is built.
            jobHandle = bindToJobObject();
            startApplication();
            // Bouncy Castle and the AES change come only after startApplication returns, so beans
            // created during the context refresh see neither.
            Security.addProvider(new BouncyCastleProvider());
            removeCryptoRestrictions();
        } catch (Exception exception) {
            exception.printStackTrace();
            // Exit status 1 here is different from the -1 used in Main. The exit waits until the
            // user has closed the error dialog.
            SwingInvoker.invokeAndWait(new ErrorDialogTask(this, exception));
            System.exit(1);
        }
    }

    // Runs on the caller's thread: the context refresh and frame construction happen here, while
    // splash, show and autoLogin are queued to the event thread.
    private static void startApplication() throws Exception {
        boolean remote = CfdiReportUtils.isRemoteMethod();
        boolean vende = CfdiReportUtils.isVendeMethod();
        // Only the default mode, neither remote nor vende, wipes tmp/ at startup.
        if (!remote && !vende)
            FileUtils.deleteDirectory(new File("tmp/"));
        // With inheritable thread-locals, threads started by a thread inherit its security
        // context; the remote and vende modes instead share one context across all threads.
        if (!remote && !vende)
            SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
        else
            SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_GLOBAL);
        // Stores the exporter's fully qualified class name in a system property, so code reading
        // that key can load it by name.
        System.setProperty("BelnoVio-PojoTable-ExcelExporter", ExcelTableExporter.class.getName());
        // The Plastic theme and the tooltip default are set before setLookAndFeel, so the look and
        // feel installs with them.
        PlasticXPLookAndFeel.setCurrentTheme(new ExperienceRoyale());
        UIManager.getDefaults().put("ToolTip.hideAccelerator", Boolean.FALSE);
        UIManager.setLookAndFeel(PlasticXPLookAndFeel.class.getName());
        // The splash is created here but shown on the event thread, while the context below is
        // built on this thread.
        CofacSplashScreen splash = new CofacSplashScreen();
        SwingInvoker.invokeLater(new ShowSplashTask(splash));
        // Both remote and vende use RemotoCofacContext; only the default mode uses CofacContext.
        Class coreContext = remote ? RemotoCofacContext.class : vende ? RemotoCofacContext.class : CofacContext.class;
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.register(coreContext);
        // Registered before refresh, since refresh is when bean factory post-processors run; it
        // receives the splash's progress monitor.
        ctx.addBeanFactoryPostProcessor(new CoFacProgressMonitoringBeanFactoryPostProcessor(splash.getProgressMonitor()));
        ctx.refresh();
        UpdateBase updateBase = ctx.getBean(UpdateBase.class);
        // Each key is re-derived from the look and feel's current default at 12 points (10 for
        // accelerator fonts) and wrapped in FontUIResource so it still counts as a UI default.
        // This must follow setLookAndFeel, whose defaults it reads; a key absent from the defaults
        // would give a null font and a NullPointerException.
        UIManager.put("TitledBorder.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("TitledBorder.font").deriveFont(12.0F)));
        UIManager.put("EditorPane.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("EditorPane.font").deriveFont(12.0F)));
        UIManager.put("Table.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("Table.font").deriveFont(12.0F)));
        UIManager.put("TextArea.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("TextArea.font").deriveFont(12.0F)));
        UIManager.put("RadioButtonMenuItem.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("RadioButtonMenuItem.font").deriveFont(12.0F)));
        UIManager.put("MenuBar.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("MenuBar.font").deriveFont(12.0F)));
        UIManager.put("ToggleButton.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("ToggleButton.font").deriveFont(12.0F)));
        UIManager.put("ProgressBar.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("ProgressBar.font").deriveFont(12.0F)));
        UIManager.put("MenuItem.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("MenuItem.font").deriveFont(12.0F)));
        UIManager.put("TextField.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("TextField.font").deriveFont(12.0F)));
        UIManager.put("Menu.acceleratorFont", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("Menu.acceleratorFont").deriveFont(10.0F)));
        UIManager.put("PopupMenu.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("PopupMenu.font").deriveFont(12.0F)));
        UIManager.put("ToolBar.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("ToolBar.font").deriveFont(12.0F)));
        UIManager.put("Label.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("Label.font").deriveFont(12.0F)));
        UIManager.put("Spinner.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("Spinner.font").deriveFont(12.0F)));
        UIManager.put("ToolTip.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("ToolTip.font").deriveFont(12.0F)));
        UIManager.put("Tree.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("Tree.font").deriveFont(12.0F)));
        UIManager.put("ColorChooser.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("ColorChooser.font").deriveFont(12.0F)));
        UIManager.put("ComboBox.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("ComboBox.font").deriveFont(12.0F)));
        UIManager.put("DesktopIcon.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("DesktopIcon.font").deriveFont(12.0F)));
        UIManager.put("RadioButton.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("RadioButton.font").deriveFont(12.0F)));
        UIManager.put("MenuItem.acceleratorFont", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("MenuItem.acceleratorFont").deriveFont(10.0F)));
        UIManager.put("Viewport.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("Viewport.font").deriveFont(12.0F)));
        UIManager.put("TextPane.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("TextPane.font").deriveFont(12.0F)));
        UIManager.put("ScrollPane.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("ScrollPane.font").deriveFont(12.0F)));
        UIManager.put("FormattedTextField.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("FormattedTextField.font").deriveFont(12.0F)));
        UIManager.put("OptionPane.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("OptionPane.font").deriveFont(12.0F)));
        UIManager.put("InternalFrame.titleFont", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("InternalFrame.titleFont").deriveFont(12.0F)));
        UIManager.put("PasswordField.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("PasswordField.font").deriveFont(12.0F)));
        UIManager.put("TableHeader.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("TableHeader.font").deriveFont(12.0F)));
        UIManager.put("List.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("List.font").deriveFont(12.0F)));
        UIManager.put("CheckBoxMenuItem.acceleratorFont", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("CheckBoxMenuItem.acceleratorFont").deriveFont(10.0F)));
        UIManager.put("Menu.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("Menu.font").deriveFont(12.0F)));
        UIManager.put("CheckBoxMenuItem.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("CheckBoxMenuItem.font").deriveFont(12.0F)));
        UIManager.put("Panel.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("Panel.font").deriveFont(12.0F)));
        UIManager.put("Slider.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("Slider.font").deriveFont(12.0F)));
        UIManager.put("RadioButtonMenuItem.acceleratorFont", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("RadioButtonMenuItem.acceleratorFont").deriveFont(10.0F)));
        UIManager.put("TabbedPane.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("TabbedPane.font").deriveFont(12.0F)));
        UIManager.put("Button.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("Button.font").deriveFont(12.0F)));
        UIManager.put("CheckBox.font", new javax.swing.plaf.FontUIResource(UIManager.getDefaults().getFont("CheckBox.font").deriveFont(12.0F)));
        // Named entries looked up through DataAccess switch optional behaviour: __1002__ adds the
        // key dispatcher.
        DataAccess dataAccess = ctx.getBean(DataAccess.class);
        installKeyDispatcher(dataAccess.existsByName("__1002__"));
        // Network stack preferences are written only when __1030__ exists; __1031__ and __1032__
        // then each pick true or false.
        if (dataAccess.existsByName("__1030__")) {
            System.setProperty("java.net.preferIPv4Stack", dataAccess.existsByName("__1031__") ? "true" : "false");
            System.setProperty("java.net.preferIPv6Addresses", dataAccess.existsByName("__1032__") ? "true" : "false");
        }
        try {
            // Only remote mode gets RemoteMainFrame; vende and the default mode get a plain
            // MainFrame.
            MainFrame window = remote ? new RemoteMainFrame(ctx) : new MainFrame(ctx);
            // Sized and centred here, before the show task is queued.
            window.setSize(1024, 700);
            LocationUtils.centerToScreen(window);
            // Both tasks go through SwingInvoker, show first and autoLogin second.
            SwingInvoker.invokeLater(new ShowWindowTask(window));
            SwingInvoker.invokeLater(new StartWindowTask(window));
            // Only the default mode gives the update task the window.
            if (!remote && !vende) {
                UpdateTask updateTask = ctx.getBean(UpdateTask.class);
                updateTask.setUpdateInfo(window);
            }
        } finally {
            // The finally block hides the splash and starts the mode-specific services even when
            // frame construction throws; the exception still reaches the constructor's dialog
            // afterwards.
            SwingInvoker.invokeLater(new HideSplashTask(splash));
            if (!remote && !vende) {
                // An existing __1020__ entry skips the WebServer bean lookup.
                if (!dataAccess.existsByName("__1020__")) {
                    WebServer webServer = ctx.getBean(WebServer.class);
                }
                // Sends two task types to the listener in order: SOLICITUDES_CANCELACION, then
                // RESPALDO_VALIDACION.
                ctx.getBean(TaskListener.class).onTask(TaskType.SOLICITUDES_CANCELACION);
                ctx.getBean(TaskListener.class).onTask(TaskType.RESPALDO_VALIDACION);
            } else if (remote) {
                RemoteClientEndpoint endpoint = ctx.getBean(RemoteClientEndpoint.class);
            }
        }
    }

    // Adds a GlobalKeyEventDispatcher to the current keyboard focus manager only when the flag is
    // true; the caller passes the __1002__ lookup result.
    private static void installKeyDispatcher(boolean disable) {
        if (disable)
            DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new GlobalKeyEventDispatcher());
    }

    // Acts only on a runtime named "Java(TM) SE Runtime Environment" where AES is still capped. It
    // uses reflection to clear JceSecurity.isRestricted, empty the default policy's permission map
    // and add CryptoAllPermission.INSTANCE, so AES keys of any length become usable. Any
    // reflective failure becomes a RuntimeException, which the constructor turns into the error
    // dialog and exit.
    @SuppressWarnings({"JavaReflectionMemberAccess"})
    private static void removeCryptoRestrictions() {
        if ("Java(TM) SE Runtime Environment".equals(System.getProperty("java.runtime.name"))) {
            try {
                // Nothing to change when the runtime already allows AES keys of any length.
                if (Cipher.getMaxAllowedKeyLength("AES") == Integer.MAX_VALUE)
                    return;
                Class jceSecurity = Class.forName("javax.crypto.JceSecurity");
                Class cryptoPermissions = Class.forName("javax.crypto.CryptoPermissions");
                Class cryptoAllPermission = Class.forName("javax.crypto.CryptoAllPermission");
                Field isRestricted = jceSecurity.getDeclaredField("isRestricted");
                // A final static field can't be set through reflection, so the FINAL bit is first
                // removed from its Field object's modifiers.
                if (Modifier.isFinal(isRestricted.getModifiers())) {
                    Field modifiers = Field.class.getDeclaredField("modifiers");
                    modifiers.setAccessible(true);
                    modifiers.setInt(isRestricted, isRestricted.getModifiers() & ~Modifier.FINAL);
                    modifiers.setAccessible(false);
                }
                isRestricted.setAccessible(true);
                isRestricted.set(null, false);
                isRestricted.setAccessible(false);
                Field defaultPolicyField = jceSecurity.getDeclaredField("defaultPolicy");
                defaultPolicyField.setAccessible(true);
                PermissionCollection defaultPolicy = (PermissionCollection) defaultPolicyField.get(null);
                defaultPolicyField.setAccessible(false);
                Field permsField = cryptoPermissions.getDeclaredField("perms");
                permsField.setAccessible(true);
                Map perms = (Map) permsField.get(defaultPolicy);
                permsField.setAccessible(false);
                // Clearing the map drops the per-algorithm limits before the all-permission is
                // added.
                perms.clear();
                Field instanceField = cryptoAllPermission.getDeclaredField("INSTANCE");
                instanceField.setAccessible(true);
                defaultPolicy.add((Permission) instanceField.get(null));
                instanceField.setAccessible(false);
            } catch (Exception exception) {
                throw new RuntimeException("No se pudo eliminar la restricción a 256 de AES: " + exception.getMessage());
            }
        }
    }

    // Puts the process given by cofac.frpc.handle into a job object that kills it when the job is closed
    private Pointer bindToJobObject() {
        // Holds a numeric handle value; blank or missing means no job object, and null is
        // returned.
        String handle = System.getProperty("cofac.frpc.handle");
        if (StringUtils.isBlank(handle))
            return null;
        // A value that is not a number throws NumberFormatException, which aborts startup through
        // the constructor.
        long hNewProcess = Long.parseLong(handle);
        Kernel32X kernel32 = Kernel32X.INSTANCE;
        Pointer jobHandle = kernel32.CreateJobObjectW(null, null);
        if (jobHandle == null)
            throw new RuntimeException("No se pudo crear un JobObject");
        Kernel32X.JOBOBJECT_EXTENDED_LIMIT_INFORMATION info = new Kernel32X.JOBOBJECT_EXTENDED_LIMIT_INFORMATION();
        // JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE
        info.BasicLimitInformation.LimitFlags = 8192;
        // Copies the Java struct fields into native memory so that SetInformationJobObject reads
        // the flag.
        info.write();
        // 9 = JobObjectExtendedLimitInformation
        if (!kernel32.SetInformationJobObject(jobHandle, 9, info.getPointer(), info.size())) {
            throw new RuntimeException("No se pudo configurar KILL_ON_JOB_CLOSE: " + kernel32.GetLastError());
        }
        // 257 = PROCESS_SET_QUOTA | PROCESS_TERMINATE
        Pointer pointer = kernel32.OpenProcess(257, false, kernel32.GetProcessId(new Pointer(hNewProcess)));
        // On failure the process is terminated with exit code 1 and the job handle is closed
        // before throwing.
        if (!kernel32.AssignProcessToJobObject(jobHandle, pointer)) {
            String error = "No se pudo asociar el job object al nuevo proceso: " + kernel32.GetLastError();
            kernel32.TerminateProcess(pointer, 1);
            kernel32.CloseHandle(jobHandle);
            throw new RuntimeException(error);
        }
        // Only the process handle is closed; the job handle is returned and kept open in
        // jobHandle, since closing it would kill the process.
        kernel32.CloseHandle(pointer);
        return jobHandle;
    }
}
