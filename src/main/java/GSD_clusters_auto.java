/*
 * Reads a binary file of per-frame localization coordinates, draws them as a count image on a
 * pixel grid of lattice nm, and then looks for clusters and the angular structure of each one. run
 * asks for parameters and reloads the file until readbinary succeeds. It then either builds a
 * sliding-window movie through create_movie, or calls visualize followed by cluster_DFT_analysis.
 * Shared fields carry state between the steps: mx/my hold the per-frame arrays, MX/MY the
 * flattened subset, range_xy and checkedCollision come from loadBucketList and collision, and
 * zoom_minx/zoom_miny map nm back to pixels. Because of those fields, cluster_DFT_analysis must
 * run after visualize on the same data.
 */
import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Plot;
import ij.gui.PointRoi;
import ij.plugin.PlugIn;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class GSD_clusters_auto implements PlugIn{

	/**
	 * Counting radius in nm, used three ways in cluster_DFT_analysis: as the width of the cluster
	 * buckets, as the inclusion cut-off, and as the length scale of the Gaussian weight.
	 */
	public double radius = 200.0;
	/**
	 * Size of one drawn pixel in nm: a coordinate x lands in pixel round(x/lattice) - zoom_minx.
	 */
	public double lattice = 10.0;
	public String centroid_name = "E:\\someuser\\Stream9_600threshold";

	private String GSDPathsavedfile = "GSDDefaultPath.txt";
	private String inputFileName = "";

	public double gsdtime = 25.0;

	/**
	 * Upper limit on the number of cluster buckets along either axis; cluster_DFT_analysis stops
	 * with a message when it is exceeded.
	 */
	public final int bucket_limit = 2000; //2000
	/**
	 * Number of weighted-mean steps each cluster centre takes from its starting bucket.
	 */
	public final int centroid_iterations = 30;

	
	/**
	 * The first int of the centroid file must equal this value, or readbinary rejects the file.
	 */
	public final int checksum0 = 1234567890; //1234567890

	/**
	 * A cluster is kept only if its point count times this factor reaches the largest count; with
	 * 3.0 and a largest count of 90, it needs at least 30 points.
	 */
	public double cluster_fraction = 3.0;

	/**
	 * Width of the radial histogram bins in nm; with radius 200 this gives floor(200/20)+1 = 11
	 * bins.
	 */
	public double radius_bucket = 20.0;
	/**
	 * Width of the angular histogram bins in degrees; 5 gives floor(360/5)+1 = 73 bins.
	 */
	public double angle_bucket = 5.0;

// the following variables are used to read the GSD binary centroids file
	public FileInputStream cin;
	public DataInputStream readbin;

	/**
	 * Number of frame records read, counted from the records themselves rather than from the frame
	 * numbers stored in the file.
	 */
	public int frames = 0;
	public double[]MX;
	public double[]MY;
	/**
	 * One coordinate array per frame record, in file order; my runs parallel to it.
	 */
	public ArrayList<Double[]> mx = new ArrayList<Double[]>();
	public ArrayList<Double[]> my = new ArrayList<Double[]>();
	/**
	 * Largest x and y seen while reading, starting from 0; create_zoom_image_stack sizes the movie
	 * from them.
	 */
	private double max_LMX = 0.0, max_LMY = 0.0;
	/**
	 * Data extent {minx, maxx, miny, maxy} in nm, as returned by the latest loadBucketList call.
	 */
	double range_xy[];
	public int localization_count;

	/**
	 * Drawing area in lattice pixels, inclusive at both ends; visualize sets these and
	 * cluster_DFT_analysis uses them to place its ROI points.
	 */
	public int zoom_minx, zoom_miny, zoom_maxx, zoom_maxy;
	public boolean auto_Size= true;
	/**
	 * Manual drawing area in pixels; a max that is not above its min, as with the default -1,
	 * keeps the automatic extent.
	 */
	public int rect_minx = 0;
	public int rect_miny = 0;
	public int rect_maxx = -1;
	public int rect_maxy = -1;
	/**
	 * Frame range [start_frame, end_frame); an end_frame of -1, or any value outside (start,
	 * frames), means up to the last frame.
	 */
	public int start_frame = 0;
	public int end_frame = -1;

	/**
	 * mesh[x][y] lists the indices into MX/MY of the points in cluster bucket (x, y).
	 */
	public int[][][] mesh;
	int width, height;


	private boolean plotting = true;
	private boolean gaussian = true;

	
	
	private boolean collision_check = true;
	/**
	 * Bucket grid size for collision deletion; loadBucketList recomputes these from the data, so
	 * the initial values are only placeholders.
	 */
	public int N_super_width = 10;
	public int N_super_height = 10;
	/**
	 * Side length in nm of the square buckets used for collision deletion.
	 */
	public double super_lattice = 100.0;
	public double collision_radius = 10.0;

	/**
	 * One flag per point in MX/MY, set true by collision when the point has an earlier point
	 * within collision_radius.
	 */
	public boolean[] checkedCollision;


	/**
	 * When set, run builds the sliding-window movie and skips cluster analysis; window size and
	 * step are counted in frames.
	 */
	public boolean need_create_movie = false;
	public int slide_window_size = 800;
	public int slide_window_steps = 200;

	/**
	 * Starts an ImageJ instance and runs this plugin in it, so the plugin can be launched as a
	 * plain Java program.
	 */
	public static void main(String[] args) throws Exception {
		Class<?> clazz = GSD_clusters_auto.class;
		new ImageJ();
		IJ.runPlugIn(clazz.getName(), "");
	}

	/**
	 * Point entry in a collision bucket. One object is shared by every bucket the point is copied
	 * into, so a flag set while scanning one bucket is seen in the others; ID is the point's index
	 * in MX/MY.
	 */
	class MyPoint{
		double x, y;
		int ID;
		boolean iChecked;
		public MyPoint(double ax,double ay,int aID, boolean aChecked){
			x=ax;y=ay;ID=aID;
			iChecked=aChecked;
		}
	}

	/**
	 * Raw-typed array of MyPoint lists, indexed as ix + iy*N_super_width.
	 */
	ArrayList[] sub_lists=null;

	private boolean debug=false;

	/**
	 * Returns the first line of the file. It returns null when the file cannot be opened or read,
	 * or when it is empty; IO errors are dropped.
	 */
	private String readtextfileFirstLine(String path){
		   File file = new File(path);
		   String text=null;
		   BufferedReader br = null;
		   try {
		       br = new BufferedReader(new FileReader(file));
		       text = br.readLine();
		   } catch(IOException e) {
		   }finally{
			   try {
				   if(br != null)br.close();
			   } catch(IOException e) {
			   }
		   }
		   return text;
	}

	/**
	 * Loads a stored default file path, then loops on the dialog until the parameters are positive
	 * and the file reads without error. Cancelling the dialog ends the plugin.
	 */
	public void run(String arg) {

		//check if path of GSD file is stored
		//if yes, use the stored path as default
		
		File classpathRoot = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
		// When the classes come from a jar rather than a folder, the path file is looked up in the
		// working directory instead.
		if(!classpathRoot.isDirectory())classpathRoot = new File(".");
		String rootfolder = classpathRoot.getAbsolutePath();
		String pathsavedpathGSD = rootfolder + "/" + GSDPathsavedfile;
		String defaultPathGSD = readtextfileFirstLine(pathsavedpathGSD);
		if(defaultPathGSD != null){
			centroid_name = defaultPathGSD;
		}else{
			if(IJ.isMacOSX()){
				centroid_name = "/Users/Admin/GSD.bin";
			}
		}		


		// Clears data left from a previous run of the same plugin instance before anything is
		// read.
		mx.clear();
		my.clear();
		boolean consistent;
		do{
			consistent=true;
			if(!showDialog())return;
			if (lattice <=0) {
				IJ.showMessage("lattice must positive");
				consistent=false;
			}else if (radius <=0) {
				IJ.showMessage("radius must be positive");
				consistent=false;
			}else if (gsdtime <=0) {
				IJ.showMessage("gsd recovery time must be positive");
				consistent=false;
			}else{
				consistent = readbinary();
			}
		}while(!consistent);
		if(need_create_movie==true){
			create_movie();
		}else{
			ImagePlus zoom_ip = visualize();
			cluster_DFT_analysis(zoom_ip);
		}

	}

	/**
	 * Reads a big-endian file laid out as one int checksum, then repeated records of (int frame,
	 * int n, n times (int, double x, double y)). It returns false on a checksum mismatch, a
	 * missing file, an IO error or zero localizations.
	 */
	public boolean readbinary(){
		boolean consistent = true;
		try {

			File file = new File(centroid_name);
			this.inputFileName = file.getName();
			cin = new FileInputStream(file);
			readbin = new DataInputStream(cin);

			int checksum1 = readbin.readInt();
			IJ.log("checksum=" + checksum1);
			max_LMX = 0.0;
			max_LMY = 0.0;
			if(checksum1==checksum0){ //read correct file

				mx.clear();
				my.clear();
				localization_count=0;
				frames=0;
				IJ.log("filesize=" + readbin.available());
				// available() serves as the end-of-data test, so a record cut off mid-way raises
				// an IOException and the whole read is reported as failed.
				while(readbin.available() > 0){
					// z is only logged; the records are stored by position in the file, not by z.
					int z = readbin.readInt();
					int n = readbin.readInt();
					if(debug)
						IJ.log("frame " + z + " samples=" + n);

					Double[] lmx = new Double[n];
					Double[] lmy = new Double[n];

					for (int i=0;i<n;i++){
						// The leading int of each localization is only logged.
						int cc = readbin.readInt();
						double xx = lmx[i] = readbin.readDouble();
						double yy = lmy[i] = readbin.readDouble();
						if (max_LMX < xx){
							max_LMX = xx;
						}
						if (max_LMY < yy){
							max_LMY = yy;
						}
						if(debug)
							IJ.log("\t" + cc + "\t" + xx + "\t" + yy);
						localization_count++;
					}
					mx.add(lmx);
					my.add(lmy);
					frames++;
				}
			}else{
				consistent = false;
				IJ.showMessage("file version is wrong, checksum=" + checksum1);
			}
			readbin.close();
		}
		catch(FileNotFoundException fe){
			IJ.showMessage("file path not found");
			consistent = false;
		}
		catch(IOException ioe){
			try { readbin.close(); } catch(IOException ce) {}
			IJ.showMessage("file IO error");
			consistent = false;
		}
		if(localization_count<=0){
			IJ.showMessage("centroid file is empty");
			consistent = false;
		}

		return consistent;
	}

	/**
	 * Creates an empty stack spanning pixel 0 to max/lattice+1 on each axis. For example, a
	 * max_LMX of 995 with lattice 10 gives floor(99.5)+1 = 100, so the width is 101.
	 */
	public ImageStack create_zoom_image_stack(){
		zoom_minx=0;
		zoom_maxx=(int)Math.floor(max_LMX/lattice)+1;
		zoom_miny=0;
		zoom_maxy=(int)Math.floor(max_LMY/lattice)+1;
		// A valid manual x range replaces both ends; otherwise only the start moves to rect_minx,
		// and only if that is still below the automatic end.
		if (rect_maxx > rect_minx){
			zoom_minx = rect_minx;
			zoom_maxx = rect_maxx;
		}else{
			if (zoom_maxx > rect_minx){
				zoom_minx = rect_minx;
			}
		}

		if (rect_maxy > rect_miny){
			zoom_miny = rect_miny;
			zoom_maxy = rect_maxy;
		}else{
			if (zoom_maxy > rect_miny){
				zoom_miny = rect_miny;
			}
		}


		IJ.log("Drawing area minx=" + zoom_minx + " miny=" + zoom_miny + " maxx=" + zoom_maxx + " maxy=" + zoom_maxy);

		int zoom_width = zoom_maxx - zoom_minx+1;
		int zoom_height = zoom_maxy - zoom_miny+1;

		ImageStack stack = new ImageStack(zoom_width, zoom_height);
		return stack;
	}


	/**
	 * Renders one slice per window of slide_window_size frames, starting every slide_window_steps
	 * frames. Over 2000 frames with size 800 and step 200, the windows start at 0, 200, …, 1200;
	 * the window at 1200 reaches 2000 and is the last one.
	 */
	public void create_movie(){
		int s = 0, e = frames;
		if(start_frame>0)s=start_frame;
		if(end_frame>s && end_frame < frames)e= end_frame;
		IJ.log("start frame=" + s + "--> end frame=" + e);

		ImageStack stack = create_zoom_image_stack();
		int width = stack.getWidth();
		int height = stack.getHeight();

		IJ.showStatus("creating movie...");
		int j;
		for(int i=s;i<e;i+=slide_window_steps){

			j = i + slide_window_size;
			// The window that reaches the end is clipped to e and closes the stack, so no later,
			// shorter windows are added.
			if (j>=e){
				j=e;
				FloatProcessor img =create_image_slice(i,j,width,height);
				// Slice labels give 1-based frame numbers, inclusive at both ends.
				stack.addSlice("frames range(" + (i+1) + "-" + j + ")", img);
				break;
			}else{
				FloatProcessor img =create_image_slice(i,j,width,height);
				stack.addSlice("frames range(" + (i+1) + "-" + j + ")", img);
			}
			IJ.showProgress(j,e);
		}
		IJ.showProgress(1.0);
		IJ.showStatus("creating movie done...");

		ImagePlus movie = new ImagePlus(inputFileName+"-lattice"+lattice+"nm",stack);
		movie.show();
		IJ.run("Brightness/Contrast...");
	}

	/**
	 * Flattens frames [a_start_frame, a_end_frame) into MX/MY and reruns collision deletion on
	 * that subset. It then counts the points per pixel on the fixed stack size and optionally
	 * blurs the result.
	 */
	public FloatProcessor create_image_slice(int a_start_frame, int a_end_frame, int zoom_width, int zoom_height){
	// the following section collects all the centroids located in the visualized slice
		int start = 0, end = frames;
		if(a_start_frame>0)start=a_start_frame;
		if(a_end_frame>start && a_end_frame < frames)end= a_end_frame;
		IJ.log("start frame=" + start + "--> end frame=" + end);

		int subset_count = 0;
		for(int f=start;f<end;f++){
			subset_count += mx.get(f).length;
		}

		MX = new double[subset_count];
		MY = new double[subset_count];
		int index = 0;

		for(int f=start;f<end;f++){
			Double[] lmx = mx.get(f);
			Double[] lmy = my.get(f);
			for(int j=0;j<lmx.length;j++){
				MX[index] = lmx[j];
				MY[index] = lmy[j];
				index++;
			}
		}

		// Rebuilding the buckets also resets checkedCollision to the subset's size, so collision
		// must follow it and the flags index this subset only.
		range_xy = this.loadBucketList(MX, MY, subset_count);
		int num_redudced = this.collision();//remove the centroids located in the collision disc
		IJ.log("Total count after collision deletion=\t" + num_redudced + "\t|\t" + subset_count);

	// the following section visualizes all the centroids on the zoom_image pixel by pixel
		FloatProcessor zoom_image = new FloatProcessor(zoom_width, zoom_height);
		float[] zoom_pixels = (float[]) zoom_image.getPixels();
		Arrays.fill(zoom_pixels, 0 , zoom_width*zoom_height, 0.0f);
		for (int i=0;i<subset_count;i++){
			double x = MX[i];
			double y = MY[i];
			// Rounds to the nearest pixel: x = 1234 nm with lattice 10 goes to 123 - zoom_minx.
			// Points outside the drawing area are skipped.
			int zoomx = (int) Math.round(x/lattice) - zoom_minx;
			int zoomy = (int) Math.round(y/lattice) - zoom_miny;
			if (zoomx >= 0 && zoomx < zoom_width && zoomy >= 0 && zoomy < zoom_height){
				int p = zoomx + zoomy * zoom_width;
				// With deletion on, points flagged by collision are left out of the image but stay
				// in MX/MY.
				if(collision_check){
					if(false == this.checkedCollision[i])zoom_pixels[p] += 1.0f;
				}else zoom_pixels[p] += 1.0f;
			}
		}
		if(gaussian){
			GaussianBlur gausblur = new GaussianBlur();
			// Blur sigma is 2 pixels in x and y, with an accuracy of 0.01.
			gausblur.blurGaussian(zoom_image, 2, 2, 0.01);
		}


		return zoom_image;
	}


	/**
	 * Like create_image_slice, but the drawing area comes from the data extent unless auto_Size is
	 * off. The image is shown and returned so that cluster_DFT_analysis can place its centres on
	 * it.
	 */
	public ImagePlus visualize(){
	// the following section collects all the centroids located in the visualized slice
		int start = 0, end = frames;
		if(start_frame>0)start=start_frame;
		if(end_frame>start && end_frame < frames)end= end_frame;
		IJ.log("start frame=" + start + "--> end frame=" + end);

		int subset_count = 0;
		for(int f=start;f<end;f++){
			subset_count += mx.get(f).length;
		}

		MX = new double[subset_count];
		MY = new double[subset_count];
		int index = 0;

		for(int f=start;f<end;f++){
			Double[] lmx = mx.get(f);
			Double[] lmy = my.get(f);
			for(int j=0;j<lmx.length;j++){
				MX[index] = lmx[j];
				MY[index] = lmy[j];
				index++;
			}
		}

		range_xy = this.loadBucketList(MX, MY, subset_count);
		int num_redudced = this.collision();//remove the centroids located in the collision disc
		IJ.log("Total count after collision deletion=\t" + num_redudced + "\t|\t" + subset_count);

		double minx = range_xy[0], maxx = range_xy[1], miny = range_xy[2], maxy = range_xy[3];

		// Example: minx 503, maxx 1999 and lattice 10 give pixels 50 to 200, a width of 151.
		zoom_minx = (int) Math.floor(minx/lattice);
		zoom_maxx = (int) Math.floor(maxx/lattice)+1;
		zoom_miny = (int) Math.floor(miny/lattice);
		zoom_maxy = (int) Math.floor(maxy/lattice)+1;
		if(!auto_Size){
			if (rect_maxx > rect_minx){
				zoom_minx = rect_minx;
				zoom_maxx = rect_maxx;
			}else{
				if (zoom_maxx > rect_minx){
					zoom_minx = rect_minx;
				}
			}
	
			if (rect_maxy > rect_miny){
				zoom_miny = rect_miny;
				zoom_maxy = rect_maxy;
			}else{
				if (zoom_maxy > rect_miny){
					zoom_miny = rect_miny;
				}
			}
		}

		IJ.log("Drawing area minx=" + zoom_minx + " miny=" + zoom_miny + " maxx=" + zoom_maxx + " maxy=" + zoom_maxy);

		int zoom_width = zoom_maxx - zoom_minx+1;
		int zoom_height = zoom_maxy - zoom_miny+1;

		
		FloatProcessor zoom_image = new FloatProcessor(zoom_width, zoom_height);

	// the following section visualizes all the centroids on the zoom_image pixel by pixel
		float[] zoom_pixels = (float[]) zoom_image.getPixels();
		Arrays.fill(zoom_pixels, 0 , zoom_width*zoom_height, 0.0f);
		for (int i=0;i<subset_count;i++){
			double x = MX[i];
			double y = MY[i];
			int zoomx = (int) Math.round(x/lattice) - zoom_minx;
			int zoomy = (int) Math.round(y/lattice) - zoom_miny;
			if (zoomx >= 0 && zoomx < zoom_width && zoomy >= 0 && zoomy < zoom_height){
				int p= zoomx + zoomy * zoom_width;
				if(collision_check){
					if(false == this.checkedCollision[i])zoom_pixels[p] += 1.0f;
				}else zoom_pixels[p] += 1.0f;
			}
		}

		if(gaussian){
			GaussianBlur gausblur = new GaussianBlur();
			gausblur.blurGaussian(zoom_image, 2, 2, 0.01);
		}
		ImagePlus experiment = new ImagePlus(inputFileName+"-lattice"+lattice+"nm",zoom_image);
		experiment.show();
		IJ.run("Brightness/Contrast...");

		return experiment;
	}


	/**
	 * Scans each bucket from its last point down to its second. A point is flagged as soon as it
	 * finds an earlier point in the same list closer than collision_radius, and the flag is copied
	 * into checkedCollision by ID. It returns how many points remain unflagged.
	 */
	public int collision(){
		int num_points = this.checkedCollision.length;
		int sub_collisions = 0;
		double r2 = this.collision_radius*this.collision_radius;
		//check all the possible collision centroids within each bucket list
		int num_lists = this.sub_lists.length;
		for(int k=0;k<num_lists;k++){
			ArrayList<MyPoint> aList = this.sub_lists[k];
			int n = aList.size();
			
			// Lists are filled in ascending ID order, so p2 always has the smaller ID. Of two
			// close points the smaller ID survives, and in a chain a–b–c only a may survive.
			for(int i=n-1;i>0;i--){
				MyPoint p1 = aList.get(i);
				boolean checked1 = p1.iChecked;
				for(int j=i-1;j>=0;j--){
					MyPoint p2 = aList.get(j);
					double dx = p1.x - p2.x;
					double dy = p1.y - p2.y;	
					// The distance test is strict: a pair exactly collision_radius apart is not a
					// collision.
					if(dx*dx + dy*dy < r2){
						// A point already flagged through another bucket skips the break and scans
						// on with no effect.
						if(!checked1){
							p1.iChecked = true;
						break;
						}
					}
				}
				int id = p1.ID;
				// checkedCollision is only ever set to true here; it is cleared only when
				// loadBucketList allocates a new array.
				if(!this.checkedCollision[id]){
					if(p1.iChecked) this.checkedCollision[id] = true;
				}
			}
		}
		for(int i=0;i<num_points;i++){
			if(!this.checkedCollision[i])sub_collisions++;
		}
		return sub_collisions;
	}

	/**
	 * Builds the collision buckets: squares super_lattice nm wide, measured from the data minimum.
	 * Each point goes into its own square, and also into the neighbouring squares when it lies
	 * within collision_radius of the shared edge, so pairs that straddle an edge still meet in one
	 * list. It also resets checkedCollision and returns {minx, maxx, miny, maxy}, all 0 when there
	 * are no points.
	 */
	public double[] loadBucketList(double[] pointsX, double[] pointsY, int num_points){
		// A new array starts all false, which clears the flags left by the previous subset.
		this.checkedCollision = new boolean[num_points];
		double minx,miny,maxx,maxy,x,y;
		minx = num_points > 0 ? pointsX[0] : 0;
		maxx = minx;
		miny = num_points > 0 ? pointsY[0] : 0;
		maxy = miny;
		for(int i=1;i<num_points;i++){
			x=pointsX[i];
			y=pointsY[i];
			this.checkedCollision[i] = false;
			if(x < minx){
				minx=x;
			}else if(x > maxx){
				maxx=x;
			}
			if(y < miny){
				miny=y;
			}else if(y > maxy){
				maxy=y;
			}
		}

		IJ.log("range of ROI \t"+minx+" \t"+miny+" \t"+maxx+" \t"+maxy);

		double super_width = maxx-minx;
		double super_height = maxy-miny;
		// Example: an x span of 950 nm with super_lattice 100 gives floor(9.5)+1 = 10 buckets, so
		// the point at maxx still has a bucket.
		this.N_super_width=(int)Math.floor(super_width/this.super_lattice)+1;
		this.N_super_height=(int)Math.floor(super_height/this.super_lattice)+1;

		IJ.log("N_super_width=" + N_super_width + " \tN_super_height=" + N_super_height);
		int num_lists=this.N_super_width*N_super_height;
		this.sub_lists = new ArrayList[num_lists];
		for(int i=0;i<num_lists;i++){
			this.sub_lists[i] = new ArrayList();
		}

		// Distance from a bucket's low edge to the start of its high-side margin. The margins are
		// collision_radius wide on each side.
		double lattice_radius = this.super_lattice-this.collision_radius;
		for(int i=0;i<num_points;i++){
			double xa=pointsX[i];
			double ya=pointsY[i];
			x=xa-minx;
			y=ya-miny;
			// x and y are measured from the data minimum, so ix and iy run from 0 up to the counts
			// computed above.
			int ix=(int)Math.floor(x/this.super_lattice);
			int iy=(int)Math.floor(y/this.super_lattice);
			if(ix < 0 || ix >= N_super_width | iy <0 || iy >= N_super_height)continue;
			MyPoint point = new MyPoint(xa, ya, i, false);
			sub_lists[ix+iy*N_super_width].add(point);

			// Example with super_lattice 100 and collision_radius 10: in bucket ix=1, xlow is 110
			// and xhigh is 190, so x = 105 lies in the left margin.
			double xoff = ix*this.super_lattice;
			double yoff = iy*this.super_lattice;
			double xlow=xoff+this.collision_radius;
			double xhigh=xoff+lattice_radius;
			double ylow=yoff+this.collision_radius;
			double yhigh=yoff+lattice_radius;
			
			//assign areas in the bucket list based upon the centroid location or IDs
			int area = 0;
			// "Top" here means the bucket with the smaller iy. A point in the middle of the bucket
			// (area 0) stays in its own list only.
			if(y<=ylow){
				if(x<=xlow){
					area=1;//add ID to the left, the top and the topleft bucket list
				}else if(x<xhigh){
					area=2;//add ID to the top bucket list
				}else{
					area=3;//add ID to the right, the top and the topright bucket list
				}
			}else if(y<yhigh){
				if(x>=xhigh){
					area=4;//add ID to the right bucket list
				}else if(x<=xlow){
					area=8;//add ID to the left bucket list
		    		}
			}else{
				if(x>=xhigh){
					area=5;//add ID to the right, the bottom and the bottomright bucket list
				}else if(x>xlow){
					area=6;//add ID to the bottom bucket list		
				}else{
			   		area=7;//add ID to the left, the bottom and the bottomleft bucket list
				}
			}
			//final Sub-bucket_list{MyPoints}
			if(area==1){
				int neighbourX[]={-1,0,-1};
				int neighbourY[]={-1,-1,0};//check TopLeft, Top and Left
				for(int k=0;k<3;k++){
					int ax=ix+neighbourX[k];
					int ay=iy+neighbourY[k];
					if(ax < 0 || ay < 0)continue;
					sub_lists[ax+ay*N_super_width].add(point);
				}
			}else if(area==2){
				//check Top
				int ax=ix;
				int ay=iy-1;
				if(ay < 0)continue;
				sub_lists[ax+ay*N_super_width].add(point);
			}else if(area==3){
				int neighbourX[]={0,1,1};
				int neighbourY[]={-1,-1,0};//check TopRight, Top and Right
				for(int k=0;k<3;k++){
					int ax=ix+neighbourX[k];
					int ay=iy+neighbourY[k];
					if(ax < 0 || ax >= N_super_width)continue;
					if(ay < 0 || ay >= N_super_height )continue;
					sub_lists[ax+ay*N_super_width].add(point);
				}

			}else if(area==4){
				//check Right
				int ax=ix+1;
				int ay=iy;
				if(ax >= N_super_width)continue;
				sub_lists[ax+ay*N_super_width].add(point);

			}else if(area==5){
				int neighbourX[]={1,1,0};
				int neighbourY[]={0,1,1};//check BottomRight, Bottom and Right
				for(int k=0;k<3;k++){
					int ax=ix+neighbourX[k];
					int ay=iy+neighbourY[k];
					if(ax >= N_super_width || ay >= N_super_height)continue;
					sub_lists[ax+ay*N_super_width].add(point);
				}
			}else if(area==6){
				//check Bottom
				int ax=ix;
				int ay=iy+1;
				if(ay >= N_super_height)continue;
				sub_lists[ax+ay*N_super_width].add(point);
			}else if(area==7){
				int neighbourX[]={0,-1,-1};
				int neighbourY[]={1,1,0};//check BottomLeft, Bottom and Left
				for(int k=0;k<3;k++){
					int ax=ix+neighbourX[k];
					int ay=iy+neighbourY[k];
					if(ax < 0 || ax >= N_super_width || ay < 0 || ay >= N_super_height)continue;
					sub_lists[ax+ay*N_super_width].add(point);
				}
			}else if(area==8){
				//check Left
				int ax=ix-1;
				int ay=iy;
				if(ax < 0)continue;
				sub_lists[ax+ay*N_super_width].add(point);
			}
		}

		double range[]={minx,maxx,miny,maxy};
		return range;

	}


	public int collision(int num_points){
		int sub_collisions = 0;

		double r2 = this.collision_radius*this.collision_radius;
		//check all the possible collision centroids within each bucket list
		int num_lists = this.sub_lists.length;
		for(int k=0;k<num_lists;k++){
			ArrayList<MyPoint> aList = this.sub_lists[k];
			int n = aList.size();
			
			for(int i=n-1;i>0;i--){
				MyPoint p1 = aList.get(i);
				boolean checked1 = p1.iChecked;
				for(int j=i-1;j>=0;j--){
					MyPoint p2 = aList.get(j);
					double dx = p1.x - p2.x;
					double dy = p1.y - p2.y;	
					if(dx*dx + dy*dy < r2){
						if(!checked1){
							p1.iChecked = true;
						break;
						}
					}
				}
				int id = p1.ID;
				if(!this.checkedCollision[id]){
					if(p1.iChecked) this.checkedCollision[id] = true;
				}
			}
			IJ.showStatus("deleting collision:"+k+"/"+num_lists);
			IJ.showProgress(k,num_lists);
		}
		IJ.showStatus("deleting collision done");
		for(int i=0;i<num_points;i++){
			if(!this.checkedCollision[i])sub_collisions++;
		}
		return sub_collisions;
	}

	/**
	 * Finds cluster centres by weighted mean shift from each bucket of size radius. It keeps local
	 * weight maxima with enough points and marks them as ROI points on zoom_ip. It then builds
	 * radial and angular histograms per cluster and logs and plots DFT magnitudes of the angular
	 * ones, ordered by similarity. It uses MX/MY, range_xy and checkedCollision as left by
	 * visualize.
	 */
	public void cluster_DFT_analysis(ImagePlus zoom_ip){
		double minx = range_xy[0], maxx = range_xy[1], miny = range_xy[2], maxy = range_xy[3];
		// Buckets are radius wide, so points within radius of a centre lie in the 3x3 bucket block
		// around it. For example, a 900 nm span with radius 200 gives floor(4.5)+1 = 5 buckets, and
		// a 1000 nm span 6, so the point at the maximum always has a bucket.
		int bucketx = (int) Math.floor((maxx-minx) / radius)+1;
		int buckety = (int) Math.floor((maxy-miny) / radius)+1;
		IJ.log("#cluster of cluster buckets=\t"+bucketx+" \t"+buckety);
		if(bucketx > bucket_limit){
			IJ.showMessage("x dimension too large");
			return;
		}else if(buckety > bucket_limit){
			IJ.showMessage("y dimension too large");
			return;
		}

		int[][] bcount = new int[bucketx][buckety];
		for(int x=0;x<bucketx;x++){
			for(int y=0;y<buckety;y++){
				bcount[x][y]=0;
			}
		}

		// First pass counts the points in each bucket, so that each mesh row can be allocated at
		// its exact size.
		for (int i=0;i<MX.length;i++){
			int x=(int) Math.floor((MX[i]-minx) / radius);
			int y=(int) Math.floor((MY[i]-miny) / radius);			
			bcount[x][y]++;
		}

		mesh = new int[bucketx][buckety][];
		for(int x=0;x<bucketx;x++){
			for(int y=0;y<buckety;y++){
				mesh[x][y] = new int[bcount[x][y]];
			}
		}
		// The counts are zeroed and rebuilt as fill positions; after the second pass bcount again
		// holds the bucket sizes.
		for(int x=0;x<bucketx;x++){
			for(int y=0;y<buckety;y++){
				bcount[x][y]=0;
			}
		}
		for (int i=0;i<MX.length;i++){
			int x=(int) Math.floor((MX[i]-minx) / radius);
			int y=(int) Math.floor((MY[i]-miny) / radius);
			int inc = bcount[x][y];
			mesh[x][y][inc]=i;
			bcount[x][y]++;
		}

		double GX,GY,dx,dy,dr2,weight,count,sumx,sumy;

		int cens;
		int[][] clusterc = new int[bucketx][buckety];
		double[][] cenx = new double[bucketx][buckety];
		double[][] ceny = new double[bucketx][buckety];
		double[][] cenw = new double[bucketx][buckety];
		boolean[][] proper = new boolean[bucketx][buckety];

		// Every bucket, empty or not, starts a search at its own centre; points from all of MX/MY
		// take part, including points flagged by collision.
		for(int xx=0;xx<bucketx;xx++){
			for (int yy=0;yy<buckety;yy++){
				GX = minx+radius*(xx+0.5); //start point
				GY = miny+radius*(yy+0.5); //Pick from the middle of a bucket
				count=0;
				cens=0;
				for(int cit=0;cit<centroid_iterations;cit++){
					count=0;
					cens=0;
					sumx=0;
					sumy=0;
					// The search only ever reads the 3x3 bucket block around the starting bucket,
					// even after the centre moves away from it.
					for (int sx = xx-1; sx <= xx+1; sx++){
						for (int sy = yy-1; sy <= yy+1; sy++){
							if (sx >= 0 && sx < bucketx && sy >= 0 && sy < buckety){
								int c1 = bcount[sx][sy];
								for(int c=0;c<c1;c++){
									int ind =  mesh[sx][sy][c];
									dx = MX[ind] - GX;
									dy = MY[ind] - GY;
									dr2 = dx * dx + dy * dy; //square of distance
									if (dr2 <= radius*radius){
										cens++;
									}
									// Weight exp(-d²/r²): 1 at the centre, about 0.37 at d =
									// radius and about 0.018 at 2·radius.
									weight = Math.exp(-dr2 / (radius*radius)); //calculate the weight, which is assoicated with the distance to the center in the mesh
									sumx += MX[ind]*weight;
									sumy += MY[ind]*weight;
									count += weight;
								}
							}
						}
					}
					// An empty 3x3 block gives 0/0, a NaN centre with zero weight and zero count.
					// The fraction test below drops such buckets whenever any bucket has points.
					GX = sumx/count;
					GY = sumy/count;
				}
				cenx[xx][yy] = GX;
				ceny[xx][yy] = GY;
				// cenw keeps the total weight from the final step, and clusterc the number of
				// points within radius at that step.
				cenw[xx][yy] = count;
				clusterc[xx][yy] = cens;
			}
		}
		// A bucket stays proper only if no neighbour in its 3x3 block has a larger total weight.
		// Neighbours that converge to the same peak therefore usually reduce to one, but equal
		// weights keep all of them.
		for(int xx=0;xx<bucketx;xx++){
			for (int yy=0;yy<buckety;yy++){
				proper[xx][yy] = true;
				for (int sx = xx-1; sx <= xx+1; sx++){
					for (int sy = yy-1; sy <= yy+1; sy++){
						if (sx>=0&&sx<bucketx && sy >= 0 && sy < buckety && cenw[xx][yy] < cenw[sx][sy]){
							proper[xx][yy] = false;				
						}
					}
				}
			}
		}

		int largest = 0;
		for(int xx=0;xx<bucketx;xx++){
			for (int yy=0;yy<buckety;yy++){
				if (clusterc[xx][yy] > largest){
					largest = clusterc[xx][yy];
				}
			}
		}

		// sizec counts every bucket that passes the fraction test, whether or not it is a local
		// maximum.
		int sizec = 0;
		for(int xx=0;xx<bucketx;xx++){
			for (int yy=0;yy<buckety;yy++){
				if (clusterc[xx][yy]*cluster_fraction >= largest){
					sizec++;
				}else{
					proper[xx][yy] = false;
				}
			}
		}

		int cluc = 0;
		ij.gui.PointRoi mulit_proi = null;
		for(int xx=0;xx<bucketx;xx++){
			for (int yy=0;yy<buckety;yy++){
				if (proper[xx][yy]){
					cluc++;
					// Example: cenx 1234 nm, lattice 10 and zoom_minx 50 give x = 73.4. The value
					// is not rounded, unlike the drawn points.
					double zoom_xc = cenx[xx][yy]/lattice - zoom_minx;//back to pixel coordinates
					double zoom_yc = ceny[xx][yy]/lattice - zoom_miny;
					if(mulit_proi==null){
						mulit_proi = new PointRoi(zoom_xc,zoom_yc);
					}else{
						mulit_proi = mulit_proi.addPoint(zoom_xc,zoom_yc); //Add ROIs to the points of interest
					}
					IJ.log("" + xx + "\t" + yy + "\t" + clusterc[xx][yy] + "\t" + cenx[xx][yy] + "\t" + ceny[xx][yy] + "\t" + "\t"+zoom_xc + "\t" + zoom_yc);
				}
			}
		}
		if(mulit_proi!=null){
			zoom_ip.setRoi(mulit_proi);
			zoom_ip.updateAndDraw();
		}

		IJ.log("number of proper clusters=\t" + cluc + " \tlargest cluster=\t" + largest + " \tfraction clusters=\t" + sizec);
// beginning histogram analysis and DFT
		int rbuckets = (int) Math.floor(radius/radius_bucket)+1;
		int[] rhisto = new int[rbuckets];

		int abuckets = (int) Math.floor(360/angle_bucket)+1;
		// Rows are indexed by clustercounter, which follows the same row-major order as cluc and
		// the ROI points.
		double[][] ahisto = new double[cluc][abuckets];
		double[][] arplot = new double[cluc][abuckets];

		int[] nums=new int[cluc];
		int[] reduced_nums=new int[cluc];

		String st = "xx\tyy";for (int j=0;j<rbuckets;j++){st = st + "\t" + (j)*radius_bucket;}for (int j=0;j<abuckets;j++){st = st + "\t" + (j)*angle_bucket;}
		IJ.log(st);

		int clustercounter = 0;
		for(int xx=0;xx<bucketx;xx++){
			for (int yy=0;yy<buckety;yy++){
				if (proper[xx][yy]){
					for (int j=0;j<rbuckets;j++){rhisto[j]=0;}
					for (int j=0;j<abuckets;j++){ahisto[clustercounter][j]=0; arplot[clustercounter][j]=0;}//array index: cluster/bucket
					nums[clustercounter]=0;
					reduced_nums[clustercounter]=0;
					// Points are gathered from the bucket's 3x3 block and measured from the
					// converged centre.
					for (int sx = xx-1; sx <= xx+1; sx++){
						for (int sy = yy-1; sy <= yy+1; sy++){
							if (sx>=0&&sx<bucketx && sy >= 0 && sy < buckety){
								int c1 = bcount[sx][sy];
								for(int c=0;c<c1;c++){
									int ind =  mesh[sx][sy][c];
									dx = MX[ind] - cenx[xx][yy];
									dy = MY[ind] - ceny[xx][yy];
									dr2 = dx * dx + dy * dy;
									// atan2 lies in (-π, π], so adding π maps the angle to (0,
									// 360] degrees. A point straight left of the centre gives 360
									// and lands in bin 72; a point straight right gives 180.
									double dangle = (Math.atan2(dy, dx) + Math.PI)*180.0/Math.PI;
									if(dr2 <= radius*radius){
										double r = Math.sqrt(dr2);
										int r0 = (int) Math.floor(r/radius_bucket);
										rhisto[r0]++;
										// An angle of exactly 0 occurs only when atan2 returns -π;
										// such a point is counted in rhisto but not in the angular
										// counts.
										if(dangle > 0){		
											int angle0 = (int) Math.floor(dangle/angle_bucket);
											ahisto[clustercounter][angle0]=ahisto[clustercounter][angle0]+1.0;
											// nums counts every point in the angular histogram,
											// and reduced_nums only those not flagged by
											// collision.
											if(false == this.checkedCollision[ind])reduced_nums[clustercounter]++;
											nums[clustercounter]++;
										
											arplot[clustercounter][angle0]=arplot[clustercounter][angle0]+r;
										}
									}
								}
							}
						}
					}
					double numa=0.0;
					// Normalising makes the angular bins sum to 1, so DFT order 0 is always 1/73
					// for a cluster with points.
					for (int j=0;j<abuckets;j++){numa += ahisto[clustercounter][j];}
					if(numa>0){
						for (int j=0;j<abuckets;j++){
							ahisto[clustercounter][j] /= numa; 
						}
					}
					String s = "" + xx + "\t" + yy;
					for (int j=0;j<rbuckets;j++){s = s + "\t" + rhisto[j];}
					for (int j=0;j<abuckets;j++){s = s + "\t" + ahisto[clustercounter][j];}
					IJ.log(s);
					clustercounter++;
				}
			}
		}

		IJ.log("------complex number of DFT------");
		Complex[][] dft_results=new Complex[cluc][];
		for(int ic=0;ic<cluc;ic++){
			// Keeps the first 16 DFT orders, each scaled by 1/73.
			dft_results[ic]=computeDft(ahisto[ic], 16);
			String s="cluster #" + (ic+1);
			for(int j=0;j<dft_results[ic].length;j++){
				// Each order is logged as its imaginary part followed by its real part.
				s=s+"\t" + dft_results[ic][j].getImaginary()+"\t" + dft_results[ic][j].getReal()+",";
			}
			IJ.log(s);
		}

		IJ.log("------absolute------");

		int dft_len=dft_results[0].length;
		double[][] abs_dft=new double[cluc][dft_len];
		double[] sum_abs_dft = new double[dft_len];
		for(int j=0;j<dft_len;j++){
			sum_abs_dft[j] = 0;
		}
		for(int ic=0;ic<cluc;ic++){
			String s="cluster #" + (ic+1);
			for(int j=0;j<dft_len;j++){
				abs_dft[ic][j]=dft_results[ic][j].abs();
				sum_abs_dft[j] = sum_abs_dft[j] +  abs_dft[ic][j];
				s=s+"\t" +abs_dft[ic][j];
			}
			IJ.log(s);
		}

		if(plotting){
			double[] xaxis = new double[dft_len];
			for(int j=0;j<dft_len;j++)xaxis[j]=j;

			int plot_width = 600;
			int plot_height = 300;
			ImageStack plot_stack=new ImageStack(plot_width,plot_height);

			// Order 0 is left out of the plots because it is the same constant for every cluster.
			double[] sub_xaxis = Arrays.copyOfRange(xaxis,1,dft_len);

			for(int ic=0;ic<cluc;ic++){
				Plot plot = new Plot("DFT of Angle Histogram","Order of Angular Phase", "DFT value", sub_xaxis, Arrays.copyOfRange(abs_dft[ic], 1, dft_len));
				plot.setSize(plot_width,plot_height);
				// Slice labels show the count after collision deletion, then the total count.
				plot_stack.addSlice("Cluster #" + (ic+1)+":"+reduced_nums[ic]+"|"+nums[ic],plot.getProcessor());
			}

			Plot plot = new Plot("DFT of Angle Histogram","Order of Angular Phase", "DFT value", sub_xaxis, Arrays.copyOfRange(sum_abs_dft, 1, dft_len));
			plot.setSize(plot_width,plot_height);
			plot_stack.addSlice("sum of clusters",plot.getProcessor());

			ImagePlus plot_ip = new ImagePlus("Plot of DFT analysis",plot_stack);

			plot_ip.show();
		}

		IJ.log("------argument------");
		for(int ic=0;ic<cluc;ic++){
			String s="cluster #" + (ic+1);
			for(int j=0;j<dft_results[ic].length;j++){
				s=s+"\t" + dft_results[ic][j].getArgument();
			}
			IJ.log(s);
		}
		//sorting the sequence of dft
		double[] abs_dft_sort = new double[dft_len];
		int[] index_sort = new int[cluc];
		for(int j=0;j<cluc;j++)index_sort[j]=j;

		for(int j=0;j<cluc;j++){
			double minsum=-1;
			// When j is the last row, min_k stays equal to nextj, so no swap happens. On equal
			// distances the first row found is kept.
			int min_k=j+1;
			int nextj=j+1;
			for(int k=j+1;k<cluc;k++){
				double sum=this.getSimilarity(abs_dft[j],abs_dft[k]);
				if(minsum < 0 || minsum > sum){
					min_k=k;
					minsum=sum;
				}
			}
			if(min_k > nextj){
				copyto(abs_dft_sort,abs_dft[nextj]);
				copyto(abs_dft[nextj],abs_dft[min_k]);
				copyto(abs_dft[min_k],abs_dft_sort);
				int t=index_sort[nextj];
				index_sort[nextj]=index_sort[min_k];
				index_sort[min_k]=t;
			}
		}

		IJ.log("------sorting absolute------");
		for(int ic=0;ic<cluc;ic++){
			String s="cluster #" + (index_sort[ic]+1);
			for(int j=0;j<dft_len;j++){
				s=s+"\t" +abs_dft[ic][j];
			}
			IJ.log(s);
		}

		// Logs each proper centre's distance to its nearest other proper centre. A lone cluster
		// logs 1E50, the square root of the start value.
		for(int xx=0;xx<bucketx;xx++){
			for (int yy=0;yy<buckety;yy++){
				if (proper[xx][yy]){
					double minr2=1E100;
					for(int ix=0;ix<bucketx;ix++){
						for (int iy=0;iy<buckety;iy++){
							if (proper[ix][iy]&&(ix!=xx||iy!=yy)){
								dx = cenx[ix][iy] - cenx[xx][yy];
								dy = ceny[ix][iy] - ceny[xx][yy];
								dr2 = dx * dx + dy * dy;
								if(dr2<minr2)minr2=dr2;
							}
						}
					}
					IJ.log("" + Math.sqrt(minr2));
				}
			}
		}

		IJ.log("------counting GSD among single cluster------");
		for(int ic=0;ic<cluc;ic++){
			String s="cluster #" + (ic+1)+":\t"+nums[ic];
			IJ.log(s);
		}

		IJ.log("------counting GSD after collision deletion for each cluster------");
		for(int ic=0;ic<cluc;ic++){
			String s="cluster #" + (ic+1)+":\t"+reduced_nums[ic];
			IJ.log(s);
		}


	}

	/**
	 * Copies b into a over a's length, so b must be at least as long as a.
	 */
	public static void copyto(double[] a, double[] b){
		int len=a.length;
		for(int i=0;i<len;i++){
			a[i]=b[i];
		}
	}


	/**
	 * L1 distance between two DFT magnitude rows, skipping order 0; a smaller value means a more
	 * similar angular pattern.
	 */
	public static double getSimilarity(double[] a, double[] b){
		int len=a.length;
		double sum = 0;
		for(int i=1;i<len;i++){//i>0 because zero order item is the peak on the axis
			sum+=Math.abs(a[i]-b[i]);
		}
		return sum;
	}

	public void computeDft(double[] inreal, double[] inimag, double[] outreal, double[] outimag) {
		int n = inreal.length;
		for (int k = 0; k < n; k++) {  // For each output element
			double sumreal = 0;
			double sumimag = 0;
			for (int t = 0; t < n; t++){  // For each input element
				sumreal +=  inreal[t] * Math.cos(2 * Math.PI * t * k / n) + inimag[t] * Math.sin(2 * Math.PI * t * k / n);
				sumimag += -inreal[t] * Math.sin(2 * Math.PI * t * k / n) + inimag[t] * Math.cos(2 * Math.PI * t * k / n);
			}
			outreal[k] = sumreal;
			outimag[k] = sumimag;
		}
	}

	/**
	 * Direct DFT of the first subnum orders: output k is (1/n)·Σ f[t]·e^(-2πi·t·k/n), which costs
	 * n·subnum steps. A flat histogram is nonzero only at k = 0.
	 */
	public Complex[] computeDft(double[] inreal, int subnum) {
		int n = inreal.length;
		if(subnum>n)subnum = n;
		Complex[] output =  new Complex[subnum];
		for (int k = 0; k < subnum; k++) {  // For each output element
			double sumreal = 0;
			double sumimag = 0;
			double f;
			double arg;
			int nm=0;
			for (int t = 0; t < n; t++){  // For each input element
				f = inreal[t];
				arg = 2 * Math.PI * t * k / n;
				sumreal +=  f * Math.cos(arg);
				sumimag += -f * Math.sin(arg);
				nm++;
			}
			output[k]=new Complex(sumreal/nm, sumimag/nm);
		}
		return output;
	}

	public Complex[] computeDft(int[] inreal, int subnum) {
		int n = inreal.length;
		if(subnum>n)subnum = n;
		Complex[] output =  new Complex[subnum];
		for (int k = 0; k < subnum; k++) {  // For each output element
			double sumreal = 0;
			double sumimag = 0;
			double f;
			double arg;
			int nm=0;
			for (int t = 0; t < n; t++){  // For each input element
				f = inreal[t];
				arg = 2 * Math.PI * t * k / n;
				sumreal +=  f * Math.cos(arg);
				sumimag += -f * Math.sin(arg);
				nm++;
			}
			output[k]=new Complex(sumreal/nm, sumimag/nm);
		}
		return output;
	}


	private void qsort(float[] X, int low, int high){
		int i = low, j = high;
		// Get the pivot element from the middle of the list
		float pivot = X[low + (high-low)/2];
				// Divide into two lists
		while(i <= j){
		//If the current value from the left list is smaller then the pivot
		// element then get the next element from the left list
			while(X[i] < pivot){
				i++;
			}
			// If the current value from the right list is larger then the pivot
			// element then get the next element from the right list
			while(X[j] > pivot){
				j--;
			}
			// If we have found a values in the left list which is larger then
			// the pivot element and if we have found a value in the right list
			// which is smaller then the pivot element then we exchange the
			// values.
			// As we are done we can increase i and j
			if(i <= j){
				float t = X[i]; X[i] = X[j]; X[j] = t;
				i++; j--;
			}
		}
		// Recursion
		if(low < j)qsort(X, low, j);
		if(i < high)qsort(X, i, high);

	}


	/**
	 * Values must be read back in the same order as the fields were added. Numeric fields that are
	 * stored as ints are truncated, and cancelling returns false.
	 */
	boolean showDialog(){
		GenericDialogPlus gd = new GenericDialogPlus("GSD cluster counter auto");

		gd.addFileField("centroid_file_name:", centroid_name,30);
		gd.addNumericField("pixels_size of plot in nm:", lattice, 1);
		gd.addNumericField("counting_radius in nm:", radius, 0);
		gd.addCheckbox("Gaussian_Blur for visualization?", gaussian);

		gd.addCheckbox("Plotting_DFT Curves?", plotting);

		gd.addMessage("------collision deletion control");
		gd.addNumericField("bucket_lattice in nm:", super_lattice, 1);
		gd.addNumericField("collision_radius in nm:", collision_radius, 1);
		gd.addCheckbox("collision_deletion?", collision_check);

		gd.addMessage("------Settings for Sliding Frame Window");
		gd.addCheckbox("create_moive?", need_create_movie);
		gd.addNumericField("sliding_window_size:", slide_window_size, 0,10,"");
		gd.addNumericField("sliding_window_step:", slide_window_steps, 0,10,"");

		gd.addMessage("------size of zoom image");
		gd.addCheckbox("auto_size?", auto_Size);
		gd.addNumericField("Drawing_Start_X:", rect_minx, 0,10,"");
		gd.addNumericField("Drawing_End_X:", rect_maxx, 0,10,"");
		gd.addNumericField("Drawing_Start_Y:", rect_miny, 0,10,"");
		gd.addNumericField("Drawing_End_Y:", rect_maxy, 0,10,"");

		gd.addMessage("------frame range");
		gd.addNumericField("start_frame:", start_frame, 0,10,"");
		gd.addNumericField("end_frame:", end_frame, 0,10,"");

		gd.showDialog();
		if (gd.wasCanceled()) return false;

		centroid_name = gd.getNextString();
		lattice = gd.getNextNumber();
		radius = gd.getNextNumber();
		gaussian = gd.getNextBoolean();

		plotting = gd.getNextBoolean();

		this.super_lattice = gd.getNextNumber();
		this.collision_radius = gd.getNextNumber();
		this.collision_check = gd.getNextBoolean();


		this.need_create_movie = gd.getNextBoolean();
		this.slide_window_size = (int) gd.getNextNumber();
		this.slide_window_steps = (int) gd.getNextNumber();

		this.auto_Size = gd.getNextBoolean();
		this.rect_minx = (int)gd.getNextNumber();
		this.rect_maxx = (int)gd.getNextNumber();
		this.rect_miny = (int)gd.getNextNumber();
		this.rect_maxy = (int)gd.getNextNumber();

		this.start_frame = (int)gd.getNextNumber();
		this.end_frame = (int)gd.getNextNumber();

		return true;
	}

	void error() {
		IJ.showMessage("GSD auto cluster", "this plugin requires an image");
	}

/**
 * Small immutable complex number holding a real and an imaginary part, used for DFT output.
 */
public class Complex {
    /** The imaginary part. */
    private final double imaginary;
    /** The real part. */
    private final double real;
    /** Record whether this complex number is equal to NaN. */
    private final transient boolean isNaN;
    /** Record whether this complex number is infinite. */
    private final transient boolean isInfinite;


    public Complex(double real) {
        this(real, 0.0);
    }

    public Complex(double real, double imaginary) {
        this.real = real;
        this.imaginary = imaginary;
        // NaN takes precedence: a value with one NaN part and one infinite part counts as NaN, not
        // infinite.
        isNaN = Double.isNaN(real) || Double.isNaN(imaginary);
        isInfinite = !isNaN && (Double.isInfinite(real) || Double.isInfinite(imaginary));
    }

    public double abs() {
        if (isNaN) {
            return Double.NaN;
        }
        if (isInfinite()) {
            return Double.POSITIVE_INFINITY;
        }
        // The larger part is factored out so that squaring cannot overflow. For real 3 and
        // imaginary 4: q = 0.75, and 4·√1.5625 = 5.
        if (Math.abs(real) < Math.abs(imaginary)) {
            if (imaginary == 0.0) {
                return Math.abs(real);
            }
            final double q = real / imaginary;
            return Math.abs(imaginary) * Math.sqrt(1 + q * q);
        } else {
            // Here |real| is at least |imag|, so a zero real part means both parts are zero;
            // returning early avoids 0/0.
            if (real == 0.0) {
                return Math.abs(imaginary);
            }
            final double q = imaginary / real;
            return Math.abs(real) * Math.sqrt(1 + q * q);
        }
    }

    public double getImaginary() {
        return imaginary;
    }

    public double getReal() {
        return real;
    }

	/**
	 * Phase angle in radians, in the range (-π, π].
	 */
	public double getArgument() {
		return Math.atan2(getImaginary(), getReal());
	}

    public boolean isInfinite() {
        return isInfinite;
    }

    
}
	
}
