/*
 * Stand-in for the text viewer plugin of Brivezo Commander, which is not in this repository.
 */
package dev.brivezo.plugin.stub.text;

/**
 * The text screen declared with the Viewer role: the file is read-only.
 */
public class TextViewer extends TextScreen {

    public TextViewer() {
        super(false);
    }
}
