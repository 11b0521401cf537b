package camshare;

/**
 * A friend's e-mail address as a Realtime Database key. Keys cannot hold '.', so it is written as
 * ',' (which an address cannot hold) and read back.
 */
public class FriendKey {
    public static String encode(String email) {
        return email == null ? null : email.trim().toLowerCase(java.util.Locale.US).replace('.', ',');
    }

    public static String decode(String key) {
        return key == null ? null : key.replace(',', '.');
    }
}
