/*
 * Callback pair that signals the start and the outcome of chat session recreation.
 */
package it.drabevan.gogojobo.chat.core;

public interface ApplicationSessionStateCallback {

    void onStartSessionRecreation();

    void onFinishSessionRecreation(boolean success);
}
