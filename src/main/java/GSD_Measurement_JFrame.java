/*
 * Loads a binary file of per-frame 2D localizations into memory, renders a chosen frame range as a
 * count image inside ImageJ, and measures the angular structure of clusters the user marks on that
 * image. readbinary fills the per-frame lists mx/my. visualize, create_image_slice and
 * create_movie flatten a frame range into MX/MY, run loadBucketList and then collision to flag
 * near-duplicate localizations in checkedCollision, and draw counts at lattice nm per pixel using
 * the zoom bounds. measure, save_ROI and update all read MX, checkedCollision, the zoom bounds and
 * the shown image, so visualize must run first. The movie runs on a worker thread that overwrites
 * this shared state and restores it when it finishes.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.gui.Plot;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatPolygon;
import ij.process.FloatProcessor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Buttons send their events to actionPerformed and checkboxes send theirs to itemStateChanged.
 */
class GSD_Measurement_JFrame extends JFrame implements ActionListener, ItemListener{
	/**
	 * Image shown by visualize. It is null until the first successful visualize, and measure,
	 * save_ROI, update and refine_cenroid work on its ROI or pixels.
	 */
	public ImagePlus experiment = null;
	public int img_index = 0;
	/**
	 * Counting radius in nm around each cluster centre, used by refine_cenroid and DFTAnalysis. It
	 * is taken from radius_text only when Measure is pressed.
	 */
	public double radius = 200;
	public boolean gaussian = true;
	/**
	 * Nanometres per image pixel. A coordinate maps to pixel round(x / lattice) - zoom_minx, so x
	 * = 1234 nm with lattice 10 and zoom_minx 100 lands in column 23.
	 */
	public double lattice = 10;
	/**
	 * Path of the binary localization file. The constructor replaces it with the first line of the
	 * saved-path text file when that file can be read.
	 */
	public String centroid_name = "H:\\GSD\\sample\\Stream9_600threshold";
	private String GSDPathsavedfile = "GSDDefaultPath.txt";//file stored the default image path
	private String inputFileName = "";
	/**
	 * Bin widths of the radial (nm) and angular (degree) histograms. With radius 200 and 20 nm
	 * bins there are 11 radial bins, and 5 degree bins give 73 angular bins.
	 */
	public double radius_bucket = 20;
	public double angle_bucket = 5;
	/**
	 * Leading int that readbinary requires and save_GSD writes, so files written by save_GSD can
	 * be read back.
	 */
	public final int checksum0 = 1234567890;
	public FileInputStream cin;
	public DataInputStream readbin;
	/**
	 * Number of frame records read, equal to mx.size(); frame ranges are positions in mx, not the
	 * frame numbers stored in the file.
	 */
	public int frames = 0;
	/**
	 * Flattened coordinates of the frame subset last drawn. Position i here is position i in
	 * checkedCollision and the value stored in the cluster index lists.
	 */
	public double[] MX;
	public double[] MY;
	/**
	 * One array per frame record in file order, filled by readbinary and read by every drawing and
	 * export method.
	 */
	public ArrayList<Double[]> mx = new ArrayList<Double[]>();
	public ArrayList<Double[]> my = new ArrayList<Double[]>();
	/**
	 * Largest x and y read, starting at 0; create_zoom_image_stack sizes movie frames from them.
	 */
	private double max_LMX = 0., max_LMY = 0.;
	public int localization_count;
	/**
	 * Pixel-space bounds of the last drawn image. Width is zoom_maxx - zoom_minx + 1, and measure
	 * uses zoom_minx/zoom_miny to turn selected pixels back into nm.
	 */
	public int zoom_minx, zoom_miny, zoom_maxx, zoom_maxy;

	/**
	 * When auto_Size is off, visualize takes the draw range from the rect_* fields. A max that is
	 * not above its min (the default -1) makes only the min apply.
	 */
	public boolean auto_Size = true;
	public int rect_minx = 0;
	public int rect_miny = 0;
	public int rect_maxx = -1;
	public int rect_maxy = -1;
	/**
	 * Frame range as a half-open interval [start_frame, end_frame); an end_frame outside (start,
	 * frames), such as the default -1, means up to the last record.
	 */
	public int start_frame = 0;
	public int end_frame = -1;
	/**
	 * One list per cluster centre holding the MX indexes within radius; rebuilt by refine_cenroid
	 * and read by DFTAnalysis.
	 */
	private ArrayList []clusters = null;

	Roi sel;
	
	public int low_pass_iter = 40;
	int width;
	int height;
	private boolean plotting = true;
	private boolean collision_check = true;
	/**
	 * Size of the bucket grid, recomputed by loadBucketList from the data extent and
	 * super_lattice.
	 */
	public int N_super_width = 10;
	public int N_super_height = 10;
	/**
	 * Side of one collision bucket in nm. actionPerformed requires it to be at least twice
	 * collision_radius.
	 */
	public double super_lattice = 100;
	/**
	 * Two localizations closer than this distance in nm count as a collision, and one of them is
	 * flagged.
	 */
	public double collision_radius = 10;
	/**
	 * True marks a localization removed by collision deletion; it has the same length and order as
	 * MX.
	 */
	public boolean[] checkedCollision;
	/**
	 * Number of frames in one movie slice, and number of frames between the starts of consecutive
	 * slices.
	 */
	public int slide_window_size = 800;
	public int slide_window_steps = 200;

	/**
	 * ID is the index into MX and checkedCollision. One MyPoint object can sit in several buckets,
	 * so an iChecked set while scanning one bucket is seen by the others.
	 */
	class MyPoint {//a localization with its index and collision flag
		double x;
		double y;
		int ID;
		boolean iChecked;
	    public MyPoint(double ax, double ay, int aID, boolean aChecked) {
	    	 x = ax; y = ay; ID = aID; iChecked = aChecked;
	    }
	}
	
	/**
	 * Bucket grid stored row by row. Bucket (ix, iy) is at ix + iy * N_super_width and holds
	 * MyPoint objects.
	 */
	ArrayList[] sub_lists = null;

    /**
     * When true, readbinary logs every frame header and every entry.
     */
    private boolean debug = false;
    private JButton jButtonChooseFile;
    private JButton jButtonMeasure;
    private JButton jButtonCreateMovie;
    private JButton jButtonOpenFile;
    private JTextField jTextFieldFnames;
    private JScrollPane jScrollPane1;
    private JFileChooser filechooser;
    private JFormattedTextField radius_text, lattice_text, start_frame_text, end_frame_text, rect_minx_text, rect_miny_text, rect_maxx_text, rect_maxy_text;
    private JCheckBox autoSizeCheckBox;
    private JCheckBox gaussianblurCheckBox;
    private JCheckBox plottingCheckBox;
    private JFormattedTextField collision_radius_text,super_lattice_text;
    private JCheckBox collisionCheckBox;
    private JLabel labelStatus;
    private JFileChooser savefilechooser;
    private JButton jButtonExportROI;
    private JButton jButtonAnalysisMask;
    
    /**
     * Returns the first line of the file, or null when the file is missing, cannot be read, or is
     * empty; read errors are swallowed.
     */
    private String readtextfileFirstLine(String path) {
		File file = new File(path);
		String text = null;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			text = in.readLine();
		} catch (FileNotFoundException fe) {
		} catch (IOException ioe) {
		} finally {
			try {
				if (in != null) {
						in.close ();
				}
			} catch (IOException e) {
			}
		}
		return text;
	}

	/**
	 * Asks for the movie window size and step. A cancel returns false and leaves both fields as
	 * they were; values are truncated by the int cast, so 800.7 becomes 800.
	 */
	boolean showCreateMoiveDialog(){
		GenericDialog gd = new GenericDialog("Settings for Sliding Frame Window");
		gd.addNumericField("        sliding_window_size:", slide_window_size, 0, 10,"");
		gd.addNumericField("        sliding_window_step:", slide_window_steps, 0, 10,"");
		gd.showDialog();
		// if cancelled, return
		if (gd.wasCanceled()) 
			return false;
		
		// GenericDialog returns numbers in the order the fields were added, so these reads must
		// follow that order.
		slide_window_size = (int)gd.getNextNumber();
		slide_window_steps = (int)gd.getNextNumber();		
		return true;
	}

	/**
	 * Restores the last file path, builds the stacked rows of controls and shows the window.
	 */
	public GSD_Measurement_JFrame(){
		// When the code source is a jar rather than a directory, the saved-path file is looked up
		// in the working directory instead.
		File classpathRoot = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
		if(!classpathRoot.isDirectory())
			classpathRoot = new File(".");
		
		String rootfolder = classpathRoot.getAbsolutePath();
		String pathsavedpathGSD = rootfolder + "/"+ GSDPathsavedfile;
		String defaultPathGSD = readtextfileFirstLine(pathsavedpathGSD);
		if(defaultPathGSD != null)
			centroid_name = defaultPathGSD;
		else if(IJ.isMacOSX())
			centroid_name = "/Users/Admin/GSD.bin";
		jButtonChooseFile = new JButton("Choose A File...");
		jButtonMeasure = new JButton("    Start Measurement...    ");
		jTextFieldFnames = new JTextField();
		jButtonOpenFile = new JButton("               Visualize...             ");
		jButtonCreateMovie = new JButton("  Create Movie for Sliding Window...  ");
		jScrollPane1 = new JScrollPane(jTextFieldFnames);
		JPanel basic = new JPanel(new BorderLayout());

		filechooser = new JFileChooser();
		filechooser.setDialogTitle("Choose A File....");
		javax.swing.filechooser.FileFilter filter = new FileNameExtensionFilter("Binary file|*.bin, *.data", "bin", "data");
		filechooser.setFileFilter(filter);

		filechooser.setCurrentDirectory(new File(centroid_name));
		jTextFieldFnames.setText(centroid_name);
		
		savefilechooser = new JFileChooser();
		savefilechooser.setDialogTitle("Save File....");
		savefilechooser.setFileFilter(filter);

		jButtonExportROI = new JButton("    Crop ROI (area selection)...   ");
		jButtonAnalysisMask = new JButton("\tAnalysis Mask...\t");
		

		jButtonChooseFile.addActionListener(this); 
		jButtonCreateMovie.addActionListener(this); 
		jButtonOpenFile.addActionListener(this);
		jButtonMeasure.addActionListener(this);
		jButtonExportROI.addActionListener(this);
		jButtonAnalysisMask.addActionListener(this);


		gaussianblurCheckBox = new JCheckBox("Preview Gaussian Blur?", gaussian);
		// The plotting box has no item listener; its state is read only when Measure is pressed.
		plottingCheckBox = new JCheckBox("Plotting DFT curves?", plotting);
		collisionCheckBox = new JCheckBox("Preview collision deletion?", collision_check);
		autoSizeCheckBox = new JCheckBox("Auto Size of Zoomed Image?", auto_Size);
		gaussianblurCheckBox.addItemListener(this);
		collisionCheckBox.addItemListener(this);
		autoSizeCheckBox.addItemListener(this);
		
		basic.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add("North", basic);	
		JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
		JLabel label1 = new JLabel("centriods file:");
		top.add(label1);
		top.add(jTextFieldFnames);
		top.add(jButtonChooseFile);
		
		JLabel label2 = new JLabel(" counting radius in nm:");
		JPanel mid = new JPanel();
		mid.setLayout(new BoxLayout(mid, BoxLayout.X_AXIS));
		mid.add(label2);
		// Shared by all nm fields, showing at least two decimals.
		NumberFormat amountFormat = NumberFormat.getNumberInstance();
		amountFormat.setMinimumFractionDigits(2);//set min length of digits
		radius_text = new JFormattedTextField(amountFormat);
		radius_text.setValue(new Double(radius));
		mid.add(radius_text);
		mid.add(jButtonMeasure);
		
		JLabel label3 = new JLabel("pixel size of plot in nm:");
		JPanel buttom = new JPanel();
		buttom.setLayout(new BoxLayout(buttom, BoxLayout.X_AXIS));
		buttom.add(label3);
		lattice_text = new JFormattedTextField(amountFormat);
		lattice_text.setValue(new Double(lattice));
		buttom.add(lattice_text);
		JLabel label4 = new JLabel("     bucket lattice in nm:");
		JPanel buttom1 = new JPanel();
		buttom1.setLayout(new BoxLayout(buttom1, BoxLayout.X_AXIS));
		buttom1.add(label4);
		super_lattice_text = new JFormattedTextField(amountFormat);
		super_lattice_text.setValue(new Double(super_lattice));
		buttom1.add(super_lattice_text);
		JLabel label5 = new JLabel("    collision radius in nm:");
		buttom1.add(label5);
		collision_radius_text = new JFormattedTextField(amountFormat);
		collision_radius_text.setValue(new Double(collision_radius));
		buttom1.add(collision_radius_text);

		// Frame and draw-range fields still accept fractions; actionPerformed truncates them with
		// intValue.
		NumberFormat intFormat = NumberFormat.getNumberInstance();
		intFormat.setMinimumFractionDigits(0);//set no length of digits
		
		JLabel label6 = new JLabel("    Frames Range:");
		buttom.add(label6);
		start_frame_text = new JFormattedTextField(intFormat);
		start_frame_text.setValue(new Double(start_frame));
		buttom.add(start_frame_text);
		JLabel label7 = new JLabel(" <> ");		
		buttom.add(label7);
		end_frame_text = new JFormattedTextField(intFormat);
		end_frame_text.setValue(new Double(end_frame));
		buttom.add(end_frame_text);
		buttom.add(jButtonOpenFile);

		//line3
		JPanel buttom3 = new JPanel();
		buttom3.setLayout(new BoxLayout(buttom3, BoxLayout.X_AXIS));

		buttom3.add(autoSizeCheckBox);
		JLabel label8 = new JLabel("      Draw Range X:");
		buttom3.add(label8);
		rect_minx_text = new JFormattedTextField(intFormat);
		rect_minx_text.setValue(new Double(rect_minx));
		buttom3.add(rect_minx_text);
		JLabel label9 = new JLabel(" <> ");		
		buttom3.add(label9);
		rect_maxx_text = new JFormattedTextField(intFormat);
		rect_maxx_text.setValue(new Double(rect_maxx));
		buttom3.add(rect_maxx_text);
		JLabel label10 = new JLabel("  Draw Range Y:");
		buttom3.add(label10);
		rect_miny_text = new JFormattedTextField(intFormat);
		rect_miny_text.setValue(new Double(rect_miny));
		buttom3.add(rect_miny_text);
		JLabel label11 = new JLabel(" <> ");		
		buttom3.add(label11);
		rect_maxy_text = new JFormattedTextField(intFormat);
		rect_maxy_text.setValue(new Double(rect_maxy));
		buttom3.add(rect_maxy_text);
		// The draw-range fields are editable only while auto size is off; itemStateChanged keeps
		// them in step with the checkbox.
		boolean is_enable = !auto_Size;
		rect_minx_text.setEnabled(is_enable);
		rect_miny_text.setEnabled(is_enable);
		rect_maxx_text.setEnabled(is_enable);
		rect_maxy_text.setEnabled(is_enable);
		
		JPanel panelcheckboxs = new JPanel();
		panelcheckboxs.setLayout(new BoxLayout(panelcheckboxs, BoxLayout.X_AXIS));//checkbox panel
		panelcheckboxs.add(collisionCheckBox);
		panelcheckboxs.add(Box.createHorizontalGlue());
		panelcheckboxs.add(gaussianblurCheckBox);
		panelcheckboxs.add(Box.createHorizontalGlue());
		panelcheckboxs.add(plottingCheckBox);
		
		JPanel panelStatus = new JPanel();
		panelStatus.setLayout(new BoxLayout(panelStatus, BoxLayout.X_AXIS));
		panelStatus.add(jButtonCreateMovie);
		panelStatus.add(Box.createRigidArea(new Dimension(10, 0)));
		panelStatus.add(jButtonExportROI);
		
		JPanel mask = new JPanel();
		mask.setLayout(new BoxLayout(mask, BoxLayout.Y_AXIS));//single column panel
		mask.add(top);		
		mask.add(Box.createRigidArea(new Dimension(0, 10)));
		mask.add(buttom1); 
		mask.add(Box.createRigidArea(new Dimension(0, 10)));
		mask.add(buttom3);
		mask.add(Box.createRigidArea(new Dimension(0, 10)));
		mask.add(buttom); 
		mask.add(Box.createRigidArea(new Dimension(0, 10)));
		mask.add(mid);
		mask.add(Box.createRigidArea(new Dimension(0, 10)));
		mask.add(panelcheckboxs);
		mask.add(Box.createRigidArea(new Dimension(0, 10)));
		mask.add(panelStatus);
		
		basic.add(mask);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int WIDTH = (int) screenSize.getWidth();

		// Create container
		setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);//doesn't close the ImageJ	
		setTitle("GSD Clusters Analysis");
		setMinimumSize(new Dimension(600, 300));
		setSize(600, 300);
		setName("frameMain");
		// Left edge at half the screen width, top edge at 0.
		setLocation(WIDTH/2, 0);//Set JAVA Location At The Upper Right
		setVisible(true);
	}
	
	/**
	 * Reads a big-endian file: an int that must equal checksum0, then repeated frame records. Each
	 * record is int frame, int count n, and n entries of (int index, double x, double y). The
	 * index is read but not stored. On success this replaces mx/my, frames, localization_count and the max
	 * coordinates. It returns false on a wrong checksum, an IO error or zero localizations.
	 */
	public boolean readbinary(){
		boolean consistent = true;
		try {
			File file = new File(centroid_name);
			inputFileName = file.getName();
			cin = new FileInputStream(file);
			readbin = new DataInputStream(cin);
			int checksum1 = readbin.readInt();
			IJ.log("checksum=" + checksum1);
			// The maxima are zeroed before the checksum test, so a file with the wrong checksum
			// leaves them at 0.
			max_LMX = 0.;
			max_LMY = 0.;
			if(checksum1 == checksum0)
			{
				mx.clear();
				my.clear();
				localization_count = 0;
				frames=0;
				IJ.log("filesize=" + readbin.available());
				// The end of data is detected with available(). A truncated record makes a read
				// throw EOFException, which lands in the IO error branch with the frames read so
				// far kept in mx/my.
				while(readbin.available() > 0 ){
					int z = readbin.readInt();
					int n = readbin.readInt();
					if(debug ) IJ.log("frame "+ z + " samples=" + n);
					Double []lmx = new Double[n];
					Double []lmy = new Double[n];
					for(int i = 0; i < n; i ++){
						// The entry index is read only to stay aligned. Each entry takes 4 + 8 + 8
						// = 20 bytes, so a record with n = 3 is 8 + 60 = 68 bytes.
						int cc = readbin.readInt();
						double xx = lmx[i] = readbin.readDouble();
						double yy = lmy[i] = readbin.readDouble();
						if(max_LMX < xx) max_LMX = xx;
						if(max_LMY < yy) max_LMY = yy;
						if(debug) IJ.log("\t"+cc+"\t" + xx+"\t"+yy);
						localization_count++;
					}
					mx.add(lmx);
					my.add(lmy);
					frames++;
				}
			}else{
				consistent = false;
				JOptionPane.showMessageDialog(this, "file version is wrong, checksum=" + checksum1);
			}
			readbin.close();
		}catch(FileNotFoundException fe){
			JOptionPane.showMessageDialog(this, "file path not found");
			consistent = false;
		}catch(IOException ioe){
			try { readbin.close(); } catch(IOException ce) {}
			JOptionPane.showMessageDialog(this, "file IO error");
			consistent = false;
		}
		
		// localization_count is only reset when the checksum matches. After a mismatch it still holds the
		// previous file's count.
		if(localization_count <= 0){
			JOptionPane.showMessageDialog(this, "centroid file is empty");
			consistent = false;
		}
		return consistent;
	}
	
	/**
	 * Makes the empty stack for the movie. Bounds start at pixel 0 and reach the largest
	 * coordinate, and the rect_* fields override them whatever auto_Size says. With max_LMX 5003
	 * and lattice 10, zoom_maxx is 501 and the width 502.
	 */
	public ImageStack create_zoom_image_stack(){
// According to the size of the working image plane, 
		// modify the limits of the plot window
		zoom_minx = 0;
		zoom_maxx = (int) Math.floor(max_LMX / lattice) + 1;
		zoom_miny = 0; 
		zoom_maxy = (int) Math.floor(max_LMY / lattice) + 1;
		// A valid rect range replaces both bounds; otherwise rect_minx still raises the lower
		// bound while it stays below the computed maximum.
		if(rect_maxx > rect_minx){
			zoom_minx = rect_minx;
			zoom_maxx = rect_maxx;
		} else if (zoom_maxx > rect_minx){
			zoom_minx = rect_minx;
		}
		if(rect_maxy > rect_miny){
			zoom_miny = rect_miny;
			zoom_maxy = rect_maxy;
		} else if (zoom_maxy > rect_miny){
			zoom_miny = rect_miny;
		}
		IJ.log("Drawing area minx=" + zoom_minx + " miny=" + zoom_miny + " maxx=" + zoom_maxx+ " maxy=" + zoom_maxy);
		int zoom_width = zoom_maxx - zoom_minx + 1;
		int zoom_height = zoom_maxy - zoom_miny + 1;
		return new ImageStack(zoom_width, zoom_height);
	}
	
	/**
	 * Adds one slice per window [i, i + size) stepping by slide_window_steps, and clamps the last
	 * window to the end. For frames 0..2000 with size 800 and step 200 this gives seven slices,
	 * the last covering 1200-2000.
	 */
	public void create_movie(){
		int s = 0;
		int e = this.frames;
		if(this.start_frame > 0 ) s = this.start_frame;
		if(this.end_frame > s && this.end_frame < this.frames) e = this.end_frame;
		IJ.log("start frame=" + s + "--> end frame=" + e);
		
		// The zoom bounds set here are read by every create_image_slice call below.
		ImageStack stack = create_zoom_image_stack();	
		int width = stack.getWidth();
		int height = stack.getHeight();
		IJ.showStatus("creating movie...");

		for (int i = s; i < e; i += slide_window_steps){
			int j = i + slide_window_size;
			// Once a window reaches the end, it is clamped, added, and the loop stops, so no
			// shorter trailing windows follow.
			if(j >= e) {
			    j = e;
				FloatProcessor img = create_image_slice(i, j, width, height);
				// Slice labels use 1-based inclusive frame numbers, so the window [0, 800) is
				// named "1-800".
				String slice_name = "frames range(" + (i + 1) + "-" + j + ")";
				stack.addSlice(slice_name, img);
				break;
			}				
			FloatProcessor img = create_image_slice(i, j, width, height);
			String slice_name = "frames range(" + (i + 1) + "-" + j + ")";
			stack.addSlice(slice_name, img);
			IJ.showProgress(j, e);
		}

		IJ.showProgress(1.);
		IJ.showStatus("creating movie done...");
		ImagePlus movie = new ImagePlus(inputFileName + "-lattice" + lattice +"nm", stack);
		movie.show();
		IJ.run("Brightness/Contrast...");
	}
	
	/**
	 * Draws one movie slice. It overwrites MX, MY, checkedCollision and the bucket lists with this
	 * window's data, so collision deletion runs per window.
	 */
	public FloatProcessor create_image_slice(int a_start_frame, int a_end_frame, int zoom_width, int zoom_height){
		int start = 0;
		int end = this.frames;
		if(a_start_frame > 0 ) start = a_start_frame;
		if(a_end_frame > start && a_end_frame < this.frames) end = a_end_frame;
		IJ.log("start frame=" + start + "--> end frame=" + end);
		int subset_count = 0;
		for(int f = start; f < end; f ++){//loop of frames
			// The first pass sizes MX/MY and the second copies, so the arrays hold exactly the
			// range's localizations in file order.
			subset_count += mx.get(f).length;
		}
		MX = new double[subset_count];
		MY = new double[subset_count];
		int index = 0;
		for(int f = start; f < end; f ++){//loop of frames
			Double[] lmx = mx.get(f);
			Double[] lmy = my.get(f);
			for(int j = 0; j < lmx.length; j ++ ){
				MX[index] = lmx[j];
				MY[index] = lmy[j];
				index++;
			}
		}
		loadBucketList(MX, MY, subset_count);
		int num_redudced = collision();
		IJ.log("Total count after collision deletion=\t" + num_redudced + "\t|\t" + subset_count);
		// create array with zero pixels
		FloatProcessor zoom_image = new FloatProcessor(zoom_width, zoom_height);
		float[] zoom_pixels =(float[]) zoom_image.getPixels();
		Arrays.fill(zoom_pixels, 0, zoom_width * zoom_height, (float) 0.0);
		
		// fill array with localizations
		for (int i = 0; i < subset_count; i++) {
			double x = MX[i];
			double y = MY[i];
			// Rounds to the nearest pixel, so a pixel covers coordinates within half a lattice
			// step of its centre.
			int zoomx = ((int) Math.round((x / lattice))) - zoom_minx;
			int zoomy = ((int) Math.round((y / lattice))) - zoom_miny;

			//fill the pixel for the SWAP image
			if (!(zoomx >= 0 && zoomx < zoom_width && zoomy >= 0 && zoomy < zoom_height)) {
				continue;
			}
			int p = zoomx + zoomy * zoom_width;
			// With collision_check on, only unflagged localizations add to the counts.
			if (collision_check) {
				if (false == checkedCollision[i]) {
					zoom_pixels[p] += 1;
				}
			} else {
				zoom_pixels[p] += 1;
			}
		}
		if (gaussian) {
			GaussianBlur gausblur = new GaussianBlur();
			// Blurs in place with a sigma of 2 pixels on each axis and accuracy 0.01.
			gausblur.blurGaussian(zoom_image, 2.0, 2.0, 0.01);
		}
		return zoom_image;
	}
	
	/**
	 * Draws the current frame range as a new image. In auto mode the size comes from the data
	 * extent; e.g. minx 1005 and maxx 4998 at lattice 10 give zoom_minx 100, zoom_maxx 500 and
	 * width 401.
	 */
	public void visualize(){
		int start = 0;
		int end = this.frames;
		if(this.start_frame > 0 ) start = this.start_frame;
		if(this.end_frame > start && this.end_frame < this.frames) end = this.end_frame;
		IJ.log("start frame=" + start + "--> end frame=" + end);
		int subset_count = 0;
		for(int f = start; f < end; f ++){//loop of frames
			subset_count += mx.get(f).length;
		}
		MX = new double[subset_count];
		MY = new double[subset_count];
		int index = 0;
		for(int f = start; f < end; f ++){//loop of frames
			Double[] lmx = mx.get(f);
			Double[] lmy = my.get(f);
			for(int j = 0; j < lmx.length; j ++ ){
				MX[index] = lmx[j];
				MY[index] = lmy[j];
				index++;
			}
		}
		// Returns {minx, maxx, miny, maxy} of the subset, which sets the image extent below.
		double[] range_xy = loadBucketList(MX, MY, subset_count);
		int num_redudced = collision();
		IJ.log("Total count after collision deletion=\t" + num_redudced + "\t|\t" + subset_count);
		double minx = range_xy[0];
		double maxx = range_xy[1];
		double miny = range_xy[2];
		double maxy = range_xy[3];
// According to the size of the working image plane, 
		// modify the limits of the plot window
		zoom_minx = (int) Math.floor(minx / lattice);
		zoom_maxx = (int) Math.floor(maxx / lattice) + 1;
		zoom_miny = (int) Math.floor(miny / lattice);
		zoom_maxy = (int) Math.floor(maxy / lattice) + 1;
		// Example: rect_minx 50 with rect_maxx -1 only moves zoom_minx to 50, and only if the
		// computed zoom_maxx is above 50.
		if(!auto_Size){
			if(rect_maxx > rect_minx){
				zoom_minx = rect_minx;
				zoom_maxx = rect_maxx;
			} else if (zoom_maxx > rect_minx){
				zoom_minx = rect_minx;
			}
			if(rect_maxy > rect_miny){
				zoom_miny = rect_miny;
				zoom_maxy = rect_maxy;
			} else if (zoom_maxy > rect_miny){
				zoom_miny = rect_miny;
			}
		}
		IJ.log("Drawing area minx=" + zoom_minx + " miny=" + zoom_miny + " maxx=" + zoom_maxx+ " maxy=" + zoom_maxy);
		int zoom_width = zoom_maxx - zoom_minx + 1;
		int zoom_height = zoom_maxy - zoom_miny + 1;
		// create array with zero pixels
		FloatProcessor zoom_image = new FloatProcessor(zoom_width, zoom_height);
		float[] zoom_pixels =(float[]) zoom_image.getPixels();
		Arrays.fill(zoom_pixels, 0, zoom_width * zoom_height, (float) 0.0);
		
		// fill array with localizations
		for (int i = 0; i < subset_count; i++) {
			double x = MX[i];
			double y = MY[i];
			int zoomx = ((int) Math.round((x / lattice))) - zoom_minx;
			int zoomy = ((int) Math.round((y / lattice))) - zoom_miny;

			//fill the pixel for the SWAP image
			if (!(zoomx >= 0 && zoomx < zoom_width && zoomy >= 0 && zoomy < zoom_height)) {
				continue;
			}
			int p = zoomx + zoomy * zoom_width;
			if (collision_check) {
				if (false == checkedCollision[i]) {
					zoom_pixels[p] += 1;
				}
			} else {
				zoom_pixels[p] += 1;
			}
		}
		if (gaussian) {
			GaussianBlur gausblur = new GaussianBlur();
			gausblur.blurGaussian(zoom_image, 2.0, 2.0, 0.01);
		}
		// Replaces the previous image. Later measure, update and save_ROI calls act on this one.
		experiment = new ImagePlus(inputFileName + "-lattice" + lattice +"nm", zoom_image);
		experiment.show();
		IJ.run("Brightness/Contrast...");
	}
	
	/**
	 * Writes the layout readbinary expects, with the list position as the frame number and the
	 * position within the frame as the entry index. A frame with no points is still written with n
	 * = 0, so the frame count is kept. A text copy with one tab-separated "x y" line per point
	 * goes to fname + ".txt". Any exception is only logged.
	 */
	void save_GSD(ArrayList[] ml_x, ArrayList[] ml_y, String fname){
		try {
			boolean matlab_output = true;
			FileWriter outFile = new FileWriter(fname + ".txt");
			PrintWriter out = new PrintWriter(outFile);
			FileOutputStream fos = new FileOutputStream(fname);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(checksum0);
			int nframes_local = ml_x.length;
			for(int z = 0; z < nframes_local; z ++){
				int n = ml_x[z].size();
				dos.writeInt(z);
				dos.writeInt(n);
				if(!matlab_output)out.println("frame=" + z +" num=" + n);
				for(int c = 0; c < n ; c++){
					Double mlx = (Double)ml_x[z].get(c);
					Double mly = (Double)ml_y[z].get(c);
					dos.writeInt(c);
					dos.writeDouble(mlx);
					dos.writeDouble(mly);
					if(!matlab_output)out.println("\t" + c +":\t"+ mlx +"\t" + mly);
					else out.println("\t" + mlx +"\t" + mly);
				}
			}
			dos.close();
			out.close();
			
		} // end try
		
		
		catch (Exception e) {
			IJ.log(e.toString()); //error flag
		} // end catch
	}

	/**
	 * Exports every localization, from every frame, whose pixel lies inside the area ROI of the
	 * shown image, dropping points flagged by collision deletion when that option is on.
	 */
	void save_ROI() {
		if(experiment == null) return;
		if(experiment.getWindow() == null){
			JOptionPane.showMessageDialog(this, "The image window has been closed by user, please visualize again");
			return;
		}
		Roi roi = experiment.getRoi();
		if(roi == null ){
			JOptionPane.showMessageDialog(this, "Null ROI. please selcet a ROI firstly");
			return;
		}
		if(!roi.isArea()){
			JOptionPane.showMessageDialog(this, "Current ROI is not an area ROI(rectangular, elliptical, ploygon,etc.)");
			return;
		}
		// The default name inserts "-ROI" before the last dot, so "/data/run.bin" becomes
		// "/data/run-ROI.bin".
		String default_fname = "";
		int index =centroid_name.lastIndexOf('.');
		if(index >= 0){
			String extension = centroid_name.substring(index);
			default_fname = centroid_name.substring(0, index) + "-ROI" + extension;
		}else{
			default_fname = centroid_name + "-ROI";
		}
		savefilechooser.setSelectedFile(new File(default_fname));
        int returnVal = savefilechooser.showSaveDialog(this);
        if (returnVal != JFileChooser.APPROVE_OPTION) return;
        String fname = savefilechooser.getSelectedFile().getAbsolutePath();
		ArrayList[] ml_x = new ArrayList[frames];
		ArrayList[] ml_y = new ArrayList[frames];
		int num = 0;
		// checkedCollision starts at the first visualized frame, so num starts below 0 by the
		// localizations of the frames before it.
		for(int f = 0; f < Math.min(start_frame, frames); f ++) num -= mx.get(f).length;
		for(int f = 0; f < frames; f ++){//loop of frames
			ml_x[f] = new ArrayList<Double>();
			ml_y[f] = new ArrayList<Double>();
			Double[] lmx = mx.get(f);
			Double[] lmy = my.get(f);
			for(int j = 0; j < lmx.length; j ++ ){
				Double x = lmx[j];
				Double y = lmy[j];
				int zoomx = ((int) Math.round((x / lattice))) - zoom_minx;
				int zoomy = ((int) Math.round((y / lattice))) - zoom_miny;
				// The pixel coordinates are computed the same way as when drawing, so membership
				// matches what the ROI covers on screen.
				if (roi.contains(zoomx, zoomy)) {
					if (collision_check) {
						// num counts every localization in file order, the order visualize used
						// to fill MX and checkedCollision. Frames outside the visualized range
						// have no flags and are kept.
						if (num < 0 || num >= checkedCollision.length || false == checkedCollision[num]) {
							ml_x[f].add(x);
							ml_y[f].add(y);
						}
					} else {
						ml_x[f].add(x);
						ml_y[f].add(y);
					}
				}
				num++;
			}
		}	
		save_GSD(ml_x, ml_y, fname);
		// The lists are emptied after writing.
		for(int f = 0; f < frames; f ++){//loop of frames
			ml_x[f].clear();
			ml_y[f].clear();
		}
	}
	
	/**
	 * Redraws the shown image from MX and the existing collision flags without reading the file or
	 * recomputing collisions. The counts are rebuilt from zero, so switching the blur off restores
	 * raw counts.
	 */
	public void update(){
		if(experiment == null || experiment.getWindow() == null) return;
		int zoom_width = zoom_maxx - zoom_minx + 1;
		int zoom_height = zoom_maxy - zoom_miny + 1;
		FloatProcessor zoom_image = (FloatProcessor)experiment.getProcessor();
		float[] zoom_pixels =(float[]) zoom_image.getPixels();
		// Uses the zoom bounds of the last drawing; after a movie these are the restored visualize
		// bounds, which match this image.
		Arrays.fill(zoom_pixels, 0, zoom_width * zoom_height, (float) 0.0);
		
		// fill array with localizations
		for (int i = 0; i < MX.length; i++) {
			double x = MX[i];
			double y = MY[i];
			int zoomx = ((int) Math.round((x / lattice))) - zoom_minx;
			int zoomy = ((int) Math.round((y / lattice))) - zoom_miny;

			//fill the pixel for the SWAP image
			if (!(zoomx >= 0 && zoomx < zoom_width && zoomy >= 0 && zoomy < zoom_height)) {
				continue;
			}
			int p = zoomx + zoomy * zoom_width;
			if (collision_check) {
				if (false == checkedCollision[i]) {
					zoom_pixels[p] += 1;
				}
			} else {
				zoom_pixels[p] += 1;
			}
		}
		if (gaussian) {
			GaussianBlur gausblur = new GaussianBlur();
			gausblur.blurGaussian(zoom_image, 2.0, 2.0, 0.01);
		}
		experiment.updateAndDraw();
	}


	/**
	 * One refinement step moves each centre to the mean of the localizations within radius of it.
	 * A localization in range of two centres counts for both. A centre with no points keeps its
	 * position and gets no marker. Example: centre (1000, 1000), radius 200, points (1100, 1000)
	 * and (900, 1100) give the new centre (1000, 1050).
	 */
	public void refine_cenroid(double []CX, double []CY, int numC){
		if(numC < 1) return;
		double r2 = radius * radius;
		// The lists are rebuilt on each call, so after measure's five calls they match the final
		// centres used by DFTAnalysis.
		clusters = new ArrayList[numC];//record indexes of the particle with in the distance to a cluster
		double []refined_CX = new double[numC];//new cluster positions
		double []refined_CY = new double[numC];
		for(int i = 0; i < numC; i ++){
			refined_CX[i] = 0.;
			refined_CY[i] = 0.;
			clusters[i] = new ArrayList<Integer>();
		}
		for(int k = 0; k < MX.length; k ++){
			double x = MX[k];
			double y = MY[k];
			for(int i = 0; i < numC; i ++){
				double cenX = CX[i];
				double cenY = CY[i];
				double dx = x - cenX;
				double dy = y - cenY;
				if(dx*dx + dy*dy <= r2){
					clusters[i].add(k);
					refined_CX[i] += x;
					refined_CY[i] += y;
				}
			}
		}
		//update the centroid positions
		PointRoi mulit_proi =  null;
		for(int i = 0; i < numC; i ++){
			int csize = clusters[i].size();
			if(csize > 0){
				CX[i] = refined_CX[i] / csize;
				CY[i] = refined_CY[i] / csize;
				 
				// Markers use unrounded pixel coordinates, the inverse of measure's conversion.
				double zoom_xc = (CX[i] / lattice) - zoom_minx;
				double zoom_yc = (CY[i] / lattice) - zoom_miny;
				if(mulit_proi == null){
					mulit_proi = new PointRoi(zoom_xc, zoom_yc);

				}else{
					
					mulit_proi = mulit_proi.addPoint(zoom_xc, zoom_yc);//new position
	
				}
				IJ.log("Cluster#"+ i + "\tnum" + csize + "\t" + CX[i] + "\t" + CY[i] + "\t\t"+zoom_xc + "\t" + zoom_yc);
			}
		}
		if(mulit_proi != null){
			// Replaces the user's selection with markers for the non-empty clusters only, so
			// marker order can differ from cluster numbering when a centre had no points.
			experiment.deleteRoi();
			experiment.setRoi(mulit_proi);//set a new ROI for the experiment imageplus.
			experiment.updateAndDraw();
		}
	}
	
	
	/**
	 * For each cluster it builds a radial count histogram and an angular histogram normalized to
	 * sum 1. It then takes the first 16 DFT orders of the angular histogram and logs their complex
	 * values, magnitudes and arguments. It can plot the magnitudes and it logs the clusters
	 * greedily reordered by similarity. It needs refine_cenroid to have filled clusters.
	 */
	public void DFTAnalysis(double []CX, double []CY, int numC){
		numC = Math.min(clusters.length, numC);
		if(numC < 1) return;
		// A point exactly at radius lands in the last bin: radius 200 / 20 = 10, so bins 0..10.
		int rbuckets = (int)Math.floor(radius / radius_bucket) + 1;
		int []rhisto = new int[rbuckets];
		// The angle is atan2 + pi, spanning 0..360 degrees; only an angle of exactly 360 reaches
		// the last of the 73 bins when the bin width is 5.
		int abuckets = (int)Math.floor(360. / angle_bucket) + 1;
		double [][]ahisto = new double[numC][abuckets];
		double [][]arplot = new double[numC][abuckets];
		int []nums = new int[numC];//raw number of counts for each cluster
		int []reduced_nums = new int[numC];//reduced number of counts for each cluster
		String st = "xx\tyy";
		for(int j = 0; j < rbuckets; j ++)
			st += ("\t" + j*radius_bucket);
		for(int j = 0; j < abuckets; j ++)
			st += ("\t" + j*angle_bucket);

		IJ.log(st);
		int clustercounter=0;
		double r2 = radius * radius;
		for(clustercounter=0; clustercounter < numC; clustercounter ++){
			int csize = clusters[clustercounter].size();
			// rhisto is one array reset per cluster and logged before the next cluster overwrites
			// it.
			for(int j = 0; j < rbuckets; j ++)
				rhisto[j] = 0;
			for(int j = 0; j < abuckets; j ++){
				ahisto[clustercounter][j] = 0.;
				arplot[clustercounter][j] = 0.;
			}
			nums[clustercounter] = 0;
			reduced_nums[clustercounter] = 0;
			for(int i = 0; i < csize; i++){
				int k = (Integer)clusters[clustercounter].get(i); 
				double dx = MX[k] - CX[clustercounter];
				double dy = MY[k] - CY[clustercounter];
				double dr2 = (dx * dx + dy * dy);
				double dangle = (Math.atan2(dy, dx) +  Math.PI) * 180. / Math.PI;//in degree
				if(dr2 <= r2){
					double r = Math.sqrt(dr2);
					int r0 = (int)Math.floor(r / radius_bucket);
					rhisto[r0] ++;
					// A point at angle 0 counts in the radial histogram but not in the angular
					// histogram, nums or reduced_nums.
					if(dangle > 0){//not equal to 0
						int angle0 = (int)Math.floor(dangle / angle_bucket);
						ahisto[clustercounter][ angle0] ++;
						// reduced_nums counts the angular-histogram points left after collision
						// deletion, and nums counts all of them; plot slice labels show them as
						// "reduced|raw".
						if(false == checkedCollision[k] ) reduced_nums[clustercounter]++;
						nums[clustercounter] ++;
						arplot[clustercounter][angle0] += r;
					}
				}
			}
			double numa = 0.;
			for(int j = 0; j < abuckets; j ++){
				numa += ahisto[clustercounter][j];
			}
			// Normalizing makes histograms comparable across clusters: 40 points give each point a
			// weight of 0.025.
			if(numa > 0.){
				for(int j = 0; j < abuckets; j ++){
					ahisto[clustercounter][j] /= numa;
				}						
			}
			String s = "cluster #" + (clustercounter+1);
			for(int j = 0; j < rbuckets; j ++)
				s += ("\t"+rhisto[j]);
			for(int j = 0; j < abuckets; j ++)
				s += ("\t"+ahisto[clustercounter][j]);
			IJ.log(s);
		}

		IJ.log("------complex number of DFT------");
		Complex [][]dft_results = new Complex[numC][];//angular histogram of DFT analysis
		for(int ic = 0; ic < numC; ic ++){
			// Order k is the strength of a pattern that repeats k times around the circle, e.g. k
			// = 4 for fourfold symmetry.
			dft_results[ic] = computeDft(ahisto[ic], 16);
			String s = "cluster #" + (ic+1);
			for(int j = 0; j < dft_results[ic].length; j ++)
				s += ("\t"+dft_results[ic][j].getImaginary() + "\t" +dft_results[ic][j].getReal()+",");
			IJ.log(s);
		}

		IJ.log("------absolute------");
		// Every row has the same length because each histogram has abuckets bins.
		int dft_len = dft_results[0].length;
		double [][]abs_dft = new double[numC][dft_len];//absolute of DFT analysis		
		double []sum_abs_dft = new double[dft_len];//sum absolute of DFT analysis
		for(int j = 0; j < dft_len; j ++){
			sum_abs_dft[j] = 0.;
		}
		for(int ic = 0; ic < numC; ic ++){
			String s = "cluster #" + (ic+1);
			for(int j = 0; j < dft_len; j ++){
				double abs = abs_dft[ic][j] = dft_results[ic][j].abs();
				sum_abs_dft[j] += abs;
				s += ("\t"+abs);
			}
			IJ.log(s);
		}
		if(plotting){
			double []xaxis = new double[dft_len];//xaxis of plot
			for(int j = 0; j < dft_len; j ++){
				xaxis[j] = j;
			}
			int plot_width = 600;
			int plot_height = 300;
			ImageStack plot_stack = new ImageStack(plot_width, plot_height);
			// Order 0 is left out of the plots; for a normalized histogram it is the mean, 1/73
			// with 73 bins.
			double [] sub_xaxis = Arrays.copyOfRange(xaxis, 1, dft_len);
			for(int ic = 0; ic < numC; ic ++){
				Plot plot = new Plot("DFT of Angle Histogram", "Order of Angular Phase","DFT value",sub_xaxis,Arrays.copyOfRange(abs_dft[ic], 1, dft_len));
				plot.setSize(plot_width, plot_height);
				plot_stack.addSlice("Cluster #" + (ic+1) +":"+reduced_nums[ic] +"|" +nums[ic], plot.getProcessor());
			}
			Plot plot = new Plot("DFT of Angle Histogram", "Order of Angular Phase","DFT value",sub_xaxis,Arrays.copyOfRange(sum_abs_dft, 1, dft_len));
			plot.setSize(plot_width, plot_height);
			plot_stack.addSlice("sum of clusters", plot.getProcessor());
			ImagePlus plot_ip = new ImagePlus("Plot of DFT analysis", plot_stack);
			plot_ip.show();
		}

		IJ.log("------argument------");
		for(int ic = 0; ic < numC; ic ++){
			String s = "cluster #" + (ic+1);
			for(int j = 0; j < dft_results[ic].length; j ++)
				s += ("\t"+dft_results[ic][j].getArgument());
			IJ.log(s);
		}
		
		// Greedy ordering: for each row j, the later row with the smallest getSimilarity distance
		// is swapped into position j + 1, and index_sort records the original cluster numbers.
		// Only abs_dft rows move; nums and reduced_nums keep the original order in the logs below.
		// Example: distances A-B 5 and A-C 2 put C right after A.
		double[] abs_dft_sort = new double[dft_len];//swap buffer for reordering rows
		int[] index_sort = new int[numC];//original cluster index of each sorted row
		for(int j = 0; j < numC; j ++) index_sort[j] = j;
		for(int j = 0; j < numC; j ++){
			double minsum = -1;
			int min_k = j + 1;
			int nextj = min_k;
			//find the minimum difference index k
			for(int k = min_k; k < numC; k ++){
				double sum = getSimilarity(abs_dft[j], abs_dft[k]);
				if(minsum < 0 || minsum > sum){
					min_k = k;
					minsum = sum;
				}
			}
			// No swap is needed when the closest row is already next.
			if(min_k > nextj){
				copyto(abs_dft_sort, abs_dft[nextj]);
				copyto(abs_dft[nextj], abs_dft[min_k]);
				copyto(abs_dft[min_k], abs_dft_sort);
				int t = index_sort[nextj];
				index_sort[nextj] = index_sort[min_k];
				index_sort[min_k] = t;
			}
		}
		//sorted
		IJ.log("------sorting absolute------");
		for(int ic = 0; ic < numC; ic ++){
			String s = "cluster #" + (index_sort[ic] + 1);
			for(int j = 0; j < dft_len; j ++){
				s += ("\t"+abs_dft[ic][j]);
			}
			IJ.log(s);
		}
		
		IJ.log("------counting GSD among single cluster------");
		for(int ic = 0; ic < numC; ic ++){
			String s = "cluster #" + (ic + 1) +":\t" + nums[ic];
			IJ.log(s);
		}
		IJ.log("------counting GSD after collision deletion for each cluster------");
		for(int ic = 0; ic < numC; ic ++){
			String s = "cluster #" + (ic + 1) + ":\t" + reduced_nums[ic];
			IJ.log(s);
		}
	}
	
	/**
	 * Copies the first a.length values of b into a, so b must be at least that long.
	 */
	public static void copyto(double []a, double []b){
		int len = a.length;
		for(int i = 0; i < len; i ++)
			a[i] = b[i];
		
	}

	/**
	 * L1 distance over orders 1 and up, with length taken from a; smaller means more alike.
	 */
	public static double getSimilarity(double []a, double []b){//exclude zeroth order
		int len = a.length;
		double sum = 0;
		for(int i = 1; i < len; i ++)
			sum += Math.abs(a[i] - b[i]);
		return sum;
	
	}
	
	/**
	 * Returns X_k = (1/n) * sum of f_t * exp(-2 pi i t k / n) for k below subnum, capped at n. A
	 * constant input of 1/73 over 73 bins gives X_0 = 1/73 and the others near 0.
	 */
	public Complex[] computeDft(double[] inreal, int subnum) {
		int n = inreal.length;
		if(subnum > n) subnum = n;
		Complex[] output = new Complex[subnum];
		for (int k = 0; k < subnum; k++) {  // For each output element
			double sumreal = 0;
			double sumimag = 0;
			int nm = 0;
			for (int t = 0; t < n; t++) {  // For each input element
				double f = inreal[t];
				double arg = 2 * Math.PI * t * k / n;
				sumreal +=  f * Math.cos(arg);
				sumimag += -f * Math.sin(arg);
				nm ++;
			}
			// nm always equals n, so each coefficient is divided by the input length.
			output[k] = new Complex(sumreal/nm, sumimag/nm);
		}
		return  output;
	}
	
	/**
	 * Bins the points into square buckets of super_lattice nm, measured from the data's minimum
	 * corner. Each bucket also receives copies of neighbouring points that lie within
	 * collision_radius of its border, so collision() only has to compare points inside one bucket.
	 * It resets checkedCollision and returns {minx, maxx, miny, maxy}, all 0 when there are no
	 * points.
	 */
	public double[] loadBucketList(double[] pointsX, double[] pointsY, int num_points) {
		checkedCollision = new boolean[num_points];
		// The min/max scan seeds from point 0 and starts the loop at 1; an empty input gives a 1
		// by 1 grid with no points.
		double minx = num_points > 0 ? pointsX[0] : 0;
		double maxx = minx;
		double miny = num_points > 0 ? pointsY[0] : 0;
		double maxy = miny;
		for (int i = 1; i < num_points; ++i) {
			double x = pointsX[i];
			double y = pointsY[i];
			checkedCollision[i] = false;
			if (x < minx)
				minx = x;
			else if (x > maxx)
				maxx = x;
			if (y < miny)
				miny = y;
			else if (y > maxy)
				maxy = y;
		}
		IJ.log("range of ROI \t" + minx + " \t" + miny + " \t" + maxx + " \t" + maxy);
		double super_width = maxx - minx;
		double super_height = maxy - miny;
		// Example: extent 950 nm with super_lattice 100 gives 10 columns, and the point at maxx
		// falls in column 9.
		N_super_width = (int) (Math.floor(super_width / super_lattice)) + 1;
		N_super_height = (int) (Math.floor(super_height / super_lattice)) + 1;
		IJ.log("N_super_width=" + N_super_width + " \tN_super_height="
				+ N_super_height);
		int num_lists = N_super_width * N_super_height;
		sub_lists = new ArrayList[num_lists];
		for (int i = 0; i < num_lists; i++)
			sub_lists[i] = new ArrayList<MyPoint>();
		// Inside a bucket, the band within collision_radius of each edge is the zone whose points
		// are copied to the neighbouring bucket across that edge.
		double lattice_radius = super_lattice - collision_radius;
		for (int i = 0; i < num_points; ++i) {
			double xa = pointsX[i];
			double ya = pointsY[i];
			double x = xa - minx;
			double y = ya - miny;
			int ix = (int) Math.floor(x / super_lattice);
			int iy = (int) Math.floor(y / super_lattice);
			if ((ix >= 0 && ix < N_super_width) && (iy >= 0 && iy < N_super_height)) {
				MyPoint point = new MyPoint(xa, ya, i, false);
				sub_lists[ix + iy * N_super_width].add(point);
// Points near the border of a bucket are also added to the neighbouring buckets.
				double xoff = ix * super_lattice;
				double yoff = iy * super_lattice;
				double xlow = xoff + collision_radius;
				double xhigh = xoff + lattice_radius;
				double ylow = yoff + collision_radius;
				double yhigh = yoff + lattice_radius;
				// Area codes: 1 is the corner at lower x and lower y, 2 the lower-y edge, 3 the
				// corner at higher x and lower y, 4 the higher-x edge, 5 the higher corner, 6 the
				// higher-y edge, 7 the corner at lower x and higher y, 8 the lower-x edge; 0 is
				// the interior and is not copied.
				int area = 0;

				// Determine if the point is in the collision radius area
				// which would have to be added into the surrounding list.
				if (y <= ylow) {
					if (x <= xlow)
						area = 1;
					else if (x < xhigh)
						area = 2;
					else
						area = 3;
				} else if (y < yhigh) {
					if (x >= xhigh)
						area = 4;
					else if (x <= xlow)
						area = 8;
				} else {
					if (x >= xhigh)
						area = 5;
					else if (x > xlow)
						area = 6;
					else
						area = 7;
				}

				// Add the point to additional list if within collision area.
				if (area == 1) {
					int[] neighbourX = { -1, 0, -1 };
					int[] neighbourY = { -1, -1, 0 };
					for (int k = 0; k < 3; k++) {
						int ax = ix + neighbourX[k];
						int ay = iy + neighbourY[k];
						// Neighbours for area 1 all have lower indexes, so only the zero bound
						// needs checking; the same reasoning applies to the single-direction
						// checks in the other areas.
						if (ax >= 0 && ay >= 0) {
							sub_lists[ax + ay * N_super_width].add(point);
						}
					}
				} else if (area == 2) {
					int ax = ix;
					int ay = iy - 1;
					if (ay >= 0)
						sub_lists[ax + ay * N_super_width].add(point);
				} else if (area == 3) {
					int[] neighbourX = { 0, 1, 1 };
					int[] neighbourY = { -1, -1, 0 };
					for (int k = 0; k < 3; k++) {
						int ax = ix + neighbourX[k];
						int ay = iy + neighbourY[k];
						if (ax >= 0 && ax < N_super_width && ay >= 0
								&& ay < N_super_height) {
							sub_lists[ax + ay * N_super_width].add(point);
						}
					}

				} else if (area == 4) {
					int ax = ix + 1;
					int ay = iy;
					if (ax < N_super_width)
						sub_lists[ax + ay * N_super_width].add(point);
				} else if (area == 5) {
					int[] neighbourX = { 1, 1, 0 };
					int[] neighbourY = { 0, 1, 1 };
					for (int k = 0; k < 3; k++) {
						int ax = ix + neighbourX[k];
						int ay = iy + neighbourY[k];
						if (ax < N_super_width && ay < N_super_height) {
							sub_lists[ax + ay * N_super_width].add(point);
						}
					}

				} else if (area == 6) {
					int ax = ix;
					int ay = iy + 1;
					if (ay < N_super_height)
						sub_lists[ax + ay * N_super_width].add(point);
				} else if (area == 7) {
					int[] neighbourX = { 0, -1, -1 };
					int[] neighbourY = { 1, 1, 0 };
					for (int k = 0; k < 3; k++) {
						int ax = ix + neighbourX[k];
						int ay = iy + neighbourY[k];
						if (ax >= 0 && ax < N_super_width && ay >= 0
								&& ay < N_super_height) {
							sub_lists[ax + ay * N_super_width].add(point);
						}
					}

				} else if (area == 8) {
					int ax = ix - 1;
					int ay = iy;
					if (ax >= 0)
						sub_lists[ax + ay * N_super_width].add(point);
				}

			}
		}
		double []range_xy = {minx, maxx, miny, maxy};
		return range_xy;
	}


	/**
	 * Flags near-duplicates bucket by bucket and returns how many localizations remain unflagged.
	 * Lists are filled in increasing index order, so a point is flagged when some earlier point in
	 * the same list is closer than collision_radius. Of each colliding pair the higher index is
	 * dropped, e.g. A(0,0) and B(5,0) with radius 10 leave A and return 1.
	 */
	public int collision() {
		int num_points = checkedCollision.length;
		int sub_collisions = 0;
		double r2 = collision_radius * collision_radius;
		int num_lists = sub_lists.length;
		for (int k = 0; k < num_lists; k++) {
			ArrayList<MyPoint> aList = sub_lists[k];
			int n = aList.size();
			for (int i = n - 1; i > 0; i--) {
				MyPoint p1 = aList.get(i);
				boolean checked1 = p1.iChecked;
				for (int j = i - 1; j >= 0; j--) {
					MyPoint p2 = aList.get(j);
					double dx = p1.x - p2.x;
					double dy = p1.y - p2.y;
					// The comparison is strict and ignores whether p2 is already flagged: at a
					// distance of exactly collision_radius nothing is flagged, and in a chain
					// A-B-C both B and C are flagged even if C is far from A.
					if ((dx * dx + dy * dy) < r2) {
						if (!checked1) {
							p1.iChecked = true;
							break;
						}
					}
				}
				int id = p1.ID;
				if (!checkedCollision[id] && p1.iChecked)
					checkedCollision[id] = true;
			}
		}
		// count the points that survive collision deletion
		for (int i = 0; i < num_points; ++i)
			if (!checkedCollision[i]) {
				sub_collisions++;
			}

		return sub_collisions;
	}

	/**
	 * Converts the pixel-space point selection back to nm, refines the centres five times, then
	 * runs the DFT analysis. Example: marker x 23.0 with zoom_minx 100 at lattice 10 becomes 1230
	 * nm.
	 */
	public void measure(){
		if(experiment == null) return;
		if(experiment.getWindow() == null){
			JOptionPane.showMessageDialog(this, "The image window has been closed by user, please visualize again");
			return;
		}
		sel = experiment.getRoi();
		// Only a multipoint selection names cluster centres. The multipoint tool is set after
		// visualizing for that reason.
		if(!(sel instanceof PointRoi)){
			JOptionPane.showMessageDialog(this, "must have a points selection");
			return;
		}
		PointRoi pr = (PointRoi)sel;
		FloatPolygon fp = pr.getFloatPolygon();
		int selN = fp.npoints;
		IJ.log("num roi:"+selN);
		double []SX = new double[selN];
		double []SY = new double[selN];
		for(int i = 0; i < selN; i ++){
			SX[i] = lattice * (fp.xpoints[i] + zoom_minx);
			SY[i] = lattice * (fp.ypoints[i] + zoom_miny);
		}
		for(int i = 0; i < 5; i++){//iterations for refining the cluster centroids
			refine_cenroid(SX, SY, selN);
		}
		// DFTAnalysis caps the cluster count at clusters.length, the size refine_cenroid
		// allocated.
		DFTAnalysis(SX, SY, selN);
	}
	
	private void AnalysisMask(){
		
	}
	

	/**
	 * Each button is tested in its own if, so a single event runs only the branch of its source.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if(source == jButtonChooseFile ){
	        int retval = filechooser.showOpenDialog(this);
	        if ( retval == JFileChooser.APPROVE_OPTION) {
	        	jTextFieldFnames.setText(filechooser.getSelectedFile().getAbsolutePath());
			}
		}	
		if(source == jButtonOpenFile ){
			// New settings are validated first and copied into the fields only after readbinary
			// succeeds, so a failed read keeps the previous settings.
			centroid_name = jTextFieldFnames.getText();
			double set_super_lattice = ((Number)super_lattice_text.getValue()).doubleValue();
			double set_collision_radius = ((Number)collision_radius_text.getValue()).doubleValue();
			double set_lattice = ((Number)lattice_text.getValue()).doubleValue();

			int set_start_frame = ((Number)start_frame_text.getValue()).intValue();
			int set_end_frame = ((Number)end_frame_text.getValue()).intValue();
			int set_rect_minx = ((Number)rect_minx_text.getValue()).intValue();
			int set_rect_miny = ((Number)rect_miny_text.getValue()).intValue();

			int set_rect_maxx = ((Number)rect_maxx_text.getValue()).intValue();
			int set_rect_maxy = ((Number)rect_maxy_text.getValue()).intValue();
			if(set_collision_radius < 0){
				JOptionPane.showMessageDialog(this, "collision radius must be larger than 0");
				return;
			}
			// Needing super_lattice >= 2 * collision_radius keeps xlow <= xhigh in loadBucketList,
			// so the two border bands of a bucket do not overlap.
			if(set_super_lattice < 2 * set_collision_radius){
				JOptionPane.showMessageDialog(this, "super lattice must be larger than 2X collision radius");
				return;
			}
			if(set_lattice <= 0){
				JOptionPane.showMessageDialog(this, "pixel size of zoom plot must be larger than 0");
				return;
			}
			if(readbinary()){
				gaussian = gaussianblurCheckBox.isSelected();
				collision_check = collisionCheckBox.isSelected();
				lattice = set_lattice;
				super_lattice = set_super_lattice;
				collision_radius = set_collision_radius;
				start_frame = set_start_frame;
				end_frame = set_end_frame;
				rect_minx = set_rect_minx;
				rect_miny = set_rect_miny;
				rect_maxx = set_rect_maxx;
				rect_maxy = set_rect_maxy;
				IJ.log("lattic="+lattice);
				IJ.log("File name:"+centroid_name);
				IJ.log("supper lattice="+super_lattice+" \tcollision radius="+collision_radius);
				IJ.log("frame start: "+start_frame +", end:"+ end_frame);
				IJ.log("drawing range X: "+rect_minx +" <> "+ rect_maxx);
				IJ.log("drawing range Y: "+rect_miny +" <> "+ rect_maxy);
				visualize();
				// Switches ImageJ to the multipoint tool so the next selection can name cluster
				// centres for measure.
				IJ.setTool("multipoint");
			}
		}
		if(source == jButtonCreateMovie ){
			centroid_name = jTextFieldFnames.getText();
			double set_super_lattice = ((Number)super_lattice_text.getValue()).doubleValue();
			double set_collision_radius = ((Number)collision_radius_text.getValue()).doubleValue();
			double set_lattice = ((Number)lattice_text.getValue()).doubleValue();

			int set_start_frame = ((Number)start_frame_text.getValue()).intValue();
			int set_end_frame = ((Number)end_frame_text.getValue()).intValue();
			int set_rect_minx = ((Number)rect_minx_text.getValue()).intValue();
			int set_rect_miny = ((Number)rect_miny_text.getValue()).intValue();

			int set_rect_maxx = ((Number)rect_maxx_text.getValue()).intValue();
			int set_rect_maxy = ((Number)rect_maxy_text.getValue()).intValue();
			if(set_collision_radius < 0){
				JOptionPane.showMessageDialog(this, "collision radius must be larger than 0");
				return;
			}
			if(set_super_lattice < 2 * set_collision_radius){
				JOptionPane.showMessageDialog(this, "super lattice must be larger than 2X collision radius");
				return;
			}
			if(set_lattice <= 0){
				JOptionPane.showMessageDialog(this, "pixel size of zoom plot must be larger than 0");
				return;
			}
			// The dialog is shown before the file is read, so a cancel changes nothing.
			if(!showCreateMoiveDialog())
				return;
			if(slide_window_size < 0){
				JOptionPane.showMessageDialog(this, "sliding window size must be larger than 0");
				return;
			}			
			if(slide_window_steps <= 0){
				JOptionPane.showMessageDialog(this, "sliding window steps must be larger than 0");
				return;
			}
			// Disabled before reading; they come back in the else branch or when the worker ends.
			jButtonCreateMovie.setEnabled(false);
			jButtonOpenFile.setEnabled(false);
			if(readbinary()){
				gaussian = gaussianblurCheckBox.isSelected();
				collision_check = collisionCheckBox.isSelected();
				lattice = set_lattice;
				super_lattice = set_super_lattice;
				collision_radius = set_collision_radius;
				start_frame = set_start_frame;
				end_frame = set_end_frame;
				rect_minx = set_rect_minx;
				rect_miny = set_rect_miny;
				rect_maxx = set_rect_maxx;
				rect_maxy = set_rect_maxy;
				IJ.log("lattic="+lattice);
				IJ.log("File name:"+centroid_name);
				IJ.log("supper lattice="+super_lattice+" \tcollision radius="+collision_radius);
				IJ.log("frame start: "+start_frame +", end:"+ end_frame);
				IJ.log("drawing range X: "+rect_minx +" <> "+ rect_maxx);
				IJ.log("drawing range Y: "+rect_miny +" <> "+ rect_maxy);
				IJ.log("sliding window size=" + slide_window_size);
				IJ.log("sliding window step=" + slide_window_steps);
				
				// build the movie off the event thread, then re-enable the buttons on it. The movie
				// reuses MX, MY, the collision flags and the zoom bounds, so the controls that read
				// them are off meanwhile, and the visualized image gets them back afterwards.
				jButtonMeasure.setEnabled(false);
				jButtonExportROI.setEnabled(false);
				gaussianblurCheckBox.setEnabled(false);
				collisionCheckBox.setEnabled(false);
				// References captured before the worker replaces these fields, restored once the
				// movie is done.
				final double[] keepMX = MX, keepMY = MY;
				final boolean[] keepChecked = checkedCollision;
				final int[] keepZoom = {zoom_minx, zoom_miny, zoom_maxx, zoom_maxy};
				final Thread worker = new Thread() {
					public void run() {
                      // Catching here lets the restore and the re-enabling run even when
                      // create_movie throws.
                      try {
                    	  create_movie();
                      } catch (Exception ex) {
                    	  IJ.log(ex.toString());
                      }
                      MX = keepMX; MY = keepMY; checkedCollision = keepChecked;
                      zoom_minx = keepZoom[0]; zoom_miny = keepZoom[1]; zoom_maxx = keepZoom[2]; zoom_maxy = keepZoom[3];
                      // Re-enabling is posted to the event thread because Swing components are
                      // updated there.
                      SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
	                      jButtonCreateMovie.setEnabled( true );
	                      jButtonOpenFile.setEnabled( true );
	                      jButtonMeasure.setEnabled(true);
	                      jButtonExportROI.setEnabled(true);
	                      gaussianblurCheckBox.setEnabled(true);
	                      collisionCheckBox.setEnabled(true);
						}
                      });
					}
				};
				worker.start();
				
			}else{
				jButtonCreateMovie.setEnabled( true );
				jButtonOpenFile.setEnabled( true );
			}
		}
		if(source == jButtonMeasure ){
			double set_radius = ((Number)radius_text.getValue()).doubleValue();
			if(set_radius < 0){
				JOptionPane.showMessageDialog(this, "counting radius must be larger than 0");
				return;
			}
			if(experiment == null ){
				JOptionPane.showMessageDialog(this, "visulize and make point seletion of interesting clusters firstly...");
				return;
			}		
			plotting = plottingCheckBox.isSelected();
			radius = set_radius;

			IJ.log("radius="+radius);
			measure();
		}
		if(source == jButtonExportROI ){
			save_ROI();
		}
		if(source == jButtonAnalysisMask ){
		}
	}
	
	/**
	 * The blur and collision boxes redraw the shown image at once through update. The auto-size
	 * box only toggles the range fields, and its effect shows at the next visualize.
	 */
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getItemSelectable();

		if (source == gaussianblurCheckBox) {
			gaussian = gaussianblurCheckBox.isSelected();
			update();
		}
		if (source == collisionCheckBox) {
			collision_check = collisionCheckBox.isSelected();
			update();
		}
		if (source == autoSizeCheckBox) {
			auto_Size = autoSizeCheckBox.isSelected();
			boolean is_enable = !auto_Size;
			rect_minx_text.setEnabled(is_enable);
			rect_miny_text.setEnabled(is_enable);
			rect_maxx_text.setEnabled(is_enable);
			rect_maxy_text.setEnabled(is_enable);
		}
	}

	/**
	 * Immutable complex number whose NaN and infinity state is fixed at construction.
	 */
	public class Complex {
	    /**
	     * The imaginary part of this Complex.
	     */
	    private final double imaginary;

	    /**
	     * The real part of this Complex.
	     */
	    private final double real;

	    /**
	     * Record whether this Complex is equal to NaN.
	     */
	    private final transient boolean isNaN;

	    /**
	     * Record whether this Complex is infinite.
	     */
	    private final transient boolean isInfinite;
	    /**
	     * Create a complex number given only the real part.
	     *
	     * @param real Real part.
	     */
	    public Complex(double real) {
	        this(real, 0.0);
	    }

	    /**
	     * Create a complex number given the real and imaginary parts.
	     *
	     * @param real Real part.
	     * @param imaginary Imaginary part.
	     */
	    public Complex(double real, double imaginary) {
	        this.real = real;
	        this.imaginary = imaginary;

	        isNaN = Double.isNaN(real) || Double.isNaN(imaginary);
	        isInfinite = !isNaN &&
	            (Double.isInfinite(real) || Double.isInfinite(imaginary));
	    }
	    /**
	     * Scales by the larger component, |z| = |b| * sqrt(1 + (a/b)^2), so a^2 + b^2 is not
	     * formed directly; (3, 4) gives q = 0.75 and 4 * sqrt(1.5625) = 5.
	     */
	    public double abs() {
	        if (isNaN) {
	            return Double.NaN;
	        }
	        if (isInfinite()) {
	            return Double.POSITIVE_INFINITY;
	        }
	        if (Math.abs(real) < Math.abs(imaginary)) {
	            if (imaginary == 0.0) {
	                return Math.abs(real);
	            }
	            double q = real / imaginary;
	            return Math.abs(imaginary) * Math.sqrt(1 + q * q);
	        } else {
	            if (real == 0.0) {
	                return Math.abs(imaginary);
	            }
	            double q = imaginary / real;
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
	     * Angle in radians from -pi to pi, as Math.atan2 returns.
	     */
	    public double getArgument() {
	        return Math.atan2(getImaginary(), getReal());
	    }
	    /**
	     * Check whether either real or imaginary part is infinite.<br>
	     * If either real or imaginary part is NaN
	     * and neither are infinite, returns false.
	     *
	     * @return true if either real or imaginary part is infinite.
	     */
	    public boolean isInfinite() {
	        return isInfinite;
	    }
	}	
}
