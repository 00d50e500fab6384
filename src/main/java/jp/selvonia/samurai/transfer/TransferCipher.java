/*
 * Encrypts and decrypts strings with AES in CBC mode, and keeps each key and IV as small files on
 * external storage at a location chosen by KeyType. encrypt makes a fresh 128-bit key on every
 * call, writes it to the key file, encrypts the Base64 form of the text, and then stores the IV
 * the cipher picked in the IV file. decrypt reads both files back for the same KeyType and undoes
 * the steps in reverse order. Each encrypt overwrites the key and IV for its type, so only the
 * latest ciphertext of a type can be decrypted. One shared instance is reached through
 * GetInstance.
 */
package jp.selvonia.samurai.transfer;

import android.os.Environment;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.selvonia.samurai.util.LogUtil;

public class TransferCipher {

    private static TransferCipher instance = new TransferCipher();

    private static final String TAG = TransferCipher.class.getSimpleName();

    public static TransferCipher GetInstance(){
        return instance;
    }

    private final String KEY_ALGORITHM = "AES";
    private final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    /**
     * URL-safe alphabet, no line breaks and no trailing '=' padding. The same flags are used for
     * the inner encoding of the plain text and the outer encoding of the ciphertext, and decrypt
     * depends on that match.
     */
    private final int ENCODE_FLAG = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    /**
     * Size in bits, so generated keys and key files are 16 bytes.
     */
    private final int KEY_LENGTH = 128;

    private TransferCipher(){}

    /**
     * Picks which pair of key and IV files is used. number indexes the three parallel arrays
     * below, so the order of the constants must match the order of the array entries.
     */
    public enum KeyType {
        TRANSFER(0),
        ALREADY_START_UP(1),
        GROUP_ID(2),
        DEVICE_GROUP_ID(3);

        private int number = 0;
        KeyType(int n){
            number = n;
        }
        public int GetNumber(){
            return number;
        }
        /**
         * Entries 0 and 1 share one directory, and entries 2 and 3 share another, so within a
         * directory the types are kept apart only by their file names.
         */
        final private String[] storageDirectorys = {
                "/network.omo.samurai", "/network.omo.samurai", "/network.omo", "/network.omo"
        };
        public String getStorageDirectory(){
            // Returns null for an index past the array. Each of the four constants has a number
            // from 0 to 3, and each array has four entries, so every constant finds its entry.
            if(number < storageDirectorys.length) {
                return storageDirectorys[number];
            }
            else {
                return null;
            }
        }
        public String getStorageDirectoryPath(){
            // Example: for GROUP_ID this is the external storage root followed by "/network.omo".
            return Environment.getExternalStorageDirectory() + this.getStorageDirectory();
        }

        final private String[] keyFileNames = {
                ".mdnk", ".mdnasuk", ".mdnsk", ".mdnsdk"
        };
        public String getKeyFileName(){
            if(number < keyFileNames.length) {
                return keyFileNames[number];
            }
            else {
                return null;
            }
        }

        final private String[] ivFileNames = {
                ".mdni", ".mdnasui", ".mdnsi", ".mdnsdi"
        };
        public String getIvFileName(){
            if(number < ivFileNames.length) {
                return ivFileNames[number];
            }
            else {
                return null;
            }
        }
    }

    public String encrypt(KeyType type, String plainText) throws Exception {
        byte[] key = getKey(); // 暗号鍵の生成
        writeKeyFile(type, key);

        // 暗号の生成
        LogUtil.d(TAG, "encrypt type:" + type + " keyLength:" + key.length);
        SecretKeySpec sksSpec = new SecretKeySpec(key, KEY_ALGORITHM);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        // No IV is passed, so the provider generates one. The call at 102 reads it back from the
        // cipher parameters so it can be saved.
        cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
        // The text is Base64-encoded before encryption, using the platform default charset.
        // Example: "a=1\n" is 4 bytes, which encode to "YT0xCg" (6 bytes), and PKCS5 pads that to
        // one 16-byte block.
        byte[] encrypted = cipher.doFinal(Base64.encode(plainText.getBytes(), ENCODE_FLAG));
        writeIvFile(type, cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
        // Continuing the example, 16 ciphertext bytes become a 22-character string without
        // padding.
        return Base64.encodeToString(encrypted, ENCODE_FLAG);
    }

    public String decrypt(KeyType type, String encodedText) throws Exception {
        // 鍵の読み込み
        byte[] key = readKeyFile(type);

        // 暗号の復号 (a missing key throws here)
        LogUtil.d(TAG, "decrypt type: " + type + " keyLength:" + key.length);

        // readIvFile returns null only when the storage directory is absent; in that case the
        // input comes back unchanged.
        byte[] iv = readIvFile(type);
        if(iv == null){
            return encodedText;
        }
        byte[] encrypted = Base64.decode(encodedText, ENCODE_FLAG);
        SecretKeySpec sksSpec = new SecretKeySpec(key, KEY_ALGORITHM);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        // The IV must be the one written by the encrypt call that produced this text, or the first
        // block decrypts wrongly.
        cipher.init(Cipher.DECRYPT_MODE, sksSpec, new IvParameterSpec(iv));
        // The decrypted bytes are the Base64 text made in encrypt, so a second decode recovers the
        // original bytes, which are then read with the default charset.
        byte[] decoded = Base64.decode(cipher.doFinal(encrypted), ENCODE_FLAG);
        return new String(decoded);
    }

    /**
     * Each call seeds a new SecureRandom and returns the raw 16-byte encoding of a new key.
     */
    private byte[] getKey() throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance(KEY_ALGORITHM);
        kgen.init(KEY_LENGTH, new SecureRandom());
        SecretKey key = kgen.generateKey();
        return key.getEncoded();
    }

    /**
     * mkdir creates only the last path level, so it needs the storage root to exist; its result is
     * not checked. The return value comes from writeFile.
     */
    private boolean writeKeyFile(KeyType type, byte[] key) throws Exception {
        File dirFile = new File(type.getStorageDirectoryPath());
        if(dirFile.isDirectory() == false){
            dirFile.mkdir();
        }
        return writeFile(new File(dirFile.getAbsolutePath() + "/" + type.getKeyFileName()), key);
    }

    /**
     * Returns null when the directory is missing. If the directory exists but the file does not,
     * opening the FileInputStream throws FileNotFoundException.
     */
    private byte[] readKeyFile(KeyType type) throws Exception {
        File dirFile = new File(type.getStorageDirectoryPath());
        if(dirFile.isDirectory() == false){
            LogUtil.d(TAG , "No directory : " + dirFile.getAbsolutePath());
            return null;
        }
        return readFile(new File(dirFile.getAbsolutePath() + "/" + type.getKeyFileName()));
    }

    private boolean writeIvFile(KeyType type, byte[] iv) throws Exception {
        File dirFile = new File(type.getStorageDirectoryPath());
        if(dirFile.isDirectory() == false){
            dirFile.mkdir();
        }
        return writeFile(new File(dirFile.getAbsolutePath() + "/" + type.getIvFileName()), iv);
    }

    private byte[] readIvFile(KeyType type) throws Exception {
        File dirFile = new File(type.getStorageDirectoryPath());
        if(dirFile.isDirectory() == false){
            LogUtil.d(TAG , "No directory : " + dirFile.getAbsolutePath());
            return null;
        }
        return readFile(new File(dirFile.getAbsolutePath() + "/" + type.getIvFileName()));
    }

    /**
     * FileOutputStream is opened without append, so any earlier key or IV is replaced. The method
     * returns true on every normal exit and reports failures only as exceptions.
     */
    private boolean writeFile(File file, byte[] bin) throws Exception {
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
        outputStream.write(bin);
        outputStream.flush();
        outputStream.close();
        LogUtil.d(TAG , "writeFile : " + file.getAbsolutePath());
        return true;
    }

    private byte[] readFile(File file) throws Exception {
        // The buffer is sized from the file length: 16 bytes for both an AES-128 key file and a
        // CBC IV file.
        int fileLength = (int)file.length();
        byte[] bin = new byte[fileLength];
        FileInputStream fileInputStream = new FileInputStream(file);
        fileInputStream.read(bin, 0, fileLength);
        fileInputStream.close();
        LogUtil.d(TAG , "readFile : " + file.getAbsolutePath());
        return bin;
    }
}
