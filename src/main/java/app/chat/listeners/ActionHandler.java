package app.chat.listeners;

import java.io.File;

import app.models.ChatMessage;

/**
 * Receives what the visitor does with a message in the chat list: opening its image, file or card,
 * pressing its action button, long-pressing or acting on it.
 */
public interface ActionHandler {
    void openImage(ChatMessage message);

    void openFile(File file);

    /**
     * Opens the image of a bot message.
     */
    void openBotCardImage(ChatMessage message);

    /**
     * Opens the image of the card at position of a bot message.
     */
    void openBotCardImage(ChatMessage message, int position);

    void onImageClick(ChatMessage message);

    void onIconClick(ChatMessage message);

    void onCardClick(ChatMessage message, int position);

    void onCarouselImageClick(ChatMessage message, int position);

    void onActionButtonClick();

    void onLongClick(ChatMessage message);

    void copyMessage(ChatMessage message);

    void onMessageAction(ChatMessage message, int action);
}
