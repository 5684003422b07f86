package com.welronix.system.analytics.concrete;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.Log;
import com.welronix.util.ObjectUtil;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * This class encapsulates the values which are supposed to remain constant,
 * at least as long as the user doesn't update the app. This includes things
 * like OS versions, screen resolutions, etc.
 * </p>
 * @see AppInstanceInfo
 */
public class AppInstanceValues {
	private Long version;
	/**
	 * Not written by write(); read() rebuilds it from version, so after a round trip it holds only
	 * the decoded digits, e.g. "1.2" for a name that was "1.2-beta".
	 */
	private transient String versionName;
	private String deviceType;
	private Long osVersion;
	private transient String osVersionName;
	private Integer screenWidth;
	private Integer screenHeight;
	private Integer deviceWidth;
	private Integer deviceHeight;
	
	public Long getVersion() {
		return version;
	}
	public void setVersion(Long version) {
		this.version = version;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public Long getOsVersion() {
		return osVersion;
	}
	public void setOsVersion(Long osVersion) {
		this.osVersion = osVersion;
	}
	public String getOsVersionName() {
		return osVersionName;
	}
	public void setOsVersionName(String osVersionName) {
		this.osVersionName = osVersionName;
	}
	public Integer getScreenWidth() {
		return screenWidth;
	}
	public void setScreenWidth(Integer screenWidth) {
		this.screenWidth = screenWidth;
	}
	public Integer getScreenHeight() {
		return screenHeight;
	}
	public void setScreenHeight(Integer screenHeight) {
		this.screenHeight = screenHeight;
	}
	
	public Integer getDeviceWidth() {
        return deviceWidth;
    }
    public void setDeviceWidth(Integer deviceWidth) {
        this.deviceWidth = deviceWidth;
    }
    public Integer getDeviceHeight() {
        return deviceHeight;
    }
    public void setDeviceHeight(Integer deviceHeight) {
        this.deviceHeight = deviceHeight;
    }
	
	/**
	 * set attributes of this object into map as {key, value}
	 */
	public void setParameters(Map<String, ? super String> map) {
		// Names go out as the readable strings, not the encoded numbers. The four size fields must
		// all be set first, because each is unboxed with intValue().
		map.put("version", versionName);
		map.put("deviceType", deviceType);
		map.put("osVersion", osVersionName);
		map.put("screenWidth", Integer.toString(screenWidth.intValue()));
		map.put("screenHeight", Integer.toString(screenHeight.intValue()));
        map.put("deviceWidth", Integer.toString(deviceWidth.intValue()));
        map.put("deviceHeight", Integer.toString(deviceHeight.intValue()));
	}

	@Override
	public boolean equals(Object obj) {
		// The name strings are left out because read() derives them from version and osVersion.
		if (!(obj instanceof AppInstanceValues)) return false;
		
		AppInstanceValues a = (AppInstanceValues)obj;
		return ObjectUtil.isEqual(version, a.version) &&
		ObjectUtil.isEqual(deviceType, a.deviceType) &&
		ObjectUtil.isEqual(osVersion, a.osVersion) &&
		ObjectUtil.isEqual(screenWidth, a.screenWidth) &&
		ObjectUtil.isEqual(screenHeight, a.screenHeight) &&
        ObjectUtil.isEqual(deviceWidth, a.deviceWidth) &&
        ObjectUtil.isEqual(deviceHeight, a.deviceHeight) ;
	}

	@Override
	public int hashCode() {
		// Sums the same fields that equals() compares, so equal objects hash alike; a null field
		// adds 0.
		int hashCode = 0;
		if (version != null) hashCode += version.hashCode();
		if (deviceType != null) hashCode += deviceType.hashCode();
		if (osVersion != null) hashCode += osVersion.hashCode();
		if (screenWidth != null) hashCode += screenWidth.hashCode();
		if (screenHeight != null) hashCode += screenHeight.hashCode();
        if (deviceWidth != null) hashCode += deviceWidth.hashCode();
        if (deviceHeight != null) hashCode += deviceHeight.hashCode();
		return hashCode;
	}
	
    public Object read(ExtendedDataInputStream in) throws IOException
    {
    	// The field order must match write(): version, deviceType, osVersion, then the four 16-bit
    	// sizes.
    	version = in.readUnsignedInt();
    	versionName = decodeVersion(version.longValue());
    	deviceType = in.readUTF();
    	osVersion = in.readUnsignedInt();
    	osVersionName = decodeVersion(osVersion.longValue());
    	screenWidth = in.readUnsignedShort();
    	screenHeight = in.readUnsignedShort();
    	deviceWidth = in.readUnsignedShort();
    	deviceHeight = in.readUnsignedShort();
        
        return null;
    }

    public Object write(ExtendedDataOutputStream out) throws IOException
    {
    	out.writeUnsignedInt(version);
    	out.writeUTF(deviceType);
    	out.writeUnsignedInt(osVersion);
    	// Only the low 16 bits are kept, and read() returns them unsigned, as 0 to 65535.
    	out.writeShort(screenWidth);
    	out.writeShort(screenHeight);
    	out.writeShort(deviceWidth);
    	out.writeShort(deviceHeight);
    	
    	return null;
    }
    
    public long check(Object salt)
    {
    	// A null field adds 0. The salt argument is not used.
    	return (version!=null ? version / 2 : 0) +
    	(deviceType!=null ? deviceType.hashCode() : 0) +
    	(osVersion!=null ? osVersion % 17 : 0) +
    	(screenWidth!=null ? screenWidth / 7 : 0) +
    	(screenHeight!=null ? screenHeight / 5 : 0) +
        (deviceWidth!=null ? deviceWidth / 3 : 0) +
        (deviceHeight!=null ? deviceHeight % 11 : 0);
    }
    
	/**
	 * Return an encoded version. 
	 * 
	 * We represent version with long. This long represent by 4 bytes. 
	 * The higher byte will represent the most significant number in version string. 
	 * The example below will show you how we encode the version string to long.
	 * <pre><code>
	 * 	"9.8.7.6" => (long) 0x09080706
	 *  "9.8" => (long) 0x09080000
	 *  "9.8.7" => (long) 0x09080700
	 * </code></pre>
	 * 
	 * 
	 * @param str a version string. 
	 * @return encoded version. 
	 * 
	 * @see #decodeVersion(long)
	 */
	public static long encodeVersion(String str) {
		if (str == null) return 0;
		
		String original = str;
		try {
			// Matches up to four dot-separated digit groups. find() takes the first match
			// anywhere, so "v2.1.3-beta" reduces to "2.1.3".
			Pattern pattern = Pattern.compile("(([0-9])+\\.){0,3}([0-9])+");
			Matcher m = pattern.matcher(str);
			if (m.find()) {
				str = str.substring(m.start(), m.end());
			} else {
				str = null;
			}
			
			if (str == null) return 0;
			
			long version = 0;
			int i=0;
			int start=0, end=0;
			
			do {
				
				// search for the next dot character
				for (;end < str.length(); ++end) {
					if (!Character.isDigit(str.charAt(end))) {
						if (str.charAt(end) == '.') break;
						else throw new Exception("Invalid character");
					}
				}
				
				if (start == end) throw new Exception("Bad dot formatting");
				// Group i goes into byte 3-i. For "9.8.7" that is 0x09000000 | 0x00080000 |
				// 0x00000700 = 0x09080700.
				int group = Integer.parseInt(str.substring(start,end));
				if (group > 255) throw new Exception("Version number too large");
				version |= ((long) group) << (8*(3-i));
			
				start = end + 1;
				end = start;
				i++;
			
			} while(i < 4 && start < str.length());
			
			if (start < str.length()) {
				 throw new Exception("Version too long"); 
			}
			
			return version;
		} catch (Exception e) {
			Object[] args = { e };
			Log.w("Invalid version number " + original, args);
			return 0;
		}
	}
	
	/**
	 * Decode a long value into a version string. For example, 
	 * <pre><code>
	 * 	(long) 0x09080706 => "9.8.7.6"
	 *  (long) 0x09080000 => "9.8"
	 * </code></pre>
	 * 
	 * @param version  a long value which was encoded from version string
	 * @return a version string
	 * 
	 * @see #encodeVersion(String)
	 */
	public static String decodeVersion(long version) {
		
		StringBuffer sb = new StringBuffer();
		boolean first = false;
		
		for (int i=0; i < 4; i++) {
			// Bytes are read lowest first and each is inserted at the front, so the highest byte
			// ends up leftmost. Zero low bytes are dropped until the first nonzero one. Later
			// zeros are kept, so 0x01000200 gives "1.0.2".
			long num = (version >>> (8 * i)) & 255;
			
			// dont append 0 at the beginning except the last number
			// but we want to make sure that decodeVersion(0) will return "0"
			if (num == 0 && i != 3 && !first) continue;
			
			// append the dot between number
			if (first) sb.insert(0, '.');
			sb.insert(0, num);
			first = true;
		}
		
		return sb.toString();
	}
}
