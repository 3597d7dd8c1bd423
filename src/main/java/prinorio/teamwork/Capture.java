package prinorio.teamwork;

/**
 * Kept by Teamwork after a login (getCapture): the user name, the part of the login before '@'.
 */
public class Capture {
    private String username;

    public Capture(String username) {
        this.username = username;
    }
}
