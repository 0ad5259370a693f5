/*
 * Stand-in for JediTerm's com.jediterm.core.util.TermSize (JediTerm is not served by any reachable registry).
 * Not a copy of JediTerm: written from the callers in Brivezo Commander (ui/LocalPtyConnector, ui/SessionTtyConnector).
 */
package com.jediterm.core.util;

/**
 * A terminal size in character cells.
 */
public final class TermSize {

    private final int columns;
    private final int rows;

    public TermSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }
}
