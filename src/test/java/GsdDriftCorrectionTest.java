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

	/** Beads that drift, and in frame 2 one molecule at (30, 10) px, seen through the drift. */
	static ImagePlus driftingSeries() {
		double[][][] spots = new double[FRAMES][][];
		for (int f = 0; f < FRAMES; f++) {
			int n = f == 2 ? BEADS.length + 1 : BEADS.length;
			spots[f] = new double[n][];
			for (int b = 0; b < BEADS.length; b++)
				spots[f][b] = new double[] {BEADS[b][0] + f * DX, BEADS[b][1] + f * DY, 2000};
			if (f == 2) spots[f][BEADS.length] = new double[] {30 + f * DX, 10 + f * DY, 800};
		}
		ImagePlus imp = GsdTestData.series("beads", 64, 64, spots, 3);
		float[] xs = new float[BEADS.length], ys = new float[BEADS.length];
		for (int b = 0; b < BEADS.length; b++) {
			xs[b] = (float) BEADS[b][0];
			ys[b] = (float) BEADS[b][1];
		}
		imp.setRoi(new PointRoi(xs, ys, BEADS.length));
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
