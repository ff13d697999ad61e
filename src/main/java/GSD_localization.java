/*
 * Finds single fluorophores in a 16-bit ImageJ time series and records where emitters newly appear
 * from one frame to the next. run reopens the settings dialog until its checks pass, and can load
 * a native GPU fitter through JNA. It then localizes each frame of the one selected channel.
 * detection fits an Airy kernel at every pixel, local_maxima picks peaks, and localization refines
 * each peak with the constrained Gaussian fit of the inner Estmator class. check_GSD compares each
 * frame with the previous one and keeps only localizations with no earlier one inside the catch
 * radius; these are written to a binary and a text file and counted into a zoomed histogram image.
 * Settings, kernels, ROI bounds and output streams live in fields that showDialog and run fill
 * before the per-frame methods read them.
 */
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import fiji.util.gui.GenericDialogPlus;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;

/**
 * Most fields below are shared state. showDialog fills the user settings and opens the output
 * streams. run derives the ROI bounds, kernel and catch offsets from them. The per-frame methods
 * then read these values.
 */
public class GSD_localization implements PlugIn {
	
	    /**
	     * Class-path folder from which copyFile extracts the native libraries; run joins it with
	     * librayfname and cudafname64.
	     */
	    protected static final String resoucefolder="/GSD_library/";
	    protected static final String libray_name="MinimumErrorGPUGSD";
	    protected static final String librayfnameMacOSX="lib"+libray_name+".dylib";
	    protected static final String cudafname64MacOSX="libcudart.dylib";
	 
	   /**
	    * Not final: on MacOSX run replaces it before the interface below is first touched, because
	    * the JNA load reads this field when MinimumErrorGPUDLL is initialized.
	    */
	   protected static String librayfname=libray_name+".dll";
	   protected static String cudafname64="cudart64_40_17.dll";
	    
	   /**
	    * JNA binding to the native fitter. INSTANCE is created when the interface is first
	    * initialized, which happens when run first reads it. So librayfname and the search path
	    * must be set before then. Once loaded, the instance stays for later runs in the same JVM.
	    */
	   private interface MinimumErrorGPUDLL extends Library {
		   MinimumErrorGPUDLL   INSTANCE = Native.loadLibrary(librayfname, MinimumErrorGPUDLL.class);
		    
		   /**
		    * detection calls this with the same arguments as MinimumErrorCPU and afterwards reads
		    * imagef back as the per-pixel error map, with amp_map and offset_map as the fitted
		    * amplitude and offset.
		    */
		   void MinimumErrorGPU(float imagef[],/*output*/float amp_map[], /*output*/float offset_map[], int img_width, int img_height, 
	                float psf[], int psf_dx[], int psf_dy[], int psf_size, int psf_halfw);
		   /**
		    * run treats a value above zero as the compute capability and anything else, NaN
		    * included, as an error code.
		    */
		   float checkGPU();
	   }
	   /**
	    * Stays null unless the GPU option was chosen and the libraries loaded; detection
	    * dereferences it only when gpu_on is true.
	    */
	   MinimumErrorGPUDLL gpu_instance = null;

	    
	    /**
	     * Side of the square grid make_PSF searches: 13 gives a half width of 6 pixels and at most
	     * 169 kernel entries. MinimumErrorCPU skips a 6-pixel border where the grid would leave
	     * the image.
	     */
	    private final int kernel_w_detect = 13;
	    /**
	     * Kernel values and their x/y pixel offsets, filled by make_PSF; only the first
	     * kernel_psf_size entries hold data.
	     */
	    private float[] kernel;
	    private int[] kernel_dx;
	    private int[] kernel_dy;
	   private int kernel_psf_size;
	    
	    /**
	     * original is the input stack chosen in the dialog, and chromatic the optional drift table
	     * image; the other images are not assigned in the shown methods.
	     */
	    ImagePlus original;
	    ImagePlus bayesian;
	    ImagePlus core;
	    ImagePlus chromatic;
	    ImagePlus amplitude;
	    ImagePlus enhance;
	    
	    ImageStack OR;//original
	    ImageStack BA;
	    ImageStack CO;
	    ImageStack CR;
	    ImageStack AMP;
	    ImageStack ENH;
	    
	    private int core_image_id=-1;
	    private int amp_image_id=-1;
	    private int offset_image_id=-1;
	    private int origin_image_id=-1;
	    private int enhance_image_id=-1;
	    
	    private boolean chromatic_null = true;

	    /**
	     * Step in nm for the ml_steps count that run only logs: lattice 100 gives
	     * floor(10+0.99999)+1 = 11 steps.
	     */
	    public final double ml_step_size = 10; /*ML estimate uses 10 nm pixel */
		/**
		 * First positive zero of the Bessel function J1; make_PSF scales the radius so this
		 * argument falls at 0.61·lambda/NA, the first dark ring of the Airy pattern.
		 */
		public final double J1root1=3.8317f; //the first zero
		/**
		 * Second zero of J1; the cutoff 7.0166 in make_PSF sits just beyond it, so the kernel
		 * keeps the central disk and the first bright ring.
		 */
		public final double J1root2=7.0156f; //the second zero

		 
		private int original_index = 0;
		private int chromatic_index = 1;
		private int core_index = 2;
		private int amplitude_index = 3;
		private int bayesian_index = 4;

	    
	    private FloatProcessor chromeP;
	    /**
	     * Checkbox state for four channels; showDialog clears entries at or beyond the stack's
	     * channel count, so channels_used counts only channels the stack has.
	     */
	    private boolean[] channel_on={true,false,false,false};
	    private boolean[] arrow_on={false,false,false,false};
	    private boolean method_on=true;
	    private boolean auto_search=false;
	    public final  int max_channels = 4;
	    
	    /**
	     * Number of frames processed; showDialog caps it at the stack's slice count, or its frame
	     * count when there is only one slice, which is how run sizes the drift arrays.
	     */
	    private int slices_cap = 10;
	    private boolean ploting = false;
	    
	    // fitting window
	    final int kernel_w = 7;
	    /**
	     * Half width 3 of the 7×7 fitting window; run's k_* bounds keep every fitted pixel at
	     * least this far from the image edge, so the unchecked window reads in Estmator stay
	     * inside the pixel array.
	     */
	    final int kwh2=kernel_w/2;

	    private double[][] ML_kernels;
	    //recording user settings
	    private double collision_radius = 500.0;
	    /**
	     * Distance in nm within which a localization in the next frame counts as the same emitter
	     * as one in the current frame. run turns it into the pixel offsets catchx/catchy, and
	     * check_GSD then compares exact nm distances.
	     */
	    private double catch_radius = 100.0;
	    final double catch_bucket=20;
	    private double track_radius = 200.0;
	    private int track_len = 1;

	    /**
	     * Emission wavelengths in nm; only lambdas[0] is set by the dialog and used by make_PSF,
	     * while ReadWaterMark can fill all four.
	     */
	    private double lambdas[]={670,510,670,440};
	    private double NA = 1.33;
	    /**
	     * Pixel size in nm. Positions are stored in nm as pixel index times lattice plus the
	     * fitted offset. check_table_image requires the drift table to carry the same value within
	     * 0.1.
	     */
	    public double lattice = 100.0;
	    /**
	     * Gaussian PSF width in pixels; localization multiplies it by lattice, so 1.0 with 100 nm
	     * pixels gives a 100 nm fit width.
	     */
	    private double sigma_PSF = 1.0;
	    
	    public double  noise_sigma2 = 500;//pixel_unit 2D Gaussian noise
	    public double  std_dev = 100;//pixel_unit 2D Gaussian noise
	    public double  max_separation = 130.0;
	    public int     angles = 9;
	    public  int    separations = 4;
	    private boolean dimer_on[] = {false, false, false, false};

	    private boolean gpu_on = false;

	    private int channels_used = 1;
	    /**
	     * Channel count of the input; with interleaved channels it is the stride between frames in
	     * stack slice numbers.
	     */
	    private int channels_orig ;
	    /**
	     * Only element 0 is used: local_maxima requires the kernel-fit amplitude at a peak to
	     * reach it.
	     */
	    private double int_threshold[] = {100,400,400,400};
	    private double match_threshold[] = {1,1,1,1};
	    /**
	     * 0 turns the precision filter off; above 0, localization drops fits whose theoretical
	     * precision in nm exceeds it.
	     */
	    private double localization_accuracy_limit = 0.0;
	    
	    public double time_step = 1.0;
	    private String output_name = "GSD ";
	    public ImagePlus results;
	    
	    private int width;
	    private int height;
	    private double[] maxima;
	    private int lowx;
	    private int lowy;
	    private int highx;
	    private int highy;
	    /**
	     * Area ROI of the input, or a full-image rectangle when there is none; lowx..highx and
	     * lowy..highy hold its bounding box with exclusive upper ends.
	     */
	    private Roi work_roi;
	    /**
	     * Super-resolved image pixels per camera pixel; zoom_width and zoom_height add one camera
	     * pixel of margin on each side.
	     */
	    private int vector_zoom = 10;
	    private int zoom_width = 0;
	    private int zoom_height = 0;
	    
	    private final int tracks_plot_limit = 50;
	    private final String[] tracks_plot_legends = {" Length (nm)"," Vinculin "};
	    private String[] tracks_plot_names = new String[tracks_plot_limit];

	    int cocount = 0;
	    /**
	     * Pixel bounds used by localization and check_GSD: the ROI box shrunk so that a kwh2-wide
	     * window fits inside the image. The upper ends are exclusive.
	     */
	    int k_y_low;
	    int  k_y_high;
	    int  k_x_low;
	    int  k_x_high;

	    /**
	     * Pixel offsets within catch_radius of the origin, built once in run; catch_pixels tells
	     * how many slots are filled.
	     */
	    int catchx[];
	    int catchy[];
	    int catch_pixels;
	    int colx[];
	    int coly[];
	    int col_pixels;
	 	double Vinculin_background=300;

	 	/**
	 	 * Binary output path. run replaces this default with the first line of pathsavedfile when
	 	 * that file exists, and showDialog replaces it with the user's entry. The text output uses
	 	 * the same path with .txt appended.
	 	 */
	 	private String output_file_name = "E:/GSD.bin";
	 	/**
	 	 * Name of the file beside the class folder that remembers the last output path between
	 	 * runs.
	 	 */
	 	private String pathsavedfile = "GSDDefaultPath.txt";
	 	
	 	/**
	 	 * Output streams opened in showDialog: dos receives the binary records of save_GSD,
	 	 * out_text the settings summary and text records. run closes both at the end.
	 	 */
	 	private FileOutputStream  fos= null;
	 	private  BufferedOutputStream  bos= null;
	 	private DataOutputStream  dos=null;
	 	FileWriter  out_text_File= null;
		PrintWriter out_text = null;
		private boolean debug=false;

		/**
		 * Header values of the drift table image read by check_table_image; run uses them to find
		 * the per-frame drift entries.
		 */
		int table_image_width=0;
		int table_image_height=0;
		int table_len = 0;
		int nrois = 0;
		int sliceN = 0;
		int table_size=0;
		/**
		 * When true, localization first fits the PSF width at each peak and rejects peaks whose
		 * width falls outside 0.5 to 1.5 pixels.
		 */
		boolean checksigma=false;
	 	
	    
	    /**
	     * Validates the drift table image, whose first pixels form a header: a fixed marker in
	     * pixel 0, width and height in 1 and 2, entry length, ROI count and frame count in 3 to 5,
	     * and the total count in 6. That total must equal table_len·nrois·sliceN + 4·sliceN. The
	     * frame count must match the input's frames or slices, and pixel 10 must equal lattice
	     * within 0.1. The table fields are set while reading, so after a true result run can
	     * locate the drift values.
	     */
	    private boolean check_table_image(){
	    
	    	
	    	ImageProcessor  ip_table=chromatic.getProcessor();
			// getf with one index reads pixels in row-major order, so the header sits at the start
			// of the first row; floor turns the stored floats back into integers.
			int magic_number = (int)Math.floor(ip_table.getf(0));
			IJ.log("magic_number="+magic_number);
			if(589458!=magic_number)
	    		return false;
						  
			
			table_image_width = (int)Math.floor(ip_table.getf(1));
			if(table_image_width!=ip_table.getWidth())
				return false;
			IJ.log("table_image_width="+table_image_width);
		
			table_image_height = (int)Math.floor(ip_table.getf(2));
			if(table_image_height!=ip_table.getHeight())
				return false;
			
			IJ.log("table_image_height="+table_image_height);
			
			table_len = (int)Math.floor(ip_table.getf(3));
			IJ.log("table_len="+table_len);
			
			nrois = (int)Math.floor(ip_table.getf(4));
			IJ.log("nrois="+nrois);
			sliceN = (int)Math.floor(ip_table.getf(5));
			
			IJ.log("sliceN="+sliceN);
			
			table_size = (int)Math.floor(ip_table.getf(6));
			IJ.log("table_size="+table_size);
			// With table_len 5, nrois 2 and sliceN 100 this must equal 5·2·100 + 4·100 = 1400.
			if(table_size != (table_len*nrois*sliceN+sliceN*4))
				return false;
			
			if(sliceN!=original.getNFrames()&&sliceN!=original.getNSlices()){
				return false;
			}

			double l=ip_table.getf(10);
			if(Math.abs(l-lattice)>0.1)
				return false;
			
			IJ.log("Drift lattice="+lattice);
	    	
			return true;
	    
	    }
	    
	    
	    /// libray
	    
	    public  void copyFile(String source, String dest) throws Exception {
			
			// Copies a class-path resource to a file in 4 KB chunks. A missing resource throws
			// before any file is created. On a read or write failure both streams are closed and
			// the exception is rethrown, so checkLibrays can report it.
			InputStream  stream =this.getClass().getResourceAsStream(source);
			if(stream ==null){
				throw new Exception("the inputstream is null.");
			}
			OutputStream resStreamOut = null;
			byte[] buffer = new byte[4096]; 
			
			try {
			    resStreamOut = new FileOutputStream(new File(dest));
			    if(resStreamOut ==null){
			    	IJ.log("resStreamOut is null");
			    }
			    long totalBytes=0;
			    int readBytes;
			    // read returns -1 at end of stream, which also ends the loop; the byte total is
			    // only logged.
			    do  {
			    	readBytes = stream.read(buffer);
			    	if (readBytes > 0){
			    		    resStreamOut.write(buffer, 0, readBytes);
			    		    totalBytes+=readBytes;
			    	}
			        }while (readBytes  > 0);
			    IJ.log("copy "+totalBytes+" Bytes");
			    resStreamOut.close();
			    stream.close();
			    
			    
			} catch (Exception e1) {
			    IJ.log( e1.getMessage());
			    if(resStreamOut !=null){
			    	resStreamOut.close();
			    }
			    if(stream!=null){
			    	stream.close();
			    }
			    throw e1;
			}
			
			}
			
		
	    /**
	     * Makes sure a native library exists at newfname, extracting resource fname there only
	     * when the file is absent, so an existing file is left as it is. On any extraction failure
	     * it logs the message and destination and returns false, and run then stops the GPU path.
	     */
	    public boolean checkLibrays(String newfname, String fname)
		{
			
			boolean suc=true;
			
			try{
				File newDir = new File(newfname);
				 if(newDir.exists() )
			    	{
			    	  // do nothing
			    	}
			    else {
			    	IJ.log("libray is missing");
			    	IJ.log("Extracting \""+fname+" from the local");
			    	
			    	copyFile(fname, newfname);
			    	
			    	IJ.log("Extracting is successful");
			    }  
			}
			catch (Exception e)  {
				suc=false;
				{
					String msg = e.getMessage();
					// Some exceptions carry no message, so the exception's own text is logged
					// instead.
					if(msg==null || msg.equals(""))
            	    msg = ""+e;
					IJ.log(msg+"\n"+" Extracting the dll files is not successful");
					
					IJ.log(" destination path:\n"+newfname);
				}
				 
			}
			return suc;
			
		}
	 
	//  read text file
	    
		 private String  readtextfileFirstLine(String path){
			// Returns the first line of the file, or null when the file is missing, unreadable or
			// empty; read errors are swallowed so run can fall back to its default output name.
			File file=new File(path);
            BufferedReader reader = null;
            String text=null;
            try {
                reader = new BufferedReader(new FileReader(file));
                // only the first line is needed
                text=reader.readLine();
            } catch (IOException e) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                    }
                }
            }
            
            return text;
		 }
		 
		 //write text file
		 private void writetextfile(String path, String content){
			 // Overwrites the file with content and a line break; I/O failures are ignored, so an
			 // unwritable folder only loses the remembered path.
			 try {
				 FileWriter outFile = new FileWriter(path);
					PrintWriter out = new PrintWriter (outFile);
					out.println(content);
					out.close() ;
		     } catch (IOException e){
		     }
		 }
		
		/**
		 * Builds a CRLF-separated summary of input title, size, optics, channel, thresholds,
		 * method flags and output path. run writes it at the top of the text output before any
		 * coordinates. It reads original, and chromatic when a drift table is chosen, so both must
		 * already be set.
		 */
		private String currentSettingContent(){
		 String content = "input image: "+original.getTitle()+"\r\n"+
					"width="+width+"  height="+height+"\r\n";
			content+= "NA="+NA+"  lattice="+lattice+"\r\n";
			content+= "channels_used= "+channels_used+"\r\n";
			
			content+= "channel_on: "
					+ 		channel_on[0] + "\t"
					+ 		channel_on[1] + "\t"
					+ 		channel_on[2] + "\t"
					+         channel_on[3] + "\r\n";

			content+= "lambdas: "+lambdas[0]+"\r\n";
			
			content+= "null bead fiducial?  "+chromatic_null+"\r\n";
			if(!chromatic_null){
				content+= "bead fiducial table = "+chromatic.getTitle()+"\r\n";
			}
			content+= "catch radius= "+catch_radius+"\r\n";
			content+= "sigma of PSF in pixel [0.5-1.5]= "+sigma_PSF+"\r\n";
			
			content+= "limit number of frames= "+slices_cap+"\r\n";
			content+= "amplitude threshold = "+int_threshold[0]+"\r\n";
			content+= "Maximum Likelihood?  "+method_on+"\r\n";
			
			
			content+= "using GPU? "+gpu_on+"\r\n";
			content+= "correcting sigma?  "+checksigma+"\r\n";
			
			content+= "localization accuracy limit = "+localization_accuracy_limit+"\r\n";
			content+= "output file path = "+output_file_name+"\r\n";


			return content;
		}
		
	

		
		/**
		 * Entry point. It restores the last output path and loops the dialog until the settings
		 * are consistent. It then prepares the optional GPU fitter, the output images and the
		 * lookup offsets, and localizes frame by frame. With "checkonce" in arg the dialog is
		 * shown once, and invalid settings end the run instead of reopening it.
		 */
		public void run(String arg) {
			
			boolean consistent=false;
			
			
			boolean check_dll = arg.contains("checkonce");
			
			// The class location is a folder when run from class files; for a jar it is not, so
			// the working directory holds the saved path and the extracted libraries.
			File classpathRoot = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
			if(!classpathRoot.isDirectory()){
				classpathRoot=new File("."); 
			}
			String rootfolder = classpathRoot.getAbsolutePath();
			String pathsavedpath = rootfolder + "/" + pathsavedfile;
			
			String content;
			if(debug){
				IJ.log("class folder :"+rootfolder);
			}
			
			// A previously saved path overrides the default output name; without one, MacOSX gets
			// its own default.
			String defaultPath = readtextfileFirstLine(pathsavedpath);
			if(defaultPath != null){
				output_file_name = defaultPath; 
			}
			else{
				if(IJ.isMacOSX()){
					output_file_name = "/Users/Admin/GSD.bin";
				}
			}
			if(debug)
			{
				IJ.log("default file name:"+output_file_name);
			}

	        // Each pass reopens the dialog and rechecks every rule; consistent starts true and any
	        // failed check clears it, so all messages of one pass appear before the dialog
	        // returns.
	        do{
            consistent=true;
            
            boolean canceled = false;
            
            	canceled = !showDialog();
            	if (canceled) return;
        	
        	for(int i=0;i<max_channels;i++)
        	{
        		if(channel_on[i])
        		{
        			if(i>=channels_orig)
        			{
        				IJ.showMessage("stack has not enough channels");
        				consistent=false;
        			}
        		}
        	}
        	 
         // channels_used counts only selected channels that exist in the stack, and the frame loop
         // below expects exactly one of them.
         if(channels_used<1){
        	 	IJ.showMessage("no channels selected");
        	 	consistent=false;
         	}
        
         if(channels_used>1){
       	 	IJ.showMessage("only one channel allowed to be selected");
       	 	consistent=false;
        }
       	 
       	  	
        if(lattice<=0){
    	 	IJ.showMessage("lattice must be larger than 0");
    	 	consistent=false;
    	}
        
        if(NA<1){
           	 	IJ.showMessage("NA must be larger than 1");
           	 	consistent=false;
        }
        
       if(sigma_PSF<0.5||sigma_PSF>1.5){
          	 	IJ.showMessage("sigma of PSF must be at [0.5-1.5]");
          	 	consistent=false;
        }
       
       if(lambdas[0]<0){
          	 	IJ.showMessage("emission wavelength must be larger than 0");
          	 	consistent=false;
        }
		
		// A chosen drift table must be a loaded image and pass check_table_image, which also fills
		// the table fields that the drift loading below needs.
		if(false == chromatic_null){
			if(!chromatic.isProcessor()){
				consistent=false;
			}
			else if(!check_table_image()){	
						consistent=false;
			}
			if(!consistent){
				IJ.showMessage("drift correction image is not valid");
			}
			
			
		}
		
		 
		 
		 // Only the first stack slice is tested for the 16-bit type.
		 OR = original.getStack();		 
		 	
		 if(OR.getSize()>0){
	     ImageProcessor oo = OR.getProcessor(1);
	     if (!ShortProcessor.class.isInstance(oo)) {
	            consistent = false;
	        }
		 }
		 if(!consistent){
			 IJ.showMessage("original image must be short multichannel image");
		 }
		 
		 if(slices_cap<1){
				IJ.showMessage("slices cap must be 1 or greater");
			 	consistent=false;
		 }
         
		 if(localization_accuracy_limit<0){
				IJ.showMessage("localization accuracy limit must be larger than 0 nm");
			 	consistent=false;
		 }
		 
		 
      }while(!consistent&&!check_dll);
      
		if(!consistent){
             return;//invalid settings
        }
		
		// Saved only after the settings pass, so the next run starts with this output path.
		writetextfile(pathsavedpath,output_file_name);
		
      if(gpu_on)
      {
    	 // The GPU path is refused on 32-bit Java and on Linux before any library is extracted.
    	 if(!IJ.is64Bit() || IJ.isLinux())
    	 {
    		 IJ.showMessage("Only support " + "64-bit"+ " OS(Windows or MacOSX)");
    		 return;
    		 
    	 }

		
		
		// These are static names, so on MacOSX they stay switched for later runs in the same
		// session.
		if(IJ.isMacOSX()){
			
			librayfname=librayfnameMacOSX;
			cudafname64=cudafname64MacOSX;
			
		}
		
		// extract the libraries next to the plugin if they are missing
		 NativeLibrary.addSearchPath (librayfname,rootfolder);
		// The JNA search path must include rootfolder before the interface is first used, because
		// the libraries are extracted there.
		String newlibrayfname = rootfolder+"/"+librayfname;
			
		// The fitter library is extracted first and the CUDA runtime only if that worked; any
		// failure ends the run.
		boolean suc_load_dll = checkLibrays(newlibrayfname,  resoucefolder+librayfname);
		if(suc_load_dll){
			
			// copy cuda runtime dll
			String newcudafname64 = rootfolder+"/"+cudafname64;
			suc_load_dll = checkLibrays(newcudafname64,  resoucefolder+cudafname64);
			
		}
		if(!suc_load_dll) return;//checkLibrays has logged why

			// This first access initializes MinimumErrorGPUDLL and loads the library through JNA.
			gpu_instance = MinimumErrorGPUDLL.INSTANCE;
			float cuda_sm = gpu_instance.checkGPU();
			
			// The negated test also rejects NaN, which a plain cuda_sm<=0 would let through.
			if (!(cuda_sm>0)) {
				IJ.showMessage("GSD Localization Software",
						"GPU is not avaliable, error code="+cuda_sm);
				return;
			}else{
				IJ.log("GPU-cuda compute capablity is "+cuda_sm);
			}
      }
	    
			content = "channels="+original.getNChannels()+"\nframes="+original.getNFrames()+"\nslices="+original.getNSlices();
			IJ.log(content);
			
			if(original.isHyperStack()){
				IJ.log("is hyperstack\n");
			}

		content = "stack equivalent slices="+OR.getSize();
		IJ.log(content);
      
      
		// Clearing the changes flags keeps ImageJ from asking to save these images when they are
		// closed.
		original.changes =false;
		if(false==chromatic_null){
			chromatic.changes = false;
		}
		width = OR.getWidth();
		height = OR.getHeight();
		
		String arrow_plot_title ="point plot of "+output_name;
        
        int roi_width=width ;
        int roi_height=height;

         // Non-area selections such as lines or points are treated as no ROI, so the whole image
         // is used.
         work_roi = original.getRoi();		   
		if((work_roi==null) || (!work_roi.isArea())){
			content = "Null ROI";
			IJ.log(content);
			
			lowx = 0; highx = width;
			lowy = 0; highy = height;
			
			work_roi = new Roi(0,0,width,height);
			
		}else{
			Rectangle rect = work_roi.getBounds();
			roi_width = rect.width;
			roi_height = rect.height;
			
			// Upper ends are exclusive: an ROI at x=10 of width 50 gives lowx 10 and highx 60.
			lowx = rect.x; highx = lowx+rect.width;
			lowy = rect.y;  highy = lowy+rect.height;
			
			content = "ROI lower x="+lowx+" higher x="+highx+" lower y="+rect.y+" higher x="+highy;
			IJ.log(content);
			
		}
			 
			// One camera pixel of margin on each side: a 256×256 ROI at zoom 10 gives a 2580×2580
			// image, matching the +1 shift in update_zoom_image.
			zoom_width = vector_zoom * (roi_width+2);
			zoom_height = vector_zoom * (roi_height+2);
			long zoom_size = zoom_width * zoom_height;
			FloatProcessor zoom_image = new FloatProcessor(zoom_width,zoom_height);		
			float[] zoom_image_pixels = (float[]) zoom_image.getPixels();
			
			String zoom_image_title = "super-resolution image of "+output_name;
			ImagePlus zoom_image_plus = new ImagePlus(zoom_image_title,zoom_image);
			
			for(int p=0;p<zoom_size;p++){
				 zoom_image_pixels[p]=0;
			}
			zoom_image_plus.show();
			
			 ImageStack arrow_plot_s = new ImageStack(width,height);
				
			ploting = false;
			
			// The point plot stack is built only when some arrow_on entry is set. For each of the
			// first slices_cap frames it copies slice cc + z·channels_orig for each used channel
			// index cc. plot_GSD later draws overlays on these copies.
			if(arrow_on[0]||arrow_on[1]||arrow_on[2]||arrow_on[3]){
				
				ploting = true;
			     for(int z=0;z<slices_cap;z++){
			    	   for(int cc=0;cc<channels_used;cc++){
				        	int slice = cc + z * channels_orig;
				        	ImageProcessor OS= OR.getProcessor(slice+1);
							ImageProcessor arrow_plot_p = OS.duplicate();
							arrow_plot_s.addSlice("ch="+cc+" z="+z,arrow_plot_p);
				}
			}
			}

		// The 7×7 window around a fitted pixel must lie inside the image. So x and y run from kwh2
		// up to, but excluding, size−kwh2, further narrowed to the ROI box. Width 512 with no ROI
		// gives x from 3 to 508.
		k_y_low = kwh2;
		if(k_y_low < lowy) k_y_low = lowy;
		k_y_high = height-kwh2;
		if(k_y_high>highy) k_y_high = highy;
		
		
		k_x_low = kwh2;
		if(k_x_low < lowx) k_x_low = lowx;
		k_x_high = width-kwh2;
		if(k_x_high>highx) k_x_high = highx;

		// ml_steps is only logged: lattice 100 gives floor(10+0.99999)+1 = 11, already odd, so the
		// increment below is skipped.
		int ml_steps = (int)Math.floor(lattice/ml_step_size+0.99999f)+1;
		if(ml_steps % 2 == 0) ml_steps++;
		
		content="ml steps"+ml_steps;
		IJ.log(content);
	       
		 boolean[] reduced_max = new boolean[width*height];
	        
	        //generate catches index mapping
	        int int_r = (int)Math.floor((catch_radius+lattice-0.01f)/lattice);
	        // int_r is the catch radius rounded up to whole pixels, and the arrays hold the full
	        // (2·int_r+1)² square. With catch_radius 100 and lattice 100, int_r is
	        // floor(199.99/100)=1, giving nine slots. The circle test keeps the five offsets
	        // (0,0), (±1,0) and (0,±1).
	        catchx = new int[int_r*int_r*4+int_r*4+1];
	    	catchy = new int[int_r*int_r*4+int_r*4+1];
	    	
	        int i = 0;
	        for(int y=-int_r;y<=int_r;y++){
	           for(int x=-int_r;x<=int_r;x++){
	                // Compares squared nm distances, so no square root is needed.
	                if((x*x+y*y)*lattice*lattice <= catch_radius*catch_radius)
	                {  //within catch circle
	                	catchx[i]=x;
	                	catchy[i]=y;
	                    i++;
	                }
	            }
	       }  //y
	        // catch_pixels bounds the search loop in check_GSD; the remaining slots are never read
	        // there.
	        catch_pixels=i;
	        
	       // Same construction for track_radius: 200 nm with 100 nm pixels gives int_r 2 and 25
	       // slots.
	       int_r = (int)Math.floor((track_radius+lattice-0.01f)/lattice);
	        int[] trackx = new int[int_r*int_r*4+int_r*4+1];
	        int[] tracky = new int[int_r*int_r*4+int_r*4+1];
	        i = 0;
	        for(int y=-int_r;y<=int_r;y++){
	           for(int x=-int_r;x<=int_r;x++){
	                if((x*x+y*y)*lattice*lattice <= track_radius*track_radius)
	                {  //within track circle
	                	trackx[i]=x;
	                	tracky[i]=y;
	                    i++;
	                }
	            }
	       }  //y
	       
	    
	    String local_max_title="LOCAL MAXIMA of "+output_name;
	    ImageStack local_max_s = new ImageStack(width,height);
	    String valid_max_title="VALID MAXIMA of "+output_name;
	    ImageStack valid_max_s = new ImageStack(width,height);
	    
	    // Debug stacks hold one byte image per channel and frame, marking local maxima and newly
	    // appearing emitters; run shows them as composites at the end.
	    if(debug){	
		    for(int cc=0;cc<channels_used*slices_cap;cc++){
				ImageProcessor local_max_p = new ByteProcessor(width, height);
				local_max_s.addSlice("ch="+cc%channels_used+" z="+cc/channels_used,local_max_p);
				
				ImageProcessor valid_max_p = new ByteProcessor(width, height);
				valid_max_s.addSlice("ch="+cc%channels_used+" z="+cc/channels_used,valid_max_p);
		    }
	    }
		     
 	 	      
			int arrow_plot_id=-1;

			if(ploting){
				ImagePlus arrow_plot_i=new ImagePlus(arrow_plot_title,arrow_plot_s);
				arrow_plot_i.show();
				arrow_plot_id = arrow_plot_i.getID();
			}
			
			// The arrays hold the whole 13×13 grid; make_PSF fills only the points inside its
			// radius and returns how many.
			int kernel_size = kernel_w_detect*kernel_w_detect;
			kernel = new float[kernel_size];
			kernel_dx = new int[kernel_size];
			kernel_dy = new int[kernel_size];
	        kernel_psf_size = kernel_size;
	        int psf_halfw = kernel_w_detect/2;
	        
	        // read image drift
	         int Nframe = original.getNFrames();
			int Nslice = original.getNSlices();
			
			// Frames are counted along the slice axis when it has more than one slice, otherwise
			// along the frame axis, the same rule showDialog uses for slices_cap.
			if(Nslice>1){
				sliceN=Nslice;
			}
			else{
				sliceN=Nframe;
			}
			
			
			float[] drift_dx = new float[sliceN];
			float[] drift_dy = new float[sliceN];
			
			
			if(!chromatic_null){
		    	
				ImageProcessor  ip_table=chromatic.getProcessor();
			
				// Per-frame drift records follow a header row of table_image_width values and the
				// table_len·nrois·sliceN table values. Each frame has four values, with dx at
				// position 2 and dy at 3. With width 64, length 5, nrois 2 and sliceN 100, soff is
				// 1064, and frame 3's dx sits at 1064+12+2 = 1078.
				int soff = table_image_width + table_len*nrois*sliceN;
				for(int s=0;s<sliceN;s++){
					int ioff = soff+s*4;
					drift_dx[s]=ip_table.getf(ioff+2);
					drift_dy[s]=ip_table.getf(ioff+3);
				}
				
				
			}
			else{
				
				// Without a table, drift is zero; localization also skips the subtraction in that
				// case.
				Arrays.fill( drift_dx, 0 );
				Arrays.fill( drift_dy, 0 );
				
				
			}
			
			
			 if(!chromatic_null&&debug){
		    	IJ.log("start loading the drift corrections.....");
		    	for(int s=0;s<sliceN;s++){
		    		
		    		IJ.log(drift_dx[s]+"\t"+ drift_dy[s]);
		    	}
				IJ.log("end up loading the drift corrections.....");
				IJ.log("This plugin is implemented by Sam Example(Example Institute, Exampleland)");
			}
			 
			 // The settings summary heads the text output, before any coordinate lines.
			 save_String_Text(out_text,currentSettingContent());
			 
			 // In this mode save_GSD_Text writes no frame headers and one "frame, x, y" line per
			 // emitter.
			 boolean matlab_output=true;
			 
			 int ich_used = 0;
			 
			// Iterates over the stack's channels but processes only checked ones, of which run's
			// checks leave exactly one.
			for(int ch=0;ch<channels_orig;ch++){
				if(channel_on[ch])
        		{
					// The Airy kernel depends only on lambdas[0], NA and lattice, and is rebuilt
					// for each processed channel.
					kernel_size = make_PSF(NA, lambdas[0], lattice, kernel, kernel_dx, kernel_dy, psf_halfw);
			        kernel_psf_size = kernel_size;
				// ml_x, ml_y and ml_valid hold the latest frame's localizations in nm, indexed by
				// pixel, and carry them from one z iteration to the next.
				double[] ml_x = new double[width*height];
				double[] ml_y = new double[width*height];
				boolean [] ml_valid = new boolean[width*height];
		    	int lm = 0;
			
				for(int z=0;z<slices_cap;z++){

// Fresh per-frame buffers. The *_0 arrays hold frame z, and gsd_ml_valid marks emitters of frame
// z+1 with no match in frame z. check_GSD only ever sets true, so this array must start all false.
double[] ml_x_0 = new double[width*height];
double [] ml_y_0 = new double[width*height];
boolean [] ml_valid_0 = new boolean[width*height];
boolean [] gsd_ml_valid= new boolean[width*height];

for(int ii=0;ii<width*height;ii++)
{
	gsd_ml_valid[ii]=false;
}

// From the second iteration on, frame z was already localized as z1 in the previous iteration, so
// its results are copied rather than fitted again.
if(z>0)
{
	for(int ii=0;ii<width*height;ii++)
	{
		ml_x_0[ii]=ml_x[ii];
		ml_y_0[ii]=ml_y[ii];
		ml_valid_0[ii]=ml_valid[ii];
	}

}
else{

	// Frame 0 is localized directly. It is recorded with a count of 0, so the binary file gets
	// only its frame and count, and in matlab_output mode the text file gets nothing for it.
	lm=localization(reduced_max,  drift_dx[z], drift_dy[z], ch, z, ml_x_0, ml_y_0, ml_valid_0);
	save_GSD(ml_x_0, ml_y_0, ml_valid_0, 0,0);
	save_GSD_Text(ml_x_0, ml_y_0, ml_valid_0, 0,0, out_text, matlab_output);
	
	if(ploting){
		plot_GSD(ml_x_0, ml_y_0, ml_valid_0, gsd_ml_valid, ich_used, arrow_plot_id);
	}

}

if(debug){	
	int slice=ich_used+z*channels_used;
ImageProcessor local_max_p = (local_max_s).getProcessor(slice+1);
set_value(reduced_max,255,local_max_p);

}

IJ.showStatus(" in z="+z+" ch="+ch+" local maxima="+lm);
IJ.showProgress(z + 1, slices_cap);

// Every iteration except the last localizes the following frame z1 and compares it with frame z,
// so frames 1 to slices_cap−1 are written with their new emitters; with slices_cap 1 only frame
// 0's header is written.
if(z<slices_cap-1)
{

	int z1=z+1;	
	lm = localization(reduced_max,  drift_dx[z1], drift_dy[z1], ch, z1, ml_x, ml_y, ml_valid);
	// n is the number of frame-z1 localizations with no frame-z localization within catch_radius.
	int n = check_GSD(ml_x_0, ml_y_0,ml_valid_0,ml_x, ml_y, ml_valid,gsd_ml_valid);
	
	save_GSD(ml_x, ml_y, gsd_ml_valid, n,z1);
	save_GSD_Text(ml_x, ml_y, gsd_ml_valid, n,z1,out_text,matlab_output);
	
	 int slice=ich_used+z1*channels_used;
	if(debug)
	{
		ImageProcessor valid_max_p = (valid_max_s).getProcessor(slice+1);
		set_value(gsd_ml_valid,255,valid_max_p);	
	}
	
	// Only newly appearing emitters are added to the super-resolved histogram, which is redrawn
	// after every frame.
	update_zoom_image(ml_x, ml_y, gsd_ml_valid, zoom_image_pixels);
	zoom_image_plus.updateAndDraw();

	if(ploting){
		// The full localization set is passed too, so plot_GSD can draw new emitters in yellow and
		// continuing ones in cyan.
		plot_GSD(ml_x, ml_y, ml_valid, gsd_ml_valid, slice, arrow_plot_id);
		}

	}
} // for z

						// Counts processed channels; the debug slice index is ich_used +
						// z·channels_used.
						ich_used ++;
        		}// if channel on
			}// for channel
			
			if(debug){
			ImagePlus local_max_i=new ImagePlus(local_max_title,local_max_s);
			local_max_i.setOpenAsHyperStack(true);
			local_max_i.setDimensions(channels_used, slices_cap, 1);
			
			
			CompositeImage local_max_c = new CompositeImage(local_max_i);
			local_max_c.show();

			ImagePlus valid_max_i=new ImagePlus(valid_max_title,valid_max_s);
			valid_max_i.setOpenAsHyperStack(true);
			valid_max_i.setDimensions(channels_used, slices_cap, 1);
			
			CompositeImage valid_max_c = new CompositeImage(valid_max_i);
			valid_max_c.show();
			}
			
			 if ( channels_used>1){
				 IJ.selectWindow(arrow_plot_id);
					IJ.run("Stack to Hyperstack...", "order=xyczt(default) channels=" + channels_used + " slices=" + slices_cap + " frames=1 display=Color");
					IJ.run("Make Composite");
			 	}
			
			// Closes the binary and text outputs opened by showDialog; any error is only logged.
			try{
				dos.close();
				out_text.close();
				
			} catch (Exception e) {
			content = e.toString();
			IJ.log(content);
			}
		}

    
	
	/**
	 * Adds one count per new emitter to the super-resolved image. Positions in nm are divided by
	 * lattice, shifted by the ROI origin plus one margin pixel, and scaled by vector_zoom. For x =
	 * 1234 nm, lattice 100, lowx 0 and zoom 10: (12.34+1)·10 = 133.4, rounded to column 133.
	 * Points outside the image are dropped.
	 */
	void update_zoom_image(double[] ml_x, double[] ml_y, boolean[] gsd_ml_valid, float[] zoom_image_pixels)
	{
		for(int x=0;x<width;x++){
		     for(int y=0;y<height;y++){
		        int pp = x+width*y;
		        if(gsd_ml_valid[pp]){
		        	
		        	double mlx = ml_x[pp];
		     		double mly = ml_y[pp];
		     		
		     			double xx=(mlx/lattice - lowx+1)*vector_zoom;
		     			double yy=(mly/lattice - lowy+1)*vector_zoom;
		     			int xint = (int) Math.round(xx);
		     			int yint = (int) Math.round(yy);

		     			
		     		if(xint>=0 && xint<zoom_width && yint>=0 && yint<zoom_height ){
		     			int p = xint+yint*zoom_width;
		     			
		     			zoom_image_pixels[p]+=1;
		     			
		     		}
		     	
		        }
		     }
		}
	}

	    /**
	     * Writes value into bp at every pixel of the ROI box that lies inside work_roi and is
	     * flagged in valid; run uses it for the debug maxima stacks.
	     */
	    void set_value(boolean[] valid,int value,ImageProcessor  bp ){
	    	
	    	for(int x=lowx;x<highx;x++){
				for(int y=lowy;y<highy;y++){
					if(work_roi.contains(x,y))
					{
						if(valid[x+y*width]){
							
							bp.set(x, y, value);
						}
					}
				}
			}
	    }

		/**
		 * Appends one binary record per frame: the frame number and count n as ints, then for each
		 * flagged pixel an int ID from 0 and x and y in nm as doubles, big-endian as
		 * DataOutputStream writes them. Pixels are scanned column by column, the same order as
		 * save_GSD_Text, so IDs agree. With n 0 the scan is skipped. A write error is logged and
		 * may leave a partial record.
		 */
		void save_GSD(double[] ml_x, double[] ml_y, boolean[] gsd_ml_valid, int n, int z)
		{
			try{
			       
			        dos.writeInt(z);//frame
				    dos.writeInt(n);//number of mols
				    if(n>0){
				    	int c=0;
					    for(int x=0;x<width;x++){
						     for(int y=0;y<height;y++){
						        int pp = x+width*y;
						        if(gsd_ml_valid[pp]){
						     	double mlx = ml_x[pp];
						     	double mly = ml_y[pp];
						     	
						     	dos.writeInt(c);//ID
						     	dos.writeDouble(mlx);
						    	dos.writeDouble(mly);
						    	c++;
				        }
				     }
				}
				    }
			    
		}
			catch (Exception e) {
				IJ.log(e.toString());
			
		}
			return;
		}
		
		
		
		/**
		 * Text counterpart of save_GSD. With matlab_output false it writes a "frame= num=" header
		 * and tab-separated ID, x, y lines. With it true there is no header, and each line starts
		 * with the frame number instead of the ID, giving a three-column table. Nothing is written
		 * when n is 0.
		 */
		void save_GSD_Text(double[] ml_x, double[] ml_y, boolean[] gsd_ml_valid, int n, int z, PrintWriter out, boolean matlab_output)
		{
			try{
			       if(!matlab_output)
			       {
			    	   out.println("frame="+z+" num="+n);
			       }
			    	  
				    if(n>0){
				    	int c=0;
					    for(int x=0;x<width;x++){
						     for(int y=0;y<height;y++){
						        int pp = x+width*y;
						        if(gsd_ml_valid[pp]){
						     	double mlx = ml_x[pp];
						     	double mly = ml_y[pp];
						     	
						     	if(!matlab_output)
						     		out.println("\t"+c+":\t"+mlx+"\t"+mly);
						     	else
						     		out.println("\t"+z+"\t"+mlx+"\t"+mly);
						     	
						     	c++;
				        }
				     }
				}
				    }
			    
		}
			catch (Exception e) {
				IJ.log(e.toString());
			
		}
			return;
		}
		
		
		/**
		 * Writes one line to the text output; PrintWriter records I/O errors in its error flag
		 * instead of throwing, and a null writer ends in the catch and is only logged.
		 */
		void save_String_Text(PrintWriter out, String content)
		{
			try{
			    	  out.println(content);
		}
			catch (Exception e) {
				IJ.log(e.toString());
			
		}
			return;
		}
		
	/**
	 * Draws overlay points on one slice of the point plot. New emitters go in yellow at their
	 * fitted position converted back to pixels. Emitters localized in this frame but not new go in
	 * cyan at their pixel index. Every point reselects the window, slice and colour because
	 * drawPoint acts on the current image.
	 */
	void plot_GSD(double[] ml_x, double[] ml_y, boolean[] ml_valid, boolean[] gsd_ml_valid, int slice, int arrow_plot_id){

	     for(int x=0;x<width;x++){
		     for(int y=0;y<height;y++){
		        int pp = x+width*y;
		        if(gsd_ml_valid[pp]){
		     	double mlx = ml_x[pp];
		     	double mly = ml_y[pp];
		     	
		     	// Dividing by lattice turns nm back into pixel units, and drawPoint rounds to the
		     	// nearest pixel; with a drift table the position includes the drift shift.
		     	double xx = mlx/lattice;
		     	double yy = mly/lattice;
		     		IJ.selectWindow(arrow_plot_id);
					IJ.setSlice(slice+1);
					IJ.run("Overlay Options...", "stroke=yellow width=1 fill=yellow set");
					drawPoint(xx,yy,false);
		     	}
		     	else{
		     		//localized but not new in this frame
		     		if(ml_valid[pp]){
		     				IJ.selectWindow(arrow_plot_id);
		     				IJ.setSlice(slice+1);
		     				IJ.run("Overlay Options...", "stroke=cyan width=1 fill=cyan set");
		     				drawPoint(x,y,false);
		     		}
		     	}
		        }
		     }
		return;
		
			
		
	}
	
	
	
	/**
	 * Marks in gsd_ml_valid each later-frame localization with no earlier-frame localization
	 * within catch_radius, and returns how many it marked. For each valid pixel it walks the
	 * precomputed catch offsets and skips those outside the image. It stops at the first earlier
	 * localization whose nm distance is below the radius. The offset circle limits which pixels
	 * are searched; the exact distance decides. Entries are only set, never cleared.
	 */
	int check_GSD(double[] ml_x_0, double[] ml_y_0, 
			boolean[] ml_valid_0,
			double[] ml_x_1, double[] ml_y_1, 
			boolean[] ml_valid_1, boolean [] gsd_ml_valid)
    {
	        double catch_r2 = catch_radius * catch_radius;
	    	
	    int num=0;
	    
        
        for(int y1=k_y_low;y1<k_y_high;y1++){
            for(int x1=k_x_low;x1<k_x_high;x1++){
                int p1 = x1 + y1 * width;
                
                if(ml_valid_1[p1])
                {
                	boolean found0=false;                	
                	for(int i0=0;i0<catch_pixels;i0++){
                		int x0=x1 + catchx[i0];
                		int y0=y1 + catchy[i0];
                		int p0=x0 + y0 * width;
                		if( x0>=0  && x0<width && y0>=0 && y0<height)
                		{
                			if(ml_valid_0[p0])
                			{
                				double dx=ml_x_0[p0]-ml_x_1[p1];
                    		    	double dy=ml_y_0[p0]-ml_y_1[p1];
               		    			double r2=dx*dx+dy*dy;
               		    			// Strict comparison: an earlier localization exactly at
               		    			// catch_radius does not match, so the emitter counts as new.
               		    			if(r2<catch_r2)
               		    			{
               		    			found0 = true;
               		    			break;
               		    			}
                			}
                		}
            				
                	}
                	if(!found0){
                		gsd_ml_valid[p1]=true;
                		num++;
                	}
                	
                }
                
            }
        }
        
		return num;
    }   

	/**
	 * Returns the kernel's sum, sum of squares, and 1/(Σy² − (Σy)²/n), the reciprocal of n times
	 * its variance. MinimumErrorCPU reuses this scale as the slope denominator at every pixel. A
	 * flat kernel makes the denominator zero and the scale infinite.
	 */
	private double[] calc_sigma_psf(float[] psf, int size)
	{
	 
		 double[] array=new double[3];
				
		 	 double sigmaY=0;
		        double sigmaY2=0;
		        
		        for( int i=0;i<size;i++){
		        	 sigmaY+=psf[i];
				        sigmaY2+=psf[i]*psf[i];
		        	}
		        double a_scale = 1.0 /(sigmaY2-sigmaY*sigmaY/size);
		        
		        
		        			
		        array[0]=sigmaY;
		        array[1]=sigmaY2;
		        array[2]=a_scale;
		        return array;
		
	}
	
	/**
	 * CPU version of the kernel fit. At every pixel at least psf_halfw from the edge, it fits the
	 * values under the kernel offsets as a·psf + o by least squares and stores a, o and the
	 * squared error. The error map replaces imagef at the end, so callers read errors from the
	 * array they passed. Border pixels get error 0 and keep their previous amplitude and offset.
	 */
	private void MinimumErrorCPU(float imagef[],/*input, output: error map*/float amp_map[], /*output*/float offset_map[], /*output*/int img_width, int img_height, 
	                float psf[], int psf_dx[], int psf_dy[], int psf_size, int psf_halfw)
	{
		double[] array=calc_sigma_psf(psf, psf_size) ;
		 
		 double sigmaY=array[0];
	        double sigmaY2=array[1];
	        double a_scale = array[2];

	        float[] err_map=new float[img_width*img_height];
	        
	        for(int x=psf_halfw;x<img_width-psf_halfw;x++){
	    		for(int y=psf_halfw;y<img_height-psf_halfw;y++){
	    			
	    			int p=x+y*img_width;
		            
		            double sigmaXY=0;
			        double sigmaX=0;
			        double sigmaX2=0;
			        
		           for(int i=0;i<psf_size;i++){
			            
			        	   int x1=x+psf_dx[i];
			        	   int y1=y+psf_dy[i];
			        	 
			        	  double mi=imagef[x1+y1*img_width];
				            double dy=psf[i];
				            sigmaXY+=dy*mi;
				            sigmaX+=mi;
				            sigmaX2+=mi*mi;
			        	   
			        	    }

		        double a, o;
		      

		        // Closed-form least squares: a = Σ(x−x̄)(y−ȳ)/Σ(y−ȳ)² via the running sums, and o
		        // = (Σx − a·Σy)/n, with x the image values and y the kernel.
		        double lxy = sigmaXY - sigmaX*sigmaY/psf_size;
		        a = lxy * a_scale;
		        o = (sigmaX - a * sigmaY)/psf_size;
		        // Every error here is Σ(a·y+o−x)² expanded into the running sums, so no second
		        // pass over the window is needed.
		        double err=0;
		        // A negative free-fit amplitude or offset triggers two boundary fits. One uses
		        // offset only: a = 0 and o = mean, clamped at 0. The other uses amplitude only: o
		        // = 0 and a = Σxy/Σy², clamped at 0. The one with smaller squared error wins.
		        if( (a<0) || (o<0))
		         {
		            //determine whether that small or large is better
		            //1, all contributions are treated as offset
		        	 double aa = 0;
			            double oo = sigmaX/psf_size;
			            
			            if(oo<0) oo=0;
			            // Squared error of the offset-only fit, Σ(o−x)² expanded as n·o² + Σx² −
			            // 2o·Σx.
			            double err0 = psf_size * oo*oo + sigmaX2 - 2*oo*sigmaX;
			        //2, all contributions are treated as amplitude
			            double ooo = 0;
			           
			            double aaa = sigmaXY/sigmaY2;
			            
			            if(aaa<0) aaa=0;
			            
			            double err1 = aaa*aaa*sigmaY2 + sigmaX2 - 2*aaa*sigmaXY;
			        double err01;
			           
			            if (err0<err1) 
			            {
			                err01 = err0;
			                a = aa; 
			                o = oo;
			            }else 
			            {
			                 err01   = err1;
			                 a = aaa; 
			                 o = ooo;
			            }
			                         
			            err=err01;
		      }
		      else
		         {
		            //Minimum Error formula
		            err = a*a* sigmaY2 + psf_size*o*o + sigmaX2 + 2*a*o*sigmaY - 2*a*sigmaXY - 2*o*sigmaX ;
		         }
	       amp_map[p]=(float)a;
	       err_map[p]=(float)err;
	       offset_map[p]=(float)o;

	    		}
	        }
    // The error map overwrites the input, which detection relies on when it builds the enhanced
    // map.
    System.arraycopy(err_map,0, imagef, 0, img_width*img_height);
    err_map=null;
	    	array=null;
	}
	
	/**
	 * Fills psf with the Airy intensity at integer offsets within ±halfw. The Bessel argument is
	 * scaled so the first dark ring falls at 0.61·lambda/NA nm. Only offsets whose argument is
	 * within the second zero are kept, and the count written is returned. With lambda 670, NA 1.33
	 * and 100 nm pixels, the ring is at about 307 nm and the cutoff at about 563 nm, or 5.6
	 * pixels, keeping 97 of the 169 grid points.
	 */
	private int make_PSF(double NA, double lambda, double a, float[] psf, int dx[], int dy[], int halfw)
	  {
	      //resolution capability (0.61*lambda/NA in nm)
		  double res = 0.61f*lambda/NA;
		  
		// q maps nm to the Bessel argument, so that r·q equals the first zero 3.8317 exactly at r
		// = res.
		double q = J1root1/res;
	      int count = 0;
	      for(int x=-halfw;x<=halfw;x++){
	         for(int y=-halfw;y<=halfw;y++){
	             double rp=(float)Math.sqrt(x*x+y*y);
	             double r=rp*a;
	             double phase = r*q;
	              if(phase<=7.016600204467774)
	             {
		              double J=airy(phase);
	             	 double t=J*J; //airy pattern
	             psf[count]=(float)t;
	             dx[count]=x;
	             dy[count]=y;
	             
	             count++;
	             }
	         }
	      }
	      int psf_size = count;
	      return psf_size;
	      
	  }

	  
	  /**
	   * Turns one frame into three maps: the kernel fit's amplitude (AF) and offset (BF), and an
	   * enhanced map EF = amplitude / sqrt(fit error) that local_maxima searches for peaks. The
	   * fit runs on the GPU when gpu_on is set, otherwise in MinimumErrorCPU; either way the float
	   * copy test comes back holding the error map. The maps are zeroed first, so pixels the CPU
	   * fit skips stay 0.
	   */
	  void detection(double[] pixels,FloatProcessor AF, FloatProcessor BF, FloatProcessor EF)
	  {
		  float[] min_amp_map;
		  float[] min_offset_map;
		  float enhance_map[];
		 

		  		min_amp_map=(float[]) AF.getPixels();
				min_offset_map=(float[]) BF.getPixels();
				enhance_map=(float[]) EF.getPixels();
			

		  int w=width;
		  int h=height;
		  int s=w*h;

		  float[] test = new float[w*h];
		  for(int i=0;i<s;i++){
	 			test[i] = (float)pixels[i];
	 			min_amp_map[i] =0;
	 			min_offset_map[i] =0;
	 			enhance_map[i] =0;
	 		}
		 


 			int psf_halfw = kernel_w_detect/2;
		  
		  // Both paths take the same arguments; kernel and kernel_psf_size must already be filled
		  // by make_PSF, as run does before localizing.
		  if(gpu_on)
		  {
			  gpu_instance.MinimumErrorGPU(test, min_amp_map, min_offset_map, w, h, 
			                kernel, kernel_dx,  kernel_dy,  kernel_psf_size,  psf_halfw);

		  }
		  else
		  {
			  
			  MinimumErrorCPU(test, min_amp_map, min_offset_map, w, h,
		                kernel, kernel_dx,  kernel_dy,  kernel_psf_size,  psf_halfw);
			  
		  }

		  for(int i=0;i<s;i++){
	    	
	    	float e=test[i];
	    	// A zero error, from a perfect fit or a skipped border pixel, gives EF 0 instead of a
	    	// division by zero. Amplitude 400 with error 1600 gives 400/40 = 10.
	    	if(e>0)
	    	{
	    		enhance_map[i]= (float)(min_amp_map[i] / Math.sqrt(e));
	    	}
	    	else
	    	{
	    		enhance_map[i] =0;
	    	}
	 			
	    }
	  }

	  /**
	   * Localizes one frame of channel ch. It runs detection and takes the local maxima above the
	   * amplitude threshold. For each maximum inside the k_* bounds and the ROI it fits a
	   * fixed-width Gaussian to the 7×7 window. Results go to ml_x/ml_y in nm with ml_valid set;
	   * rejected and non-maximum pixels end false. reduced_max is overwritten with the maxima.
	   * Returns the number of maxima, not of accepted fits.
	   */
	  int localization(boolean[] reduced_max, double drift_x, double drift_y, int ch, int z,
			  double[] ml_x, double[] ml_y, boolean[] ml_valid)
	  {
		  // Channels are interleaved in the stack, so frame z of channel ch is slice ch +
		  // z·channels_orig, one-based.
		  ImageProcessor OS = OR.getProcessor(ch+z*channels_orig+1);
		  int size = width*height;
		  double[] pixels = new double[size];
		  for(int p=0;p<size;p++){
			  pixels[p] = OS.getf(p);
		  }
		  FloatProcessor AF = new FloatProcessor(width,height);
		  FloatProcessor EF = new FloatProcessor(width,height);
		  FloatProcessor BF = new FloatProcessor(width,height);
		  detection(pixels, AF, BF, EF);
		  // local_maxima writes reduced_max, using the amplitude map for the threshold and the
		  // enhanced map for the peak test.
		  int num = local_maxima(reduced_max, AF, EF, int_threshold[0]);

		  // Gaussian widths are in nm because the fit measures pixel offsets as x·lattice.
		  double g_sigma = sigma_PSF*lattice;
		  double minsigma = 0.5*lattice;
		  double maxsigma = 1.5*lattice;
		  Estmator e=new Estmator();

		  for(int ii=0;ii<width*height;ii++)
		  {
			  ml_valid[ii]=false;
		  }

		  // Only pixels inside the k_* bounds are fitted, so every 7×7 window the Estmator reads
		  // without bounds checks lies inside the image.
		  for(int y=k_y_low;y<k_y_high;y++){
			  for(int x=k_x_low;x<k_x_high;x++){
				  int index = x+y*width;
				  if(reduced_max[index] && work_roi.contains(x,y))
				  {
					  // The kernel fit's amplitude and offset at the peak serve as starting values
					  // for the Gaussian fit.
					  double a = AF.getf(x,y);
					  double b = BF.getf(x,y);
					  double mlx = 0;
					  double mly = 0;
					  boolean suc = false;
					  boolean suc_check_sigma = true;
					  double gauss_sigma = g_sigma;
					  double localization_accuracy = 0;

					  // Optional width check: fits amplitude, background and sigma with the centre
					  // fixed at the pixel. The fitted a and b replace the start values. A failed
					  // fit, or a sigma outside 0.5 to 1.5 pixels, rejects the peak. A sigma below
					  // one pixel is raised to one pixel.
					  if(checksigma)
					  {
						  // A configured width outside the allowed range is replaced by one pixel
						  // before the width fit starts.
						  if(g_sigma<minsigma || g_sigma>maxsigma)
							  gauss_sigma = lattice;
						  double[] para_sigma = {a, b, gauss_sigma};
						  // fit amplitude, background and sigma at the pixel center
						  suc_check_sigma = e.estimate_gaussian_fit(x, y, pixels, width, height, kernel_w, 0.0, 0.0, para_sigma, method_on);
						  if(suc_check_sigma)
						  {
							  a = para_sigma[0];
							  b = para_sigma[1];
							  gauss_sigma = para_sigma[2];
							  IJ.log("estimate sigma=\t"+gauss_sigma);
							  if(gauss_sigma<minsigma || gauss_sigma>maxsigma)
							  {
								  suc_check_sigma = false;
							  }
							  else if(gauss_sigma<lattice)
							  {
								  gauss_sigma = lattice;
							  }
						  }
					  }

					  if(suc_check_sigma)
					  {
						  double mlx_metric = 0;
						  double mly_metric = 0;
						  int window_size = kernel_w*kernel_w;
						  double[] window = new double[window_size];
						  // Centroid start: subtracting the 7×7 window's minimum and taking the
						  // intensity-weighted centre gives an offset in nm. A flat window has
						  // zero total weight, so the centroid is NaN, the range test below fails,
						  // and the fit starts from the pixel centre instead.
						  double min = loadWindow(pixels, width, height, x, y, kwh2, window);
						  double local_background = min;
						  for(int ik=0;ik<window_size;ik++)
						  {
							  window[ik] -= local_background;
						  }
						  double[] met = metric_centroid(window, kernel_w, kernel_w, kwh2, kwh2, kwh2);
						  mlx_metric = met[0];
						  mly_metric = met[1];

						  double boudary_L = 2*lattice;
						  // A centroid within two pixels on both axes is used as the start, and in
						  // this branch the peak counts as localized even when the fit fails,
						  // keeping the centroid position.
						  if(Math.abs(mlx_metric)<boudary_L && Math.abs(mly_metric)<boudary_L)
						  {
							  // centroid as start point of the fit
							  mlx = mlx_metric;
							  mly = mly_metric;
							  suc = true;
							  double[] para = {a, b, mlx_metric, mly_metric};
							  boolean subsuc = e.estimate_gaussian_fit(x, y, pixels, width, height, kernel_w, gauss_sigma, para, method_on);
							  if(subsuc)
							  {
								  mlx = para[2];
								  mly = para[3];
								  // The precision is computed only when a limit is set; otherwise
								  // it stays 0 and passes the acceptance test.
								  if(localization_accuracy_limit>0)
								  {
									  localization_accuracy = get_localization_accuarcy_theory(gauss_sigma, para[0], para[1], lattice);
									  if(debug)
									  {
										  IJ.log("localization accuracy="+localization_accuracy);
									  }
								  }
							  }
							  else
							  {
								  localization_accuracy = 0;
							  }
						  }
						  else
						  {
							  double[] para = {a, b, 0.0, 0.0};
							  suc = e.estimate_gaussian_fit(x, y, pixels, width, height, kernel_w, gauss_sigma, para, method_on);
							  if(suc)
							  {
								  mlx = para[2];
								  mly = para[3];
								  if(localization_accuracy_limit>0)
								  {
									  localization_accuracy = get_localization_accuarcy_theory(gauss_sigma, para[0], para[1], lattice);
									  if(debug)
									  {
										  IJ.log("localization accuracy="+localization_accuracy);
									  }
								  }
							  }
						  }
					  }

					  // Accepted when localized and the precision is within the limit; with limit
					  // 0 every localized peak passes because its precision stays 0.
					  if(suc && localization_accuracy<=localization_accuracy_limit)
					  {
						  // Pixel 12 with a fitted offset of −37.5 nm and lattice 100 gives 1162.5
						  // nm.
						  ml_x[index] = x*lattice+mlx;
						  ml_y[index] = y*lattice+mly;
						  ml_valid[index] = true;
					  }
					  else
					  {
						  ml_x[index] = 0;
						  ml_y[index] = 0;
						  ml_valid[index] = false;
					  }

					  // Drift is subtracted in nm from every visited maximum, including rejected
					  // ones, which stay marked invalid.
					  if(!chromatic_null)
					  {
						  ml_x[index] -= drift_x;
						  ml_y[index] -= drift_y;
					  }
				  }
			  }
		  }
		  return num;
	  }

	  // theoretical localization precision of a Gaussian spot
	  double get_localization_accuarcy_theory(double s_psf_width, double I0_amplititude, double b_background, double a_pixel_size)
	  {
		  // Returns sqrt((s²+a²/12)/N + 8π·s⁴·b²/(a²·N²)) with photon count N = sqrt(2π)·s·I0, all
		  // lengths in nm. For s = 100, I0 = 1000, b = 100 and a = 100, N ≈ 250663, the two terms
		  // are ≈ 0.0432 and 0.0400, and the result is ≈ 0.29 nm.
		  double N_num_photons = Math.sqrt(2*Math.PI)*s_psf_width*I0_amplititude;
		  double s2 = s_psf_width*s_psf_width;
		  double a2 = a_pixel_size*a_pixel_size;
		  double b2 = b_background*b_background;
		  double N2 = N_num_photons*N_num_photons;
		  return Math.sqrt((s2+a2/12.0)/N_num_photons + 8*Math.PI*s2*s2*b2/a2/N2);
	  }

	  /**
	   * Gaussian-weighted mean of the integer image around (cx, cy) in pixel units, over a (2r+1)²
	   * square centred on the nearest pixel; sigma2 is in nm² and converted through lattice.
	   * Pixels outside the image are skipped, and 0 is returned when the weights sum to almost
	   * nothing.
	   */
	  double sampling(int[] pixels, int width, int height, double sigma2, double cx, double cy, int r)
	  {
		  double sumI = 0;
		  double sum = 0;
		  int icx = (int)Math.floor(cx+0.5);
		  int icy = (int)Math.floor(cy+0.5);
		  double a2s = lattice*lattice/sigma2/2;
		  for(int i=-r;i<=r;i++){
			  int x = icx+i;
			  double dx = cx-x;
			  for(int j=-r;j<=r;j++){
				  int y = icy+j;
				  double dy = cy-y;
				  if(x>=0 && x<width && y>=0 && y<height)
				  {
					  double t = Math.exp(-(dx*dx+dy*dy)*a2s);
					  sum += t;
					  sumI += t*pixels[y*width+x];
				  }
			  }
		  }
		  double I1 = 0;
		  if(sum>1e-8)
			  I1 = sumI/sum;
		  return I1;
	  }

	  /**
	   * Distance between the points (v[2], v[3]) and (v[4], v[5]).
	   */
	  double getSeperation(double[] v)
	  {
		  double dx = v[2]-v[4];
		  double dy = v[3]-v[5];
		  return Math.sqrt(dx*dx+dy*dy);
	  }

	  /**
	   * Folds angles above 90 down by 180, so 0 to 180 maps into −90..90; 135 becomes −45.
	   */
	  double getDirection(double arg_angle)
	  {
		  double a = arg_angle;
		  if(arg_angle>90)
			  a = arg_angle-180;
		  return a;
	  }
	 
		/**
		 * Index of the first of the first len items equal to item, or −1 when none matches.
		 */
		int indexof(String[] items, int len, String item)
		{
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
	 * Shows the settings dialog, copies the answers into the fields and opens both output files.
	 * Returns false when no image is open, the dialog is cancelled, or an output file cannot be
	 * opened. ImageJ keeps a separate read position per field type. So each run of getNextChoice,
	 * getNextNumber, getNextBoolean and getNextString calls must follow the order of the add calls
	 * of its own type.
	 */
	boolean showDialog() {
		int wList[]=WindowManager.getIDList();
		if(wList==null)
		{
		    IJ.showMessage("LOCALIZER", "original image needed");
		    return false;
		}
		/*
		 * list all open image
		 */
		int wlistlen = wList.length;
        String[] titles=new String[wlistlen];
        for (int i=0; i<wlistlen; i++)
        {
        	ImagePlus imp = WindowManager.getImage(wList[i]);
        	if (imp!=null)
        		titles[i]=imp.getTitle();
            else
            	titles[i]="";
	}
        GenericDialogPlus gd = new GenericDialogPlus("SINGLE MOLECULE LOCALIZATION for GSD");
         
         // Overwritten below from the user's drift choice.
         chromatic_null = (wlistlen<2);
         String[] chromatic_titles;
         
            	// Entry 0 means no drift table and entry i is open image i−1, so the chosen index
            	// minus one selects the window.
            	chromatic_titles=new String[wlistlen+1];
            	chromatic_titles[0]="NULL Bead Fiducial Image";
            	for (int i=1; i<=wlistlen; i++)
            	{
            		ImagePlus imp = WindowManager.getImage(titles[i-1]);
                	chromatic_titles[i] = imp!=null?imp.getTitle():"";
            	}
            		
        gd.addMessage("--- input");
         gd.addChoice("single channel time series", titles, titles[0]);
         gd.addChoice("drift image", chromatic_titles, chromatic_titles[0]);
         gd.addNumericField("emission wavelength in nm:",lambdas[0],0);
         
        gd.addMessage("--- channels");
 		String[] ch_select={"ch1","ch2","ch3","ch4"};

        gd.addCheckboxGroup(1, 4, ch_select, channel_on);
        
         gd.addNumericField("useful NA of lens",NA,2);
         gd.addNumericField("pixel lattice in nm:",lattice,1);
         gd.addNumericField("sigma of PSF in pixel [0.5-1.5]:",sigma_PSF,1);
         gd.addNumericField("Zoom-in factor in super resolved image:",vector_zoom,0);
         
         gd.addMessage("--- process control");
         gd.addNumericField("catching radius:",catch_radius,0);
         gd.addNumericField("limit # of frames:",slices_cap,0);
         gd.addNumericField("low amplitude threshold:",int_threshold[0],0);
         gd.addNumericField("accuracy limit of localization(nm):",localization_accuracy_limit,0);
         
         gd.addMessage("--- choose the method: Maximum likelihood/Minimum Error");
         gd.addCheckbox("Maximum likelihood?",method_on);
         gd.addCheckbox("using GPU?",gpu_on);       
         gd.addCheckbox("debug mode?",debug);
         gd.addCheckbox("correcting sigma?",checksigma);
         
         
         gd.addFileField("output filename(coordinates):",output_file_name);
         gd.showDialog();
         if(gd.wasCanceled()) return false;
         
         Date currenttime = new Date();
         IJ.log("------------Generated time:"+currenttime);
         
         String original_choice = gd.getNextChoice();
         String chromatic_choice = gd.getNextChoice();
         
         
         // Indices come from title matching, so with duplicate titles the first window of that
         // title is taken.
         original_index = indexof(titles, wlistlen, original_choice);
         chromatic_index = indexof(chromatic_titles, wlistlen+1, chromatic_choice);
         String content = "chromatic_index="+chromatic_index;
         IJ.log(content);
         original=WindowManager.getImage(wList[original_index]);
         if(chromatic_index > 0)
         {
        	 chromatic = WindowManager.getImage(wList[chromatic_index-1]);
        	 chromatic_null=false;
         }
         else
         {
        	 chromatic_null=true;
         }
         content = "chromatic_null= "+chromatic_null;
         IJ.log(content);
         
         
         
         channel_on[0]=gd.getNextBoolean();
         channel_on[1]=gd.getNextBoolean();
         channel_on[2]=gd.getNextBoolean();
         channel_on[3]=gd.getNextBoolean();
         
         
         // Checked channels beyond the stack's channel count are switched off here, so they are
         // neither counted nor processed.
         channels_orig = original.getNChannels();
         channels_used=0;
         for(int i=0;i<4;i++)
         {
        	 if(channel_on[i])
        	 {
        		 if(i<channels_orig)
        		 {
        			 channels_used++;   
        		 }
        		 else
        		 {
        			 channel_on[i]=false;
        		 }
        		  
        	 }
        	
        		 
        	content = "ch["+i+"]="+channel_on[i];
        	IJ.log(content);
         }
         
	                 
	content = "channel used "+channels_used;
	IJ.log(content);
         
         lambdas[0]=gd.getNextNumber();
         NA = gd.getNextNumber();
         lattice = gd.getNextNumber();
         sigma_PSF = gd.getNextNumber();
         vector_zoom = (int)gd.getNextNumber();
         
         content = "NA="+NA  +"\r\n"+ "lattice="+lattice+"\r\n"+"zoom="+vector_zoom;
         IJ.log(content);
         
         catch_radius = gd.getNextNumber();
         slices_cap = (int)gd.getNextNumber();
         // The limit is cut to the frames of the stack, counted as the drift table counts them.
         slices_cap = Math.min(slices_cap, original.getNSlices()>1 ? original.getNSlices() : original.getNFrames());
         content = "catch_radius="+catch_radius+"\r\n"+ "slices_cap="+slices_cap;
         IJ.log(content);
                 
         
         int_threshold[0] = gd.getNextNumber();
         
                        content = "int_threshold[0]="+int_threshold[0];
                        IJ.log(content);
                 
        	localization_accuracy_limit = gd.getNextNumber();
        	
        	    content = "localization_accuracy_limit="+localization_accuracy_limit;
        	    IJ.log(content);
                
         
         method_on = gd.getNextBoolean();
         content = "method_on="+method_on;
         IJ.log(content);
         gpu_on = gd.getNextBoolean();       
         debug = gd.getNextBoolean();      
         checksigma = gd.getNextBoolean();
         
         // Derived from the fixed std_dev, giving 100² = 10000.
         noise_sigma2 = std_dev*std_dev;
         output_file_name = gd.getNextString();
         
         content="output_file_name="+output_file_name;
         IJ.log(content);
                
         boolean file_ERROR=false;
         // Opens the binary stream and writes a fixed leading int, then opens the text file named
         // after it plus .txt; either failure makes the dialog return false.
         try{
           	  fos = new FileOutputStream(output_file_name);  
        		 bos = new BufferedOutputStream(fos);  
        		 dos = new DataOutputStream(bos);   
        		 
        		 dos.writeInt(1234567890);
        		
        		out_text_File = new FileWriter(output_file_name+".txt");
        		out_text = new PrintWriter (out_text_File);
        		                 
          }                
        
        	
        	catch(Exception e) {                	
        		file_ERROR=true;
                IJ.log(e.toString());
                    	
                }
         
         if(file_ERROR) return false;
         
 		IJ.log("showDialog end");
         return true;
	}
	 
     
	  
    void error() {
		IJ.showMessage("sm localizer", "this plugin requires 2 images");
	}

  
    
    /**
     * Reads parameters stored in the last row of S's first byte slice and checks them against a
     * checksum of O's first float slice. Multi-byte values use two bytes, low byte first:
     * max_separation, four wavelengths, the checksum, NA in hundredths, lattice in tenths and a
     * version word. Single bytes hold angles, separations, channels_used and the dimer flags.
     * Returns false on a checksum or version mismatch or when S is 20 pixels wide or less; fields
     * read before a failing check keep their new values.
     */
    boolean ReadWaterMark(ImageStack S, ImageStack O){
           int watermark_ver0=11773;
           int w0 = O.getWidth();
           int h0 = O.getHeight();
           FloatProcessor F = (FloatProcessor)O.getProcessor(1);
           float sum=0;//calculate checksum
           for(int x=0;x<w0;x++){
           for(int y=0;y<h0;y++){
              sum+=F.getf(x,y);
           }
         }
           // The checksum is the float sum truncated and masked to its low 16 bits, the width of
           // the stored value.
           int intsum = (int)Math.floor(sum);
           intsum&=0xFFFF;
        int w=S.getWidth();
        int h=S.getHeight();
       if(w>20){
       ByteProcessor P = (ByteProcessor)S.getProcessor(1);
       angles = P.get(0, h-1);
       separations = P.get(1, h-1);
       channels_used = P.get(2,h-1);
       
       // Two-byte values: bytes 200 and 1 give 200 + 1·256 = 456, so max_separation becomes 45.6.
       int ms=P.get(3,h-1)+P.get(4,h-1)*256;
       max_separation = ms/10f;
       
       int l=P.get(5,h-1)+P.get(6,h-1)*256;
       lambdas[0]=l;
       l=P.get(7,h-1)+P.get(8,h-1)*256;
       lambdas[1]=l;
       l=P.get(9,h-1)+P.get(10,h-1)*256;
       lambdas[2]=l;
       l=P.get(11,h-1)+P.get(12,h-1)*256;
       lambdas[3]=l;
       
       
       
       int cs=P.get(13,h-1)+P.get(14,h-1)*256;
       if(cs!=intsum){
           IJ.log("0->"+P.get(0, h-1));
           IJ.log("1->"+P.get(1, h-1));
           IJ.log("2->"+P.get(2, h-1));
           for(int ii=3;ii<=19;ii+=2){
               IJ.log(""+ii+"->"+(P.get(ii, h-1)+256*P.get(ii+1,h-1)));
           }         
           IJ.showMessage("LOCALIZER","checksum does not match!"); 
           IJ.log("checksum new="+intsum+"  checksum old="+cs);
           return false;
       }
       
       
       int na=P.get(15,h-1)+P.get(16,h-1)*256;
       NA=((float)na)/100;
       int lat=P.get(17,h-1)+P.get(18,h-1)*256;
       lattice=lat/10f;
       IJ.log("NA="+NA+"  lattice="+lattice);
       
       int wm=P.get(19,h-1)+P.get(20,h-1)*256;
       if(wm!=watermark_ver0){
           IJ.showMessage("LOCALIZER","watermark version does not match!"); 
           return false;
       }
       int dimeron=P.get(21,h-1);
       // Bit i of the byte switches dimer_on[i].
       dimer_on[0] = ((dimeron & 1) != 0);
       dimer_on[1] = ((dimeron & 2) != 0);
       dimer_on[2] = ((dimeron & 4) != 0);
       dimer_on[3] = ((dimeron & 8) != 0);
       IJ.log("dimeron= "+dimeron);
       return true;
       }
       else{
           IJ.showMessage("warning image is too small to be watermarked"); 
           return false;
       }
    }
    
	/**
	 * Copies the (2k+1)² neighbourhood of (xc, yc) into window row by row and returns its minimum.
	 * Positions outside the image are skipped, leaving whatever window held there. The minimum
	 * starts from the centre pixel, so the centre must lie inside the image.
	 */
	private double loadWindow(int[] I1, int w, int h, int xc, int yc, int k, double []window){
        int window_w=2*k+1;
        double min = I1[yc * w + xc];
        for(int i=-k;i<=k;i++){
            for(int j=-k;j<=k;j++){
                int x= j+k;
                int y= i+k;
                int xx=j+xc;
                int yy=i+yc;
                if(xx<0||xx>=w||yy<0||yy>=h) continue;
                double t = I1[yy * w + xx];
                window[y*window_w+x]=t;
                if(t<min)
                    min=t;
            }
        }
        return min;
    }
    
	/**
	 * Same as the int version for double images; localization uses it to find the local background
	 * subtracted before the centroid.
	 */
	private double loadWindow(double[] I, int w, int h, int xc, int yc, int k, double []window){
        int window_w=2*k+1;
        
        
        double min = I[yc * w + xc];
        
        
        
        for(int i=-k;i<=k;i++){
            for(int j=-k;j<=k;j++){
                int x= j+k;
                int y= i+k;
                int xx=j+xc;
                int yy=i+yc;
                if(xx<0||xx>=w||yy<0||yy>=h) continue;
                
                double t = I[yy * w + xx];
                window[y*window_w+x]=t;
                if(t<min)
                    min=t;
            }
        }
        
        return min;
    }
         
	/**
	 * Packs four byte values big-endian. The first is not masked, so a negative a[0] gives a
	 * negative result; the others contribute only their low 8 bits. {1,2,3,4} gives 0x01020304 =
	 * 16909060.
	 */
	int Byte2Int(int[] a){
        int v=(a[0]<<24)+((a[1]&0xff)<<16)+((a[2]&0xff)<<8)+(a[3]&0xff);
        return v;
    }

    
      
    /**
     * Constrained Gaussian fitting around one pixel. estimate_gaussian_fit runs
     * projected_gradient_gaussian_fit, a projected-gradient search with a BFGS inverse Hessian,
     * backtracking line search and an active set of bound constraints. When the first attempt
     * fails it retries with the other objective, Poisson likelihood or least squares. Overloads
     * taking xs, ys fit amplitude, background and width at a fixed centre; the others fit
     * amplitude, background and centre at a fixed width. Reads lattice and debug from the
     * enclosing plugin.
     */
    public class Estmator{
      
        /**
         * Determinant of a square matrix by cofactor expansion along the first row
         * @param a square matrix
         * @param n order
         * @return determinant of a
         */
        double Determinant(double[][] a, int n){
            // Each level recurses into n minors, so cost grows factorially with n; the fit builds
            // only small matrices.
            double det=0;
            if(n==1){
                det=a[0][0];
            }
            else if(n==2)
            {
                det=a[0][0]*a[1][1]-a[1][0]*a[0][1];
            }
            else
            {
                det=0;
      
                for(int j1=0;j1<n;j1++)
                {
                    double[][] m = new double[n-1][n-1];
                    for(int i=1;i<n;i++)
                    {
                        int j2=0;
                        for(int j=0;j<n;j++)
                        {
                            if(j==j1)
                                continue;
                            m[i-1][j2]=a[i][j];
                            j2++;
                        }
                    }
                    // Math.pow(-1, j1+2) gives the alternating sign +, −, + along the first row.
                    det += Math.pow(-1.0,j1+2.0)*a[0][j1]*Determinant(m,n-1);
      
                }
            }
            return det; 
        }
      
        /**
         * Fills b with the signed minors (−1)^(i+j)·det of a without row i and column j;
         * InverseMatrix transposes b into the adjugate.
         */
        void CoFactor(double[][] a, int n, double[][] b){
            double[][] c = new double[n-1][n-1];
      
            for(int j = 0;j < n;j++)
            {
                for(int i = 0;i < n;i++)
                {
                    int i1=0;
                    for(int ii=0;ii<n;ii++)
                    {   
                        //remove row i and column j before det
                        if (ii == i)
                            continue;
                        int j1 = 0;
                        for (int jj=0;jj<n;jj++)
                        {
                            if (jj == j)
                                continue;
                            c[i1][j1] = a[ii][jj];
                            j1++;
                        }
                        i1++;
                    }
                    double det = Determinant( c, n-1);
                    b[i][j] = Math.pow(-1.0,i+j+2.0)* det;
      
                }
            }
            c=null;
        }
      
        /**
         * Transposes in place by swapping each entry below the diagonal with its mirror.
         */
        void Transpose(double[][] a, int n){
            for (int i = 1; i < n; i++)
            {
                for (int j = 0; j< i; j++)
                {
                    double tmp = a[i][j];
                    a[i][j] = a[j][i];
                    a[j][i] = tmp;
                }
            }
        }
      
      
        /**
         * Inverse matrix
         * @param a square matrix
         * @param b inverse matrix
         * @param n order
         */
        void InverseMatrix(double[][] a,double[][] b, int n) {
            // A singular matrix gives infinite or NaN entries here, not an exception, because the
            // adjugate is divided by a zero determinant.
            if(n==1){
                b[0][0]=1.0d/a[0][0];
            }
      
            else{
                double[][] c = new double[n][n];
                for(int i=0;i<n;i++){
                    for(int j=0;j<n;j++){
                        c[i][j]=a[i][j];
                    }
                }
      
                double det=this.Determinant(c,n);
                double[][] d= new double[n][n] ;
      
                this.CoFactor(c, n, d);
                this.Transpose(d, n);
                for(int i=0;i<n;i++){
                    for(int j=0;j<n;j++){
                        b[i][j]=d[i][j]/det;
                    }
                }
                c=null;
                d=null;
            }
        }
        
        /**
         * Returns a new n×m transpose of an m×n matrix.
         */
        double[][] MatrixTans(double[][] a){
            int m=a.length;
            int n=a[0].length;
            
            double[][]b=new double[n][m];
            for(int i=0;i<n;i++)
            {
                for(int j=0;j<m;j++)
                {
                    b[i][j]=a[j][i];
                }
            }
            return b;
        }
        
        /**
         * Returns A·B as a new matrix, or null when A's column count differs from B's row count.
         */
        double[][] MatrixMul(double[][]A,double[][]B){
        int Am= A.length;
        int An = A[0].length;
        int Bm = B.length;
        int Bn = B[0].length;
        int Cm = Am;
        int Cn = Bn;
        if(An!=Bm){
            Cn=0;Cm=0;
            return null;
        }
        else
        {
            double[][]C=new double[Cm][Cn];
            for(int i=0;i<Cm;i++)
            {
                for(int j=0;j<Cn;j++)
                {
                    C[i][j]=0;
                    for(int k=0;k<An;k++)
                    {
                        C[i][j]=C[i][j]+A[i][k]*B[k][j];
                    }
                }
            }
            return C;
        }
    }
      
    /**
     * Element-wise A−B over A's shape, as a new matrix.
     */
    double[][] MatrixSub(double[][]A,double[][]B){
        int Am= A.length;
        int An = A[0].length;
        int Bm = B.length;
        int Bn = B[0].length;
        if(An!=Bn&&Am!=Bm){
            return null;
        }
        else
        {
            double[][]C=new double[Am][An];
            for(int i=0;i<Am;i++)
            {
                for(int j=0;j<An;j++)
                {
                    C[i][j]=A[i][j]-B[i][j];
                }
            }
            return C;
        }
    }  
    
    /**
     * Element-wise A+B over A's shape, as a new matrix.
     */
    double[][] MatrixAdd(double[][]A,double[][]B){
        int Am= A.length;
        int An = A[0].length;
        int Bm = B.length;
        int Bn = B[0].length;
        if(An!=Bn&&Am!=Bm){
            return null;
        }
        else
        {
            double[][]C=new double[Am][An];
            for(int i=0;i<Am;i++)
            {
                for(int j=0;j<An;j++)
                {
                    C[i][j]=A[i][j]+B[i][j];
                }
            }
            return C;
        }
    }  
    
    /**
     * A·b as a new vector, or null when A's width differs from b's length.
     */
    double[] MatrixMul(double[][]A,double[]b){
        int Am= A.length;
        int An = A[0].length;
        
        int Bn = b.length;
        int Cm = Am;
       
        if(An!=Bn){
            Cm=0;
            return null;
        }
        else
        {
            double[]c=new double[Cm];
            for(int i=0;i<Cm;i++)
            {
                c[i]=0;
                for(int k=0;k<An;k++)
                {
                    c[i]=c[i]+A[i][k]*b[k];
                }
            }
            return c;
        }
    }
    
    /**
     * Aᵀ·b without building the transpose, or null when A's row count differs from b's length.
     */
    double[] MatrixMulTrans(double[][]A,double[]b){
        int Am= A.length;
        int An = A[0].length;
        
        int Bn = b.length;
        int Cn = An;
       
        if(Am!=Bn){
          Cn=0;
            return null;
        }
        else
        {
            double[]c=new double[Cn];
            for(int i=0;i<Cn;i++)
            {
                c[i]=0;
                for(int k=0;k<Am;k++)
                {
                    c[i]=c[i]+A[k][i]*b[k];
                }
            }
            return c;
        }
    }
    /**
     * Element-wise sum, or null when the lengths differ.
     */
    double[] VectorAdd(double[] a, double[] b){
        int an = a.length;        
        int bn = b.length;
        if(an!=bn){
            return null;
        }
        else{
            double[] c=new double[an];
            for(int i=0;i<an;i++){
                c[i]=a[i]+b[i];
            }          
            return c;
        }
    }
    
    /**
     * Dot product, or 0 when the lengths differ.
     */
    double VectorMul(double[] a, double[] b){
        int an = a.length;        
        int bn = b.length;
        if(an!=bn){
            return 0;
        }
        else{
            double c=0;
            for(int i=0;i<an;i++){
                c=c+a[i]*b[i];
            }          
            return c;
        }
    }
    
    /**
     * Sum of squares of the first size entries, not its square root.
     */
    double getAbs(double[] vector, int size){
            double sum = 0;
        for(int i=0;i<size;i++){
                double t = vector[i];
                sum += t*t;
        }
                
        return sum;
    }
           
    /**
     * Largest of the first n diagonal entries.
     */
    double getMax(double[][] M, int n){
           double m = M[0][0];
           for(int i=0;i<n;i++){
               double t=M[i][i];
               if(m<t) m=t;
           }
           return m;
    }
    
    /**
     * New n×n identity; projected_gradient_gaussian_fit uses it as the inverse Hessian before the
     * first seed.
     */
    double[][] IdentityMatrix(int n){
        double[][] I=new double[n][n];
        for(int i=0;i<n;i++){
            for(int j=0;j<n;j++){
                I[i][j]=i==j?1:0;
                
            }
        }
        return I;
    }
  
    /**
     * Objective and gradient for (a, b, x0, y0) over the (2·window_r+1)² window around (xc, yc).
     * The model is M = a·exp(−r²/2σ²) + b, with positions in nm as x·lattice − x0. ML gives Σ(M −
     * I·ln M), the Poisson negative log-likelihood without constant terms; otherwise ½Σ(M−I)². It
     * also seeds H as a diagonal inverse of the summed squared gradient terms, or the identity
     * when one is zero. The window is not bounds-checked.
     */
    double  F_gaussian_fit(double[] pixels, int width, int height, int xc, int yc, int window_r, double sigma2, double[] v, double[]g, double[][] H,boolean Method_ML){
        for(int k=0;k<4;k++) g[k]=0;
        double sum=0;
        double a = v[0];
        double b = v[1];
        double x0 = v[2];
        double y0 = v[3];
        double Jbb=0;
        double Jaa=0;
        double Jxx=0;
        double Jyy=0;
        
        for(int x=-window_r;x<=window_r;x++){
            
                for(int y=-window_r;y<=window_r;y++){
                    int i=y+yc;
                    int j=x+xc;
                    double I=pixels[i*width+j];
                    
                    double dx=x*lattice-x0;
                    double dy=y*lattice-y0;
                    double G0=Math.exp(-(dx*dx+dy*dy)/sigma2/2);
                    double M=a*G0+b;//gaussian model
                    
                    double dIM=M-I;                    
                    double val=0;
                    if(Method_ML){
                        // For M ≤ 0 the log is replaced by −1e10, so any positive pixel makes the
                        // objective huge; M exactly 0 also sets a large negative derivative.
                        double lnM=-1e10;
                        if(M>0){
                            lnM =  Math.log(M);
                            dIM/=M;
                        }
                        else{
                            if(M==0)
                                dIM=-1e10;
                        }
                        
                        val=M-I*lnM;
                        
                    }
                    else{
                        val=0.5*(dIM*dIM);
                    }
                    sum+=val;
                    
                    // dM/dx0 = a·G0·dx/σ², so t multiplied by dx and dy gives the two position
                    // gradients.
                    double t=dIM*a*G0/sigma2;
                    double ga=dIM*G0;
                    double gb=dIM;
                    double gx=t*dx;
                    double gy=t*dy;
                    g[0]+=ga;
                    g[1]+=gb;
                    g[2]+=gx;
                    g[3]+=gy;
                    
                    Jaa+=ga*ga;
                    Jbb+=gb*gb;
                    Jxx+=gx*gx;
                    Jyy+=gy*gy;
                    
               }
            
        }
        
        if(Jaa>0&&Jbb>0&&Jxx>0&&Jyy>0){
            H[0][0]=1/Jaa;
            H[1][1]=1/Jbb;
            H[2][2]=1/Jxx;
            H[3][3]=1/Jyy;
        }
        else{
            for(int k=0;k<4;k++) H[k][k]=1;
        }
        
        for(int i=0;i<4;i++){
            for(int j=0;j<4;j++){
                if(i!=j){
                    H[i][j]=0;
                }
            }
        }
        
        return sum;
    
    }
    
    /**
     * Same objective and gradient as the overload above without touching H; used after each step
     * to get the new gradient for the BFGS update.
     */
    double F_gaussian_fit(double[] pixels, int width, int height, int xc, int yc, int window_r, double sigma2,
            double[] v, double[]g,boolean Method_ML){
for(int k=0;k<4;k++) g[k]=0;
double sum=0;
double a = v[0];
double b = v[1];
double x0 = v[2];
double y0 = v[3];

for(int x=-window_r;x<=window_r;x++){

    for(int y=-window_r;y<=window_r;y++){
        int i=y+yc;
        int j=x+xc;
        double I=pixels[i*width+j];
        
        double dx=x*lattice-x0;
        double dy=y*lattice-y0;
        double G0=Math.exp(-(dx*dx+dy*dy)/sigma2/2);
        double M=a*G0+b;//gaussian model
        
        double dIM=M-I;                    
        double val=0;
        if(Method_ML){
            double lnM=-1e10;
            if(M>0){
                lnM =  Math.log(M);
                dIM/=M;
            }
            else{
                if(M==0)
                    dIM=-1e10;
            }
            
            val=M-I*lnM;
            
        }
        else{
            val=0.5*(dIM*dIM);
        }
        sum+=val;
        
        double t=dIM*a*G0/sigma2;
        
        double gb=dIM;
        
        double gx=t*dx;
        double gy=t*dy;
        g[0]+=dIM*G0;
        g[1]+=gb;
        g[2]+=gx;
        g[3]+=gy;
        
   }

}
return sum;
}
            
       
            
    /**
     * Objective only, for the line search; for M ≤ 0 it uses the −1e10 log without any derivative
     * handling.
     */
    double  F_gaussian_fit(double[] pixels, int width, int height, int xc, int yc, int window_r, double sigma2, double[] v, boolean Method_ML){
            
        
        double sum=0;
        double a = v[0];
        double b = v[1];
        double x0 = v[2];
        double y0 = v[3];
        
        for(int x=-window_r;x<=window_r;x++){
            
                for(int y=-window_r;y<=window_r;y++){
                    int i=y+yc;
                    int j=x+xc;
                    double I=pixels[i*width+j];
                    
                    double dx=x*lattice-x0;
                    double dy=y*lattice-y0;
                    double G0=Math.exp(-(dx*dx+dy*dy)/sigma2/2);
                    double M=a*G0+b;//gaussian model
                    
                    
                    double val=0;
                    if(Method_ML){
                        double lnM=-1e10;
                        if(M>0){
                            lnM =  Math.log(M);                                        
                        }
                        
                        val=M-I*lnM;
                        
                    }
                    else{
                        double dIM=M-I;
                        val=0.5*(dIM*dIM);
                    }
                    sum+=val;
               }
            
        }
        
       
        return sum;
    
    }            
                
                        
    
    /**
     * Backtracking search along d: starts at step 1 and halves until the objective drops below Fx,
     * requiring only simple decrease. If no step down to 1e-10 works, the returned step is below
     * 1e-10, about 5.8e-11 after 34 halvings. The caller's e2 test treats that as a stop.
     */
    double  LineSearch_gaussian_fit(double[] pixels, int width, int height, int xc, int yc, int window_r, double sigma2, double[] x, double Fx, boolean Method_ML, double[] d){
        
        int n=x.length;        
        double []x_new = new double[n];
        double t=1; //alpha        
        boolean found=false;
        double c1=1.0e-4;
        double c2=0.9;
       
        double e0=1.0e-10;
        double Fx_new;
        while(!found){
            for(int i=0;i<n;i++) x_new[i]=x[i]+t*d[i];

            //calc Fx
            Fx_new=F_gaussian_fit(pixels, width, height, xc, yc, window_r, sigma2, x_new, Method_ML);

            if(Fx_new<Fx){
                 found=true;
                       break;
             }

            t=t/2;
            
            if( t< e0) break;// stop searching
        }
        
        
        return t;        
             
    }
    
    
    
    /**
     * Constraint values that must stay non-negative: a, b, and the distance of x0 and y0 from each
     * side of the box ±box_width. With box_width 200 and x0 = 150, entries 2 and 3 are 350 and 50.
     */
    private double[]  getCX(double[] x, double box_width){
        double[] cx=new double[6];
        cx[0]=x[0];//amplitude
        cx[1]=x[1];//background
        cx[2]=x[2]+box_width;
        cx[3]=box_width-x[2];
        cx[4]=x[3]+box_width;
        cx[5]=box_width-x[3];
        
        return cx;
    }
    
    /**
     * Gradient of constraint i with respect to (a, b, x0, y0): +1 on a, b or x0 for i below 3, −1
     * on x0 for 3, and +1 or −1 on y0 for 4 and 5.
     */
    private double[] getCXGradient(int ithInEqua){
       double[] g={0,0,0,0};// amplitude, background, x0, y0
       if(ithInEqua<3)
            g[ithInEqua]=1;
       else{
           if(ithInEqua ==3)
               g[2]=-1;
           else{
               if(ithInEqua==4)
                   g[3]=1;
               else{
                   if(ithInEqua==5)
                       g[3]=-1;
               }
           }
       }
               
       return g;
    }
    
   
    /**
     * A constraint is active when its multiplier is not negative and its value lies in [0, 1e-12).
     * Returns the gradients of the active ones as rows, or null when none is active, which
     * calc_step_projected_gradient reads as unconstrained.
     */
    private double[][]  active_set(double[]cx, double[]lamda_m, boolean[] active){        
        int n=cx.length;
        double delta=1.0e-12;
        int m=0;
        
        for(int i=0;i<n;i++){
            active[i]=false;
            if(lamda_m[i]>=0 && cx[i]>=0 && cx[i]<delta){
                active[i]=true;
            }            
            if(active[i]) m++;
        }
        
        if(m<1) return null;
        
        double[][] A=new double[m][4];
        int k=0;
        for(int i=0;i<n;i++){
                    if(active[i]){
                        A[k]=getCXGradient(i);
                        k++;
                    }
         }
        
        return A;
    }
    
    //Updata Hk Hessian using BFGS
    void updata_H_BFGS(double[][]H, double[] s, double[] y)
    {
        // BFGS update of the inverse Hessian in place: H ← (I − s·yᵀ/ρ)·H·(I − y·sᵀ/ρ) + s·sᵀ/ρ
        // with ρ = yᵀs, where s is the step and y the change in gradient.
        int n=s.length;
        double yts=0;
        for(int i=0;i<n;i++){
            yts+=y[i]*s[i];
        }
      double[][] sy=new double[n][n];
      double[][] ys=new double[n][n];
      double[][] ss=new double[n][n];
      for(int i=0;i<n;i++){
          for(int j=0;j<n;j++){
              sy[i][j]=s[i]*y[j]/yts;
              ys[i][j]=y[i]*s[j]/yts;
              ss[i][j]=s[i]*s[j]/yts;
              if(i==j){
                  sy[i][j]=1-sy[i][j];
                  ys[i][j]=1-ys[i][j];  
              }
              else{
                  sy[i][j]=-sy[i][j];
                  ys[i][j]=-ys[i][j];  
              }
          }
      }  
      
      double[][]H1=MatrixMul(sy,H);
      double[][]H2=MatrixMul(H1,ys);
      for(int i=0;i<n;i++){
          for(int j=0;j<n;j++){
              H[i][j]=H2[i][j]+ss[i][j];
          }
      }
      
      sy=null;
      H1=null;
      ys=null;
      H2=null;
      ss=null;
    }
    
    /**
     * Karush–Kuhn–Tucker test: every multiplier non-negative and every gradient component within
     * 1e-6 of Nᵀλ. With all multipliers 0, as at the start, this means every |g_i| ≤ 1e-6.
     */
    private boolean optimalcondtion(double[][]N, double[] g, double[] lamda_m){
        int n=g.length;
        int m=lamda_m.length;
        double delta=1.0e-6;
        boolean satisfy=true;
        
        for(int j=0;j<m;j++){
            if(lamda_m[j]<0) {
                satisfy=false;
                break;
                }
              
        }
        if(satisfy){
            for(int i=0;i<n;i++){
                double t=0;
                for(int j=0;j<m;j++){
                    t+=N[j][i]*lamda_m[j];
                }
                
                
                if(Math.abs(g[i]-t)>delta) {
                    satisfy=false;
                    break;
                }
            }
        }
                
        return satisfy;
    
    }
    
     /**
      * Logs each row of A as comma-prefixed values.
      */
     private void  printMartix(double[][]A)
    {
        int Am= A.length;
        int An = A[0].length;
        
        for(int i=0;i<Am;i++){
            String row="";
            for(int j=0;j<An;j++){
                
              row+=","+A[i][j];
            }
           
            IJ.log(row);
        }
        
    }
     
     /**
      * Search direction that holds the active constraints: d = −(H − H·Aᵀ(A·H·Aᵀ)⁻¹·A·H)·g, which
      * keeps A·d = 0. Multiplier estimates u = (A·H·Aᵀ)⁻¹·A·H·g fill the first rows of u. Without
      * active constraints it is the quasi-Newton step d = −H·g, and u stays zero.
      */
     private double[] calc_step_projected_gradient(double[][]A, double[][]H, double[] g, double[] u)
     {
         
         int n=g.length;
         double[] d = new double[n];
         
        if(A!=null)
        {          
            int m=A.length;
            double[][] At=MatrixTans(A);
            
            double[][] AH=MatrixMul(A,H);
            double[][] AHAt=MatrixMul(AH,At);  
            
            double[][] InverseAHAt=new double[m][m];                     
            InverseMatrix(AHAt,InverseAHAt,m);
            
            double[][] AtI=MatrixMul(At,InverseAHAt);
            double[][] AtIA=MatrixMul(AtI,A);
            double[][] AtIAH=MatrixMul(AtIA, H);
            
            double[][] IA=MatrixMul(InverseAHAt,A);
            double[][] IAH=MatrixMul(IA, H);
            
            double[]t=new double[n];
            for(int i=0;i<n;i++)
            {
                t[i]=0;
                for(int j=0;j<n;j++)
                {
                    t[i]+=AtIAH[i][j]*g[j];
                    
                }
                // t = Aᵀ(AHAᵀ)⁻¹AH·g − g, so H·t below is the projected direction.
                t[i]-=g[i];
            }
            
            for(int i=0;i<n;i++)
            {
                d[i]=0;
                for(int j=0;j<n;j++)
                {
                    d[i]+=H[i][j]*t[j];
                    
                }
                
            }
            
            for(int i=0;i<m;i++)
            {
                u[i]=0;
                for(int j=0;j<n;j++)
                {
                    u[i]+=IAH[i][j]*g[j];
                }
            }
            
        }
        else
        {
          for(int i=0;i<n;i++)
            {
                d[i]=0;
                for(int j=0;j<n;j++)
                {
                    d[i]+=-H[i][j]*g[j];
                    
                }
                
            }
        }
    return d;
             
}
     
     
  //finding a better n-vector to nlp_fit LS assuming a Gaussian PSF.
    private boolean projected_gradient_gaussian_fit(double[] pixels, int width, int height, int xc, int yc, int window_r, double sigma2,
            double[] x, boolean Method_ML){
        
        // Fits (a, b, x0, y0) in x in place by projected quasi-Newton steps under six bounds: a ≥
        // 0, b ≥ 0, and |x0|, |y0| ≤ 2·lattice nm. Runs at most 1000 iterations, stopping when the
        // optimality test holds or the step falls below 1e-10. Returns false when the final point
        // lies within 1 of any bound, such as a < 1 or |x0| > 2·lattice − 1, so fits ending
        // against the box count as failures.
        int n=4;
        int kmax=1000; // maximum iterations
        double e1=1.0e-9; //tolerance
        double e2=1.0e-10; // minimum step
        
        // With 100 nm pixels the centre may move up to 200 nm from the pixel either way.
        double l=2*lattice;//the allowed motion range in nm
        
        int m=6;//the number of constraints
        double[][] N=new double[m][n];
        for(int im=0;im<m;im++)
        {
            N[im]=getCXGradient(im);
        }
        
        double[] xnew=new double[n]; //x_k+1
        double[][] H=IdentityMatrix(n);//inverse Hessian approximation
        
        double[] g=new double[n];  //gradient
        double[] gnew=new double[n];  //new gradient
        
        double[] ss=new double[n];
        double[] yy=new double[n];
        
        boolean[]active=new boolean[m];
        double [] lamda_m = new double[m];// Lagrange multipliers
        for(int im=0;im<m;im++){
            lamda_m[im]=0;
            active[im]=false;
        }
        
        // calculating f(x)
                
       double Fx=F_gaussian_fit(pixels,width,height,xc, yc,window_r, sigma2, x, g, H, Method_ML);
     
        
       
       boolean found=false;
       int k=0;// counting loop
       if(debug)
       {
    	   IJ.log("start new searching...Method_ML="+Method_ML);
       }
       while(!found&k<kmax){
           k++;
           
           if(optimalcondtion(N,g,lamda_m))//optimality conditions hold: stop
           {
               found=true;
               continue;
           }
                      
            double[]cx=getCX(x, l);
            
            //k=0 active_set is empty k>0 computes active_set
            double[][]A=active_set(cx,lamda_m,active);
            
            double[] u=new double[m];
            
            //the direction vector d
            double[] d=calc_step_projected_gradient(A,H,g,u);
           
           // Multiplier estimates are stored for active constraints in active order, and zero for
           // the rest; the next active_set call reads them.
           int counter=0;
           for(int i=0;i<m;i++)
           {
               if(active[i])
               {
                   lamda_m[i]=u[counter];
                   counter++;
               }
               else{
                   lamda_m[i]=0;
               }
           }
           
           double s=LineSearch_gaussian_fit(pixels, width, height, xc, yc, window_r, sigma2, x, Fx, Method_ML,d);
           if(debug)
           {
        	   IJ.log("estimate k="+k+",fx="+Fx+",a="+x[0]+",b="+x[1]+" x0="+x[2]+" y0="+x[3]+" s="+s);
           }
           // Shortens the step so no inactive constraint that d moves toward is crossed: value +
           // s·(gradient·d) must stay ≥ 0. With x0 = 150, box 200 and d_x0 = 100, constraint 3 has
           // value 50 and gcxd −100, capping s at 0.5.
           for(int i=0;i<m;i++)
           {
               if(false==active[i])
               {
                  double[]gcx=getCXGradient(i);
                  double gcxd=0;
                  for(int j=0;j<n;j++)
                  {
                      gcxd+=gcx[j]*d[j];
                  }
                  if(gcxd<0)
                  {
                      s=Math.min(s, -cx[i]/gcxd);
                  }                  
               }
           }
           if(s<e2) 
           {
        	   if(debug)
        		   IJ.log("stopped because line search!");
        	   break;// t<e2  
           }
           
           //recalculation of f and gradient
          
           for(int i=0;i<n;i++){
               xnew[i]=x[i]+s*d[i];             
           }
           
           // The new gradient and the step feed the BFGS update, and the new objective becomes the
           // reference for the next line search.
           Fx=F_gaussian_fit(pixels, width, height,xc, yc, window_r, sigma2, xnew, gnew, Method_ML);
           for(int i=0;i<n;i++){
                ss[i]=xnew[i]-x[i];
                yy[i]=gnew[i]-g[i];
                x[i]=xnew[i];
                g[i]=gnew[i];
            }
             
              updata_H_BFGS(H, ss, yy);
             
       }
       
       ////////// to check the if stop on the edge
      
       	boolean stopOntheEdge=false;
       	// The final point must be at least 1 away from every bound to count as a success.
       	double[]cx=getCX(x, l);
       	for(int i=0;i<m;i++){
       		if(cx[i]<1)
       		{
       			stopOntheEdge=true;
       			break;
       		}
       	}
       	if(stopOntheEdge)
       	{
       		found=false;
       		if(debug)
           	   IJ.log("faild because stop on the Edge!");
       	}
       
     return !stopOntheEdge;
    }
    
    
    
    // estimate (a b x0 y0)'
    boolean  estimate_gaussian_fit(int xc, int yc, double[] pixels, int width, int height,
                   int kernel_w, double gauss_sigma, 
                   double[] para, boolean method_on)
    {
        // Runs the fit on a copy of para. On failure it retries from the original values with the
        // other objective, ML switched to least squares or back. para is overwritten only on
        // success, so after false it still holds the caller's starting values. kernel_w 7 gives
        // window_r 3.
        int window_r = kernel_w/2;
        double gauss_sigma2 = gauss_sigma*gauss_sigma;

        int para_len = para.length;
        double[] new_para=new double[para_len];
        for(int i=0;i<para_len;i++)
        {
        	new_para[i]=para[i];
        }
        boolean suc=projected_gradient_gaussian_fit(pixels,width,height,xc,yc,window_r,gauss_sigma2,new_para,method_on);

        if(suc){
            for(int i=0;i<para_len;i++)
            {
                para[i]=new_para[i];
            }   
            return true;
        }
        else
        {
        	if(debug)
        	{
        		IJ.log("Try another method...");
        	}
        	
        	for(int i=0;i<para_len;i++)
            {
        		new_para[i]=para[i];
            }
        	suc=projected_gradient_gaussian_fit(pixels,width,height,xc,yc,window_r,gauss_sigma2,new_para,!method_on);
        	if(suc)
        	{
        		for(int i=0;i<para_len;i++)
                {
                    para[i]=new_para[i];
                }           	
            	return true;
        	}
        	else 
        	{
        		return false;
        	}
            
        }

    }    

    /**
     * Objective, gradient and diagonal inverse-Hessian seed for (a, b, σ) with the centre fixed at
     * (xs, ys) nm; same model and objectives as the position version.
     */
    double  F_gaussian_fit(double[] pixels, int width, int height, int xc, int yc, int window_r,double xs, double ys, double[] v, double[]g, double[][] H,boolean Method_ML){
        for(int k=0;k<3;k++) g[k]=0;
        double sum=0;
        double a = v[0];
        double b = v[1];
        double arg_sigma = v[2];
        double sigma2=arg_sigma*arg_sigma;
        double sigma3=arg_sigma*sigma2;
        
        double x0 = xs;
        double y0 = ys;
        
        double Jaa=0;
        double Jbb=0;
        double Jss=0;
        
        for(int x=-window_r;x<=window_r;x++){
            
                for(int y=-window_r;y<=window_r;y++){
                    int i=y+yc;
                    int j=x+xc;
                    double I=pixels[i*width+j];
                    
                    double dx=x*lattice-x0;
                    double dy=y*lattice-y0;
                    double r2=dx*dx+dy*dy;
                    double G0=Math.exp(-r2/sigma2/2);
                    double M=a*G0+b;//gaussian model
                    
                    double dIM=M-I;                    
                    double val=0;
                    if(Method_ML){
                        double lnM=-1e10;
                        if(M>0){
                            lnM =  Math.log(M);
                            dIM/=M;
                        }
                        else{
                            if(M==0)
                                dIM=-1e10;
                        }
                        
                        val=M-I*lnM;
                        
                    }
                    else{
                        val=0.5*(dIM*dIM);
                    }
                    sum+=val;
                    
                    double ga=dIM*G0;
                    double gb=dIM;
                    // dM/dσ = a·G0·r²/σ³, multiplied by dF/dM.
                    double gs=dIM*(a*r2*G0/sigma3);
                    
                    g[0]+=ga;
                    g[1]+=gb;
                    g[2]+=gs;
                    
                    Jaa+=ga*ga;
                    Jbb+=gb*gb;
                    Jss+=gs*gs;
                    
               }
            
        }
        
        if(Jaa>0&&Jbb>0&&Jss>0){
            H[0][0]=1/Jaa;
            H[1][1]=1/Jbb;
            H[2][2]=1/Jss;           
        }
        else{
            for(int k=0;k<3;k++) H[k][k]=1;
        }
        
        for(int i=0;i<3;i++){
            for(int j=0;j<3;j++){
                if(i!=j){
                    H[i][j]=0;
                }
            }
        }
        
        return sum;
    
    }
    
    /**
     * Objective and gradient for (a, b, σ) without touching H, used after each step.
     */
    double F_gaussian_fit(double[] pixels, int width, int height, int xc, int yc, int window_r, 
    		double xs, double ys,double[] v, double[]g,boolean Method_ML){
for(int k=0;k<3;k++) g[k]=0;
double sum=0;
double a = v[0];
double b = v[1];
double arg_sigma = v[2];
double sigma2=arg_sigma*arg_sigma;
double sigma3=arg_sigma*sigma2;

double x0 = xs;
double y0 = ys;


for(int x=-window_r;x<=window_r;x++){

    for(int y=-window_r;y<=window_r;y++){
        int i=y+yc;
        int j=x+xc;
        double I=pixels[i*width+j];
        
        double dx=x*lattice-x0;
        double dy=y*lattice-y0;
        double r2=dx*dx+dy*dy;
        double G0=Math.exp(-r2/sigma2/2);
        double M=a*G0+b;
        
        double dIM=M-I;                    
        double val=0;
        if(Method_ML){
            double lnM=-1e10;
            if(M>0){
                lnM =  Math.log(M);
                dIM/=M;
            }
            else{
                if(M==0)
                    dIM=-1e10;
            }
            
            val=M-I*lnM;
            
        }
        else{
            val=0.5*(dIM*dIM);
        }
        sum+=val;
        
        double ga=dIM*G0;
        double gb=dIM;
        double gs=dIM*(a*r2*G0/sigma3);
        
        g[0]+=ga;
        g[1]+=gb;
        g[2]+=gs;
        
        
   }

}
return sum;
}

    
    
    /**
     * Objective only, for the line search of the width fit.
     */
    double  F_gaussian_fit(double[] pixels, int width, int height, int xc, int yc, int window_r,double xs, double ys, double[] v,boolean Method_ML){
        
        
        double sum=0;
        double a = v[0];
        double b = v[1];
        double arg_sigma = v[2];
        double sigma2=arg_sigma*arg_sigma;
        double x0 = xs;
        double y0 = ys;
        
             
        for(int x=-window_r;x<=window_r;x++){
            
                for(int y=-window_r;y<=window_r;y++){
                    int i=y+yc;
                    int j=x+xc;
                    double I=pixels[i*width+j];
                    
                    double dx=x*lattice-x0;
                    double dy=y*lattice-y0;
                    double G0=Math.exp(-(dx*dx+dy*dy)/sigma2/2);
                    double M=a*G0+b;//gaussian model
                    
                    
                    double val=0;
                    if(Method_ML){
                        double lnM=-1e10;
                        if(M>0){
                            lnM =  Math.log(M);
                        }
                        
                        val=M-I*lnM;
                        
                    }
                    else{
                        double dIM=M-I;
                        val=0.5*(dIM*dIM);
                    }
                    sum+=val;

               }
            
        }
        
       
        return sum;
    
    }       
    
    /**
     * Same halving search as the position version, evaluating the fixed-centre objective.
     */
    double  LineSearch_gaussian_fit(double[] pixels, int width, int height, int xc, int yc, int window_r,double xs, double ys, 
    		double[] x, double Fx, boolean Method_ML, double[] d){
        
        int n=x.length;        
        double []x_new = new double[n];
        double t=1; //alpha        
        boolean found=false;
        double c1=1.0e-4;
        double c2=0.9;
       
        double e0=1.0e-10;
        double Fx_new;
        while(!found){
            for(int i=0;i<n;i++) x_new[i]=x[i]+t*d[i];

            //calc Fx
            Fx_new=F_gaussian_fit(pixels, width, height, xc, yc, window_r, xs, ys, x_new, Method_ML);

            if(Fx_new<Fx){
                 found=true;
                       break;
             }

            t=t/2;
            
            if( t< e0) break;// stop searching
        }
        
        
        return t;        
             
    }
    
    
    
    /**
     * Constraints a ≥ 0, b ≥ 0 and σ ≥ min_sigma, given as values that must stay non-negative.
     */
    private double[]  getCX_sigma(double[] x, double min_sigma){
        double[] cx=new double[3];
        cx[0]=x[0];//amplitude
        cx[1]=x[1];//background
        cx[2]=x[2]-min_sigma;
      
        return cx;
    }
    
    /**
     * Unit gradient on parameter i, for i from 0 to 2.
     */
    private double[]  getCXGradient_sigma(int ithInEqua)
   {
       double[] g={0,0,0};// amplitude, background, sigma
       g[ithInEqua]=1;
       return g;
    }
    
   
    /**
     * Same active-set rule as active_set, for the three width-fit constraints.
     */
    private double[][]  active_set_sigma(double[]cx, double[]lamda_m, boolean[] active){        
        int n=cx.length;
        double delta=1.0e-12;
        int m=0;
        
        for(int i=0;i<n;i++){
            active[i]=false;
            if(lamda_m[i]>=0 && cx[i]>=0 && cx[i]<delta){
                active[i]=true;
            }            
            if(active[i]) m++;
        }
        
        if(m<1) return null;
        
        double[][] A=new double[m][3];
        int k=0;
        for(int i=0;i<n;i++){
                    if(active[i]){
                        A[k]=getCXGradient_sigma(i);
                        k++;
                    }
         }
        
        return A;
    }
    
    //finding a better 3-vector (a b sigma) to nlp_fit LS assuming a Gaussian PSF.
    private boolean projected_gradient_gaussian_fit(double[] pixels, int width, int height, int xc, int yc, int window_r,
    		double xs, double ys,
            double[] x, boolean Method_ML){
        
        // Same projected quasi-Newton search as the position fit, on (a, b, σ), with σ bounded
        // below by 10 nm and no upper bound. Success requires ending at least 1 from each bound: a
        // ≥ 1, b ≥ 1 and σ ≥ 11 nm.
        int n=3;
        int kmax=1000; // maximum iterations
        double e1=1.0e-9; //tolerance
        double e2=1.0e-10; // minimum step
        
        double limit=10;//the lower bound of sigma in nm
        
        int m=3;//the number of constraints
        double[][] N=new double[m][n];
        for(int im=0;im<m;im++)
        {
            N[im]=getCXGradient_sigma(im);
        }
        
        double[] xnew=new double[n]; //x_k+1
        double[][] H=IdentityMatrix(n);//inverse Hessian approximation
        
        double[] g=new double[n];  //gradient
        double[] gnew=new double[n];  //new gradient
        
        double[] ss=new double[n];
        double[] yy=new double[n];
        
        boolean[]active=new boolean[m];
        double [] lamda_m = new double[m];// Lagrange multipliers
        for(int im=0;im<m;im++){
            lamda_m[im]=0;
            active[im]=false;
        }
        
        // calculating f(x)
                
       double Fx=F_gaussian_fit(pixels, width, height, xc, yc, window_r, xs, ys, x, g, H, Method_ML);
       
       boolean found=false;
       int k=0;// counting loop
       
       if(debug)
       {
    	   IJ.log("start new searching...Method_ML="+Method_ML);
       }
       
       while(!found&k<kmax){
           k++;
           
           if(optimalcondtion(N,g,lamda_m))//optimality conditions hold: stop
           {
               found=true;
               continue;
           }
                      
            double[]cx=getCX_sigma(x, limit);
                   
            //k=0 active_set is empty k>0 computes active_set
            double[][]A=active_set_sigma(cx,lamda_m,active);
            
           double[] u=new double[m];
           
           //the direction vector d
           double[] d=calc_step_projected_gradient(A,H,g,u);
           
           int counter=0;
           for(int i=0;i<m;i++)
           {
               if(active[i])
               {
                   lamda_m[i]=u[counter];
                   counter++;
               }
               else{
                   lamda_m[i]=0;
               }
           }
           
           double s=LineSearch_gaussian_fit(pixels, width, height, xc, yc, window_r, xs, ys, x, Fx, Method_ML,d);
           if(debug)
           {
        	   IJ.log("estimate k="+k+",fx="+Fx+",a="+x[0]+",b="+x[1]+" sigma="+x[2]+" s="+s);
           }
           // Step capping as in the position fit, so the bounds on a, b and σ are not crossed.
           for(int i=0;i<m;i++)
           {
               if(false==active[i])
               {
                  double[]gcx=getCXGradient_sigma(i);
                  double gcxd=0;
                  for(int j=0;j<n;j++)
                  {
                      gcxd+=gcx[j]*d[j];
                  }
                  if(gcxd<0)
                  {
                      s=Math.min(s, -cx[i]/gcxd);
                  }                  
               }
           }
           if(s<e2) 
           {
        	   if(debug)
        		   IJ.log("stopped because line search!");
        	   break;// t<e2  
           }
           
           //recalculation of f and gradient
          
           for(int i=0;i<n;i++){
               xnew[i]=x[i]+s*d[i];             
           }
           
           Fx=F_gaussian_fit(pixels, width, height,xc, yc, window_r, xs, ys, xnew, gnew, Method_ML);
           //update
           for(int i=0;i<n;i++){
                ss[i]=xnew[i]-x[i];
                yy[i]=gnew[i]-g[i];
                x[i]=xnew[i];
                g[i]=gnew[i];
            }
             
              updata_H_BFGS(H, ss, yy);
             
       }
       
       ////////// to check the if stop on the edge
      
       	boolean stopOntheEdge=false;
       	double[]cx=getCX_sigma(x, limit);
       	for(int i=0;i<m;i++){
       		if(cx[i]<1)
       		{
       			stopOntheEdge=true;
       			break;
       		}
       	}
       	if(stopOntheEdge)
       	{
       		found=false;
       		if(debug)
           	   IJ.log("faild because stop on the Edge!");
       	}
       
     return !stopOntheEdge;
    }
    
    
    
    // estimate (a b sigma)' with fixed x0 y0
    boolean  estimate_gaussian_fit(int xc, int yc, double[] pixels, int width, int height, int kernel_w, 
    		double xs, double ys, double[] para, boolean method_on)
    {
        // Fixed-centre variant with the same copy-and-retry rules: fits (a, b, σ) with the centre
        // at (xs, ys) nm; localization passes 0, 0 for the pixel centre.
        int window_r = kernel_w/2;

        int para_len = para.length;
        double[] new_para=new double[para_len];
        for(int i=0;i<para_len;i++)
        {
        	new_para[i]=para[i];
        }
        boolean suc=projected_gradient_gaussian_fit(pixels,width,height,xc,yc,window_r,xs,ys,new_para,method_on);

        if(suc){
            for(int i=0;i<para_len;i++)
            {
                para[i]=new_para[i];
            }   
            return true;
        }
        else
        {
        	if(debug)
        	{
        		IJ.log("Try another method...");
        	}
        	
        	for(int i=0;i<para_len;i++)
            {
        		new_para[i]=para[i];
            }
        	suc=projected_gradient_gaussian_fit(pixels,width,height,xc,yc,window_r,xs,ys,new_para,!method_on);
        	if(suc)
        	{
        		for(int i=0;i<para_len;i++)
                {
                    para[i]=new_para[i];
                }           	
            	return true;
        	}
        	else 
        	{
        		return false;
        	}
            
        }

    }       
    
   }   // end of class Estimator
  

    
   /**
    * Adds a point at the nearest pixel to the current image's overlay, optionally with a
    * coordinate label made by a macro. It then sets an empty rectangle so the last point does not
    * stay selected. It acts on whichever image is current, so callers select the window first.
    */
   void drawPoint(double X0, double Y0, boolean drawingText){
           int x0=(int)Math.floor(X0+0.5);
           int y0=(int)Math.floor(Y0+0.5);
           
           IJ.setTool("oval");
           IJ.makePoint(x0,y0);
           IJ.run("Add Selection...");
           if(drawingText){
              String s = "("+x0+","+y0+")";
              String makeText="makeText(\"" + s + "\", " + (x0+3) + ", " + y0+")";
              IJ.runMacro(makeText);
              IJ.setForegroundColor(255, 255, 255);
              IJ.run("Add Selection...");
           }
          IJ.makeRectangle(0, 0, 0, 0);
                   
    }
    
    
    /**
     * Zeroth and first raw moments (Σt, Σx·t, Σy·t) over the (2k+1)² square around (xc, yc),
     * clipped to the image, with x and y as absolute pixel coordinates.
     */
    private double[] get_moment_raw(double[] I,int w, int h,int xc, int yc, int k){
       
         double M01 =0;
         double M10 =0;
         double M00 =0;
            
          int x_min=xc-k;
          int x_max=xc+k+1;
          int y_min=yc-k;
          int y_max=yc+k+1;
          for(int i=y_min;i<y_max;i++){
            for(int j=x_min;j<x_max;j++){
                 if(i<0||i>=h||j<0||j>=w) continue;
                 double x=j;
                 double y=i;
                
                 double t = I[i*w+j];
                                 
                 M00+=Math.pow(x, 0)*Math.pow(y, 0)*t;
                 M10+=Math.pow(x, 1)*Math.pow(y, 0)*t;
                 M01+=Math.pow(x, 0)*Math.pow(y, 1)*t;
            }
        }
        
        double[]M=new double[3];
        M[0]=M00;
        M[1]=M10;
        M[2]=M01;
       
        return M;
        
        
    }
    
    /**
     * Second central moments μ20, μ02 and μ11 around (xm, ym) over the same clipped square, not
     * yet divided by the total weight.
     */
    private double[] get_moment_center(double[] I, int w, int h,int xc, int yc, double xm, double ym,int k){
        
        double u11 =0;//mu_11;
        double u02 =0;//mu_02;
        double u20 =0;//mu_20;
        
        int x_min=xc-k;
        int x_max=xc+k+1;
        int y_min=yc-k;
        int y_max=yc+k+1;
        for(int i=y_min;i<y_max;i++){
            for(int j=x_min;j<x_max;j++){
                 if(i<0||i>=h||j<0||j>=w) continue;
                 double x=j-xm;
                 double y=i-ym;
                
                 double t = I[i*w+j];
                 
                 u02+=Math.pow(x, 0)*Math.pow(y,2)*t;
                 u20+=Math.pow(x,2)*Math.pow(y,0)*t;
                 u11+=Math.pow(x,1)*Math.pow(y,1)*t;
            }
        }
        
        double[]M=new double[3];
        M[0]=u20;
        M[1]=u02;
        M[2]=u11;
       
        return M;
    }
    
    
    /**
     * Shape measures of a spot. It returns the centroid offset from (xa, ya) in nm, a length
     * d·lattice, and the negated principal-axis angle θ. d is 2·sqrt(sqrt((μ02−μ20)² + 4μ11²))
     * from the normalised central moments. When μ11 is nearly 0, θ is π/2, or 0 when μ20 exceeds
     * μ02.
     */
    public double[] metric(double[] image, int w, int h, int xa, int ya, int window_radius){
        
        int k=window_radius;
        
        double[] M = get_moment_raw(image, w, h, xa, ya, k);

        double M00 =M[0];
        double M10 =M[1];
        double M01 =M[2];
       
       // normalized central moments
       double xm=M10/M00;
       double ym=M01/M00;
       
       M = get_moment_center(image, w, h, xa, ya, xm, ym,k);
              
       double u20=M[0]/M00;
       double u02=M[1]/M00;
       double u11=M[2]/M00;
       
       //inclination of a principal axis 
       double theta=Math.PI/2;//tan2*theta=2*u11_/(u20_-u02_);
       double m=(u02-u20);
       double r2=Math.sqrt(m*m+4*u11*u11);
       
      if (Math.abs(u11)>1e-8){
    	  theta=Math.atan((m+r2)/(2*u11));
       }
       else{
           if(m<0)
               theta=0;
       }
       
       double d=2*Math.sqrt(r2);//(long axis)
       
      
       return new double[]{ (xm-xa)*lattice, (ym-ya)*lattice, d*lattice,-theta };         
        
    }
    
    
    /**
     * Centroid offset from (xa, ya) in nm. localization calls it on a 7×7 window with (xa, ya) =
     * (3, 3): if all weight sits at column 4, row 3, the result is (1·lattice, 0). A window with
     * zero total weight gives NaN.
     */
    public double[] metric_centroid(double[] image, int w, int h, int xa, int ya, int window_radius){
        
        int k=window_radius;
        
        double[] M = get_moment_raw(image, w, h, xa, ya, k);

        double M00 =M[0];
        double M10 =M[1];
        double M01 =M[2];
       
        // centroid
       double xm=M10/M00;
       double ym=M01/M00;
       return new double[]{ (xm-xa)*lattice, (ym-ya)*lattice,};         
        
    }
     
    /**
     * Marks pixels whose amplitude reaches channel_threshold and whose F value is at least that of
     * each of its 8 neighbours, and returns their count. The search stays one pixel inside the
     * image and inside the ROI box, so all neighbours exist. Because ties count, every pixel of a
     * flat plateau is marked. All other entries are cleared.
     */
    int local_maxima(boolean[] max,FloatProcessor ampF, FloatProcessor F,
    		double  channel_threshold)
    { 

        int yy1=1;
		if(lowy > 1) yy1 = lowy;
		int yyh = height-1;
		if(highy<yyh) yyh = highy;
		
		int xx1=1;
		if(lowx > 1) xx1 = lowx;
		int xxw = width-1;
		if(highx<xxw) xxw = highx;
		
		for(int ii=0;ii<width*height;ii++)
		{
			max[ii]=false;
		}
		
		int num=0;
        for(int y=yy1;y<yyh;y++){
            for(int x=xx1;x<xxw;x++){
            	double t = F.getf(x,y);
               	double e = ampF.getf(x,y);
               	
            	if(e>=channel_threshold && t>=F.getf(x+1,y) && t>=F.getf(x+1,y+1) && t>=F.getf(x,y+1) && t>=F.getf(x-1,y+1)
            			&& t>=F.getf(x-1,y) && t>=F.getf(x-1,y-1) && t>=F.getf(x,y-1)&& t>=F.getf(x+1,y-1)){
            		num++;
            	max[x+width*y]=true;
                }
                else max[x+width*y]=false;
                
                   }
         
       }
       return num;

    }

    /**
     * Copies max into red_max entry by entry over the whole image.
     */
    void reduce_maxima(boolean max[], boolean red_max[] ){
    	for(int i=0;i<width*height;i++)
    	{
    		
        	red_max[i] =max[i];
    	}
    }
   
    /**
     * Numerical J0(x) = (1/π)∫₀^π cos(x·sin t) dt as a rectangle sum with step 0.05; the sign
     * inside cos does not change the value.
     */
    private double Bessel0(double x){
        double step=0.05;
        double sum=0;
        for(double t=0;t<=Math.PI;t+=step){
            sum+=Math.cos(-x*Math.sin(t));
        }
        return sum*step/Math.PI;
    }
    
    
    /**
     * Returns 2·J1(z)/z from its power series Σ(−1)^m (z²/4)^m / (m!·(m+1)!), adding two terms per
     * loop for m = 0..29. z = 0 gives 1, and make_PSF squares the result to get the Airy
     * intensity.
     */
    public double airy(double z){
        int N=30;
        double sum=0;
        double prod=1.0;
        double fact=1.0;
        double q=0.25*z*z;
        for(int k=0;k<N;k=k+2){
          double Teven=prod/(fact*fact*(k+1));
          fact=fact*(k+1);
          prod=prod*q;
          double Todd=prod/(fact*fact*(k+2));
          sum+=(Teven-Todd);
          fact=fact*(k+2);
          prod=prod*q;
          }
        return sum;
        }
    
    
    
    /**
     * Samples an unnormalised Gaussian with σ = 0.22·lambda/NA nm on a 7×7 grid of spacing a nm,
     * centred (ox, oy) nm from the middle pixel; the peak is 1 when the offset is 0. With lambda
     * 670 and NA 1.33, σ ≈ 110.8 nm.
     */
    private double[] make_Gaussian_PSF(double NA, double lambda, double a, double ox, double oy){
        //Gaussian sigma from 0.22*lambda/NA in nm
        double sigma=0.22f*lambda/NA;
        double sigma2=sigma*sigma;
       
        int half_w=kwh2;
        int psf_w=2*half_w+1;
        double [] I=new double[psf_w*psf_w];
        
        for(int x=0;x<psf_w;x++){
            double xx = (x-half_w)*a-ox;                   
            for(int y=0;y<psf_w;y++){
              double yy=(y-half_w)*a-oy;
              
                double r2 =xx*xx+yy*yy;
                double t=Math.exp(-r2/sigma2/2.0);//gaussian pattern
                I[y*psf_w+x]=t;
                
            }
        }
        
       return I;
    }

    /**
     * Single-window form of the MinimumErrorCPU fit: fits window ≈ a·psf + o over size values,
     * with the same non-negativity fallback, and returns only the squared error.
     */
    private double MinimumError(double[]window, double[] psf, int size)
    {
        double sigmaY=0;
        double sigmaY2=0;
        double sigmaX=0;
        double sigmaX2=0;
        double sigmaXY=0;
        
        
        for(int i=0;i<size;i++){
            double mi=window[i];
            double dy=psf[i];
            sigmaY+=dy;
            sigmaY2+=dy*dy;
            sigmaXY+=dy*mi;
            sigmaX+=mi;
            sigmaX2+=mi*mi;
        }
        double a=0, o=0, err=0;

            double a_scale = 1.0 /(sigmaY2-sigmaY*sigmaY/size);
            
            double lxy = sigmaXY - sigmaX*sigmaY/size;
            a = lxy * a_scale;
            o = (sigmaX - a * sigmaY)/size;
            
            if( (a<0) || (o<0))
            {
                //determine whether that small or large is better
                //1, all contributions are treated as offset
                double aa = 0;
                double oo = sigmaX/size;
                
                if(oo<0) oo=0;
                double err0 = size * oo*oo + sigmaX2 - 2*oo*sigmaX;
                
                //2, all contributions are treated as amplitude
                double ooo = 0;
               
                double aaa = sigmaXY/sigmaY2;
                
                if(aaa<0) aaa=0;
                
                double err1 = aaa*aaa*sigmaY2 + sigmaX2 - 2*aaa*sigmaXY;
                   
                if (err0<err1) 
                {
                    err = err0;
                    a = aa; 
                    o = oo;
                }else 
                {
                     err = err1;
                     a = aaa; 
                     o = ooo;
                }
                             
          }
          else
            {
                //Minimum Error formula
                err = a*a* sigmaY2 + size*o*o + sigmaX2 + 2*a*o*sigmaY - 2*a*sigmaXY - 2*o*sigmaX ;
            }
        
        return err;
    }
    
}
