/*
 * Mutable record for one file or folder queued for upload, with its id, size, transaction and file
 * numbers, option flags and the bytes sent so far.
 */
package encryptionTest;

import java.io.File;

public class UploadItem
{
	public File file;
	public String fileType;
	public String fileID;
	public long size;
	public int transNum;
	public int fileNum;
	public boolean isDir;
	public boolean junkDirs;
	public boolean useZip;
	public boolean pluginOnly;
	public long amountUploaded;
	public boolean exist;
	
	public UploadItem(File file, String fileid, long size, int transnum, int filenum, boolean junkDirs, boolean useZip, boolean pluginOnly, boolean filesExist)
	{
		this.file = file;
		// fileType and isDir both come from file.isDirectory() once, at construction, so they do
		// not follow later changes on disk; a null file throws NullPointerException here.
		fileType = file.isDirectory() ? "folder" : "file";
		this.fileID = fileid;
		this.size = size;
		this.transNum = transnum;
		this.fileNum = filenum;
		isDir = file.isDirectory();
		this.junkDirs = junkDirs;
		this.useZip = useZip;
		this.pluginOnly = pluginOnly;
		// amountUploaded starts at 0 whatever the size.
		this.amountUploaded = 0;
		this.exist = filesExist;
	}
}
