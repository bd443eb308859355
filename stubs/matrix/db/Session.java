/* Stand-in for the ENOVIA host (stubs/): the session of a context. */
package matrix.db;

public class Session
{
    private final String sessionId;

    public Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
