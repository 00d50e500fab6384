/*
 * Checks the transfer file. TransferDataBuilder turns key=value lines into encoded text for each
 * KeyType and back again, and TransferFile.loadTransferData reads the file into
 * AccessTokenSingleton, UserInfo and shared preferences, falling back to the old Blowfish format.
 * setUp puts the file at external storage/<package>/transfer.txt and makes its folder. Each test
 * writes the file through write, save or blowfish before it loads it.
 */
package jp.selvonia.samurai.transfer;

import static org.junit.Assert.*;

import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.selvonia.samurai.AccessTokenSingleton;
import jp.selvonia.samurai.UserInfo;
import jp.selvonia.samurai.transfer.TransferCipher.KeyType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private Device d;
    private File transfer;

    @Before
    public void setUp() throws Exception {
        d = new Device();
        transfer = new File(Environment.getExternalStorageDirectory(), d.app.getPackageName() + "/transfer.txt");
        transfer.getParentFile().mkdirs();
    }

    /**
     * The token lines come first and are optional, while user_id, username and password are always
     * present. For example, account("k1", true) gives seven lines.
     */
    private static String account(String name, boolean token) {
        return (token ? "token_type=bearer\naccess_token=at" + name + "\nexpires_in=3600\nrefresh_token=rt" + name + "\n" : "")
                + "user_id=7\nusername=" + name + "\npassword=pw" + name + "\n";
    }

    private void write(String data) throws Exception {
        Files.writeString(transfer.toPath(), data);
    }

    /**
     * Writes the data as a current save would, encoded with the TRANSFER key.
     */
    private void save(String plain) throws Exception {
        TransferDataBuilder b = new TransferDataBuilder();
        b.setData(plain);
        write(b.getEncodeDataAll(KeyType.TRANSFER));
    }

    /** The transfer file as the old format wrote it. */
    private static String blowfish(String plain) throws Exception {
        // Blowfish uses the default transformation, and its output is URL-safe Base64 with no
        // padding or line breaks, which is the text the fallback must read.
        Cipher c = Cipher.getInstance("Blowfish");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_LEGACY_TRANSFER_KEY".getBytes(), "Blowfish"));
        return Base64.encodeToString(c.doFinal(plain.getBytes()), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void cipherRoundTripsPerKeyType() throws Exception {
        // Every type is sealed before any is opened, so each decode runs after the encodes of all
        // the other types.
        Map<KeyType, String> sealed = new EnumMap<>(KeyType.class);
        for (KeyType t : KeyType.values()) {
            TransferDataBuilder b = new TransferDataBuilder();
            b.append("type", t.name());
            b.append("n", "" + t.GetNumber());
            // A value that holds '=' characters must come back whole.
            b.append("p", "x==");
            sealed.put(t, b.getEncodeDataAll(t));
        }
        for (KeyType t : KeyType.values()) {
            TransferDataBuilder b = new TransferDataBuilder();
            // The trailing newline, as a file read might add, must be ignored.
            b.setEncodeData(sealed.get(t) + "\n", t);
            assertEquals("type=" + t.name() + "\nn=" + t.GetNumber() + "\np=x==\n", b.getDataAll());
            assertEquals(t.name(), b.getData("type"));
            assertEquals("x==", b.getData("p"));
            assertNull(b.getData("missing"));
        }
    }

    @Test
    public void oldFormatFallsBack() throws Exception {
        write(blowfish(account("old1", true)));
        assertTrue(TransferFile.getInstance().loadTransferData(d.app));
        assertEquals("atold1", AccessTokenSingleton.getInstance().getAccessToken().getAccessToken());
        assertEquals("old1", UserInfo.getInstance().getUserName());

        new TransferDataBuilder().getEncodeDataAll(KeyType.TRANSFER); // key and IV files of a newer save
        // Even with those files on disk, the Blowfish file still loads. The two-argument load
        // needs no token lines and stores the password in the package-named preferences.
        write(blowfish(account("old2", false)));
        assertTrue(TransferFile.getInstance().loadTransferData(d.app, UserInfo.getInstance()));
        assertEquals("pwold2", d.app.getSharedPreferences(d.app.getPackageName(), 0).getString("password", null));
    }

    @Test
    public void transferFileKeyChecks() throws Exception {
        TransferFile f = TransferFile.getInstance();
        // With no file, both loads fail.
        transfer.delete();
        assertFalse(f.loadTransferData(d.app));
        assertFalse(f.loadTransferData(d.app, UserInfo.getInstance()));
        UserInfo.getInstance().set(d.app, 1, "before", "pw");
        // Without refresh_token, the one-argument load fails and leaves UserInfo at "before",
        // while the UserInfo load accepts the same file.
        save(account("k1", true).replace("refresh_token=rtk1\n", ""));
        assertFalse(f.loadTransferData(d.app));
        assertEquals("before", UserInfo.getInstance().getUserName());
        assertTrue(f.loadTransferData(d.app, UserInfo.getInstance()));
        assertEquals("k1", UserInfo.getInstance().getUserName());
        // Without a password, the UserInfo load fails and keeps the earlier user, k1.
        save("user_id=2\nusername=k2\n");
        assertFalse(f.loadTransferData(d.app, UserInfo.getInstance()));
        assertEquals("k1", UserInfo.getInstance().getUserName());
    }
}
