package unnamed;

/**
 * The signed-in account, kept by SessionStore between starts. loginTime is 0 when signed out.
 */
public final class UserAccount
{
    public String userName = "";
    public String password = "";
    public String deviceType = "";
    public String nickname = "";
    // uid and pass (the session key) come from the service at sign-in
    public String uid = "";
    public String pass = "";
    public long loginTime = 0L;
}
