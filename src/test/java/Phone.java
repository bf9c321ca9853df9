/*
 * Sets up MicroEmulator's desktop device with no display component and registers an emulator
 * through MIDletBridge, so lcdui and record stores work inside tests. Resources come from the test
 * class loader. Record stores come from an in-memory manager that can be replaced at any time.
 * Each call to midlet() replaces that manager before it builds a game, so each start finds nothing
 * saved. popupText turns a popup into lines of text for assertions.
 */
import java.io.InputStream;
import java.lang.reflect.Field;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator's lcdui and record stores without a window, set up once for all tests.
 */
final class Phone {
    /**
     * getRecordStoreManager returns this field when it is called. Replacing it changes which store
     * any later RecordStore.openRecordStore sees.
     */
    private static RecordStoreManager records;

    static synchronized void start() {
        // Once a device is set, the emulator is already in place for the rest of the JVM, so only
        // the first call sets it up.
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        final EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final InputMethod input = new J2SEInputMethod();
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                // A null display component means nothing is ever shown on screen.
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // ClassLoader names take no leading slash, while Device asks for names such as
                // "/strings.txt".
                return Phone.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        DeviceImpl device = new J2SEDevice();
        DeviceFactory.setDevice(device);
        device.init(context, DeviceImpl.DEFAULT_LOCATION);
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return records;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return null;
            }

            public InputStream getResourceAsStream(String name) {
                return context.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext midlet) {
            }

            public void destroyMIDletContext(MIDletContext midlet) {
            }

            public int checkPermission(String permission) {
                // In MIDP, 1 means the permission is allowed.
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The manager is made after registration, and start returns only once it exists.
        MIDletBridge.setMicroEmulator(emulator);
        wipeRecords();
    }

    /**
     * A new empty record store manager: the phone's saved data is gone.
     */
    static void wipeRecords() {
        records = new MemoryRecordStoreManager();
    }

    /**
     * A new start of the game's MIDlet, on a phone with nothing saved.
     */
    static BikeMIDlet midlet() {
        start();
        // The manager is wiped even when the emulator was already up, so saves from an earlier
        // test never reach a new game.
        wipeRecords();
        return new BikeMIDlet();
    }

    /**
     * A popup's caption and text, a line each.
     */
    static String popupText(Object[] popup) throws ReflectiveOperationException {
        StringBuilder text = new StringBuilder();
        // A popup with no caption adds no caption lines.
        if (popup[2] != null) {
            for (String line : (String[]) popup[2]) {
                text.append(line).append('\n');
            }
        }
        // ItemList keeps its lines private, so they are read by reflection. Only the first row of
        // the String[][] is taken.
        Field lines = ItemList.class.getDeclaredField("lines");
        lines.setAccessible(true);
        for (String line : ((String[][]) lines.get(popup[1]))[0]) {
            text.append(line).append('\n');
        }
        return text.toString();
    }
}
