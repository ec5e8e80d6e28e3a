package utils;

/**
 * Routes the chat window's actions; the window keeps a reference to it but calls nothing on it yet.
 */
public class ActionRouter {
}
