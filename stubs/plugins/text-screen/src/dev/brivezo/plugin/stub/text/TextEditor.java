/*
 * Stand-in for the text editor plugin of Brivezo Commander, which is not in this repository.
 */
package dev.brivezo.plugin.stub.text;

/**
 * The text screen declared with the Editor role: it also saves the file.
 */
public class TextEditor extends TextScreen {

    public TextEditor() {
        super(true);
    }
}
