/*
 * Keeps one shared set of import settings, a username, a password and project and protocol
 * numbers, read and written through plain getters and setters.
 */
package oliver.logic.impl;

import oliver.logic.Logic;

/**
 * Utility for importing heatmap data from <a href="https://www.photosynq.org/">photosynq</a>.
 * 
 *
 */
public class ImportRawDataFromPhotosynq extends Logic{

	/**
	 * Created when the class loads; the private constructor means getInstance hands this same
	 * object to every caller.
	 */
	private static final ImportRawDataFromPhotosynq instance = new ImportRawDataFromPhotosynq();
	
	public static ImportRawDataFromPhotosynq getInstance() {
		return instance;
	}
	
	private ImportRawDataFromPhotosynq() {}
	
	/**
	 * These start as null and -1 until a setter runs; setters store any value unchecked.
	 */
	private String username = null;
	private String password = null;
	private int projectNum = -1;
	private int protocolNum = -1;
	
	public void doImport() throws Exception{
		throw new Exception("Import not yet implemented:");
	}

	public String getUsername() {
		return username;
	}



	public void setUsername(String username) {
		this.username = username;
	}



	public String getPassword() {
		return password;
	}



	public void setPassword(String password) {
		this.password = password;
	}



	public int getProjectNum() {
		return projectNum;
	}



	public void setProjectNum(int projectNum) {
		this.projectNum = projectNum;
	}



	public int getProtocolNum() {
		return protocolNum;
	}



	public void setProtocolNum(int protocolNum) {
		this.protocolNum = protocolNum;
	}

	
}
