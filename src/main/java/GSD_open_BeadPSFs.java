/*
 * Opens the bead PSF TIFF bundled as a resource and shows it titled Bead_PSFs; if the resource or
 * TIFF can't be read, nothing is shown.
 */
import ij.ImagePlus;
import ij.io.Opener;
import ij.plugin.PlugIn;

import java.io.InputStream;

public class GSD_open_BeadPSFs implements PlugIn {
	
	/**
	 * With no leading slash, the path is resolved relative to this class's package.
	 */
	String path="BeadPSFs-15-51-normalized.tif";

	public void run(String arg) {
		displayTiff();
	}

	void displayTiff() {
	 	 InputStream is = getClass().getResourceAsStream(path);
	
	     if (is != null) 
	     {
	    	 Opener opener = new Opener();
	         ImagePlus imp = opener.openTiff(is, "Bead_PSFs");
	         if (imp != null)
	         {
	        	 imp.show();
	         }
	     }
	 }

}
