/*
 * Finds one MAC address of this machine by running a network command chosen from the os.name
 * property and scanning its output with the patMacAddr pattern. getMacAddress picks the command
 * method, which streams the process output into getMACAddresses, and that method returns the first
 * address it recognizes, reformatted for some systems. patMacAddr is shared state: a method that
 * needs another address form swaps the pattern in before scanning and puts the two-digit form back
 * afterwards. A failed command prints a message and gives an empty list.
 */
package encryptionTest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

public class MacAddress{
  /**
   * Pattern read by getMACAddresses, normally six two-digit hex groups joined by '-' or ':'.
   */
  Pattern patMacAddr=null;
	Properties p = null;
	String os = null;

	public MacAddress(){
		//mac address
		patMacAddr = Pattern.compile("[0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0 -9a-fA-F]{2}[-:][0-9a-fA-F]{2}");
		p = System.getProperties();
		os=p.getProperty("os.name");
	}
	public boolean isWindows(){
		if(os.toUpperCase(Locale.ENGLISH).startsWith("WINDOWS"))
			return true;
		return false;
	}
	public boolean isLinux(){
		if(os.toUpperCase(Locale.ENGLISH).startsWith("LINUX"))
			return true;
		return false;
	}
	public boolean isSolaris(){
		if(os.toUpperCase(Locale.ENGLISH).startsWith("SOLARIS"))
			return true;
		return false;
	}
	public boolean isSunSolaris(){
		if(os.toUpperCase(Locale.ENGLISH).startsWith("SUN"))
			return true;
		return false;
	}
	public boolean isHPUX(){
		if(os.toUpperCase(Locale.ENGLISH).startsWith("HP"))
			return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	public String getMacAddress(){
		List objList = null;
		// Any OS not matched here leaves objList null, so the result is null, as it is when no
		// address was found.
		if(isWindows())
			objList = getWindowsMACAddresses();
		else if(isLinux())
			objList = getLinuxMACAddresses();
		else if(isSolaris())
			objList = getSolarisMACAddresses();
		else if(isSunSolaris())
			objList = getSolarisMACAddresses();
		if(objList!=null && objList.size()>0)
			return (String)objList.get(0);
		else
			return null;
	}
	@SuppressWarnings("unchecked")
	private List getWindowsMACAddresses(){

		try	{
			Process conf = Runtime.getRuntime().exec("ipconfig /all");
			BufferedReader input = new BufferedReader(new InputStreamReader(conf.getInputStream()));
			List list = getMACAddresses(input);
			input.close();
			conf.destroy();
			return list;
		}
		catch(Exception e)	{
			System.err.println("Error Reading Windows MAC Address.");
			return new ArrayList(1);
		}
	}
	@SuppressWarnings("unchecked")
	private List getLinuxMACAddresses(){

		try	{
			// Only interface eth0 is queried.
			Process conf = Runtime.getRuntime().exec("/sbin/ifconfig eth0");
			BufferedReader input = new BufferedReader(new InputStreamReader(conf.getInputStream()));
			List list = getMACAddresses(input);
			input.close();
			conf.destroy();
			return list;
		}
		catch(Exception e)	{
			System.err.println("Error Reading Linux MAC Address.");
			return new ArrayList(1);
		}
	}
	@SuppressWarnings("unchecked")
	private List getSolarisMACAddresses()
	{
		try
		{
			List rtc = new ArrayList(1);
			// Reads the ARP entry for the host's own IP twice, first with two-digit groups and
			// then with groups of one or two digits, so rtc can hold two entries.
			Process conf = Runtime.getRuntime().exec("/usr/sbin/arp " + InetAddress.getLocalHost().getHostAddress());
			BufferedReader input = new BufferedReader(new InputStreamReader(conf.getInputStream()));
			rtc.addAll(getMACAddresses(input));
			input.close();
			input = null;
			conf = null;

			patMacAddr = Pattern.compile("[0-9a-fA-F]{1,2}[-:][0-9a-fA-F]{1,2}[-:][0-9a-fA-F]{1,2}[-:][0-9a-fA-F]{1,2}[-:][0 -9a-fA-F]{1,2}[-:][0-9a-fA-F]{1,2}");
			conf = Runtime.getRuntime().exec("/usr/sbin/arp " + InetAddress.getLocalHost().getHostAddress());
			input = new BufferedReader(new InputStreamReader(conf.getInputStream()));
			rtc.addAll(getMACAddresses(input));
			input.close();
			// Restores the default pattern for later callers.
			patMacAddr = Pattern.compile("[0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0 -9a-fA-F]{2}[-:][0-9a-fA-F]{2}");

			return rtc;
		}
		catch(Exception e)
		{
			System.err.println("Error Reading Solaris MAC Address.");
			return new ArrayList(1);
		}
	}

	@SuppressWarnings("unchecked")
	private List getHPUXMACAddresses(){

		try	{
			List rtc = new ArrayList(1);
			Process conf = Runtime.getRuntime().exec("/etc/lanscan");
			BufferedReader input = new BufferedReader(new InputStreamReader(conf.getInputStream()));
			// lanscan prints addresses as 0x plus twelve hex digits, which the HP-UX branch below
			// reformats.
			patMacAddr = Pattern.compile("0x[0-9a-fA-F]{12}");
			rtc.addAll(getMACAddresses(input));
			patMacAddr = Pattern.compile("[0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0 -9a-fA-F]{2}[-:][0-9a-fA-F]{2}");
			return rtc;
		}
		catch(Exception e)	{
			System.err.println("Error Reading HPUX MAC Address.");
			return new ArrayList(1);
		}

	}

	// Returns the first MAC address found in the command output, formatted for the current OS.
	@SuppressWarnings({ "unchecked", "unused" })
	private List getMACAddresses(BufferedReader input) throws Exception {
		List MACs = new ArrayList(1);
		String theLine;
		String macAddress="";
		while ( ( theLine = input.readLine() ) != null){
			theLine.trim();
			// Splitting on the pattern keeps only the text around an address: "Physical Address. .
			// : 00-1A-2B-3C-4D-5E" gives one piece, and the text after it is the address, while a
			// line with no address leaves an empty remainder and is skipped.
			String ss[] = patMacAddr.split(theLine);
			for(int i = 0; i < ss.length; i++)
				ss[i] = ss[i].trim();

			if(ss.length > 0)
				for(int p = 0; p < ss.length; p++){
					// When the line starts with the address, the first piece is empty, so p=0
					// keeps the whole line and the next non-empty piece cuts the address off the
					// front; a line made only of an address splits into no pieces and is taken
					// whole.
					if(p == 0)
						macAddress = theLine.substring(theLine.indexOf(ss[p]) + ss[p].length()).trim();
					else if(ss[p].length() > 0)
						macAddress = theLine.substring(0, theLine.indexOf(ss[p])).trim();
					theLine = macAddress;
				}
			else
				macAddress = theLine;

			if(!macAddress.equals("")){
				String formattedAddress = "";

				if(isHPUX()){
					// Skips the 0x prefix and joins hex pairs with colons: 0x00112233AABB becomes
					// 00:11:22:33:AA:BB.
					for(int i = 2; i < macAddress.length(); i += 2){
						if(i + 2 < macAddress.length())
							formattedAddress = formattedAddress + macAddress.substring(i, i + 2) + ":";
						else
							formattedAddress = formattedAddress + macAddress.substring(i, i + 2);
					}
				}else if(isSolaris() || isSunSolaris()){

					// Pads one-digit groups: 8:0:20:a:b:c becomes 08:00:20:0a:0b:0c.
					String tempArray[] = macAddress.split(":");
					for(int i = 0; i < tempArray.length; i++){
						if(tempArray[i].length() == 1){
							tempArray[i] = "0" + tempArray[i];
						}
					}
					for(int j = 0; j < tempArray.length; j++)
						if(j < tempArray.length - 1)
							formattedAddress = formattedAddress + tempArray[j] + ":";
						else
							formattedAddress = formattedAddress + tempArray[j];
				}else{
					formattedAddress = macAddress;
				}
				MACs.add(formattedAddress);
				// Returns on the first address found, so each call yields at most one entry.
				if(MACs.size() > 0)
					return MACs;
			}
		}
		return MACs;
	}

  public static void main(String[] args){
  	System.out.println(new MacAddress().getMacAddress());
	}
}
