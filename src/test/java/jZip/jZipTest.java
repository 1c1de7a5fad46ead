/*
 * setUp builds t.zip holding sub/, sub/b.txt and a.txt, plus loose files sub/c.txt and sub/e.txt,
 * in a fresh temporary folder. tearDown disposes the frame and deletes that folder. launch builds
 * jZip_2 on a thread of its own, leaving the test thread free to answer the dialogs it shows. menu
 * then posts a menu action to the event thread and hands back a latch that the test awaits. dialog
 * polls the open windows for a title, press posts a button event and waits for a dialog to hide,
 * and entries and read inspect the zip afterwards.
 */
package jZip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Drives the real frame under a display: menu items fired with their MenuItem as source,
// dialogs answered by their buttons, the system file dialog by setting its folder and file.
// The tests run in target/, beside jZip.jar; each works in a folder of its own.
public class jZipTest {

    /**
     * Title of the dialog each start shows, offering Menu or Open Zip.
     */
    static final String FIRST_SCREEN = "jZip by Demo Developer";
    File dir;
    String zip;
    /**
     * Assigned by the launch thread once the constructor returns; tearDown disposes it only if a
     * start got that far.
     */
    jZip_2 frame;

    @Before
    public void setUp() throws Exception {
        // Drops the jZip.ini left in the working folder, so settings saved in one test cannot
        // reach another.
        new File("jZip.ini").delete();
        dir = Files.createTempDirectory("jZip").toFile();
        zip = dir + "/t.zip";
        // The entry order sub/, sub/b.txt, a.txt matters: the Cancel test compares entries in
        // exactly this order.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        for (String name : new String[] {"sub/", "sub/b.txt", "a.txt"}) {
            zos.putNextEntry(new ZipEntry(name));
            if (!name.endsWith("/")) {
                // Each phrase is repeated 20 times; "text of a.txt " has 14 characters, so a.txt
                // holds 280 bytes, which compress and give Preferences a saving to show.
                zos.write(("text of " + name + " ").repeat(20).getBytes());
            }
        }
        zos.close();
        // Loose files that Add File and Add Directory take from outside the zip.
        write(dir + "/sub/c.txt", "charlie");
        write(dir + "/sub/e.txt", "echo");
    }

    @After
    public void tearDown() throws Exception {
        if (frame != null) {
            frame.dispose();
        }
        new File("jZip.ini").delete();
        delete(dir);
    }

    @Test
    public void firstStartAsksDeviceThenOffersMenuOrOpenZip() throws Exception {
        Thread main = launch("UIQ3");
        Dialog d = dialog(FIRST_SCREEN);
        // Buttons come in layout order, so Menu precedes Open Zip.
        assertEquals("Menu", all(d, Button.class).get(0).getLabel());
        assertEquals("Open Zip", all(d, Button.class).get(1).getLabel());
        press(d, "Menu");
        main.join(10000);
        Menu file = frame.getMenuBar().getMenu(0);
        // With the UIQ3 device, the open and add items at File menu positions 2, 4 and 6 carry the
        // (UIQ3) suffix.
        assertEquals("Open Zip (UIQ3)", file.getItem(2).getLabel());
        assertEquals("Add File (UIQ3)", file.getItem(4).getLabel());
        assertEquals("Add Directory (UIQ3)", file.getItem(6).getLabel());
        assertEquals(0, frame.lm.getItemCount());
    }

    @Test
    public void newZipThenAddFile() throws Exception {
        start("PC");
        run("New Zip", "New zip", dir + "/", "n");
        // A new zip shows this single placeholder line.
        assertEquals(Arrays.asList("No entries in zip"), items());
        run("Add File", "Add File", dir + "/sub/", "c.txt");
        assertEquals(Arrays.asList("c.txt"), entries(dir + "/n.zip"));
        // Without details, a file line is its name followed by one space.
        assertEquals(Arrays.asList("c.txt "), items());
    }

    @Test
    public void openZipListsEntriesSortedWithFolders() throws Exception {
        start("PC");
        open();
        // Lines follow the entry names a.txt, sub/, sub/b.txt, not the shown text, in which >
        // would sort before a.
        assertEquals(Arrays.asList("a.txt ", "> Dir: sub/", "sub/b.txt "), items());
    }

    @Test
    public void addFileKeepsTheZipAndReplacesItsEntry() throws Exception {
        start("UIQ3");
        open();
        run("Add File", "Add File", dir + "/sub/", "c.txt");
        runList("Add File (UIQ3)", "Get File", dir + "/sub/", "e.txt");
        write(dir + "/sub/c.txt", "changed");
        run("Add File", "Add File", dir + "/sub/", "c.txt");
        write(dir + "/sub/data.txt", "delta");
        run("Add File", "Add File", dir + "/sub/", "data.txt");
        List<String> names = entries(zip);
        assertTrue(names.containsAll(Arrays.asList("a.txt", "sub/b.txt", "c.txt", "e.txt", "data.txt")));
        // A single index means adding c.txt again replaced its entry instead of adding a second
        // one.
        assertEquals(names.indexOf("c.txt"), names.lastIndexOf("c.txt"));
        assertEquals("changed", read(zip, "c.txt"));
        assertTrue(items().contains("e.txt "));

        // Adding to a zip that fails its CRC check must leave bad.zip byte for byte as it was and
        // leave no jZiptemp.zip behind.
        byte[] bad = openCorruptZip();
        run("Add File", "Add File", dir + "/sub/", "c.txt");
        assertArrayEquals(bad, Files.readAllBytes(new File(dir, "bad.zip").toPath()));
        assertFalse(new File(dir, "jZiptemp.zip").exists());
    }

    @Test
    public void addDirectoryAddsItsFilesAlsoWhenTypedWithoutSlash() throws Exception {
        start("UIQ3");
        open();
        run("Add Directory", "Add Directory", dir + "/sub/", "c.txt");
        // The folder is typed here without a trailing slash.
        runList("Add Directory (UIQ3)", "Get Directory", dir + "/sub", null);
        // Sorted, because the order of the added entries is not what is under test.
        assertEquals(sorted("a.txt", "sub/b.txt", "c.txt", "e.txt", "sub/"), sorted(entries(zip)));

        // a folder that does not exist, typed and OK pressed at once, shows the list again
        CountDownLatch done = menu("Add Directory (UIQ3)");
        Dialog d = dialog("Get Directory");
        all(d, TextField.class).get(0).setText(dir + "/none");
        press(d, "OK");
        // The list came back, so Cancel now ends the action.
        press(dialog("Get Directory"), "Cancel");
        await(done);

        byte[] bad = openCorruptZip();
        run("Add Directory", "Add Directory", dir + "/sub/", "c.txt");
        assertArrayEquals(bad, Files.readAllBytes(new File(dir, "bad.zip").toPath()));
    }

    @Test
    public void extractWritesBesideTheZipOrToTheDefaultDirectory() throws Exception {
        start("PC");
        open();
        run("Extract All");
        // Only the first 14 or 18 characters are compared, which is one copy of the repeated
        // phrase.
        assertEquals("text of a.txt ", read(dir + "/a.txt").substring(0, 14));
        assertEquals("text of sub/b.txt ", read(dir + "/b.txt").substring(0, 18));
        assertEquals(Arrays.asList(" > a.txt  Done", "> Dir: sub/", " > b.txt  Done"), items());

        // Set directly instead of through Preferences: extractTo 1 sends files to
        // extractDirectory.
        frame.extractTo = 1;
        frame.extractDirectory = dir + "/out";
        open();
        // Index 2 is the sub/b.txt line, which is written as b.txt without its folder.
        frame.lm.select(2);
        run("Extract Selected");
        assertTrue(new File(dir + "/out/b.txt").exists());
        assertFalse(new File(dir + "/out/a.txt").exists());
    }

    @Test
    public void deleteSelectedThenEverything() throws Exception {
        start("PC");
        open();
        frame.lm.select(0);
        run("Delete Selected");
        assertEquals(Arrays.asList("sub/", "sub/b.txt"), entries(zip));
        assertEquals(Arrays.asList("> Dir: sub/", "sub/b.txt "), items());

        frame.lm.select(0);
        frame.lm.select(1);
        run("Delete Selected");
        assertEquals("Zip is empty", frame.label.getText());
        assertEquals(Arrays.asList("No entries in zip"), items());
        // The emptied zip is left holding one entry named "/".
        assertEquals(Arrays.asList("/"), entries(zip));

        byte[] bad = openCorruptZip();
        frame.lm.select(0);
        run("Delete Selected");
        assertArrayEquals(bad, Files.readAllBytes(new File(dir, "bad.zip").toPath()));
        // After the failed delete, the list still shows both entries of bad.zip.
        assertEquals(Arrays.asList("a.txt ", "b.txt "), items());
    }

    @Test
    public void preferencesChangeTheListAndAreSavedForTheNextStart() throws Exception {
        start("PC");
        open();
        CountDownLatch done = menu("Preferences");
        Dialog d = dialog("Preferences");
        // Choice positions follow the layout: 0 extract target, 1 folder mode, 2 font size, 3 to 5
        // the display options, 6 device.
        choice(d, 0).select("Default");
        all(d, TextField.class).get(0).setText(dir + "/out");
        choice(d, 1).select("Relative");
        choice(d, 2).select("14");
        for (int i = 3; i < 6; i++) {
            choice(d, i).select("Yes");
        }
        choice(d, 6).select("UIQ3");
        press(d, "OK");
        await(done);
        ZipFile zf = new ZipFile(zip);
        long c = zf.getEntry("a.txt").getCompressedSize();
        long o = zf.getEntry("a.txt").getSize();
        zf.close();
        // The saving uses integer division: o 280 and c 30 give 250 * 100 / 280 = 89, shown as
        // "89% 30 280".
        String line = "a.txt ( " + (o - c) * 100 / o + "% " + c + " " + o + " )";
        assertEquals(Arrays.asList(line, "> Dir: sub/"), items().subList(0, 2));
        // Saves explicitly, then starts without a device because the saved settings already hold
        // one.
        frame.saveProperties();
        frame.dispose();

        start(null);
        // Default is stored as extractTo 1 and Relative as includeDirectory 2.
        assertEquals("1 " + dir + "/out 2 14", frame.extractTo + " " + frame.extractDirectory
            + " " + frame.includeDirectory + " " + frame.fontSize);
        assertEquals("Open Zip (UIQ3)", frame.getMenuBar().getMenu(0).getItem(2).getLabel());
        open();
        assertEquals(line, items().get(0));
    }

    @Test
    public void helpShowsTheTextFromTheJarAndAboutCloses() throws Exception {
        start("PC");
        run("Help");
        String help = new String(getClass().getResourceAsStream("/jZipHelp.txt").readAllBytes());
        assertEquals(help, frame.tm.getText());
        press(frame.fp, "OK");
        // The empty task runs only after the queued OK event has been handled, so the removal is
        // finished before the checks.
        EventQueue.invokeAndWait(() -> { });
        assertNull(frame.tm.getParent());
        assertNull(frame.fp.getParent());

        CountDownLatch done = menu("About");
        Dialog d = dialog("About jZip");
        assertTrue(all(d, Label.class).get(0).getText().startsWith("jZip version"));
        press(d, "OK");
        await(done);
    }

    @Test
    public void relativeAddDirectoryTwiceKeepsOneFolderEntry() throws Exception {
        start("PC");
        open();
        // Relative mode, run twice: the set holds sub/ once, with no second folder entry.
        frame.includeDirectory = 2;
        for (int i = 0; i < 2; i++) {
            run("Add Directory", "Add Directory", dir + "/sub/", "c.txt");
        }
        assertEquals(sorted("a.txt", "sub/", "sub/b.txt", "sub/c.txt", "sub/e.txt"), sorted(entries(zip)));
    }

    @Test
    public void openingAZipAfterNewZipKeepsItsEntries() throws Exception {
        start("UIQ3");
        run("New Zip", "New zip", dir + "/", "n");
        open();
        run("Add File", "Add File", dir + "/sub/", "c.txt");
        assertTrue(entries(zip).containsAll(Arrays.asList("sub/b.txt", "a.txt", "c.txt")));

        run("New Zip", "New zip", dir + "/", "n");
        runList("Open Zip (UIQ3)", "Get File", dir + "/", "t.zip");
        // After New Zip and then an open, additions go to the opened t.zip, not to n.zip.
        run("Add Directory", "Add Directory", dir + "/sub/", "e.txt");
        assertEquals(sorted("sub/", "sub/b.txt", "a.txt", "c.txt", "e.txt"), sorted(entries(zip)));
    }

    @Test
    public void cancelInTheUIQ3ListsLeavesEverythingAsItWas() throws Exception {
        Thread main = launch("UIQ3");
        press(dialog(FIRST_SCREEN), "Open Zip");
        press(dialog("Get File"), "Cancel");
        main.join(10000);
        // Cancelling the very first open leaves no archive chosen.
        assertNull(frame.archiveFile);

        runList("Open Zip (UIQ3)", "Get File", dir + "/", "t.zip");
        List<String> shown = items();
        for (String item : new String[] {"Open Zip (UIQ3)", "Add File (UIQ3)", "Add Directory (UIQ3)"}) {
            CountDownLatch done = menu(item);
            // Add Directory asks through Get Directory, the other two items through Get File.
            press(dialog(item.startsWith("Add Dir") ? "Get Directory" : "Get File"), "Cancel");
            await(done);
            assertEquals(zip, frame.archiveFile);
            assertEquals(shown, items());
            assertEquals(Arrays.asList("sub/", "sub/b.txt", "a.txt"), entries(zip));
        }
    }

    @Test
    public void folderNamesInTheZipDropTheRootOfThePath() throws Exception {
        start("PC");
        open();
        frame.includeDirectory = 2;
        run("Add File", "Add File", dir + "/sub/", "e.txt");
        assertTrue(entries(zip).contains("sub/e.txt"));

        frame.includeDirectory = 1;
        run("Add File", "Add File", dir + "/sub/", "c.txt");
        // The leading slash of the absolute path is dropped, so /tmp/x/sub/ is stored as
        // tmp/x/sub/.
        String absolute = dir.getPath().substring(1) + "/sub/";
        assertTrue(entries(zip).containsAll(Arrays.asList(absolute, absolute + "c.txt")));

        // a drive path such as c:/w/c.txt, here a folder "c:" in the current one
        frame.includeDirectory = 1;
        // A relative path that creates a folder named c: inside the working folder.
        write("c:/w/c.txt", "drive");
        try {
            run("Add File", "Add File", "c:/w/", "c.txt");
        } finally {
            // Removed even if the add fails, so the folder does not outlive the test.
            delete(new File("c:"));
        }
        assertTrue(entries(zip).containsAll(Arrays.asList("w/", "w/c.txt")));
    }

    // --- helpers ---

    // starts the frame on its own thread, answering the first run's Device Type when device is set
    Thread launch(String device) throws Exception {
        // frame is written by this thread; callers see it only after joining it.
        Thread main = new Thread(() -> frame = new jZip_2());
        main.start();
        if (device != null) {
            // Device Type is asked only when no settings exist, so start(null) skips it.
            Dialog d = dialog("Device Type");
            choice(d, 0).select(device);
            press(d, "OK");
        }
        return main;
    }

    void start(String device) throws Exception {
        Thread main = launch(device);
        press(dialog(FIRST_SCREEN), "Menu");
        // Waits up to 10 seconds for the constructor to return after the first screen closes.
        main.join(10000);
    }

    void open() throws Exception {
        run("Open Zip", "Open zip", dir + "/", "t.zip");
    }

    // opens bad.zip, whose stored b.txt fails its CRC check when read, and returns its bytes
    byte[] openCorruptZip() throws Exception {
        File bad = new File(dir, "bad.zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(bad));
        // A stored entry needs its size and CRC before putNextEntry, hence the two setters below.
        zos.setMethod(ZipOutputStream.STORED);
        for (String name : new String[] {"a.txt", "b.txt"}) {
            byte[] data = ("payload of " + name).getBytes();
            CRC32 crc = new CRC32();
            crc.update(data);
            ZipEntry entry = new ZipEntry(name);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            zos.putNextEntry(entry);
            zos.write(data);
        }
        zos.close();
        byte[] bytes = Files.readAllBytes(bad.toPath());
        // ISO-8859-1 maps each byte to one char, so the string index is the byte index; turning
        // the first byte of b.txt's data into P makes its CRC fail on read.
        bytes[new String(bytes, "ISO-8859-1").indexOf("payload of b")] = 'P';
        Files.write(bad.toPath(), bytes);
        run("Open Zip", "Open zip", dir + "/", "bad.zip");
        return bytes;
    }

    CountDownLatch menu(String label) {
        MenuItem item = null;
        for (int m = 0; m < frame.getMenuBar().getMenuCount(); m++) {
            Menu menu = frame.getMenuBar().getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                // When labels repeat, the last match wins.
                if (menu.getItem(i).getLabel().equals(label)) {
                    item = menu.getItem(i);
                }
            }
        }
        MenuItem source = item;
        CountDownLatch done = new CountDownLatch(1);
        // Running on the event thread, as a real click does, lets the action's modal dialogs keep
        // pumping events while the test thread answers them; the latch opens once the action
        // returns.
        EventQueue.invokeLater(() -> {
            frame.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, label));
            done.countDown();
        });
        return done;
    }

    void run(String label) throws Exception {
        await(menu(label));
    }

    // fires a menu item whose system file dialog is answered with a folder and a file
    void run(String label, String title, String folder, String file) throws Exception {
        CountDownLatch done = menu(label);
        answerFile(title, folder, file);
        await(done);
    }

    // fires a menu item whose UIQ3 list is answered with a folder and a file
    void runList(String label, String title, String folder, String file) throws Exception {
        CountDownLatch done = menu(label);
        pick(title, folder, file);
        await(done);
    }

    static void await(CountDownLatch done) throws Exception {
        assertTrue("the menu action did not finish", done.await(10, TimeUnit.SECONDS));
    }

    static Dialog dialog(String title) throws Exception {
        // Up to 200 polls of 50 ms, about 10 seconds.
        for (int n = 0; n < 200; n++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                    Thread.sleep(100); // as a user would, let show() settle before answering
                    return (Dialog) w;
                }
            }
            Thread.sleep(50);
        }
        fail("no dialog " + title);
        return null;
    }

    // as a user who types the path and presses OK
    static void answerFile(String title, String folder, String file) throws Exception {
        FileDialog fd = (FileDialog) dialog(title);
        fd.setDirectory(folder);
        fd.setFile(file);
        // Hiding the modal FileDialog ends its show, so the caller reads the folder and file set
        // here.
        fd.setVisible(false);
    }

    // the UIQ3 list: type the folder, Refresh, choose the file and press OK
    static void pick(String title, String folder, String file) throws Exception {
        Dialog d = dialog(title);
        all(d, TextField.class).get(0).setText(folder);
        press(d, "Refresh");
        // press waited for the dialog to close on Refresh, so the list shown again is looked up
        // anew.
        d = dialog(title);
        if (file != null) {
            choice(d, 0).select(file);
        }
        press(d, "OK");
    }

    static void press(Container c, String label) throws Exception {
        for (Button b : all(c, Button.class)) {
            if (b.getLabel().equals(label)) {
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                    new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
                // Waits up to 10 seconds for a Dialog to hide; a Panel such as the footer gets no
                // wait.
                for (int n = 0; n < 200 && c instanceof Dialog && c.isShowing(); n++) {
                    Thread.sleep(50);
                }
                return;
            }
        }
        fail("no button " + label);
    }

    static Choice choice(Container c, int n) {
        return all(c, Choice.class).get(n);
    }

    /**
     * Depth first, each parent before its children, so indexes follow layout order.
     */
    static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    List<String> items() {
        return Arrays.asList(frame.lm.getItems());
    }

    static List<String> entries(String zip) throws IOException {
        List<String> names = new ArrayList<String>();
        ZipFile zf = new ZipFile(zip);
        for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
            names.add(en.nextElement().getName());
        }
        zf.close();
        return names;
    }

    static String read(String zip, String name) throws IOException {
        ZipFile zf = new ZipFile(zip);
        String s = new String(zf.getInputStream(zf.getEntry(name)).readAllBytes());
        zf.close();
        return s;
    }

    static String read(String file) throws IOException {
        return new String(Files.readAllBytes(new File(file).toPath()));
    }

    static List<String> sorted(String... names) {
        return sorted(Arrays.asList(names));
    }

    static List<String> sorted(List<String> names) {
        List<String> copy = new ArrayList<String>(names);
        Collections.sort(copy);
        return copy;
    }

    static void write(String file, String text) throws IOException {
        // Creates missing parents, such as c:/w for c:/w/c.txt.
        new File(file).getParentFile().mkdirs();
        Files.write(new File(file).toPath(), text.getBytes());
    }

    static void delete(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }
}
