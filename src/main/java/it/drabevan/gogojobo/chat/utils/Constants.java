package it.drabevan.gogojobo.chat.utils;

/**
 * Constants to be used along the application.
 * Change them to fit the application needs.
 */
public final class Constants {

    // Suppress default constructor for noninstantiability
    private Constants() {
        // not called
    }

    /**
     * Values identifying which fragment to load; the two must stay distinct.
     */
    public static class FragmentToLoad {
        public static final int DIALOGS_FRAGMENT = 0;
        public static final int CHAT_FRAGMENT = 1;
    }
}
