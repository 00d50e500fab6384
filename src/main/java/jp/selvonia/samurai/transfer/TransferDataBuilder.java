/*
 * Holds transfer data as newline-separated key=value lines in a StringBuilder, and turns the whole
 * text into an encrypted string and back. Encryption goes through TransferCipher for a given
 * KeyType. setEncodeDataOld reads the older format, which is Blowfish-encrypted with CRYPTO_KEY.
 */
package jp.selvonia.samurai.transfer;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.selvonia.samurai.util.LogUtil;

public class TransferDataBuilder {

	private static final String CRYPTO_KEY = "YOUR_LEGACY_TRANSFER_KEY";
	private static final boolean CRYPTO_OFF = false;


	StringBuilder mData = null;
	
	public TransferDataBuilder(){
		mData = new StringBuilder();
	}

	public String getDataAll() {
		return new String(mData);
	}

	public String getEncodeDataAll(TransferCipher.KeyType keyType) throws Exception {
		String data = new String(mData);
		LogUtil.d("TransferCipher", "encode length:" + data.length());
		return TransferCipher.GetInstance().encrypt(keyType, data);
	}
	
	// Blowfish decryption used by the old transfer format
	private String decrypt(String cryptoKey, String encodedText) throws Exception {
	    // Only one Base64 layer here, unlike TransferCipher. The key is the key string's bytes in
	    // the default charset, and no IV is supplied.
	    final byte[] encrypted = Base64.decode(encodedText, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	    final SecretKeySpec aKey = new SecretKeySpec(cryptoKey.getBytes(),
	            "Blowfish");
	    final Cipher aCipher = Cipher.getInstance("Blowfish");
	    aCipher.init(Cipher.DECRYPT_MODE, aKey);
	    return new String(aCipher.doFinal(encrypted));
	}
	
	public void setData(String data){
		mData = new StringBuilder(data);
	}

	public void setEncodeData(String data, TransferCipher.KeyType keyType) throws Exception {
		// TransferCipher.decrypt returns the input unchanged when no IV is available, so that text
		// is stored here as is.
		String strDecrypt = TransferCipher.GetInstance().decrypt(keyType, data);
		if(strDecrypt != null){
			LogUtil.d("TransferCipher", "decode length:" + strDecrypt.length());
			mData = new StringBuilder(strDecrypt);
		}
		else {
			setEncodeDataOld(data);
		}
	}
	public void setEncodeDataOld(String data) throws Exception {
		mData = new StringBuilder(decrypt(CRYPTO_KEY, data));
	}
	
	/**
	 * Example: append("expires_in", "3600") adds "expires_in=3600\n". A key containing '=', or a
	 * key or value containing a newline, would be read back differently by getData.
	 */
	public void append(String key, String data){
		mData.append(key);
		mData.append("=");
		mData.append(data);
		mData.append("\n");
	}
	
	/**
	 * Lines are split at the first '=' only, so values may contain '='. Lines with an empty value
	 * are skipped, and the first non-empty match wins: for "a=\na=2\n", getData("a") returns "2".
	 * Returns null if there is no match.
	 */
	public String getData(String key){
		String[] list = new String(mData)
		           .split("\n");
		for(int i = 0 ; i < list.length; i++){
			String[] pair =list[i].split("=", 2); 
			if(pair.length > 1 && !pair[1].isEmpty() && pair[0].equals(key)){
				return pair[1];
			}
		}
		return null;
	}

}
