/*
 * Tests a Swing application class by driving its window directly: each test builds a fresh
 * instance, finds its visible frame by title prefix and disposes it afterwards. Helpers walk the
 * component tree to type threshold values, click Set and read back the status label. Other helpers
 * write JPEGs of coloured blocks into a temporary folder and open them through the File menu's
 * chooser, then the tests read the text and plot files written beside the image.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class luminexTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	luminex app;
	JFrame frame;

	@Before public void open() {
		app = new luminex();
		// Disposed frames are no longer visible, so frames left by earlier tests don't match; if
		// several match, the last one wins.
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && f.getTitle().startsWith("LumineX")) frame = (JFrame) f;
	}

	@After public void close() {
		frame.dispose();
	}

	/**
	 * Depth-first: a matching container is added before its own descendants, so results follow
	 * child order.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) out.add(type.cast(k));
			if (k instanceof Container) out.addAll(find((Container) k, type));
		}
		return out;
	}

	/**
	 * Exact text match; returns the first such button, or null when none has that text.
	 */
	AbstractButton button(String text) {
		for (AbstractButton b : find(frame.getContentPane(), AbstractButton.class))
			if (b.getText().equals(text)) return b;
		return null;
	}

	/**
	 * Fills the first five formatted fields in order, so at least five values are needed; the
	 * first label found carries the outcome message.
	 */
	String set(String... values) {
		List<JFormattedTextField> fields = find(frame.getContentPane(), JFormattedTextField.class);
		for (int i = 0; i < 5; i++) fields.get(i).setText(values[i]);
		button("Set").doClick();
		return find(frame.getContentPane(), JLabel.class).get(0).getText();
	}

	@Test public void setTakesOnlyStrictlyDecreasingThresholds() {
		assertTrue(set("50", "20", "10", "5", "1").contains("Setting the threshold was finished."));
		assertArrayEquals(new double[] {50, 20, 10, 5, 1}, app.cond, 0);
		// Rejected both when values rise and when two are equal (4, 4), and the next check shows a
		// rejected input leaves the stored thresholds unchanged.
		assertEquals("Input value was unappropreate. Set the threshold value again.", set("1", "2", "3", "4", "5"));
		assertEquals("Input value was unappropreate. Set the threshold value again.", set("9", "8", "4", "4", "1"));
		assertArrayEquals(new double[] {50, 20, 10, 5, 1}, app.cond, 0);
	}

	@Test public void exitEndsWithStatusZero() {
		// The empty permission check lets the manager be installed and removed again; checkExit
		// turns System.exit into an exception carrying the status.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission p) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			frame.getJMenuBar().getMenu(0).getItem(1).doClick();
			fail("Exit did not end the program");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally so later tests run without the exit trap.
			System.setSecurityManager(null);
		}
	}

	// a JPEG of size x size blocks side by side
	File jpeg(String name, int size, Color... blocks) throws Exception {
		// Width is size times the block count, e.g. 16 with 8 blocks gives 128 by 16.
		BufferedImage img = new BufferedImage(size * blocks.length, size, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		for (int i = 0; i < blocks.length; i++) {
			g.setColor(blocks[i]);
			g.fillRect(i * size, 0, size, size);
		}
		File f = new File(tmp.getRoot(), name + ".jpg");
		ImageIO.write(img, "jpg", f);
		return f;
	}

	// File > Open, the file chosen in the chooser; returns the chooser
	JFileChooser analyse(final File f) throws Exception {
		// Queued with invokeLater because the open dialog is modal and would block this thread;
		// the test polls for it instead.
		SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
		JFileChooser chooser = null;
		// Polls every 50 ms up to 200 times, roughly ten seconds.
		for (int t = 0; chooser == null && t < 200; t++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				for (JFileChooser c : find(w, JFileChooser.class)) if (w.isVisible()) chooser = c;
		}
		final JFileChooser c = chooser;
		SwingUtilities.invokeAndWait(() -> { c.setSelectedFile(f); c.approveSelection(); });
		// An empty task waits until the events queued before it, including the analysis after
		// approval, have run.
		SwingUtilities.invokeAndWait(() -> {});
		return c;
	}

	@Test public void analysisCountsTheColourRegionsWithoutDarkPixels() throws Exception {
		Color k = Color.black;
		File f = jpeg("blocks", 16, Color.red, k, Color.yellow, k, Color.green, k, Color.blue, k);
		JFileChooser chooser = analyse(f);
		// 16x16 blocks; the JPEG round trip turns the black column beside red and on both sides of blue
		// into dark red and dark blue (R+G+B >= 30), the black beside yellow and green stays dark
		List<String> txt = Files.readAllLines(new File(tmp.getRoot(), "blocks.txt").toPath());
		assertEquals("R,Y,G,B,gap,sum", txt.get(0));
		// The sum is the four counts added, 272+256+256+288 = 1072, with no gap pixels.
		assertEquals("272,256,256,288,0,1072", txt.get(1));
		assertTrue(new File(tmp.getRoot(), "blocks-Plot.png").isFile());

		javax.swing.filechooser.FileFilter filter = chooser.getFileFilter();
		// Directories are accepted and the extension test ignores case, so a.JPEG passes while
		// a.png does not.
		assertTrue(filter.accept(tmp.getRoot()));
		assertTrue(filter.accept(f));
		assertTrue(filter.accept(new File("a.JPEG")));
		assertFalse(filter.accept(new File("a.png")));
	}

	@Test public void methodSetsTheDenominatorOfTheGreyLevel() throws Exception {
		set("90", "60", "40", "20", "10");
		File f = jpeg("red", 32, Color.red, Color.black);
		File plot = new File(tmp.getRoot(), "red-Plot.png");
		// pure red, x 0.735 y 0.265: the square at 104+9.856*91, 1147-9.856*33
		analyse(f);
		// BP included-type: about half of all pixels
		assertEquals(Color.gray.getRGB(), ImageIO.read(plot).getRGB(1005, 826));
		// The second analysis overwrites the same plot file, so the same pixel shows the other
		// method's result.
		button("BP excluded-type").doClick();
		analyse(f);
		// BP excluded-type: nearly all non-dark pixels
		assertEquals(Color.black.getRGB(), ImageIO.read(plot).getRGB(1005, 826));
	}
}
