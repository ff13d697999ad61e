import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import ij.CompositeImage;
import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This plugin detects single molecules by least-squares fitting of an Airy PSF
 * and shows the resulting amplitude and enhance maps.
 */
public class GSD_detection implements PlugIn {

	protected static final String resoucefolder = "/GSD_library/";
	protected static final String libray_name = "MinimumErrorGPUGSD";
	protected static final String librayfnameMacOSX = "lib" + libray_name + ".dylib";
	protected static final String cudafname64MacOSX = "libcudart.dylib";
	protected static String librayfname = libray_name + ".dll";
	protected static String cudafname64 = "cudart64_40_17.dll";

	private interface MinimumErrorGPUDLL extends Library {

		// loaded on first access, after librayfname has been chosen
		MinimumErrorGPUDLL INSTANCE = Native.loadLibrary(GSD_detection.librayfname,
				MinimumErrorGPUDLL.class);

		public void MinimumErrorGPU(float[] imagef, float[] amp_map, float[] offset_map, int img_width,
				int img_height, float[] psf, int[] psf_dx, int[] psf_dy, int psf_size, int psf_halfw);

		public float checkGPU();
	}

	MinimumErrorGPUDLL gpu_instance = null;

	ImagePlus experiment; // input experimental image stack
	ImagePlus convolut;
	public final float J1root1 = 3.8317f; // first root of Bessel function of the
											// first kind of 1st order
	public final float J1root2 = 7.0156f; // 2nd root of the same function

	public final int max_channels = 4;

	private int slices_cap = 4; // limit the number of stack slices

	final int kernel_w = 13; // width of psf kernel
	private float[] kernel; // psf values
	private int[] kernel_dx, kernel_dy; // offsets for sparsely represented psf
	private int kernel_psf_size; // # of points in psf

	private float[][] kernels; // depending on ang & sep at particular channel
	private int[][] kernels_dx, kernels_dy; // offsets for sparsely represented
											// dimeric psf sets
	private int[] kernels_psf_size; // # of points in each dimeric psf

	private float[] lambdas = { // emission wavelength for each channel in nm,
								// used to compute the psf
	580.0f, 510.0f, 670.0f, 440.0f };
	private float NA = 1.33f; // useful NA of lens
	public float lattice = 100.0f; // in nm
	public final float n_oil = 1.515f; // refractive index of oil
	public float alpha;

	// per channel dimeric PSF controls arrays
	private boolean dimer_on[] = { false, false, false, false };
	private boolean gpu_on = false; // requires gpu (default off)
	// default control of dimeric PSF
	public float max_separation = 130.0f; // limit of dimeric separation in nm
	public int angles = 9;
	public int separations = 4;

	private int channels_used = 1; // only first channel is used (default)
	private int channels_orig; // actual number of channels from experimental
								// image

	// max correctable defocus in pixels, 0 is off
	private int max_defocus = 0;
	// max correctable motion X,Y in pixels
	private int max_motion = 0;

	private float sine_a2s; // sin(alpha/2)^2

	private String output_name = "image";

	// output results image
	public ImagePlus results;
	public ImagePlus results_amp;
	public ImagePlus results_enhance;

	private int core_image_id = -1;
	private int amp_image_id = -1;
	private int offset_image_id = -1;
	private int origin_image_id = -1;
	private int enhance_image_id = -1;

	/**
	 * Streams the named class-path resource to dest in 4096-byte chunks; a missing resource throws
	 * before dest is created, and any read or write failure closes both streams and is rethrown.
	 */
	public void copyFile(String source, String dest) throws Exception {
		InputStream stream = getClass().getResourceAsStream(source);
		if (stream == null) {
			throw new Exception("the inputstream is null.");
		}
		OutputStream resStreamOut = null;
		int readBytes;
		byte[] buffer = new byte[4096];

		try {
			resStreamOut = new FileOutputStream(new File(dest));
			if (resStreamOut == null) {
				IJ.log("resStreamOut is null");
			}
			long totalBytes = 0;
			do {
				readBytes = stream.read(buffer);
				if (readBytes > 0) {
					resStreamOut.write(buffer, 0, readBytes);
					totalBytes += readBytes;
				}
			} while (readBytes > 0);

			IJ.log("copy " + totalBytes + " Bytes");
			resStreamOut.close();
			stream.close();
		} catch (Exception e1) {
			IJ.log(e1.getMessage());
			if (resStreamOut != null) {
				resStreamOut.close();
			}
			if (stream != null) {
				stream.close();
			}
			throw e1;
		}
	}

	/**
	 * Copies the bundled resource only when newfname does not exist yet, so a file already at that
	 * path is kept as it is. Returns false, after logging, if the copy throws.
	 */
	public boolean checkLibrays(String newfname, String fname) {
		boolean suc = true;

		try {
			File newDir = new File(newfname);
			if (!newDir.exists()) {
				IJ.log("libray is missing");
				IJ.log("Extracting \"" + fname + " from the local");
				IJ.log("->" + newfname);
				copyFile(fname, newfname);
				IJ.log("Extracting is successful");
			}
		} catch (Exception e) {
			suc = false;
			String msg = e.getMessage();
			if (msg == null || msg.equals("")) {
				msg = "" + e;
			}
			IJ.log(msg + "\n Extracting the dll files is not successful");
		}
		return suc;
	}

	/**
	 * starts ImageJ, opens a sample image and runs the plugin on it
	 * 
	 * @param args
	 *            unused
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		Class<?> clazz = GSD_detection.class;

		new ImageJ();

		/* open the sample */
		IJ.open("H:\\GSD\\sample.tif");
		IJ.runPlugIn(clazz.getName(), "");
	}

	/**
	 * run the molecule detection routine
	 */
	public void run(String arg) {
		// Any failed check below sets this false and reopens the dialog. Only cancelling the
		// dialog leaves run without processing.
		boolean consistent;
		do { // do loop is trivial w/ kick to GUI for obvious errors
			consistent = true;
			if (!showDialog()) // get parameters from user, including the stack
			{
				return; // dialog canceled
			}

			channels_orig = experiment.getNChannels(); // actual number of
														// channels from
														// experimental image
			if (channels_orig < channels_used) {
				IJ.showMessage("stack has not enough channels");
				consistent = false;
			}
			if (NA <= 0) {
				IJ.showMessage("NA must be greater than zero");
				consistent = false;
			}
			if (lattice <= 0) {
				IJ.showMessage("lattice must be greater than zero");
				consistent = false;
			}
			if (angles <= 0) {
				IJ.showMessage("# angles must be greater than zero");
				consistent = false;
			}
			if (separations <= 0) {
				IJ.showMessage("# separation steps must be greater than zero");
				consistent = false;
			}
			if (lambdas[0] <= 0 || lambdas[1] <= 0 || lambdas[2] <= 0 || lambdas[3] <= 0) {
				IJ.showMessage("lambda must be greater than zero");
				consistent = false;
			}
			// The product is the number of dimer kernels, and WaterMark stores angles and
			// separations in single bytes, so it is kept within 255.
			if (angles * separations > 255) {
				IJ.showMessage("cannot handle that many angles * separation steps");
				consistent = false;
			}
			if (max_separation <= 0) {
				IJ.showMessage("dimer separation must be greater than zero");
				consistent = false;
			}
			if (slices_cap < 1) {
				IJ.showMessage("slices cap must be 1 or greater");
				consistent = false;
			}
		} while (!consistent); // must be good

		if (gpu_on) {
			if (!IJ.is64Bit() || IJ.isLinux()) {
				IJ.showMessage("Only support 64-bit OS(Windows or MacOSX)");
				return;
			}

			// librayfname has to be final before MinimumErrorGPUDLL.INSTANCE is first touched,
			// since the interface loads the library under that name at that moment.
			if (IJ.isMacOSX()) {
				librayfname = librayfnameMacOSX;
				cudafname64 = cudafname64MacOSX;
			}

			// The native files are looked for next to the plugin's own class location, or in the
			// ImageJ folder when that location is not a directory (for example a jar).
			File classpathRoot = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
			if (!classpathRoot.isDirectory()) {
				classpathRoot = new File(IJ.getDir("imagej"));
			}

			String rootfolder = classpathRoot.getAbsolutePath();
			NativeLibrary.addSearchPath(librayfname, rootfolder);

			String newlibrayfname = rootfolder + "/" + librayfname;
			boolean suc_load_dll = checkLibrays(newlibrayfname, (resoucefolder + librayfname));
			if (suc_load_dll) {
				String newcudafname64 = rootfolder + "/" + cudafname64;
				suc_load_dll = checkLibrays(newcudafname64, (resoucefolder + cudafname64));
			}
			if (!suc_load_dll) return; // checkLibrays has logged why

			gpu_instance = MinimumErrorGPUDLL.INSTANCE;
			// A result of zero or below, including NaN, is taken as "no usable GPU" and the run
			// stops.
			float cuda_sm = gpu_instance.checkGPU();
			if (!(cuda_sm > 0)) {
				IJ.showMessage("GSD Localization Software", "GPU is not avaliable, error code=" + cuda_sm);
				return;
			} else {
				IJ.log("GPU-cuda compute capablity is " + cuda_sm);
			}
		}
		// sine_a2s = sin^2(alpha/2) = (1 - cos alpha) / 2 with sin alpha = NA / n_oil. For NA
		// 1.33: sin 0.878, cos 0.479, sine_a2s about 0.261. An NA above n_oil makes the root NaN.
		float sinea = NA / n_oil;
		float cosa = (float) Math.sqrt(1.0f - sinea * sinea);
		sine_a2s = 0.5f - (0.5f * cosa);


		ImageStack experiment_s = experiment.getStack(); // experimental
															// image
		IJ.log("channels=" + experiment.getNChannels() + "\nframes=" + experiment.getNFrames() + "\nslices="
				+ experiment.getNSlices());
		if (experiment.isHyperStack())
			IJ.log("is hyperstack\n");
		IJ.log("stack equivalent slices=" + experiment_s.getSize());
		experiment.changes = false;
		int kernel_size = kernel_w * kernel_w;
		int num_angles_separations = angles * separations;

		// Kernel buffers are sized for the full 13 x 13 square, which is the largest count any
		// sparse PSF can return at halfw 6.
		kernels = new float[num_angles_separations][kernel_size]; // one set
																	// per ang &
																	// sep
		kernels_dx = new int[num_angles_separations][kernel_size];
		kernels_dy = new int[num_angles_separations][kernel_size];
		kernels_psf_size = new int[num_angles_separations];
		kernel = new float[kernel_size];
		kernel_dx = new int[kernel_size];
		kernel_dy = new int[kernel_size];
		kernel_psf_size = kernel_size;
		CompositeImage convolutC = convolve_multi(experiment);
		convolutC.show();
	}

	/**
	 * @param x
	 *            input
	 * @return returns cylindrical ("J0 type") Bessel integral modeled J_0(x),
	 *         works only for low x
	 */
	private float Bessel0(float x) {
		// Samples J0(x) = (1/pi) * integral over 0..pi of cos(x sin t) dt with a 0.05 step, i.e.
		// 63 points. Accuracy falls as x grows, since cos oscillates faster than the step
		// resolves.
		double step = 0.05D;
		double sum = 0.0D;
		double t;
		for (t = 0D; t <= Math.PI; t += step) {
			sum += Math.cos(-x * Math.sin(t));
		}
		return (float) (sum * step / Math.PI);
	}

	/**
	 * @param z
	 *            input
	 * @return Airy amplitude 2*J1(z)/z computed from its power series (for
	 *         small z)
	 */
	public float airy(float z) {
		// Power series 2*J1(z)/z = sum over k of (-1)^k (z^2/4)^k / (k! (k+1)!), two terms per
		// pass, 30 terms in all. Teven at k=0 is 1 and Todd is z^2/8. The alternating terms lose
		// precision for large z, which is why callers stop near 7.
		final int N = 30;
		double sum = 0.0D;
		double prod = 1.0D;
		double fact = 1.0D;
		double q = 0.25D * z * z;
		for (int k = 0; k < N; k += 2) {
			double Teven = prod / (fact * fact * (k + 1));
			fact *= (k + 1);
			prod *= q;
			double Todd = prod / (fact * fact * (k + 2));
			sum += Teven - Todd;
			fact *= (k + 2);
			prod *= q;
		}
		return (float) sum;
	}

	/**
	 * @param u
	 *            Fresnel phase term
	 * @param v
	 *            operative scaled radial position
	 * @return intensity of the apodized PSF, computed by numerically
	 *         integrating J0 over the pupil radius rho
	 */
	public float FullApo(float u, float v) {
		// Constant Fresnel phase of the pupil term. It is divided by sine_a2s, so that must be set
		// by run first.
		double phase0 = u / (4.0 * sine_a2s);

		double sum_r = 0.0D;
		double sum_i = 0.0D;

		final int NR = 200;

		// NR samples put rho at exactly 0 and 1, and each sample is weighted by rho, the radial
		// area element.
		double delta_rho = 1.0 / (NR - 1); // rho goes from 0 to 1 in NR samples
		double rho = 0.0d;
		for (int i = 0; i < NR; i++) {
			// Bessel J0(rho)
			double J = Bessel0(v * (float) rho) * rho;
			double phase1 = -u * rho * rho * 0.5D;
			sum_r += Math.cos(phase1) * J;
			sum_i += Math.sin(phase1) * J;
			rho += delta_rho;
		}

		double q_r = Math.cos(phase0);
		double q_i = Math.sin(phase0);
		double R = q_r * sum_r - q_i * sum_i;
		double I = q_r * sum_i + q_i * sum_r;
		return (float) (R * R + I * I);
	}

	/**
	 * make 13 x 13 (centered) PSF set up for widefield assume there is line
	 * beyond which no molecule can be seen, so matrix isn't cropped w/ zeros
	 */

	private float[] make_PSF(float NA, float lambda, float a) {
		// Rayleigh distance res sets the scale so that phase reaches the first J1 zero at r = res.
		// Example, 580 nm and NA 1.33: res about 266 nm, q about 0.0144 per nm.
		float res = 0.61f * lambda / NA;
		float q = J1root1 / res;
		int i = 0;
		int k2 = kernel_w / 2; // center of the kernel
		float[] I1 = new float[kernel_w * kernel_w];
		int[] ind = new int[kernel_w * kernel_w];
		for (int x = 0; x < kernel_w; x++) {
			for (int y = 0; y < kernel_w; y++) {
				float rp = (float) Math.sqrt((x - k2) * (x - k2) + (y - k2) * (y - k2));
				float r = rp * a;

				float phase = r * q;
				// Keeps the central disk and the first ring. Example: 7.0166 / 0.0144 gives about
				// 487 nm, so at a 100 nm lattice the support is radius 4.87 pixels and fits inside
				// the 13 x 13 square.
				if (phase <= 7.0166f) {
					float J = airy(phase);
					I1[x + y * kernel_w] = (J * J); // no coherence for a single
													// fluorophore
					ind[i] = x + y * kernel_w;
					i++;
				} else {
					I1[x + y * kernel_w] = 0;
				}
			}
		}
		int N0 = i;
		// normalize
		float avg = 0;
		// The centre pixel always has phase 0, so N0 is at least 1. After this block the
		// in-support values have zero mean and absolute values summing to 1; pixels outside stay
		// 0.
		for (i = 0; i < N0; i++) {
			avg = avg + I1[ind[i]];
		}
		avg = avg / N0;
		for (i = 0; i < N0; i++) {
			I1[ind[i]] = I1[ind[i]] - avg;
		}
		float asum = 0;
		for (i = 0; i < N0; i++) {
			asum = asum + Math.abs(I1[ind[i]]);
		}
		for (i = 0; i < N0; i++) {
			I1[ind[i]] = I1[ind[i]] / asum;
		}
		return (I1);
	}

	/**
	 * Same zero-mean, unit absolute-sum scaling as make_PSF, applied to the first size entries. A
	 * constant psf gives asum 0 and divides by zero.
	 */
	private void normalize_psf(float[] psf, int size) {
		float avg = 0;
		for (int i = 0; i < size; i++) {
			avg += psf[i];
		}
		avg /= size;
		for (int i = 0; i < size; i++) {
			psf[i] -= avg;
		}
		float asum = 0;
		for (int i = 0; i < size; i++) {
			asum += Math.abs(psf[i]);
		}
		for (int i = 0; i < size; i++) {
			psf[i] /= asum; // scale not important...
		}
	}

	/**
	 * make (2*halfw+1 x 2*halfw+1) (centered) PSF set up for widefield assume
	 * there is line beyond which no molecule can be seen, so matrix isn't
	 * cropped w/ zeros
	 */

	private int make_PSF(float NA, float lambda, float a, float[] psf, int[] dx, int[] dy, int halfw) {
		// Sparse form: only points inside the phase cut-off are written, with their offsets from
		// the centre, and the count is returned. The values are not normalized here; a
		// least-squares fit with a free offset does not need it.
		float res = 0.61f * lambda / NA;
		float q = J1root1 / res;
		int count = 0;
		for (int x = -halfw; x <= halfw; x++) {
			for (int y = -halfw; y <= halfw; y++) {
				float rp = (float) Math.sqrt((x * x + y * y));
				float r = rp * a;

				float phase = r * q;
				if (phase <= 7.0166f) { // round
					double J = airy(phase);
					double t = J * J;
					psf[count] = (float) t;
					dx[count] = x;
					dy[count] = y;
					count++;
				}
			}
		}
		return count; // return psf_size
	}

	/**
	 * make 13 x 13 (centered) set up for widefield assume there is line beyond
	 * which no molecule can be seen, so matrix isn't cropped w/ zeros
	 */

	private float[] make_APO_PSF(float NA, float lambda, float a, float Delta_z) {
		// u uses only the optical constants, so every pixel gets the same Fresnel phase and
		// Delta_z has no effect.
		float u = sine_a2s * n_oil * 8 * (float) Math.PI / lambda; // for fresnel
																	// term
																	// (Delta_z
																	// is
																	// ignored)
		int i = 0;
		int k2 = kernel_w / 2;
		float[] I1 = new float[kernel_w * kernel_w];
		int[] ind = new int[kernel_w * kernel_w];
		// Unlike make_PSF there is no cut-off: all 169 pixels enter the normalization.
		for (int x = 0; x < kernel_w; x++) {
			for (int y = 0; y < kernel_w; y++) {
				float r = a * (float) Math.sqrt((x - k2) * (x - k2) + (y - k2) * (y - k2));
				float v = 2 * (float) Math.PI / lambda * NA * r;
				I1[x + y * kernel_w] = FullApo(u, v);
				ind[i] = x + y * kernel_w;
				i++;
			}
		}
		int N0 = i;
		// normalize
		float avg = 0;
		for (i = 0; i < N0; i++) {
			avg = avg + I1[ind[i]];
		}
		avg = avg / N0;
		for (i = 0; i < N0; i++) {
			I1[ind[i]] = I1[ind[i]] - avg;
		}
		float asum = 0;
		for (i = 0; i < N0; i++) {
			asum = asum + Math.abs(I1[ind[i]]);
		}
		for (i = 0; i < N0; i++) {
			I1[ind[i]] = I1[ind[i]] / asum;
		}
		return (I1);
	}

	/**
	 * make 13 x 13 (centered) low-point assume there is line beyond which no
	 * molecule can be seen, so matrix isn't cropped w/ zeros
	 */

	private float[] dimeric_PSF(float NA, float lambda, float a, float angle, // radians
			float separation) {
		float res = 0.61f * lambda / NA; // rayleigh distance
		float cs = (float) Math.cos(angle);
		float si = (float) Math.sin(angle);
		// The two emitters sit at +/- half the separation along the angle, symmetric about the
		// kernel centre.
		float cx = separation * 0.5f * cs;
		float cy = separation * 0.5f * si;

		float q = J1root1 / res;
		int i = 0;
		int k2 = kernel_w / 2;
		float[] I1 = new float[kernel_w * kernel_w];
		int[] ind = new int[kernel_w * kernel_w];
		for (int x = 0; x < kernel_w; x++) {
			float xr = (x - k2) * a;
			for (int y = 0; y < kernel_w; y++) {
				float yr = (y - k2) * a;
				// molecule 1
				float dx = xr - cx;
				float dy = yr - cy;
				float phase1 = q * (float) Math.sqrt(dx * dx + dy * dy);
				// molecule 2
				dx = xr + cx;
				dy = yr + cy;
				float phase2 = q * (float) Math.sqrt(dx * dx + dy * dy);

				float J1, J2;
				// A pixel counts toward normalization if it lies within the cut-off of either
				// emitter.
				boolean count = false;
				if (phase1 <= 7.0166f) {
					J1 = airy(phase1);
					count = true;
				} else
					J1 = 0;
				if (phase2 <= 7.0166f) {
					J2 = airy(phase2);
					count = true;
				} else
					J2 = 0;
				I1[x + y * kernel_w] = J1 * J1 + J2 * J2; // no coherence for
															// these fluorophores
				if (count) {
					ind[i] = x + y * kernel_w;
					i++;
				}
			}
		}
		int N0 = i;
		// normalize
		float avg = 0;
		for (i = 0; i < N0; i++) {
			avg = avg + I1[ind[i]];
		}
		avg = avg / N0;
		for (i = 0; i < N0; i++) {
			I1[ind[i]] = I1[ind[i]] - avg;
		}
		float asum = 0;
		for (i = 0; i < N0; i++) {
			asum = asum + Math.abs(I1[ind[i]]);
		}
		for (i = 0; i < N0; i++) {
			I1[ind[i]] = I1[ind[i]] / asum;
		}
		return (I1);
	}

	/**
	 * make a dimeric (halfw*2+1 x halfw*2+1) (centered) low-point setup for
	 * widefield assume there is line beyond which no molecule can be seen, so
	 * matrix isn't cropped w/ zeros
	 */
	private int make_dimeric_PSF(float NA, float lambda, float a, float angle, // radians
			float separation, float[] dimer_psf, int[] offsetx, int[] offsety, int psf_halfw) {
		// Sparse dimer kernel; same layout rules as the sparse monomer make_PSF, with the same
		// cut-off applied per emitter. Output arrays must hold (2*psf_halfw+1)^2 entries.
		float res = 0.61f * lambda / NA; // rayleigh distance
		float cs = (float) Math.cos(angle);
		float si = (float) Math.sin(angle);
		float cx = separation * 0.5f * cs;
		float cy = separation * 0.5f * si;
		float q = J1root1 / res;
		int i = 0;
		int k2 = psf_halfw; // center of the square

		// define square around center that has to be filled
		int psf_w = 2 * psf_halfw + 1;
		for (int x = 0; x < psf_w; x++) {
			float xr = (x - k2) * a;
			for (int y = 0; y < psf_w; y++) {
				float yr = (y - k2) * a;
				// molecule 1
				float dx = xr - cx;
				float dy = yr - cy;
				float phase1 = q * (float) Math.sqrt(dx * dx + dy * dy);
				// molecule 2
				dx = xr + cx;
				dy = yr + cy;
				float phase2 = q * (float) Math.sqrt(dx * dx + dy * dy);

				float J1, J2;
				boolean count = false;
				if (phase1 <= 7.0166f) {
					J1 = airy(phase1);
					count = true;
				} else
					J1 = 0;
				if (phase2 <= 7.0166f) {
					J2 = airy(phase2);
					count = true;
				} else
					J2 = 0;
				float value = J1 * J1 + J2 * J2; // no coherence for
													// these fluorophores
				if (count) {
					dimer_psf[i] = value;
					offsetx[i] = x - k2;
					offsety[i] = y - k2;
					i++;
				}
			}
		}
		int psf_size = i;
		return (psf_size);
	}

	/**
	 * helper routine for efficiency
	 */

	private double[] calc_sigma_psf(float[] psf, int size) {
		double[] array = new double[3];
		double sigmaY = 0.0f;
		double sigmaY2 = 0.0f;
		for (int i = 0; i < size; i++) {
			sigmaY += psf[i];
			sigmaY2 += psf[i] * psf[i];
		}
		double a_scale = 1.0f / (sigmaY2 - sigmaY * sigmaY / size);
		array[0] = sigmaY;
		array[1] = sigmaY2;
		array[2] = a_scale;
		return (array);
	}

	/**
	 * accepts the float array image and sparse psf and returns amplitude map
	 * plus best fit map plus error map on input image
	 */
	private void MinimumErrorCPU(float[] imagef, float[] amp_map, float[] offset_map, int img_width, int img_height,
			float[] psf, int[] psf_dx, int[] psf_dy, int psf_size, int psf_halfw) {
		double[] array = calc_sigma_psf(psf, psf_size);
		double sigmaY = array[0];
		double sigmaY2 = array[1];
		double a_scale = array[2];

		float[] err_map = new float[img_width * img_height];
		// now scan over the image, compute amplitude fit for each & fill
		// respective maps
		for (int x = psf_halfw; x < (img_width - psf_halfw); x++)
			for (int y = psf_halfw; y < (img_height - psf_halfw); y++) {
				int p = x + y * img_width; // position in arrays
				double sigmaXY = 0.0f;
				double sigmaX = 0.0f;
				double sigmaX2 = 0.0f;
				// now the hard loop iterating over psf (warning! assumes static
				// psf)
				for (int i = 0; i < psf_size; i++) {
					int x1 = x + psf_dx[i];
					int y1 = y + psf_dy[i];
					double mi = imagef[x1 + y1 * img_width];
					double dy = psf[i];
					sigmaX += mi;
					sigmaX2 += mi * mi;
					sigmaXY += dy * mi;
				}
				// now compute amp, offset and err
				double lxy = sigmaXY - sigmaX * sigmaY / psf_size;
				double amp = lxy * a_scale;
				double o = (sigmaX - amp * sigmaY) / psf_size;

				double err = 0;
				// A negative amplitude or offset is not allowed, so the better of two boundary
				// fits is taken: amplitude 0 with the mean as offset, or offset 0 with amp = sum
				// xy / sum y^2 clamped at 0.
				if (amp < 0 || o < 0) { // outside range of definition
					// lowest err is one of 2 boundary cases
					double aa = 0.0f;
					double oo = sigmaX / psf_size; // lowest error for amplitude
													// fixed at 0
					if (oo < 0)
						oo = 0.0f;
					double err0 = psf_size * oo * oo + sigmaX2 - 2 * oo * sigmaX;
					double ooo = 0.0d;
					double aaa = sigmaXY / sigmaY2;
					if (aaa < 0)
						aaa = 0.0f;
					double err1 = aaa * aaa * sigmaY2 + sigmaX2 - 2 * aaa * sigmaXY;
					if (err0 < err1) {
						amp = aa;
						o = oo;
						err = err0;
					} else {
						amp = aaa;
						o = ooo;
						err = err1;
					}
				} else {
					// Expanded sum of (amp*y + o - x)^2 over the psf support.
					err = amp * amp * sigmaY2 + psf_size * o * o + sigmaX2 + 2 * amp * o * sigmaY - 2 * amp * sigmaXY
							- 2 * o * sigmaX;
				}
				amp_map[p] = (float) amp;
				err_map[p] = (float) err;
				offset_map[p] = (float) o; // for now record this
			}
		System.arraycopy(err_map, 0, imagef, 0, img_width * img_height);
		err_map = null;
		array = null;
	}

	/**
	 * routine for multiposition deconvolution * works on one multichannel stack
	 * * minimum memory footprint
	 */
	private CompositeImage convolve_multi(ImagePlus experiment) {
		ImageStack Ep = experiment.getStack();
		int d = Ep.getSize();
		int w = Ep.getWidth();
		int h = Ep.getHeight();
		// Slices per channel. The cap limits how many frames are processed; the output stacks get
		// sliceN * channels_used slices.
		int sliceN = d / channels_orig;
		if (sliceN > slices_cap) {
			sliceN = slices_cap; // upper limit on output
			d = slices_cap * channels_used;
		}
		experiment.getDimensions();

		// allocate stacks for output
		ImageStack O = new ImageStack(w, h);
		// One row taller than the image; WaterMark writes its settings into the last row of the
		// first slice.
		ImageStack R = new ImageStack(w, h + 1);
		ImageStack A = new ImageStack(w, h);
		ImageStack E = new ImageStack(w, h);

		// work arrays, reused for every slice
		int[] core = new int[w * h];
		float[] min_amp_map = new float[w * h];
		float[] amp_map = new float[w * h];
		float[] min_offset_map = new float[w * h];
		float[] enhance_map = new float[w * h];

		// allocate one output slice per frame and used channel
		for (int i = 0; i < sliceN * channels_used; i++)
		{
			ImageProcessor slicef = new FloatProcessor(w, h);
			O.addSlice(null, slicef); // offset map

			ByteProcessor resb = new ByteProcessor(w, h + 1); // main results
																// image
			R.addSlice("mask", resb);

			FloatProcessor ampf = new FloatProcessor(w, h);
			A.addSlice("amplitude", ampf); // amplitude results

			FloatProcessor enhancef = new FloatProcessor(w, h);
			E.addSlice("enhance", enhancef); // amplitude divided by sqrt of
												// fit error
		}

		// more efficient to reference normal or dimer PSF data from these
		final int psf_halfw = kernel_w / 2;
		for (int channel = 0; channel < channels_used; channel++)
		{
			kernel_psf_size = make_PSF(NA, lambdas[channel], lattice, kernel, kernel_dx, kernel_dy, psf_halfw);
			// compute angle & separation sweeps if called for
			if (dimer_on[channel]) {
				for (int a = 0; a < angles; a++) {
					for (int s = 0; s < separations; s++) {
						// Angles cover [0, pi) because a dimer turned by pi is the same pair.
						// Separations go up to max_separation, e.g. 130 nm in 4 steps gives 32.5,
						// 65, 97.5 and 130 nm. ias = a + s*angles indexes the kernel set.
						float angle = a * (float) Math.PI / angles;
						float space = ((s + 1) * max_separation) / separations;
						int ias = a + s * angles;
						kernels_psf_size[ias] = make_dimeric_PSF(NA, lambdas[channel], lattice, angle, space,
								kernels[ias], kernels_dx[ias], kernels_dy[ias], psf_halfw);
					}
				}
			}
			for (int zs = 0; zs < sliceN; zs++) // this loop goes over frames
			{
				// input stack is ordered zs=0 channel=0..N, then zs=1
				// channel=0..N, ...
				ImageProcessor slice = Ep.getProcessor((zs * channels_orig + channel + 1));
				// Output index in the same interleaved order, but over the used channels only.
				int s = zs * channels_used + channel + 1;
				ImageProcessor slicef = O.getProcessor(s);
				for (int x = 0; x < w; x++) {
					for (int y = 0; y < h; y++) {
						slicef.setf(x, y, slice.getf(x, y));
						amp_map[x + y * w] = 0;
						enhance_map[x + y * w] = 0;
					}
				}
				float[] test;
				// do min error for this slice
				if (!dimer_on[channel]) {
					// The fit runs in place on the offset slice's pixel array, which then holds
					// the error map.
					test = (float[]) slicef.getPixels();
					if (gpu_on) {
						gpu_instance.MinimumErrorGPU(test, min_amp_map, min_offset_map, w, h, kernel, kernel_dx,
								kernel_dy, kernel_psf_size, psf_halfw);
					} else {
						MinimumErrorCPU(test, min_amp_map, min_offset_map, w, h, kernel, kernel_dx, kernel_dy,
								kernel_psf_size, psf_halfw);
					}
					for (int i = 0; i < (w * h); i++) {
						core[i] = 0;
					}
				} else {
					// The dimer kernels built above are not passed to either fit here.
					test = (float[]) slicef.getPixels();
					if (gpu_on) {
						gpu_instance.MinimumErrorGPU(test, min_amp_map, min_offset_map, w, h, kernel, kernel_dx,
								kernel_dy, kernel_psf_size, psf_halfw);
					} else {
						MinimumErrorCPU(test, min_amp_map, min_offset_map, w, h, kernel, kernel_dx, kernel_dy,
								kernel_psf_size, psf_halfw);
					}
					for (int i = 0; i < (w * h); i++) {
						core[i] = 0;
					}
				}
				// place enhanced MLE in map
				for (int x = 0; x < w; x++) {
					for (int y = 0; y < h; y++) {
						int p = x + y * w;
						// test holds the squared fit error, so enhance = amp / sqrt(err). Pixels
						// with no positive error, including unfitted borders, get 0.
						float e = test[p];
						if (e > 0)
							enhance_map[p] = (float) (min_amp_map[p] / Math.sqrt(e));
						else
							enhance_map[p] = 0;
					}
				}
				// copy offset map into the output slice
				System.arraycopy(min_offset_map, 0, test, 0, w * h);
				ByteProcessor resb = (ByteProcessor) R.getProcessor(s);
				FloatProcessor ampf = (FloatProcessor) A.getProcessor(s);
				FloatProcessor enhancef = (FloatProcessor) E.getProcessor(s);

				for (int x = 0; x < w; x++) {
					for (int y = 0; y < h; y++) {
						int i = x + w * y;
						resb.setf(x, y, (core[i]));
						ampf.setf(x, y, (min_amp_map[i]));
						enhancef.setf(x, y, (enhance_map[i]));
					}
				}
				IJ.showProgress((zs + 1.0) / sliceN);
			}
		}

		// output amplitude map
		results_amp = new ImagePlus(output_name + "_amplitude", A);
		results_amp.setOpenAsHyperStack(true);
		// Interleaved channel-then-frame order maps onto channels_used channels by sliceN
		// z-slices.
		results_amp.setDimensions(channels_used, sliceN, 1);
		CompositeImage resultsA = new CompositeImage(results_amp);
		resultsA.show();
		amp_image_id = resultsA.getID();

		// offset map, returned to the caller
		ImagePlus output = new ImagePlus(output_name + "_offset", O);
		output.setOpenAsHyperStack(true);
		output.setDimensions(channels_used, sliceN, 1);
		CompositeImage outputC = new CompositeImage(output);
		// The offset composite is not shown here; run shows it on return.
		offset_image_id = outputC.getID();

		results_enhance = new ImagePlus(output_name + "_enhance", E);
		results_enhance.setOpenAsHyperStack(true);
		results_enhance.setDimensions(channels_used, sliceN, 1);
		CompositeImage resultsE = new CompositeImage(results_enhance);
		resultsE.show();
		enhance_image_id = resultsE.getID();

		return (outputC);
	}

	/**
	 * returns index of particular item in supplied array of strings if found,
	 * otherwise -1
	 * 
	 * @param items
	 *            list of strings as array
	 * @param len
	 *            length of array
	 * @param item
	 *            search string
	 * @return integer index
	 */
	int indexof(String[] items, int len, String item) {
		int index = -1;

		for (int i = 0; i < len; i++) {
			if (item.equals(items[i])) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * get user input for preprocessing list of open images is required
	 * 
	 * @return true if the parameters were read, false on cancel or error
	 */
	boolean showDialog() {
		// IDs of open images in the order WindowManager lists them; titles follows the same order.
		int[] wList = WindowManager.getIDList();

		if (wList == null || wList.length < 1) {
			IJ.showMessage("DETECTOR", "1+ channel time series are required");
			return false;
		}
		int wlistlen = wList.length;
		String[] titles = new String[wList.length];
		for (int i = 0; i < wList.length; i++) {
			ImagePlus imp = WindowManager.getImage(wList[i]);
			titles[i] = (imp != null) ? imp.getTitle() : "";
		}

		GenericDialog gd = new GenericDialog("SINGLE MOLECULE DETECTION for GSD");
		gd.addMessage("--- channels");

		gd.addChoice("1+ channel time series", titles, titles[0]);

		// number of channels field
		String[] channelN = new String[max_channels];
		channelN[0] = Integer.toString(1);
		channelN[1] = Integer.toString(2);
		channelN[2] = Integer.toString(3);
		channelN[3] = Integer.toString(4);

		gd.addChoice("# channels used", channelN, channelN[channels_used - 1]);
		gd.addNumericField("1st_channel emission wavelength in nm", lambdas[0], 0); // for
																					// PSF
		gd.addNumericField("2nd_channel emission wavelength in nm", lambdas[1], 0);
		gd.addNumericField("3rd_channel emission wavelength in nm", lambdas[2], 0);
		gd.addNumericField("4th_channel emission wavelength in nm", lambdas[3], 0);
		gd.addNumericField("useful NA of lens", NA, 2);
		gd.addNumericField("pixel lattice in nm:", lattice, 1);
		gd.addMessage("--- process control");
		gd.addNumericField("limit # of frames:", slices_cap, 0);
		String gpu_select = "using GPU?";
		gd.addCheckbox(gpu_select, gpu_on);
		gd.showDialog();

		if (gd.wasCanceled()) {
			return false;
		}

		// GenericDialog returns values in the order the fields were added, so these reads must
		// stay in that order.
		String choice_name1 = gd.getNextChoice();
		// Looked up by title; with duplicate titles this and wList[index1] both refer to the first
		// window so named.
		experiment = WindowManager.getImage(choice_name1);
		int index1 = indexof(titles, wlistlen, choice_name1);
		if (index1 < 0) {
			IJ.showMessage("DETECTOR", "selected image doesn't exsist:" + choice_name1);
			return false;
		}
		origin_image_id = wList[index1];

		String choice_name2 = gd.getNextChoice();
		int index2 = indexof(channelN, max_channels, choice_name2);
		if (index2 < 0) {
			IJ.showMessage("DETECTOR", "selected channel doesn't exsist:" + choice_name2);
			return false;
		}
		channels_used = index2 + 1; // set back for run
		lambdas[0] = (float) gd.getNextNumber();
		lambdas[1] = (float) gd.getNextNumber();
		lambdas[2] = (float) gd.getNextNumber();
		lambdas[3] = (float) gd.getNextNumber();
		NA = (float) gd.getNextNumber();
		lattice = (float) gd.getNextNumber();

		output_name = experiment.getShortTitle(); // for output naming
		slices_cap = (int) gd.getNextNumber();
		gpu_on = gd.getNextBoolean();

		return true;
	}

	// for remaining errors
	void error() {
		IJ.showMessage("sm detection", "this plugin requires an image stack");
	}

	// split an integer into four bytes, most significant first
	int[] Int2Byte(int v) {
		// a[0] is cast to byte and so is signed (-128..127); the others are 0..255. Example: -1
		// gives {-1, 255, 255, 255}.
		int[] a = new int[4];
		a[0] = (byte) (v >>> 24);
		a[1] = (byte) (v >>> 16 & 0xff);
		a[2] = (byte) (v >>> 8 & 0xff);
		a[3] = (byte) (v & 0xff);
		return a;
	}

	int Byte2Int(int[] a) {
		// Inverse of Int2Byte: a[0] is shifted unmasked, so its sign carries into the result, e.g.
		// {-1, 255, 255, 255} gives -1 again.
		int v = (a[0] << 24) + ((a[1] & 0xff) << 16) + ((a[2] & 0xff) << 8) + (a[3] & 0xff);
		return v;
	}

	/**
	 * write plugin settings and image ids into the last row of the first slice
	 * of the target stack
	 * 
	 * @param S
	 *            target byte image stack to write watermark to
	 * @param O
	 *            float image stack whose first slice is summed into a checksum
	 */
	void WaterMark(ImageStack S, ImageStack O) {
		int watermark_ver0 = 11773;

		// compute sum of the first slice, kept as 16 bit checksum
		int w0 = O.getWidth();
		int h0 = O.getHeight();
		FloatProcessor F1 = (FloatProcessor) O.getProcessor(1); // take 1st slice
																// (not 0th)
		float sum = 0f;
		for (int x = 0; x < w0; x++)
			for (int y = 0; y < h0; y++) {
				sum += F1.getf(x, y);
			}
		// Only the low 16 bits of the truncated sum are kept, stored below as two bytes.
		int intsum = (int) sum;
		intsum = intsum & 65535; // only keep bottom 16 bits

		int w = S.getWidth();
		int h = S.getHeight();

		if (w > 20) {
			ByteProcessor P = (ByteProcessor) S.getProcessor(1);

			// note that most dimer generator parameters are ONLY used in
			// conjunction with detection-dimer
			P.set(0, h - 1, angles);
			P.set(1, h - 1, separations);
			P.set(2, h - 1, channels_used);
			// Multi-byte values are written low byte first. Example: 130 nm gives 1300, stored as
			// 20 then 5.
			int ms = (int) (max_separation * 10.0); // in Angstroms
			P.set(3, h - 1, ms % 256);
			P.set(4, h - 1, ms / 256);
			int l = (int) lambdas[0];
			P.set(5, h - 1, l % 256);
			P.set(6, h - 1, l / 256);
			l = (int) lambdas[1];
			P.set(7, h - 1, l % 256);
			P.set(8, h - 1, l / 256);
			l = (int) lambdas[2];
			P.set(9, h - 1, l % 256);
			P.set(10, h - 1, l / 256);
			l = (int) lambdas[3];
			P.set(11, h - 1, l % 256);
			P.set(12, h - 1, l / 256);
			P.set(13, h - 1, intsum % 256);
			P.set(14, h - 1, intsum / 256);
			int na = (int) (NA * 100.0);
			P.set(15, h - 1, na % 256);
			P.set(16, h - 1, na / 256);
			int lat = (int) (lattice * 10.0); // in 0.1 nm
			P.set(17, h - 1, lat % 256);
			P.set(18, h - 1, lat / 256);
			// Fixed marker bytes at columns 19 and 20 of the last row.
			P.set(19, h - 1, 253); // tag bytes
			P.set(20, h - 1, 45);
			int[] dimeron_byte = new int[4];
			// One bit per channel, channel 0 in bit 0, so the byte ranges 0..15.
			dimeron_byte[0] = dimer_on[0] ? 0x01 : 0;
			dimeron_byte[1] = dimer_on[1] ? 0x02 : 0;
			dimeron_byte[2] = dimer_on[2] ? 0x04 : 0;
			dimeron_byte[3] = dimer_on[3] ? 0x08 : 0;
			P.set(21, h - 1, dimeron_byte[0] + dimeron_byte[1] + dimeron_byte[2] + dimeron_byte[3]);
			// Image IDs are written most significant byte first, 4 bytes each, in columns 22..41.
			int[] int_bytes = Int2Byte(core_image_id);
			P.set(22, h - 1, int_bytes[0]);
			P.set(23, h - 1, int_bytes[1]);
			P.set(24, h - 1, int_bytes[2]);
			P.set(25, h - 1, int_bytes[3]);
			// amp and offset image IDs need to be embedded
			int_bytes = Int2Byte(amp_image_id);
			P.set(26, h - 1, int_bytes[0]);
			P.set(27, h - 1, int_bytes[1]);
			P.set(28, h - 1, int_bytes[2]);
			P.set(29, h - 1, int_bytes[3]);
			int_bytes = Int2Byte(offset_image_id);
			P.set(30, h - 1, int_bytes[0]);
			P.set(31, h - 1, int_bytes[1]);
			P.set(32, h - 1, int_bytes[2]);
			P.set(33, h - 1, int_bytes[3]);
			int_bytes = Int2Byte(origin_image_id);
			P.set(34, h - 1, int_bytes[0]);
			P.set(35, h - 1, int_bytes[1]);
			P.set(36, h - 1, int_bytes[2]);
			P.set(37, h - 1, int_bytes[3]);
			int_bytes = Int2Byte(enhance_image_id);
			P.set(38, h - 1, int_bytes[0]);
			P.set(39, h - 1, int_bytes[1]);
			P.set(40, h - 1, int_bytes[2]);
			P.set(41, h - 1, int_bytes[3]);
		}
		else {
			IJ.showMessage("warning image is too small to be watermarked");
		}
	}
}
