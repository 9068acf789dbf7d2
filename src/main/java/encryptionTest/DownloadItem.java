/*
 * Holds the description of one file to download in public, mutable fields that the constructor
 * fills directly from its fifteen arguments, with no checks.
 */
package encryptionTest;

import java.net.URL;

public class DownloadItem {
    public String fileName;
    public String fileID;
    public String companyName;
    public boolean usePlugin;
    public boolean pluginOnly;
    public boolean useZip;
    public boolean useNativeText;
    public boolean isDir;
    public boolean unzipIntoDir;
    public URL url;
    public long sizeHint;
    public int transNum;
    public int fileNum;
    public boolean execute;
    public String status;


    /**
     * The parameter order puts unzipIntoDir before isDir, the reverse of the field order, so
     * callers passing booleans by position must follow this signature.
     */
    public DownloadItem(String fileName, String fileID, String companyName,
	boolean usePlugin, boolean pluginOnly, boolean useZip,
        boolean useNativeText, boolean unzipIntoDir, boolean isDir, URL url, long sizeHint, int transNum,int fileNum,boolean execute,String status) {
	this.fileName = fileName;
	this.fileID = fileID;
	this.companyName = companyName;
	this.usePlugin = usePlugin;
	this.pluginOnly = pluginOnly;
	this.useZip = useZip;
	this.useNativeText = useNativeText;
	this.isDir = isDir;
	this.unzipIntoDir = unzipIntoDir;
	this.url = url;
	this.sizeHint = sizeHint;
	this.transNum = transNum;
	this.fileNum  = fileNum;
	this.execute = execute;
	this.status = status;
    }
}
