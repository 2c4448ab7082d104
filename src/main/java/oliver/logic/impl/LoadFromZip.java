package oliver.logic.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import oliver.logic.Logic;

/**
 * State used to handle loading a zip file from either the filesystem or an URL.
 * 
 *
 */
public class LoadFromZip extends Logic{
	private final ZipFile input;
	private final Map<FileHeader,Boolean> options = new HashMap<>();
	private boolean passwordSet = false;
	private final String zipTitle;

	/**
	 * Create a holding zone for a zip at the specified URL.
	 * 
	 * @param url - the url
	 * @param zipTitle - the title of the zip file to display to the user
	 * @throws Exception if an error is encountered while downloading the file
	 */
	public LoadFromZip(URL url, String zipTitle) throws Exception {
		//download into a temporary file
		File temp = File.createTempFile("temp", ".zip");
		// the zip is read from this file while the instance lives, so it goes when the program exits
		temp.deleteOnExit();
		
		URLConnection request = url.openConnection();
		try (InputStream in = request.getInputStream()){
			try (FileOutputStream out = new FileOutputStream(temp)){
				byte[] buffer = new byte[1024];
				int len = in.read(buffer);
				while (len != -1){
					out.write(buffer, 0, len);
					len = in.read(buffer);
					// The interrupt flag is checked after each 1 KB chunk, so a cancelled download
					// stops partway.
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
				}
			}				
		}
		
		//it was necessary to download to the filesystem to use this library
		input = new ZipFile(temp);
		
		this.zipTitle = zipTitle;
	}
	
	/**
	 * Create a holding zone for a zip at the specified File.
	 */
	public LoadFromZip(File inputFile) throws Exception {
		input = new ZipFile(inputFile);
		
		zipTitle = inputFile.getName();		
	}
	
	/**
	 * Set whether the specified entry is selected by the user or not.
	 * 
	 * @param option
	 * @param selected
	 */
	public void setSelected(FileHeader option, boolean selected) {
		// Deselecting keeps the entry in the map with false, and getSelectedEntries filters it
		// out.
		options.put(option, selected);
	}
	
	/**
	 * Find the entries that have been selected by the user.
	 * 
	 * @return the list of entries, in unspecified order; may be empty
	 */
	public List<FileHeader> getSelectedEntries(){
		return options.entrySet().stream().filter(entry-> entry.getValue()).map(entry-> entry.getKey()).collect(Collectors.toList());
	}
	
	/**
	 * Get an InputStream for the specified entry in this zip.
	 * 
	 * @param header
	 * @return the stream for the entry
	 * @throws Exception if the file is encrypted and the password wasn't set
	 */
	public InputStream getInputStreamForEntry(FileHeader header) throws Exception {
		// The password is asked for at most once per instance. A wrong entry is not asked for
		// again, and later reads fail.
		if (input.isEncrypted() && !passwordSet) {
			input.setPassword(lbi.promptForPassword(MessageFormat.format("Enter password for \"{0}\"", zipTitle)));
			passwordSet = true;
		}
		return input.getInputStream(header);
	}
	
	/**
	 * Get the list of entries in this zip.
	 * 
	 * @return the list of entries
	 * @throws ZipException if the zip is invalid or the password is incorrect
	 * @throws IOException if a problem occurs while reading
	 */
	public List<FileHeader> getValidEntries() throws ZipException, IOException {
		return input.getFileHeaders();//TODO: FILTER ONLY FOR VALID EXTENSIONS
	}
	
}
