/*
 * Builds a modal dialog for creating a new translation from the default message properties, which
 * are shown as a two-column key/value table where only the value column can be edited. The
 * constructor creates the widgets, fills their texts through setStringValues, copies the
 * properties into rowData, wraps that array in the table model and then lays everything out. Save
 * validates the country, language and icon fields, asks for confirmation, rebuilds the properties
 * from the table and passes them to TranslateService. The owner can read getSave afterwards to
 * learn whether the user confirmed a save.
 */
package fer.lss.lecto.gui.translate;

import fer.lss.lecto.LeCTo;
import fer.lss.lecto.constants.LeCToHelpConstants;
import fer.lss.lecto.gui.locale.ILocale;
import fer.lss.lecto.model.messages.KeyValue;
import fer.lss.lecto.services.HelpService;
import fer.lss.lecto.services.MessagesService;
import fer.lss.lecto.services.translate.TranslateService;
import fer.lss.lecto.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LeCToTranslateDialog extends JDialog implements ILocale {

  private static final long serialVersionUID = 1L;

  /**
   * Selects how MaxLengthTextDocument converts accepted letters; NONE inserts them unchanged.
   */
  private static enum CaseType {
    UPPER_CASE, LOWER_CASE, NONE
  }

  private final JPanel translateTablePanel = new JPanel();
  private JFrame parent;
  /**
   * Starts as the properties from MessagesService.getDefaultProperties(); saveLanguage clears it
   * and refills it from the table rows.
   */
  private Properties translateProperties;
  private JTable keyValueTable;
  private JScrollPane scrollPane;
  private JButton saveButton;
  private Object[] columnNames;
  /**
   * Rows of {key, value}, filled by fillTableData and used directly as the table model's storage,
   * so cell edits are written straight into this array.
   */
  private Object[][] rowData;
  private JTextField textFieldCountry;
  private JTextField textFieldLanguage;
  private JTextField textFieldIcon;
  private JLabel lblCountry;
  private JLabel lblLanguage;
  private JButton btnAddIconImage;
  private JButton cancelButton;
  private JLabel lblIcon;
  private String warningMessageCancel;
  private String warningMessageSave;
  private JLabel labelEmpty;
  private JLabel labelEmpty2;
  private JLabel lblHelpCountry;
  private JLabel lblHelpLanguage;
  private JLabel lblHelpImage;
  private String infoFlagIconMessage;
  private String languageTranslateSuccess;
  private String languageTranslateError;
  /**
   * Set to true only after the user confirms a save, and before saveLanguage runs, so it stays
   * true even if saveNewLanguage then throws IOException.
   */
  private Boolean save;

  /**
   * Create the dialog.
   */
  public LeCToTranslateDialog(JFrame parent) {
    // The dialog is owned by parent, and createGUI later reads parent's position, so parent must
    // not be null.
    super(parent);

    this.setIconImage(Toolkit.getDefaultToolkit().getImage(
        LeCToTranslateDialog.class.getResource("/images/favicon32T.png")));

    this.translateProperties = MessagesService.getDefaultProperties();
    this.parent = parent;
    save = false;

    // The labels, fields and buttons are created here, before setStringValues, because that method
    // sets their texts and tooltips.
    lblCountry = new JLabel();
    lblLanguage = new JLabel();
    lblIcon = new JLabel();
    textFieldIcon = new JTextField();

    textFieldLanguage = new JTextField();
    textFieldCountry = new JTextField();

    btnAddIconImage = new JButton();

    saveButton = new JButton();
    cancelButton = new JButton();

    lblHelpImage = new JLabel();
    lblHelpCountry = new JLabel();
    lblHelpLanguage = new JLabel();

    // Order matters: setStringValues builds columnNames and fillTableData builds rowData, and
    // createTable needs both.
    setStringValues();
    fillTableData();

    keyValueTable = createTable(columnNames, rowData);
    // Only the key column gets the custom renderer, and that renderer also sets each row's height.
    keyValueTable.getColumnModel().getColumn(0)
        .setCellRenderer(new VariableRowHeightRenderer());

    // The scroll pane must exist before createGUI, which adds it to the table panel.
    scrollPane = new JScrollPane(keyValueTable);

    createGUI();
    addHelpLabelsActionListeners();
  }

  /**
   * Document that enables upper or lower case characters for a specified number
   * of characters.
   */
  public class MaxLengthTextDocument extends PlainDocument {

    private static final long serialVersionUID = 1L;

    /**
     * Upper limit on the document's total length; an insert that would push the length past it is
     * ignored.
     */
    private int maxChars;
    private CaseType caseType;

    public MaxLengthTextDocument(int maxChars, CaseType caseType) {
      super();
      this.maxChars = maxChars;
      this.caseType = caseType;
    }

    @Override
    public void insertString(int offset, String text, AttributeSet attrs)
        throws BadLocationException {
      // The whole inserted string must be exactly one ASCII letter, so each accepted insert adds
      // one character; digits, spaces and multi-character strings are dropped.
      if (!text.matches("[a-zA-Z]")) {
        return;
      }
      if (text == null || getLength() + text.length() > maxChars) {
        return;
      }

      // The case is changed after the checks, so letters of either case are accepted and then
      // stored as, for example, "HR" for UPPER_CASE or "hr" for LOWER_CASE.
      switch (caseType) {
      case UPPER_CASE:
        text = text.toUpperCase();
        break;
      case LOWER_CASE:
        text = text.toLowerCase();
        break;
      default:
        break;
      }
      super.insertString(offset, text, attrs);
    }
  }

  /**
   * Creates the GUI (all the widget, layouts, listeners and actions).
   */
  private void createGUI() {
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    // DOCUMENT_MODAL blocks input to the other windows in the parent's window hierarchy while the
    // dialog is open.
    setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
    // Places the dialog 100 pixels right of and below the parent's top-left corner, with a fixed
    // size of 692 by 556.
    setBounds(parent.getX() + 100, parent.getY() + 100, 692, 556);
    getContentPane().setLayout(new BorderLayout());

    JPanel panelLanguageInfo = new JPanel();
    getContentPane().add(panelLanguageInfo, BorderLayout.NORTH);
    panelLanguageInfo.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

    panelLanguageInfo.add(lblCountry);

    // With a limit of 2 and UPPER_CASE, the country field holds at most two capital letters.
    MaxLengthTextDocument countryDocument = new MaxLengthTextDocument(2,
        CaseType.UPPER_CASE);
    textFieldCountry.setDocument(countryDocument);

    textFieldCountry.setColumns(2);
    panelLanguageInfo.add(textFieldCountry);

    lblHelpCountry
        .setIcon(new ImageIcon(LeCToTranslateDialog.class
            .getResource("/images/icons/help.png")));
    panelLanguageInfo.add(lblHelpCountry);

    labelEmpty = new JLabel("          ");
    panelLanguageInfo.add(labelEmpty);

    panelLanguageInfo.add(lblLanguage);

    // The language field also allows two letters, but stores them in lower case.
    MaxLengthTextDocument languageDocument = new MaxLengthTextDocument(2,
        CaseType.LOWER_CASE);
    textFieldLanguage.setDocument(languageDocument);

    textFieldLanguage.setColumns(2);
    panelLanguageInfo.add(textFieldLanguage);

    lblHelpLanguage
        .setIcon(new ImageIcon(LeCToTranslateDialog.class
            .getResource("/images/icons/help.png")));
    panelLanguageInfo.add(lblHelpLanguage);

    labelEmpty2 = new JLabel("          ");
    panelLanguageInfo.add(labelEmpty2);

    panelLanguageInfo.add(lblIcon);

    panelLanguageInfo.add(textFieldIcon);
    textFieldIcon.setColumns(10);

    // The chosen file's absolute path is put into the icon field; cancelling the chooser leaves
    // the field as it was.
    btnAddIconImage.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(infoFlagIconMessage);
        int returnVal = fc.showOpenDialog(LeCToTranslateDialog.this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
          File file = fc.getSelectedFile();
          textFieldIcon.setText(file.getAbsolutePath());
        }
      }
    });
    panelLanguageInfo.add(btnAddIconImage);

    lblHelpImage
        .setIcon(new ImageIcon(LeCToTranslateDialog.class
            .getResource("/images/icons/help.png")));
    panelLanguageInfo.add(lblHelpImage);

    translateTablePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    getContentPane().add(translateTablePanel, BorderLayout.CENTER);
    translateTablePanel.setLayout(new BorderLayout());
    translateTablePanel.add(scrollPane);

    JPanel buttonPane = new JPanel();
    buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
    getContentPane().add(buttonPane, BorderLayout.SOUTH);

    // Cancel closes only after confirmation, while the window's close button disposes the dialog
    // at once because of DISPOSE_ON_CLOSE.
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (userIsSureAboutTheDecision(warningMessageCancel)) {
          LeCToTranslateDialog.this.dispose();
        }
      }
    });
    buttonPane.add(cancelButton);

    // Validation comes first, so the confirmation is shown only when all fields pass; the dialog
    // closes after saveLanguage whether saving worked or failed.
    saveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        if (validateFields()) {
          if (userIsSureAboutTheDecision(warningMessageSave)) {
            save = true;
            saveLanguage();
            LeCToTranslateDialog.this.dispose();
          }
        }
      }
    });
    buttonPane.add(saveButton);
  }

  /**
   * Adds the action listeners on the help labels.
   */
  private void addHelpLabelsActionListeners() {
    // Each help icon opens the help entry for its own field on a mouse press, not on a full click.
    lblHelpImage.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        HelpService.showHelpFrame(LeCToHelpConstants.TRANSLATE_IMAGE);
      }
    });

    lblHelpCountry.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        HelpService.showHelpFrame(LeCToHelpConstants.TRANSLATE_COUNTRY);
      }
    });

    lblHelpLanguage.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        HelpService.showHelpFrame(LeCToHelpConstants.TRANSLATE_LANGUAGE);
      }
    });
  }

  /**
   * Message on is Sure about save or cancel changes action.
   * 
   * @param message
   *          - cancel or save translate message.
   * @return true - if decision is confirmed, false - if decision is canceled
   */
  private boolean userIsSureAboutTheDecision(String message) {
    // The confirmation uses the application logo as its icon and YES/NO buttons.
    int res = JOptionPane.showConfirmDialog(LeCToTranslateDialog.this, message,
        MessagesService.getString("LeCToTranslateDialog.questionMessage"),
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon(
            LeCTo.class.getResource("/images/logo.png")));

    // Only YES counts as consent; NO, or closing the confirmation with its window button, returns
    // false.
    if (res == JOptionPane.YES_OPTION) {
      return true;
    }

    return false;
  }

  /**
   * Saves the new made language.
   */
  private void saveLanguage() {
    // The old entries are removed first, so the saved set holds exactly the table's keys with the
    // values as the user edited them.
    translateProperties.clear();

    // Set the new code language
    for (int row = 0; row < keyValueTable.getRowCount(); row++) {
      // Column 0 holds the key and column 1 the value, which the user may have edited.
      translateProperties.setProperty(keyValueTable.getValueAt(row, 0)
          .toString(), keyValueTable.getValueAt(row, 1).toString());
    }

    try {
      // The country code, language code and icon path are passed to the service exactly as the
      // fields hold them.
      TranslateService.saveNewLanguage(translateProperties,
          textFieldCountry.getText(), textFieldLanguage.getText(),
          textFieldIcon.getText());

      JOptionPane.showMessageDialog(
          null,
          languageTranslateSuccess,
          MessagesService.getString("LeCToTranslateDialog.questionMessage"),
          JOptionPane.PLAIN_MESSAGE, new ImageIcon(LeCTo.class
              .getResource("/images/logo.png")));
    } catch (IOException e) {
      // On IOException the user sees the error message and the stack trace is printed.
      JOptionPane.showMessageDialog(null, languageTranslateError,
          MessagesService.getString("LeCToTranslateDialog.errorMessage"),

          JOptionPane.PLAIN_MESSAGE, new ImageIcon(LeCTo.class
              .getResource("/images/logo.png")));

      e.printStackTrace();
    }
  }

  /**
   * Checks if the fields are valid before saving.
   * 
   * @return true if all fields are valid
   */
  private boolean validateFields() {
    // The checks run in order: country, then language, then icon file; the first one that fails
    // shows its warning and stops the rest.
    if (textFieldCountry.getText().equals("")) {
      // The warning is built from translated pieces, the field text, the quoted country label and
      // the "can't be empty" text, followed by "!".
      showFieldNotValidMessage(MessagesService
          .getString("LeCToTranslateDialog.field.text")
          + " \""
          + MessagesService.getString("LeCToTranslateDialog.lblCountry.text")
          + "\" "
          + MessagesService
              .getString("LeCToTranslateDialog.cantBeEmpty.text") + "!");
      return false;
    }

    if (textFieldLanguage.getText().equals("")) {
      showFieldNotValidMessage(MessagesService
          .getString("LeCToTranslateDialog.field.text")
          + " \""
          + MessagesService.getString("LeCToTranslateDialog.lblLanguage.text")
          + "\" "
          + MessagesService
              .getString("LeCToTranslateDialog.cantBeEmpty.text") + "!");
      return false;
    }

    // The icon path is checked only for the existence of a file or directory at that path, not for
    // being a readable image.
    File iconFile = new File(textFieldIcon.getText());
    if (!iconFile.exists()) {
      showFieldNotValidMessage(MessagesService
          .getString("LeCToTranslateDialog.iconotExists.text")
          + "!");
      return false;
    }
    return true;
  }

  /**
   * Shows the warning about not valid field on the input.
   * 
   * @param message
   *          - message to be displayed
   */
  private void showFieldNotValidMessage(String message) {
    // Warnings are shown on this dialog, not on the parent frame.
    JOptionPane.showMessageDialog(LeCToTranslateDialog.this, message,
        MessagesService.getString("LeCToTranslateDialog.warningMessage"),

        JOptionPane.WARNING_MESSAGE, new ImageIcon(LeCTo.class
            .getResource("/images/logo.png")));
  }

  /**
   * Class that renders the variable height on Table Cells.
   */
  class VariableRowHeightRenderer extends JLabel implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    public VariableRowHeightRenderer() {
      super();
      setOpaque(true);
      setHorizontalAlignment(JLabel.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
      // A focused cell gets the look-and-feel focus border, and its focus colours only if it is
      // editable; with the model in createTable, key cells never are.
      if (hasFocus) {
        setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
        if (table.isCellEditable(row, column)) {
          super.setForeground(UIManager
              .getColor("Table.focusCellForeground"));
          super.setBackground(UIManager
              .getColor("Table.focusCellBackground"));
        }
      } else {
        // The one-pixel empty border gives unfocused cells the same size as the focused border
        // does.
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      }

      // The cast assumes a String, which holds for the key column, where fillTableData stores
      // getKey() values.
      setText((String) value);

      // The height comes from the value in column 1, not from the key shown in this cell.
      String text = table.getValueAt(row, 1).toString();
      // Holds the number StringUtil.countOccurrences returns for "<br/>" in the value, and each
      // one adds a line of height.
      int wordFound = StringUtil.countOccurrences(text, "<br/>");

      // Row height adjustment
      table.setRowHeight(row, getPreferredSize().height + getPreferredSize().height
          * wordFound);

      // Alignment
      setHorizontalAlignment(JLabel.LEFT);
      // The same label is returned for every cell, so every call has to set the border, text and
      // alignment again.
      return this;
    }
  }

  /**
   * Creates the table with editing disabled on the key column.
   */
  private JTable createTable(Object[] columnNames, final Object[][] rowData) {
    // The anonymous model reads and writes the captured arrays and does not use
    // DefaultTableModel's own storage, so the row count stays fixed at rowData.length.
    JTable table = new JTable(new DefaultTableModel() {
      private static final long serialVersionUID = 1L;

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        return rowData[rowIndex][columnIndex];
      }

      @Override
      public void setValueAt(Object aValue, int row, int column) {
        rowData[row][column] = aValue;
      }

      @Override
      public int getRowCount() {
        return rowData.length;
      }

      @Override
      public int getColumnCount() {
        return columnNames.length;
      }

      @Override
      public String getColumnName(int col) {
        return columnNames[col].toString();
      }

      @Override
      public boolean isCellEditable(int row, int col) {
        // disable editing on key column
        if (col < 1) {
          // Column 0 holds the property keys, which must stay unchanged so the saved language uses
          // the same keys.
          return false;
        }
        return true;
      }
    });

    return table;
  }

  /**
   * Fills the table with data.
   */
  private void fillTableData() {
    // Each property entry is copied into a KeyValue so the list can be sorted before the rows are
    // filled.
    List<KeyValue> propsList = new ArrayList<KeyValue>();

    for (Object key : translateProperties.keySet()) {
      propsList.add(new KeyValue(key.toString(), translateProperties.get(key)
          .toString()));
    }

    // sorting the list from key value
    Collections.sort(propsList);

    // Allocating exactly size rows of two columns keeps rowData the same length as the sorted
    // list; with no properties the table has no rows.
    int size = propsList.size();

    rowData = new Object[size][2];

    int keyCounter = 0;
    // The sorted list sets the row order, so row i holds the i-th KeyValue's key in column 0 and
    // its value in column 1.
    for (KeyValue keyValue : propsList) {
      rowData[keyCounter][0] = keyValue.getKey();
      rowData[keyCounter][1] = keyValue.getValue();
      keyCounter++;
    }
  }

  /**
   * Sets all the values of the labels.
   */
  @Override
  public void setStringValues() {
    // The title, messages, labels, column names and tooltips are all read from MessagesService
    // with "LeCToTranslateDialog." keys.
    setTitle(MessagesService.getString("LeCToTranslateDialog.this.title.text"));

    infoFlagIconMessage = MessagesService
        .getString("LeCToTranslateDialog.infoFlagIconMessage.text");
    warningMessageCancel = MessagesService
        .getString("LeCToTranslateDialog.warningMessageCancel.text");
    warningMessageSave = MessagesService
        .getString("LeCToTranslateDialog.warningMessageSave.text");

    lblCountry.setText(MessagesService
        .getString("LeCToTranslateDialog.lblCountry.text") + ":");

    lblLanguage.setText(MessagesService
        .getString("LeCToTranslateDialog.lblLanguage.text") + ":");

    btnAddIconImage.setText(MessagesService
        .getString("LeCToTranslateDialog.btnAddIconImage.text"));

    lblIcon.setText(MessagesService
        .getString("LeCToTranslateDialog.lblIcon.text") + ":");

    // Only the columnNames array is rebuilt here, and the table built from the earlier array keeps
    // those names.
    columnNames = new Object[] {
        MessagesService
            .getString("LeCToTranslateDialog.columnName.key.text"),
        MessagesService
            .getString("LeCToTranslateDialog.columnName.value.text") };

    saveButton.setText(MessagesService
        .getString("LeCToTranslateDialog.saveButton.text"));

    cancelButton.setText(MessagesService
        .getString("LeCToTranslateDialog.cancelButton.text"));

    lblHelpCountry.setToolTipText(MessagesService
        .getString("LeCToTranslateDialog.lblHelpCountry.tooltipText"));
    lblHelpLanguage.setToolTipText(MessagesService
        .getString("LeCToTranslateDialog.lblHelpLanguage.tooltipText"));
    lblHelpImage.setToolTipText(MessagesService
        .getString("LeCToTranslateDialog.lblHelpImage.tooltipText"));

    languageTranslateSuccess = MessagesService
        .getString("LeCToTranslateDialog.languageTranslateSuccess.text");

    languageTranslateError = MessagesService
        .getString("LeCToTranslateDialog.languageTranslateError.text");
  }

  /**
   * Returns false until the user confirms a save in this dialog.
   */
  public Boolean getSave() {
    return save;
  }

}
