/*
 * Base for command-line tools. A subclass registers typed options through the add helpers and then
 * calls run with the arguments. run parses each '-name' argument: a trailing '-' turns a boolean
 * off, and other non-help options take the next argument as their value. Unknown, incomplete or
 * vetoed input switches on the built-in 'h' option, which prints the help table instead of calling
 * process. Otherwise output may be sent to the file named by the output option while process runs,
 * and a non-zero error code ends the JVM with that code.
 */
package com.brinorix.cli;

import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CommandLineApplication {
 /**
  * Help marks the built-in flag, which run never lets take a value; Boolean options are switched
  * by a trailing '-', and every other type reads the next argument.
  */
 public enum OptionType {
  Help, Boolean, String, Group, Password, Enum, File, InternalFile, Folder
 }

 /**
  * Each level's accept also admits the lower levels: Regular accepts only Regular options,
  * Advanced accepts Advanced and Regular, and Expert accepts all three.
  */
 public enum OptionMode {
  Regular,
  Advanced {
   @Override
   boolean accept(IOption option) {
    return super.accept(option) || OptionMode.Regular.accept(option);
   }
  },
  Expert {
   @Override
   boolean accept(IOption option) {
    return super.accept(option) || OptionMode.Advanced.accept(option);
   }
  };

  /**
   * A null option is never accepted; the base test is an exact match on the option's own mode.
   */
  boolean accept(IOption option) {
   if (option == null) {
    return false;
   }
   return (option.getOptionMode() == this);
  }
 }

 public static interface IValuesProvider {
  public String[] getValues();
 }

 /**
  * The constructor copies the given array, so later changes by the caller do not reach it, but
  * getValues hands out the stored array itself.
  */
 static final class ValuesProvider implements IValuesProvider {
  private String[] values;

  ValuesProvider(String... aValues) {
   values = aValues.clone();
  }

 @Override
public String[] getValues() {
   return values;
  }
 }

 public static interface IOptionsProvider {
  public IOption[] getOptions(IOption anOption);

  public void setValue(IOption anOption);

  public void setValues(IOption anOption);
 }

 /**
  * Returns the same list whichever option asks, and treats both value callbacks as no-ops; the
  * application uses an empty one for every non-group option.
  */
 static final class OptionsProvider implements IOptionsProvider {
  private IOption[] options;

  OptionsProvider(IOption... aOptions) {
   options = aOptions.clone();
  }

 @Override
public IOption[] getOptions(IOption aOption) {
   return options;
  }

 @Override
public void setValue(IOption anOption) {
  }

 @Override
public void setValues(IOption anOption) {
  }
 }

 public static interface IOption {
  public String getFullName();

  public String getTopic();

  public String getName();

  public String getDescription();

  public String getValueName();

  public void setValue(String value);

  public String getDefaultValue();

  public String getValue();

  public String[] getValues();

  public IOption[] getOptions();

  public void setOptionsValue();

  public void setOptionsValues();

  public OptionType getOptionType();

  public OptionMode getOptionMode();
 }

 /**
  * Inner class because getFullName needs the owning application's name; the value starts equal to
  * the default and run overwrites it from the arguments.
  */
 public final class Option implements IOption {
  private String topic;

  private String optionName;

  private String description;

  private String valueName;

  private String defaultValue;

  private String value;

  private OptionMode optionMode;

  private IValuesProvider valuesProvider;

  private IOptionsProvider optionsProvider;

  private OptionType optionType;

  Option(String aTopic, OptionMode mode, String name, String desc,
    String aValueName, String val, OptionType anOptionType,
    IValuesProvider aValuesProvider, IOptionsProvider anOptionsProvider) {

   topic = aTopic;

   optionMode = mode;

   optionName = name;

   description = desc;

   valueName = aValueName;

   defaultValue = val;

   value = val;

   optionType = anOptionType;

   valuesProvider = aValuesProvider;

   optionsProvider = anOptionsProvider;

  }

  @Override
public String getFullName() {
   // E.g. application 'sync' with option 'out' gives 'sync.out'.
   return CommandLineApplication.this.getName() + "." + optionName;
  }

  @Override
public String getTopic() {
   return topic;
  }

  @Override
public String getName() {
   return optionName;
  }

  @Override
public String getDescription() {
   return description;
  }

  @Override
public String getValueName() {
   return valueName;
  }

  @Override
public void setValue(String val) {
   value = val;
  }

  @Override
public String getDefaultValue() {
   return defaultValue;
  }

  @Override
public String getValue() {
   // An unset value reads as the empty string, so helpCommand can append and measure it without a
   // null check.
   if (value == null) {
    return ("");
   } else {
    return (value);
   }
  }

  @Override
public String[] getValues() {
   // For File, InternalFile and Folder options registered with a nature, that nature is the single
   // value returned.
   return valuesProvider.getValues();
  }

  @Override
public IOption[] getOptions() {
   return optionsProvider.getOptions(this);
  }

  @Override
public void setOptionsValue() {
   optionsProvider.setValue(this);
  }

  @Override
public void setOptionsValues() {
   optionsProvider.setValues(this);
  }

  @Override
public OptionType getOptionType() {
   return optionType;
  }

  @Override
public OptionMode getOptionMode() {
   return optionMode;
  }
 }

 /**
  * Width of the ' <', '> [' and ']' around a value name and value in the help table: 2 + 3 + 1.
  */
 private static final int DESCRIPTION_SHIFT = 6;

 private String name;

 private String version;

 private String info;

 /**
  * Keyed by option name in registration order, which is also the order help lists them in.
  */
 private Map<String, Option> options;

 /**
  * Its value names the file run sends output to; null keeps output on the console.
  */
 private Option outputOption;

 /**
  * Shared empty providers for options without a value list or sub-options.
  */
 private ValuesProvider nullValuesProvider;

 private OptionsProvider nullOptionsProvider;

 /**
  * Zero means success; run exits the JVM with any other value once processing or help is done.
  */
 private int errorCode;

 /**
  * Console stream taken at construction; status lines and help always go here, even while out
  * writes to a file.
  */
 private PrintStream systemOut;

 protected Logger out;

 protected CommandLineApplication(String name, String info) {
  this(name, null, info);
 }

 protected CommandLineApplication(String name, String version, String info) {
  this.name = name;
  this.version = version;
  this.info = info;

  options = new LinkedHashMap<String, Option>();

  outputOption = null;
  nullValuesProvider = new ValuesProvider();
  nullOptionsProvider = new OptionsProvider();

  errorCode = 0;

  // Registered first so it heads the help table; run looks it up by the name 'h', and type Help
  // stops it from consuming a value.
  addOption("General", OptionMode.Regular, "h",
    "displays this help message", "Display Help", "false",
    OptionType.Help);

  systemOut = System.out;
  setOut(new Logger(systemOut));
 }

 String getName() {
  return name;
 }

 String getVersion() {
  return version;
 }

 String getInfo() {
  return info;
 }

 /**
  * The short forms use topic 'General', mode Regular, the description as value name and a null
  * value.
  */
 protected final Option addBooleanOption(String name, String desc) {
  return addOption("General", OptionMode.Regular, name, desc, desc, null,
    OptionType.Boolean);
 }

 protected final Option addBooleanOption(String name, String desc,
   String valueName, String val) {
  return addOption("General", OptionMode.Regular, name, desc, valueName, val,
    OptionType.Boolean);
 }

 protected final Option addBooleanOption(String topic, String name,
   String desc, String valueName, String val) {
  return addOption(topic, OptionMode.Regular, name, desc, valueName, val,
    OptionType.Boolean);
 }

 protected final Option addBooleanOption(String topic, OptionMode mode,
   String name, String desc, String valueName, String val) {
  return addOption(topic, mode, name, desc, valueName, val, OptionType.Boolean);
 }

 protected final Option addStringOption(String name, String desc) {
  return addOption("General", OptionMode.Regular, name, desc, desc, null,
    OptionType.String);
 }

 protected final Option addStringOption(String name, String desc,
   String valueName, String val) {
  return addOption("General", OptionMode.Regular, name, desc, valueName, val,
    OptionType.String);
 }

 protected final Option addStringOption(String topic, String name,
   String desc, String valueName, String val) {
  return addOption(topic, OptionMode.Regular, name, desc, valueName, val,
    OptionType.String);
 }

 protected final Option addStringOption(String topic, OptionMode mode,
   String name, String desc, String valueName, String val) {
  return addOption(topic, mode, name, desc, valueName, val, OptionType.String);
 }

 protected final Option addGroupOption(String topic, String name,
   String desc, String valueName, String val,
   IOptionsProvider optionsProvider) {
  return addGroupOption(topic, OptionMode.Regular, name, desc, valueName, val,
    optionsProvider);
 }

 protected final Option addGroupOption(String topic, OptionMode mode,
   String name, String desc, String valueName, String val,
   IOptionsProvider optionsProvider) {
  return addOption(topic, mode, name, desc, valueName, val, OptionType.Group,
    nullValuesProvider, optionsProvider);
 }

 protected final Option addPasswordOption(String name, String desc) {
  return addOption("General", OptionMode.Regular, name, desc, desc, null,
    OptionType.Password);
 }

 protected final Option addPasswordOption(String topic, String name,
   String desc, String valueName) {
  return addOption(topic, OptionMode.Regular, name, desc, valueName, null,
    OptionType.Password);
 }

 protected final Option addPasswordOption(String topic, OptionMode mode,
   String name, String desc, String valueName) {
  return addOption(topic, mode, name, desc, valueName, null, OptionType.Password);
 }

 protected final Option addEnumOption(String topic, String name,
   String desc, String valueName, String val, String... values) {
  return addOption(topic, OptionMode.Regular, name, desc, valueName, val,
    OptionType.Enum, values);
 }

 protected final Option addEnumOption(String topic, OptionMode mode,
   String name, String desc, String valueName, String val, String... values) {
  return addOption(topic, mode, name, desc, valueName, val, OptionType.Enum,
    values);
 }

 protected final Option addEnumOption(String topic, String name,
   String desc, String valueName, String val, IValuesProvider valuesProvider) {
  return addOption(topic, OptionMode.Regular, name, desc, valueName, val,
    OptionType.Enum, valuesProvider, nullOptionsProvider);
 }

 protected final Option addEnumOption(String topic, OptionMode mode,
   String name, String desc, String valueName, String val,
   IValuesProvider valuesProvider) {
  return addOption(topic, mode, name, desc, valueName, val, OptionType.Enum,
    valuesProvider, nullOptionsProvider);
 }

 protected final Option addFileOption(String name, String desc) {
  return addOption("General", OptionMode.Regular, name, desc, desc, null,
    OptionType.File);
 }

 protected final Option addFileOption(String name, String desc, String valueName,
   String val) {
  return addOption("General", OptionMode.Regular, name, desc, valueName, val,
    OptionType.File);
 }

 /**
  * nature becomes the only entry of the option's value list.
  */
 protected final Option addFileOption(String topic, String name, String desc,
   String valueName, String val, String nature) {
  return addOption(topic, OptionMode.Regular, name, desc, valueName, val,
    OptionType.File, nature);
 }

 protected final Option addFileOption(String topic, OptionMode mode,
   String name, String desc, String valueName, String val, String nature) {
  return addOption(topic, mode, name, desc, valueName, val, OptionType.File,
    nature);
 }

 protected final Option addInternalFileOption(String name, String desc) {
  return addOption("General", OptionMode.Regular, name, desc, desc, null,
    OptionType.InternalFile);
 }

 protected final Option addInternalFileOption(String name, String desc,
   String valueName, String val) {
  return addOption("General", OptionMode.Regular, name, desc, valueName, val,
    OptionType.InternalFile);
 }

 protected final Option addInternalFileOption(String topic, String name,
   String desc, String valueName, String val, String nature) {
  return addOption(topic, OptionMode.Regular, name, desc, valueName, val,
    OptionType.InternalFile, nature);
 }

 protected final Option addInternalFileOption(String topic, OptionMode mode,
   String name, String desc, String valueName, String val, String nature) {
  return addOption(topic, mode, name, desc, valueName, val,
    OptionType.InternalFile, nature);
 }

 protected final Option addFolderOption(String name, String desc) {
  return addOption("General", OptionMode.Regular, name, desc, desc, null,
    OptionType.Folder);
 }

 protected final Option addFolderOption(String name, String desc,
   String valueName, String val) {
  return addOption("General", OptionMode.Regular, name, desc, valueName, val,
    OptionType.Folder);
 }

 protected final Option addFolderOption(String topic, String name,
   String desc, String valueName, String val) {
  return addOption(topic, OptionMode.Regular, name, desc, valueName, val,
    OptionType.Folder);
 }

 protected final Option addFolderOption(String topic, OptionMode mode,
   String name, String desc, String valueName, String val, String nature) {
  return addOption(topic, mode, name, desc, valueName, val, OptionType.Folder,
    nature);
 }

 private final Option addOption(String topic, OptionMode mode, String name,
   String desc, String valueName, String val, OptionType optionType,
   String... values) {
  // With no extra values this builds an empty list, so getValues returns an empty array.
  return addOption(topic, mode, name, desc, valueName, val, optionType,
    new ValuesProvider(values), nullOptionsProvider);
 }

 private final Option addOption(String topic, OptionMode mode, String name,
   String desc, String valueName, String val, OptionType optionType,
   IValuesProvider valuesProvider, IOptionsProvider optionsProvider) {
  Option option;

  option = createOption(topic, mode, name, desc, valueName, val, optionType,
    valuesProvider, optionsProvider);

  // A repeated name replaces the earlier option but keeps its place in the help order; reusing 'h'
  // would replace the help flag that run relies on.
  options.put(name, option);

  return option;
 }

 /**
  * The option is built but not registered, so run never parses it and help never lists it.
  */
 protected final Option createStringOption(String topic, OptionMode mode,
   String name, String desc, String valueName, String val) {
  return createOption(topic, mode, name, desc, valueName, val,
    OptionType.String, nullValuesProvider, nullOptionsProvider);
 }

 private final Option createOption(String topic, OptionMode mode,
   String name, String desc, String valueName, String val,
   OptionType optionType, IValuesProvider valuesProvider,
   IOptionsProvider optionsProvider) {
  return new Option(topic, mode, name, desc, valueName, val, optionType,
    valuesProvider, optionsProvider);
 }

 /**
  * run reads this option's value only after parsing, to pick the output file.
  */
 protected final Option setOutputOption(Option anOutputOption) {
  outputOption = anOutputOption;
  return anOutputOption;
 }

 protected final void run(String[] asParams) {
  int p;
  Option helpOption;
  Logger appOut;
  PrintStream file;
  String sParam;
  String stroutputFileName;

  boolean blnParam;

  helpOption = options.get("h");

  systemOut.println(name + "  " + info);

  // Parsing stops as soon as help is on, whether an argument set it or an earlier error did.
  for (p = 0; !StringHelper.getBoolean(helpOption.getValue()); p++) {
   if (p >= asParams.length) {
    break;
   }

   // The first character is dropped without checking it, so '-v' and '/v' both name option 'v'.
   sParam = asParams[p].substring(1);
   blnParam = true;
   // A trailing '-' negates: '-v-' sets boolean 'v' to 'false', while '-v' sets it to 'true'.
   if (sParam.endsWith("-")) {
    blnParam = false;

    sParam = sParam.substring(0, sParam.length() - 1);
   }

   Option option = options.get(sParam);

   if (option == null) {
    // An unknown name shows help rather than failing.
    helpOption.setValue("true");
   } else if (option.getOptionType() == OptionType.Boolean) {
    option.setValue(blnParam ? "true" : "false");
   } else if (blnParam
     && (option.getOptionType() != OptionType.Help)) {
    // A non-boolean, non-help option takes the next argument, e.g. '-out log.txt' sets 'out' to
    // 'log.txt'; if nothing follows, help is shown.
    p++;
    if (p >= asParams.length) {
     helpOption.setValue("true");
    } else {
     option.setValue(asParams[p]);
    }
   } else {
    // Reached for a negated non-boolean such as '-out-' and for '-h' or '-h-', all of which show
    // help.
    helpOption.setValue("true");
   }
  }

  // The subclass can veto the parsed values through checkOptions, which then shows help instead of
  // running.
  if (!checkOptions()) {
   helpOption.setValue("true");
  }

  if (StringHelper.getBoolean(helpOption.getValue())) {
   helpCommand();
  } else {
   appOut = null;
   file = null;
   stroutputFileName = getOutputFilePath();
   if (!StringHelper.isNull(stroutputFileName)) {
    try {
     file = new PrintStream(new FileOutputStream(
       stroutputFileName));
    } catch (FileNotFoundException e) {
     // When the file can't be opened, processing still runs and writes to the console.
     systemOut.println("File not found: " + stroutputFileName);
    }
   }

   // The console logger is saved before setOut swaps in a file logger, so the finally block can
   // put it back.
   appOut = out;
   if (file != null) {
    setOut(new Logger(file));

    // The file starts with the version when one was given, otherwise with the info text.
    if (!StringHelper.isNull(version)) {
     out.print("APP_VERSION", "VERSION", version);
    } else {
     out.print("APP_INFO", "INFO", info);
    }
    out.println();
   }

   // The file is closed and the console logger comes back also when process fails.
   try {
    process();
   } finally {
    if (file != null) {
     file.flush();
     file.close();
     out = appOut;
    }
   }
   if (file != null) {
    systemOut.println("Done!");
   }
  }

  // helpCommand sets 1000, so showing help also prints 'Error: 1000' and exits with that code.
  if (errorCode != 0) {
   systemOut.println("Error: " + errorCode);
   System.exit(errorCode);
  }

 }

 protected final void setErrorCode(int iErrorCode) {
  errorCode = iErrorCode;
 }

 int getErrorCode() {
  return errorCode;
 }

 String getOutputFilePath() {
  if (outputOption == null) {
   return null;
  } else {
   return outputOption.getValue();
  }
 }

 /**
  * Each new logger loads the shared CAST.logmessages relative to Logger and a bundle named after
  * the concrete subclass, e.g. 'MyTool.logmessages' relative to class MyTool.
  */
 void setOut(Logger appOut) {
  Class cls;

  out = appOut;

  cls = getClass();

  out.loadMessages(Logger.class, "CAST.logmessages", false);
  out.loadMessages(cls, cls.getSimpleName() + ".logmessages", false);
 }

 /**
  * The default accepts any values; an override returns false to show help instead of running.
  */
 protected boolean checkOptions() {
  return true;
 }

 /**
  * run calls this only when help is off and after output has been sent to the file, if there is
  * one.
  */
 protected abstract void process();

 Iterable<Option> getOptions() {
  return options.values();
 }

 public IOption getOption(String name) {
  return options.get(name);
 }

 /**
  * Null for an unregistered name; the empty string for a registered option that has no value.
  */
 protected final String getStringOption(String name) {
  Option option;

  option = options.get(name);
  if (option == null) {
   return null;
  } else {
   return option.getValue();
  }
 }

 /**
  * False for an unregistered name; otherwise StringHelper.getBoolean decides from the value text.
  */
 protected final boolean getBooleanOption(String name) {
  Option option;

  option = options.get(name);
  if (option == null) {
   return false;
  } else {
   return StringHelper.getBoolean(option.getValue());
  }
 }

 protected void helpCommand() {
  int lShift;
  int l;

  systemOut.println(name + " [options]");
  systemOut.println(" Options:");

  // The first pass finds the widest left column: the name length, plus the decorations, value name
  // and value when there is a value name. E.g. 'h' with 'Display Help' and 'false' gives 1 + 6 +
  // 12 + 5 = 24.
  lShift = 0;
  for (Option option : options.values()) {
   l = option.getName().length();
   if (option.getValueName() != null) {
    l += DESCRIPTION_SHIFT + option.getValueName().length();
    if (option.getValue() != null) {
     l += option.getValue().length();
    }
   }
   if (l > lShift) {
    lShift = l;
   }
  }

  StringBuilder sb = new StringBuilder();
  for (Option option : options.values()) {
   sb.setLength(0);
   sb.append("   -");
   sb.append(option.getName());

   // l becomes this entry's shortfall from the widest one, e.g. 0 for a 24-wide entry when 24 is
   // the widest; StringHelper.left gets l + 3 to size the ':' field, so descriptions start at a
   // common column.
   l = lShift - option.getName().length();

   if (option.getValueName() != null) {
    l -= (DESCRIPTION_SHIFT + option.getValueName().length() + option
      .getValue().length());

    sb.append(" <");
    sb.append(option.getValueName());
    sb.append("> [");
    sb.append(option.getValue());
    sb.append("]");
   }
   sb.append(StringHelper.left(":", l + 3));
   sb.append(option.getDescription());

   systemOut.println(sb.toString());
  }

  // Showing help counts as an error, so run exits with code 1000 after printing it.
  setErrorCode(1000);

 }
}
