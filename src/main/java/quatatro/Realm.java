/*
 * Password helpers for web authentication. When AUTH_TYPE is DIGEST, stored passwords are MD5
 * hashes and are displayed as a fixed placeholder; otherwise the clear text is used and shown as
 * is. getNew produces random eight-digit passwords.
 */
package quatatro;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import quatatro.entity.User;

public class Realm {

	public static String AUTH_TYPE = "DIGEST";
	public static final String  ALGO      = "MD5";                                    // Algo de hachage des mdp web

	public static final String PWDCACHED = "{cryptée}";
	
	public static boolean isDigested() {
		return "DIGEST".equals(AUTH_TYPE);
	}
	
	public static String getDisplayPwd(String userPwd) {
		if (!isDigested()) return userPwd;
		return PWDCACHED;
	}
	
	public static String getDigestedPwd(User user) {
		
		if (!isDigested()) return user.user_Pwd;

		try {
			
			// Hashes "userName:contextName:password" and writes each byte as two lowercase hex
			// digits, giving 32 characters for MD5's 16 bytes; needs LifecycleListener.mainContext
			// to be set, so it only works after context startup.
			byte[] mb = MessageDigest.getInstance(ALGO).digest((user.getUserName()+":"+LifecycleListener.mainContext.getServletContextName()+":"+user.user_Pwd).getBytes());
			
			StringBuffer hexBuf = new StringBuffer();
			for (int i = 0; i < mb.length; i++)  hexBuf.append(String.format("%02x", mb[i]));
			return hexBuf.toString();
		
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		
		return null;
		
	}
	
	public static boolean isCached(String userPwd) {
		return PWDCACHED.equals(userPwd);
	}
	
	public static String getNew() {
		
		// Génération d'un mot de passe au hasard
		String ret = "";
        Random rand = new SecureRandom(); // Générateur cryptographiquement sûr
        // Eight independent draws of 0 to 9, so leading zeros are kept, e.g. "04718293".
        for (int i = 0; i < 8; i++) {
            ret += rand.nextInt(10);
		}
		
		return ret;
		
	}
	
}
