/*
 * Runs the localization plug-in on synthetic series with macro options and checks its .bin output
 * and its refusals. OPTIONS holds the shared settings, and the tests edit its limit and drift
 * entries with replace, so those exact substrings must stay in it. driftTable builds a zero-drift
 * bead table by hand and shows it under the name the drift option selects, so the tests can check
 * which tables are accepted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GsdLocalizationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeImages() {
		GsdTestData.closeAll();
	}

	static final String OPTIONS = "drift=[NULL Bead Fiducial Image] ch1 emission=580 useful=1.33 pixel=100 "
			+ "sigma=1 zoom-in=10 catching=100 limit=3 low=100 accuracy=0 maximum ";

	@Test
	public void writesTheSpotsThatSwitchOn() throws Exception {
		// frame 0 dark, frame 1 two spots, frame 2 one of them stays and a new one appears
		double[][][] spots = {{}, {{20.3, 25.6, 800}, {40.7, 12.2, 800}}, {{20.3, 25.6, 800}, {30.5, 45.4, 800}}};
		GsdTestData.series("series", 64, 64, spots, 1);
		File bin = new File(tmp.getRoot(), "spots.bin");
		// a frame limit above the three frames of the series
		GsdTestData.run("GSD_localization", "", "single=[series] " + OPTIONS.replace("limit=3", "limit=10") + "output=[" + bin + "]");

		List<double[]> rows = GsdTestData.readBin(bin);
		// Frame 0 is dark, so three rows are expected: the two spots of frame 1 and the new one of
		// frame 2; the spot that stays into frame 2 adds no row.
		assertEquals(3, rows.size());
		// Pixel positions times pixel=100 give nm, for example 20.3, 25.6 px gives 2030, 2560.
		assertTrue(GsdTestData.has(rows, 1, 2030, 2560, 15));
		assertTrue(GsdTestData.has(rows, 1, 4070, 1220, 15));
		assertTrue(GsdTestData.has(rows, 2, 3050, 4540, 15));
		assertTrue(new File(bin + ".txt").length() > 0);
		// the output path is remembered next to the plug-in's classes
		File saved = new File(GSD_localization.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "GSDDefaultPath.txt");
		assertEquals(bin.getPath(), Files.readAllLines(saved.toPath()).get(0));
	}

	/** A drift table of one bead with zero drift, as "Drift Correction for GSD" lays it out. */
	static void driftTable(int frames, float lattice) {
		// For frames=3, size is 6 + 12 = 18, width is floor(sqrt(18)) + 12 = 16, and the height is
		// 18 / 16 + 2 = 3.
		int size = 2 * frames + 4 * frames, width = (int) Math.sqrt(size) + 12;
		FloatProcessor ip = new FloatProcessor(width, size / width + 2);
		// Element 5 holds the frame count and element 10 the lattice, which the refusals below
		// vary against the series length and the pixel option.
		float[] header = {589458, width, size / width + 2, 2, 1, frames, size, 0, 580, 1.33f, lattice, 50};
		for (int i = 0; i < header.length; i++) ip.setf(i, header[i]);
		new ImagePlus("Bead Fiducial Table", ip).show();
	}

	@Test
	public void refusesWhatItCannotUse() throws Exception {
		File bin = new File(tmp.getRoot(), "refused.bin");
		String refused = "drift correction image is not valid";
		String run = OPTIONS.replace("drift=[NULL Bead Fiducial Image]", "drift=[Bead Fiducial Table]") + "output=[" + bin + "]";
		GsdTestData.series("series", 32, 32, new double[][][] {{}, {{16, 16, 800}}, {}}, 1);
		// Three frames and a 100 nm lattice match the series and pixel=100, so this table must be
		// accepted.
		driftTable(3, 100);
		assertFalse(GsdTestData.run("GSD_localization", "checkonce", "single=[series] " + run).contains(refused));
		// a table of another lattice, or of another frame count
		assertTrue(GsdTestData.run("GSD_localization", "checkonce",
				"single=[series] " + run.replace("pixel=100", "pixel=90")).contains(refused));
		// Closing everything removes the old table before a four-frame table is shown under the
		// same name.
		GsdTestData.closeAll();
		GsdTestData.series("series", 32, 32, new double[][][] {{}, {{16, 16, 800}}, {}}, 1);
		driftTable(4, 100);
		assertTrue(GsdTestData.run("GSD_localization", "checkonce", "single=[series] " + run).contains(refused));

		// an image that is not 16-bit
		new ImagePlus("float", new FloatProcessor(32, 32)).show();
		assertTrue(GsdTestData.run("GSD_localization", "checkonce", "single=[float] " + OPTIONS.replace("limit=3", "limit=1")
				+ "output=[" + bin + "]").contains("original image must be short multichannel image"));

		// two channels on
		ImagePlus dual = GsdTestData.series("dual", 32, 32, new double[][][] {{}, {}, {}, {}}, 1);
		// 2 channels of 1 slice and 2 frames; ch2 here is added to the ch1 already in OPTIONS,
		// which must be refused.
		dual.setDimensions(2, 1, 2);
		assertTrue(GsdTestData.run("GSD_localization", "checkonce", "single=[dual] ch2 " + OPTIONS.replace("limit=3", "limit=2")
				+ "output=[" + bin + "]").contains("only one channel allowed to be selected"));
	}
}
