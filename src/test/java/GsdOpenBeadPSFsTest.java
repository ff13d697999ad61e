import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.WindowManager;

import org.junit.Test;

public class GsdOpenBeadPSFsTest {
	@Test
	public void showsTheBundledStack() {
		GsdTestData.run("GSD_open_BeadPSFs", "", null);
		ImagePlus psfs = WindowManager.getImage("Bead_PSFs");
		assertEquals(2601, psfs.getStackSize());
		assertEquals(15, psfs.getWidth());
		assertEquals(15, psfs.getHeight());
		// slice 1301 is the unshifted PSF: its peak is the stack's maximum, at the centre pixel
		assertEquals(1.0, psfs.getStack().getProcessor(1301).getf(7, 7), 1e-6);
	}
}
