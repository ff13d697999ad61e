/*
 * Copies the bundled GPU localization library and CUDA runtime from /GSD_library/ into the folder
 * holding this plugin's classes, or into the current folder when that location is not a directory.
 * run picks file names for the platform and calls checkLibrays for the library, then for the CUDA
 * runtime only if the first call succeeded. checkLibrays copies a file when it is missing or when
 * its path differs from the resource's path, and copyFile streams the bytes.
 */
import ij.IJ;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class GSD_update_GPU_libraries implements PlugIn {
	/**
	 * The leading slash makes resource paths absolute from the classpath root rather than relative
	 * to this class's package.
	 */
	protected static final String resoucefolder="/GSD_library/";
	protected static final String libray_name="MinimumErrorGPUGSD";

	protected static final String librayfnameMacOSX="lib"+libray_name+".dylib";
	protected static final String cudafname64MacOSX="libcudart.dylib";
	
	/**
	 * Not final: on macOS, run overwrites both names with the dylib names, and they keep those
	 * values for later runs of this class.
	 */
	protected static String librayfname=libray_name+".dll";
	protected static String cudafname64="cudart64_40_17.dll";

	public void run(String arg) {

		if(!IJ.is64Bit() || IJ.isLinux())
		{
			IJ.showMessage("Only support 64-bit OS(Windows or MacOSX)");
			return;
		}
		
		if(IJ.isMacOSX())
		{
			librayfname=librayfnameMacOSX;
			cudafname64=cudafname64MacOSX;

		} 
		
		File classpathRoot = new File(getClass()
				.getProtectionDomain().getCodeSource().getLocation().getPath());
		// When the code source is a jar file rather than a class folder, the current working
		// folder is used instead.
		if (!classpathRoot.isDirectory())
			classpathRoot = new File(".");
		String rootfolder = classpathRoot.getAbsolutePath();
		


		final String newlibrayfname = rootfolder + "/" + librayfname;	
	    boolean suc_load_dll = checkLibrays(newlibrayfname,resoucefolder + librayfname);
	    
	    if(suc_load_dll)
	    {
 	      	final String newcudafname64 = rootfolder + "/" + cudafname64;
 	      	suc_load_dll = checkLibrays(newcudafname64,resoucefolder + cudafname64);
		}
		return;
	}
	
	 /**
	  * Copies the resource at source to dest in 4096-byte blocks, replacing any existing dest. On
	  * failure it closes both streams and rethrows the exception.
	  */
	 public void copyFile (final String source, 
             final String dest) throws Exception {
      
			InputStream stream = getClass().getResourceAsStream(source);		
			if(null == stream){
				throw new Exception("the inputstream is null.");
			 }
			
			OutputStream resStreamOut = null;
			final byte[] buffer=new byte[4096];
			try
			{
				resStreamOut = new FileOutputStream(new File(dest));
				if(resStreamOut==null)
				{
					IJ.log("resStreamOut is null");				 
				}
				
				long totalBytes=0;
				int readBytes=0;
				do
	    		{
					readBytes = stream.read(buffer);
					if(readBytes>0)
					{
						resStreamOut.write(buffer, 0, readBytes);
						totalBytes+=readBytes;
					}
				 } while (readBytes > 0);
				 IJ.log("copy "+totalBytes+" Bytes");
				 resStreamOut.close();
				 stream.close();
			  }
			  catch (Exception e1) 
			  {
				  e1.printStackTrace();					
				  IJ.log(e1.getMessage());
				  if(resStreamOut!=null)
					  resStreamOut.close();
				  if(stream!=null)
					  stream.close();					
				  throw e1;		               
			  }
     }

	 /**
	    * Extracts a library from the jar to newfname if it is missing or differs from the bundled one
	    */
		public boolean checkLibrays(final String newfname, final String fname)
		{		
			String msg;
			boolean suc=true;
			try 
			{		 

				final File newDir = new File(newfname);
				if (!newDir.exists()) 
				{
					IJ.log("libray is missing");		
				    IJ.log("Extracting \""+fname+ " to " + newfname);						    
			        copyFile(fname, newfname);
			        IJ.log("Extracting is successful");	
				}
				else
				{
					// path_abs stays empty if the resource URL can't be read. An empty path never
					// equals the destination, so the file is copied again.
					String path_abs="";
					try
					{
						URL url = getClass().getResource(fname);
					    path_abs = url.getFile();
					}
					catch (Exception e)
					{
						IJ.log("the software is running in the jar file as a Plugin");
					}
					
					final File oldDir=new File(path_abs);
					
					if(!newDir.equals(oldDir))
					{
						IJ.log("updating libray from jar file");
						IJ.log("Extracting \""+fname+ " to " + newfname);						    
				        copyFile(fname, newfname);
				        IJ.log("Extracting is successful");	
					}
					else
					{
						IJ.log("There is no need to update "+fname); 
						IJ.log("source="+path_abs); 
						IJ.log("dest="+newfname); 				
					}
				}
			} catch (Exception e) 
			{	
				// Any exception from either copy gives a false result, and run then skips the CUDA
				// runtime.
				suc=false;
				msg = e.getMessage();
				if(msg==null || msg.equals(""))
					msg = ""+e;
				IJ.log(msg+"\n Extracting the dll files is not successful");
				IJ.log("The ImageJ may need to be restarted, after that try to update the libiraies once again.");
			} 
			return suc;
		}
	 
}
