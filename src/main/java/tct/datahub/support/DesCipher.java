package tct.datahub.support;

import app.filemanager.util.Logger;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;

/**
 * Holds one key made in the constructor. encryptFile streams a whole file through it.
 */
public class DesCipher {
    public Key key;

    public DesCipher() {
        initKey("KEY_SEED_PLACEHOLDER");
    }

    /**
     * Failures are logged, then thrown on to the caller. A failure partway can leave destFile
     * empty or partial.
     */
    public void encryptFile(String sourceFile, String destFile) throws Exception {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            try (InputStream is = new FileInputStream(sourceFile);
                 OutputStream out = new FileOutputStream(destFile);
                 CipherInputStream cis = new CipherInputStream(is, cipher)) {
                int b;
                byte[] d = new byte[1024];
                // Stops when read returns -1 at end of stream.
                while ((b = cis.read(d)) > 0) {
                    out.write(d, 0, b);
                }
            } catch (Exception ex) {
                Logger.error(ex.toString());
                throw ex;
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
            throw ex;
        }
    }

    /**
     * The key is a random AES key; the seed is not used. Any failure is rethrown as
     * RuntimeException, so construction fails with it.
     */
    public void initKey(String strKey) {
        try {
            KeyGenerator _generator = KeyGenerator.getInstance("AES");
            _generator.init(new SecureRandom());
            key = _generator.generateKey();
            Logger.info("DESUtil", "[getKey]: key generated");
        } catch (Exception exception) {
            throw new RuntimeException("Error initializing SqlMap class. Cause: " + exception);
        }
    }
}
