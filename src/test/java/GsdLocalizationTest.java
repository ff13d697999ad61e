import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GsdLocalizationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String OPTIONS = "drift=[NULL Bead Fiducial Image] ch1 emission=580 useful=1.33 pixel=100 "
			+ "sigma=1 zoom-in=10 catching=100 limit=3 low=100 accuracy=0 maximum ";

	@Test
	public void writesTheSpotsThatSwitchOn() throws Exception {
		// frame 0 dark, frame 1 two spots, frame 2 one of them stays and a new one appears
		double[][][] spots = {{}, {{20.3, 25.6, 800}, {40.7, 12.2, 800}}, {{20.3, 25.6, 800}, {30.5, 45.4, 800}}};
		GsdTestData.series("series", 64, 64, spots, 1);
		File bin = new File(tmp.getRoot(), "spots.bin");
		GsdTestData.run("GSD_localization", "", "single=[series] " + OPTIONS + "output=[" + bin + "]");

		List<double[]> rows = GsdTestData.readBin(bin);
		assertEquals(3, rows.size());
		assertTrue(GsdTestData.has(rows, 1, 2030, 2560, 15));
		assertTrue(GsdTestData.has(rows, 1, 4070, 1220, 15));
		assertTrue(GsdTestData.has(rows, 2, 3050, 4540, 15));
		assertTrue(new File(bin + ".txt").length() > 0);
	}
}
