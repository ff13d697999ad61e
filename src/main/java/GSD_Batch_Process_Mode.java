import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.plugin.PlugIn;
import ij.text.TextWindow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GSD_Batch_Process_Mode implements PlugIn 
{
	String fpath="MacroBatchGSDTemplate.ijm";
	
	private double lambda=580;
	private double NA=1.33;
	public double lattice=100; 
	
    /**
      * process control for Drift Correction
      */
	private double sigma_PSF = 1.0; // pixels	
    /** PSF width in x,y(pixel)*/
    private int kernel_w=11;
    /** the factor to zoom-in the resolution */
    private int vector_zoom=20;
    
	////////The following are for GSD Localization///////////
	/**
	  * process control for Localization
	  */
		
	/**Drift correction method */
    private int calc_method=0;
    /** low amplitude threshold */
    private double int_threshold=100;
    /** Localization accuracy limit in nm */
    private double localization_accuracy=0.0;
    
    /**method for fiting:Maximum likelihood or Minimum Error*/
    private boolean method_on=true;
    /**using GPU for calculation or not */
    private boolean gpu_on=false;
    /**correcting sigma for PSF or not */
    private boolean correct_sigma=false;
    /**catching radius*/
    private double catch_radius=100;
    
	String[] method_items = {"Fast(Minmum Error)","Moderate(Gaussian Fit)","Slow(Maximum Likelihood)"};
	
	String method;
	
		
	String inputFolder;
	String outputFolder;
	
	
	public void run(String arg) 
	{
		if(showDialog())
			runmacro();
	}
	
	/**
	 * According to the parameters from dialog, it creates the text of the Macro
	 * for batch process, displays it in a window and runs it
	 */
	void runmacro()
	{
	 	// Each folder path gets a trailing separator of the platform inside the quotes, so the
	 	// template sees input and output as folder prefixes ready to have file names appended.
	 	String filepathString=String.format("input = \"%s%s\";\r\noutput = \"%s%s\";\r\n", inputFolder,File.separator,outputFolder,File.separator);
	 	// Doubles every backslash so the macro string literal keeps them; for example C:\data
	 	// becomes C:\\data\\. replaceAll needs four backslashes in the pattern to match one.
	 	filepathString=filepathString.replaceAll("\\\\", "\\\\\\\\");
	 	
	 	IJ.log("filepath String:"+filepathString);
	 	
	 	// If the template can't be read, getText gives an empty string, and the macro is then only
	 	// the two path lines.
	 	String macrotext=getText(fpath);
	 	macrotext=filepathString+macrotext;
	 	
	 	// The closing quote, parenthesis and semicolon end the run() call, so step1 is a complete
	 	// macro statement once prefixed.
	 	String paras1=String.format("emission=%.2f useful=%.2f pixel=%.2f psf=%d zoom-in=%d choose=[%s]\");\r\n", 
	 			lambda,NA,lattice,kernel_w,vector_zoom,method);
		// infname and beadpsf_title are left as macro variables, not Java values; the quotes break
		// out of the option string so the template fills them in at run time.
		final String step1="run(\"Drift Correction for GSD\", \"only=[\"+infname+\"] simulation=[\"+beadpsf_title+\"] "
		      +paras1;

		
		// nslice is also spliced in as a macro variable, so the slice limit comes from the
		// template, not from this dialog.
		String paras2=String.format("emission=%.2f useful=%.2f pixel=%.2f sigma=%.2f zoom-in=%d catching=%.2f limit=\"+nslice+\" low=%.2f accuracy=%.2f",
				lambda,NA,lattice,sigma_PSF,vector_zoom,catch_radius,
				int_threshold,localization_accuracy);
		
	    // Starts with a space so the optional keywords stay apart from the last numeric option in
	    // paras2.
	    String post_process = " ";
		if (method_on == true) post_process += "maximum ";
		if (gpu_on == true) post_process += "using ";
		if (correct_sigma == true) post_process += "correcting ";
		// outfname is a macro variable; this text closes the option string and the run() call of
		// step2.
		post_process += "output=[\"+outfname+\"]\");";
		
		final String step2=
			"run(\"GSD Localization\", \"single=[\"+infname+\"] drift=[Bead Fiducial Table] ch1 "
		        +paras2
		        +post_process;
		
		final String cmd=step1+step2;
		IJ.log(cmd);
		
		// The template must contain the markers RUNCOMMAND1 and RUNCOMMAND2. The replacements are
		// also regexes, so a "$" or backslash in step1 or step2 would be read as a group reference
		// or escape.
		macrotext=macrotext.replaceAll("RUNCOMMAND1", step1);
		macrotext=macrotext.replaceAll("RUNCOMMAND2", step2);
		
		// Shows the full generated macro before it runs, so the exact commands can be checked.
		new TextWindow("Marco Commands For GSD Batch Processing",macrotext, 450,450);
		IJ.runMacro(macrotext,"This is the argument");
	}
	 /**
	  * Get the text of macro from a file in jar
	  * @param path resource path relative to this class
	  * @return the text of the file, or an empty string if it can't be read
	  */
	 String getText(final String path) 
	{
	 	 String text="";
	 	 try
	     {
	 		 // The path is relative to this class's package because it does not start with "/".
	 		 InputStream is = getClass().getResourceAsStream(path);	
	         if (is == null) 
		     {
		         IJ.showMessage("File IO Expection", "File not found in JAR at " + path);
		         return "";
		     }
	    	 
		     // Uses the platform default charset to decode the template.
		     InputStreamReader isr = new InputStreamReader(is);
		     StringBuffer sb = new StringBuffer();
		     char []b = new char[8192];
		     int n;
		     // Read a block. Return is the number of characters read, or -1 if the end of the stream has been reached"
		     while ((n = isr.read(b)) > 0) 
		     {
		         sb.append(b, 0, n);
		     }
		     isr.close();
		     text = sb.toString();
    	 }
		 catch (IOException e) 
		 {
    		 String msg = e.getMessage();
    		  // Some IOExceptions carry no message, so the exception's own text is shown instead.
    		  if (msg == null || msg.equals(""))
    	          msg = "" + e;
    		  IJ.showMessage("File IO Expection", msg);
		 }
    	 
            return text;
	}
	 
	 /**
	  * Get the index of the item in items
	  * @param items
	  * @param len: the number of items
	  * @param item
	  * @return the index, or -1 if not found
	  */
	 int indexof(final String[] items,final int len,final String item)
	 {
		 int index=-1;
		 for(int i=0;i<len;i++)
		 {
			 // item must be non-null, or equals throws.
			 if(item.equals(items[i]))
			 {
				 index=i;
				 break;
			 }		 
		 }
		 return index;
	 }
	 
	boolean showDialog()
	{
		final GenericDialogPlus gd = new GenericDialogPlus("Batch Process for GSD Localization");
		
		gd.addDirectoryField("input Folder:", ""	, 50);
		gd.addDirectoryField("output Folder:", ""	, 50);
			
		gd.addNumericField("emission wavelength in nm", lambda, 0);
		gd.addNumericField("useful NA of lens", NA, 2);
	    gd.addNumericField("pixel lattice in nm:", lattice, 1);

	    gd.addMessage("------process control for Drift Correction------");
	    gd.addNumericField("PSF width in pixel:", kernel_w, 0);
	    gd.addNumericField("sigma of PSF in pixel(0.5-1.5):", sigma_PSF, 1);
	    gd.addNumericField("Zoom-in factor in super resolved image:", vector_zoom, 0);
	    gd.addRadioButtonGroup("choose a method", method_items, 3, 1, method_items[calc_method]); 
	    
	    gd.addMessage("------process control for Localization------");
	    gd.addNumericField("catching radius:", catch_radius, 0);
	    gd.addNumericField("low amplitude threshold:", int_threshold, 0);
	    gd.addNumericField("accuracy limit of localization(nm):", localization_accuracy, 0);
	    gd.addMessage("choose a method: Maximum likelihood/Minimum Error");
	    gd.addCheckbox("Maximum likelihood?", method_on);
	    gd.addCheckbox("using GPU?", gpu_on);
	    gd.addCheckbox("correcting sigma?", correct_sigma);
		
		
		gd.showDialog();
		if (gd.wasCanceled()) return false;
		
	    // Values must be read in the same order the fields were added, since GenericDialogPlus
	    // returns them in sequence.
	    inputFolder=gd.getNextString();
	    outputFolder=gd.getNextString();
	    
	    IJ.log("input Folder="+inputFolder);
	    IJ.log("output Folder="+outputFolder);
	    
	    // Returning false here stops before the numeric fields are read; nothing further is stored
	    // from this dialog.
	    final File infolder=new File(inputFolder);
	    if(!infolder.exists())
	    {
	    	IJ.showMessage("Drift Correction", "The input Folder doesn't exist:"+inputFolder);
	    	return false;
	    }
	    
	    final File outfolder=new File(outputFolder);
	    if(!outfolder.exists())
	    {
	    	IJ.showMessage("Drift Correction", "The output Folder doesn't exist:"+outputFolder);
	    	return false;
	    }

		lambda=gd.getNextNumber();
		NA=gd.getNextNumber();
	    lattice=gd.getNextNumber();
	    IJ.log("lambda="+lambda);
	    IJ.log("NA="+NA);
	    IJ.log("lattice="+lattice);
	    
	    
	    
	    kernel_w=(int)gd.getNextNumber();
	    // Only evenness is checked; a negative odd width passes.
	    if(0==kernel_w%2)
	    {
	    	IJ.showMessage("Drift Correction", "The PSF width is not valid, which must be odd and smaller than imported Bead PSF width");
	    	return false;
	    }
	    
	    sigma_PSF=gd.getNextNumber();
	    if(sigma_PSF<0.5 || sigma_PSF>1.5)
	    {
	    	IJ.showMessage("Drift Correction", "sigma of PSF must be between 0.5 and 1.5");
	    	return false;
	    }
	    
	    IJ.log("sigma_PSF="+sigma_PSF);
	    
	    vector_zoom=(int)gd.getNextNumber();    
	    IJ.log("vector_zoom="+vector_zoom);
	    
	    method=gd.getNextRadioButton();
	    IJ.log("method="+method);
	    calc_method=indexof(method_items, 3, method);
	    
	    // indexof gives -1 if the radio label is not in method_items, so this catches that case.
	    if(calc_method<0 || calc_method>2)
	    {
	    	IJ.showMessage("Drift Correction", "The choosen mothod is not valid:"+method);
	    	return false;
	    }
	    
	    catch_radius=gd.getNextNumber();
	    IJ.log("catch_radius="+catch_radius);
	    
	    int_threshold=gd.getNextNumber();
	    IJ.log("int_threshold="+int_threshold);
	    
	    localization_accuracy=gd.getNextNumber();	
	    // A negative value is refused, as GSD Localization refuses it.
	    if(localization_accuracy<0)
	    {
	    	IJ.showMessage("GSD Localization", "Localization accuracy must be larger than 0");	    	
	    	return false;
	    }
	    IJ.log("localization_accuracy="+localization_accuracy);
	    
	    method_on=gd.getNextBoolean();	    
	    IJ.log("method_on="+method_on);
	    
	    gpu_on=gd.getNextBoolean();	    
	    IJ.log("gpu_on="+gpu_on);
	    
	    correct_sigma=gd.getNextBoolean();	    
	    IJ.log("correct_sigma="+correct_sigma);
	 	       
		return true;
	}
}
