import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.PointRoi;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GsdDriftCorrectionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeImages() {
		GsdTestData.closeAll();
	}

	static final int FRAMES = 4;
	static final double DX = 0.3, DY = -0.2; // drift per frame in pixels: 30 nm and -20 nm
	// chosen so that no bead's brightest pixel moves diagonally between frames: the catch search
	// of GSD Localization only looks at the four direct neighbours; 0.3 to 0.4 px off pixel centres
	static final double[][] BEADS = {{15.35, 20.35}, {40.7, 35.4}, {25.35, 50.3}};

	static ImagePlus driftingSeries() {
		return driftingSeries(BEADS);
	}

	/** Beads that drift, and in frame 2 one molecule at (30, 10) px, seen through the drift. */
	static ImagePlus driftingSeries(double[][] beads) {
		double[][][] spots = new double[FRAMES][][];
		for (int f = 0; f < FRAMES; f++) {
			int n = f == 2 ? beads.length + 1 : beads.length;
			spots[f] = new double[n][];
			for (int b = 0; b < beads.length; b++)
				spots[f][b] = new double[] {beads[b][0] + f * DX, beads[b][1] + f * DY, 2000};
			if (f == 2) spots[f][beads.length] = new double[] {30 + f * DX, 10 + f * DY, 800};
		}
		ImagePlus imp = GsdTestData.series("beads", 64, 64, spots, 3);
		float[] xs = new float[beads.length], ys = new float[beads.length];
		for (int b = 0; b < beads.length; b++) {
			xs[b] = (float) beads[b][0];
			ys[b] = (float) beads[b][1];
		}
		imp.setRoi(new PointRoi(xs, ys, beads.length));
		return imp;
	}

	static ImageProcessor driftTable(String method) {
		GsdTestData.run("GSD_open_BeadPSFs", "", null);
		GsdTestData.run("GSD_drift_correction", "checkonce", "only=[beads] simulation=[Bead_PSFs] emission=580 "
				+ "useful=1.33 pixel=100 sigma=1 psf=7 zoom-in=50 choose=[" + method + "]");
		ImagePlus table = WindowManager.getImage("Bead Fiducial Table");
		return table.getProcessor();
	}

	static void assertDrift(ImageProcessor table, double tolerance) {
		int width = (int) table.getf(1), nrois = (int) table.getf(4);
		assertEquals(589458, (int) table.getf(0));
		assertEquals(FRAMES, (int) table.getf(5));
		for (int s = 0; s < FRAMES; s++) {
			int off = width + 2 * nrois * FRAMES + 4 * s;
			assertEquals("x drift of frame " + s, s * DX * 100, table.getf(off + 2), tolerance);
			assertEquals("y drift of frame " + s, s * DY * 100, table.getf(off + 3), tolerance);
		}
	}

	@Test
	public void fastMethodMeasuresTheDrift() {
		driftingSeries();
		assertDrift(driftTable("Fast(Minmum Error)"), 5);
	}

	@Test
	public void moderateMethodMeasuresTheDrift() {
		driftingSeries();
		assertDrift(driftTable("Moderate(Gaussian Fit)"), 5);
	}

	@Test
	public void slowMethodMeasuresTheDrift() {
		driftingSeries();
		assertDrift(driftTable("Slow(Maximum Likelihood)"), 2);
	}

	/** The track of the first bead, in pixels from its frame 0 position, matches the drift. */
	static void assertFirstBeadTrack(ImageProcessor table, double tolerance) {
		int width = (int) table.getf(1), nrois = (int) table.getf(4);
		for (int s = 1; s < FRAMES; s++) {
			int off = width + 2 * s * nrois;
			assertEquals("x of frame " + s, s * DX, table.getf(off) - table.getf(width), tolerance);
			assertEquals("y of frame " + s, s * DY, table.getf(off + 1) - table.getf(width + 1), tolerance);
		}
	}

	@Test
	public void beadsBesideTheImageBorder() {
		// 3.4 px from the left border: the template window of the pixel left of it leaves the image
		driftingSeries(new double[][] {{3.4, 20.35}, BEADS[1], BEADS[2]});
		assertFirstBeadTrack(driftTable("Fast(Minmum Error)"), 0.05);
		// 1.4 px from the top border: the box and every window about the bead leave the image
		for (String method : new String[] {"Moderate(Gaussian Fit)", "Slow(Maximum Likelihood)"}) {
			GsdTestData.closeAll();
			driftingSeries(new double[][] {{20.35, 1.4}, BEADS[1], BEADS[2]});
			assertFirstBeadTrack(driftTable(method), 0.05);
		}
	}

	@Test
	public void localizationSubtractsTheDriftTable() throws Exception {
		driftingSeries();
		driftTable("Fast(Minmum Error)");
		File bin = new File(tmp.getRoot(), "drift.bin");
		String log = GsdTestData.run("GSD_localization", "checkonce", "single=[beads] drift=[Bead Fiducial Table] "
				+ GsdLocalizationTest.OPTIONS.replace("drift=[NULL Bead Fiducial Image] ", "").replace("limit=3", "limit=4")
				+ "output=[" + bin + "]");
		assertFalse(log, log.contains("drift correction image is not valid"));
		List<double[]> rows = GsdTestData.readBin(bin);
		assertEquals(1, rows.size());
		assertTrue(GsdTestData.has(rows, 2, 3000, 1000, 15));
	}

	@Test
	public void noPointSelectionMakesNoTable() {
		driftingSeries().deleteRoi();
		GsdTestData.run("GSD_open_BeadPSFs", "", null);
		String log = GsdTestData.run("GSD_drift_correction", "checkonce",
				"only=[beads] simulation=[Bead_PSFs] choose=[Fast(Minmum Error)]");
		assertTrue(log.contains("There is no any Point selection"));
		assertEquals(null, WindowManager.getImage("Bead Fiducial Table"));
	}
}
