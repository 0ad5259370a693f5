/*
 * Pairs a file-panel controller with the FilePanel it builds from that same controller, and passes
 * status messages straight through to the panel. Equality and hashing use only the panel, while
 * toString shows both panel and controller.
 */
package dev.brivezo.commander.ui.filePanel.view;

import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class FilePanelView {

    private FilePanel panel;
    @EqualsAndHashCode.Exclude
    private FilePanelController controller;
    
    public FilePanelView(FilePanelController controller) {
        this.controller = controller;
        this.panel  = new FilePanel(controller);
    }
    
    public void showStatus(String message) {
        panel.showStatus(message);
    }

    @Override
    public String toString() {
        return "View(panel=" + getPanel() + ", controller=" + getController() + ")";
    }
}
