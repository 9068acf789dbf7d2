/*
 * Plain holder of one transaction's name, status, number and four string flags. The shorter
 * constructors leave number at 0 and the flags at their field defaults: "0" for
 * visualizationRequired and serviceRequestId, and empty for the other two.
 */
package encryptionTest;

public class TransactionItem
{
	public String transName;
	public String status;
	public int number = 0;
	public String visualizationRequired = "0";
	public String serviceRequestId = "0";
	public String subscriptionCheckRequired = "";
	public String notificationRequired = "";
	
	public TransactionItem(String name, String progress)
	{
		transName = name;
		status = progress;
	}
	
	public TransactionItem(final String name, final String progress, int number)
	{
		transName = name;
		status = progress;
		this.number = number;
	}
	
	public TransactionItem(final String name, final String progress, int number, String visualizationRequired, String serviceRequestId,
		String subscriptionCheckRequired, String notificationRequired)
	{
		transName = name;
		status = progress;
		this.number = number;
		this.visualizationRequired = visualizationRequired;
		this.serviceRequestId = serviceRequestId;
		this.subscriptionCheckRequired = subscriptionCheckRequired;
		this.notificationRequired = notificationRequired;
	}
}
