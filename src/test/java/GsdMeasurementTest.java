import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.PointRoi;
import ij.gui.Roi;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The "GSD Clusters Analysis" window, used through its own buttons and dialogs. */
public class GsdMeasurementTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	JFrame window;
	File bin;
	String title;

	/** The window sets ImageJ's multi-point tool, so ImageJ runs (not shown); IJ.log goes to its Log. */
	@BeforeClass
	public static void startImageJ() {
		new ImageJ(ImageJ.NO_SHOW);
	}

	@Before
	public void openWindow() throws Exception {
		bin = GsdTestData.writeBin(tmp.newFile("clusters.bin"), 1234567890, GsdClustersAutoTest.clusters());
		title = "clusters.bin-lattice10.0nm";
		IJ.runPlugIn("GSD_Measurement", "");
		for (Frame f : Frame.getFrames())
			if ("GSD Clusters Analysis".equals(f.getTitle()) && f.isVisible()) window = (JFrame) f;
		final JTextField name = find(window, JTextField.class, null);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				name.setText(bin.getPath());
			}
		});
	}

	@After
	public void close() {
		window.dispose();
		GsdTestData.closeAll();
	}

	/** The first component of the type under c, with the given text when text is not null. */
	static <T> T find(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText().trim())))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null) return found;
			}
		return null;
	}

	/** Presses a button of the window; with wait, returns once its action has run. */
	String press(String text, boolean wait) throws Exception {
		final AbstractButton button = find(window, AbstractButton.class, text);
		final Runnable click = new Runnable() {
			public void run() {
				button.doClick();
			}
		};
		if (!wait) {
			EventQueue.invokeLater(click);
			return null;
		}
		IJ.log("\\Clear");
		EventQueue.invokeAndWait(click);
		return IJ.getLog();
	}

	/** The visible window, other than the analysis window, that holds a component of the type. */
	<T> T awaitDialog(final Class<T> type) throws Exception {
		return await(new Callable<T>() {
			public T call() {
				for (Window w : Window.getWindows())
					if (w != window && w.isVisible() && find(w, type, null) != null)
						return find(w, type, null);
				return null;
			}
		});
	}

	/** The component after the label with this text in its row. */
	static Component after(Container c, String label) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if (child instanceof JLabel && ((JLabel) child).getText().trim().equals(label)) return c.getComponent(i + 1);
			Component found = child instanceof Container ? after((Container) child, label) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** Types the first frame of the range to visualize. */
	void startFrame(final int frame) throws Exception {
		final JFormattedTextField field = (JFormattedTextField) after(window.getContentPane(), "Frames Range:");
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				field.setValue(frame);
			}
		});
	}

	static <T> T await(Callable<T> found) throws Exception {
		for (int i = 0; i < 600; i++) {
			T t = found.call();
			if (t != null) return t;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	ImagePlus visualize() throws Exception {
		press("Visualize...", true);
		return WindowManager.getImage(title);
	}

	/** Point selection on the centres of the first two clusters; measures and returns the log. */
	String measureTwoClusters(ImagePlus counts) throws Exception {
		double[][] c = GsdClustersAutoTest.CENTRES;
		counts.setRoi(new PointRoi(new float[] {(float) c[0][0] / 10, (float) c[1][0] / 10},
				new float[] {(float) c[0][1] / 10, (float) c[1][1] / 10}, 2));
		return press("Start Measurement...", true);
	}

	@Test
	public void measuresTheSelectedClusters() throws Exception {
		String log = measureTwoClusters(visualize());
		assertTrue(log, log.contains("Cluster#0\tnum36\t"));
		assertTrue(log, log.contains("Cluster#1\tnum36\t"));
		assertEquals(3, WindowManager.getImage("Plot of DFT analysis").getStackSize());
	}

	@Test
	public void anAreaSelectionIsNoClusterSelection() throws Exception {
		visualize().setRoi(new Roi(90, 90, 40, 40));
		press("Start Measurement...", false);
		JOptionPane message = awaitDialog(JOptionPane.class);
		assertEquals("must have a points selection", message.getMessage());
		SwingUtilities.getWindowAncestor(message).dispose();
	}

	@Test
	public void movieOfASlidingFrameWindowLeavesTheVisualizedImageAsItWas() throws Exception {
		ImagePlus counts = visualize();
		press("Create Movie for Sliding Window...", false);
		final GenericDialog gd = await(new Callable<GenericDialog>() {
			public GenericDialog call() {
				for (Window w : Window.getWindows())
					if (w instanceof GenericDialog && w.isVisible()) return (GenericDialog) w;
				return null;
			}
		});
		((TextField) gd.getNumericFields().get(0)).setText("2");
		((TextField) gd.getNumericFields().get(1)).setText("1");
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				gd.actionPerformed(new ActionEvent(gd.getButtons()[0], ActionEvent.ACTION_PERFORMED, "OK"));
			}
		});
		ImagePlus movie = await(new Callable<ImagePlus>() {
			public ImagePlus call() {
				for (int id : WindowManager.getIDList())
					if (WindowManager.getImage(id).getStackSize() == 2) return WindowManager.getImage(id);
				return null;
			}
		});
		assertEquals(title, movie.getTitle());
		assertEquals("frames range(1-2)", movie.getStack().getSliceLabel(1));
		assertEquals("frames range(2-3)", movie.getStack().getSliceLabel(2));
		final AbstractButton measure = find(window, AbstractButton.class, "Start Measurement...");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return measure.isEnabled() ? Boolean.TRUE : null;
			}
		});
		// all three frames, not the two of the last movie slice
		assertTrue(measureTwoClusters(counts).contains("Cluster#0\tnum36\t"));
	}

	/** Crops the area selection of the visualized image and returns the rows of the new file. */
	List<double[]> crop(ImagePlus counts, Roi area) throws Exception {
		counts.setRoi(area);
		press("Crop ROI (area selection)...", false);
		final JFileChooser chooser = awaitDialog(JFileChooser.class);
		final File out = new File(tmp.getRoot(), "crop.bin");
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(out);
				chooser.approveSelection();
			}
		});
		await(new Callable<Boolean>() {
			public Boolean call() {
				return out.length() > 0 ? Boolean.TRUE : null;
			}
		});
		return GsdTestData.readBin(out);
	}

	@Test
	public void cropsTheAreaSelection() throws Exception {
		// 90..130 pixels of 10 nm: the cluster at (1100, 1100) only
		List<double[]> rows = crop(visualize(), new Roi(90, 90, 40, 40));
		assertEquals(36, rows.size());
		for (double[] r : rows)
			assertTrue(r[1] >= 900 && r[1] < 1300 && r[2] >= 900 && r[2] < 1300);
		assertNotNull(WindowManager.getImage(title));
	}

	@Test
	public void aFrameRangeThatStartsLater() throws Exception {
		// past the last frame: nothing to draw, but an image all the same
		startFrame(5);
		assertEquals(0, visualize().getStatistics().max, 0);
		GsdTestData.closeAll();
		// from frame 1 on: the lone point at (0, 0) of frame 2 collides with the one of frame 1
		startFrame(1);
		List<double[]> rows = crop(visualize(), new Roi(0, 0, 130, 130));
		assertEquals(38, rows.size());
		assertTrue(GsdTestData.has(rows, 1, 0, 0, 1));
		assertFalse(GsdTestData.has(rows, 2, 0, 0, 1));
	}
}
