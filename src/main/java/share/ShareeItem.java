package share;

/** A row of the sharee list: the account's uid and e-mail. */
public class ShareeItem {
    public String id;
    public String email;
}
