/*
 * Turns one plain string into the encrypted text sent onward.
 */
package app.partner;

/**
 * Encrypts personal values (date of birth, user name) before they leave the partner module.
 */
public interface PartnerEncryptor {

    String encrypt(String data);
}
