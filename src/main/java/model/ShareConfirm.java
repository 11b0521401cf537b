package model;

/** One account a camera is shared with (camshare/<owner>/<device>/sharee/<uid>). */
public class ShareConfirm {
    public String email;
    public boolean confirmed;
}
