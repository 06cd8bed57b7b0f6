// Stand-in for the host platform: picocli mixin for the input file option.
package org.jkiss.dbeaver.model.cli.model.option;

import picocli.CommandLine;

public class InputFileOption {

    @CommandLine.Option(names = {"-input-file"}, description = "Path to the input file")
    private String inputFile;

    public String getInputFile() {
        return inputFile;
    }
}
