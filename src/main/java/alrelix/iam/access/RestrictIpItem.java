package alrelix.iam.access;

/**
 * One allowed IP range of a role, loaded from one row of the restricted IP query: three fixed
 * octets and a range from ip4 to ip5 for the fourth. Plain holder with no validation.
 */
public class RestrictIpItem {
	private int ipSeq;
	private int ip1;
	private int ip2;
	private int ip3;
	/**
	 * The fourth octet runs from ip4 to ip5 inclusive. With 1 and 20, AccessDecisionTest admits
	 * .20 and refuses .21.
	 */
	private int ip4;
	private int ip5;
	/**
	 * In AccessDecisionTest a range whose useYn is false admits none of its addresses.
	 */
	private boolean useYn;
	
	public void setIpSeq(int ipSeq) {
		this.ipSeq = ipSeq;
	}
	
	public int getIp1() {
		return ip1;
	}
	
	public void setIp1(int ip1) {
		this.ip1 = ip1;
	}
	
	public int getIp2() {
		return ip2;
	}
	
	public void setIp2(int ip2) {
		this.ip2 = ip2;
	}
	
	public int getIp3() {
		return ip3;
	}
	
	public void setIp3(int ip3) {
		this.ip3 = ip3;
	}
	
	public int getIp4() {
		return ip4;
	}
	
	public void setIp4(int ip4) {
		this.ip4 = ip4;
	}
	
	public int getIp5() {
		return ip5;
	}
	
	public void setIp5(int ip5) {
		this.ip5 = ip5;
	}
	
	public void setUseYn(boolean useYn) {
		this.useYn = useYn;
	}
	
	public boolean isUseYn() {
		return useYn;
	}
}
