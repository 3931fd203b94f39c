package app.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import logging.Logger;
import net.DnsResolver;
import net.CidrMatcher;

/**
 *This is a singleton class
 *The attacker list is read from config/AttackerIP.txt: one IP address or CIDR range per line,
 *lines starting with # are comments.
 *
 *System.getProperty("delayed.ip.blacklisting.enabled", "true").equalsIgnoreCase("true") will enable this feature
 *in which case the code will NOT immediately add to blacklisted IP list. Instead any invalid operation (e.g. invalid telnet command),
 *authentication attempt failure, security threats (e.g. SMTP 420 pattern) will be recorded per IP and type.
 *If any IP exceeds the threshold (ip.blacklisted.threshold, default 10), that IP will be added to Attacker IP list.
 *Hosts listed in config/whitelistsHostsForAttacker.txt are never added.
 */
public class AttackerIpTracker {
	public enum AttackType {atSmtp420, atImapIncorrectPwd, atPop3IncorrectPwd, atSmtpIncorrectPwd, atImapPlainOnSSLPort, atPop3PlainOnSSLPort, atInvalidOperation};
	
	public class AttackRecord {
		String ip;
		AttackType attackType;
		public AttackRecord(String ip, AttackType aType) {
			this.ip = ip;
			this.attackType = aType;
		}
		@Override
		public boolean equals(Object other) {
			if (other instanceof AttackRecord) {
				AttackRecord otherRecord = (AttackRecord)other;
				if (this.attackType == otherRecord.attackType && this.ip.equals(otherRecord.ip)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			return this.toString().hashCode(); //takes care of null
		}
		@Override
		public String toString() {
			return this.ip + "-" + this.attackType.ordinal();
		}
	}
	class HostWhitelist extends FileBackedList {

		public HostWhitelist() {
			super(false, false, false);
		}

		@Override
		protected File getFile() {
			File f = new File("config", "whitelistsHostsForAttacker.txt");
			return f;
		}

	}
	private static AttackerIpTracker instance = null;	
	public static synchronized AttackerIpTracker getInstance() {
		if (instance == null) {
			instance = new AttackerIpTracker();
		}
		return instance;
	}
	private Set<String> attackerIps = ConcurrentHashMap.newKeySet();
	private List<String> cidrRanges = new CopyOnWriteArrayList<String>();
	private Hashtable<AttackRecord, Integer> attackCounts = new Hashtable<AttackRecord, Integer>();	
	private int threshold = Integer.parseInt(System.getProperty("ip.blacklisted.threshold", "10"));
	private String  attackerFilePath = "config" + FileUtils.FILE_SEPARATOR + "AttackerIP.txt";
	private HostWhitelist whitelist = new HostWhitelist();

	private AttackerIpTracker() {
		this.loadAttackerIps();

		Logger.log(Logger.DEBUG, this,  "Total attacker IP address: " + this.attackerIps.size());
	}
	public void addAttackerIp(String ipAddress) {
		if (ipAddress == null) {
			return;
		}
		this.attackerIps.add(ipAddress);
	}
	/**
	 *  
	 * @param ip
	 * @return count of times an IP tried to perform an attack. Return -1 if feature is disabled
	 */
	public int recordAttack(String ip, AttackType type, String optionalMessage) {
		boolean enabled = System.getProperty("delayed.ip.blacklisting.enabled", "true").equalsIgnoreCase("true");
		int theCount = 0;
		if (enabled == false) {
			return -1;
		}
		AttackRecord attack = new AttackRecord(ip, type);
		synchronized (this.attackCounts) {
			Integer previousCount = this.attackCounts.get(attack);
			if (previousCount == null || previousCount.intValue() == 0) {
				theCount = 1;	
				attackCounts.put(attack, theCount);
			} else {
				theCount = previousCount.intValue() + 1;
				attackCounts.put(attack, theCount);
			}
		}
		// add IP to list of attacker IPs
		
		if (theCount > this.threshold) {
			if (this.attackerIps.contains(ip) == false) {
				if (System.getProperty("block.ip.for.too.many.invalid.operations", "false").equalsIgnoreCase("true") == true) {
					Logger.log(Logger.ERROR, this, "Adding " +  ip + " to block list. Total encounters: " + theCount + ". Type: " + type
							+ ", message: " + ((optionalMessage == null)? "None" : optionalMessage));
				} else {
					Logger.log(Logger.INFO, this, "Adding " +  ip + " to block list. Total encounters: " + theCount + ". Type: " + type);
				}
				boolean wl = this.isWhitelisted(ip);
				if (wl) {
					//we can freely delete record for this IP since not going to be blocked. This will ensure that
					//it does not keep getting added again to block list
					attackCounts.remove(attack);
				} else {
					this.addAttackerIp(ip);
				}
			}			
		}
		return theCount;
	}
	
	public boolean isBlocked(String ip) {
		boolean answer = this.attackerIps.contains(ip);
		if (answer == false) {
			///also check based on cidr matching
			for(String oneCidr : this.cidrRanges) {
				if (CidrMatcher.matches(ip, oneCidr)) {
					answer = true;
					break;
				}
			}
		}
		if (answer == true) {
			Logger.log(Logger.DEBUG, "IPAttacker", ip);
		}
		return answer;
	}
	
	/**
	 * 
	 * @param ip - the IP whose resolved host name is checked against the host white list
	 * @return true if host is white listed.
	 */
	private boolean isWhitelisted(String ip) {
		String hostName = DnsResolver.resolveHostName(ip);
		List<String> hosts = this.whitelist.getData(false);
		boolean answer = false;
		for(String host : hosts) {
			
			if (hostName.endsWith(host)) {
				Logger.log(Logger.INFO, this, "Skipping blocking an IP since it is whitelisted. IP: " + ip +
						", host: " +   hostName );
				answer = true;
				break;
			}
		}
		return answer;
	}
	/**
	 * This reloads the AttackerIP.txt file and returns total IPs read from the file
	 * @return -1 if file was not found
	 */
	public int loadAttackerIps() {
		attackerIps = ConcurrentHashMap.newKeySet();
		cidrRanges = new CopyOnWriteArrayList<>();
		File attackerIPFile = new File(this.attackerFilePath);
		if (attackerIPFile.exists() == false) {
			return -1;
		}
		try {
			FileReader fReader = new FileReader(attackerIPFile);
			LineNumberReader reader = new LineNumberReader(fReader);
			while (true) {
				String oneLine = reader.readLine();
				if (oneLine == null) {
					break;
				}
				if (oneLine.trim().startsWith("#")) {		
					continue;
				}
				if (oneLine.trim().length() == 0) {
					continue;
				}
				String trimmedIP = oneLine.trim();
				this.attackerIps.add(trimmedIP);
				if (trimmedIP.indexOf('/') > 0) {
					this.cidrRanges.add(trimmedIP);
				}
			}
			fReader.close();
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to read AttackerIP.txt. " + e.getMessage());
		}		
		return this.attackerIps.size();
	}
	
}
