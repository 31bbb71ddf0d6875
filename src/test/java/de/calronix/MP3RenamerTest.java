/*
 * These tests drive the MP3Renamer window that setup constructs. Each test writes real tagged MP3
 * files into a temporary folder and fills the window's text fields. It clicks buttons on the event
 * dispatch thread and waits for the rename worker to finish, then checks the resulting file names
 * and the counter label. Helpers find components by walking the frame's component tree, so the
 * lookups depend on component order and button captions.
 */
package de.calronix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the real window as main builds it: components found in the frame, clicks on the EDT. */
public class MP3RenamerTest {

	/**
	 * Each test gets a fresh root folder, which is deleted after the test, so file names from one
	 * test never show up in another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MP3Renamer renamer;

	private JFrame frame;

	private JTextField patternField;

	private JTextField searchField;

	private JTextField destinationField;

	private JLabel logLabel;

	@Before
	public void open() {
		renamer = new MP3Renamer();
		// Frame.getFrames also returns frames disposed by earlier tests, and the isDisplayable
		// filter skips them so only the frame just built matches.
		frame = (JFrame) Arrays.stream(Frame.getFrames())
				.filter(f -> f.isDisplayable() && "MP3-Renamer v1.4".equals(f.getTitle())).findFirst().get();
		// The fields are taken by their position in tree order (pattern, MP3 folder, destination),
		// so reordering the text fields in the window breaks these three lookups.
		List<JTextField> fields = all(frame, JTextField.class);
		patternField = fields.get(0);
		searchField = fields.get(1);
		destinationField = fields.get(2);
		// The label is found by its starting text, so this must run before any Start changes it to
		// something like "Stopped".
		logLabel = all(frame, JLabel.class).stream().filter(l -> l.getText().startsWith("Renamed Files")).findFirst()
				.get();
	}

	@After
	public void close() {
		// Every window is disposed, including file choosers and dialogs a failed test left open.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	@Test
	public void startShowsDefaultPatternAndCounter() {
		assertTrue(frame.isShowing());
		assertEquals("(%track%) %artist% - %title% [%year%]", patternField.getText());
		assertEquals("Renamed Files: 0", logLabel.getText());
	}

	@Test
	public void mp3FolderButtonPutsChosenFolderInField() throws Exception {
		File folder = tmp.newFolder("music");
		// invokeLater is used because the click opens a modal chooser, and invokeAndWait would
		// block this thread until the chooser closed.
		SwingUtilities.invokeLater(button("MP3 Folder")::doClick);
		JFileChooser chooser = waitFor(() -> inOpenWindow(JFileChooser.class));
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
		});
		// The probe returns null until the field matches, which keeps waitFor polling while the
		// button handler runs.
		waitFor(() -> folder.getPath().equals(searchField.getText()) ? true : null);
	}

	@Test
	public void startRenamesTreeByPatternAndKeepsFilesWithBadTags() throws Exception {
		mp3("a.mp3", "Alpha", "First Song");
		mp3("sub/b.mp3", "Beta", "Second");
		mp3("sub/acdc.mp3", "AC/DC", "Third");
		mp3("notitle.mp3", "Gamma", null);
		searchField.setText(tmp.getRoot().getPath());
		start();
		// The default pattern with track 3 and year 1999 gives "(3) Alpha - First Song
		// [1999].mp3". The file with "/" in its artist and the file without a title keep their
		// names, so the counter reads 2.
		assertEquals(Arrays.asList("(3) Alpha - First Song [1999].mp3", "notitle.mp3", "sub"), names(tmp.getRoot()));
		assertEquals(Arrays.asList("(3) Beta - Second [1999].mp3", "acdc.mp3"), names(new File(tmp.getRoot(), "sub")));
		assertEquals("Renamed Files: 2", logLabel.getText());
	}

	@Test
	public void startWithoutFolderOrPatternRenamesNothing() throws Exception {
		mp3("a.mp3", "Alpha", "First Song");
		// When the folder field is empty, Start launches no worker, so start returns null; an
		// empty pattern has the same effect on the next call.
		assertNull(start());
		searchField.setText(tmp.getRoot().getPath());
		patternField.setText("");
		assertNull(start());
		assertEquals(Arrays.asList("a.mp3"), names(tmp.getRoot()));
	}

	@Test
	public void patternStartingWithTagRenamesFiles() throws Exception {
		mp3("a.mp3", "Alpha", "First Song");
		mp3("b.mp3", "Beta", "Second");
		mp3("noartist.mp3", null, "Third");
		searchField.setText(tmp.getRoot().getPath());
		patternField.setText("%artist% - %title%");
		start();
		assertEquals(Arrays.asList("Alpha - First Song.mp3", "Beta - Second.mp3", "noartist.mp3"),
				names(tmp.getRoot()));
	}

	@Test
	public void activatedDestinationReceivesRenamedFilesDirectly() throws Exception {
		File music = tmp.newFolder("music");
		mp3("music/a/one.mp3", "Alpha", "First Song");
		mp3("music/b/two.mp3", "Beta", "Second");
		searchField.setText(music.getPath());
		// Activate is clicked while the destination is empty, so the first run still renames in
		// place inside music/a.
		SwingUtilities.invokeAndWait(button("Activate")::doClick);
		start();
		assertEquals(Arrays.asList("(3) Alpha - First Song [1999].mp3"), names(new File(music, "a")));

		// out/new does not exist yet; the test expects the run to create it and move both files
		// there.
		File out = new File(tmp.getRoot(), "out/new");
		destinationField.setText(out.getPath());
		start();
		assertEquals(Arrays.asList("(3) Alpha - First Song [1999].mp3", "(3) Beta - Second [1999].mp3"), names(out));
		assertEquals(Arrays.asList(), names(new File(music, "a")));
		assertEquals(Arrays.asList(), names(new File(music, "b")));

		// Same tags as a file already moved: it must not replace that file.
		mp3("music/c/three.mp3", "Alpha", "First Song");
		start();
		assertEquals(Arrays.asList("three.mp3"), names(new File(music, "c")));
		assertEquals(2, names(out).size());
	}

	@Test
	public void stopEndsScanBeforeTreeIsDone() throws Exception {
		for (int i = 0; i < 6; i++) {
			// This spreads three files over each of x and y, each with a different artist, so
			// every file would get a distinct name.
			mp3((i % 2 == 0 ? "x/" : "y/") + "f" + i + ".mp3", "Artist" + i, "Title");
		}
		// The worker announces each renamed file on logLabel; the first announcement waits for a
		// Stop and a Start click on the EDT, so both come while the scan is in its first folder.
		AtomicBoolean stopped = new AtomicBoolean();
		// Only changes made off the EDT come from the worker, and compareAndSet makes the
		// Stop/Start injection happen exactly once.
		logLabel.addPropertyChangeListener("text", event -> {
			if (!SwingUtilities.isEventDispatchThread() && stopped.compareAndSet(false, true)) {
				try {
					SwingUtilities.invokeAndWait(() -> {
						button("Stop").doClick();
						button("Start").doClick();
					});
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		searchField.setText(tmp.getRoot().getPath());
		start();
		assertTrue(stopped.get());
		// Start while the stopped worker is still busy starts no second worker.
		assertNull(renamer.thread);
		assertEquals("Stopped", logLabel.getText());
		Supplier<Long> kept = () -> Stream.of("x", "y").flatMap(d -> names(new File(tmp.getRoot(), d)).stream())
				.filter(n -> n.startsWith("f")).count();
		// With one file renamed before the stop reaches the worker, five f-files remain; the bound
		// allows at most two renames.
		assertTrue("untouched files: " + kept.get(), kept.get() >= 4);
		// Once the stopped worker has ended, Start launches a new worker that renames every
		// remaining file.
		start();
		assertEquals(0L, (long) kept.get());
	}

	@Test
	public void infoShowsVersion() throws Exception {
		// The first item of the first menu opens a modal message dialog, so the click is queued
		// rather than awaited.
		SwingUtilities.invokeLater(frame.getJMenuBar().getMenu(0).getItem(0)::doClick);
		JOptionPane pane = waitFor(() -> inOpenWindow(JOptionPane.class));
		assertTrue(pane.getMessage().toString().contains("MP3Renamer v1.4"));
		// Disposing the dialog ends its modal loop, so the queued click returns and the EDT is
		// free again.
		SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(pane)::dispose);
	}

	@Test
	public void tagValuesAreCheckedBeforeTheyEnterAName() throws Exception {
		// The second argument decides whether the listed characters are rejected: "AC/DC" passes
		// with false but "/" fails with true, and the empty string fails with true.
		assertFalse(renamer.isValidString(null, false));
		assertFalse(renamer.isValidString("", true));
		assertTrue(renamer.isValidString("AC/DC", false));
		for (String bad : new String[] { "?", "/", "<", ">", ":", "|", "*", "%", "\"" }) {
			assertFalse(bad, renamer.isValidString("a" + bad + "b", true));
		}
		assertTrue(renamer.isValidString("Alpha (Live) [1999]", true));

		mp3("acdc.mp3", "AC/DC", null);
		searchField.setText(tmp.getRoot().getPath());
		start();
		// The values come from the last file processed, acdc.mp3. Artist and title become empty
		// because "AC/DC" is rejected and there is no title. Year and track are read from the tag,
		// and an unknown key such as "track " comes back unchanged.
		assertArrayEquals(new String[] { "", "", "1999", "3", "track " },
				new String[] { renamer.getPatternValues("artist"), renamer.getPatternValues("title"),
						renamer.getPatternValues("year"), renamer.getPatternValues("track"),
						renamer.getPatternValues("track ") });
	}

	/** Clicks Start on the EDT and waits for the worker it started, if any. */
	private Thread start() throws Exception {
		// The one-element array lets the EDT lambda hand the worker thread back to the test
		// thread.
		Thread[] worker = new Thread[1];
		SwingUtilities.invokeAndWait(() -> {
			button("Start").doClick();
			// Reading the field in the same EDT task as the click captures the thread that this
			// click started, before anything else can change it.
			worker[0] = renamer.thread;
		});
		if (worker[0] != null) {
			// Joining makes the file and label assertions see the finished run.
			worker[0].join();
		}
		return worker[0];
	}

	private AbstractButton button(String text) {
		// Captions are trimmed before comparison, and the first button in tree order with that
		// caption is used.
		return all(frame, AbstractButton.class).stream().filter(b -> text.equals(b.getText().trim())).findFirst()
				.get();
	}

	private static <T> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		// The walk is depth-first with each parent before its children, which fixes the order the
		// field lookups in open rely on.
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}

	private static <T> T inOpenWindow(Class<T> type) {
		// Only showing windows are searched, and null is returned when none match, so waitFor
		// keeps polling.
		return Arrays.stream(Window.getWindows()).filter(Window::isShowing).flatMap(w -> all(w, type).stream())
				.findFirst().orElse(null);
	}

	/** Polls until the probe gives a value; the bound only ends a hung test. */
	private static <T> T waitFor(Supplier<T> probe) throws InterruptedException {
		// The loop polls every 20 ms for up to 60 seconds.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			T value = probe.get();
			if (value != null) {
				return value;
			}
		}
		throw new AssertionError("timed out");
	}

	private static List<String> names(File folder) {
		String[] names = folder.list();
		// Sorting makes comparisons independent of directory order; "(" sorts before letters, so
		// renamed files come first.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	/** Five silent MPEG-1 Layer III frames with an ID3 tag: track 3 of 12, year 1999. */
	private void mp3(String path, String artist, String title) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		// This builds five 417-byte blocks that share the same three leading bytes, with the rest
		// left zero.
		byte[] frames = new byte[417 * 5];
		for (int i = 0; i < frames.length; i += 417) {
			frames[i] = (byte) 0xFF;
			frames[i + 1] = (byte) 0xFB;
			frames[i + 2] = (byte) 0x90;
		}
		Files.write(file.toPath(), frames);
		AudioFile audio = AudioFileIO.read(file);
		// The file starts with no tag, so a default one is created, and commit writes it back to
		// the file.
		Tag tag = audio.getTagOrCreateAndSetDefault();
		// A null argument leaves that field unset, which produces files with missing tags for the
		// keep-name cases.
		if (artist != null) {
			tag.setField(FieldKey.ARTIST, artist);
		}
		if (title != null) {
			tag.setField(FieldKey.TITLE, title);
		}
		tag.setField(FieldKey.TRACK, "3");
		tag.setField(FieldKey.TRACK_TOTAL, "12");
		tag.setField(FieldKey.YEAR, "1999");
		audio.commit();
	}
}
