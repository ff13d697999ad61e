/*
 * Checks that both GPU entry points print the refusal text on this host. Updating the GPU
 * libraries must also leave the working directory listing unchanged. Localization with the using
 * option must refuse before it ever reports a missing ROI.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The GPU needs CUDA and native libraries for 64-bit Windows or macOS: on Linux the code refuses. */
public class GsdGpuRefusalTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String REFUSAL = "Only support 64-bit OS(Windows or MacOSX)";

	@Test
	public void updateGpuLibrariesRefusesAndWritesNothing() {
		String[] before = new File(".").list();
		String log = GsdTestData.run("GSD_update_GPU_libraries", "", null);
		assertTrue(log.contains(REFUSAL));
		// The listing is compared in order, so any file the command added or removed fails the
		// test.
		assertEquals(Arrays.asList(before), Arrays.asList(new File(".").list()));
	}

	@Test
	public void localizationOnTheGpuIsRefused() {
		GsdTestData.series("series", 32, 32, new double[][][] {{}, {{16, 16, 800}}}, 1);
		File bin = new File(tmp.getRoot(), "gpu.bin");
		String log = GsdTestData.run("GSD_localization", "", "single=[series] "
				+ GsdLocalizationTest.OPTIONS.replace("limit=3", "limit=2") + "using output=[" + bin + "]");
		assertTrue(log.contains(REFUSAL));
		assertFalse(log.contains("Null ROI"));
	}
}
