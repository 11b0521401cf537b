package model;

/** A shared camera's access settings (camshare/<owner>/<device>/security/settings). */
public class SecuritySettings {
    public String password_code;
    public boolean password_enabled;
    public boolean friend_limit_enabled;
}
