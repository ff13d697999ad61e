/*
 * Builds two four-frame 16-bit series in a temporary input folder, runs the batch command on that
 * folder through IJ.run with macro options, and checks the output folder. Each series has three
 * bright beads in every frame and one dimmer molecule only in frame 2. So each file should give
 * exactly one localization, at the molecule's pixel position times pixel=100 nm.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs "GSD Batch Process Mode" as ImageJ loads it: from the packaged jar in its plugins folder. */
public class GsdBatchProcessIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Beads in every frame; a molecule at (mx, my) px switches on in frame 2. */
	static void saveSeries(File file, double mx, double my, long seed) {
		double[][] beads = {{12.2, 14.3}, {50.1, 20.4}, {30.3, 52.2}};
		double[][][] spots = new double[4][][];
		for (int f = 0; f < spots.length; f++) {
			// Frame 2 gets a fourth slot for the molecule; every other frame holds only the three
			// beads.
			spots[f] = new double[f == 2 ? 4 : 3][];
			for (int b = 0; b < 3; b++)
				spots[f][b] = new double[] {beads[b][0], beads[b][1], 2000};
			if (f == 2) spots[f][3] = new double[] {mx, my, 800};
		}
		ImagePlus imp = GsdTestData.series(file.getName(), 64, 64, spots, seed);
		IJ.saveAsTiff(imp, file.getPath());
		imp.close();
	}

	@Test
	public void localizesEverySeriesOfTheInputFolder() throws Exception {
		// The plugins.dir property is set from imagej.dir before the command runs, so ImageJ
		// searches that folder for the command.
		System.setProperty("plugins.dir", System.getProperty("imagej.dir"));
		File in = tmp.newFolder("in"), out = tmp.newFolder("out");
		saveSeries(new File(in, "a.tif"), 40.3, 40.6, 5);
		saveSeries(new File(in, "b.tif"), 20.7, 35.4, 6);

		IJ.run("GSD Batch Process Mode", "input=[" + in + "] output=[" + out + "] emission=580 useful=1.33 "
				+ "pixel=100 psf=7 sigma=1 zoom-in=10 choose=[Fast(Minmum Error)] catching=100 low=100 accuracy=0 maximum");

		// Two input series give four output files, among them the two .bin files read below and
		// b.tif.bin.txt.
		assertEquals(4, out.list().length);
		List<double[]> a = GsdTestData.readBin(new File(out, "a.tif.bin"));
		List<double[]> b = GsdTestData.readBin(new File(out, "b.tif.bin"));
		assertEquals(1, a.size());
		assertEquals(1, b.size());
		// 40.3, 40.6 px at 100 nm per pixel is 4030, 4060 nm; a row of frame 2 must lie within 15
		// nm of it.
		assertTrue(GsdTestData.has(a, 2, 4030, 4060, 15));
		assertTrue(GsdTestData.has(b, 2, 2070, 3540, 15));
		assertTrue(new File(out, "b.tif.bin.txt").length() > 0);
	}
}
