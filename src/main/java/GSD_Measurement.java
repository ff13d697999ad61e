/*
 * Starts the plugin by constructing a GSD_Measurement_JFrame; main starts ImageJ and runs this
 * plugin by class name.
 */
import ij.IJ;
import ij.ImageJ;
import ij.plugin.PlugIn;

public class GSD_Measurement implements PlugIn
{	
	public void run(String arg) 
	{
		new GSD_Measurement_JFrame();
	}
	
	public static void main(String[] args) throws Exception 
    {
		Class<?> clazz = GSD_Measurement.class;
	    new ImageJ();
	    IJ.runPlugIn(clazz.getName(), "");	    
	}
}
