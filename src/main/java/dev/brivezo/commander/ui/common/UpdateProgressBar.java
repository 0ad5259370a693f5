/*
 * Shows an update download as a small fixed-size progress bar that stays hidden unless a download
 * is active. With a known percentage the bar fills and prints the value. Otherwise it animates
 * indeterminately with no text, and the tooltip names the version in both cases.
 */
package dev.brivezo.commander.ui.common;

import dev.brivezo.commander.service.DownloadProgress;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

import dev.brivezo.commander.common.Messages;

public final class UpdateProgressBar extends JPanel {

    private final JProgressBar progressBar = new JProgressBar(0, 100);

    public UpdateProgressBar() {
        super(new BorderLayout());
        setOpaque(false);
        progressBar.setStringPainted(true);
        Dimension size = new Dimension(130, 16);
        progressBar.setPreferredSize(size);
        progressBar.setMinimumSize(size);
        progressBar.setMaximumSize(size);
        add(progressBar, BorderLayout.CENTER);
        setVisible(false);
        setMaximumSize(new Dimension(130, 16));
    }

    public void showDownloadStatus(DownloadProgress status) {
        // A null status and an inactive download both hide the bar.
        if (status == null || !status.isActive()) {
            setVisible(false);
            return;
        }

        String versionText = status.version().toString();
        if (status.hasPercent()) {
            int percent = status.percent();
            progressBar.setIndeterminate(false);
            progressBar.setValue(percent);
            progressBar.setString(percent + "%");
            setToolTipText(Messages.formatMessage("main.update.downloading.percent", versionText, String.valueOf(percent)));
        } else {
            // Indeterminate mode has no meaningful value, so the string is set empty to keep a
            // stale percentage from showing.
            progressBar.setIndeterminate(true);
            progressBar.setString("");
            setToolTipText(Messages.formatMessage("main.update.downloading", versionText));
        }
        setVisible(true);
        // Changing visibility can change the layout of the parent, so the container is revalidated
        // before the repaint.
        revalidate();
        repaint();
    }
}
