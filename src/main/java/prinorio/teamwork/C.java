package prinorio.teamwork;

/**
 * Kept by Teamwork after a login (getCapture): the user name, the part of the login before '@'.
 */
public class C {
    private String username;

    public C(String username) {
        this.username = username;
    }
}
