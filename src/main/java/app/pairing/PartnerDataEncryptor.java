package app.pairing;

import app.util.AppLogger;

import app.partner.PartnerEncryptor;
import app.partner.network.Encrypter;

public class PartnerDataEncryptor implements PartnerEncryptor {
    @Override
    public String encrypt(String data) {
        // Stays null when encryption throws, so callers receive null rather than an exception and
        // must check for it.
        String encryptedData = null;
        try {
            //The first String is the data to be encrypted
            //The second and third Strings are the security strings of the partner module
            encryptedData = Encrypter.encrypt(data,"PARTNER_SECRET_PLACEHOLDER","PARTNER_SALT_PLACEHOLDER");
        } catch (Exception e) {
            // The failure is only recorded when logging is enabled; otherwise it is silent.
            if(AppLogger.logsEnabled)
                AppLogger.info("PartnerDataEncryptor", "Encryption Error: "+e.getMessage());
        }
        return encryptedData;
    }
}
