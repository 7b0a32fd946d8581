package it.drabevan.gogojobo.chat;

/**
 * Notifies app components that session was recreated.
 * Use this if you need to add some logic when session was recreated.
 */
public interface SessionRecreatedListener {

    /**
     * Implementations should not assume which thread calls this.
     */
    void onSessionRecreated();
}
