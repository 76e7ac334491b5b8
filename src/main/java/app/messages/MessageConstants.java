package app.messages;

public final class MessageConstants {
}
