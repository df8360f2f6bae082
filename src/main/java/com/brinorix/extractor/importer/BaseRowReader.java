/*
 * Reads typed rows through a subclass's readRows and passes them to an IRowInterpreter, which
 * writes one uax output per exportable element; it can also expand each type's source template
 * into a source file or into a piece inlined into a master element's source, and record line
 * positions for those pieces. Calls go setReader and setGenerateOptions, then openDataSet, then
 * openType, readRows and closeType for each type, then closeDataSet. Inside readRows the subclass
 * calls startRow, addColumn for each field, then endRow. Per-type settings are copied from Type in
 * openType. Three StringCaches keyed by element ids carry sub-sources, positions and the uax
 * directory tree from one type to the next, so a slave type must be read before its master.
 */
package com.brinorix.extractor.importer;

import com.brinorix.extractor.configuration.Type;
import com.brinorix.util.FileHelper;
import com.brinorix.util.Logger;
import com.brinorix.util.StringCache;
import com.brinorix.util.StringHelper;
import com.brinorix.util.XMLFormatter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements IStringFormatter so that StringHelper.format in endRow calls back addParameter for
 * plain tokens and addParameters for tokens that inline sub-sources.
 */
public abstract class BaseRowReader implements IRowReader, StringHelper.IStringFormatter {
    /**
     * Category, property and row-type names written into the interpreter output for generated
     * sources and their bookmark positions.
     */
    private static final String POSITIONABLE_CATEGORY = "POSITIONABLE";
    private static final String BOOKMARK_POSITIONS_PROPERTY = "POSITIONS";
    private static final String CODE_EXPANDABLE_CATEGORY = "CAST_CodeExpandable";
    private static final String SOURCE_FILE_PROPERTY = "sourceFile";
    private static final String SOURCE_TYPE = "CAST_TargetSourceFile";
    private static final String BOOKMARK_CATEGORY = "bookmark";
    private static final String BOOKMARK_SOURCE_PROPERTY = "source";
    private static final String SHELL_CATEGORY = "shell";
    private static final String SHELL_FULLPATH_PROPERTY = "fullPath";
    /**
     * Flag characters put before each cached sub-source, so that addParameters knows whether the
     * piece also carries an element id whose position must be recorded.
     */
    private static final char FLAG_LOCAL_SOURCE = 0x01;
    private static final char FLAG_EXPORTABLE_SOURCE = 0x02;
    /**
     * Joins the parts of cache keys, such as a master id and a type name, and of source ids such
     * as SOURCE_TYPE followed by a count.
     */
    private static final char KEY_SEPARATOR = '.';
    /**
     * Splits the fields inside cached strings: encoded sub-source positions, uax directory entries
     * and exportable sub-sources.
     */
    private static final char SEPARATOR = 0x01;

    private static String codeSubSourcePosition(SubSourcePosition position) {
        return codeSubSourcePosition(position.getType(), position.getElementId(), position.getStartPos(), position.getFinishPos());
    }

    /**
     * Joins the four fields with SEPARATOR between them; makeSubSourcePosition reverses this, so a
     * type or element id holding SEPARATOR would shift every later field.
     */
    private static String codeSubSourcePosition(String type, String elementId, int startPos, int finishPos) {
        return type + SEPARATOR + elementId + SEPARATOR + startPos + SEPARATOR + finishPos;
    }

    /**
     * Cuts at the first three SEPARATOR characters into type, element id, start and finish
     * offsets, and parses the two offsets with StringHelper.getInt; the input must have the layout
     * that codeSubSourcePosition builds.
     */
    private static SubSourcePosition makeSubSourcePosition(String subSourcePosition) {
        int start = 0;
        int finish = subSourcePosition.indexOf(SEPARATOR, start);
        String type = subSourcePosition.substring(start, finish);
        start = finish + 1;
        finish = subSourcePosition.indexOf(SEPARATOR, start);
        String elementId = subSourcePosition.substring(start, finish);
        start = finish + 1;
        finish = subSourcePosition.indexOf(SEPARATOR, start);
        int startPos = StringHelper.getInt(subSourcePosition.substring(start, finish));
        start = finish + 1;
        int finishPos = StringHelper.getInt(subSourcePosition.substring(start));
        return new SubSourcePosition(type, elementId, startPos, finishPos);
    }

    /**
     * By default sources, uax sources and the uax directory are all generated; the three caches
     * get their temporary folder only in openDataSet, so that call must come before any row is
     * read.
     */
    protected BaseRowReader(Logger out) {
        this.out = out;
        isVerbose = false;
        generateSources = true;
        generateUAXSources = true;
        generateUAXDirectory = true;
        useRelativePaths = false;
        fullMemoryLog = false;
        elementNames = new HashMap<>();
        parameterValues = new HashMap<>();
        subSources = new StringCache(out, "src.tmp");
        subSourcePositions = new StringCache(out, "srcpos.tmp");
        uaxFiles = new StringCache(out, "uaxdirectory.tmp");
        typeIndices = new HashMap<>();
        stringBuffer = new StringBuffer();
        stringWriter = new StringHelper.StringWriter();
        reader = null;
        rowInterpreter = null;
        ouputFolderPath = null;
        previousElementId = null;
        currentElementId = null;
        uaxFilePath = null;
        currentName = null;
        typeName = null;
        propertyIndices = null;
        currentCategoryName = null;
        prefix = null;
        sourceModel = null;
        masterSourceElementId = null;
        injectionElementId = null;
        injectionParentElementId = null;
        currentSourceFileName = null;
        nameCategoryName = null;
        namePropertyName = null;
        // The value -1 means the type has no such field, so the fieldIndex comparisons in
        // addColumn never match it.
        masterSourcePropertyIndex = -1;
        injectionFieldIndex = -1;
        injectionParentFieldIndex = -1;
        sourceFileNameFieldIndex = -1;
        isElementFirstRow = false;
        isInjectionMaster = false;
        isExportable = false;
        isInjectionSlave = false;
        isInjectionDetached = false;
        isSourceCodeExpandable = false;
        cumulatingMode = false;
        fieldNames = null;
        categoryNames = null;
        propertyPrefixes = null;
        propertyNames = null;
        cacheFlags = null;
        cumulativeFlags = null;
        cumulativeFieldsNb = 0;
    }

    /**
     * generateSources controls parameter caching and template expansion, generateUAXSources
     * controls the source bookmark and position rows, and generateUAXDirectory controls the
     * directory file and the registration of each element.
     */
    public final void setGenerateOptions(boolean generateSources, boolean generateUAXSources,
                                         boolean generateUAXDirectory, boolean useRelativePaths,
                                         boolean isVerbose) {
        this.generateSources = generateSources;
        this.generateUAXSources = generateUAXSources;
        this.generateUAXDirectory = generateUAXDirectory;
        this.useRelativePaths = useRelativePaths;
        this.isVerbose = isVerbose;
    }

    public final void setReader(IReader reader) {
        this.reader = reader;
    }

    /**
     * Resets the per-set state: sourcesNb restarts so source ids begin again at 1, and typeIndices
     * is cleared so file-name numbering restarts. elementNames is kept. Always returns true.
     */
    public final boolean openDataSet(String ouputFolderPath) {
        this.ouputFolderPath = ouputFolderPath;
        subSources.setTemporaryFolderPath(ouputFolderPath);
        subSourcePositions.setTemporaryFolderPath(ouputFolderPath);
        uaxFiles.setTemporaryFolderPath(ouputFolderPath);
        sourcesNb = 0;
        previousElementId = null;
        currentElementId = null;
        uaxFilePath = null;
        typeIndices.clear();
        return true;
    }

    /**
     * Counts the openings of each type name in this data set to pick the input name: a type named
     * Col opened twice reads Col plus getExtension() the first time and Col1 plus getExtension()
     * the second time.
     */
    public final Reader openType(Type type) {
        typeName = type.getName();
        int typeIndex = 0;
        Integer index = typeIndices.get(typeName);
        if (index != null) typeIndex = index;
        typeIndices.put(type.getName(), typeIndex + 1);
        currentCategoryName = null;
        cumulatingMode = false;
        prefix = type.getPrefix();
        sourceModel = type.getSource();
        masterSourceElementId = null;
        injectionElementId = null;
        injectionParentElementId = null;
        currentSourceFileName = null;
        nameCategoryName = type.getNameCategoryName();
        namePropertyName = type.getNamePropertyName();
        masterSourcePropertyIndex = type.getMasterSourcePropertyIndex();
        injectionFieldIndex = type.getInjectionFieldIndex();
        injectionParentFieldIndex = type.getInjectionParentFieldIndex();
        sourceFileNameFieldIndex = type.getSourceFieldIndex();
        isExportable = type.isExportable();
        isInjectionMaster = type.isInjectionMaster();
        // A type is an injection slave exactly when Type gives it an injection field.
        isInjectionSlave = (injectionFieldIndex != -1);
        isInjectionDetached = type.isInjectionDetached();
        isSourceCodeExpandable = type.isSourceCodeExpandable();
        // These arrays are indexed by field index and held by reference from Type; the getters
        // below hand subclasses copies.
        propertyIndices = type.getPropertyIndices();
        fieldIndices = type.getFieldIndices();
        fieldNames = type.getFieldNames();
        categoryNames = type.getCategoryNames();
        propertyPrefixes = type.getPropertyPrefixes();
        propertyNames = type.getPropertyNames();
        cacheFlags = type.getCacheFlags();
        cumulativeFlags = type.getCumulativeFlags();
        cumulativeFieldsNb = type.getCumulativeFieldsNb();
        return reader.openReader(typeName +
                (typeIndex != 0 ? typeIndex : "") +
                getExtension());
    }

    /**
     * Stores the interpreter before delegating, because startRow, addColumn and endRow, called
     * from the subclass's readRows, all write through it.
     */
    public final int readRows(Reader reader, IRowInterpreter rowInterpreter) {
        this.rowInterpreter = rowInterpreter;
        return readRows(reader);
    }

    public final void closeType(Reader reader) {
        // In cumulating mode endRow leaves the last element's row open, so it is closed here with
        // no source and therefore no sub-source positions.
        if (cumulatingMode) closeRow(null);
        typeName = null;
        currentCategoryName = null;
        prefix = null;
        sourceModel = null;
        masterSourceElementId = null;
        injectionElementId = null;
        injectionParentElementId = null;
        currentSourceFileName = null;
        nameCategoryName = null;
        namePropertyName = null;
        masterSourcePropertyIndex = -1;
        injectionFieldIndex = -1;
        injectionParentFieldIndex = -1;
        sourceFileNameFieldIndex = -1;
        isExportable = false;
        isInjectionMaster = false;
        isInjectionSlave = false;
        isInjectionDetached = false;
        isSourceCodeExpandable = false;
        propertyIndices = null;
        fieldIndices = null;
        fieldNames = null;
        categoryNames = null;
        propertyPrefixes = null;
        propertyNames = null;
        cacheFlags = null;
        cumulativeFlags = null;
        cumulativeFieldsNb = 0;
        this.reader.closeReader(reader);
        // In verbose mode the result of logMemory turns on the per-row memory logging in endRow.
        if (isVerbose) fullMemoryLog = StringHelper.logMemory(out, true, "    ", null);
    }

    /**
     * Writes DatabaseExtraction.uaxdirectory in the output folder: each reader option, then the
     * tree of registered uax files walked from the "$Root" key. A missing root is logged, but the
     * document is still closed.
     */
    public final void closeDataSet() {
        if (generateUAXDirectory) {
            out.print("ROW_READER_START_UAX_DIRECTORY");
            XMLFormatter xmlFormatter = new XMLFormatter(out);
            Writer writer = openUaxDirectory(ouputFolderPath + "/" + "DatabaseExtraction.uaxdirectory", xmlFormatter);
            for (String optionName : reader.getOptionNames()) {
                writeUaxOption(optionName, reader.getOption(optionName), xmlFormatter);
            }
            Iterable<String> root = uaxFiles.get("$Root");
            if (root != null) {
                for (String uaxFile : root) {
                    writeUaxDirectory(uaxFile, xmlFormatter);
                }
            } else {
                out.print("ROW_READER_UAX_DIRECTORY_INCONSISTENCY_ERROR");
            }
            closeUaxDirectory(writer, xmlFormatter);
            out.print("ROW_READER_END_UAX_DIRECTORY");
        }
        // The caches are cleared after the directory is written, because writeUaxDirectory reads
        // uaxFiles.
        if (!reader.keepTemporaryFiles()) {
            subSources.clear();
            subSourcePositions.clear();
            uaxFiles.clear();
        }
    }

    /**
     * Opens the file for overwriting in the platform default charset, whose name goes into the XML
     * header, and opens the UAXFiles root element, which closeUaxDirectory closes. If the file
     * cannot be opened, the error is logged and null is returned.
     */
    private Writer openUaxDirectory(String uaxDirectoryFilePath, XMLFormatter xmlFormatter) {
        Writer writer = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(uaxDirectoryFilePath, false);
        } catch (FileNotFoundException e) {
            out.print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
            return null;
        }
        Charset charset = Charset.defaultCharset();
        writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream, charset));
        xmlFormatter.setWriter(writer);
        xmlFormatter.startDocument(true, charset.name());
        xmlFormatter.startElement("UAXFiles");
        xmlFormatter.endElement(false);
        return writer;
    }

    private static void writeUaxOption(String name, String value, XMLFormatter xmlFormatter) {
        // Options whose value StringHelper.isNull reports as null are left out.
        if (StringHelper.isNull(value)) return;
        xmlFormatter.startElement("UAXOption");
        xmlFormatter.addAttribute("name", name);
        xmlFormatter.addAttribute("value", value);
        xmlFormatter.endElement(true);
    }

    /**
     * Decodes an entry from registerUAXFile into path, name and type. The entries registered with
     * this path as their parent are its children, so the XML nesting follows the injection parent
     * links, to any depth.
     */
    private void writeUaxDirectory(String uaxFile, XMLFormatter xmlFormatter) {
        // reads uaxFile string
        int start = 0;
        int finish = uaxFile.indexOf(SEPARATOR, start);
        String path = uaxFile.substring(start, finish);
        start = finish + 1;
        finish = uaxFile.indexOf(SEPARATOR, start);
        String name = uaxFile.substring(start, finish);
        start = finish + 1;
        String type = uaxFile.substring(start);
        xmlFormatter.startElement("UAXFile");
        xmlFormatter.addAttribute("path", path);
        xmlFormatter.addAttribute("name", name);
        xmlFormatter.addAttribute("type", type);
        // recursive build if required
        Iterable<String> uaxFiles = this.uaxFiles.get(path);
        if (uaxFiles != null) {
            xmlFormatter.endElement(false);
            for (String childUaxFile : uaxFiles) {
                writeUaxDirectory(childUaxFile, xmlFormatter);
            }
        }
        xmlFormatter.endElement(true);
    }

    private void closeUaxDirectory(Writer writer, XMLFormatter xmlFormatter) {
        xmlFormatter.endElement(true);
        xmlFormatter.endDocument();
        try {
            // The writer is null when openUaxDirectory failed; closing is then skipped.
            if (writer != null) writer.close();
        } catch (IOException e) {
            out.print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
        }
    }

    protected final Logger getOut() {
        return out;
    }

    protected final String getType() {
        return typeName;
    }

    /**
     * Returns a copy, so callers cannot change the Type's array; before openType or after
     * closeType the field is null and this throws NullPointerException.
     */
    protected final int[] getPropertyIndices() {
        return propertyIndices.clone();
    }

    /**
     * The field indices in the order the exporter writes the values: non-detached fields first.
     */
    protected final int[] getFieldIndices() {
        return fieldIndices.clone();
    }

    protected final String[] getFieldNames() {
        return fieldNames.clone();
    }

    /**
     * For a type with cumulative fields, consecutive rows with the same prefixed id form one
     * element. For rows E1, E1, E2, the first opens E1, the second only clears parameters and sets
     * isElementFirstRow to false, and the third closes the pending E1 row before opening E2.
     */
    protected final void startRow(String tableName, String elementId) {
        parameterValues.clear();
        // A null element id stays null instead of becoming the prefix joined with null.
        String prefixedElementId = (elementId != null ? prefix + elementId : null);
        currentCategoryName = null;
        if (cumulativeFieldsNb > 0) {
            if (StringHelper.isEqual(prefixedElementId, previousElementId)) {
                isElementFirstRow = false;
                return;
            } else {
                if (cumulatingMode) closeRow(null);
                cumulatingMode = true;
            }
        }
        // Cleared so that closeRow writes a source row only when generateSource set an id for this
        // element.
        sourceId = null;
        isElementFirstRow = true;
        if (isExportable) openRow(tableName, prefixedElementId);
    }

    /**
     * A non-slave writes straight to its element's uax file. A detached slave writes to a
     * temporary file. Other slaves get a null path, and closeRow collects their text from
     * close(false).
     */
    private void openRow(String tableName, String currentObject) {
        currentElementId = currentObject;
        uaxFilePath = null;
        if (!isInjectionSlave) {
            uaxFilePath = getUAXFilePath(currentElementId);
        } else if (isInjectionDetached) {
            uaxFilePath = getUAXTemporaryFilePath("currentElementId");
        }
        rowInterpreter.open(uaxFilePath, !isInjectionSlave);
        rowInterpreter.startRow(tableName, currentElementId);
    }

    /**
     * On continuation rows of a cumulative element, only cumulative fields get through. Injection,
     * parent and source-file ids are recorded even when the column is not exported.
     */
    protected final void addColumn(int fieldIndex, String value) {
        if (!isElementFirstRow && !cumulativeFlags[fieldIndex]) return;
        String propertyName = propertyNames[fieldIndex];
        String propertyPrefix = propertyPrefixes[fieldIndex];
        boolean isExportable = false;
        // checkCategory must run before the name check below; it sets currentCategoryName to this
        // field's category, and it runs only for exportable types, so names are captured only for
        // those types.
        if (this.isExportable) isExportable = checkCategory(fieldIndex);
        // starts the generation of the source when required
        if (generateSources) {
            if (cacheFlags[fieldIndex]) {
                String fieldName = fieldNames[fieldIndex];
                // getValue turns a prefixed value into the name already stored for that element,
                // or into null if none is stored; unprefixed values pass through unchanged.
                parameterValues.put(fieldName, getValue(propertyPrefix, value));
            }
            if (masterSourcePropertyIndex == fieldIndex) {
                // When this is the master-source field, the row's source is later cached under
                // this id instead of being written to a file.
                masterSourceElementId = propertyPrefix + value;
            }
            if ((nameCategoryName != null) && nameCategoryName.equals(currentCategoryName) && namePropertyName.equals(propertyName)) {
                currentName = value;
            }
        }
        // checks the injection cases
        if (injectionFieldIndex == fieldIndex) {
            injectionElementId = propertyPrefix + value;
        }
        if (injectionParentFieldIndex == fieldIndex) {
            injectionParentElementId = propertyPrefix + value;
        }
        if (sourceFileNameFieldIndex == fieldIndex) {
            // The source file name is prefixed only when the field has a prefix, unlike the
            // injection ids above, which always join prefix and value.
            currentSourceFileName = (propertyPrefix != null ? propertyPrefix + value : value);
        }
        if (isExportable) rowInterpreter.addColumn(propertyName, propertyPrefix, value);
    }

    /**
     * Returns false for index -1 or an empty category, so the column is not exported. A category
     * starts or ends only when the name changes, so columns are grouped by consecutive runs of the
     * same category.
     */
    private boolean checkCategory(int categoryIndex) {
        if (categoryIndex == -1) return false;
        String categoryName = categoryNames[categoryIndex];
        if (StringHelper.isNull(categoryName)) return false;
        if (currentCategoryName == null) {
            rowInterpreter.startCategory(categoryName);
        } else if (!currentCategoryName.equals(categoryName)) {
            rowInterpreter.endCategory();
            rowInterpreter.startCategory(categoryName);
        }
        currentCategoryName = categoryName;
        return true;
    }

    protected final void endRow() {
        // Closes the last category opened by checkCategory for this row.
        if (currentCategoryName != null) rowInterpreter.endCategory();
        // generates the source when required
        String source = null;
        if (generateSources && (sourceModel != null)) {
            try {
                stringWriter.clear();
                StringHelper.format(stringWriter, sourceModel, this);
                source = stringWriter.toString();
            } catch (IOException e) {
                // do nothing
            }
            generateSource(source);
        }

        // manages the injections
        previousElementId = currentElementId;
        if (cumulatingMode) return;
        closeRow(source);
        if (fullMemoryLog) StringHelper.logMemory(out, true, "     ", currentElementId);
    }

    /**
     * Non-exportable types skip everything, including the name store. A generated source file gets
     * its own SOURCE_TYPE row with the file path as bookmark and shell path, then position rows
     * for the sub-sources inlined into it.
     */
    private void closeRow(String source) {
        if (!isExportable) return;
        rowInterpreter.endRow();

        if (sourceId != null) {
            // generates the positions for the source
            String path = getRelativePath(getSourceFilePath());
            rowInterpreter.startRow(SOURCE_TYPE, sourceId);
            rowInterpreter.startCategory(BOOKMARK_CATEGORY);
            rowInterpreter.addColumn(BOOKMARK_SOURCE_PROPERTY, null, path);
            rowInterpreter.endCategory();
            rowInterpreter.startCategory(SHELL_CATEGORY);
            rowInterpreter.addColumn(SHELL_FULLPATH_PROPERTY, null, path);
            rowInterpreter.endCategory();
            rowInterpreter.endRow();
            // generate the code structure positions when required
            if (source != null) generateSubSourcePositions(source);
            sourceId = null;
        }
        if (currentName != null) {
            // Stored under the prefixed id, which is the form getValue looks up (prefix followed
            // by id), so later types can resolve references to this element.
            elementNames.put(currentElementId, currentName);
        }
        if (isInjectionSlave) {
            // A slave's text is appended to the temporary file named after its master, so several
            // slaves build up there in the order they close. The master must close after them, or
            // getFileText finds nothing.
            String text = rowInterpreter.close(false);
            String injectionFilePath = getUAXTemporaryFilePath(injectionElementId);
            if (text != null) {
                addFileText(injectionFilePath, text);
            } else {
                FileHelper.moveFile(getOut(),
                        getUAXTemporaryFilePath("currentElementId"), injectionFilePath);
            }
        } else {
            if (isInjectionMaster) {
                // The master reads its slaves' collected text, which also deletes the file, and
                // adds it before closing its own output.
                String text = getFileText(getUAXTemporaryFilePath(currentElementId));
                rowInterpreter.addContent(text);
            }
            rowInterpreter.close(true);
            if (generateUAXDirectory) {
                // registers the uax file into the directory
                String parentFilePath = null;
                // The parent goes through getRelativePath just as the child path does, so it
                // matches the key under which the parent itself was registered.
                if (injectionParentElementId != null) {
                    parentFilePath = getRelativePath(getUAXFilePath(injectionParentElementId));
                }
                registerUAXFile(getRelativePath(uaxFilePath), parentFilePath, currentName, typeName);
            }
        }
        injectionElementId = null;
        injectionParentElementId = null;
        currentElementId = null;
        currentName = null;
        currentSourceFileName = null;
    }

    /**
     * An entry is path, name and type joined by SEPARATOR, with a missing name stored as an empty
     * string. Files with no injection parent go under "$Root", the key from which closeDataSet
     * starts.
     */
    private void registerUAXFile(String filePath, String parentFilePath, String name, String type) {
        if (name == null) name = "";
        if (parentFilePath == null) parentFilePath = "$Root";
        uaxFiles.add(parentFilePath, filePath + SEPARATOR + name + SEPARATOR + type);
    }

    /**
     * Appends in the platform default charset. On either exception the error is logged and the
     * text is lost.
     */
    private void addFileText(String filePath, String text) {
        try {
            Writer writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(filePath, true)));
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
        } catch (FileNotFoundException e) {
            out.print("ROW_READER_ADD_FILE_TEXT_ERROR", "SYSLOG", e.getMessage());
        } catch (IOException e) {
            out.print("ROW_READER_ADD_FILE_TEXT_ERROR", "SYSLOG", e.getMessage());
        }
    }

    /**
     * Returns an empty string when the file does not exist. After a successful read the file is
     * deleted, so a later master with the same id starts from nothing. The reused buffer is copied
     * out by toString.
     */
    private String getFileText(String filePath) {
        // reads the file
        stringBuffer.setLength(0);
        File file = new File(filePath);
        if (file.exists()) {
            try {
                Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
                FileHelper.readFile(out, reader, stringBuffer);
                reader.close();
                file.delete();
            } catch (IOException e) {
                out.print("ROW_READER_ADD_FILE_TEXT_ERROR", "SYSLOG", e.getMessage());
            }
        }
        return stringBuffer.toString();
    }

    /* retrieves the value given by the id */
    private String getValue(String prefix, String id) {
        if (prefix != null) {
            return elementNames.get(prefix + id);
        } else {
            return id;
        }
    }

    /**
     * Returns early on an empty or null source. A written source overwrites any earlier file at
     * its path.
     */
    private void generateSource(String source) {
        if (StringHelper.isNull(source)) return;

        // caches the generated source for the master element
        String sourceFilePath = getSourceFilePath();
        // A null path means the type has a master source property. The text is then cached for the
        // master's template instead of written, tagged with FLAG_LOCAL_SOURCE as its first
        // character, or with FLAG_EXPORTABLE_SOURCE and the element id when the element is
        // exportable, so that its position in the master's source is recorded.
        if (sourceFilePath == null) {
            // The key is the master id, KEY_SEPARATOR and this type's name, while addParameters
            // looks up the current element id, KEY_SEPARATOR and the token name. The master
            // template's token name must therefore equal the slave's type name.
            String key = masterSourceElementId + KEY_SEPARATOR + typeName;
            subSources.add(key, isExportable ? FLAG_EXPORTABLE_SOURCE + currentElementId + SEPARATOR + source : FLAG_LOCAL_SOURCE + source);
        } else {
            // generates the source in the file
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(sourceFilePath, false);
                Writer writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
                try {
                    writer.write(source);
                    writer.flush();
                } finally {
                    writer.close();
                }
            } catch (FileNotFoundException e) {
                out.print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
                return;
            } catch (IOException e) {
                out.print("IO_FILE_ERROR", "SYSLOG", e.getMessage());
                return;
            }
            if (!generateUAXSources) return;
            // opens positionable category
            sourcesNb++;
            // The ids run SOURCE_TYPE.1, SOURCE_TYPE.2 and so on through the data set; closeRow
            // uses the id as the row id of the source element.
            sourceId = SOURCE_TYPE + KEY_SEPARATOR + sourcesNb;
            rowInterpreter.startCategory(POSITIONABLE_CATEGORY);
            // Counts newlines plus one unless the text ends with one: "a\nb" and "a\nb\n" both
            // give 2 lines, so the bookmark reads (1,1,2,-1).
            int lines = StringHelper.countCharacters(source, '\n');
            if (!source.endsWith("\n")) lines++;
            rowInterpreter.addColumn(BOOKMARK_POSITIONS_PROPERTY, null, sourceId + "(1,1," + lines + ",-1)");
            rowInterpreter.endCategory();
            if (isSourceCodeExpandable) {
                rowInterpreter.startCategory(CODE_EXPANDABLE_CATEGORY);
                rowInterpreter.addColumn(SOURCE_FILE_PROPERTY, null, sourceId);
                rowInterpreter.endCategory();
            }
        }
    }

    /**
     * Each position stored under this element's id, by addParameters while this element's template
     * was expanded, becomes a row for the inlined sub-element with its line range in this source.
     */
    private void generateSubSourcePositions(String source) {
        if (!generateUAXSources) return;
        if (sourceId == null) return;
        Iterable<String> positions = subSourcePositions.get(currentElementId);
        if (positions == null) return;
        for (String position : positions) {
            SubSourcePosition subSourcePosition = makeSubSourcePosition(position);
            int startPosition = subSourcePosition.getStartPos();
            // rowsBefore and rowsBetween are the one-based lines of the start and of the finish
            // offset; as for the whole source, a last line ended by '\n' is the finish line. With
            // source "x\ny\nz", start 2 and finish 5 give 2 and 3.
            String sourceHeader = source.substring(0, startPosition);
            int rowsBefore = StringHelper.countCharacters(sourceHeader, '\n') + 1;
            int finishPosition = subSourcePosition.getFinishPos();
            sourceHeader = source.substring(0, finishPosition);
            int rowsBetween = StringHelper.countCharacters(sourceHeader, '\n');
            if (!sourceHeader.endsWith("\n")) rowsBetween++;
            // generates the element/positions
            rowInterpreter.startRow(subSourcePosition.getType(), subSourcePosition.getElementId());
            rowInterpreter.startCategory(POSITIONABLE_CATEGORY);
            rowInterpreter.addColumn(BOOKMARK_POSITIONS_PROPERTY, null, sourceId +
                    "(" + rowsBefore + ",1," + rowsBetween + ",-1)");
            rowInterpreter.endCategory();
            rowInterpreter.endRow();
        }
    }

    protected abstract int readRows(Reader reader);

    protected abstract String getExtension();

    private String getUAXTemporaryFilePath(String elementId) {
        return FileHelper.buildFilePath(ouputFolderPath, elementId, "uax.tmp");
    }

    private String getUAXFilePath(String elementId) {
        return FileHelper.buildFilePath(ouputFolderPath, elementId, "uax");
    }

    /**
     * Drops the output folder and the one character after it: with folder /out, /out/E.uax becomes
     * E.uax. The path must start with the folder.
     */
    private String getRelativePath(String destinationPath) {
        if (useRelativePaths) {
            return destinationPath.substring(ouputFolderPath.length() + 1);
        } else {
            return destinationPath;
        }
    }

    /**
     * A type with a master-source property has no file of its own, because its source is inlined
     * into the master's. Otherwise the file is named by the source-file field, or else by the
     * element id.
     */
    private String getSourceFilePath() {
        if (masterSourcePropertyIndex != -1) return null;
        if (currentSourceFileName != null) {
            return FileHelper.buildFilePath(ouputFolderPath, currentSourceFileName, "src");
        } else {
            return FileHelper.buildFilePath(ouputFolderPath, currentElementId, "src");
        }
    }

    /**
     * Returns -1 when the token has no cached value for this row; otherwise returns the number of
     * characters appended.
     */
    public int addParameter(Appendable appendable, int position, String token) throws IOException {
        String value = parameterValues.get(token);
        if (value == null) return -1;
        appendable.append(value);
        return value.length();
    }

    /**
     * Handles tokens of the form name(...), returning 0 when there is no opening or closing
     * parenthesis. It appends every piece cached under the current id and the name, and returns
     * the total length written, counting what addingParameter reports.
     */
    public int addParameters(Appendable appendable, int position, String token, StringHelper.IParametersListener parametersListener) throws IOException {
        int parenthesisIndex = token.indexOf('(');
        if (parenthesisIndex == -1) return 0;
        int separatorIndex = token.indexOf(')', parenthesisIndex);
        if (separatorIndex == -1) return 0;
        String name = token.substring(0, parenthesisIndex);
        String key = currentElementId + KEY_SEPARATOR + name;
        // Positions belong to this element's own source, unless the element is itself inlined into
        // a master; they then go under the master id and type name, the key under which
        // generateSource caches this element's text.
        String categoryId = (masterSourceElementId == null ? currentElementId : masterSourceElementId + KEY_SEPARATOR + typeName);
        int pos = 0;
        // dump the sources if any
        Iterable<String> subSources = this.subSources.get(key);
        if (subSources != null) {
            for (String subSource : subSources) {
                int startPosition = pos + parametersListener.addingParameter();
                char flag = subSource.charAt(0);
                subSource = subSource.substring(1);
                int length = subSource.length();
                if (flag == FLAG_EXPORTABLE_SOURCE) {
                    // Offsets are absolute in the output being built: with position 100, pos 0 and
                    // addingParameter returning 2, a 10-character piece records 102 to 112, and
                    // pos becomes 12.
                    int absoluteOffset = position + startPosition;
                    separatorIndex = subSource.indexOf(SEPARATOR);
                    String elementId = subSource.substring(0, separatorIndex);
                    subSource = subSource.substring(separatorIndex + 1);
                    length = subSource.length();
                    subSourcePositions.add(categoryId, codeSubSourcePosition(name, elementId,
                            absoluteOffset, absoluteOffset + length));
                }
                appendable.append(subSource);
                pos = startPosition + length;
            }
        }
        // shifts the positions of the injected source file
        if (masterSourceElementId != null) {
            key = masterSourceElementId + KEY_SEPARATOR + name;
            Iterable<String> positions = subSourcePositions.get(key);
            if (positions != null) {
                for (String subSourcePosition : positions) {
                    SubSourcePosition subPosition = makeSubSourcePosition(subSourcePosition);
                    subPosition.shiftPos(position);
                    subSourcePositions.add(categoryId, codeSubSourcePosition(subPosition));
                }
            }
        }
        return pos;
    }

    /**
     * A sub-element's type, id and character range in a generated source; finish is the offset
     * passed to substring(0, finish) in generateSubSourcePositions.
     */
    private static class SubSourcePosition {
        private String type;
        private String elementId;
        private int startPos;
        private int finishPos;

        SubSourcePosition(String type, String elementId, int startPos, int finishPos) {
            this.type = type;
            this.elementId = elementId;
            this.startPos = startPos;
            this.finishPos = finishPos;
        }

        String getType() {
            return type;
        }

        String getElementId() {
            return elementId;
        }

        int getStartPos() {
            return startPos;
        }

        int getFinishPos() {
            return finishPos;
        }

        /**
         * Moves both ends by the same amount, as when a piece is inlined at a later offset.
         */
        void shiftPos(int offset) {
            startPos += offset;
            finishPos += offset;
        }

    }

    // attributes

    private Logger out;
    private boolean isVerbose;
    private boolean generateSources;
    private boolean generateUAXSources;
    private boolean generateUAXDirectory;
    private boolean useRelativePaths;
    private boolean fullMemoryLog;
    /**
     * Maps a prefixed element id to its captured name; it is filled in closeRow and kept across
     * types and data sets.
     */
    private Map<String, String> elementNames;
    /**
     * Maps a field name to this row's cached value for addParameter; it is cleared at every
     * startRow.
     */
    private Map<String, String> parameterValues;
    /**
     * Maps a master id and type name to flagged source pieces awaiting inlining by addParameters.
     */
    private StringCache subSources;
    /**
     * Maps an element id, or a master id and type name, to encoded sub-source positions.
     */
    private StringCache subSourcePositions;
    /**
     * Maps a parent uax path, or "$Root", to the entries registered under it.
     */
    private StringCache uaxFiles;
    private Map<String, Integer> typeIndices;
    private StringBuffer stringBuffer;
    private StringHelper.StringWriter stringWriter;
    private IReader reader;
    private IRowInterpreter rowInterpreter;
    private String ouputFolderPath;
    /**
     * The element id closed by the previous endRow, compared in startRow.
     */
    private String previousElementId;
    private String currentElementId;
    private String uaxFilePath;
    private String currentName;
    private String typeName;
    private String currentCategoryName;
    private String prefix;
    private String sourceModel;
    /**
     * Set by generateSource when a source file is written; used and cleared by closeRow.
     */
    private String sourceId;
    private String masterSourceElementId;
    private String injectionElementId;
    private String injectionParentElementId;
    private String currentSourceFileName;
    private String nameCategoryName;
    private String namePropertyName;
    private int masterSourcePropertyIndex;
    private int injectionFieldIndex;
    private int injectionParentFieldIndex;
    private int sourceFileNameFieldIndex;
    private int cumulativeFieldsNb;
    private boolean isElementFirstRow;
    private boolean isExportable;
    private boolean isInjectionMaster;
    private boolean isInjectionSlave;
    private boolean isInjectionDetached;
    private boolean isSourceCodeExpandable;
    /**
     * True while a cumulative element's row is open and waiting for the next element or for
     * closeType.
     */
    private boolean cumulatingMode;
    private int[] propertyIndices;
    private int[] fieldIndices;
    private String[] fieldNames;
    private String[] categoryNames;
    private String[] propertyPrefixes;
    private String[] propertyNames;
    private boolean[] cacheFlags;
    private boolean[] cumulativeFlags;

    /**
     * The number of source files given ids in this data set.
     */
    int sourcesNb;

}
