/*
 * Launches the dictionary MIDlet in MicroEmulator for tests. It writes a temporary JAD from fixed
 * name, vendor and version lines plus the given attribute lines, builds an emulator context around
 * a no-UI display, and registers a file system rooted at the given folder. It then starts the
 * MIDlet with in-memory record stores. The static records field is consulted at each start. Tests
 * reach the app state through controller(), which start polls until the MIDlet has set it.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless device, in this JVM and class loader,
 * with memory record stores and a file system rooted in a temporary folder.
 */
final class Phone {

    /** When set, the next start keeps these record stores (a restart) instead of new ones. */
    static org.microemu.RecordStoreManager records;

    final SlovoEd midlet;
    final File files;

    private Phone(SlovoEd midlet, File files) {
        this.midlet = midlet;
        this.files = files;
    }

    /** Starts the MIDlet; jad lines are "Name: value" attributes. Waits until the controller exists. */
    static Phone start(File files, String... jad) throws Exception {
        // The root1 folder is created under the file-system root before the emulator starts, so it
        // already exists when the MIDlet runs.
        new File(files, "root1").mkdirs();
        File jadFile = File.createTempFile("phone", ".jad");
        jadFile.deleteOnExit();
        try (FileWriter out = new FileWriter(jadFile)) {
            out.write("MIDlet-Name: Dictionary\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n");
            for (String line : jad) {
                out.write(line + "\n");
            }
        }
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // A one-element holder is used because J2SEDeviceDisplay needs the context, which must
        // exist first. The context reads slot 0 lazily, and that slot is filled just below.
        final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Resources are looked up relative to the running MIDlet's class, so this only
                // works once a MIDlet is current.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        Common common = new Common(context);
        Map<String, String> fs = new HashMap<>();
        fs.put("fsRoot", files.getAbsolutePath());
        common.registerImplementation("org.microemu.cldc.file.FileSystem", fs, false);
        List<String> params = new ArrayList<>();
        params.add("--rms");
        params.add("memory");
        params.add("--appclassloader");
        params.add("system");
        params.add("--propertiesjad");
        params.add(jadFile.getAbsolutePath());
        // The MIDlet class name goes last, after the option pairs for memory RMS, the system class
        // loader and the JAD properties file.
        params.add(SlovoEd.class.getName());
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (records != null) { // a restart: the record stores of the run before
            common.setRecordStoreManager(records);
        }
        common.initMIDlet(true);
        SlovoEd midlet = (SlovoEd) MIDletBridge.getCurrentMIDlet();
        Phone phone = new Phone(midlet, files);
        // The loop waits at most 200 × 50 ms, about 10 seconds. If the controller is still null
        // after that, the phone is returned without an error.
        for (int i = 0; i < 200 && phone.controller() == null; i++) {
            Thread.sleep(50);
        }
        return phone;
    }

    /**
     * Reads SlovoEd's private controller field by reflection. The result is null until the MIDlet
     * assigns it, and a NoSuchFieldException is thrown if SlovoEd declares no such field.
     */
    AppController controller() throws Exception {
        Field field = SlovoEd.class.getDeclaredField("controller");
        field.setAccessible(true);
        return (AppController) field.get(midlet);
    }
}
