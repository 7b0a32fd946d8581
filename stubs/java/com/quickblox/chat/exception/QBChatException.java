// Stand-in for com.quickblox.chat.exception.QBChatException (QuickBlox Android SDK 2.x): an error message of the chat.
package com.quickblox.chat.exception;

public class QBChatException extends Exception {
}
