/*
 * Keeps one random AES data key that encrypts private string values, stored wrapped under a user
 * password in the "private_data_key" setting. Unlocking unwraps it into the static key, which
 * encrypt and decrypt share with their cached ciphers; locking clears all three, so unlock must
 * succeed before encrypt or decrypt return real values. The dialog helpers run the flow for the
 * user: check or create the password, unlock, then call the given listener and the registered
 * listeners.
 */
package com.ralmetro.emoney.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import com.ralmetro.emoney.R;
import com.ralmetro.util.dlg.PasswordDialog;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PrivateDatabase
{
	public interface OnPasswordEnteredListener
	{
		public void onPasswordEntered();
	}
	
	/**
	 * Created on the first add, and only ever notified after a dialog unlocks or creates a key,
	 * not when requestPasswordThen finds the data already unlocked.
	 */
	protected static List<OnPasswordEnteredListener>	listeners			= null;

	/**
	 * Null means locked; every public encryption path checks this field rather than the ciphers,
	 * which unlock resets so they are never reused with another key.
	 */
	protected static SecretKeySpec						key					= null;
	protected static Cipher								encryptCipher		= null;
	protected static Cipher								decryptCipher		= null;

	
	public static void addPasswordListener (OnPasswordEnteredListener l)
	{
		if (listeners == null)
			listeners = new ArrayList<PrivateDatabase.OnPasswordEnteredListener>();
		listeners.add(l);
	}
	
	
	public static void removePasswordListener (OnPasswordEnteredListener l)
	{
		if (listeners != null)
			listeners.remove(l);
	}
	
	
	protected static void notifyPasswordListeners()
	{
		if (listeners != null)
		{
			for (OnPasswordEnteredListener l : listeners)
				l.onPasswordEntered();
		}
	}
	
	
	/*
	 *	Password/key storage functions
	 */
	public static boolean hasStoredKey()
	{
		return (Database.getSetting("private_data_key") != null);
	}
	
	
	/**
	 * True only when a key is stored, the password is non-null and the stored key unwraps with its
	 * markers intact; the key itself is discarded.
	 */
	public static boolean checkPassword (String password)
	{
		byte[] key = loadKey(password);
		return (key != null);
	}
	
	
	/**
	 * If the old password does not unwrap the stored key (null, wrong or nothing stored), a new
	 * random key is created rather than the old one being rewrapped. Otherwise the same key is
	 * rewrapped, so values encrypted before stay readable.
	 */
	public static boolean changePassword (String oldPassword, String newPassword)
	{
		byte[] key = loadKey(oldPassword);
		if (key == null)
			return createKey(newPassword);
		else
			return storeKey(key, newPassword);
	}
	
	
	public static void removeStoredKey()
	{
		Database.putSetting("private_data_key", null);
	}
	
	
	public static void lock()
	{
		unlock(null);
	}
	
	
	/**
	 * A null key erases the setting. On any exception it returns false before writing, leaving the
	 * old setting in place.
	 */
	protected static boolean storeKey (byte[] key, String password)
	{
		if (key == null)
		{
			Database.putSetting("private_data_key", null);
		}
		else
		{
			try 
			{
				// Stored as salt:iv:wrapped key. The wrapping key comes from the password and a random
				// salt through PBKDF2; CBC takes a random IV.
				byte[] salt = new byte[16];
				byte[] iv = new byte[16];
				new SecureRandom().nextBytes(salt);
				new SecureRandom().nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, passwordKey(password, salt), new IvParameterSpec(iv));
				// The markers let loadKey tell a right password from a wrong one whose decryption
				// happens to pad correctly.
				byte[] data = ("@EMONEY@" + Base64.encodeToString(key, Base64.NO_WRAP) + "@EMONEY@").getBytes();
				Database.putSetting("private_data_key", Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
					+ Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP));
				
			}
	        catch (Exception e)
	        {
				return false;
			}                
		}
		
		return true;
	}
	
	
	protected static boolean createKey (String password)
	{
		try
		{
			SecureRandom sr = new SecureRandom();
			// 32 random bytes hashed by SHA-256 still give 32 bytes, an AES-256 key.
			byte[] key = new byte[32];
			sr.nextBytes(key);
			
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			key = md.digest(key);
			
			return storeKey(key, password);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	
	/**
	 * Returns null for a null password, no stored key, any crypto or Base64 failure, or missing
	 * markers. The part count picks the scheme: "s:i:c" splits into three parts, so salt s and iv
	 * i feed PBKDF2 and CBC; a value with no colon is one part and is decrypted with the SHA-256
	 * key alone.
	 */
	protected static byte[] loadKey (String password)
	{
		byte[] key = null;
		
		if (password != null && hasStoredKey())
		{
			String str = Database.getSetting("private_data_key");
			try 
			{
				// A key stored without salt and iv was wrapped by the earlier form: a single SHA-256
				// of the password, in ECB mode
				String[] parts = str.split(":");
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				SecretKeySpec sks = new SecretKeySpec(md.digest(password.getBytes()), "AES");
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, sks);
				if (parts.length == 3)
				{
					cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					cipher.init(Cipher.DECRYPT_MODE, passwordKey(password, Base64.decode(parts[0], Base64.DEFAULT)),
						new IvParameterSpec(Base64.decode(parts[1], Base64.DEFAULT)));
				}
				// The last part is the ciphertext in both layouts, index 2 for three parts and
				// index 0 for one.
				byte[] data = cipher.doFinal(Base64.decode(parts[parts.length - 1].getBytes(), Base64.DEFAULT));
				str = new String(data);
				if (str.startsWith("@EMONEY@") && str.endsWith("@EMONEY@"))
				{
					key = Base64.decode(str.substring("@EMONEY@".length(), str.length() - "@EMONEY@".length()), Base64.DEFAULT);
				}
			}
	        catch (Exception e)
	        {
	        	key = null;
	        }                
		}
		
		return key;
	}
	
	
	/**
	 * PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit output gives an AES-256 key; the same
	 * password and salt always give the same key, which is why storeKey saves the salt.
	 */
	protected static SecretKeySpec passwordKey (String password, byte[] salt) throws Exception
	{
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		return new SecretKeySpec(factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded(), "AES");
	}
	
	
	protected static SecretKeySpec deriveKey (String password)
	{
		byte[] key = loadKey(password);
		return (key == null) ? null : new SecretKeySpec(key, "AES");
	}
	
	
	/*
	 *	Data encryption functions
	 */
	public static boolean unlock (String password)
	{
		// A null password locks and returns true; any other returns whether the key loaded,
		// leaving the data locked on failure.
		if (password == null)
		{
			key = null;
			encryptCipher = null;
			decryptCipher = null;
		}
		else
		{
			key = deriveKey(password);
			encryptCipher = null;
			decryptCipher = null;
			return (key != null);
		}
		return true;
	}
	
	
	public static boolean isUnlocked()
	{
		return (key != null);
	}


	/**
	 * Null or empty input gives "" even when locked; locked or failed encryption gives null. The
	 * shared cipher is re-initialised each call with a fresh IV, so equal plaintexts give
	 * different outputs.
	 */
	@SuppressLint("TrulyRandom")
	public static String encrypt (String s)
	{
		String result = null;
		
		if (s != null && s.isEmpty() == false)
		{
			try
			{
				if (key != null)
				{
					// CBC with a random IV for each value, stored as iv:ciphertext
					byte[] iv = new byte[16];
					new SecureRandom().nextBytes(iv);
					if (encryptCipher == null)
					{
						encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					}
					encryptCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
					s = "@EMONEY@" + s + "@EMONEY@";

					// Base64 never contains ':', so the two-part split in decrypt is unambiguous.
					result = Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
						+ Base64.encodeToString(encryptCipher.doFinal(s.getBytes()), Base64.NO_WRAP);
				}
			}
			catch (Exception e) 
			{
				result = null;
			}
		}
		else
		{
			result = "";
		}
		return result;
	}
	
	
	/**
	 * Empty input gives "", locked gives "********", and a failure or missing markers gives "".
	 * "abc:def" has two parts and is decrypted in CBC with iv abc; a value with no colon uses the
	 * cached ECB cipher.
	 */
	public static String decrypt (String s)
	{
		String result;
		
		if (s != null && s.isEmpty() == false)
		{
			result = "";
			try
			{
				if (key == null)
				{
					result = "********";
				}
				else
				{
					// A value stored without iv was encrypted by the earlier form, in ECB mode
					String[] parts = s.split(":");
					if (decryptCipher == null)
					{
						// Only the ECB cipher is cached, since it needs no IV; the CBC branch
						// builds a new cipher for every value's own IV.
						decryptCipher = Cipher.getInstance("AES");
						decryptCipher.init(Cipher.DECRYPT_MODE, key);
					}
					Cipher cipher = decryptCipher;
					if (parts.length == 2)
					{
						cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
						cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(parts[0], Base64.DEFAULT)));
					}
					byte[] input = Base64.decode(parts[parts.length - 1].getBytes(), Base64.DEFAULT);
					byte[] output = cipher.doFinal(input);
					result = new String(output);
					if (result.startsWith("@EMONEY@") && result.endsWith("@EMONEY@"))
					{
						result = result.substring("@EMONEY@".length(), result.length() - "@EMONEY@".length());
					}
					else
					{
						result = "";
					}
				}
			}
			catch (Exception e)
			{
				result = "";
			}
		}
		else
		{
			result = "";
		}
		return result;
	}

	
	/*
	 *	UI dialog helpers
	 */
	public static void requestPassword (final Context context)
	{
		requestPasswordThen(context, null);
	}
	
	
	public static void requestPasswordThen (final Context context, final OnPasswordEnteredListener listener)
	{
		if (isUnlocked())
		{
            // Already unlocked: the listener runs at once with no dialog, and registered listeners
            // are not notified.
            if (listener != null)
                listener.onPasswordEntered();
		}
		else
		{
			// The dialog validates each entry with checkPassword, so onPasswordSet should only see
			// a password that unlocks.
			if (hasStoredKey())
			{
		    	PasswordDialog pwd = new PasswordDialog(context);
		    	pwd.setListener(new PasswordDialog.OnPasswordDialogListener()
		    	{
		    		@Override
		    		public boolean checkPassword (String password)
		    		{
		    			return PrivateDatabase.checkPassword(password);
		    		}

					@Override
					public void onPasswordSet (String password)
					{
						if (unlock(password))
						{
				            if (listener != null)
				            	listener.onPasswordEntered();
				            PrivateDatabase.notifyPasswordListeners();
						}
					}
		    	});
		    	pwd.show();
			}
			else
			{
		    	// With no stored key any entry is accepted; changePassword with a null old
		    	// password creates a new key under it before unlocking.
		    	PasswordDialog pwd = new PasswordDialog(context, 1);
		    	pwd.setMessage(R.string.message_create_password);
		    	pwd.setListener(new PasswordDialog.OnPasswordDialogListener()
		    	{
		    		@Override
		    		public boolean checkPassword (String password)
		    		{
		    			return true;
		    		}

					@Override
					public void onPasswordSet (String password)
					{
						PrivateDatabase.changePassword(null, password);
						PrivateDatabase.unlock(password);
			    		if (listener != null)
			    			listener.onPasswordEntered();
			            PrivateDatabase.notifyPasswordListeners();
					}
		    	});
		    	pwd.show();
			}
        }
	}
	
	
	public static void changePasswordDialog (final Context context)
	{
		if (hasStoredKey())
		{
	    	// Two dialogs in turn: the old password, checked against the stored key, then a new
	    	// one accepted as is; changePassword rewraps the same key.
	    	PasswordDialog pwd = new PasswordDialog(context);
	    	pwd.setMessage(R.string.message_enter_previous_password);
	    	pwd.setListener(new PasswordDialog.OnPasswordDialogListener()
	    	{
	    		@Override
	    		public boolean checkPassword (String password)
	    		{
	    			return PrivateDatabase.checkPassword(password);
	    		}

				@Override
				public void onPasswordSet (final String password)
				{
			    	PasswordDialog pwd = new PasswordDialog(context, 1);
			    	pwd.setMessage(R.string.message_enter_new_password);
			    	pwd.setListener(new PasswordDialog.OnPasswordDialogListener()
			    	{
			    		@Override
			    		public boolean checkPassword (String newPassword)
			    		{
			    			return true;
			    		}

						@Override
						public void onPasswordSet (String newPassword)
						{
							changePassword(password, newPassword);
						}
			    	});
			    	pwd.show();
				}
	    	});
	    	pwd.show();
		}
		else
		{
	    	// With no stored key this runs the create-password flow, then locks again at once.
	    	requestPasswordThen(context, new OnPasswordEnteredListener()
	    	{
				@Override
				public void onPasswordEntered () 
				{
					PrivateDatabase.unlock(null);
				}
	    	});
		}
	}
}
