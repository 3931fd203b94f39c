package profile;

import com.velronia.syncrify.client.BackupProfile;

import remote.ServerPing;

/**
 * A profile's summary that a ping carries: its name and next run (0 when it has no schedule).
 */
public class ProfileData {

	private String name;
	private long nextRun;

	public void setProfile(BackupProfile profile) {
		name = profile.getName();
		long left = profile.getNextRunAt(0L);
		nextRun = left == BackupProfile.NO_SCHEDULE ? 0L : System.currentTimeMillis() + left;
	}

	public String toXml() {
		return "<profile name=\"" + ServerPing.escape(name) + "\" nextRun=\"" + nextRun + "\"/>";
	}
}
