/*
 * Tests the cluster analysis plug-in as a macro command, and also calls its reader and collision
 * step directly. clusters() writes three frames of ring-shaped clusters plus a lone point at the
 * origin into a .bin. analyse runs the plug-in with DFT plotting and collision deletion, and its
 * log gives the cluster count and centres. Other tests cover two groups five counting radii apart,
 * a movie whose first frames are empty, the reader's answers to good and bad files, and which
 * close points survive collision deletion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GsdClustersAutoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeImages() {
		GsdTestData.closeAll();
	}

	// centres in the middle of the 200 nm counting buckets, counted from the lone point at (0, 0)
	static final double[][] CENTRES = {{1100, 1100}, {1900, 2700}, {2900, 1300}};

	/** Per centre and frame a ring of 12 points, 120 nm out, that reaches into the four next buckets. */
	static double[][][] clusters() {
		// Each frame holds the lone origin point at index 0, then 12 ring points per centre: 37
		// points in all.
		double[][][] points = new double[3][CENTRES.length * 12 + 1][];
		for (int f = 0; f < 3; f++) {
			points[f][0] = new double[] {0, 0};
			for (int c = 0; c < CENTRES.length; c++)
				for (int k = 0; k < 12; k++) {
					// Ring points are 30 degrees apart, and each frame turns the ring by a further
					// 10 degrees, so the three frames never repeat a point.
					double a = Math.toRadians(30 * k + 10 * f);
					points[f][1 + 12 * c + k] = new double[] {CENTRES[c][0] + 120 * Math.cos(a), CENTRES[c][1] + 120 * Math.sin(a)};
				}
		}
		return points;
	}

	static String analyse(File bin) {
		return GsdTestData.run("GSD_clusters_auto", "", "centroid_file_name=[" + bin + "] pixels_size=10 "
				+ "counting_radius=200 plotting_dft bucket_lattice=100 collision_radius=10 collision_deletion? auto_size?");
	}

	@Test
	public void findsTheClustersAndPlotsTheirDft() throws Exception {
		String log = analyse(GsdTestData.writeBin(tmp.newFile("clusters.bin"), 1234567890, clusters()));
		// The trailing space makes the count exactly 3, so a count such as 30 does not match.
		assertTrue(log.contains("number of proper clusters=\t" + CENTRES.length + " "));
		// A cluster row starts a new line with three integer columns, then x and y, then an empty
		// column; the x and y found are matched in order against CENTRES within 1 nm.
		Matcher m = Pattern.compile("\n\\d+\t\\d+\t\\d+\t([-\\d.E]+)\t([-\\d.E]+)\t\t").matcher(log);
		for (double[] c : CENTRES) {
			assertTrue(m.find());
			assertEquals(c[0], Double.parseDouble(m.group(1)), 1);
			assertEquals(c[1], Double.parseDouble(m.group(2)), 1);
		}
		ImagePlus plots = WindowManager.getImage("Plot of DFT analysis");
		// One slice more than there are clusters: four for the three centres.
		assertEquals(CENTRES.length + 1, plots.getStackSize());
	}

	@Test
	public void spanOfExactlyFiveRadiiRunsToTheEnd() throws Exception {
		// One frame with two groups of four points whose x values lie about 1000 nm apart, five
		// counting radii of 200 nm.
		double[][][] points = {{{500, 500}, {520, 510}, {540, 490}, {510, 530}, {1500, 600}, {1480, 610}, {1490, 580}, {1460, 590}}};
		String log = analyse(GsdTestData.writeBin(tmp.newFile("span.bin"), 1234567890, points));
		assertTrue(log.contains("#cluster of cluster buckets=\t6 \t1"));
		assertTrue(log.contains("counting GSD after collision deletion for each cluster"));
	}

	@Test
	public void movieSliceOfFramesWithoutLocalizations() throws Exception {
		// Frames 0 and 1 are empty and only frame 2 holds a point.
		File bin = GsdTestData.writeBin(tmp.newFile("late.bin"), 1234567890, new double[][][] {{}, {}, {{100, 200}}});
		GsdTestData.run("GSD_clusters_auto", "", "centroid_file_name=[" + bin + "] pixels_size=10 counting_radius=200 "
				+ "bucket_lattice=100 collision_radius=10 create_moive? sliding_window_size=1 sliding_window_step=1 auto_size?");
		ImagePlus movie = WindowManager.getImage("late.bin-lattice10.0nm");
		// With a window size of 1 and a step of 1 there is one slice per frame, and the slice of
		// empty frame 0 must be all zero.
		assertEquals(3, movie.getStackSize());
		assertEquals(0, movie.getStack().getProcessor(1).getStatistics().max, 0);
	}

	@Test
	public void readsOnlyGsdBinFiles() throws Exception {
		GSD_clusters_auto reader = new GSD_clusters_auto();
		double[][][] one = {{{100, 200}}};
		// Each case pairs a path with null when the read must succeed, or with log text for the
		// failures: a wrong leading int, a file that does not exist, and a zero-length file.
		String[][] cases = {
			{GsdTestData.writeBin(tmp.newFile("good.bin"), 1234567890, one).getPath(), null},
			{GsdTestData.writeBin(tmp.newFile("other.bin"), 42, one).getPath(), "file version is wrong, checksum=42"},
			{new File(tmp.getRoot(), "missing.bin").getPath(), "file path not found"},
			{tmp.newFile("empty.bin").getPath(), "file IO error"}};
		for (String[] c : cases) {
			reader.centroid_name = c[0];
			final boolean[] read = new boolean[1];
			String log = GsdTestData.printed(new Runnable() {
				public void run() {
					read[0] = reader.readbinary();
				}
			});
			// readbinary must return true exactly when the expected text is null; the path serves
			// as the assertion message.
			assertEquals(c[0], c[1] == null, read[0]);
			if (c[1] != null) assertTrue(log, log.contains(c[1]));
		}
		// After all four reads, frames is 1, the frame count of the good file.
		assertEquals(1, reader.frames);
	}

	/** How many of the points are left after collision deletion with 100 nm buckets and a 10 nm radius. */
	static int kept(double... xy) {
		GSD_clusters_auto auto = new GSD_clusters_auto();
		double[] x = new double[xy.length / 2], y = new double[xy.length / 2];
		for (int i = 0; i < x.length; i++) {
			x[i] = xy[2 * i];
			y[i] = xy[2 * i + 1];
		}
		// loadBucketList takes the nm coordinates and their count, and collision returns how many
		// points remain.
		auto.loadBucketList(x, y, x.length);
		return auto.collision();
	}

	@Test
	public void collisionDeletionKeepsOneOfTwoClosePoints() {
		// Points 5 nm apart, inside the 10 nm radius, lose one of the pair; points 15 nm apart
		// both stay.
		assertEquals(2, kept(50, 50, 55, 50, 80, 50));
		assertEquals(3, kept(50, 50, 65, 50, 80, 50));
		// 196 and 204 lie in the buckets 100-200 and 200-300, counted from the point at 0
		assertEquals(2, kept(0, 0, 196, 50, 204, 50));
		// The same split along y: 196 and 204 are 8 nm apart in neighbouring buckets, and still
		// only one of them stays.
		assertEquals(2, kept(0, 0, 150, 196, 150, 204));
	}
}
