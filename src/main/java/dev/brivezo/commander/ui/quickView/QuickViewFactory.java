package dev.brivezo.commander.ui.quickView;

/**
 * Quick View factory of one workspace. The workspace module keeps one instance per workspace;
 * nothing in the program calls it yet.
 */
public class QuickViewFactory {
}
