package jp.co.lorretor.fzgui;

/**
 * 外部API: GuiManager holds it as a type and calls nothing on it.
 */
public interface GuiExternalAPI {
}
