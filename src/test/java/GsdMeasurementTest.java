import static org.junit.Assert.assertEquals;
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
import javax.swing.JFrame;
import javax.swing.JTextField;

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

	@Test
	public void measuresTheSelectedClusters() throws Exception {
		ImagePlus counts = visualize();
		double[][] c = GsdClustersAutoTest.CENTRES;
		counts.setRoi(new PointRoi(new float[] {(float) c[0][0] / 10, (float) c[1][0] / 10},
				new float[] {(float) c[0][1] / 10, (float) c[1][1] / 10}, 2));
		String log = press("Start Measurement...", true);
		assertTrue(log, log.contains("Cluster#0\tnum36\t"));
		assertTrue(log, log.contains("Cluster#1\tnum36\t"));
		assertEquals(3, WindowManager.getImage("Plot of DFT analysis").getStackSize());
	}

	@Test
	public void movieOfASlidingFrameWindow() throws Exception {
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
				ImagePlus imp = WindowManager.getImage(title);
				return imp != null && imp.getStackSize() == 2 ? imp : null;
			}
		});
		assertEquals("frames range(1-2)", movie.getStack().getSliceLabel(1));
		assertEquals("frames range(2-3)", movie.getStack().getSliceLabel(2));
	}

	@Test
	public void cropsTheAreaSelection() throws Exception {
		// 90..130 pixels of 10 nm: the cluster at (1100, 1100) only
		visualize().setRoi(new Roi(90, 90, 40, 40));
		press("Crop ROI (area selection)...", false);
		final JFileChooser chooser = await(new Callable<JFileChooser>() {
			public JFileChooser call() {
				for (Window w : Window.getWindows())
					if (w != window && w.isVisible() && find(w, JFileChooser.class, null) != null)
						return find(w, JFileChooser.class, null);
				return null;
			}
		});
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
		List<double[]> rows = GsdTestData.readBin(out);
		assertEquals(36, rows.size());
		for (double[] r : rows)
			assertTrue(r[1] >= 900 && r[1] < 1300 && r[2] >= 900 && r[2] < 1300);
		assertNotNull(WindowManager.getImage(title));
	}
}
