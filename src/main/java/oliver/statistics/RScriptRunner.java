/*
 * Runs an R script by writing it to temp.r in the working directory and launching the Rscript
 * executable on it, waiting until it exits. The executable path is read from the first line of
 * config.ini, which is created with a default path if it does not exist. Failures are printed and
 * never rethrown.
 */
package oliver.statistics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class RScriptRunner {

	private static final File config = new File("config.ini");
	
	public static void runScript(final String script){
		try{
			
			final File temp = new File("temp.r");
			
			// Removes the previous run's file before the script is rewritten.
			temp.delete();
			

			try(final PrintStream ps = new PrintStream(new FileOutputStream(temp));){
				ps.print(script);
			}
			
			final String exePath = getExecutablePath();
		
			final Process p = new ProcessBuilder(exePath, temp.getAbsolutePath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
			
			// Blocks until Rscript exits. Its output and errors go to this program's console, so
			// no pipe can fill and stall it.
			p.waitFor();
		}
		catch(Exception e){
			// Every failure ends here, including a missing executable or an interrupted wait, so
			// the caller cannot tell whether the script ran.
			e.printStackTrace();
		}
	}
	
	private static String getExecutablePath() throws FileNotFoundException, IOException{
		// The default path is written only when config.ini is absent; to point at another R
		// installation, edit the existing file.
		if(!config.exists()){
			config.createNewFile();
			
			try(PrintStream ps = new PrintStream(new FileOutputStream(config))){
				ps.println("C:\\Program Files\\R\\R-3.0.1\\bin\\Rscript.exe");
			}
		}
		
		try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(config)));){
			// Only the first line is used; an empty file gives null, which then fails in
			// ProcessBuilder.start.
			return br.readLine();
		}
	}
}
