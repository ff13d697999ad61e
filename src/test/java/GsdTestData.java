import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.process.ShortProcessor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Input the tests make (time series with Gaussian spots, .bin files) and the way they run a
 * plug-in: macro options on the calling thread, as ImageJ's macro runner does.
 */
class GsdTestData {

	/** A 16-bit series of frames; spots[f] lists {x, y, amplitude} (pixels) for frame f. */
	static ImagePlus series(String title, int w, int h, double[][][] spots, long seed) {
		Random rnd = new Random(seed);
		ImageStack stack = new ImageStack(w, h);
		for (double[][] frame : spots) {
			ShortProcessor ip = new ShortProcessor(w, h);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					double v = 100 + 3 * rnd.nextGaussian();
					for (double[] s : frame) {
						double dx = x - s[0], dy = y - s[1];
						v += s[2] * Math.exp(-(dx * dx + dy * dy) / (2 * 0.85 * 0.85));
					}
					ip.set(x, y, (int) Math.round(v));
				}
			stack.addSlice(ip);
		}
		ImagePlus imp = new ImagePlus(title, stack);
		imp.show();
		return imp;
	}

	/** Closes every image, so the next test finds only its own. */
	static void closeAll() {
		int[] ids = WindowManager.getIDList();
		if (ids == null) return;
		for (int id : ids) {
			ImagePlus imp = WindowManager.getImage(id);
			imp.changes = false;
			imp.close();
		}
	}

	/** Runs a plug-in class as a command with macro options and returns what it printed. */
	static String run(final String className, final String arg, final String options) {
		return printed(new Runnable() {
			public void run() {
				Thread.currentThread().setName("Run$_test");
				Macro.setOptions(options);
				try {
					IJ.runPlugIn(className, arg);
				} finally {
					Macro.setOptions(null);
				}
			}
		});
	}

	/** What the task printed: without the ImageJ window, IJ.log and IJ.showMessage print. */
	static String printed(Runnable task) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			task.run();
		} finally {
			System.setOut(old);
		}
		String text = out.toString();
		old.print(text);
		return text;
	}

	/** Writes a .bin: points[f] lists {x, y} in nm for frame f. */
	static File writeBin(File file, int magic, double[][][] points) throws IOException {
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
		dos.writeInt(magic);
		for (int f = 0; f < points.length; f++) {
			dos.writeInt(f);
			dos.writeInt(points[f].length);
			for (int i = 0; i < points[f].length; i++) {
				dos.writeInt(i);
				dos.writeDouble(points[f][i][0]);
				dos.writeDouble(points[f][i][1]);
			}
		}
		dos.close();
		return file;
	}

	/** Reads a .bin into {frame, x, y} rows. */
	static List<double[]> readBin(File file) throws IOException {
		List<double[]> rows = new ArrayList<double[]>();
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			if (in.readInt() != 1234567890) throw new IOException("wrong leading int");
			while (in.available() > 0) {
				int frame = in.readInt();
				int n = in.readInt();
				for (int i = 0; i < n; i++) {
					in.readInt();
					rows.add(new double[] {frame, in.readDouble(), in.readDouble()});
				}
			}
		} finally {
			in.close();
		}
		return rows;
	}

	/** True when some row of frame f lies within tol nm of (x, y). */
	static boolean has(List<double[]> rows, int f, double x, double y, double tol) {
		for (double[] r : rows)
			if (r[0] == f && Math.hypot(r[1] - x, r[2] - y) < tol) return true;
		return false;
	}
}
