/*
 * Measures sample drift in a single-channel time series from beads marked with a multi-point
 * selection, and writes the result to a table image. Around each marked point a 7x7 box is built;
 * in every frame the brightest pixel of the box seeds a least-squares match of the 3x3 pixels
 * around it against a 51x51 grid of sub-pixel-shifted PSF templates. The chosen method may then
 * refine that position with a constrained Gaussian or interpolated-template fit done by the inner
 * estimator class. The bead tracks are combined by scoring every subset of two or more beads, and
 * the subset whose members deviate least from their mean track gives the drift. Dialog settings
 * and shared scratch buffers live in fields, so showDialog must run before run sizes and uses
 * them.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.Plot;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.plugin.frame.RoiManager;
import ij.process.FloatPolygon;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Fields hold both the dialog settings, which persist as defaults for the next dialog, and per-run
 * buffers that run, first_gauss_MR, loadWindow, loadPSF and the inner estimator all read and
 * write.
 */
public class GSD_drift_correction implements PlugIn {
	ImagePlus	experiment;
	ImageStack	experiment_s;

	/**
	 * Emission wavelength in nm and numerical aperture; apart from the validity checks they are
	 * only copied into the table header.
	 */
	private float	lambda			= 580.0f;										// nm
	private float	NA				= 1.33f;

	/**
	 * Pixel size in nm; every conversion between pixel and nm coordinates uses it, including the
	 * fit bounds of two lattices around the seed pixel.
	 */
	public float	lattice			= 100.0f;										// nm
	/**
	 * Gaussian width in pixels; the Gaussian fit works in nm with sigma_PSF*lattice, e.g. 1.0
	 * pixel at 100 nm gives 100 nm.
	 */
	private double	sigma_PSF		= 1.0;											// pixel

	public int		NUM_ITER_AB		= 50;
	/**
	 * run overwrites this with lattice/50, so template k is shifted by (k-25)/50 pixel, covering
	 * -0.5 to +0.5 pixel whatever the lattice.
	 */
	public float	super_lattice	= 2.0f;											// nm
	public float	rough_lattice	= 20.0f;										// nm
	/**
	 * The template stack must hold 51*51 = 2601 slices; template index ipsf encodes the x shift as
	 * ipsf % 51 and the y shift as ipsf / 51.
	 */
	final int		NUM_XY_Beads	= 51;											// 51*51
	final int		NUM_BeadPSFs	= NUM_XY_Beads * NUM_XY_Beads;
	ImagePlus		beadPSFs;
	ImageStack		beadPSFs_s;
	int				beadPSFN;														// should be NUM_BeadPSFs;
	/**
	 * first_gauss_MR lays out one 51x51 tile per candidate pixel in a 3x3 arrangement, giving a
	 * 153-wide error map.
	 */
	int				map_width		= 3 * NUM_XY_Beads;

	RoiManager		rmanager;
	Roi[]			rois;
	int				nrois;
	/**
	 * Odd template crop size in pixels, set by the dialog; it sizes kernel and window and gives
	 * the fit window radius kernel_w/2.
	 */
	int				kernel_w		= 7;
	/**
	 * Half width of the box built around each marked point: 3 gives 7x7 boxes.
	 */
	int				roi_half_width	= 3;

	/**
	 * Scratch buffers of kernel_w*kernel_w values; loadPSF fills kernel and loadWindow fills
	 * window, and MinimumError reads both, so each template comparison overwrites them.
	 */
	private double[]			kernel;
	private int					kernel_size;
	private double[]			window;
	private int					channels_orig;

	/**
	 * One image pixel of offset spans this many pixels in the track picture.
	 */
	private int					vector_zoom		= 50;
	private int					zoom_width		= 0;
	private int					zoom_height		= 0;

	/**
	 * Index of the chosen dialog item: 0 keeps the template-match position, 1 refines it with the
	 * Gaussian fit, 2 with the interpolated-template fit.
	 */
	private int					calc_method		= 0;							// 1 for gaussian fit
	private boolean				debug			= false;
	private boolean				plotting		= false;

	/**
	 * Validates the settings, builds boxes from the point selection, locates every bead in every
	 * frame, optionally plots, picks the best bead subset and writes the table image.
	 */
	public void run(String arg) {
		// With "checkonce" in the argument an invalid setting ends the run instead of reopening
		// the dialog.
		boolean checkonce = arg.contains("checkonce");

		boolean consistent;
		// Every check runs on each pass, so all problems are reported together before the dialog
		// reopens for correction.
		do {
			consistent = true;

			if (!showDialog()) {
				return;
			}

			// make sure that experiment is OK first
			channels_orig = experiment.getNChannels();
			if (channels_orig != 1) {
				IJ.showMessage("stack must have ONLY one channels");
				consistent = false;
			}

			// make sure that bead PSF is ok
			int num_PSFs = beadPSFs.getNSlices();
			// A 51x51 template grid needs exactly 2601 slices; any other count would break the
			// index-to-shift mapping.
			if (num_PSFs != NUM_BeadPSFs) {
				IJ.showMessage("The number of Bead PSFs must be " + NUM_BeadPSFs + ".rather than " + num_PSFs);
				consistent = false;
			}

			if (NA <= 0.0f) {
				IJ.showMessage("NA must be greater than zero");
				consistent = false;
			}
			if (lattice <= 0.0f) {
				IJ.showMessage("lattice must be greater than zero");
				consistent = false;
			}
			if (sigma_PSF < 1.0) {
				IJ.showMessage("sigma of PSF must be larger than 1");
				consistent = false;
			}
			if (lambda <= 0.0f) {
				IJ.showMessage("lambda must be greater than zero");
				consistent = false;
			}
		} while (!consistent && !checkonce);
		if (!consistent) return;

		// initialize rois
		boolean suc_load_roi = true;
		// Bead positions come only from a multi-point selection on the experiment image; area and
		// line selections are refused.
		Roi point_roi = experiment.getRoi();
		if (point_roi == null) {
			suc_load_roi = false;
		}else{		
			if(point_roi.isArea() || point_roi.isLine()) {
				suc_load_roi = false;
			}else{
				FloatPolygon polygon_roi=point_roi.getFloatPolygon();
				float[] roix = polygon_roi.xpoints;
				float[] roiy = polygon_roi.ypoints;
				nrois = polygon_roi.npoints;
				if(nrois > 0) {
					rois = new Roi[nrois];
					int halfw_roi=roi_half_width;
					int roi_w = 2*halfw_roi+1;
					for (int i = 0; i < nrois; i++) {
						// Each box starts three pixels left of and above the floored point, so a
						// point at x=10.3 gives a box from x=7, 7 wide, whose center is 10.5.
						int x=(int) Math.floor(roix[i])-halfw_roi;
						int y=(int) Math.floor(roiy[i])-halfw_roi;				
						rois[i] = new Roi(x,y,roi_w,roi_w);
					}			
				}else{
					suc_load_roi = false;
				}
			}
		}
		// Without usable points nothing is measured and no table is made.
		if(!suc_load_roi) {
			IJ.log("There is no any Point selection, the drift correction will not be procesed!");
			return;
		}
		///////////////
		experiment_s = experiment.getStack();
		beadPSFs_s = beadPSFs.getStack();
		
		// Template grid step, e.g. 2 nm for a 100 nm lattice; first_gauss_MR and interpolation
		// both depend on it.
		super_lattice = lattice / 50.0f;

		IJ.log("channels=" + experiment.getNChannels() + "\nframes=" + experiment.getNFrames() + "\nslices="
				+ experiment.getNSlices());
		if (experiment.isHyperStack()) {
			IJ.log("is hyperstack\n");
		}
		IJ.log("stack equivalent slices=" + experiment_s.getSize());

		// Clears the unsaved-changes flag of the experiment image; nothing in run writes its
		// pixels.
		experiment.changes = false;

		// initialize kernel & window
		kernel_size = kernel_w * kernel_w;
		// Must follow showDialog, which may have changed kernel_w; loadWindow and loadPSF index
		// these buffers by kernel_w.
		kernel = new double[kernel_size];
		window =  new double[kernel_size];
		
		// buffers to store the center x,y for every ROI along temperal axis
		int sliceN = Math.max(experiment.getNSlices(), experiment.getNFrames());
		// With one channel the time axis is whichever of slices or frames is longer; stack planes
		// 1..sliceN are read in order.
		double[][] cx = new double[nrois][sliceN];
		double[][] cy = new double[nrois][sliceN];
		double[][] disX = new double[nrois][sliceN];
		double[][] disY = new double[nrois][sliceN];

		// super resolved drift image
		int width = experiment.getWidth();
		int height = experiment.getHeight();

		// Canvas of kernel_w+2 image pixels at the zoom, e.g. 9*50 = 450, so track points within
		// 4.5 pixels of the box center fit.
		zoom_width = vector_zoom * (kernel_w + 2);
		zoom_height = vector_zoom * (kernel_w + 2);
		long zoom_size = zoom_width * zoom_height;
		String zoom_image_title = "super-resolution image of the Beads";
		ImageStack zoom_image_stack = new ImageStack(zoom_width, zoom_height);

		// plotting
		double[] distance = new double[sliceN];
		double[] xaxis = new double[sliceN];
		for(int s=0;s<sliceN;s++) {
			xaxis[s]=s;
		}
		beadPSFN = beadPSFs.getNSlices();
		IJ.log("sliceN=" + sliceN + "\nbeadPSFN=" + beadPSFN +"\nnrois="+nrois);
	
		// ROI data in current slice
		Rectangle [] rect_rois = new Rectangle[nrois];
		double[] rcx_rois = new double[nrois];
		double[] rcy_rois = new double[nrois];
		
		// Box geometry and centers are computed once; every frame measures displacement from these
		// fixed centers.
		for(int i=0;i<nrois;i++){
			Rectangle rect = rois[i].getBounds();
			// Boxes built from points in run are rectangles; this branch re-centers only non-area
			// ROIs into a 7x7 box.
			if(rois[i].isArea()==false){
				int halfw_rect=roi_half_width;
				rect.x=(int)Math.floor(rect.getCenterX())-halfw_rect;
				rect.y=(int)Math.floor(rect.getCenterY())-halfw_rect;				
				rect.width=2*halfw_rect+1;
				rect.height=rect.width;
				IJ.log("ROI #"+(i+1)+" Area selection=false");
			}else{
				IJ.log("ROI #"+(i+1)+" Area selection=true");
			}
			IJ.log(" rect x="+rect.x+" y="+rect.y+" w="+rect.width+" h="+rect.height);			
			rcx_rois[i]=rect.getCenterX();
			rcy_rois[i]=rect.getCenterY();
			rect_rois[i]=rect;
		}
		// Each plane is copied once into a double array so the refinement fits can index pixels
		// directly for all beads.
		for(int s=0;s<sliceN;s++) {
			ImageProcessor slice = experiment_s.getProcessor(s + 1);
			int slice_size=width*height;
			double[] slice_pixels=new double[slice_size];
			for(int p=0;p<slice_size;p++){
				slice_pixels[p]=slice.getf(p);//for fast processing, get rid of ImageProcesssor
			}
			for(int i=0;i<nrois;i++){
				//1-time guess first				
				double rcx=rcx_rois[i];
				double rcy=rcy_rois[i];
				Rectangle rect=rect_rois[i];	
				// Initial guess is the rounded box center, e.g. 10.5 rounds to 11; first_gauss_MR
				// overwrites ixy with the best-matching pixel.
				int[] ixy={(int)Math.round(rcx),(int)Math.round(rcy)};
				double[] min_abe={0.0,0.0,0.0};//[a,b,err]
				double [] avg_ab={0.0,0.0};
				double [] sigma_ab={0.0,0.0};
				double[] mlxy={rcx,rcy};
				// Sets min_abe to the amplitude, background and error of the best template and
				// mlxy to the best pixel plus the template shift.
				first_gauss_MR(slice,i,rect,ixy,min_abe,avg_ab,sigma_ab,mlxy);

				// high precisiong search
				double[] local_mlxy=null;
				// Method 2 starts the template fit from the least-squares amplitude, clamped to be
				// non-negative, and the matched background.
				if(calc_method == 2) {
					double minb=min_abe[1];
					double mina=min_abe[0];
					if(mina<0){
						mina=0.0;
					}
					local_mlxy=localization(ixy[0],ixy[1],slice_pixels,width,height,mina,minb,false);
				}else if(calc_method==1){
					double minb=min_abe[1];
					// Method 1 starts the Gaussian fit with amplitude equal to the best pixel's
					// value minus the matched background, clamped at zero.
					double mina=slice.getf(ixy[0],ixy[1])-minb;
					if(mina<0){
						mina=0.0;
					}
					local_mlxy=localization(ixy[0],ixy[1],slice_pixels,width,height,mina,minb,true);
				}
				// A failed fit returns null, and the template-grid position is kept.
				if(local_mlxy!=null){
					mlxy[0]=local_mlxy[0];
					mlxy[1]=local_mlxy[1];
				}
				//output center & distance from ROI in current slice
				cx[i][s]=mlxy[0];
				cy[i][s]=mlxy[1];
				double dx = cx[i][s] - rcx;
				double dy = cy[i][s] - rcy;
				// Displacement from the box center in nm, e.g. 0.12 pixel at 100 nm is 12 nm.
				disX[i][s]=lattice*dx;
				disY[i][s]=lattice*dy;
			}//for each region
			IJ.showStatus(" in slice=" + s);
			IJ.showProgress(s + 1, sliceN);
		}//end
		// For each bead: a plot of x (red) and y (blue) displacement in nm and a zoomed picture of
		// its track.
		if (plotting) {
			Overlay[] overlay=new Overlay[nrois];
			for(int i=0;i<nrois;i++){
				double rcx=rcx_rois[i];
		        double rcy=rcy_rois[i];
		        float plotlimitmin=Math.min((float)min(disX[i]),(float)min(disY[i]));
		        float plotlimitmax=Math.max((float)max(disX[i]),(float)max(disY[i]));		        
			    Plot plot = new Plot("ROI-"+(i+1), "slice", "distance(nm)", xaxis, disX[i]);
			    plot.setLimits(0, sliceN, plotlimitmin, plotlimitmax);
		        plot.setColor(Color.RED);
		        plot.draw();
		        plot.addPoints(xaxis, disY[i], Plot.LINE);
		        plot.setColor(Color.BLUE);
		        plot.draw();
		        plot.show();
		        
		        overlay[i]=new Overlay();
		    	FloatProcessor zoom_image = new FloatProcessor(zoom_width, zoom_height);
		        for(int p=0;p<zoom_size;p++){
		        	zoom_image.setf(p,0.0f);
		        }
		        for(int p=0;p<sliceN;p++){
		        	double mlx=cx[i][p];
		        	double mly=cy[i][p];
		        	// Offset from the box center times the zoom, moved to the canvas center: 0.3
		        	// pixel becomes 15, so xx = 225+15 = 240 on a 450 canvas.
		        	int xx = (int) Math.round((mlx-rcx) * vector_zoom)+zoom_width/2;
					int yy = (int) Math.round((mly-rcy) * vector_zoom)+zoom_height/2;
					// Consecutive positions are joined by lines collected in overlay[i].
					if(p<sliceN-1){
						double mlx1=cx[i][p+1];
			        	double mly1=cy[i][p+1];
			        	int xx1 = (int) Math.round((mlx1-rcx) * vector_zoom)+zoom_width/2;
						int yy1 = (int) Math.round((mly1-rcy) * vector_zoom)+zoom_height/2;					
						Line line=new Line(xx,yy,xx1,yy1);
						overlay[i].add(line);
					}
					
					// Positions off the canvas are dropped; the stored value is the frame index,
					// so brightness encodes time and a later frame overwrites an earlier one at
					// the same spot.
					if (xx >= 0 && xx < zoom_width && yy >= 0 && yy < zoom_height) {
						int pp=xx+zoom_width*yy;
						zoom_image.setf(pp, p);
					}
				}// end for_p
		        zoom_image_stack.addSlice("ROI-"+(i+1), zoom_image);
		        if(debug){
		        	 IJ.log("This software is implemented by A. Developer in Example Research Institute");
		        	 IJ.log("Bug report to: bug-report@mail.example");
		        }
			}//for each region
			ImagePlus zoom_image_plus = new ImagePlus(zoom_image_title, zoom_image_stack);
			zoom_image_plus.show();
		}
		
		// find the best subclusters
		int NMax=(1<<nrois)-1;
		IJ.log("Searching the best sub combinations... NMax="+NMax);
		// minvar stays -1 until a subset is scored; with one bead no mask qualifies,
		// best_subclusters stays 0, and the track of bead 0 set below is used as the drift.
		double minvar=-1;
		double[] best_centerX = new double[sliceN];
		double[] best_centerY = new double[sliceN];				
		int best_subclusters=0;
		
		for(int s=0;s<sliceN;s++){
			if(nrois>0){
				best_centerX[s]= cx[0][s];
				best_centerY[s]= cy[0][s];
			}else{
				best_centerX[s]= 0.0;
				best_centerY[s]= 0.0;
			}
		}
		//pre-calclate		
		double[] varsxy=new  double[nrois];
		for(int i=0;i<nrois;i++){
			varsxy[i]=var(cx[i])+var(cy[i]);
		}
		
		for(int i=3;i<=NMax;i++){
			double[] centerX = new double[sliceN];
			double[] centerY = new double[sliceN];	
			for(int s=0;s<sliceN;s++){
				centerX[s]= 0.0;
				centerY[s]= 0.0;
			}
			double sumvar=0.0;
			int n=0;
			IJ.log("Input i="+i);
			for(int j=0;j<nrois;j++){
				boolean b=((i & (1<<j))!=0);
				IJ.log(j+"-"+b);
				if(b){
					n++;
					for(int s=0;s<sliceN;s++){
						centerX[s] += cx[j][s];
						centerY[s] += cy[j][s];						
					}
					sumvar +=varsxy[j];
				}
			}
			// Score: for each selected bead, the variance over time of its deviation from the
			// subset mean track, summed and divided by n squared. Two beads moving identically
			// score 0; three beads with summed variance 0.09 score 0.01.
			if(n>1){
				for(int s=0;s<sliceN;s++){
					centerX[s] /= n;
					centerY[s] /= n;
				}
				// deviation of every selected ROI from the common center
				double[] diffX = new double[sliceN];
				double[] diffY = new double[sliceN];
				sumvar=0.0;
				n=0;
				for(int j=0;j<nrois;j++){
					boolean b=((i & (1<<j))!=0);
					if(b){					
						for(int s=0;s<sliceN;s++){
							diffX[s]= cx[j][s]-centerX[s];
							diffY[s]= cy[j][s]-centerY[s];						
						}					
						sumvar+=var(diffX)+var(diffY);
						n++;
					}
				}
				double var=sumvar/n/n;
				IJ.log("current var="+var);
				// Only a strictly smaller score replaces the best, so ties keep the lower mask.
				if(minvar<0){
					minvar=var;
					best_subclusters=i;
					for(int s=0;s<sliceN;s++){
						best_centerX[s]= centerX[s];
						best_centerY[s]= centerY[s];
					}					
				}else{
					if(minvar > var){
						minvar=var;
						best_subclusters=i;
						for(int s=0;s<sliceN;s++){
							best_centerX[s]= centerX[s];
							best_centerY[s]= centerY[s];
						}
					}
				}
			}
		}//for each i
		IJ.log("best_subclusters="+best_subclusters+"@var="+minvar);
		for(int j=0;j<nrois;j++){
			boolean b=((best_subclusters & (1<<j))!=0);
			if(b){
				IJ.log("sub selection ROI#"+(j+1));
			}
		}
		
		// output
		int table_len=2;
		// Layout: the first row holds a 12-cell header; from offset width come x,y per bead per
		// frame, then 4 values per frame. For 3 beads and 100 frames size is 600+400 = 1000, width
		// floor(31.6)+12 = 43, height 1000/43+1 = 24, plus one for the remainder 11, giving 25
		// rows of 43, enough for the 43+1000 cells used.
		int table_size= table_len*nrois*sliceN+sliceN*4;
		// The +12 keeps the first row wide enough for the 12 header cells, so data never
		// overwrites the header.
		int table_image_width = (int) Math.floor(Math.sqrt(table_size))+12;
		int table_image_height = table_size / table_image_width + 1;
		if (0 != table_size % table_image_width) {
			table_image_height++;
		}
		FloatProcessor ip_table = new FloatProcessor(table_image_width, table_image_height);
		ImagePlus imp_table = new ImagePlus("Bead Fiducial Table", ip_table);
		// write title
		int magic_number = 589458;
		// Fixed marker in the first cell; the next cells record the layout and settings so a
		// reader can parse the rest.
		ip_table.setf(0, magic_number); // magic number
		ip_table.setf(1, table_image_width); // mix_table_w
		ip_table.setf(2,table_image_height); // mix_table_h
		ip_table.setf(3, table_len); // table len
		ip_table.setf(4, nrois); // table rois
		ip_table.setf(5, sliceN); // Nsclie
		ip_table.setf(6, table_size); // table size
		ip_table.setf(7,best_subclusters); // sub region selection
		ip_table.setf(8, lambda); // wavelength
		ip_table.setf(9, NA); // NA
		ip_table.setf(10, lattice); // lattice;
		ip_table.setf(11, vector_zoom);	// zoom		
		
		// Mean of the best combined track, used only to center the plotted drift.
		double best_cx=avg(best_centerX);
		double best_cy=avg(best_centerY);
		
		IJ.log("Output the drift(nm)");
		IJ.log("\tcenterX\tcenterY\tdriftX\tdriftY");
		for(int s=0;s<sliceN;s++) {
			for(int i=0;i<nrois;i++) {
				// Bead i at frame s sits at width + 2*(i + s*nrois); with width 43 and 3 beads,
				// bead 1 at frame 2 is at 43+2*(1+6) = 57.
				int ioff=table_image_width+i*table_len+s*nrois*table_len;
				ip_table.setf(ioff, (float)cx[i][s]);
				ip_table.setf(ioff+1, (float)cy[i][s]);
			}//each region
			//output drift correction for each slice
			double dx=0;
			double dy=0;
			// Drift is measured against frame 0, so frame 0 reports zero; distance holds the drift
			// length in nm.
			if(s>0) {
				dx=best_centerX[s]-best_centerX[0];
				dy=best_centerY[s]-best_centerY[0];
				distance[s]=lattice*Math.sqrt(dx*dx+dy*dy);
			}
			// disX[0] and disY[0] are reused for the combined drift about its mean, so bead 0's
			// own displacement is replaced here.
			disX[0][s]=lattice*(best_centerX[s]-best_cx);
			disY[0][s]=lattice*(best_centerY[s]-best_cy);
			float dx_float=(float)(dx*lattice);
			float dy_float=(float)(dy*lattice);
			// The drift block follows all bead entries: with width 43, 3 beads and 100 frames,
			// frame 0 starts at 43+600 = 643.
			int ioff=table_image_width + table_len * nrois * sliceN + s * 4;
			ip_table.setf(ioff, (float)best_centerX[s]);
			ip_table.setf(ioff+1, (float)best_centerY[s]);
			ip_table.setf(ioff+2, dx_float);
			ip_table.setf(ioff+3, dy_float);
			IJ.log("\t"+best_centerX[s]+"\t"+best_centerY[s]+"\t"+dx_float+"\t"+dy_float);
		}//each slice
		IJ.showStatus("Saving Particles Table Image...");
		imp_table.show();
		// Plots the combined drift relative to its mean track position.
		if (plotting) {	        
	        float plotlimitmin=Math.min((float)min(disX[0]),(float)min(disY[0]));
	        float plotlimitmax=Math.max((float)max(disX[0]),(float)max(disY[0]));		        
		    Plot plot = new Plot("average drift", "slice", "drift(nm)", xaxis, disX[0]);
		    plot.setLimits(0, sliceN, plotlimitmin, plotlimitmax);
	        plot.setColor(Color.RED);
	        plot.draw();
	        plot.addPoints(xaxis, disY[0], Plot.LINE);
	        plot.setColor(Color.BLUE);
	        plot.draw();
	        plot.show();
		}
	}//run

	/**
	 * Needs at least one element, since values[0] seeds the scan.
	 */
	public double max(double[] values) {
		int len = values.length;
		double max = values[0];
		for (int k = 1; k < len; k++) {
			if (values[k] > max) {
				max = values[k];
			}
		}
		return max;
	}
	/**
	 * Needs at least one element, since values[0] seeds the scan.
	 */
	public double min(double[] values) {
		int len = values.length;
		double min = values[0];
		for (int k = 1; k < len; k++) {
			if (values[k] < min) {
				min = values[k];
			}
		}
		return min;
	}
	
	/**
	 * Sums from values[0] and divides by the length, so an empty array throws.
	 */
	public double avg(double[] values) {
		int len = values.length;
		double avg = values[0];
		for (int k = 1; k < len; k++) {	
			avg += values[k];
		}
		return avg / len;
	}

	/**
	 * Population variance, dividing by the length: {1,3} gives mean 2 and variance 1.
	 */
	public double var(double[] values) {
		// avg
		double m = avg(values);
		int len = values.length;
		double sum = 0.0;
		for (int k = 0; k < len; k++) {
			double dv=values[k]-m;
			sum += dv*dv;
		}
		return sum/len;
	}


	/**
	 * Rescales every template in place to [0,1] with one minimum and maximum over the whole stack,
	 * keeping brightness ratios between slices; assumes square slices and a stack that is not
	 * constant, since max-min is the divisor.
	 */
	private void normalizeBeadPSF() {
		ImageProcessor psf = beadPSFs_s.getProcessor(1);
		double max = psf.getMax();
		double min = psf.getMin();
		for (int ipsf = 1; ipsf < beadPSFN; ipsf++) {
			psf = beadPSFs_s.getProcessor(ipsf + 1);
			double loc_max = psf.getMax();
			double loc_min = psf.getMin();
			if (max < loc_max) {
				max = loc_max;
			}
			if (min > loc_min) {
				min = loc_min;
			}
		}
		int psf_w=psf.getWidth();
		int psf_s=psf_w*psf_w;

		for (int ipsf = 0; ipsf < beadPSFN; ipsf++) {
			psf = beadPSFs_s.getProcessor(ipsf + 1);
			for (int p = 0; p < psf_s; p++) {
				double t = psf.getf(p);
				psf.setf(p, (float) ((t - min) / (max - min)));
			}
		}
	}//normalizeBeadPSF

	
	// Using minimum square error algorithm to find the best matching PSF index and the rough sub-pixel position
	private int first_gauss_MR(ImageProcessor slice, int iROI, Rectangle rect,int[] iXY,double[] minABE,double[] avg_AB, double[] sigma_AB,double[] mlxy) {
		int img_width = slice.getWidth();
		int img_height = slice.getHeight();
		int[] ixy = local_maximum(slice, rect, img_width, img_height);
		int map_size = map_width * map_width;
		double[] a = new double[map_size];
		double[] b = new double[map_size];
		double[] e = new double[map_size];
		
		double minerr = 0.0;
		double mina = 0.0;
		double minb = 0.0;
		int index_min = 0;
		boolean first = true;
		int ix = ixy[0];
		int iy = ixy[1];
		int min_x = ix;
		int min_y = iy;
		for (int x = ix - 1; x <= ix + 1; x++) {
			for (int y = iy - 1; y <= iy + 1; y++) {
				// Neighbors outside the image, or whose window leaves it, are skipped, so at an
				// edge fewer than nine centers are tried.
				if (x < 0 || x >= img_width || y < 0 || y >= img_height) continue;
				if (!loadWindow(x, y, slice)) continue;
				// ixx and iyy in 0..2 choose this center's tile in the error map.
				int ixx = x - ix + 1;
				int iyy = y - iy + 1;
				for (int ipsf = 0; ipsf < beadPSFN; ipsf++) {
					ImageProcessor psf = beadPSFs_s.getProcessor(ipsf + 1);
					loadPSF(psf);
					// Find minimum error
					double[] abe = MinimumError(window, kernel, kernel_size);
					int xx = ipsf % NUM_XY_Beads;
					int yy = ipsf / NUM_XY_Beads;
					int map_x = ixx * NUM_XY_Beads + xx;
					int map_y = iyy * NUM_XY_Beads + yy;
					int map_p = map_x + map_y * map_width;
					a[map_p] = abe[0];
					b[map_p] = abe[1];
					e[map_p] = abe[2];
					double err = abe[2];
					// The strict comparison keeps the first minimum, so ties go to lower x, then
					// lower y, then lower template index.
					if (first) {
						first = false;
						minerr = err;
						mina = abe[0];
						minb = abe[1];
						index_min = ipsf;
						min_x = x;
						min_y = y;
					} else {
						if (minerr > err) {
							minerr = err;
							mina = abe[0];
							minb = abe[1];
							index_min = ipsf;// MinIndex
							min_x = x;
							min_y = y;
						}
					}
				}
			}
		} // MinERR
		minABE[0]=mina;
		minABE[1]=minb;
		minABE[2]=minerr;
		iXY[0] = min_x;
		iXY[1] = min_y;
		
		double ml_x = index_min % NUM_XY_Beads;
		double ml_y = index_min / NUM_XY_Beads;
		// NUM_XY_Beads / 2 is the integer 25, the template with zero shift.
		mlxy[0] = iXY[0] + (ml_x - NUM_XY_Beads / 2) * super_lattice / lattice;
		mlxy[1] = iXY[1] + (ml_y - NUM_XY_Beads / 2) * super_lattice / lattice;
		//end of minimum square error drift correction
		return index_min;
	}

	/**
	 * Copies the plane, fits a, b and an nm offset (x0,y0) about pixel (x,y) starting from zero
	 * offset, and on success returns x + x0/lattice, y + y0/lattice, else null; x=11 with x0=30 nm
	 * at a 100 nm lattice gives 11.3.
	 */
	private double[] localization(int x,int y, ImageProcessor slice,double a,double b, boolean gauss_fit){
		int width=slice.getWidth();
		int height=slice.getHeight();
		int size=width*height;
		double[] pixels=new double[size];
		for(int p=0;p<size;p++){
			pixels[p]=slice.getf(p);//for fast processing, get rid of ImageProcesssor
		}
		double[] para = {a,b,0.0,0.0}; // a,b,x0,y0;
		Estmator e=new Estmator();
		boolean suc=false;
		if(gauss_fit) {
			double g_sigma=sigma_PSF*lattice;
			suc=e.estimate_gaussian_fit(x,y, pixels,width,height,kernel_w, g_sigma,para,false);
		}else{
			suc=e.estimate_secant(x,y, pixels,width,height,kernel_w,para,false);
		}
		double[] mlxy=null;
		if(suc==true){
			mlxy=new double[2];		
			mlxy[0]=x+para[2]/lattice;
			mlxy[1]=y+para[3]/lattice;			
		}
		return mlxy;
	}
	
	/**
	 * Same as the overload above but takes pixels already copied, which run does once per plane
	 * for all beads.
	 */
	private double[] localization(int x,int y,double[] pixels,int width, int height, double a,double b, boolean gauss_fit){
		double[] para = {a,b,0.0,0.0}; // a,b,x0,y0;
		Estmator e=new Estmator();
		boolean suc=false;
		if(gauss_fit) {
			double g_sigma=sigma_PSF*lattice;
			suc=e.estimate_gaussian_fit(x,y, pixels,width,height,kernel_w, g_sigma,para,false);
		}else{
			suc=e.estimate_secant(x,y, pixels,width,height,kernel_w,para,false);
		}
		double[] mlxy=null;
		if(suc==true){
			mlxy=new double[2];		
			mlxy[0]=x+para[2]/lattice;
			mlxy[1]=y+para[3]/lattice;			
		}
		return mlxy;
	}
	
	/**
	 * Copies the kernel_w x kernel_w neighborhood centered at (ix,iy) into window row by row;
	 * returns false when any sample lies outside the image.
	 */
	private boolean loadWindow(int ix, int iy, ImageProcessor ip) {
		int k = kernel_w / 2;
		int w = ip.getWidth();
		int h = ip.getHeight();
		int window_w = kernel_w; // odd
		boolean suc=true;
		for (int i = -k; i <= k; i++) {
			for (int j = -k; j <= k; j++) {
				int x=j+k;
				int y=i+k;
				int p=y*window_w+x;
				int xx = j + ix;
				int yy = i + iy;
				if (xx < 0 || xx >= w || yy < 0 || yy >= h) {
					suc=false;
				}else{
					double t=ip.getf(xx,yy);
					window[p]=t;
				}
				if(false == suc) break;
			}
		}
		return suc;
	}

	/**
	 * Copies the central kernel_w x kernel_w crop of one template into kernel. showDialog requires
	 * both widths odd and kernel_w not larger, so the crop always fits; 7 from a width of 21 takes
	 * columns 7..13.
	 */
	private boolean loadPSF(ImageProcessor psf) {
		int k = kernel_w / 2;
		int psf_w = psf.getWidth();
		int psf_k = psf_w / 2;
		int window_w = kernel_w; // odd
		boolean suc=true;
		for (int i = -k; i <= k; i++) {
			for (int j = -k; j <= k; j++) {
				int x=j+k;
				int y=i+k;
				int p=y*window_w+x;
				int xpsf = j + psf_k;
				int ypsf = i + psf_k; // psf
				if (xpsf < 0 || xpsf >= psf_w || ypsf < 0 || ypsf >= psf_w) {
					suc=false;
				}else{
					double t=psf.getf(xpsf,ypsf);
					kernel[p] = t;
				}
				if(false == suc) break;
			}
		}
		return suc;
	}

	/**
	 * Finds the largest value getPixel returns in the box, 0 outside the image, then among pixels
	 * with that value the one nearest the box center. min_dis starts at the box diagonal, beyond
	 * any in-box distance, so the first maximum always qualifies; when no value reaches the
	 * starting 0, the rounded center is returned.
	 */
	private int[] local_maximum(ImageProcessor ip, Rectangle b,int img_width,int img_height) {
		double cx = b.getCenterX();
		double cy = b.getCenterY();
		int max = 0;
		int w = b.width;
		int h = b.height;
		int xs = b.x;
		int ys = b.y;
		int ix=(int)Math.round(cx);
		int iy=(int)Math.round(cy);
		double min_dis=Math.sqrt(w*w+h*h);
		
		for (int x = xs; x < xs + w; x++) {
			for (int y = ys; y < ys + h; y++) {
				int f = ip.getPixel(x, y);
				if (f > max) {
					max = f;
				}
			}
		}

		// among the maxima, take the one closest to the center
		for (int x = xs; x < xs + w; x++) {
			for (int y = ys; y < ys + h; y++) {
				int f = ip.getPixel(x, y);
				if (f == max) {
					double dx=x-cx;
					double dy=y-cy;
					double d=Math.sqrt(dx*dx+dy*dy);
					if(min_dis>d){
						min_dis=d;
						ix = x;
						iy = y;
					}
				}
			}
		}
		int[] ret = { ix, iy };
		return ret;
	}

    /**
     * Returns the sum, the sum of squares and 1/(sum of squares - sum^2/size) of a template, the
     * same scale MinimumError computes; the last is infinite for a constant template.
     */
    private double[] calc_sigma_psf(float[] psf,int size){
		double sigmaY=0.0;
		double sigmaY2=0.0;
		for(int i=0;i<size;i++) {
			sigmaY+=psf[i];
			sigmaY2 +=psf[i]*psf[i];
		}	
		double a_scale = 1.0/ (sigmaY2 - sigmaY * sigmaY / size);		
	
		double [] array=new double[3];
		array[0]=sigmaY;
		array[1]=sigmaY2;
		array[2]=a_scale;
		return array;
	}
    
 // Minimize the Merit function = dI[p]+a*PSF[p]-window to find the pramters: a and b,
 	private double[] MinimumError(double[] window,double[] psf, int size) {
 		//y=window(mi);idealY=psf(dy)
 		double sigmaY = 0.0;
 		double sigmaY2 = 0.0;
 		double a_scale = 0.0;
 		double sigmaXY = 0.0;
 		double sigmaX = 0.0;
 		double sigmaX2=0.0;
 		for (int i = 0; i < size; i++) {
 			double mi=window[i];
 			double dy=psf[i];
 			sigmaY +=dy;
 			sigmaY2+=dy*dy;
 			sigmaX +=mi;
 			sigmaX2+=mi*mi;
 			sigmaXY+=dy*mi;
 		}
 		// Least-squares fit of window = amp*psf + o: amp is the covariance of window and template
 		// over the template's variance, o the mean remainder. A constant template makes this
 		// denominator zero.
 		a_scale = 1.0/ (sigmaY2 - sigmaY * sigmaY / size);
 		double lxy=(sigmaXY- sigmaX * sigmaY/size);
 		double amp=lxy * a_scale;
 		double o =(sigmaX-amp*sigmaY)/ size;
 		double err=0.0;
 		// A negative amp or o means the constrained optimum lies on a boundary, so two candidates
 		// are compared: amp=0 with o equal to the window mean clamped at 0, and o=0 with amp =
 		// sum(xy)/sum(y^2) clamped at 0; the smaller residual wins.
 		if( amp < 0.0 || o < 0.0) {
 			//NNLS
 			//possible1:amp=0
 			double aa=0.0;
 			double oo=sigmaX/size;
 			if(oo<0) {
 				oo=0;
 			}
 			// Residual sums of squares are expanded into the running sums, e.g. sum((x-o)^2) =
 			// N*o^2 + sum(x^2) - 2*o*sum(x), so no second pass over the pixels is needed.
 			double err0=size*oo*oo+sigmaX2-2*oo*sigmaX;		
 			//possible2:o=0  a < 0 => a=0
 			double ooo=0.0;		
 			double aaa=sigmaXY/sigmaY2;
 			if(aaa<0) {
 				aaa=0.0;
 			}
 			double err1=aaa*aaa*sigmaY2+sigmaX2-2*aaa*sigmaXY;
 			if(err0<err1) {
 				amp=aa;
 				o=oo;
 				err=err0;
 			}else{
 				amp=aaa;
 				o=ooo;
 				err=err1;
 			}
 		}else{
 			// STANDARD LEAST SQUARES(LS) SOLUTION
 			err=amp*amp*sigmaY2+size*o*o+sigmaX2+2*amp*o*sigmaY-2*amp*sigmaXY-2*o*sigmaX;			
 		}		
 		double [] ret={amp,o,err};
 		return ret;
 	}
  
  /**
   * Loads every ROI Manager entry into rois and nrois; returns false when ImageJ is too old or the
   * manager is missing or empty.
   */
  public boolean checkDrift(){
    	rmanager=RoiManager.getInstance();    	          
        if (IJ.versionLessThan("1.26i")) {
            return false;
        }
        if(rmanager==null){
        	return false;
        }
    	nrois=rmanager.getCount();
    	if(nrois==0){
    		return false;
    	} 
        rois=rmanager.getRoisAsArray(); 
    	return true;
    }
 
    
    
	/**
	 * Linear search of the first len entries; -1 when absent, which showDialog rejects.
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
	 * Needs two open images and defaults to the first and second. Values are read back in the
	 * order fields were added within each kind (choices, numbers, radio buttons, checkboxes), so
	 * adding or moving a field means changing both sides. Returns false on cancel or invalid
	 * input, which ends run.
	 */
	boolean showDialog() {
		int[] wList = WindowManager.getIDList();

		if (wList == null || wList.length < 2) {
			IJ.showMessage("Drift Corrections", "1 channel time series AND Bead PSFs are required");
			return false;
		}else {
			int wlistlen = wList.length;
			String[] titles = new String[wlistlen];
			for (int i = 0; i < wlistlen; i++) {
				ImagePlus imp = WindowManager.getImage(wList[i]);
				// A window ID without an image gets an empty title so titles stays aligned with
				// wList.
				titles[i] = imp != null ? imp.getTitle() : "";
			}

			GenericDialog gd = new GenericDialog("Drift Corrections");

			gd.addChoice("ONLY one channel time series", titles, titles[0]);
			gd.addChoice("Simulation Bead PSFs", titles, titles[1]);
			gd.addNumericField("emission wavelength in nm", lambda, 0);
			gd.addNumericField("useful NA of lens", NA, 2);
			gd.addNumericField("pixel lattice in nm:", lattice, 1);
			gd.addNumericField("sigma of PSF in pixel:", sigma_PSF, 1);
			gd.addNumericField("PSF width in pixel:", kernel_w, 0);
			gd.addNumericField("Zoom-in factor in super resolved image:", vector_zoom, 0);
			
			gd.addMessage("--process control");
			String[] items = { "Fast(Minmum Error)", "Moderate(Gaussian Fit)", "Slow(Maximum Likelihood)" };
			gd.addRadioButtonGroup("Choose a method", items, 3, 1, items[calc_method]);			
			gd.addCheckbox("output debug information?", debug);
			gd.addCheckbox("plotting drift?", plotting);
			gd.showDialog();
			if (gd.wasCanceled()) return false;

			String choice_name1 = gd.getNextChoice();
			experiment = WindowManager.getImage(choice_name1);

			String choice_name2 = gd.getNextChoice();
			beadPSFs = WindowManager.getImage(choice_name2);
			
			// The template width must be odd so it has a center pixel for loadPSF and the fits.
			int bead_psf_width = beadPSFs.getWidth();
			if ((bead_psf_width % 2) == 0) {
				IJ.showMessage("Drift Correction", "The imported Bead PSF stack is not valid, whose width must be an odd number!");
				return false;
			}

			lambda = (float) gd.getNextNumber();
			NA = (float) gd.getNextNumber();
			lattice = (float) gd.getNextNumber();
			sigma_PSF = gd.getNextNumber();
			// kernel_w must also be odd and not larger than the template width, e.g. 7 with 21;
			// loadPSF relies on this.
			kernel_w = (int) gd.getNextNumber();
			// check psf_width
			if (kernel_w % 2 == 0 || kernel_w > bead_psf_width) {
				IJ.showMessage("Drift Correction",
						"The PSF width is not valid, which must be odd and smaller than imported Bead PSF width");
				return false;
			}
			vector_zoom = (int) gd.getNextNumber();			
			String method = gd.getNextRadioButton();
			calc_method = indexof(items, 3, method);
			if (calc_method < 0 || calc_method > 2) {
				IJ.showMessage("Drift Correction", "The choosen mothod is not valid:" + method);
				return false;
			}

			debug = gd.getNextBoolean();
			plotting=gd.getNextBoolean();
			return true;
		}
	}

 	/**
 	 * Constrained fitting of a bead model to a kernel_w window, either a Gaussian or an
 	 * interpolated template times a plus b, with unknowns a, b and an nm offset x0, y0 kept within
 	 * two lattices of the seed pixel. As an inner class it reads lattice, super_lattice, the
 	 * template stack and debug from the enclosing object. Small dense matrix helpers support
 	 * quasi-Newton steps under active constraints.
 	 */
 	public class Estmator{ 	
		/**
		 * Recursive Laplace expansion along row 0; n<1 returns 0. Work grows factorially with n,
		 * and the systems built here are at most 6x6.
		 */
		double Determinant(double [][] a,int n)
		{
		int i,j,j1,j2;
		double det = 0;
		double [][] m;

		if (n < 1) {
			//error
		}
		else if (n == 1) {
			det = a[0][0];
		}
		else if (n == 2)	{
			det = a[0][0] * a[1][1] - a[1][0] * a[0][1];
		}
		else {
			// Laplace expansion along the first row
			det = 0;
			for (j1=0;j1<n;j1++) {
				m = new double[n-1][n-1];
				for (i=1;i<n;i++) {
					j2 = 0;
					for (j=0;j<n;j++) {
						if (j == j1) continue;
						m[i-1][j2] = a[i][j];
						j2++;
					}//j
				}//i
				// (-1)^(j1+2) alternates the sign +, -, + along the row.
				det = det + Math.pow(-1.0,j1+2.0) * a[0][j1] * Determinant(m,n-1);
			}//j1
		}
		return det;
		}

		/**
		 * b[i][j] is (-1)^(i+j) times the minor with row i and column j removed; needs n >= 2
		 * because the minor is (n-1)x(n-1).
		 */
		void CoFactor(double [][] a,int n, double [][] b)
		{
		int i,j,ii,jj,i1,j1;
		double det;
		double [][] c;

		c = new double[n-1][n-1];

		for (j=0;j<n;j++) {
			for (i=0;i<n;i++) {

				// Form the adjoint a_ij
				i1 = 0;
				for (ii=0;ii<n;ii++) {
					if (ii == i)
						continue;
					j1 = 0;
					for (jj=0;jj<n;jj++) {
						if (jj == j)
							continue;
						c[i1][j1] = a[ii][jj];
						j1++;
					}
					i1++;
				}//ii

				// Calculate the determinate
				det = Determinant(c,n-1);

				// Fill in the elements of the cofactor
				b[i][j] = Math.pow(-1.0,i+j+2.0) * det;
			}//i
		}//j
		}
		
		/**
		 * In-place transpose of the leading n x n block, swapping each below-diagonal entry with
		 * its mirror once.
		 */
		void Transpose(double [][] a,int n)
		{
		int i,j;
		double tmp;
		for (i=1;i<n;i++) {
			for (j=0;j<i;j++) {
				tmp = a[i][j];
				a[i][j] = a[j][i];
				a[j][i] = tmp;
			}//j
		}//i
		}
		
		/**
		 * Inverse as adjugate over determinant, computed on a copy so a is left unchanged; a
		 * singular matrix gives det 0 and so infinite or NaN entries.
		 */
		void InverseMatrix(double [][] a,double [][] b,int n)
		{
		int i,j;
		double det;
		double [][] c;
		double [][] d;
		
		if (n == 1) {
			b[0][0] = 1.0 / a[0][0];
		}
		else {
			c = new double[n][n];
			
			// copy to c
			for (i=0;i<n;i++) {
				for (j=0;j<n;j++) {
					c[i][j] = a[i][j];
				}//j
			}//i

			// calculate |a|
			det = Determinant(c,n);

			// calculate the cofactors
			d = new double[n][n];
			CoFactor(c,n,d);

			// transpose => inv(a)= adjoint(a)/|a|
			Transpose(d,n);

			// scale
			for (i=0;i<n;i++) {
				for (j=0;j<n;j++) {
					b[i][j] = d[i][j] / det;
				}//j
			}//i
		}//
		} //InverseMatrix		

		/**
		 * Returns the transpose as a new n x m array; a must have at least one row.
		 */
		double [][] MatrixTans(double[][] a)
		{
		int m=a.length;
		int n=a[0].length;
		double [][] b=new double[n][m];
		int i,j;
		for(i=0;i<n;i++){
			for(j=0;j<m;j++){
				b[i][j]=a[j][i];
			}//j
		}//i
		return b;
		} //MartixTrans

		/**
		 * Dense product; returns null when A's column count differs from B's row count.
		 */
		double [][] MatrixMul(double[][] A,double[][] B)
		{
		int Am=A.length;
		int An=A[0].length;
		int Bm=B.length;
		int Bn=B[0].length;
		int Cm=Am;
		int Cn=Bn;
		double [][] C;
		int i,j,k;		
		if(An!=Bm)
			{
			Cn=0;Cm=0;
			return null;
			}			
		C=new  double[Cm][Cn];
		for(i=0;i<Cm;i++){
			for(j=0;j<Cn;j++){
				C[i][j]=0.0;
				for(k=0;k<An;k++){//An or Bm
					C[i][j]+=A[i][k]*B[k][j];
				}//k
			}//j
		}//end mul
		return C;
		} //MartixMul

		/**
		 * Element-wise difference, shaped like A.
		 */
		double [][] MatrixSub(double[][] A,double[][] B)
		{
		int Am=A.length;
		int An=A[0].length;
		int Bm=B.length;
		int Bn=B[0].length;
		double [][] C;
		int i,j;		
		if(An!=Bn && Am!= Bm)
			{			
			return null;
			}			
		C=new  double[Am][An];		
		for(i=0;i<Am;i++){
			for(j=0;j<An;j++){
				C[i][j]=A[i][j]-B[i][j];				
			}//j
		}//end i
		return C;
		} //matrixSub

		/**
		 * Element-wise sum, shaped like A.
		 */
		double [][] MatrixAdd(double[][] A,double[][] B)
		{
		int Am=A.length;
		int An=A[0].length;
		int Bm=B.length;
		int Bn=B[0].length;
		double [][] C;
		int i,j;		
		if(An!=Bn && Am!= Bm)
			{			
			return null;
			}			
		C=new  double[Am][An];		
		for(i=0;i<Am;i++){
			for(j=0;j<An;j++){
				C[i][j]=A[i][j]+B[i][j];				
			}//j
		}//end i
		return C;
		} //matrixAdd

		/**
		 * A*b; returns null when A's column count differs from b's length.
		 */
		double [] MatrixMul(double[][] A,double[] b)
		{
		int Am=A.length;
		int An=A[0].length;
		int Bn=b.length;
		int Cm=Am;
		double [] c;
		int i,k;		
		if(An!=Bn)
			{
			Cm=0;
			return null;
			}			
		c=new  double[Cm];		
		for(i=0;i<Cm;i++){			
			c[i]=0.0;
			for(k=0;k<An;k++){
				c[i]+=A[i][k]*b[k];//An or Bm
			}//k
		}//Cm	
		return c;
		} //MatrixMul

		/**
		 * A'*b without forming A'; the result has A's column count. With a selection matrix Z this
		 * keeps only the free components of the gradient.
		 */
		double [] MatrixMulTrans(double[][] A,double[] b)
		{
		int Am=A.length;
		int An=A[0].length;
		int Bn=b.length;
		int Cn=An;
		double [] c;
		int i,k;		
		if(Am!=Bn)
			{
			Cn=0;
			return null;
			}			
		c=new  double[Cn];		
		for(i=0;i<Cn;i++){			
			c[i]=0.0;
			for(k=0;k<Am;k++){
				c[i]+=A[k][i]*b[k];
			}//k
		}//Cn	
		return c;
		} //MatrixMulTrans

		
		/**
		 * Element-wise sum; null on a length mismatch.
		 */
		double []VectorAdd(double[] a,double[] b)
		{
		int an=a.length;
		int bn=b.length;
		if(an != bn){
			return null;
		}
		double [] c=new double[an];
		int i=0;
		for(i=0;i<an;i++)
		{
			c[i]=a[i]+b[i];
		}
		return c;
		}
		
		/**
		 * Dot product; a length mismatch returns 0.0.
		 */
		double VectorMul(double[] a,double[] b)
		{
		int an=a.length;
		int bn=b.length;
		if(an != bn){
			return 0.0;
		}
		double c=0.0;
		int i=0;
		for(i=0;i<an;i++)
		{
			c+=a[i]*b[i];
		}
		return c;
		}
		
		/**
		 * Squared Euclidean norm of the first size entries, without a root; the caller's 1e-9
		 * tolerance is compared against this square.
		 */
		double getAbs(double[] vector,int size) {
			double sum=0.0;
			for(int i=0;i<size;i++) {
				double t=vector[i];
				sum+=t*t;
			}
			return sum;
		}

		/**
		 * Largest diagonal entry of the leading n x n block.
		 */
		double getMax(double [][] M,int n) {
			double m=M[0][0];
			for(int i=0;i<n;i++) {
				double t=M[i][i];
				if(m < t) {
					m=t;
				}
			}
			return m;
		}
		
		double [][] IdentityMatrix(int n) {
			double[][] I=new double[n][n];
       		for(int i = 0; i < n; i++) {
				for(int j = 0;j<n; j++){
					I[i][j]=(i==j)?1.0:0.0;
				}//j
           	}//i
			return I;
		}
		
		/**
		 * Sums the objective over the (2r+1)^2 window at (xc,yc) for M =
		 * a*exp(-((x*lattice-x0)^2+(y*lattice-y0)^2)/(2*sigma2)) + b, positions in nm, and writes
		 * the gradient in a, b, x0, y0 into g. Least squares uses (M-I)^2/2; the Poisson form uses
		 * M - I*ln M, whose factor (M-I)/M replaces M-I. Window pixels outside the image are left
		 * out.
		 */
		double F_gaussian_fit(double[] pixels,int width,int height,int xc,int yc,int window_r,double sigma2,double[] v,double[] g, boolean Method_ML) {
			for(int k=0;k<4;k++) {
				g[k]=0.0;
			}
			double sum=0.0;
			double a=v[0];
			double b=v[1];
			double x0=v[2];
			double y0=v[3];
			for(int x=-window_r;x<=window_r;x++){
				for(int y=-window_r;y<=window_r;y++){					
					int i=y+yc;
					int j=x+xc;
					if(i<0||i>=height||j<0||j>=width) continue;
					double I=pixels[i*width+j];
					double dx=x*lattice - x0;
					double dy=y*lattice - y0;
					double G0=Math.exp(-(dx*dx+dy*dy)/sigma2/2.0);// a*G0+b
					double M=a*G0+b;
					double dIM=M-I;
					double val=0.0;
					if(Method_ML){
						//maximum likelihood estimator												
			           	double lnM=-1e10;
			           	if(M>0.0){
			           		lnM=Math.log(M);
			           		dIM/=M;
			           	}else if (M==0){
			           		dIM=-1e10;
			           	}
			           	val=M-I*lnM;
			        }else{
			       		//least squre estimtor
			       		val=dIM*dIM/2;			            	
			        }	
			        sum+=val;
			        // dM/dx0 = a*G0*dx/sigma2, so t*dx and t*dy are the offset terms; dM/da is G0
			        // and dM/db is 1.
			        double t=dIM*a*G0/sigma2;
			        g[0]+=dIM*G0;
					g[1]+=dIM;
					g[2]+=t*dx;
					g[3]+=t*dy;										
				}
			}
			return sum;
		}
		
		/**
		 * Value-only twin of the objective above, used by the line search; both must compute the
		 * same value so steps and gradients agree.
		 */
		double F_gaussian_fit(double[] pixels,int width,int height,int xc,int yc,int window_r,double sigma2,double[] v, boolean Method_ML) {
			double sum=0.0;
			double a=v[0];
			double b=v[1];
			double x0=v[2];
			double y0=v[3];
			for(int x=-window_r;x<=window_r;x++){
				for(int y=-window_r;y<=window_r;y++){					
					int i=y+yc;
					int j=x+xc;
					if(i<0||i>=height||j<0||j>=width) continue;
					double I=pixels[i*width+j];
					double dx=x*lattice - x0;
					double dy=y*lattice - y0;
					double G0=Math.exp(-(dx*dx+dy*dy)/sigma2/2.0);// a*G0+b
					double M=a*G0+b;
					double val=0.0;

					if(Method_ML){
						//maximum likelihood estimator												
			           	double lnM=-1e10;
			           	if(M>0.0){
			           		lnM=Math.log(M);
			           	}
			           	val=M-I*lnM;
			        }else{
			       		//least squre estimtor
			       		double dIM=M-I;
			       		val=dIM*dIM/2;				            					            	
			        }//Method_ML	
			        sum+=val;									
				}
			}
			return sum;
		}		
		
		/**
		 * Backtracking along d from x, starting at step 1 and halving until F drops below Fx. If
		 * the step passes below 1e-10 first, that last step, 2^-34 or about 5.8e-11, is returned,
		 * which callers treat as failure by their own 1e-10 test.
		 */
		double LineSearch_gaussian_fit(double[] pixels,int width,int height,int xc,int yc,int window_r,double sigma2,double[] x,double Fx,boolean Method_ML, double[] d){
			//backtracking: halve the step until the target function decreases
			int n=x.length;
			double[] x_new=new double[n];
			double t=1.0;
			boolean found=false;		
			double c1=1e-4;
			double c2=0.9;
			double e0=1e-10;
			while(!found)  {
				for(int i=0;i < n; i++){
					 x_new[i]=x[i]+t*d[i];
				}
				//Calclate target function F
				double Fx_new=F_gaussian_fit(pixels,width,height, xc,yc,window_r,sigma2,x_new, Method_ML);
				if(Fx_new < Fx) {
					found=true;
					 break;	
				}else{									
					t/=2;						
 					if(t < e0) {
						break;
					}					
				}
			}
			return t;
		}//LineSearch
		
		/**
		 * Constraint values that must stay >= 0: a, b, x0+l, l-x0, y0+l, l-y0; with x0=150 and
		 * l=200 the offset entries are 350 and 50.
		 */
		private double[] getCX(double[] x, double box_width){
			// design a unified method to calculate the CX
			double[] cx=new double[6];
			cx[0]=x[0];
			cx[1]=x[1];
			cx[2]=x[2]+box_width;
			cx[3]=box_width-x[2];
			cx[4]=x[3]+box_width;
			cx[5]=box_width-x[3];			
			return cx;
		}
		
		/**
		 * Gradient of constraint i from getCX in (a,b,x0,y0) order; the index order must match
		 * getCX.
		 */
		private double[] getCXGradient(int ithInEqua){
			double[] g={0.0,0.0,0.0,0.0};			
			if(ithInEqua<3){
				//ca>0 && cb>0 && ckx>0 
				g[ithInEqua]=1.0;
			}else if(ithInEqua==3){
				g[2]=-1.0;
			}else if(ithInEqua==4){
				g[3]=1.0;
			}else if(ithInEqua==5){
				g[3]=-1.0;
			}	
			return g;
		}
		
		// return m x n= m active selection &  n variables
		private double [][] active_set(double[] cx,double[] lamda_m,boolean[] active) {	
			// A constraint is active when its value is in [0, 1e-12) and its multiplier is not
			// negative; the gradients of active ones are returned as rows of an m x 4 matrix, or
			// null when none is active. A negative multiplier releases its constraint on the next
			// pass.
			int n=cx.length;
			double delta=1e-12;
			int m=0;
			for(int i=0;i<n;i++){
				active[i]=false;
				if(lamda_m[i]>=0 && cx[i]>=0 && cx[i] < delta) {					
					active[i]=true;										
				}
				if(active[i]){
					m++;
				}
			}
			if(m<1){
				return null;
			}					
			double [][] A=new double[m][4];
			int k=0;
			for(int i=0;i<n;i++){
				if(active[i]){
					A[k]=getCXGradient(i);
					k++;
				}
			}//i
			return A;
		}

		// BFGS update of the inverse Hessian approximation:
		// H=(I-s*y'/(y'*s))*H*(I-y*s'/(y'*s))+s*s'/(y'*s)
		void updata_H_BFGS(double[][] H,double[] s,double[] y){
			// Updates the inverse-Hessian approximation in place; y's divides every term, so it
			// must be non-zero, and H stays positive definite only while y's > 0.
			int n=4;			
			double yts=0.0;
			for(int i=0;i<n;i++){
				yts+=y[i]*s[i];
			}
			double [][] sy=new double[n][n];
			double [][] ys=new double[n][n];
			double [][] ss=new double[n][n];
			for(int i=0;i<n;i++){
				for(int j=0;j<n;j++){
					sy[i][j]=s[i]*y[j]/yts;
					ys[i][j]=y[i]*s[j]/yts;
					ss[i][j]=s[i]*s[j]/yts;
					if(i==j){
						sy[i][j]=1.0-sy[i][j];
						ys[i][j]=1.0-ys[i][j];
					}else{
						sy[i][j]=-sy[i][j];
						ys[i][j]=-ys[i][j];
					}
				}//j
			}//i
			double[][] H1=MatrixMul(sy,H);
			double[][] H2=MatrixMul(H1,ys);
			for(int i=0;i<n;i++){
				for(int j=0;j<n;j++){
					H[i][j]=H2[i][j]+ss[i][j];
				}
			}
		}
		
		/**
		 * KKT test: every multiplier is non-negative and each gradient component lies within 1e-6
		 * of N'*lamda_m. With all multipliers zero, as at the start, it reduces to |g_i| <= 1e-6
		 * for every i.
		 */
		private boolean optimalcondtion(double[][] N,double[] g,double[] lamda_m){
			int n=g.length;
			int m=lamda_m.length;
			// optimal when all multipliers are non-negative and g=N'*lamda_m
			double delta=1e-6;
			boolean satisfy=true;
			for(int j=0;j<m;j++){
				if(lamda_m[j] < 0){
					satisfy=false;
					break;
				}
			}
			if(satisfy){
				for(int i=0;i<n;i++){
					double t=0.0;
					for(int j=0;j<m;j++){
						t+=N[j][i]*lamda_m[j];
					}
					if(Math.abs(g[i]-t)>delta){
						satisfy=false;						
						break;
					}
				}//for i
			}
			return satisfy;
		}

		// projected step d=H*((A'*(A*H*A')^-1*A*H)*g-g), multipliers u=(A*H*A')^-1*A*H*g
		private double[] calc_step_projected_gradient(double[][] A,double[][] H,double[] g,double[] u){
	        int n=g.length;
			double[] d=new double[n];
	        if(A != null){
				int m=A.length;// m x n
				double[][] At=MatrixTans(A);//n x m
		        double[][] AH=MatrixMul(A,H);
		        double[][] AHAt=MatrixMul(AH,At);//m x m
		        double[][] InverseAHAt=new double[m][m];
		        InverseMatrix(AHAt,InverseAHAt,m);
		        double[][] AtI=MatrixMul(At,InverseAHAt);//n x m
		
		        double[][] AtIA=MatrixMul(AtI,A);//n x n
		        double[][] AtIAH=MatrixMul(AtIA,H);
		        double[][] IA=MatrixMul(InverseAHAt,A);// m x n
		        double[][] IAH=MatrixMul(IA,H);//m x n
				double[] t=new double[n];
				for(int i=0;i<n;i++) {
					t[i]=0;
					for(int j=0;j<n;j++){
						t[i]+=AtIAH[i][j]*g[j];
					}
					t[i]-=g[i];
				}
				for(int i=0;i<n;i++) {
					d[i]=0;
					for(int j=0;j<n;j++){
						d[i]+=H[i][j]*t[j];
					}					
				}
				for(int i=0;i<m;i++) {
					u[i]=0;
					for(int j=0;j<n;j++){
						u[i]+=IAH[i][j]*g[j];
					}
				}
	        }else{
	        	for(int i=0;i<n;i++) {
					d[i]=0;
					for(int j=0;j<n;j++){
						d[i]+=-H[i][j]*g[j];
					}					
				}	        	
	        }		
			return d;
		}
		
		/**
		 * Minimizes the Gaussian objective from x, in place, by Rosen's projected gradient with
		 * BFGS updates, for up to 1000 passes, using l = 2*lattice nm as the offset bound. Each
		 * pass sets multipliers from the active set, backtracks, caps the step at the nearest
		 * inactive constraint and moves. Returns true when at least one step was taken and every
		 * constraint value ends at least 1, so a or b below 1 also fails.
		 */
		private boolean projected_gradient_gaussian_fit(double[] pixels,int width,int height,int xc,int yc,int window_r,double sigma2,double[] x, boolean Method_ML) {
			//Rosen's projected gradient method
			int n=4;//4 variables
			int kmax=1000;
			double e1=1e-9;
			double e2=1e-10;
            // constraints: a>=0, b>=0, -l<=x0<=l, -l<=y0<=l
            double l=lattice*2.0f;            
            int m=6;
			//gradients of the constraints
			double [][] N=new double[m][n];
			for(int im=0;im<m;im++) {
				N[im]=getCXGradient(im);
			}
			double[] xnew=new double[n];//for each iteration
			double[][] H=IdentityMatrix(n);//[[1,0,0,0],[0,1,0,0],[0,0,1,0],[0,0,0,1]];
			double[] g=new double[n];
			double[] gnew=new double[n];			
			double[] ss=new double[n];//(n 1)
			double[] yy=new double[n];
			boolean[] active={false,false,false,false,false,false};
			double[] lamda_m={0.0,0.0,0.0,0.0,0.0,0.0};
			// The start value and gradient are computed together; later passes reuse the gradient
			// returned with each accepted point.
			double Fx=F_gaussian_fit(pixels,width,height,xc,yc,window_r,sigma2,x, g,Method_ML);
			boolean found=false;
			boolean optimized=false;
			double s=0.0;
			int k=0;//general non-linear optimization problem need early stopping.
			if(debug){
				IJ.log("start new searching...Method_ML="+Method_ML);
			}
			while(!found && k<kmax) {
				k++;
				if(optimalcondtion(N,g,lamda_m)){
					found=true;
					continue;
				}
				//--calculate lamda_m--				
				double[] cx=getCX(x,l);//ca,cb,kx0,k(0-1),ky0,k(0-1)			
				double[][] A=active_set(cx,lamda_m,active);//gradiention matrix for active set
				double[] u=new double[m];    //mx1                  
		        // Multipliers from u are scattered back to their constraint indices so
		        // optimalcondtion and active_set read them on the next pass.
		        double[] d=calc_step_projected_gradient(A,H,g,u);
		        int counter=0;
		        for(int i=0;i<m;i++) {
		        	if(active[i]) {
		        		lamda_m[i]=u[counter];
		        		counter++;
		        	}else{
		        		lamda_m[i]=0.0;
		        	}
		        }
				s=LineSearch_gaussian_fit(pixels,width,height,xc,yc,window_r,sigma2, x,Fx, Method_ML, d);	
				// limit the step so that no inactive constraint is violated
				for(int i=0;i<m;i++) {
					if(false == active[i]) {
						double[] gcx=getCXGradient(i);
						double gcxd=0.0;
						for(int j=0;j<n;j++) {
        					gcxd+=gcx[j]*d[j];
        				}
						if(gcxd<0) {
							s=Math.min(s,-cx[i]/gcxd);
						}				
					}
				}//for i				
				if(debug){
					IJ.log("estimate a="+x[0]+",b="+x[1]+" x0="+x[2]+" y0="+x[3]+" s="+s);
				}
				//early stop for low gain
				if(s < e2){
					if(debug){
						IJ.log("faild because line search!");
					}
					break;
				}				
				// Reached only with s >= 1e-10; a smaller step has already ended the loop with x
				// at the last accepted point.
				for(int i=0;i<n;i++) {
					xnew[i]=x[i]+s*d[i];
				}	
				// check
				Fx=F_gaussian_fit(pixels,width,height,xc,yc,window_r,sigma2, xnew,gnew, Method_ML);				
				// The step and gradient change feed the BFGS update; x and g advance together so
				// they always describe the same point.
				for(int i=0;i<n;i++) {
					ss[i]=xnew[i]-x[i];//(n 1)
					yy[i]=gnew[i]-g[i];
					x[i]=xnew[i];
					g[i]=gnew[i];
				}
				updata_H_BFGS(H,ss,yy);
				optimized=true;
			}//while(~found)			 
			//return result when success
			if(optimized) {
				//reject results that stop on the edge of the constraints
				boolean stopOntheEdge=false;
        		double [] cx=getCX(x,l);
        		for(int i=0;i<m;i++) {
        			if(cx[i] < (1.0)){
        				stopOntheEdge=true;
        				break;
        			}
        		}
        		if(stopOntheEdge){
        			optimized=false;
        			if(debug){
						IJ.log("faild because stop on the Edge!");
					}	
        		}
        	}//find
        	return optimized;
		}//projected_gradient_gaussian_fit
		
		/**
		 * BFGS update of the Hessian approximation itself, not its inverse: B - B*s*s'*B/(s'Bs) +
		 * y*y'/(y's), in place. calc_step_reduced_gradient inverts Z'BZ, so it needs this form;
		 * s'Bs and y's must be non-zero.
		 */
		void updata_Hession(double[][] H,double[] s,double[] y){
  			//y[k]=∇f(x[k+1])−∇f(x[k])
  			//B[k+1]=B[k]−(B[k]*s[k]*s[k]'*B[k]')/(s[k]'*B[k]*s[k])+(y[k]*y[k]')/(y[k]'*s[k])
  			//s[k]   = x[k+1]−x[k]
			int n=4;
			double []Hs=new double[n];
			double stHs=0.0;
			double yts=0.0;
			for(int i=0;i<n;i++){
				Hs[i]=0.0;
				double stHi=0.0;
				for(int j=0;j<n;j++) {
					Hs[i]+=H[i][j]*s[j];
					stHi+=s[j]*H[j][i];
				}
				stHs+=stHi*s[i];				
				yts+=y[i]*s[i];
			}
			double [][] Hsst=new double[n][n];
			double [][] yyt=new double[n][n];
			for(int i=0;i<n;i++) {
				for(int j=0;j<n;j++){
					Hsst[i][j]=Hs[i]*s[j];
					yyt[i][j]=y[i]*y[j];
				}
			}
			double[][] HsstH=new double[n][n];
			for(int i=0;i<n;i++){
				for(int j=0;j<n;j++){
					HsstH[i][j]=0.0;
					for(int k=0;k<n;k++){
						HsstH[i][j]+=Hsst[i][k]*H[k][j];
					}
				}
			}
			for(int i=0;i<n;i++)
				for(int j=0;j<n;j++)
					H[i][j]=H[i][j]-HsstH[i][j]/stHs+yyt[i][j]/yts;
		}

         //return n x m matrix whose columns are the unit vectors of the m non-active variables
		private double [][] active_set(double[] x,double[] g,double[] lower,double[] upper,boolean[] active) {			
			// A variable is fixed when it lies within 1e-12 of a bound and its gradient pushes
			// outward, positive at the lower bound or negative at the upper. Returns a 4 x m
			// matrix whose columns are unit vectors of the m free variables, or null when all are
			// fixed; a=0 with g[0]>0 gives columns for b, x0 and y0.
			int n=g.length;
			double delta=1e-12;
			int m=0;
			for(int i=0;i<n;i++){
				active[i]=false;
				if(g[i]>0 && Math.abs(x[i]-lower[i])<delta) {
					active[i]=true;
				}else if(g[i]<0 && Math.abs(x[i]-upper[i])<delta) {
					active[i]=true;					
				}
				if(false == active[i]){//non-active
					m++;
				}
			}//for
			if(m<1){
				return null;
			}			
			double [][] Z1=new double[n][n];
			for(int i=0;i<n;i++){
				for(int j=0;j<n;j++){
					Z1[i][j]=(i==j)?1.0:0.0;
				}
			}
			double [][] Zs=new double[n][m];// nxm matrix
			int k=0;
			for(int i=0;i<n;i++){
				if(false == active[i]){//non-active
					for(int j=0;j<n;j++){
						Zs[j][k]=Z1[j][i];
					}
					k++;
				}
			}//i
			return Zs;
			
		}
		// reduced step d=-Z*(Z'*H*Z)^-1*Z'*g
		private double[] calc_step_reduced_gradient(double[][] Z,double[][] H,double[] Ztg){
	        // Here m is Z's row count, 4, and n the number of free variables; the step is zero in
	        // fixed variables, so they stay on their bounds.
	        int m=Z.length;
	        int n=Z[0].length;
	        double[][] Zt=MatrixTans(Z);
	        double[][] ZtH=MatrixMul(Zt,H);
	        double[][] ZtHZ=MatrixMul(ZtH,Z);
	        double[][] InverseZ=new double[n][n];
	        InverseMatrix(ZtHZ,InverseZ,n);
			double[] z=new double[n];
			for(int i=0;i<n;i++){
				z[i]=0;
				for(int j=0;j<n;j++){
					z[i]+=-InverseZ[i][j]*Ztg[j];
				}				
			}
			double[] d=new double[m];
			for(int i=0;i<m;i++){
				d[i]=0;
				for(int j=0;j<n;j++){
					d[i]+=Z[i][j]*z[j];
				}
			}						
			return d;
		}

		 // reduced gradient method
		private boolean reduced_gradient_gaussian_fit(double[] pixels,int width,int height,int xc,int yc,int window_r,double sigma2,double[] x,boolean Method_ML) {
			// Box-bounded minimization of the Gaussian objective: each pass fixes variables
			// pressed against a bound, takes a reduced quasi-Newton step in the rest, backtracks
			// and caps the step at the nearest bound. It stops when all are fixed or the squared
			// reduced gradient is below 1e-9, and returns true only after such convergence with
			// every variable at least 1 from each bound.
			int n=4;//4 variables
			int kmax=1000;
			double e1=1e-9;
			double e2=1e-10;
            // bounds: a>=0, b>=0, -l<=x0<=l, -l<=y0<=l
            double l=lattice*2.0f;
       		double inf=1e20;       		
       		double [] lower={0.0,0.0,-l,-l};//a,b,x0,y0
       		double [] upper={inf,inf,l,l};	        
			double[] xnew=new double[n];//for each iteration 4x1
					
			double[][] H=IdentityMatrix(n);//[[1,0,0,0],[0,1,0,0],[0,0,1,0],[0,0,0,1]];
			double[] g=new double[n];
			double[] gnew=new double[n];			
			double[] ss=new double[n];//(n 1)
			double[] yy=new double[n];
			boolean[] active={false,false,false,false};			
			double[] Ztg;
			double[] d;		
			double[][] Z1;		
			double Fx=F_gaussian_fit(pixels,width,height,xc,yc,window_r,sigma2,x, g,Method_ML);
			boolean found=false;			
			double s=0.0;
			int k=0;//general non-linear optimization problem need early stopping.
			if(debug){
				IJ.log("start new searching...Method_ML="+Method_ML);
			}
			while(!found && k<kmax) {
				k++;
				Z1=active_set(x,g, lower, upper,active);
				if(Z1 == null){
					found=true;
					continue;
				}								
				// Z'g keeps only the free components of the gradient.
				Ztg=MatrixMulTrans(Z1,g);
				double zgabs=getAbs(Ztg,Ztg.length);
				if(zgabs<e1) {					
					found=true;
					continue;
				}else {
					d=calc_step_reduced_gradient(Z1,H,Ztg);
	                // line search x(k+1)=x(k)+s*d
					s=LineSearch_gaussian_fit(pixels,width,height,xc,yc,window_r,sigma2, x,Fx, Method_ML, d);	
					// Bound ratio test: with x0=150, upper bound 200 and d[2]=100, s is capped at
					// 0.5; a and b have upper bound 1e20, so in practice only their lower bound
					// caps.
					for(int i=0;i<n;i++) {
						if(false == active[i]) {
		            		if( d[i]>0 ) {
		           			//x[i]>=upper[i]
		            		s=Math.min(s,(upper[i]-x[i])/d[i]);
		            		}else if(d[i] < 0) {
		            		//x[i]<=lower[i]
		           			s=Math.min(s,(lower[i]-x[i])/d[i]);
		            		}
		            	}
					}//for i
					//take as many steps as possible until an inactive constraint is encluntered.
				}
				if(debug){
					IJ.log("estimate a="+x[0]+",b="+x[1]+" x0="+x[2]+" y0="+x[3]+" s="+s);
				}
				//early stop for low gain
				if(s < e2){
					if(debug){
						IJ.log("faild because line search!");
					}
					break;
				}
				// 1) get new xnew
				for(int i=0;i<n;i++) {
					xnew[i]=x[i]+s*d[i];
				}
				// 2) check goodness
				Fx=F_gaussian_fit(pixels,width,height,xc,yc,window_r,sigma2, xnew,gnew, Method_ML);				
				for(int i=0;i<n;i++) {
					ss[i]=xnew[i]-x[i];//(n 1)
					yy[i]=gnew[i]-g[i];
					x[i]=xnew[i];
					g[i]=gnew[i];
				}
				updata_Hession(H,ss,yy);
			}//while(~found)
			if(found) {
				//reject results that stop on the edge of the bounds
				boolean stopOntheEdge=false;
				// The tolerance is in each variable's own unit: 1 for a and b, 1 nm for the
				// offsets.
				double tolerance=1.0;
        		for(int i=0;i<n;i++) {
        			if(Math.abs(x[i]-lower[i])<tolerance || Math.abs(x[i]-upper[i])<tolerance){
        				stopOntheEdge=true;
        				break;
        			}
        		}
        		if(stopOntheEdge){
        			found=false;
        			if(debug){
						IJ.log("faild because stop on the Edge!");
					}	
        		}
        	}//find
        	return found;

		}//end reduced gradiant
		
		/**
		 * Runs the projected-gradient Gaussian fit on a copy of para with the estimator chosen by
		 * method_on, and on failure retries from the original para with the other one. para is
		 * overwritten only on success, so a caller's guess survives a failed fit; called with
		 * false, least squares comes first.
		 */
		boolean estimate_gaussian_fit(int xc,int yc, double[] pixels,int width,int height,int kernel_w,double gauss_sigma, double[] para,boolean method_on){
			// kernel_w 7 gives radius 3, a 7x7 window.
			int window_r=kernel_w/2;//odd,center
			double gauss_sigma2=gauss_sigma*gauss_sigma;			
			//para={a,b,x0,y0};
			int para_len=para.length;
			double[] new_para=new double[para_len];
			for(int i=0;i<para_len;i++){
				new_para[i]=para[i];
			}
			boolean suc=projected_gradient_gaussian_fit(pixels,width,height,xc,yc,window_r,gauss_sigma2,new_para, method_on);
			if(!suc){
				if(debug){
					IJ.log("Try another method...");
				}
				//try another method
				for(int i=0;i<para_len;i++){
					new_para[i]=para[i];
				}
				suc= projected_gradient_gaussian_fit(pixels,width,height,xc,yc,window_r,gauss_sigma2,new_para, !method_on);			
			}
			if(suc) {
				for(int i=0;i<para_len;i++){
					para[i]=new_para[i];
				}
			}
			return suc;
		}
		
		/**
		 * Builds the template for an nm shift (xs,ys) by bilinear interpolation between the four
		 * nearest grid templates, indexed x + 51*y as in first_gauss_MR. The grid coordinate is
		 * shift/super_lattice + 25: 10 nm with a 2 nm step gives 30, so slices 30 and 31 get
		 * weights 1 and 0. Neighbors off the grid contribute zeros; slices must be square and
		 * 32-bit, since the copy is cast to float[].
		 */
		double[] interpolation(double xs,double ys) {
			int NUM_XY_ITER=51;
			int NUM_R_ITER=NUM_XY_ITER/2;
			double x=xs/super_lattice+NUM_R_ITER;
			double y=ys/super_lattice+NUM_R_ITER;
			int ix1=(int)Math.floor(x);
			int ix2=ix1+1;
			int iy1=(int)Math.floor(y);
			int iy2=iy1+1;
			int w=beadPSFs_s.getWidth();
			int size=w*w;
			float [] I11=new float[size];
			float [] I12=new float[size];
			float [] I21=new float[size];
			float [] I22=new float[size];
			for(int p=0;p<size;p++){
				I11[p]=0.0f;
				I12[p]=0.0f;
				I21[p]=0.0f;
				I22[p]=0.0f;
			}
			if(ix1 >=0 && ix1 < NUM_XY_ITER && iy1 >=0 && iy1 < NUM_XY_ITER ){
				int s=ix1+iy1*NUM_XY_ITER;
				// Stack slices are numbered from 1, hence s+1.
				ImageProcessor ip=beadPSFs_s.getProcessor(s+1);
				I11=(float [])ip.getPixelsCopy();
			}
			if(ix1 >=0 && ix1 < NUM_XY_ITER && iy2 >=0 && iy2 < NUM_XY_ITER ){
				int s=ix1+iy2*NUM_XY_ITER;
				ImageProcessor ip=beadPSFs_s.getProcessor(s+1);
				I12=(float [])ip.getPixelsCopy();
			}
			if(ix2 >=0 && ix2 < NUM_XY_ITER && iy1 >=0 && iy1 < NUM_XY_ITER ){
				int s=ix2+iy1*NUM_XY_ITER;
				ImageProcessor ip=beadPSFs_s.getProcessor(s+1);
				I21=(float [])ip.getPixelsCopy();
			}
			if(ix2 >=0 && ix2 < NUM_XY_ITER && iy2 >=0 && iy2 < NUM_XY_ITER ){
				int s=ix2+iy2*NUM_XY_ITER;
				ImageProcessor ip=beadPSFs_s.getProcessor(s+1);
				I22=(float [])ip.getPixelsCopy();
			}
			double[] result=new double[size];
			//Bilinear interpolation		
			for(int p=0;p<size;p++){
				// f(x,y2)=(x2-x)/(x2-x1)*f(x1,y2)+(x-x1)/(x2-x1)*f(x2,y2)
				// f(x,y1)=(x2-x)/(x2-x1)*f(x1,y1)+(x-x1)/(x2-x1)*f(x2,y1)
				// f(x,y)=(y2-y)/(y2-y1)*f(x,y1)+(y-y1)/(y2-y1)*f(x,y2)				
				double v11=I11[p];// the sequence is important
				double v12=I12[p];
				double v21=I21[p];
				double v22=I22[p];
				// The weights ix2-x and x-ix1 sum to 1 because neighboring grid points are one
				// step apart.
				double v1=(ix2-x)*v11+(x-ix1)*v21;
				double v2=(ix2-x)*v12+(x-ix1)*v22;
				double v=(iy2-y)*v1+(y-iy1)*v2;
				result[p]=v;
			}//for p
			return result;
		}//interpolation
		
		/**
		 * Objective for M = a*T + b, with T a template. The offset becomes an absolute nm
		 * position, which is snapped to the nearest pixel; the remainder selects the interpolated
		 * template, placed one snapped step from the window center. With lattice 100, xc=10 and
		 * x0=130 give 1130 nm, nxc=11, remainder 30 nm and dxc=1. Window pixels beyond the
		 * template see only b.
		 */
		double F_secant(double[] pixels,int width,int height,int xc,int yc,int window_r,double[] v, boolean Method_ML) {
			double sum=0.0;
			double a=v[0];
			double b=v[1];
			double x0=v[2];
			double y0=v[3];
			double mlx=x0+xc*lattice;
			double mly=y0+yc*lattice;
			// floor(v+0.5) rounds to the nearest pixel, halves upward, so the remainder lies in
			// [-lattice/2, lattice/2).
			int nxc=(int)Math.floor(mlx / lattice +0.5);
			int nyc=(int)Math.floor(mly / lattice +0.5);
			double nx0=mlx-nxc*lattice;
			double ny0=mly-nyc*lattice;
			double []IM=interpolation(nx0,ny0);
			int bead_w=beadPSFs_s.getWidth();
			int bead_ir=bead_w/2;//center
			int dxc=nxc-xc;
			int dyc=nyc-yc;
			for(int x=-window_r;x<=window_r;x++){
				for(int y=-window_r;y<=window_r;y++){					
					int i=y+yc;
					int j=x+xc;
					// Template row and column for window pixel (x,y): the template center sits on
					// the snapped pixel, which is dxc, dyc from the window center.
					int ii=y+bead_ir-dyc;
					int jj=x+bead_ir-dxc;
					double M=b;
					if(ii >=0 && ii<bead_w && jj>=0 && jj<bead_w) {
						M=a*IM[ii*bead_w+jj]+b;
					}
					if(i<0||i>=height||j<0||j>=width) continue;
					double I=pixels[i*width+j];
					if(Method_ML){
						//maximum likelihood estimator												
			           	double lnM=-1e6;
			           	if(M>0.0){
			           		lnM=Math.log(M);
			           	}			           	
			           	sum+=M-I*lnM;			
			        }else{
			       		//least squre estimtor				             		
			       		double err=M-I;
			       		sum+=err*err/2;			            	
			        }	
				}
			}
			return sum;
		}//F_secant
		
		/**
		 * Forward-difference gradient with step 1e-4 per parameter, reusing Fx as the base value;
		 * it costs four extra objective evaluations, each with its own interpolation.
		 */
		double[] gradiant(double[] pixels,int width,int height,int xc,int yc,int window_r,double[] x,double Fx,boolean Method_ML) {
			// forward difference gradient
			double delta=1e-4;
			double[] f=new double[4];
			double[] xnew=new double[4];//for each iteration 4x1
			for(int i=0;i<4;i++)
			{
				for(int j=0;j<4;j++)
				{
					xnew[j]=(i==j)?(x[j]+delta):x[j];				
				}
				double Fxnew=F_secant(pixels,width,height,xc,yc,window_r,xnew, Method_ML);
				f[i]=(Fxnew-Fx)/delta;
			}
			return f;
		}
		
		double[] gradiant(double[] pixels,int width,int height,int xc,int yc,int window_r,double[] x,boolean Method_ML) {
			double Fx=F_secant(pixels,width,height,xc,yc,window_r,x, Method_ML);
			double[] f=gradiant(pixels,width,height,xc,yc,window_r,x,Fx, Method_ML);
			return f;
		}
		
		/**
		 * Same backtracking as LineSearch_gaussian_fit, but on the template objective.
		 */
		double LineSearch(double[] pixels,int width,int height,int xc,int yc,int window_r,double[] x,double Fx,boolean Method_ML, double[] d){
			//backtracking: halve the step until the target function decreases
			int n=x.length;
			double[] x_new=new double[n];
			double t=1.0;
			boolean found=false;		
			double c1=1e-4;
			double c2=0.9;
			double e0=1e-10;
			while(!found)  {
				for(int i=0;i < n; i++){
					 x_new[i]=x[i]+t*d[i];
				}
				//Calclate target function F
				double Fx_new=F_secant(pixels,width,height, xc,yc,window_r,x_new,Method_ML);
				if(Fx_new < Fx) {
					found=true;
					 break;	
				}else{									
					t/=2;						
 					if(t < e0) {
						break;
					}					
				}
			}
			return t;
		}//LineSearch
		
		/**
		 * Same box-bounded scheme as reduced_gradient_gaussian_fit, but on the template objective
		 * with numerical gradients. Returns true when at least one step was taken and every
		 * variable ends at least 5 from each bound, also after a failed line search or the pass
		 * limit; a start that already meets the stop test takes no step and returns false.
		 */
		private boolean reduced_gradient(double[] pixels,int width,int height,int xc,int yc,int window_r,double[] x,boolean Method_ML) {
			int n=4;//4 variables
			int kmax=1000;
			double e1=1e-9;
			double e2=1e-10;
            // bounds: a>=0, b>=0, -l<=x0<=l, -l<=y0<=l
            double l=lattice*2.0f;
       		double inf=1e20;       		
       		double [] lower={0,0,-l,-l};//a,b,x0,y0
       		double [] upper={inf,inf,l,l};	        
			double[] xnew=new double[n];//for each iteration 4x1
					
			double[][] H=IdentityMatrix(n);//[[1,0,0,0],[0,1,0,0],[0,0,1,0],[0,0,0,1]];
			double[] g=new double[n];
			double[] gnew=new double[n];			
			double[] ss=new double[n];//(n 1)
			double[] yy=new double[n];
			boolean[] active={false,false,false,false};			
			double[] Ztg;
			double[] d;		
			double[][] Z1;		
			double Fx=F_secant(pixels,width,height,xc,yc,window_r,x, Method_ML);
			// The starting gradient comes from finite differences around the start point.
			g=gradiant(pixels,width,height,xc,yc,window_r,x,Fx, Method_ML);			
			boolean found=false;
			boolean optimized=false;
			double s=0.0;
			int k=0;//general non-linear optimization problem need early stopping.
			if(debug){
				IJ.log("start new searching...Method_ML="+Method_ML);
			}
			while(!found && k<kmax) {
				k++;
				Z1=active_set(x,g, lower, upper,active);
				if(Z1 == null){
					found=true;
					continue;
				}								
				Ztg=MatrixMulTrans(Z1,g);
				double zgabs=getAbs(Ztg,Ztg.length);
				if(zgabs<e1) {					
					found=true;
					continue;
				}else {
					d=calc_step_reduced_gradient(Z1,H,Ztg);
	                // line search x(k+1)=x(k)+s*d
					s=LineSearch(pixels,width,height,xc,yc,window_r, x,Fx, Method_ML, d);	
					for(int i=0;i<n;i++) {
						if(false == active[i]) {
		            		if( d[i]>0 ) {
		           			//x[i]>=upper[i]
		            		s=Math.min(s,(upper[i]-x[i])/d[i]);
		            		}else if(d[i] < 0) {
		            		//x[i]<=lower[i]
		           			s=Math.min(s,(lower[i]-x[i])/d[i]);
		            		}
		            	}
					}//for i
					//take as many steps as possible until an inactive constraint is encluntered.
				}
				if(debug){
					IJ.log("estimate a="+x[0]+",b="+x[1]+" x0="+x[2]+" y0="+x[3]+" s="+s);
				}
				//early stop for low gain
				if(s < e2){
					if(debug){
						IJ.log("faild because line search!");
					}
					break;
				}
				// 1) get new xnew
				for(int i=0;i<n;i++) {
					xnew[i]=x[i]+s*d[i];
				}
				// 2) check goodness
				Fx=F_secant(pixels,width,height,xc,yc,window_r,xnew, Method_ML);
				gnew=gradiant(pixels,width,height,xc,yc,window_r,xnew,Fx, Method_ML);				
				for(int i=0;i<n;i++) {
					ss[i]=xnew[i]-x[i];//(n 1)
					yy[i]=gnew[i]-g[i];
					x[i]=xnew[i];
					g[i]=gnew[i];
				}
				updata_Hession(H,ss,yy);
				optimized=true;
			}//while(~found)
			if(optimized) {
				//reject results that stop on the edge of the bounds
				boolean stopOntheEdge=false;
				// Looser than the Gaussian fit's 1: results within 5 of any bound, e.g. within 5
				// nm of the offset limits, are rejected.
				double tolerance=5.0;
        		for(int i=0;i<n;i++) {
        			if(Math.abs(x[i]-lower[i])<tolerance || Math.abs(x[i]-upper[i])<tolerance){
        				stopOntheEdge=true;
        				break;
        			}
        		}
        		if(stopOntheEdge){
        			optimized=false;
        			if(debug){
						IJ.log("faild because stop on the Edge!");
					}	
        		}
        	}//find
        	return optimized;
		}//end reduced gradiant
		
		/**
		 * Rosen's projected-gradient counterpart for the template objective; it returns true only
		 * when the KKT test was met, and rejects values within 5 of any constraint edge.
		 */
		private boolean projected_gradient(double[] pixels,int width,int height,int xc,int yc,int window_r,double[] x, boolean Method_ML) {
			//Rosen's projected gradient method
			int n=4;//4 variables
			int kmax=1000;
			double e1=1e-9;
			double e2=1e-10;
            // constraints: a>=0, b>=0, -l<=x0<=l, -l<=y0<=l
            double l=lattice*2.0f;            
            int m=6;
			//gradients of the constraints
			double [][] N=new double[m][n];
			for(int im=0;im<m;im++) {
				N[im]=getCXGradient(im);
			}
			double[] xnew=new double[n];//for each iteration
			double[][] H=IdentityMatrix(n);//[[1,0,0,0],[0,1,0,0],[0,0,1,0],[0,0,0,1]];
			double[] g=new double[n];
			double[] gnew=new double[n];			
			double[] ss=new double[n];//(n 1)
			double[] yy=new double[n];
			boolean[] active={false,false,false,false,false,false};
			double[] lamda_m={0.0,0.0,0.0,0.0,0.0,0.0};
			double Fx=F_secant(pixels,width,height,xc,yc,window_r,x, Method_ML);
			g=gradiant(pixels,width,height,xc,yc,window_r,x,Fx, Method_ML);			
			boolean found=false;			
			double s=0.0;
			int k=0;//general non-linear optimization problem need early stopping.
			if(debug){
				IJ.log("start new searching...Method_ML="+Method_ML);
			}
			while(!found && k<kmax) {
				k++;
				if(optimalcondtion(N,g,lamda_m)){
					found=true;
					continue;
				}
				//--calculate lamda_m--				
				double[] cx=getCX(x,l);//ca,cb,kx0,k(0-1),ky0,k(0-1)			
				double[][] A=active_set(cx,lamda_m,active);//gradiention matrix for active set
				double[] u=new double[m];    //mx1                  
		        double[] d=calc_step_projected_gradient(A,H,g,u);
		        int counter=0;
		        for(int i=0;i<m;i++) {
		        	if(active[i]) {
		        		lamda_m[i]=u[counter];
		        		counter++;
		        	}else{
		        		lamda_m[i]=0.0;
		        	}
		        }
				s=LineSearch(pixels,width,height,xc,yc,window_r, x,Fx, Method_ML, d);	
				// limit the step so that no inactive constraint is violated
				for(int i=0;i<m;i++) {
					if(false == active[i]) {
						double[] gcx=getCXGradient(i);
						double gcxd=0.0;
						for(int j=0;j<n;j++) {
        					gcxd+=gcx[j]*d[j];
        				}
						if(gcxd<0) {
							s=Math.min(s,-cx[i]/gcxd);
						}				
					}
				}//for i				
				if(debug){
					IJ.log("estimate a="+x[0]+",b="+x[1]+" x0="+x[2]+" y0="+x[3]+" s="+s);
				}
				//early stop for low gain
				if(s < e2){
					if(debug){
						IJ.log("faild because line search!");
					}
					break;
				}
				// 1) get new xnew
				for(int i=0;i<n;i++) {
					xnew[i]=x[i]+s*d[i];
				}
				// 2) check goodness
				Fx=F_secant(pixels,width,height,xc,yc,window_r,xnew, Method_ML);
				gnew=gradiant(pixels,width,height,xc,yc,window_r,xnew,Fx, Method_ML);				
				for(int i=0;i<n;i++) {
					ss[i]=xnew[i]-x[i];//(n 1)
					yy[i]=gnew[i]-g[i];
					x[i]=xnew[i];
					g[i]=gnew[i];
				}
				updata_H_BFGS(H,ss,yy);
			}//while(~found)
			if(found) {
				//reject results that stop on the edge of the constraints
				boolean stopOntheEdge=false;
        		double [] cx=getCX(x,l);
        		double tolerance=5.0;
        		for(int i=0;i<m;i++) {
        			if(cx[i] < tolerance){
        				stopOntheEdge=true;
        				break;
        			}
        		}
        		if(stopOntheEdge){
        			found=false;
        			if(debug){
						IJ.log("faild because stop on the Edge!");
					}	
        		}
        	}//find
			return found;			
		}//projected_gradient
		
		/**
		 * Template-fit entry point: reduced_gradient with the chosen estimator, then with the
		 * other estimator from the original para on failure; para changes only on success.
		 */
		boolean estimate_secant(int xc,int yc, double[] pixels,int width,int height,int kernel_w,double[] para,boolean method_on){
			int window_r=kernel_w/2;//odd,center			
			//para={a,b,x0,y0};
			int para_len=para.length;
			double[] new_para=new double[para_len];
			for(int i=0;i<para_len;i++){
				new_para[i]=para[i];
			}			
			boolean suc=reduced_gradient(pixels,width,height,xc,yc,window_r,new_para, method_on);			
			if(!suc){
				if(debug){
					IJ.log("Try another method...");
				}
				//try another method
				for(int i=0;i<para_len;i++){
					new_para[i]=para[i];
				}
				suc= reduced_gradient(pixels,width,height,xc,yc,window_r,new_para, !method_on);			
			}
			if(suc) {
				for(int i=0;i<para_len;i++){
					para[i]=new_para[i];
				}
			}
			return suc;
		}
	} // End of estimator	
 	
} // EOF
