/*
 * Runs the database-model import as a command-line program. The constructor registers the options,
 * grouped as Target, Options, Advanced and Expert, each with its default value. checkOptions
 * rejects a run that has no source or no target. process reads each option back by the key it was
 * registered under and passes them all to the importer's importDatabaseModel, then logs the
 * duration, the row rate and the memory use through the shared out logger.
 */
package com.brinorix.extractor.cli;

import com.brinorix.cli.CommandLineApplication;
import com.brinorix.extractor.configuration.Configuration;
import com.brinorix.util.StringHelper;

/**
 * The Importer class defines how the import program works as a command line application.
 */
public class Importer
extends CommandLineApplication
{
    /**
     * Initializes the command-line interface
     */
    protected Importer()
    {
        // Initialize logic
        super("Importer", Configuration.getTechnicalVersion(), "Copyright (c) 2010 Example Corp");

        // Add options
        addFolderOption("Target", "target", "Target Folder Path",
                "Target Folder Path", "deliveryResults");
        addBooleanOption("Options", "v", "Verbose Listing",
                "Verbose", "true");
        addFileOption("Options","source", "Extraction File Path",
                "Extraction File Path", "exportResults", "*.*");

        // Advanced and Expert options carry an OptionMode, unlike the Target and Options entries
        // above, which use the shorter overloads.
        addBooleanOption("Advanced",OptionMode.Advanced, "dispatch", "Target Folders Dispatching",
                "Target Folders Dispatching", "false");
        addBooleanOption("Advanced",OptionMode.Advanced, "logtime", "Log Time",
                "Log Time", "true");

        addBooleanOption("Expert", OptionMode.Expert, "zip", "Source Zip Packaging",
                "Source Zip Packaging", "true");
        // The config option defaults to an empty string, and process forwards that value unchanged
        // as the configuration path override.
        addInternalFileOption("Expert", OptionMode.Expert, "config", "Configuration File Path",
                "Configuration File Path Override", "", "*.config");
        addBooleanOption("Expert", OptionMode.Expert, "ziptarget", "TargetZipPackaging",
                "Target Zip Packaging", "false");
        addBooleanOption("Expert", OptionMode.Expert, "unicode", "Unicode Encoding",
                "Unicode Encoding", "false");
        addStringOption("Expert", OptionMode.Expert, "platform", "Database Platform",
                "Platform Override", "");
        addBooleanOption("Expert", OptionMode.Expert, "relativepaths", "Relative Paths in UAX Files",
                "UAX Relative Paths", "true");
        addBooleanOption("Expert", OptionMode.Expert, "uaxcode", "Source Code Information in UAX Files",
                "UAX Code Information Generation", "true");
        addBooleanOption("Expert", OptionMode.Expert, "checkconfig", "Verbose Configuration Loading",
                "Verbose Configuration", "false");

        // The file chosen with l becomes the application's output destination, so the log messages
        // printed in process go there.
        setOutputOption(addFileOption("Advanced", OptionMode.Advanced, "l", "Log File Path",
                        "Log File", "", "*.*"));
    }

    /**
     * Checks that the source and target options are supplied
     *
     * @return true if the options are consistents, false otherwise
     */
    @Override
    protected final boolean checkOptions()
    {
        // Both checks must pass; returning false on either source or target means the run has
        // nothing to read or nowhere to write.
        if (StringHelper.isNull(getStringOption("source")))
            return false;
        if (StringHelper.isNull(getStringOption("target")))
            return false;
        return true;
    }

    @Override
    protected final void process()
    {
        // Each key here must match one registered in the constructor, or the option value will not
        // be found.
        String configurationFilePath = getStringOption("config");
        String sourcePath = getStringOption("source");
        String targetPath = getStringOption("target");
        boolean dispatchToSubFolders = getBooleanOption("dispatch");
        boolean zipTargetFolder = getBooleanOption("ziptarget");
        String overridePlatform = getStringOption("platform");
        boolean zipSourceFolder = getBooleanOption("zip");
        // Source and UAX directory generation are always on here; no command-line option changes
        // them.
        boolean generateSources = true;
        boolean generateUAXSources = getBooleanOption("uaxcode");
        boolean generateUAXDirectory = true;
        boolean generateRelativePaths = getBooleanOption("relativepaths");
        boolean unicodeFormat = getBooleanOption("unicode");
        boolean verifyConfigurationFile = getBooleanOption("checkconfig");
        boolean printVerbose = getBooleanOption("v");
        
        // Set before the importer is built and before anything is printed, so every log line
        // follows the logtime choice (default true).
        out.setTimestampMode(getBooleanOption("logtime"));
        
        // The fully qualified name is needed because this command-line class is also called
        // Importer.
        com.brinorix.extractor.importer.Importer importer = new com.brinorix.extractor.importer.Importer(out);

        // Some messages for easy reading of the log
        out.print("DB_INJECTOR_START_IMPORT");
        out.print("DB_INJECTOR_SOURCE", "SOURCE_PATH", sourcePath);
        out.print("DB_INJECTOR_TARGET", "TARGET_PATH", targetPath);
        
        // Measure time
        long startTime = System.currentTimeMillis();
        
        // Start injection and measure number of rows
        int rowsCount = importer.importDatabaseModel(sourcePath, targetPath,
            dispatchToSubFolders, zipTargetFolder, configurationFilePath, overridePlatform, zipSourceFolder,
            generateSources, generateUAXSources, generateUAXDirectory, generateRelativePaths,
            unicodeFormat, verifyConfigurationFile, printVerbose);
        
        // Measurement done
        long duration = System.currentTimeMillis() - startTime;
        // A count of -1 marks a failed import and sets the error code instead of printing
        // statistics. The rate multiplies before dividing so short runs keep precision: 300 rows
        // in 150 ms gives 300000/150 = 2000 rows/s. A zero duration prints N/A rather than
        // dividing by zero.
        if (rowsCount != -1)
            out.print("DB_INJECTOR_END_IMPORT", "DURATION", duration,
                "ROWS_NB", rowsCount,
                "RATE", (duration != 0 ? ((1000L * rowsCount) / duration) + " rows/s" : "N/A"));
        else setErrorCode(1001);
        // Print memory usage
        out.print("DB_INJECTOR_MEMORY_USE", "USED_MEMORY", importer.getMaxUsedMemory());
        // Blank line to finish
        out.println();
    }

    /**
     * Main program
     * 
     * @param args The parameters supplied on command line
     */
    public static void main(String[] args)
    {
        // The inherited run method receives the raw arguments.
        new Importer().run(args);
    }
}
