/*
 * Holds one user's account in public fields that screens share and pass around. clear resets it in
 * place: it empties the same platforms list but puts a new NoxClockSleep in place. The bound
 * devices are optional, so bleDevice and nox may each be null. getJsonString writes the profile
 * keys with nulls as empty strings and picks one device id from whichever device is bound.
 * ThirdPlatform and NoxClockSleep implement Serializable so that they travel with the user.
 */
package com.drarono.eonreston.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The account of the logged-in user, of a family member (userGroup 2) or of a friend (userGroup 1).
 * Passed between screens as a Serializable extra; getJsonString() writes the keys that
 * JsonParser.parseUserInfo reads back.
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int userId;
	public String password;
	public String email;
	public String nickname;
	public String remarkname;
	/** 0 unset, 1 male, 2 female */
	public int gender;
	public int height;
	public int weight;
	public String birthday;
	public String mobile;
	public String picUrl;
	/** RestOn or Pillow, null when none is bound */
	public BleDevice bleDevice;
	/** null when no Nox is bound */
	public Nox nox;
	/** 1 friend, 2 family member */
	public int userGroup;
	/** relation with a friend, 4 means mutual */
	public int relationShip;
	/**
	 * Created here and emptied, never replaced, by clear, so this list is never null.
	 */
	public ArrayList<ThirdPlatform> platforms = new ArrayList<ThirdPlatform>();
	/**
	 * clear replaces it with a new default object, so it is never null either.
	 */
	public NoxClockSleep noxClockSleep = new NoxClockSleep();

	public UserInfo() {
	}

	/**
	 * The remark name given by the current user when there is one, else the nickname.
	 */
	public String getDisplayName() {
		// TextUtils.isEmpty treats null and "" alike, so an empty remark name falls back to the
		// nickname, which may itself be null.
		return TextUtils.isEmpty(remarkname) ? nickname : remarkname;
	}

	/**
	 * Resets every field, as after logging out.
	 */
	public void clear() {
		userId = 0;
		password = null;
		email = null;
		nickname = null;
		remarkname = null;
		gender = 0;
		height = 0;
		weight = 0;
		birthday = null;
		mobile = null;
		picUrl = null;
		bleDevice = null;
		nox = null;
		userGroup = 0;
		relationShip = 0;
		platforms.clear();
		// A new object, not a reset, so a copy held elsewhere keeps its old values.
		noxClockSleep = new NoxClockSleep();
	}

	/**
	 * One JSON object with the keys of the server's user records, so that
	 * JsonParser.parseUserInfo gives this user back. deviceId is the Nox's id, else the BLE
	 * device's id.
	 */
	public String getJsonString() {
		// password, userGroup, relationShip, platforms and the clock-sleep setting are not
		// written, so they cannot come back through parseUserInfo from this string.
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userId);
			// Null strings go out as "" so that every key is always present.
			json.put("email", email == null ? "" : email);
			json.put("nickname", nickname == null ? "" : nickname);
			json.put("remarkName", remarkname == null ? "" : remarkname);
			json.put("gender", gender);
			json.put("height", height);
			json.put("weight", weight);
			json.put("birthday", birthday == null ? "" : birthday);
			json.put("mobile", mobile == null ? "" : mobile);
			json.put("avatar", picUrl == null ? "" : picUrl);
			String deviceId = "";
			// The Nox comes first: a user with both devices bound sends the Nox's id, and a user
			// with neither sends "".
			if (nox != null && nox.deviceId != null) {
				deviceId = nox.deviceId;
			} else if (bleDevice != null && bleDevice.deviceId != null) {
				deviceId = bleDevice.deviceId;
			}
			json.put("deviceId", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public String toString() {
		return "UserInfo [userId=" + userId + ", email=" + email + ", nickname=" + nickname
				+ ", remarkname=" + remarkname + ", gender=" + gender + ", height=" + height
				+ ", weight=" + weight + ", birthday=" + birthday + ", mobile=" + mobile
				+ ", picUrl=" + picUrl + ", bleDevice=" + bleDevice + ", nox=" + nox
				+ ", userGroup=" + userGroup + ", relationShip=" + relationShip
				+ ", platforms=" + platforms.size() + ", noxClockSleep=" + noxClockSleep + "]";
	}

	/**
	 * A third-party account (for example WeChat) bound to the user; platform is the platform code.
	 */
	public static class ThirdPlatform implements Serializable {
		private static final long serialVersionUID = 1L;
		public String account;
		public String createTime;
		public String nickname;
		public String otherInfo;
		public String uid;
		/**
		 * A numeric code for the platform, not a name.
		 */
		public int platform;
		public int userId;

		public ThirdPlatform() {
		}
	}
}
