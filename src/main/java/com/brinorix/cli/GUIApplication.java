/*
 * Builds a Swing front end for one or more command-line applications. Their options are laid out
 * as fields on tabs grouped by topic. A script pane shows the command line each enabled
 * application would get, and the applications run one after another on a background thread while
 * the window shows the log. A subclass supplies the main application, and optionally more
 * applications and option groups. It must then call run(args) once, which builds the menus, loads
 * messages, icons, help and saved options, and shows the frame. Edits go from a field into its
 * IOption, then optionChanged refreshes the tabs and rebuilds the script.
 */
package com.brinorix.cli;

import com.brinorix.cli.CommandLineApplication.IOption;
import com.brinorix.cli.CommandLineApplication.Option;
import com.brinorix.cli.CommandLineApplication.OptionMode;
import com.brinorix.cli.CommandLineApplication.OptionType;
import com.brinorix.util.FileHelper;
import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * Abstract base frame: subclasses implement getMainApplication and may override getApplications
 * and getOptionGroups. Every feature other than the bare layout is wired up only when run is
 * called.
 */
public abstract class GUIApplication extends JFrame {
  private static final long serialVersionUID = -1618547564584323024L;

  private JMenuBar menuBar;
  private CommandsToolBar commandsToolBar;
  private JRadioButtonMenuItem regularModeRadioButton;
  private JRadioButtonMenuItem advancedModeRadioButton;
  private JRadioButtonMenuItem expertModeRadioButton;
  private JButton runButton;
  private JMenuItem runMenuItem;
  private JPanel optionsPanel;
  private OptionsTopicsPanel optionsTopicsPanel;
  private TextPanel textPanel;
  private JFileChooser fileChooser;
  private MaskFileFilter maskFileFilter;
  private CommandLineApplication mainApplication;
  private String name;
  private String version;
  private String info;
  /**
   * Applications shown in the script and run in this array order. By default this is only the main
   * application.
   */
  private CommandLineApplication applications[];
  /**
   * Options shown on the tabs, after help options are dropped and grouped options are folded into
   * their OptionGroup. Loading, saving and the text help all iterate this list rather than each
   * application's own options.
   */
  private List<IOption> options;
  /**
   * Path of the properties file last saved or loaded. It also seeds the file chooser. It is null
   * when no file was found next to the user path.
   */
  private String optionsFilePath;
  private URI guiApplicationHTMLHelpFileURI;
  private Icon applicationIcon;
  /**
   * Current visibility mode. Fields and tabs are shown or hidden by this mode's accept test.
   */
  private OptionMode optionMode;
  /**
   * Worker thread of the current run, or null when idle. RunCommand uses this to switch between
   * starting and aborting.
   */
  private Thread applicationRunner;
  /**
   * Stays false until the option panels are built, so that change events fired while fields are
   * being filled do not reach optionChanged too early.
   */
  private boolean initialized;

  /**
   * Builds only the widgets. All application-dependent fields start null, and format dereferences
   * mainApplication, so no command or message lookup works until run has been called.
   */
  protected GUIApplication() {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension screenSize = toolkit.getScreenSize();
    // The window takes half of each screen dimension and is offset by a quarter, so it is centred.
    // For example, on a 1920x1080 screen it is 960x540 at (480, 270).
    int width = screenSize.width;
    int height = screenSize.height;

    // Frame size
    setLocation(width / 4, height / 4);
    setSize(width / 2, height / 2);
    setResizable(true);

    // Create the menu bar.
    menuBar = new JMenuBar();
    setJMenuBar(menuBar);

    // Create the toolbar.
    commandsToolBar = new CommandsToolBar();
    add(commandsToolBar, BorderLayout.NORTH);

    // Create the content pane.
    JPanel contentPane = new JPanel();
    contentPane.setLayout(new BorderLayout());
    add(contentPane, BorderLayout.CENTER);

    // Create the options panel.
    optionsPanel = new JPanel();
    optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));

    // Set the options content.
    optionsTopicsPanel = new OptionsTopicsPanel();
    optionsPanel.add(optionsTopicsPanel);

    // Create the text panel.
    textPanel = new TextPanel();

    // The options and the text panel share the height, so the log shows whatever the tabs need.
    JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(optionsPanel), textPanel);
    // A weight of 0.5 splits any extra height equally between the options scroll pane and the text
    // panel.
    splitPane.setResizeWeight(0.5);
    contentPane.add(splitPane, BorderLayout.CENTER);

    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // Set the look&feel.
    setLookAndFeel();

    mainApplication = null;
    name = null;
    version = null;
    info = null;
    applications = null;
    options = new LinkedList<IOption>();
    optionsFilePath = null;
    guiApplicationHTMLHelpFileURI = null;
    applicationIcon = null;
    optionMode = null;
    applicationRunner = null;
    initialized = false;
  }

  /**
   * If the system look and feel cannot be loaded, the exception is swallowed and the current look
   * stays. The tree update reapplies the look to components that already exist. This is why run
   * calls the method again after adding menus and fields.
   */
  private void setLookAndFeel() {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
    }
    SwingUtilities.updateComponentTreeUI(this);
  }

  /**
   * The order of steps matters. The main application must be known before getApplications, because
   * the default implementation returns it. The logger must be set before any format call, because
   * formatting goes through the main application's output. The panels must be filled before
   * initialized is set and optionChanged(null) first inserts the tabs. Saved options are loaded
   * only after that.
   */
  protected final void run(String args[]) {
    maskFileFilter = new MaskFileFilter();
    fileChooser = new JFileChooser(new File(".").getAbsolutePath());
    fileChooser.setFileFilter(maskFileFilter);

    // Set the application properties.
    this.mainApplication = getMainApplication();
    // The main application's name prefixes every message id formatted with prefix=true. Its name,
    // version and info are also written to saved options files and must match when a file is
    // loaded.
    this.name = this.mainApplication.getName();
    this.version = this.mainApplication.getVersion();
    this.info = this.mainApplication.getInfo();

    // Set the options properties.
    this.applications = this.getApplications();

    // Set the options file properties. 
    Class<?> cls = getClass();
    String templateName = cls.getSimpleName();
    // The options file is searched as <SimpleClassName>.properties under the user path. For a
    // subclass named MyTool, that is MyTool.properties.
    optionsFilePath = FileHelper.findFilePath(false, templateName + ".properties", new String[] { FileHelper.getUserPath() });

    // Set the logger. 
    Logger logger = new Logger(textPanel);
    // One logger wraps the text panel. Output from the main application, and later from every
    // registered application, goes to the log area or to the redirect file.
    mainApplication.setOut(logger);
    // Generic GUI messages are loaded first and the subclass-specific ones second, both from
    // resources named after the classes.
    mainApplication.out.loadMessages(GUIApplication.class, "GUIApplication.logmessages", false);
    mainApplication.out.loadMessages(cls, templateName + ".logmessages", false);

    // Set the HTML help properties.
    String htmlFilePath = templateName + ".html";
    // Help is looked up first as <SimpleClassName>.html in a "help" folder, then as index.html. If
    // neither exists the URI stays null, and HelpCommand falls back to the text help.
    htmlFilePath = FileHelper.findFilePath(htmlFilePath, new String[] { "help" });
    if (htmlFilePath == null) {
      htmlFilePath = "index.html";
      htmlFilePath = FileHelper.findFilePath(htmlFilePath, new String[] { "help" });
    }
    if (htmlFilePath != null) {
      guiApplicationHTMLHelpFileURI = FileHelper.buildURI(htmlFilePath);
    }

    // Set the application icon.
    try {
      // The icon is tried as GIF first, then as PNG. The stream is closed in the finally block
      // even if decoding fails. Any IOException is swallowed, which leaves the frame without an
      // icon.
      String fileName = templateName + ".gif";
      InputStream inputStream = FileHelper.openInputStream(logger, cls, "", fileName);
      if (inputStream == null) {
        fileName = templateName + ".png";
        inputStream = FileHelper.openInputStream(logger, cls, "", fileName);
      }
      if (inputStream != null) {
        BufferedImage bufferedImage;
        try {
          bufferedImage = ImageIO.read(inputStream);
        } finally {
          inputStream.close();
        }
        this.setIconImage(bufferedImage);
        applicationIcon = new ImageIcon(bufferedImage);
      }
    } catch (IOException ex) {
    }

    // Set the about image.
    try {
      // An optional About image is loaded the same way. It replaces only the icon shown in
      // dialogs, and the frame icon set above is kept.
      String fileName = templateName + "About.gif";
      InputStream inputStream = FileHelper.openInputStream(logger, cls, "", fileName);
      if (inputStream == null) {
        fileName = templateName + "About.png";
        inputStream = FileHelper.openInputStream(logger, cls, "", fileName);
      }
      if (inputStream != null) {
        BufferedImage bufferedImage;
        try {
          bufferedImage = ImageIO.read(inputStream);
        } finally {
          inputStream.close();
        }
        applicationIcon = new ImageIcon(bufferedImage);
      }
    } catch (IOException ex) {
    }

    // Add commands.
    boolean regular = false;
    // Scans every option of every application to learn which modes are in use, so that the View
    // menu offers a radio choice only for those modes.
    boolean advanced = false;
    boolean expert = false;
    for (CommandLineApplication application : applications) {
      for (Option option : application.getOptions()) {
        OptionMode optionMode = option.getOptionMode();
        if (optionMode == OptionMode.Regular) {
          regular = true;
        }
        if (optionMode == OptionMode.Advanced) {
          advanced = true;
        }
        if (optionMode == OptionMode.Expert) {
          expert = true;
        }
      }
    }
    addCommands(regular, advanced, expert);

    // Initialize the texts fields.
    textPanel.initializeTexts();

    // Set the default mode.
    setOptionMode(OptionMode.Regular);

    // Read the option mode from the command line.
    for (String arg : args) {
      // Arguments are read in order, so the last "-expert" or "-advanced" wins. For example,
      // {"-expert", "-advanced"} ends in Advanced mode. Any other argument leaves the Regular
      // default.
      if (arg.charAt(0) == '-') {
        String param = arg.substring(1);
        if ("expert".equals(param)) {
          setOptionMode(OptionMode.Expert);
        } else if ("advanced".equals(param)) {
          setOptionMode(OptionMode.Advanced);
        }
      }
    }

    // Get the options groups.
    OptionGroup[] optionsGroups = this.getOptionGroups();

    // Get the options from the applications.
    boolean mainApplicationSet = false;
    // Collects the options that get fields. When an option is the main option of a group, the
    // group takes its place. When it is only a member of a group, it is dropped so that it gets no
    // field of its own. For example, with group(main A, members B, C), A becomes the group and B
    // and C vanish, and writing the group's value writes all three.
    for (CommandLineApplication application : applications) {
      if (application == mainApplication) {
        mainApplicationSet = true;
      }
      // Register the logging for the command line applications.
      application.setOut(logger);
      // The same logger is set on every application before its options are read, so option
      // handling and processing can log to the window.
      for (IOption option : application.getOptions()) {
        if (option.getOptionType() == OptionType.Help) {
          continue;
        }
        for (OptionGroup optionGroup : optionsGroups) {
          if (optionGroup.isMainOption(option)) {
            option = optionGroup;
            break;
          } else if (optionGroup.containsOption(option)) {
            option = null;
            break;
          }
        }
        if (option != null) {
          options.add(option);
        }
      }
    }

    // setOptions only builds the topic panels. optionChanged(null), once initialized is true, is
    // what first inserts the tabs and writes the script pane.
    optionsTopicsPanel.setOptions(options);
    initialized = true;
    optionChanged(null);

    // Loading saved options happens after the panels exist, because loadOptions ends by reading
    // the loaded values back into the fields.
    if (FileHelper.existFile(optionsFilePath)) {
      loadOptions(optionsFilePath);
    }

    // The caption id gets the main application's name prefix. If no message matches, format
    // returns the unprefixed id, which is used as the title.
    setTitle(format(true, name + "-CAPTION"));
    setLookAndFeel();
    setVisible(true);

    // Display a warning if the main application is not among the registered applications.
    if (!mainApplicationSet) {
      // disableAllCommands affects only the toolbar components, so the menu items stay enabled.
      textPanel.addLog("GUIAPP_MAIN_APPLICATION_NOT_FOUND");
      commandsToolBar.disableAllCommands();
    }
  }

  /**
   * Each addMenu call starts a new current menu, and later items are added to it. setApplications
   * is called while the Application menu is current, so the per-application check boxes land
   * there. The two RunCommand instances share state through the applicationRunner field, so the
   * button and the menu item toggle the same run.
   */
  private void addCommands(boolean regular, boolean advanced, boolean expert) {
    commandsToolBar.addMenu("GUIAPP_FILE");
    commandsToolBar.addMenuCommand("GUIAPP_LOAD_OPTIONS_COMMAND", new LoadOptionsCommand());
    commandsToolBar.addMenuCommand("GUIAPP_SAVE_OPTIONS_COMMAND", new SaveOptionsCommand());
    commandsToolBar.addMenuCommand("GUIAPP_RESET_OPTIONS_COMMAND", new ResetOptionsCommand());
    commandsToolBar.addMenuSeparator();
    commandsToolBar.addMenuCommand("GUIAPP_QUIT_COMMAND", new QuitCommand());

    commandsToolBar.addMenu("GUIAPP_VIEW");
    commandsToolBar.addCommand("GUIAPP_CLEAR_LOG_COMMAND", new ClearLogCommand());
    commandsToolBar.addMenuSeparator();
    if (regular) {
      regularModeRadioButton = commandsToolBar.addMenuChoice("GUIAPP_REGULAR_MODE_COMMAND", new RegularModeCommand());
    }
    if (advanced) {
      advancedModeRadioButton = commandsToolBar.addMenuChoice("GUIAPP_ADVANCED_MODE_COMMAND", new AdvancedModeCommand());
    }
    if (expert) {
      expertModeRadioButton = commandsToolBar.addMenuChoice("GUIAPP_EXPERT_MODE_COMMAND", new ExpertModeCommand());
    }

    commandsToolBar.addMenu("GUIAPP_APPLICATION");
    runButton = commandsToolBar.addToolCommand("GUIAPP_RUN_APPLICATION_COMMAND", new RunCommand(), true);
    runMenuItem = commandsToolBar.addMenuCommand("GUIAPP_RUN_APPLICATION_COMMAND", new RunCommand());
    commandsToolBar.setApplications(applications);

    commandsToolBar.addMenu("GUIAPP_HELP");
    commandsToolBar.addMenuCommand("GUIAPP_HELP_COMMAND", new HelpCommand());
    commandsToolBar.addMenuSeparator();
    commandsToolBar.addMenuCommand("GUIAPP_ABOUT_COMMAND", new AboutCommand());
  }

  /**
   * A null mask switches the chooser to folders only and makes the filter accept everything.
   * Returns the chosen absolute path, or null when the dialog is cancelled or closed.
   */
  String getFilePath(boolean open, String title, String fileMask, String initialFilePath) {
    maskFileFilter.setFileMask(title, fileMask);
    fileChooser.setFileSelectionMode(fileMask != null ? JFileChooser.FILES_ONLY : JFileChooser.DIRECTORIES_ONLY);
    fileChooser.setAcceptAllFileFilterUsed(false);
    fileChooser.setSelectedFile(new File(initialFilePath));
    int returnVal = open ? fileChooser.showOpenDialog(this) : fileChooser.showSaveDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      // Get the file.
      return fileChooser.getSelectedFile().getAbsolutePath();
    }
    return null;
  }

  CommandsToolBar getCommandsToolBar() {
    return commandsToolBar;
  }

  TextPanel getTextPanel() {
    return textPanel;
  }

  JButton getRunButton() {
    return runButton;
  }

  JMenuItem getRunMenuItem() {
    return runMenuItem;
  }

  JPanel getOptionsPanel() {
    return optionsPanel;
  }

  OptionsTopicsPanel getOptionsTopicsPanel() {
    return optionsTopicsPanel;
  }

  CommandLineApplication getRegisteredMainApplication() {
    return mainApplication;
  }

  CommandLineApplication[] getRegisteredApplications() {
    return applications;
  }

  List<IOption> getRegisteredOptions() {
    return options;
  }

  URI getGUIApplicationHTMLHelpFileURI() {
    return guiApplicationHTMLHelpFileURI;
  }

  Icon getApplicationIcon() {
    return applicationIcon;
  }

  String getOptionsFilePath() {
    return optionsFilePath;
  }

  void setOptionsFilePath(String optionsFilePath) {
    this.optionsFilePath = optionsFilePath;
  }

  OptionMode getOptionMode() {
    return optionMode;
  }

  Thread getApplicationRunner() {
    return applicationRunner;
  }

  String getInfo() {
    return info;
  }

  String getVersion() {
    return version;
  }

  void setApplicationRunner(Thread applicationRunner) {
    this.applicationRunner = applicationRunner;
  }

  /**
   * Only updates the radio items and the field. The mode radio items are not in a ButtonGroup, so
   * exclusive selection is kept here. Callers must refresh the panels themselves to show or hide
   * fields.
   */
  void setOptionMode(OptionMode optionMode) {
    this.optionMode = optionMode;
    if (regularModeRadioButton != null) {
      regularModeRadioButton.setSelected(optionMode == OptionMode.Regular);
    }
    if (advancedModeRadioButton != null) {
      advancedModeRadioButton.setSelected(optionMode == OptionMode.Advanced);
    }
    if (expertModeRadioButton != null) {
      expertModeRadioButton.setSelected(optionMode == OptionMode.Expert);
    }
  }

  String format(String id, Object... arguments) {
    return format(false, id, arguments);
  }

  /**
   * With prefix=true the looked-up id becomes "<mainName>-<id>". If the lookup gives null or
   * empty, the bare id is returned. For example, with main name "conv" and id "INPUT",
   * "conv-INPUT" is tried and "INPUT" is the fallback. A null id therefore comes back as null.
   */
  String format(boolean prefix, String id, Object... arguments) {
    String messageID = prefix ? mainApplication.getName() + "-" + id : id;
    String message = mainApplication.out.format(false, false, messageID, arguments);
    if (StringHelper.isNull(message)) {
      message = id;
    }
    return message;
  }

  /**
   * The changed option, or null for all, is passed down so that a component can skip rebuilding
   * itself when it caused the event.
   */
  void optionChanged(IOption changedOption) {
    if (!initialized) return;
    optionsTopicsPanel.refreshOptions(changedOption);
    rebuildScripts();
  }

  /**
   * Rewrites the script pane from the current option values, with one command line per enabled
   * application, in array order.
   */
  void rebuildScripts() {
    textPanel.clearScript();
    for (CommandLineApplication application : applications) {
      if (commandsToolBar.isApplicationEnabled(application)) {
        textPanel.addScript(getCommandLine(application));
      }
    }
  }

  /**
   * The file is rejected when its application name, version or info differ from the running
   * application's. All three cases log the same message and return before any option is changed.
   * On success the enable flags and option values are applied, and the fields are then read back
   * from the options.
   */
  boolean loadOptions(String optionsFilePath) {
    Properties properties = new Properties();
    boolean loaded = false;
    try {
      try (FileInputStream input = new FileInputStream(optionsFilePath)) {
        properties.load(input);
      }

      // Check the application name.
      String applicationName = properties.getProperty("application.name");
      // StringHelper.isEqual compares with the running values. A file written by another
      // application, or without these keys, fails here.
      if (!StringHelper.isEqual(this.name, applicationName)) {
        textPanel.addLog("GUIAPP_WRONG_VERSION_OPTION_FILE", "OPTION_FILE_PATH", optionsFilePath);
        textPanel.addLogln();
        return false;
      }

      // Check the application version.
      String applicationVersion = properties.getProperty("application.version");
      if (!StringHelper.isEqual(this.version, applicationVersion)) {
        textPanel.addLog("GUIAPP_WRONG_VERSION_OPTION_FILE", "OPTION_FILE_PATH", optionsFilePath);
        textPanel.addLogln();
        return false;
      }

      // Check the application information.
      String applicationInfo = properties.getProperty("application.info");
      if (!StringHelper.isEqual(this.info, applicationInfo)) {
        textPanel.addLog("GUIAPP_WRONG_VERSION_OPTION_FILE", "OPTION_FILE_PATH", optionsFilePath);
        textPanel.addLogln();
        return false;
      }

      // Read options.
      for (CommandLineApplication application : applications) {
        // A missing enable.<name> key gives a null value, and getBoolean decides how that is read.
        String value = properties.getProperty("enable." + application.getName());
        boolean enable = StringHelper.getBoolean(value);
        commandsToolBar.setApplicationEnabled(application, enable);
      }
      // Help and password options are skipped, matching saveOptions, so a password keeps its
      // current value. A missing key passes null to setValue. An OptionGroup passes the value on
      // to its main option and to every member.
      for (IOption option : options) {
        if (option.getOptionType() == OptionType.Help || option.getOptionType() == OptionType.Password) {
          continue;
        }

        String value = properties.getProperty(option.getFullName());
        option.setValue(value);
      }
      loaded = true;

    } catch (FileNotFoundException ex) {
      textPanel.addLog("GUIAPP_OPTION_FILE_NOT_FOUND_ERROR", "OPTION_FILE_PATH", optionsFilePath);
    } catch (IOException ex) {
      textPanel.addLog("GUIAPP_OPTION_FILE_READ_ERROR", "OPTION_FILE_PATH", optionsFilePath);
    }
    // Every failure path leaves one trailing newline after its message. The success message is
    // written by the caller.
    if (!loaded) {
      textPanel.addLogln();
    }
    // Runs after the reading, read errors included, so option fields follow the application
    // switches and the scripts are rebuilt. The fields show the loaded values first, as enabling
    // a check box fires its change listener, which saves the box's state into its option.
    optionsTopicsPanel.readOptions();
    // Applies the loaded enable flags to the fields, then calls optionChanged(null), which
    // refreshes the tabs and rebuilds the script.
    commandsToolBar.enableComponents();
    return loaded;
  }

  /**
   * Writes only what the options already hold. Callers must first push the field contents into the
   * options, as SaveOptionsCommand does with the topics panel's saveOptions. Returns true on
   * success; otherwise it logs the error and a newline.
   */
  boolean saveOptions(String optionsFilePath) {
    Properties properties = new Properties();
    try {
      // Set properties.
      String comment = "Configuration file for " + this.name + " application";

      // Set the application name.
      properties.setProperty("application.name", name);

      // Set the application version.
      properties.setProperty("application.version", version);

      // Set the application info.
      properties.setProperty("application.info", info);

      // Set options.
      for (CommandLineApplication application : applications) {
        // Each application gets an enable.<name> key. The key for a sole application is always
        // "true", because isApplicationEnabled treats it as enabled.
        String value = String.valueOf(commandsToolBar.isApplicationEnabled(application));
        properties.setProperty("enable." + application.getName(), value);
      }
      // Keys are option full names, so a group is stored once, under its main option's name.
      // Password and help options are not written.
      for (IOption option : options) {
        // Password options cannot be serialized.
        if (option.getOptionType() == OptionType.Help || option.getOptionType() == OptionType.Password) {
          continue;
        }
        properties.setProperty(option.getFullName(), option.getValue());
      }

      try (FileOutputStream output = new FileOutputStream(optionsFilePath)) {
        properties.store(output, comment);
      }
      return true;
    } catch (FileNotFoundException ex) {
      textPanel.addLog("GUIAPP_OPTION_FILE_NOT_FOUND_ERROR", "OPTION_FILE_PATH", optionsFilePath);
    } catch (IOException ex) {
      textPanel.addLog("GUIAPP_OPTION_FILE_WRITE_ERROR", "OPTION_FILE_PATH", optionsFilePath);
    }
    textPanel.addLogln();
    return false;
  }

  /**
   * Begins with the application's display name, then adds only the options whose value is set and
   * differs from the default. For example, with out="my file.txt" (default "a.txt") and
   * verbose="false" (default "true"), the result is <name> -out "my file.txt" -verbose-.
   */
  String getCommandLine(CommandLineApplication application) {
    StringBuilder builder = new StringBuilder();
    builder.append(format(true, application.getName()));
    for (Option option : application.getOptions()) {
      // Append each option whose value differs from its default value.
      OptionType optionType = option.getOptionType();
      if (optionType == OptionType.Help) {
        continue;
      }
      String value = option.getValue();
      // An empty value and a value equal to the default are both left out, so the line shows only
      // what the user changed.
      if (StringHelper.isNull(value) || StringHelper.isEqual(value, option.getDefaultValue())) {
        continue;
      }
      if (optionType == OptionType.Password) {
        // Replaces each character with '*', so the masked text keeps the password's length.
        value = value.replaceAll(".", "*");
      }
      builder.append(" -");
      builder.append(option.getName());
      // Values that contain a space are quoted. A boolean takes no value: true gives "-name" and
      // false gives "-name-".
      if (optionType != OptionType.Boolean) {
        builder.append(" ");
        boolean hasSpace = value.contains(" ");
        if (hasSpace) {
          builder.append("\"");
        }
        builder.append(value);
        if (hasSpace) {
          builder.append("\"");
        }
      } else if (!StringHelper.getBoolean(value)) {
        builder.append("-");
      }
    }
    return builder.toString();
  }

  protected abstract CommandLineApplication getMainApplication();

  /**
   * Override to run several applications. The main application must be one of them, or run
   * disables the toolbar.
   */
  protected CommandLineApplication[] getApplications() {
    return new CommandLineApplication[] {
      mainApplication };
  }

  /**
   * Override to fold options into OptionGroups. An option given as a group's main option is shown
   * as that group.
   */
  protected OptionGroup[] getOptionGroups() {
    return new OptionGroup[0];
  }

  static class QuitCommand implements ActionListener {
    /**
     * Ends the VM at once, without saving options.
     */
    public void actionPerformed(ActionEvent e) {
      System.exit(0);
    }
  }

  class AboutCommand implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Lists each registered application with its display name, a formatted version when it has
      // one, and its info text. The About image or the application icon is shown with the list.
      StringBuilder builder = new StringBuilder();

      for (CommandLineApplication application : getRegisteredApplications()) {
        builder.append("\n  ");
        builder.append(format(true, application.getName()));
        String appVersion = application.getVersion();
        if (!StringHelper.isNull(appVersion)) {
          builder.append("  ");
          builder.append(format("GUIAPP_VERSION", "VERSION", appVersion));
        }
        builder.append("  ");
        builder.append(application.getInfo());
      }
      builder.append("\n");

      JOptionPane.showMessageDialog(GUIApplication.this, builder.toString(), format("GUIAPP_ABOUT"), JOptionPane.INFORMATION_MESSAGE, getApplicationIcon());
    }
  }

  class HelpCommand implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Display the HTML help file if it exists and the Desktop class is available.
      URI guiApplicationHTMLHelpFileURI = getGUIApplicationHTMLHelpFileURI();
      if (guiApplicationHTMLHelpFileURI != null) {
        try {
          Class<?> desktopClass = Class.forName("java.awt.Desktop");
          Method getDesktopMethod = desktopClass.getMethod("getDesktop");
          Object desktop = getDesktopMethod.invoke(null);
          Method browseMethod = desktopClass.getMethod("browse", URI.class);
          browseMethod.invoke(desktop, guiApplicationHTMLHelpFileURI);
          return;
        } catch (ClassNotFoundException | SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
        }
      }

      // Display the command line help instead.
      StringBuilder builder = new StringBuilder();

      builder.append("\n");
      // Lists the registered options, so a group appears once. The full format shows the value and
      // the light format is used when there is none. Password values are shown as a fixed mask.
      for (IOption option : getRegisteredOptions()) {
        if (option.getOptionType() == OptionType.Help) {
          continue;
        }
        // A null value name yields a null result from format, because format returns its id when
        // no message is found, so the option name is used instead.
        String optionName = GUIApplication.this.format(true, option.getValueName());
        if (StringHelper.isNull(optionName)) {
          optionName = GUIApplication.this.format(true, option.getName());
        }
        String optionValue = option.getValue();
        if (option.getOptionType() == OptionType.Password) {
          optionValue = "XXXX";
        }
        builder.append("   ");
        if (StringHelper.isNull(optionValue)) {
          builder.append(format("GUIAPP_HELP_LIGHT_OPTION", "NAME", optionName, "DESCRIPTION", GUIApplication.this.format(true, option.getDescription())));
        } else {
          builder.append(format("GUIAPP_HELP_FULL_OPTION", "NAME", optionName, "VALUE", optionValue, "DESCRIPTION", GUIApplication.this.format(true, option.getDescription())));
        }
        builder.append("\n");
      }

      JOptionPane.showMessageDialog(GUIApplication.this, builder.toString(), format("GUIAPP_HELP"), JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Each mode command sets the mode, then refreshes every tab so that fields are shown or hidden
   * and tabs left without visible fields are removed or re-inserted.
   */
  class ExpertModeCommand implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      setOptionMode(OptionMode.Expert);
      getOptionsTopicsPanel().refreshOptions(null);
    }
  }

  class AdvancedModeCommand implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      setOptionMode(OptionMode.Advanced);
      getOptionsTopicsPanel().refreshOptions(null);
    }
  }

  class RegularModeCommand implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      setOptionMode(OptionMode.Regular);
      getOptionsTopicsPanel().refreshOptions(null);
    }
  }

  class ClearLogCommand implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      getTextPanel().clearLog();
    }
  }

  class ResetOptionsCommand implements ActionListener {
    /**
     * Resetting text fields does not go through optionChanged, so the topics panel rebuilds the
     * scripts itself after the reset.
     */
    public void actionPerformed(ActionEvent e) {
      getOptionsTopicsPanel().resetOptions();
      getTextPanel().addLog("GUIAPP_OPTIONS_RESET");
      getTextPanel().addLogln();
    }
  }

  class SaveOptionsCommand implements ActionListener {
    /**
     * The chooser starts at the last options file path, and cancelling changes nothing.
     */
    public void actionPerformed(ActionEvent e) {
      // Get the options file path.
      String optionsFilePath = getFilePath(false, format("GUIAPP_OPTIONS_FILE"), "*.properties", getOptionsFilePath());
      if (optionsFilePath == null) {
        return;
      }

      // Save the options.
      setOptionsFilePath(optionsFilePath);
      // Pushes every field into its option before writing, so that typed values that have not been
      // saved yet still reach the file. The new path is kept even if writing then fails.
      getOptionsTopicsPanel().saveOptions();
      if (saveOptions(optionsFilePath)) {
        getTextPanel().addLog("GUIAPP_OPTIONS_SAVED");
        getTextPanel().addLogln();
      }
    }
  }

  class LoadOptionsCommand implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Ask for the loading file.
      String optionsFilePath = getFilePath(true, format("GUIAPP_OPTIONS_FILE"), "*.properties", getOptionsFilePath());
      if (optionsFilePath == null) {
        return;
      }
      // Read the options.
      setOptionsFilePath(optionsFilePath);
      // Loading also reads the loaded values into the fields.
      if (loadOptions(optionsFilePath)) {
        // The path is remembered before loading, so a rejected file still becomes the chooser's
        // starting point.
        getTextPanel().addLog("GUIAPP_OPTIONS_LOADED");
        getTextPanel().addLogln();
      }
    }
  }

  class ApplicationRunner implements Runnable {
    /**
     * Runs on its own thread, started by RunCommand. It relabels the run controls to Stop and
     * starts the activity bar. Fields are pushed into the options, and the main application's
     * output file, if any, is opened as a copy of the log. Then each enabled application is
     * checked and processed in order until the first failure, and the controls are restored at the
     * end.
     */
    public final void run() {
      TextPanel textPanel = getTextPanel();
      JButton runButton = getRunButton();
      JMenuItem runMenuItem = getRunMenuItem();
      CommandsToolBar toolBar = getCommandsToolBar();
      OptionsTopicsPanel topicsPanel = getOptionsTopicsPanel();

      runButton.setText(format("GUIAPP_STOP_APPLICATION_COMMAND"));
      runMenuItem.setText(format("GUIAPP_STOP_APPLICATION_COMMAND"));
      toolBar.startProgress();

      // Save the options before running.
      topicsPanel.saveOptions();
      // The options are saved to their objects only; no file is written at this point.
      textPanel.addLog("GUIAPP_OPTIONS_SAVED");
      textPanel.addLogln();

      // Set the output file, if any.
      if (textPanel.setOutputFilePath(getRegisteredMainApplication().getOutputFilePath())) {
        // Redirect the log to the file.
        textPanel.setLogToFileMode(true);
        // With a file open and file-only mode on, the header line (the version message, or the
        // info when there is no version) goes only to the file.
        String appVersion = getVersion();
        if (!StringHelper.isNull(appVersion)) {
          textPanel.addLog("GUIAPP_VERSION", "VERSION", appVersion);
        } else {
          textPanel.addToLog(getInfo());
        }
        textPanel.addLogln();
        textPanel.setLogToFileMode(false);
      }

      // The script is rebuilt from the values just saved, so it matches exactly what runs.
      textPanel.clearScript();
      boolean error = false;
      for (CommandLineApplication application : getRegisteredApplications()) {
        if (toolBar.isApplicationEnabled(application)) {
          String commandLine = getCommandLine(application);
          textPanel.addScript(commandLine);
          // checkOptions gates each application. On failure the command line is logged and the run
          // stops without processing.
          if (application.checkOptions()) {
            textPanel.addLogln();
            textPanel.appendLog(commandLine);
            textPanel.addLogln();
            try {
              // Redirect the log to the file.
              textPanel.setLogToFileMode(true);
              // The error code is cleared first so that a code left by an earlier run is not read
              // as a failure. While processing, the application's log output goes to the file
              // only, when a file is open; without a file it still reaches the log area.
              application.setErrorCode(0);
              application.process();
              // Redirect the log to the default stream.
              textPanel.setLogToFileMode(false);
            } catch (ThreadDeath ex) {
              // A thread death is raised if the user aborted the execution.
              return;
            } catch (Throwable th) {
              // Any other throwable marks the run as failed. File-only mode is switched off so
              // that the message shows in the log area.
              error = true;
              textPanel.setLogToFileMode(false);
              textPanel.addLog("GUIAPP_EXECUTION_ERROR", "SYSLOG", commandLine + " => " + th.getMessage());
              textPanel.addLogln();
            }
            // A non-zero error code also counts as failure, even when process returned normally.
            int applicationExitCode = application.getErrorCode();
            if (applicationExitCode != 0) {
              error = true;
              textPanel.setLogToFileMode(false);
              textPanel.addLog("GUIAPP_EXECUTION_ERROR", "SYSLOG", commandLine + " => " + applicationExitCode);
              textPanel.addLogln();
            }
          } else {
            error = true;
            textPanel.setLogToFileMode(false);
            textPanel.addLog("GUIAPP_EXECUTION_OPTIONS_ERROR", "COMMAND_LINE", commandLine);
            textPanel.addLogln();
          }
          // The first failing application stops the run. For example, with three enabled
          // applications and the second failing, the third is not processed and the failure
          // message is logged.
          if (error) {
            break;
          }
          // A blank line separates the output of applications that succeeded.
          textPanel.addLogln();
        }
      }

      // The path is read before the file is closed, because setOutputFilePath(null) clears it.
      // Clearing the runner here makes the next click start a new run.
      String logFilePath = textPanel.getOutputFilePath();
      setApplicationRunner(null);
      textPanel.setOutputFilePath(null);
      if (logFilePath != null) {
        textPanel.addLog("GUIAPP_EXECUTION_LOGGED", "LOG_FILE_PATH", logFilePath);
        textPanel.addLogln();
      }
      // The outcome message is written after the file is closed, so it appears only in the log
      // area.
      textPanel.addLog(error ? "GUIAPP_EXECUTION_FAILED" : "GUIAPP_EXECUTION_COMPLETED");
      textPanel.addLogln();
      textPanel.addLogln();

      runButton.setText(format("GUIAPP_RUN_APPLICATION_COMMAND"));
      runMenuItem.setText(format("GUIAPP_RUN_APPLICATION_COMMAND"));
      toolBar.stopProgress();
    }
  }

  class RunCommand implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // A non-null runner means a run is in progress, so the click aborts it. Stopping the thread
      // ends it with ThreadDeath, and ApplicationRunner then returns without its own end-of-run
      // steps. For that reason this branch closes the output file, logs the abort and restores the
      // labels and the activity bar.
      Thread applicationRunner = getApplicationRunner();
      if (applicationRunner != null) {
        // Abort the process.
        TextPanel textPanel = getTextPanel();
        applicationRunner.stop();
        setApplicationRunner(null);
        textPanel.setOutputFilePath(null);
        textPanel.addLogln();
        textPanel.addLog("GUIAPP_EXECUTION_ABORTED");
        textPanel.addLogln();
        getRunButton().setText(format("GUIAPP_RUN_APPLICATION_COMMAND"));
        getRunMenuItem().setText(format("GUIAPP_RUN_APPLICATION_COMMAND"));
        getCommandsToolBar().stopProgress();
      } else {
        // Run the process.
        Thread thread = new Thread(new ApplicationRunner());
        // The runner is recorded before the thread starts, so a second click while the thread
        // starts up is already treated as an abort.
        setApplicationRunner(thread);
        thread.start();
      }
    }
  }

  /**
   * Adapts the utility mask filter to the Swing chooser. Directories are always accepted so the
   * user can navigate, and files are accepted by the mask.
   */
  private static class MaskFileFilter extends FileFilter {
    private com.brinorix.util.MaskFileFilter maskFileFilter;
    private String description;

    MaskFileFilter() {
      maskFileFilter = new com.brinorix.util.MaskFileFilter();
      description = null;
    }

    public boolean accept(File file) {
      if (file.isDirectory()) {
        return true;
      }
      return maskFileFilter.accept(file);
    }

    public String getDescription() {
      return description;
    }

    /**
     * The description shown in the chooser is the title followed by the mask. For example,
     * "Options file" and "*.properties" give "Options file (*.properties)". A null mask matches
     * every file and shows only the title.
     */
    public void setFileMask(String title, String fileMask) {
      description = title;
      if (fileMask != null) {
        description += " (" + fileMask + ")";
        maskFileFilter.setFileMask(fileMask);
      } else {
        maskFileFilter.setFileMask("*");
      }
    }
  }

  /**
   * The lower half of the window: the log area above the script area. It is also the Logger
   * appender that receives application output. While an output file is open, each log message is
   * copied to it, and file-only mode hides messages from the log area.
   */
  final class TextPanel extends JPanel implements Logger.IAppender, ComponentListener {
    private static final long serialVersionUID = -6890552694634812090L;
    private JTextArea logArea;
    private JTextArea scriptArea;
    private JScrollBar logAreaVerticalScrollBar;
    private TitledBorder logAreaBorder;
    private TitledBorder scriptAreaBorder;
    private JSplitPane textSplitPane;
    /**
     * Open output file, or null. Its path is kept in the next field, and the two are set and
     * cleared together in setOutputFilePath.
     */
    private PrintStream redirectedOutput;
    private String redirectedOuputFilePath;
    /**
     * Suppresses the log area only while a redirect file is open; with no file open the flag has
     * no effect.
     */
    private boolean fileOnly;

    TextPanel() {
      setLayout(new GridLayout());

      logArea = new JTextArea();
      logArea.setLineWrap(true);
      logArea.setWrapStyleWord(true);
      logArea.setEditable(false);
      JScrollPane logScrollPane = new JScrollPane(logArea);
      logScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      logAreaBorder = createTitledBorder();
      logScrollPane.setBorder(logAreaBorder);
      logAreaVerticalScrollBar = logScrollPane.getVerticalScrollBar();

      scriptArea = new JTextArea();
      scriptArea.setLineWrap(true);
      scriptArea.setWrapStyleWord(true);
      scriptArea.setEditable(false);
      JScrollPane scriptScrollPane = new JScrollPane(scriptArea);
      scriptScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      scriptAreaBorder = createTitledBorder();
      scriptScrollPane.setBorder(scriptAreaBorder);

      textSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, logScrollPane, scriptScrollPane);
      textSplitPane.setContinuousLayout(true);
      textSplitPane.setOneTouchExpandable(true);
      // A weight of 1.0 gives all extra height to the log. The panel also listens to the split
      // pane's resizes and resets the divider to preferred sizes each time.
      textSplitPane.setResizeWeight(1.0);
      textSplitPane.addComponentListener(this);

      // Adds a 5-pixel margin outside whatever border the panel already had.
      setBorder(new CompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), getBorder()));
      add(textSplitPane);

      redirectedOutput = null;
      redirectedOuputFilePath = null;
      fileOnly = false;
    }

    TitledBorder createTitledBorder() {
      return BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0), "");
    }

    JScrollBar getLogAreaVerticalScrollBar() {
      return logAreaVerticalScrollBar;
    }

    /**
     * Border titles need the message lookup, so they are set from run after the logger exists
     * rather than in the constructor.
     */
    void initializeTexts() {
      logAreaBorder.setTitle(format("GUIAPP_LOGPANE"));
      scriptAreaBorder.setTitle(format("GUIAPP_SCRIPTPANE"));
    }

    void clearLog() {
      logArea.setText("");
    }

    /**
     * Formats the message id with its arguments, passed as name and value pairs as the call sites
     * show. It is synchronized because both the event thread and the worker thread log.
     */
    synchronized void addLog(String id, Object... arguments) {
      addToLog(format(id, arguments));
    }

    void addLogln() {
      addToLog("\n");
    }

    void addToLog(String logMessage) {
      // With an open file, each message is printed to it first. File-only mode then stops here so
      // that the message never reaches the area.
      if (redirectedOutput != null) {
        redirectedOutput.print(logMessage);
        if (fileOnly) {
          // Do not display in the log area.
          return;
        }
      }

      logArea.append(logMessage);

      // Move to the log area ending.
      SwingUtilities.invokeLater(new Runnable() {
        // Scrolling is queued on the event thread so that it runs after the area has grown.
        // Maximum minus visible amount is the bottom position, so the newest line stays visible.
        public void run() {
          JScrollBar logScrollBar = getLogAreaVerticalScrollBar();
          logScrollBar.setValue(logScrollBar.getMaximum() - logScrollBar.getVisibleAmount());
        }
      });
    }

    void setLogToFileMode(boolean fileOnly) {
      this.fileOnly = fileOnly;
    }

    void clearScript() {
      scriptArea.setText("");
    }

    /**
     * Joins commands with a blank line. For example, "a" followed by "b" gives "a\n\nb".
     */
    void addScript(String logMessage) {
      String log = scriptArea.getText();
      if (!StringHelper.isNull(log)) {
        log += "\n";
        log += "\n";
      }
      log += logMessage;
      scriptArea.setText(log);
    }

    /**
     * The appender entry point for application output, synchronized like addLog.
     */
    public synchronized void appendLog(String logMessage) {
      addToLog(logMessage);
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentResized(ComponentEvent e) {
      textSplitPane.resetToPreferredSizes();
    }

    public void componentShown(ComponentEvent e) {
    }

    /**
     * Any previous file is flushed and closed first. A null or empty path only closes it.
     * Otherwise the file is created or truncated. Returns true only when a new file is open. If it
     * cannot be opened, the error is logged and false is returned.
     */
    public boolean setOutputFilePath(String outputFilePath) {
      if (redirectedOutput != null) {
        redirectedOutput.flush();
        redirectedOutput.close();
        redirectedOutput = null;
        redirectedOuputFilePath = null;
      }
      if (!StringHelper.isNull(outputFilePath)) {
        try {
          redirectedOutput = new PrintStream(new FileOutputStream(outputFilePath));
          redirectedOuputFilePath = outputFilePath;
        } catch (FileNotFoundException ex) {
          addLog("GUIAPP_FILE_NOT_FOUND_ERROR", "FILE_PATH", outputFilePath);
        }
      }

      return redirectedOuputFilePath != null;
    }

    public String getOutputFilePath() {
      return redirectedOuputFilePath;
    }
  }

  /**
   * One tab per topic. The map keeps topics in the order they are first met, and refreshOptions
   * relies on this order to place tabs in a stable sequence as they appear and disappear.
   */
  final class OptionsTopicsPanel extends JTabbedPane {
    private static final long serialVersionUID = 7488082368916943864L;
    private Map<String, OptionsTopicPanel> optionsTopicPanels;

    OptionsTopicsPanel() {
      setAlignmentX(LEFT_ALIGNMENT);
      setBorder(new CompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), getBorder()));
      optionsTopicPanels = new LinkedHashMap<String, OptionsTopicPanel>();
    }

    private void addOptions(OptionMode optionMode, List<IOption> options) {
      for (IOption option : options) {
        if (option.getOptionType() == OptionType.Help) {
          continue;
        }
        if (option.getOptionMode() != optionMode) {
          continue;
        }
        OptionsTopicPanel optionsPanel = getOptionsTopic(option.getTopic(), true);
        optionsPanel.addOption(option, true);
      }
    }

    /**
     * Options are added mode by mode (Regular, then Advanced, then Expert), so within each topic
     * the simpler options come first. No tab is added here; tabs appear at the first refresh.
     */
    void setOptions(List<IOption> options) {
      optionsTopicPanels.clear();
      removeAll();

      addOptions(OptionMode.Regular, options);
      addOptions(OptionMode.Advanced, options);
      addOptions(OptionMode.Expert, options);

      // Every topic is padded to the largest row count and given the tallest single-row height, so
      // rows line up when switching tabs. For example, topics with 3 and 5 rows both end with 5,
      // the first gaining two blank rows.
      int rowsNb = 0;
      int componentHeight = 0;
      for (OptionsTopicPanel partOptionsPanel : optionsTopicPanels.values()) {
        int partRowsNb = partOptionsPanel.getOptionsNb();
        if (rowsNb < partRowsNb) {
          rowsNb = partRowsNb;
        }
        int partComponentHeight = partOptionsPanel.getComponentHeight();
        if (componentHeight < partComponentHeight) {
          componentHeight = partComponentHeight;
        }
      }

      for (OptionsTopicPanel partOptionsPanel : optionsTopicPanels.values()) {
        partOptionsPanel.setRowsNb(rowsNb);
        partOptionsPanel.setComponentHeight(componentHeight);
      }
    }

    void resetOptions() {
      for (OptionsTopicPanel optionsPanel : optionsTopicPanels.values()) {
        optionsPanel.resetOptions();
      }

      rebuildScripts();
    }

    void readOptions() {
      for (OptionsTopicPanel optionsPanel : optionsTopicPanels.values()) {
        optionsPanel.readOptions();
      }
    }

    void saveOptions() {
      for (OptionsTopicPanel optionsPanel : optionsTopicPanels.values()) {
        optionsPanel.saveOptions();
      }
    }

    /**
     * idx counts the panels shown so far, which is also the next tab position. A panel with
     * visible fields is inserted at idx unless it is already there. A panel with none is removed
     * if it sits at idx. For example, with topics A, B, C showing only A and C, making B visible
     * inserts it at position 1, and C then matches at position 2.
     */
    void refreshOptions(IOption refreshedOption) {
      // If option is null, all the components must be refreshed.
      int componentCount = getTabCount();
      int idx = 0;
      for (OptionsTopicPanel optionsPanel : optionsTopicPanels.values()) {
        Component optionsTopPanel = idx < componentCount ? getComponentAt(idx) : null;
        if (optionsPanel.refreshOptions(refreshedOption)) {
          if (optionsTopPanel != optionsPanel) {
            // Tab titles are topic names looked up with the application prefix.
            String title = format(true, optionsPanel.getTitleId());
            insertTab(title, null, optionsPanel, title, idx);
            componentCount++;
          }
          idx++;
        } else {
          if (optionsTopPanel == optionsPanel) {
            removeTabAt(idx);
            componentCount--;
          }
        }
      }
    }

    /**
     * Panels are created lazily. With createIfNotExists=false an unknown topic gives null, which
     * enableComponents uses to skip options that have no field.
     */
    OptionsTopicPanel getOptionsTopic(String topic, boolean createIfNotExists) {
      OptionsTopicPanel optionsTopicPanel = optionsTopicPanels.get(topic);
      if (optionsTopicPanel == null && createIfNotExists) {
        optionsTopicPanel = new OptionsTopicPanel(topic);
        optionsTopicPanels.put(topic, optionsTopicPanel);
      }
      return optionsTopicPanel;
    }

    Iterable<String> getOptionTopics() {
      return optionsTopicPanels.keySet();
    }
  }

  /**
   * A two-column grid-bag form with labels on the left and fields on the right. Each option
   * component is kept by its option and each field's label by its field, so that visibility can
   * change both at once. OptionGroupField reuses this form for a group's sub-options.
   */
  class OptionsTopicPanel extends JPanel {
    private static final long serialVersionUID = -6890552694634812090L;
    private String titleId;
    private GridBagConstraints constraints;
    private Map<IOption, JComponent> optionComponents;
    private Map<JComponent, JComponent> optionLabels;
    /**
     * Next free grid row, which is also the number of rows already added, padding included.
     */
    private int rowsNb;
    /**
     * Tallest preferred height among single-row components, used to equalise row heights across
     * topics.
     */
    private int componentMaxHeight;

    OptionsTopicPanel(String titleId) {
      this.titleId = titleId;

      setLayout(new GridBagLayout());

      constraints = new GridBagConstraints();
      constraints.insets = new Insets(5, 5, 5, 5);
      constraints.anchor = GridBagConstraints.NORTHWEST;
      // The constraints object is shared by every row. addField resets its height and vertical
      // weight each time so that a group row's settings do not leak into later rows.
      constraints.weighty = 0;

      optionComponents = new LinkedHashMap<IOption, JComponent>();
      optionLabels = new HashMap<JComponent, JComponent>();
      rowsNb = 0;
      componentMaxHeight = 0;
    }

    String getTitleId() {
      return titleId;
    }

    /**
     * The option-to-component map is kept, so addOption later reuses the same component for an
     * option rather than creating a new one.
     */
    void removeAllOptions() {
      removeAll();
      optionLabels.clear();
    }

    /**
     * With resetValue=true the option is first set to its default, as on the initial build. With
     * false the field shows the option's current value, as for group sub-options. The cast holds
     * for every type that createComponent returns.
     */
    IOptionComponent addOption(IOption option, boolean resetValue) {
      JComponent optionComponent = getComponent(option, true);
      IOptionComponent optionDataComponent = (IOptionComponent) optionComponent;
      if (resetValue) {
        optionDataComponent.reset();
      } else {
        optionDataComponent.read();
      }
      addField(option, optionComponent);
      return optionDataComponent;
    }

    /**
     * Adds blank label rows until the count reaches rowsNb. A panel already at or above that count
     * is left alone.
     */
    void setRowsNb(int rowsNb) {
      while (this.rowsNb < rowsNb) {
        // Add an option without name to set the space on the form.
        addField(null, new JLabel(" "));
      }
    }

    /**
     * Only labels are resized, including padding labels, so every row is at least this tall while
     * fields keep their own heights.
     */
    void setComponentHeight(int height) {
      Component[] components = getComponents();
      for (Component component : components) {
        if (component instanceof JLabel) {
          Dimension dimension = component.getPreferredSize();
          dimension.height = height;
          component.setPreferredSize(dimension);
        }
      }
    }

    void resetOptions() {
      for (JComponent optionComponent : optionComponents.values()) {
        IOptionComponent optionDataComponent = (IOptionComponent) optionComponent;
        optionDataComponent.reset();
      }
    }

    void readOptions() {
      for (JComponent optionComponent : optionComponents.values()) {
        IOptionComponent optionDataComponent = (IOptionComponent) optionComponent;
        optionDataComponent.read();
      }
    }

    public void saveOptions() {
      for (JComponent optionComponent : optionComponents.values()) {
        IOptionComponent optionDataComponent = (IOptionComponent) optionComponent;
        optionDataComponent.save();
      }
    }

    /**
     * Each component first reacts to the changed option, then is shown or hidden with its label by
     * the current mode. Returns true if any component is visible, which decides whether the topic
     * keeps its tab.
     */
    boolean refreshOptions(IOption refreshedOption) {
      // If option is null, all the components must be refreshed.
      boolean visible = false;
      for (JComponent optionComponent : optionComponents.values()) {
        IOptionComponent optionDataComponent = (IOptionComponent) optionComponent;
        optionDataComponent.refresh(refreshedOption);
        boolean componentVisible = getOptionMode().accept(optionDataComponent.getOption());
        optionComponent.setVisible(componentVisible);
        optionLabels.get(optionComponent).setVisible(componentVisible);
        if (componentVisible) {
          visible = true;
        }
      }
      return visible;
    }

    /**
     * A new component gets the option's formatted description as its tooltip and is remembered for
     * later lookups.
     */
    JComponent getComponent(IOption option, boolean createIfNotExists) {
      JComponent optionComponent = optionComponents.get(option);
      if (optionComponent == null && createIfNotExists) {
        optionComponent = createComponent(option);
        String tooltip = format(true, option.getDescription());
        optionComponent.setToolTipText(tooltip);
        // Store the component for the option.
        optionComponents.put(option, optionComponent);
      }
      return optionComponent;
    }

    /**
     * Picks the editor by option type. Any type not listed gets a plain text field.
     */
    private JComponent createComponent(IOption option) {
      // Register specific components.
      OptionType optionType = option.getOptionType();
      if (optionType == OptionType.Boolean) {
        return new OptionCheckBox(option);
      }
      if (optionType == OptionType.Enum) {
        return new OptionComboBox(option);
      }
      if (optionType == OptionType.Password) {
        return new OptionPasswordField(option);
      }
      if (optionType == OptionType.String) {
        return new OptionTextField(option);
      }
      if (optionType == OptionType.Group) {
        return new OptionGroupField(option);
      }
      if (optionType == OptionType.File) {
        return new OptionFileField(option);
      }
      if (optionType == OptionType.InternalFile) {
        return new OptionInternalFileField(option);
      }
      if (optionType == OptionType.Folder) {
        return new OptionFolderField(option);
      }
      return new OptionTextField(option);
    }

    /**
     * A null option adds a padding row with an empty label. A group field spans the remaining rows
     * and takes all spare vertical space. Every field, padding included, gets its label recorded
     * so that refreshOptions can hide both together.
     */
    private void addField(IOption option, JComponent field) {
      JLabel label = new JLabel();
      if (option != null) {
        String name = format(true, option.getValueName());
        label.setText(name);
        String tooltip = format(true, option.getDescription());
        label.setToolTipText(tooltip);
        field.setToolTipText(tooltip);
      }
      constraints.gridheight = 1;
      constraints.weighty = 0;

      // The group option must take all the free space.
      if (option != null && option.getOptionType() == OptionType.Group) {
        constraints.gridheight = GridBagConstraints.REMAINDER;
        constraints.weighty = 1.0;
      }

      addComponent(label, rowsNb, 0);
      addComponent(field, rowsNb, 1);
      optionLabels.put(field, label);
      rowsNb++;
    }

    /**
     * Labels get zero horizontal weight and no fill, while fields get weight 100 and fill
     * horizontally, so fields take all the extra width.
     */
    private void addComponent(JComponent component, int line, int column) {
      constraints.gridx = column;
      constraints.gridy = line;
      constraints.weightx = 100 * column;
      constraints.fill = column == 0 ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;

      add(component, constraints);

      int height = component.getPreferredSize().height;
      // Only single-row components count toward the common height, so a tall group panel does not
      // inflate the rows of every topic.
      if (constraints.gridheight == 1 && componentMaxHeight < height) {
        componentMaxHeight = height;
      }
    }

    Iterable<IOption> getOptions() {
      return optionComponents.keySet();
    }

    int getOptionsNb() {
      return rowsNb;
    }

    int getComponentHeight() {
      return componentMaxHeight;
    }
  }

  /**
   * Contract between a field and its option. reset puts the default into the option and then shows
   * it. read copies the option into the widget. save copies the widget into the option. refresh
   * reacts to another option's change, where null means all.
   */
  interface IOptionComponent {
    void setRWMode(boolean readWrite);

    void reset();

    void read();

    void save();

    IOption getOption();

    void refresh(IOption refreshedOption);
  }

  /**
   * A change listener fires on every model change, including the setSelected done in read. Reading
   * therefore also saves the same selection back and calls optionChanged, which does nothing
   * before initialization.
   */
  final class OptionCheckBox extends JCheckBox implements IOptionComponent, ChangeListener {
    private static final long serialVersionUID = -3074647279005884877L;
    private IOption option;

    OptionCheckBox(IOption option) {
      this.option = option;
      setToolTipText(format(true, option.getDescription()));
      addChangeListener(this);
    }

    public void setRWMode(boolean readWrite) {
      setEnabled(readWrite);
    }

    public void reset() {
      option.setValue(option.getDefaultValue());
      read();
    }

    public void read() {
      this.setSelected(StringHelper.getBoolean(option.getValue()));
    }

    public void save() {
      option.setValue(Boolean.toString(isSelected()));
    }

    /**
     * Rollover and press changes also land here; they save the unchanged selection and rebuild the
     * script.
     */
    public void stateChanged(ChangeEvent e) {
      save();
      optionChanged(option);
    }

    public IOption getOption() {
      return option;
    }

    public void refresh(IOption refreshedOption) {
      // There is no relationship with other options.
    }
  }

  /**
   * An option with a null default gets an editable combo box, so free text can be entered besides
   * the listed values. The item list comes from the option's values and is rebuilt on each
   * refresh.
   */
  final class OptionComboBox extends JComboBox implements IOptionComponent, ItemListener {
    private static final long serialVersionUID = 1914281363565622655L;
    private IOption option;
    /**
     * True while the items are being rebuilt, so that the selection events caused by removing and
     * adding items do not overwrite the option.
     */
    private boolean inRefresh;

    OptionComboBox(IOption option) {
      setEditable(option.getDefaultValue() == null);
      this.option = option;
      inRefresh = false;
      // Filled before the item listener is added, so the initial population fires nothing.
      refresh(null);
      setToolTipText(format(true, option.getDescription()));
      addItemListener(this);
    }

    public void setRWMode(boolean readWrite) {
      setEnabled(readWrite);
    }

    public void reset() {
      option.setValue(option.getDefaultValue());
      read();
    }

    public void read() {
      setSelectedItem(option.getValue());
    }

    public void save() {
      // An empty list (the configuration could not be loaded) leaves the value as it is.
      if (getSelectedItem() != null) {
        option.setValue(getSelectedItem().toString());
      }
    }

    public void itemStateChanged(ItemEvent e) {
      if (inRefresh) {
        return;
      }
      // Only SELECTED events count, so the deselection of the old item does not cause a second
      // save.
      if (e.getStateChange() == ItemEvent.SELECTED) {
        save();
        optionChanged(option);
      }
    }

    public IOption getOption() {
      return option;
    }

    public void refresh(IOption refreshedOption) {
      // A change to this option itself skips the rebuild, which keeps the user's selection and
      // avoids re-entering the listener chain.
      if (refreshedOption == option) {
        // The options' list has no relationship with the other options.
        return;
      }
      inRefresh = true;
      removeAllItems();
      for (String item : option.getValues()) {
        addItem(item);
      }
      // After the items are rebuilt, the option's value is selected again. Items are taken from
      // getValues each time because they may change when other options do.
      read();
      inRefresh = false;
    }
  }

  /**
   * Saves the text on every key event and rebuilds the script each time. On a key press the text
   * has not changed yet, so the new value is caught on release.
   */
  class OptionTextField extends JTextField implements IOptionComponent, KeyListener {
    private static final long serialVersionUID = -8872711157383879348L;
    private IOption option;

    OptionTextField(IOption option) {
      this.option = option;
      setToolTipText(format(true, option.getDescription()));
      addKeyListener(this);
    }

    public void setRWMode(boolean readWrite) {
      setEnabled(readWrite);
    }

    public void reset() {
      option.setValue(option.getDefaultValue());
      read();
    }

    public void read() {
      setText(option.getValue());
    }

    public void save() {
      option.setValue(getText());
    }

    public void keyPressed(KeyEvent e) {
      save();
      optionChanged(option);
    }

    public void keyReleased(KeyEvent e) {
      save();
      optionChanged(option);
    }

    public void keyTyped(KeyEvent e) {
      save();
      optionChanged(option);
    }

    public IOption getOption() {
      return option;
    }

    public void refresh(IOption refreshedOption) {
      // The options' list has no relationship with the other options.
    }
  }

  final class OptionPasswordField extends JPasswordField implements IOptionComponent, KeyListener {
    private static final long serialVersionUID = 5950180229960888263L;
    private IOption option;

    OptionPasswordField(IOption option) {
      this.option = option;
      setToolTipText(format(true, option.getDescription()));
      addKeyListener(this);
    }

    public void setRWMode(boolean readWrite) {
      setEnabled(readWrite);
    }

    public void reset() {
      option.setValue(option.getDefaultValue());
      read();
    }

    public void read() {
      setText(option.getValue());
    }

    /**
     * The password characters are turned into a String so they can be stored in the option.
     */
    public void save() {
      option.setValue(String.valueOf(getPassword()));
    }

    public void keyPressed(KeyEvent e) {
      save();
      optionChanged(option);
    }

    public void keyReleased(KeyEvent e) {
      save();
      optionChanged(option);
    }

    public void keyTyped(KeyEvent e) {
      save();
      optionChanged(option);
    }

    public IOption getOption() {
      return option;
    }

    public void refresh(IOption refreshedOption) {
      // The options' list has no relationship with the other options.
    }
  }

  /**
   * A text field with a "..." button that opens a chooser. The first non-null entry of the
   * option's values is used as the file mask. When there is none, the mask stays null and the
   * chooser selects folders.
   */
  class OptionFileField extends Box implements IOptionComponent, KeyListener, ActionListener {
    private static final long serialVersionUID = -713492022203154885L;
    private IOption option;
    private String fileMask;
    private JTextField textField;
    private JButton button;

    OptionFileField(IOption option) {
      super(BoxLayout.X_AXIS);
      this.option = option;
      fileMask = null;
      for (String value : option.getValues()) {
        fileMask = value;
        if (fileMask != null) {
          break;
        }
      }

      textField = new JTextField();
      textField.addKeyListener(this);
      textField.setToolTipText(format(true, option.getDescription()));
      add(textField);

      button = new JButton("...");
      add(button);
      // The button is made exactly as tall as the text field so the two line up in the row.
      Dimension buttonSize = button.getPreferredSize();
      buttonSize.height = textField.getPreferredSize().height;
      button.setPreferredSize(buttonSize);
      button.addActionListener(this);
    }

    public void setRWMode(boolean readWrite) {
      setEnabled(readWrite);
    }

    public void reset() {
      String filePath = option.getDefaultValue();
      // A relative default is resolved against the user path, and an empty default is kept as it
      // is. For example, "out.txt" becomes the user path joined with "out.txt".
      if (!StringHelper.isNull(filePath) && !FileHelper.isAbsolutePath(filePath)) {
        filePath = FileHelper.buildFilePath(FileHelper.getUserPath(), filePath);
      }
      option.setValue(filePath);
      read();
    }

    public void read() {
      textField.setText(option.getValue());
    }

    public void save() {
      option.setValue(textField.getText());
    }

    public void keyPressed(KeyEvent e) {
      save();
      optionChanged(option);
    }

    public void keyReleased(KeyEvent e) {
      save();
      optionChanged(option);
    }

    public void keyTyped(KeyEvent e) {
      save();
      optionChanged(option);
    }

    /**
     * Enabling is passed on to the text field and the button; the box's own enabled state is left
     * unchanged.
     */
    @Override
    public void setEnabled(boolean enabled) {
      textField.setEnabled(enabled);
      button.setEnabled(enabled);
    }

    public void actionPerformed(ActionEvent e) {
      // The chooser opens at the current text, with the option's description as title. Only an
      // approved choice replaces the text and notifies optionChanged.
      String filePath = getFilePath(true, format(true, option.getDescription()), fileMask, textField.getText());
      if (filePath != null) {
        textField.setText(filePath);
        save();
        optionChanged(option);
      }
    }

    public IOption getOption() {
      return option;
    }

    public void refresh(IOption refreshedOption) {
      // The options' list has no relationship with the other options.
    }

    protected final JTextField getTextField() {
      return textField;
    }
  }

  final class OptionFolderField extends OptionFileField {
    private static final long serialVersionUID = 7480069922000274118L;

    OptionFolderField(IOption option) {
      super(option);
    }

    /**
     * Unlike a file, an empty default resolves to the user path itself.
     */
    public void reset() {
      IOption option = getOption();
      String filePath = option.getDefaultValue();
      if (StringHelper.isNull(filePath)) {
        filePath = FileHelper.getUserPath();
      } else if (!FileHelper.isAbsolutePath(filePath)) {
        filePath = FileHelper.buildFilePath(FileHelper.getUserPath(), filePath);
      }
      option.setValue(filePath);
      read();
    }
  }

  /**
   * Holds a default value that the text field hides: the default shows as an empty field, and an
   * empty field saves the default.
   */
  final class OptionInternalFileField extends OptionFileField {
    private static final long serialVersionUID = 3309507360274639476L;

    OptionInternalFileField(IOption option) {
      super(option);
    }

    /**
     * The default is stored as it is, without resolving it against the user path.
     */
    public void reset() {
      IOption option = getOption();
      option.setValue(option.getDefaultValue());
      read();
    }

    public void read() {
      JTextField textFieldComponent = getTextField();
      IOption option = getOption();
      String filePath = option.getValue();
      // For example, with default "x.cfg", the value "x.cfg" shows as "", and saving "" stores
      // "x.cfg" again.
      if (StringHelper.isEqual(filePath, option.getDefaultValue())) {
        filePath = "";
      }
      textFieldComponent.setText(filePath);
    }

    public void save() {
      JTextField textFieldComponent = getTextField();
      IOption option = getOption();
      String filePath = textFieldComponent.getText();
      if (StringHelper.isNull(filePath)) {
        filePath = option.getDefaultValue();
      }
      option.setValue(filePath);
    }
  }

  /**
   * A field that is itself a small form of a group option's sub-options, placed as one row of a
   * topic panel. Sub-options are filtered by the current mode and rebuilt when other options
   * change.
   */
  final class OptionGroupField extends OptionsTopicPanel implements IOptionComponent {
    private static final long serialVersionUID = -8872711157383879348L;
    private IOption option;
    private List<IOptionComponent> optionComponents;
    /**
     * Sub-options from the last rebuild, used to tell whether a changed option belongs to this
     * group.
     */
    private IOption options[];

    OptionGroupField(IOption option) {
      super(option.getName());
      this.option = option;
      optionComponents = new ArrayList<IOptionComponent>();
      refresh();
      setAlignmentX(LEFT_ALIGNMENT);
      setBorder(BorderFactory.createTitledBorder(getBorder(), ""));
    }

    /**
     * Takes the sub-options from the option each time, because they may change. Each field shows
     * the sub-option's current value, not its default, and follows the group's enabled state.
     */
    private void refresh() {
      options = option.getOptions();
      optionComponents.clear();
      removeAllOptions();
      for (IOption subOption : options) {
        if (subOption.getOptionType() == OptionType.Help) {
          continue;
        }
        if (!getOptionMode().accept(subOption)) {
          continue;
        }
        IOptionComponent optionComponent = addOption(subOption, false);
        optionComponent.setRWMode(isEnabled());
        optionComponents.add(optionComponent);
      }
    }

    public void setRWMode(boolean readWrite) {
      setEnabled(readWrite);
    }

    /**
     * reset and save update the sub-options first and then call setOptionsValue on the group
     * option. read does the reverse: it calls setOptionsValues first and then reads the
     * sub-fields.
     */
    public void reset() {
      for (IOptionComponent optionComponent : optionComponents) {
        if (optionComponent != null) {
          optionComponent.reset();
        }
      }
      option.setOptionsValue();
    }

    public void read() {
      option.setOptionsValues();
      for (IOptionComponent optionComponent : optionComponents) {
        if (optionComponent != null) {
          optionComponent.read();
        }
      }
    }

    public void save() {
      for (IOptionComponent optionComponent : optionComponents) {
        if (optionComponent != null) {
          optionComponent.save();
        }
      }
      option.setOptionsValue();
    }

    public IOption getOption() {
      return option;
    }

    /**
     * A change to one of this group's sub-options only saves, which keeps the fields the user is
     * editing. Any other change, or null, rebuilds the sub-fields, because the available
     * sub-options may depend on other options.
     */
    public void refresh(IOption refreshedOption) {
      if (refreshedOption == option) {
        // The options' list has no relationship with the other options.
        return;
      }
      boolean subOptionFound = false;
      for (IOption subOption : options) {
        if (refreshedOption == subOption) {
          subOptionFound = true;
          break;
        }
      }
      if (subOptionFound) {
        save();
      } else {
        refresh();
        read();
        repaint();
      }
    }

    /**
     * Passes the enabled state on to every sub-field, so disabling an application also locks its
     * group's inner fields.
     */
    @Override
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      for (IOptionComponent optionComponent : optionComponents) {
        optionComponent.setRWMode(enabled);
      }
    }
  }

  /**
   * Stands in for a main option and its members as one field. Reads go to the main option, while
   * writes and value propagation go to the main option and every member. Its topic may differ from
   * the main option's.
   */
  public static final class OptionGroup implements IOption {
    private String topic;
    private IOption mainOption;
    private List<IOption> options;

    /**
     * Uses the main option's topic.
     */
    public OptionGroup(IOption mainOption, IOption... options) {
      this(mainOption.getTopic(), mainOption, options);
    }

    public OptionGroup(String topic, IOption mainOption, IOption... options) {
      this.topic = topic;
      this.mainOption = mainOption;
      this.options = new LinkedList<IOption>();
      for (IOption option : options) {
        addOption(option);
      }
    }

    /**
     * Accepts only members with the same type and the same value list as the main option. Others
     * are rejected with false, and the constructors ignore that result. For example, a String
     * member of an Enum main option is not grouped.
     */
    boolean addOption(IOption option) {
      // Only options having the same passed type and values can be grouped.
      if (option.getOptionType() != mainOption.getOptionType()) {
        return false;
      }
      if (!StringHelper.isEqual(option.getValues(), mainOption.getValues())) {
        return false;
      }
      options.add(option);
      return true;
    }

    /**
     * Membership checks compare by identity, so only the exact option objects given to the group
     * match.
     */
    boolean isMainOption(IOption option) {
      return mainOption == option;
    }

    boolean containsOption(IOption option) {
      for (IOption op : options) {
        if (option == op) {
          return true;
        }
      }
      return false;
    }

    @Override
    public String getFullName() {
      return mainOption.getFullName();
    }

    @Override
    public String getDefaultValue() {
      return mainOption.getDefaultValue();
    }

    @Override
    public String getDescription() {
      return mainOption.getDescription();
    }

    @Override
    public String getName() {
      return mainOption.getName();
    }

    @Override
    public OptionType getOptionType() {
      return mainOption.getOptionType();
    }

    @Override
    public String getTopic() {
      return topic;
    }

    @Override
    public String getValue() {
      return mainOption.getValue();
    }

    @Override
    public String getValueName() {
      return mainOption.getValueName();
    }

    @Override
    public String[] getValues() {
      return mainOption.getValues();
    }

    @Override
    public IOption[] getOptions() {
      return mainOption.getOptions();
    }

    /**
     * Applies setOptionsValue, and setOptionsValues below, to the main option first and then to
     * each member.
     */
    @Override
    public void setOptionsValue() {
      mainOption.setOptionsValue();
      for (IOption option : options) {
        option.setOptionsValue();
      }
    }

    @Override
    public void setOptionsValues() {
      mainOption.setOptionsValues();
      for (IOption option : options) {
        option.setOptionsValues();
      }
    }

    @Override
    public void setValue(String value) {
      mainOption.setValue(value);
      for (IOption option : options) {
        option.setValue(value);
      }
    }

    public OptionMode getOptionMode() {
      return mainOption.getOptionMode();
    }
  }

  /**
   * Builds the menu bar entries and toolbar buttons, owns the activity bar, and keeps one button
   * model per application. The toolbar check box and the menu item share that model, so they
   * always agree on whether an application is enabled.
   */
  final class CommandsToolBar extends JToolBar implements ActionListener {
    private static final long serialVersionUID = -5044830367141269153L;
    private Map<CommandLineApplication, ButtonModel> applicationButtonModels;
    private ActivityBar activityBar;
    /**
     * Menu that new items go to; null puts them directly on the menu bar.
     */
    private JMenu currentMenu;

    CommandsToolBar() {
      applicationButtonModels = new HashMap<CommandLineApplication, ButtonModel>();
      activityBar = null;
      currentMenu = null;
      setFloatable(false);
    }

    /**
     * A null title closes the current menu instead of opening a new one.
     */
    void addMenu(String menuTitleId) {
      if (menuTitleId == null) {
        // Close the menu.
        currentMenu = null;
        return;
      }
      currentMenu = new JMenu(format(menuTitleId));
      getJMenuBar().add(currentMenu);
    }

    void addMenuSeparator() {
      if (currentMenu != null) {
        currentMenu.add(new JSeparator());
      }
    }

    /**
     * Adds the same command twice, as a toolbar button and as a menu item that share the listener.
     */
    void addCommand(String actionCommandId, ActionListener actionListener) {
      addToolCommand(actionCommandId, actionListener);
      addMenuCommand(actionCommandId, actionListener);
    }

    JButton addToolCommand(String commandId, ActionListener actionListener) {
      return addToolCommand(commandId, actionListener, false);
    }

    JButton addToolCommand(String commandId, ActionListener actionListener, boolean addActivityBar) {
      JButton toolCommand = new JButton(format(commandId));
      toolCommand.addActionListener(actionListener);
      add(toolCommand);
      if (addActivityBar) {
        addProgressBar(toolCommand);
      }
      return toolCommand;
    }

    /**
     * At most one activity bar is created. It sits after the first button that asks for it and is
     * sized like that button.
     */
    void addProgressBar(JComponent toolCommand) {
      if (activityBar != null) {
        return;
      }
      // Create an activity bar for command line applications.
      activityBar = new ActivityBar();
      add(activityBar);
      Dimension buttonSize = toolCommand.getPreferredSize();
      activityBar.setPreferredSize(buttonSize);
      activityBar.setMaximumSize(buttonSize);
    }

    void startProgress() {
      if (activityBar != null) {
        activityBar.start();
      }
    }

    void stopProgress() {
      if (activityBar != null) {
        activityBar.stop();
      }
    }

    /**
     * Labels are looked up without the prefix, so command ids are global GUI messages.
     */
    JMenuItem addMenuCommand(String commandId, ActionListener actionListener) {
      JMenuItem menuCommand = new JMenuItem(format(commandId));
      menuCommand.addActionListener(actionListener);
      if (currentMenu != null) {
        currentMenu.add(menuCommand);
      } else {
        getJMenuBar().add(menuCommand);
      }
      return menuCommand;
    }

    JRadioButtonMenuItem addMenuChoice(String commandId, ActionListener actionListener) {
      JRadioButtonMenuItem menuChoice = new JRadioButtonMenuItem(format(commandId));
      menuChoice.addActionListener(actionListener);
      if (currentMenu != null) {
        currentMenu.add(menuChoice);
      } else {
        getJMenuBar().add(menuChoice);
      }
      return menuChoice;
    }

    void disableAllCommands() {
      Component[] components = getComponents();
      for (Component component : components) {
        component.setEnabled(false);
      }
    }

    /**
     * Every application gets a selected model. Check boxes are shown only when there is more than
     * one application. A sole application has no visible switch and isApplicationEnabled treats it
     * as enabled.
     */
    void setApplications(CommandLineApplication[] applications) {
      int nbApplications = applications.length;
      if (nbApplications > 1 && currentMenu != null) {
        addMenuSeparator();
      }
      for (CommandLineApplication application : applications) {
        String name = format(true, application.getName());
        JCheckBox button = new JCheckBox(name);
        ButtonModel buttonModel = button.getModel();
        // The model is also kept as a client property on the component.
        button.putClientProperty("ApplicationButtonModel", buttonModel);
        button.addActionListener(this);
        // Enable all the buttons by default.
        buttonModel.setSelected(true);
        // Store the button model.
        applicationButtonModels.put(application, buttonModel);

        // Display the checked buttons if there are many applications.
        if (nbApplications > 1) {
          // Both components use the same model and listener, so toggling either one updates the
          // other and re-applies field enabling.
          add(button);
          if (currentMenu != null) {
            JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(name);
            menuItem.putClientProperty("ApplicationButtonModel", buttonModel);
            menuItem.setModel(buttonModel);
            menuItem.addActionListener(this);
            currentMenu.add(menuItem);
          }
        }
      }
    }

    /**
     * An application with no stored model counts as disabled.
     */
    boolean isApplicationEnabled(CommandLineApplication application) {
      // Always enable a sole application.
      if (getRegisteredApplications().length == 1) {
        return true;
      }
      ButtonModel buttonModel = applicationButtonModels.get(application);
      if (buttonModel == null) {
        return false;
      }
      return buttonModel.isSelected();
    }

    void setApplicationEnabled(CommandLineApplication application, boolean enabled) {
      ButtonModel buttonModel = applicationButtonModels.get(application);
      if (buttonModel != null) {
        buttonModel.setSelected(enabled);
      }
    }

    /**
     * Enables or disables the fields of each application's options by its flag, then refreshes the
     * tabs and rebuilds the script. Components are looked up by the application's own option
     * objects. Options folded into an OptionGroup are stored under the group object instead, so
     * they, like help options, have no component here and are skipped.
     */
    void enableComponents() {
      for (CommandLineApplication application : applicationButtonModels.keySet()) {
        boolean enable = isApplicationEnabled(application);
        for (IOption option : application.getOptions()) {
          OptionsTopicPanel optionsTopicPanel = getOptionsTopicsPanel().getOptionsTopic(option.getTopic(), false);
          if (optionsTopicPanel == null) {
            continue;
          }
          JComponent optionComponent = optionsTopicPanel.getComponent(option, false);
          if (optionComponent == null) {
            // Options without a component in the GUI are skipped.
            continue;
          }
          optionComponent.setEnabled(enable);
        }
      }
      optionChanged(null);
    }

    /**
     * Any click on an application switch re-applies enabling for all applications.
     */
    public void actionPerformed(ActionEvent e) {
      enableComponents();
    }
  }
}
