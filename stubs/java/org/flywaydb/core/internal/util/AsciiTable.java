/* Stand-in for the host program's API: renders rows as a text table. */
package org.flywaydb.core.internal.util;

import java.util.ArrayList;
import java.util.List;

public class AsciiTable {
    private final List<String> columns;
    private final List<List<String>> rows;
    private final boolean printHeader;
    private final String title;
    private final String emptyText;

    public AsciiTable(List<String> columns, List<List<String>> rows, boolean printHeader, String title, String emptyText) {
        this.columns = columns;
        this.rows = rows;
        this.printHeader = printHeader;
        this.title = title;
        this.emptyText = emptyText;
    }

    /** The table; when there are no rows, one row spanning the table holds the empty text. */
    public String render() {
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            int width = text(columns.get(i)).length();
            for (List<String> row : rows) {
                width = Math.max(width, i < row.size() ? text(row.get(i)).length() : 0);
            }
            widths.add(width);
        }
        int inner = widths.stream().mapToInt(w -> w + 3).sum() - 3;
        if (rows.isEmpty() && !widths.isEmpty() && text(emptyText).length() > inner) {
            widths.set(widths.size() - 1, widths.get(widths.size() - 1) + text(emptyText).length() - inner);
        }
        String ruler = ruler(widths);
        StringBuilder out = new StringBuilder();
        if (StringUtils.hasText(title)) {
            out.append(title).append('\n');
        }
        out.append(ruler);
        if (printHeader) {
            out.append(line(columns, widths)).append(ruler);
        }
        if (rows.isEmpty()) {
            out.append("| ").append(StringUtils.rightPad(text(emptyText), ruler.length() - 5, ' ')).append(" |\n");
        } else {
            for (List<String> row : rows) {
                out.append(line(row, widths));
            }
        }
        return out.append(ruler).toString();
    }

    private static String ruler(List<Integer> widths) {
        StringBuilder builder = new StringBuilder("+");
        for (int width : widths) {
            builder.append("-".repeat(width + 2)).append('+');
        }
        return builder.append('\n').toString();
    }

    private static String line(List<String> cells, List<Integer> widths) {
        StringBuilder builder = new StringBuilder("|");
        for (int i = 0; i < widths.size(); i++) {
            builder.append(' ').append(StringUtils.rightPad(i < cells.size() ? text(cells.get(i)) : "", widths.get(i), ' ')).append(" |");
        }
        return builder.append('\n').toString();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
