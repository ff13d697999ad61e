/*
 * Runs the detection plug-in on synthetic 16-bit series and checks the amplitude, enhance and
 * offset images it opens, each named after the input title. One test uses a single-channel series
 * of two identical frames with two spots. The other uses a two-channel hyperstack in which each
 * channel has its own spot, so each channel's amplitude must peak at that spot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ImageProcessor;

import org.junit.After;
import org.junit.Test;

public class GsdDetectionTest {
	@After
	public void closeImages() {
		GsdTestData.closeAll();
	}

	static final String OPTIONS = "1st_channel=580 2nd_channel=580 3rd_channel=580 4th_channel=580 useful=1.33 pixel=100 limit=2";

	/** The amplitude is high at (x, y) and no pixel within 3 of it is higher. */
	static void assertPeak(ImageProcessor amp, int x, int y) {
		// Reads a 7 by 7 window about (x, y), so callers must keep points at least 3 pixels inside
		// the image.
		assertTrue(amp.getf(x, y) > 400);
		for (int dy = -3; dy <= 3; dy++)
			for (int dx = -3; dx <= 3; dx++)
				assertTrue(amp.getf(x + dx, y + dy) <= amp.getf(x, y));
	}

	@Test
	public void amplitudePeaksAtTheSpots() {
		double[][] frame = {{20, 25, 800}, {40, 12, 800}};
		GsdTestData.series("two", 64, 64, new double[][][] {frame, frame}, 2);
		GsdTestData.run("GSD_detection", "", "1+=two #=1 " + OPTIONS);
		ImagePlus amp = WindowManager.getImage("two_amplitude");
		assertEquals(2, amp.getNSlices());
		ImageProcessor ip = amp.getStack().getProcessor(1);
		assertPeak(ip, 20, 25);
		assertPeak(ip, 40, 12);
		// (30, 40) lies far from both spots, so its amplitude must stay low.
		assertTrue(ip.getf(30, 40) < 50);
		assertEquals(2, WindowManager.getImage("two_enhance").getNSlices());
		assertEquals(2, WindowManager.getImage("two_offset").getNSlices());
	}

	@Test
	public void twoChannelsGiveTwoChannels() {
		// slices alternate channel 1 and channel 2; each channel has a spot of its own
		double[][] ch1 = {{20, 25, 800}}, ch2 = {{40, 12, 800}};
		ImagePlus imp = GsdTestData.series("dual", 64, 64, new double[][][] {ch1, ch2, ch1, ch2}, 4);
		// The four slices become 2 channels, 1 slice and 2 frames, matched by #=2 in the options.
		imp.setDimensions(2, 1, 2);
		imp.setOpenAsHyperStack(true);
		GsdTestData.run("GSD_detection", "", "1+=dual #=2 " + OPTIONS);
		ImagePlus amp = WindowManager.getImage("dual_amplitude");
		assertEquals(2, amp.getNChannels());
		assertPeak(amp.getStack().getProcessor(amp.getStackIndex(1, 1, 1)), 20, 25);
		assertPeak(amp.getStack().getProcessor(amp.getStackIndex(2, 1, 1)), 40, 12);
	}
}
