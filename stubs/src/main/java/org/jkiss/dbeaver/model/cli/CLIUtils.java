// Stand-in for the host platform: command line helpers.
package org.jkiss.dbeaver.model.cli;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.cli.model.option.InputFileOption;
import org.jkiss.utils.CommonUtils;

public class CLIUtils {

    private CLIUtils() {
    }

    /**
     * The whole text of the option's file if one is named; otherwise all of standard input when it
     * is piped (no console); otherwise null. Both are read as UTF-8.
     */
    public static String readValueFromFileOrSystemIn(InputFileOption option) throws CLIException {
        String inputFile = option == null ? null : option.getInputFile();
        if (CommonUtils.isNotEmpty(inputFile)) {
            try {
                return Files.readString(Path.of(inputFile), StandardCharsets.UTF_8);
            } catch (IOException | InvalidPathException e) {
                throw new CLIException("Error reading input file: " + e.getMessage(), e, (short) 1);
            }
        }
        if (System.console() != null) {
            return null;
        }
        try {
            return new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CLIException("Error reading standard input: " + e.getMessage(), e, (short) 1);
        }
    }

    /**
     * Lays rows out as a text table: header, dashes, then one line per row, columns separated by
     * two spaces and lines by "\n". Columns are the first row's keys; null cells print as "". The
     * last column is not padded, and no rows give an empty string.
     */
    public static String formatAsTable(List<Map<String, String>> rows) {
        if (rows.isEmpty()) {
            return "";
        }
        List<String> columns = new ArrayList<>(rows.get(0).keySet());
        int[] widths = new int[columns.size()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = columns.get(i).length();
            for (Map<String, String> row : rows) {
                widths[i] = Math.max(widths[i], CommonUtils.notEmpty(row.get(columns.get(i))).length());
            }
        }
        List<String> dashes = new ArrayList<>();
        for (int width : widths) {
            dashes.add("-".repeat(width));
        }
        StringBuilder sb = new StringBuilder();
        appendLine(sb, columns, widths);
        appendLine(sb, dashes, widths);
        for (Map<String, String> row : rows) {
            List<String> cells = new ArrayList<>();
            for (String column : columns) {
                cells.add(CommonUtils.notEmpty(row.get(column)));
            }
            appendLine(sb, cells, widths);
        }
        return sb.toString();
    }

    private static void appendLine(StringBuilder sb, List<String> cells, int[] widths) {
        if (sb.length() > 0) {
            sb.append('\n');
        }
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) {
                sb.append("  ");
            }
            String cell = cells.get(i);
            sb.append(cell);
            if (i < cells.size() - 1) {
                sb.append(" ".repeat(widths[i] - cell.length()));
            }
        }
    }
}
